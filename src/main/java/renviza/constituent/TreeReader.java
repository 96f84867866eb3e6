package renviza.constituent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;

public class TreeReader 
{
	public static String ROOT_LABEL = "ROOT";
	
	/** Reads the next tree in a PushbackReader.
	 * 
	 * @param in The PushbackReader to read trees from.
	 * @param isRoot Whether node label is a root (can default to empty string then)
	 * @return The tree read from the reader.
	 * @throws IOException If an I/O error occurs
	 */
	private static Tree<String> readTree(PushbackReader in, boolean isRoot) throws IOException {
		readLeftParen(in);
		String label = readLabel(in);
		// A root written as "( (IP ...) )" has no label, so it gets ROOT_LABEL; inner nodes may
		// keep an empty label.
		if (label.length() == 0 && isRoot) {
			label = ROOT_LABEL;
		}
		// "(X)" with nothing inside gives a node whose child list is null.
		if (isRightParen(peek(in))) {
			readRightParen(in); 
			return new Tree<String>(label, null, isRoot);
		}
		List<Tree<String>> children = readChildren(in); 
		readRightParen(in);
		return new Tree<String>(label, children, isRoot);
	}
	
	/** Read the label of a parenthesized expression.
	 *
	 * @param in The PushbackReader to read the tree from.
	 * @return The label of this tree or an empty string if none is found.
	 * @throws IOException If an I/O error occurs
	 */	
	private static String readLabel(PushbackReader in) throws IOException {
		readWhiteSpace(in);
		return readText(in, false);
	}
	
	/** Read text up to the next whitespace or parenthesis.
	 *
	 * @param in The PushbackReader to read the text from.
	 * @param atLeastOne Whether the first character is taken whatever it is.
	 * @return The text read, possibly empty.
	 * @throws IOException If an I/O error occurs
	 */	
	private static String readText(PushbackReader in, boolean atLeastOne) throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch = in.read();
		// With atLeastOne the first character is taken even if it is a paren or whitespace, which
		// lets readLeaf read the words "(" and ")". The character that ends the text is pushed
		// back for the caller.
		while (atLeastOne || (! isWhiteSpace(ch) && ! isLeftParen(ch) && ! isRightParen(ch) && ch != -1)) {
			sb.append((char) ch);
			ch = in.read();
			atLeastOne = false;
		}
		in.unread(ch);
		// Interning lets equal labels share one string.
		return sb.toString().intern();
	}	
	
	/** Read the children of the current node.  This should look like:
	 * <p>
	 * nodeChildren -> (tree)+
	 *
	 * @param in The PushbackReader to read the tree from.
	 * @return The children of this tree.
	 * @throws IOException If an I/O error occurs
	 */	
	private static List<Tree<String>> readChildren(PushbackReader in) throws IOException {
		readWhiteSpace(in);
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		// A right paren ends the list only after one child is read. Before that it is read as a
		// leaf word, so "(PU ))" gives PU over the word ")".
		while ( ! (isRightParen(peek(in)) && children.size() > 0)) {
			readWhiteSpace(in);
			if (isLeftParen(peek(in))) {
				// "(" directly followed by ")" is the word "(" rather than a new subtree, as in
				// "(PU ()".
				if (isTextParen(in)) {
					children.add(readLeaf(in));
				} else {
					children.add(readTree(in, false));
				}
			} else {
				// end of input: an unread -1 reads back as 0xFFFF
				if (peek(in) == 65535) {
					char unCh = (char) peek(in);
				    throw new RuntimeException("Unmatched parentheses in tree input. " + in);
				} else {
				    children.add(readLeaf(in));
				}
			}
			readWhiteSpace(in);
		}
		return children;
	}
	
	private static Tree<String> readLeaf(PushbackReader in) throws IOException {
		String label = readText(in, true);
		return new Tree<String>(label.intern());
	}
	
	private static boolean isTextParen(PushbackReader in) throws IOException {
		int next = in.read();
		int postnext = in.read();
		boolean isText = (isLeftParen(next) && isRightParen(postnext));
		// Pushed back in reverse so the next read sees next again. This needs the pushback buffer
		// of 2 set in parseTreeLine.
		in.unread(postnext);
		in.unread(next);
		return isText;
	}
	
	private static int peek(PushbackReader in) throws IOException {
		int ch = in.read();
		// At end of input the -1 is pushed back and later reads as 65535.
		in.unread(ch);
		return ch;
	}

	private static void readLeftParen(PushbackReader in) throws IOException {
		readWhiteSpace(in);
		int ch =  in.read();
		if (! isLeftParen(ch)) 
			throw new RuntimeException("Format error reading tree.");
	}

	private static void readRightParen(PushbackReader in) throws IOException {
		readWhiteSpace(in);
		int ch =  in.read();
		if (! isRightParen(ch)) {
			throw new RuntimeException("Format error reading tree.");
		}
	}
	
	private static void readWhiteSpace(PushbackReader in) throws IOException {
		int ch = in.read();
		while (isWhiteSpace(ch)) {
			ch = in.read();
		} 
		in.unread(ch);
	}
	
	private static boolean isWhiteSpace(int ch) {
		return (ch == ' ' || ch == '\t' || ch == '\f' || ch == '\r' || ch == '\n');
	}
	
	private static boolean isLeftParen(int ch) {
		return (ch == '(');
	}	
	
	private static boolean isRightParen(int ch) {
		return (ch == ')');
	}
	    
	/** Parses a single tree from a string.
	 * 
	 * @param treeString The string to read the tree from.
	 * @return The tree, or null if an I/O error occurs.
	 */
	public static Tree<String> parseTreeLine(String treeString) 
	{
		Tree<String> tree = null;
		try 
		{
			// The buffer of 2 is what isTextParen needs to push back two characters.
			PushbackReader in = new PushbackReader(new StringReader(treeString), 2);
			readWhiteSpace(in);
			if (! isLeftParen(peek(in))) 
				throw new RuntimeException("Format error reading tree.");
			// Only the first tree is read; text after its closing paren is ignored. Format errors
			// throw RuntimeException, while an IOException is printed and null is returned.
			tree = readTree(in, true);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tree;
	}
	
	/**
	 * Read trees from the text file, one per line, and normalize them.
	 * @param path
	 * @return the normalized trees
	 */
	public static List<Tree<String>> loadSingleFile(String path)
	{
		List<Tree<String>> trees = new ArrayList<Tree<String>>();
		BufferedReader inFile = null;
		try {
			inFile = IOUtils.build_UTF8_InputStream(path);
			String line = "";
			while ((line = inFile.readLine())!=null)
			{
				// A blank or malformed line throws from parseTreeLine and ends the whole load.
				// Only IOException is caught, and the trees read before it are kept.
				Tree<String> tree = parseTreeLine(line);
				trees.add(tree);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		TreeProcesser.TreeTransformer<String> treeTransformer = new TreeProcesser.StandardTreeNormalizer();
		ArrayList<Tree<String>> normalizedTreeList = new ArrayList<Tree<String>>();
		for (Tree<String> tree : trees) {
			Tree<String> normalizedTree = treeTransformer.transformTree(tree);
			normalizedTreeList.add(normalizedTree);
		}
		// An empty result is rejected only after normalization.
		if (normalizedTreeList.size() == 0)
		    throw new RuntimeException("failed to load any trees at " + path);

		return normalizedTreeList;
	}
	
	public static void main(String[] args)
	{
		String treeString = "( (IP (NP (NP (NR 洛杉矶)) (NP (NN 居民))) (VP (VV 要求) (IP (VP (VV 除去) (NP (NP (DP (DT 这些)) (NP (NN 牌子))) (CC 及其) (NP (NN 内容)))))) (PU ．)) )";
		System.out.println(treeString);
		Tree<String> tree = TreeReader.parseTreeLine(treeString);
		System.out.println("( " + tree.getChildren().get(0) + " )");
		System.out.println(tree);
	}
}

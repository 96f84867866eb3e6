package renviza.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * File helpers shared by the tools: readers and writers in UTF-8 (or GBK, or gzip), whole-file
 * reads, FOF files (File Of Files: one path a line), serialized objects, XML documents, the
 * pieces of a binary word2vec file, and merging the part files that threads write.
 */
public class IOUtils {

	public static BufferedReader build_UTF8_InputStream(String inpath) throws java.io.FileNotFoundException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(inpath), StandardCharsets.UTF_8));
	}

	public static BufferedWriter build_UTF8_OutputStream(String outpath) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outpath), StandardCharsets.UTF_8));
	}

	public static BufferedWriter build_GBK_OutputStream(String outpath) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outpath), "GBK"));
	}

	public static BufferedReader openInGZip(String inpath) throws IOException {
		return new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(inpath)), StandardCharsets.UTF_8));
	}

	public static BufferedWriter writeGZip(String outpath) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outpath)), StandardCharsets.UTF_8));
	}

	/**
	 * Every line of the file, as it stands (empty lines included).
	 */
	public static List<String> readLines(String inpath) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader inFile = build_UTF8_InputStream(inpath);
		String line;
		while ((line = inFile.readLine()) != null) {
			lines.add(line);
		}
		inFile.close();
		return lines;
	}

	/**
	 * The paths that a FOF file lists, one a line, trimmed; empty lines are skipped.
	 */
	public static List<String> readFOFFile(String fofPath) throws IOException {
		List<String> files = new ArrayList<String>();
		for (String line : readLines(fofPath)) {
			line = line.trim();
			if (!line.isEmpty()) {
				files.add(line);
			}
		}
		return files;
	}

	public static Object readObjFile(String inpath) throws IOException, ClassNotFoundException {
		FileInputStream fis = new FileInputStream(inpath);
		try {
			ObjectInputStream in = new ObjectInputStream(new java.io.BufferedInputStream(fis));
			Object obj = in.readObject();
			in.close();
			return obj;
		} finally {
			fis.close();
		}
	}

	public static void writeObjFile(String outpath, Object obj) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(outpath)));
		out.writeObject(obj);
		out.close();
	}

	public static void removeOneFile(String path) {
		new File(path).delete();
	}

	/**
	 * The files whose path starts with prefix and ends with extension, sorted. A prefix that ends
	 * with "/" names a folder; otherwise its last part is the start of the file names.
	 */
	public static List<String> getAllFilesWithPrefixAndExtension(String prefix, String extension) {
		if (!prefix.endsWith("/") && new File(prefix).isDirectory()) {
			prefix += "/";
		}
		String base = prefix.substring(0, prefix.lastIndexOf('/') + 1);
		String namePrefix = prefix.substring(base.length());
		List<String> paths = new ArrayList<String>();
		File[] files = new File(base.isEmpty() ? "." : base).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (file.isFile() && name.startsWith(namePrefix) && name.endsWith(extension)) {
					paths.add(base + name);
				}
			}
		}
		Collections.sort(paths);
		return paths;
	}

	/**
	 * Writes the files that start with prefix (the part files prefix+"0", prefix+"1", ...) one after
	 * another into outpath, in the order of what follows the prefix (numbers by value), and deletes
	 * the part files when removeParts is true.
	 */
	public static void mergeAllFiles(String prefix, String outpath, boolean removeParts) throws IOException {
		List<String> parts = getAllFilesWithPrefixAndExtension(prefix, "");
		parts.remove(outpath);
		Collections.sort(parts, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
		BufferedWriter outFile = build_UTF8_OutputStream(outpath);
		for (String part : parts) {
			BufferedReader inFile = build_UTF8_InputStream(part);
			String line;
			while ((line = inFile.readLine()) != null) {
				outFile.write(line + "\n");
			}
			inFile.close();
			if (removeParts) {
				removeOneFile(part);
			}
		}
		outFile.close();
	}

	/**
	 * Parses an XML file; prints the error and gives null when it can't be read.
	 */
	public static Document readInXmlFile(String inpath) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(inpath));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the document to outpath as indented UTF-8 XML; prints the error when it can't.
	 */
	public static void writeOutXmlFile(Document document, String outpath) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(new File(outpath)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one word of a binary word2vec file: the bytes up to the next space or newline, as UTF-8.
	 * A newline left before the word is skipped.
	 */
	public static String readString(DataInputStream dis) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = dis.read()) != -1) {
			if (b == ' ' || b == '\n') {
				if (bytes.size() > 0) {
					break;
				}
				continue;
			}
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads one float of a binary word2vec file: four bytes, least significant first.
	 */
	public static float readFloat(DataInputStream dis) throws IOException {
		return Float.intBitsToFloat(Integer.reverseBytes(dis.readInt()));
	}
}

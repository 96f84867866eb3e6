/*
 * Stand-in for the document server over TCP that
 * renviza.watson.wea.factoid.DocumentFetcher.readDocFromTCPClinent reads (used by
 * renviza.watson.wea.factoid.Evaluater): a client sends a document ID on one line, the server
 * writes that document's text (UTF-8) and closes the connection; an unknown ID gets no text.
 *
 * Start:  java stubs/DocServer.java STORE [port]      (port 0: a free port; default 6000)
 * STORE is a folder holding one file per document (the file name is the ID, the content the
 * text), or a file of documents in the layout AnswerDocument.readDocuments_plain reads:
 *     <DOC>
 *     <DOCID>
 *     the ID
 *     </DOCID>
 *     <TEXT>
 *     the text, one sentence a line
 *     </TEXT>
 *     </DOC>
 * It prints "DocServer listening on port N (K documents)". Listens on localhost only; point the
 * client at it with -Drenviza.docserver.host=localhost -Drenviza.docserver.port=N.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class DocServer {

	/** Reads every document of a store folder or file into ID -> text. */
	static Map<String, String> load(Path store) throws IOException {
		Map<String, String> docs = new HashMap<>();
		if (Files.isDirectory(store)) {
			try (Stream<Path> files = Files.list(store)) {
				for (Path f : (Iterable<Path>) files::iterator)
					if (Files.isRegularFile(f))
						docs.put(f.getFileName().toString(), Files.readString(f, StandardCharsets.UTF_8).trim());
			}
			return docs;
		}
		List<String> lines = Files.readAllLines(store, StandardCharsets.UTF_8);
		String id = null;
		StringBuilder text = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (text != null && !line.equals("</TEXT>"))
				text.append(text.length() > 0 ? "\n" : "").append(lines.get(i));
			else if (line.equals("<DOCID>") && i + 1 < lines.size())
				id = lines.get(++i).trim();
			else if (line.equals("<TEXT>"))
				text = new StringBuilder();
			else if (line.equals("</TEXT>")) {
				docs.put(id, text.toString().trim());
				text = null;
			}
		}
		return docs;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> docs = load(Paths.get(args[0]));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 6000;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("DocServer listening on port " + server.getLocalPort() + " (" + docs.size() + " documents)");
		while (true) {
			Socket client = server.accept();
			new Thread(() -> {
				try (Socket s = client) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					String id = in.readLine();
					String text = id == null ? null : docs.get(id.trim());
					if (text == null)
						System.err.println("DocServer: no document " + id);
					else {
						OutputStream out = s.getOutputStream();
						out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				} catch (IOException e) {
					System.err.println("DocServer: " + e);
				}
			}).start();
		}
	}
}

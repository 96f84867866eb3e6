/*
 * Stand-in for the natural-language-classifier REST service that
 * renviza.watson.wea.common.nlc_json.NLClassifierWrapper and EvaluateNLClassifier call.
 *
 * Start:  java stubs/NLClassifierServer.java [port]      (port 0 or none: a free port)
 * It prints "NLClassifierServer listening on port N" and serves, under any path prefix that ends
 * in /v1/classifiers (e.g. http://localhost:N/natural-language-classifier/api/v1/classifiers):
 *   GET    .../classifiers                list the classifiers
 *   POST   .../classifiers                train one; the body is a CSV (text,class[,class...] a
 *                                        line) or a JSON training set {"language":..,"training_data":
 *                                        [{"text":..,"classes":[..]}]}
 *   GET    .../classifiers/{id}           its status
 *   DELETE .../classifiers/{id}           delete it
 *   POST   .../classifiers/{id}/classify  body {"text":..}: ranked classes with confidences
 * Requests need a Basic Authorization header (any user). The classifier is a multinomial naive
 * Bayes over lower-cased words with add-one smoothing, kept in memory. Listens on localhost only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NLClassifierServer {

	static final String BASE = "/v1/classifiers";
	static final int MAX_CLASSES = 10;

	/** One trained classifier: class priors and word counts. */
	static class Classifier {
		String id, name, language, created;
		Map<String, Integer> docCount = new LinkedHashMap<>();
		Map<String, Map<String, Integer>> wordCount = new HashMap<>();
		Map<String, Integer> totalWords = new HashMap<>();
		Map<String, Boolean> vocabulary = new HashMap<>();
		int docs = 0;

		void add(String text, List<String> classes) {
			for (String c : classes) {
				docs++;
				docCount.merge(c, 1, Integer::sum);
				Map<String, Integer> counts = wordCount.computeIfAbsent(c, k -> new HashMap<>());
				for (String w : tokenize(text)) {
					counts.merge(w, 1, Integer::sum);
					totalWords.merge(c, 1, Integer::sum);
					vocabulary.put(w, true);
				}
			}
		}

		/** Posterior of every class, highest first. */
		List<Map.Entry<String, Double>> classify(String text) {
			List<String> words = tokenize(text);
			Map<String, Double> logp = new HashMap<>();
			double max = Double.NEGATIVE_INFINITY;
			for (String c : docCount.keySet()) {
				double lp = Math.log((double) docCount.get(c) / docs);
				Map<String, Integer> counts = wordCount.get(c);
				double denominator = totalWords.getOrDefault(c, 0) + vocabulary.size() + 1;
				for (String w : words)
					lp += Math.log((counts.getOrDefault(w, 0) + 1) / denominator);
				logp.put(c, lp);
				max = Math.max(max, lp);
			}
			double sum = 0;
			for (String c : logp.keySet())
				sum += Math.exp(logp.get(c) - max);
			List<Map.Entry<String, Double>> ranked = new ArrayList<>();
			for (String c : logp.keySet())
				ranked.add(Map.entry(c, Math.exp(logp.get(c) - max) / sum));
			ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
			return ranked;
		}
	}

	static final Map<String, Classifier> classifiers = new ConcurrentHashMap<>();

	static List<String> tokenize(String text) {
		List<String> words = new ArrayList<>();
		for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				words.add(w);
		return words;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", NLClassifierServer::handle);
		server.start();
		System.out.println("NLClassifierServer listening on port " + server.getAddress().getPort());
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Basic ")) {
				reply(ex, 401, error(401, "Not Authorized"));
				return;
			}
			String path = ex.getRequestURI().getPath();
			int at = path.indexOf(BASE);
			if (at < 0) {
				reply(ex, 404, error(404, "Not found"));
				return;
			}
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, at + BASE.length());
			String[] rest = path.substring(at + BASE.length()).replaceAll("^/+|/+$", "").split("/");
			String method = ex.getRequestMethod();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

			if (rest[0].isEmpty()) {
				if (method.equals("GET")) {
					List<String> items = new ArrayList<>();
					for (Classifier c : classifiers.values())
						items.add(describe(c, base, false));
					reply(ex, 200, "{\"classifiers\":[" + String.join(",", items) + "]}");
				} else if (method.equals("POST")) {
					// The whole request body is read as the training set, either raw CSV or raw
					// JSON. The hosted service instead takes a multipart form, with the training
					// data and its metadata in separate parts.
					Classifier c = train(body);
					if (c.docs == 0) {
						reply(ex, 400, error(400, "No training data"));
						return;
					}
					classifiers.put(c.id, c);
					reply(ex, 200, describe(c, base, true));
				} else
					reply(ex, 405, error(405, "Method not allowed"));
				return;
			}
			Classifier c = classifiers.get(rest[0]);
			if (c == null) {
				reply(ex, 404, error(404, "Classifier not found"));
			} else if (rest.length == 1 && method.equals("GET")) {
				reply(ex, 200, describe(c, base, true));
			} else if (rest.length == 1 && method.equals("DELETE")) {
				classifiers.remove(c.id);
				reply(ex, 200, "{}");
			} else if (rest.length == 2 && rest[1].equals("classify")) {
				String text = method.equals("POST") ? (String) ((Map<?, ?>) new Json(body).value()).get("text")
						: query(ex.getRequestURI().getRawQuery(), "text");
				if (text == null) {
					reply(ex, 400, error(400, "Missing text"));
					return;
				}
				StringBuilder out = new StringBuilder();
				List<Map.Entry<String, Double>> ranked = c.classify(text);
				out.append("{\"classifier_id\":").append(quote(c.id)).append(",\"url\":").append(quote(base + "/" + c.id))
						.append(",\"text\":").append(quote(text)).append(",\"top_class\":").append(quote(ranked.get(0).getKey()))
						.append(",\"classes\":[");
				for (int i = 0; i < ranked.size() && i < MAX_CLASSES; i++)
					out.append(i > 0 ? "," : "").append("{\"class_name\":").append(quote(ranked.get(i).getKey()))
							.append(",\"confidence\":").append(ranked.get(i).getValue()).append("}");
				reply(ex, 200, out.append("]}").toString());
			} else
				reply(ex, 404, error(404, "Not found"));
		} catch (RuntimeException e) {
			reply(ex, 400, error(400, "Bad request: " + e.getMessage()));
		}
	}

	/** Learns a classifier from a JSON training set or from CSV lines of text and classes. */
	@SuppressWarnings("unchecked")
	static Classifier train(String body) {
		Classifier c = new Classifier();
		c.id = UUID.randomUUID().toString().replace("-", "").substring(0, 10) + "-nlc-" + (classifiers.size() + 1);
		c.created = Instant.now().toString();
		c.language = "en";
		c.name = c.id;
		if (body.trim().startsWith("{")) {
			Map<String, Object> set = (Map<String, Object>) new Json(body).value();
			if (set.get("language") != null)
				c.language = (String) set.get("language");
			if (set.get("name") != null)
				c.name = (String) set.get("name");
			for (Object o : (List<Object>) set.get("training_data")) {
				Map<String, Object> q = (Map<String, Object>) o;
				List<String> classes = new ArrayList<>();
				for (Object k : (List<Object>) q.get("classes"))
					classes.add((String) k);
				c.add((String) q.get("text"), classes);
			}
		} else {
			for (String line : body.split("\r?\n")) {
				List<String> fields = csv(line);
				if (fields.size() < 2)
					continue;
				c.add(fields.get(0), fields.subList(1, fields.size()));
			}
		}
		return c;
	}

	static String describe(Classifier c, String base, boolean status) {
		String out = "{\"classifier_id\":" + quote(c.id) + ",\"name\":" + quote(c.name) + ",\"language\":"
				+ quote(c.language) + ",\"created\":" + quote(c.created) + ",\"url\":" + quote(base + "/" + c.id);
		// This stub always reports the status Available, even straight after the POST that trained
		// it, unlike the hosted classifier service, which reports Training for a while before a
		// new classifier becomes Available.
		if (status)
			out += ",\"status\":\"Available\",\"status_description\":"
					+ quote("The classifier instance is now available and is ready to take classifier requests.");
		return out + "}";
	}

	/** One CSV record: comma-separated, fields may be double-quoted with "" for a quote. */
	static List<String> csv(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quoted) {
				if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cur.append('"');
					i++;
				} else if (ch == '"')
					quoted = false;
				else
					cur.append(ch);
			} else if (ch == '"')
				quoted = true;
			else if (ch == ',') {
				fields.add(cur.toString().trim());
				cur.setLength(0);
			} else
				cur.append(ch);
		}
		fields.add(cur.toString().trim());
		fields.removeIf(String::isEmpty);
		return fields;
	}

	static String query(String rawQuery, String key) {
		if (rawQuery == null)
			return null;
		for (String kv : rawQuery.split("&"))
			if (kv.startsWith(key + "="))
				return java.net.URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	static String error(int code, String message) {
		return "{\"code\":" + code + ",\"error\":" + quote(message) + "}";
	}

	static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				out.append('\\').append(ch);
			else if (ch < 0x20)
				out.append(String.format("\\u%04x", (int) ch));
			else
				out.append(ch);
		}
		return out.append('"').toString();
	}

	static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
	static class Json {
		final String s;
		int i = 0;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char ch = s.charAt(i);
			if (ch == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				do {
					skip();
					String key = (String) value();
					skip();
					expect(':');
					map.put(key, value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}')
					throw new IllegalArgumentException("expected } at " + i);
				return map;
			}
			if (ch == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				do {
					list.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']')
					throw new IllegalArgumentException("expected ] at " + i);
				return list;
			}
			if (ch == '"') {
				StringBuilder out = new StringBuilder();
				i++;
				while ((ch = s.charAt(i++)) != '"') {
					if (ch != '\\') {
						out.append(ch);
						continue;
					}
					ch = s.charAt(i++);
					switch (ch) {
					case 'n': out.append('\n'); break;
					case 't': out.append('\t'); break;
					case 'r': out.append('\r'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: out.append(ch);
					}
				}
				return out.toString();
			}
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			return Double.valueOf(s.substring(start, i));
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		void expect(char ch) {
			if (s.charAt(i++) != ch)
				throw new IllegalArgumentException("expected " + ch + " at " + i);
		}
	}
}

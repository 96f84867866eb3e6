/*
 * Stand-in for the language-identification REST service that
 * renviza.watson.wea.common.nlc_json.LanguageIdentification posts text to.
 *
 * Start:  java stubs/LanguageIdServer.java [port]      (port 0 or none: a free port)
 * It prints "LanguageIdServer listening on port N" and answers POST .../identify (any path prefix,
 * e.g. http://localhost:N/language-translation/api/v2/identify) whose body is the plain text.
 * The reply is the code of the most likely language as plain text, or, when the request accepts
 * application/json, {"languages":[{"language":..,"confidence":..},...]} ranked. Requests need a
 * Basic Authorization header (any user). Listens on localhost only.
 *
 * Identification: the writing system decides Japanese (kana), Korean (hangul), Chinese (Han
 * without kana), Russian (Cyrillic), Arabic, Greek and Hebrew; Latin-script text is scored
 * against stop-word lists and letters peculiar to English, Spanish, Portuguese, French, German
 * and Italian.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LanguageIdServer {

	static final Map<String, Set<String>> STOP_WORDS = new LinkedHashMap<>();
	static final Map<String, String> LETTERS = new LinkedHashMap<>();
	static {
		stop("en", "the of and to a in is it that was for on are with as be at by this have from or an not but what all were when we there can which their if do will how who you i he she they my your does did has had");
		stop("es", "el la de que y en los las del se por un una con no es para al lo como más pero sus le ya o este sí porque esta entre cuando muy sin sobre ser también me hay qué cómo dónde quién cuál son está");
		stop("pt", "o a os as de que e do da dos das em um uma para com não no na nos nas por mais como mas foi ao ele ela seu sua ou ser quando muito já também só pelo pela é são está quão qual onde quem você");
		stop("fr", "le la les de des du et un une en est que qui dans pour pas sur au aux avec ce cette il elle ne se sont mais ou par plus nous vous leur comment quel quelle où");
		stop("de", "der die das und ist nicht ein eine zu den von mit sich des auf für im dem auch es an als wie ich sie er wir was wer wo warum ein einer kann sind");
		stop("it", "il lo la gli le di che e un una per non in con del della è sono come ma anche si da al alla dei delle questo quello chi dove perché cosa");
		LETTERS.put("es", "ñ¿¡");
		LETTERS.put("pt", "ãõç");
		LETTERS.put("fr", "çèêëîïœùû");
		LETTERS.put("de", "äöüß");
		LETTERS.put("it", "ìò");
	}

	static void stop(String lang, String words) {
		STOP_WORDS.put(lang, new HashSet<>(Arrays.asList(words.split(" "))));
	}

	/** Languages with a score each, best first; scores sum to one. */
	static List<Map.Entry<String, Double>> identify(String text) {
		Map<String, Double> scores = new LinkedHashMap<>();
		int kana = 0, hangul = 0, han = 0, cyrillic = 0, arabic = 0, greek = 0, hebrew = 0, latin = 0;
		for (int cp : text.codePoints().toArray()) {
			Character.UnicodeScript script = Character.UnicodeScript.of(cp);
			switch (script) {
			case HIRAGANA: case KATAKANA: kana++; break;
			case HANGUL: hangul++; break;
			case HAN: han++; break;
			case CYRILLIC: cyrillic++; break;
			case ARABIC: arabic++; break;
			case GREEK: greek++; break;
			case HEBREW: hebrew++; break;
			case LATIN: latin++; break;
			default:
			}
		}
		scores.put("ja", kana * 2.0 + (kana > 0 ? han : 0));
		scores.put("ko", hangul * 2.0);
		scores.put("zh", kana > 0 ? 0.0 : han * 2.0);
		scores.put("ru", cyrillic * 2.0);
		scores.put("ar", arabic * 2.0);
		scores.put("el", greek * 2.0);
		scores.put("he", hebrew * 2.0);
		String lower = text.toLowerCase();
		for (String lang : STOP_WORDS.keySet())
			scores.put(lang, 0.1);
		if (latin > 0) {
			for (String word : lower.split("[^\\p{L}]+"))
				for (String lang : STOP_WORDS.keySet())
					if (STOP_WORDS.get(lang).contains(word))
						scores.merge(lang, 1.0, Double::sum);
			for (char ch : lower.toCharArray())
				for (String lang : LETTERS.keySet())
					if (LETTERS.get(lang).indexOf(ch) >= 0)
						scores.merge(lang, 1.5, Double::sum);
			scores.merge("en", 0.05, Double::sum);
		}
		double sum = 0;
		for (double s : scores.values())
			sum += s;
		List<Map.Entry<String, Double>> ranked = new ArrayList<>();
		for (String lang : scores.keySet())
			if (scores.get(lang) > 0)
				ranked.add(Map.entry(lang, scores.get(lang) / sum));
		ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
		return ranked;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", LanguageIdServer::handle);
		server.start();
		System.out.println("LanguageIdServer listening on port " + server.getAddress().getPort());
	}

	static void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (auth == null || !auth.startsWith("Basic "))
			reply(ex, 401, "text/plain", "Not Authorized");
		else if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/identify"))
			reply(ex, 404, "text/plain", "Not found");
		else {
			List<Map.Entry<String, Double>> ranked = identify(text);
			String accept = ex.getRequestHeaders().getFirst("Accept");
			if (accept != null && accept.contains("application/json")) {
				StringBuilder out = new StringBuilder("{\"languages\":[");
				for (int i = 0; i < ranked.size(); i++)
					out.append(i > 0 ? "," : "").append("{\"language\":\"").append(ranked.get(i).getKey())
							.append("\",\"confidence\":").append(String.format(java.util.Locale.ROOT, "%.4f", ranked.get(i).getValue())).append("}");
				reply(ex, 200, "application/json", out.append("]}").toString());
			} else
				reply(ex, 200, "text/plain", ranked.get(0).getKey());
		}
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

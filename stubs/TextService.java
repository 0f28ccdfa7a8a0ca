/*
 * Stand-in for the online Bible text service that PassageFetcher calls, which can't be reached
 * from here. Run it from the project's root: java stubs/TextService.java PORT
 * It answers GET /esv/share/get/ in plain UTF-8 text from the public-domain verses in
 * stubs/kjv.txt (actions doPassageQuery, getDailyVerse, doReadingPlanQuery and doQuery); the key
 * is not checked. The app reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextService {

	// book, chapter, verse and text of each verse, in the data's order
	static final List<String[]> verses = new ArrayList<>();
	static final List<String> chapters = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		Pattern line = Pattern.compile("(.+) (\\d+):(\\d+) (.+)");
		for (String s : Files.readAllLines(Paths.get("stubs", "kjv.txt"), StandardCharsets.UTF_8)) {
			Matcher m = line.matcher(s);
			if (!s.startsWith("#") && m.matches()) {
				verses.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4)});
				if (!chapters.contains(m.group(1) + " " + m.group(2))) {
					chapters.add(m.group(1) + " " + m.group(2));
				}
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/esv/share/get/", TextService::answer);
		server.start();
		System.out.println("Text service stand-in listening on port " + args[0]);
	}

	static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String action = params.getOrDefault("action", "");
		int day = LocalDate.now().getDayOfYear();
		String text;
		if (action.equals("doPassageQuery")) {
			text = passage(params.getOrDefault("passage", ""));
		} else if (action.equals("getDailyVerse")) {
			String[] v = verses.get(day % verses.size());
			text = passage(v[0] + " " + v[1] + " " + v[2]);
		} else if (action.equals("doReadingPlanQuery")) {
			text = passage(chapters.get(day % chapters.size()));
		} else if (action.equals("doQuery")) {
			text = search(params.getOrDefault("q", ""));
		} else {
			text = "Unknown request.";
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// REF is "Book Ch", "Book Ch V" or "Book Ch V-E"; the book is the first of the data whose name
	// starts with the given abbreviation, case and spaces ignored
	static String passage(String ref) {
		Matcher m = Pattern.compile("(.+?) (\\d+)(?: (\\d+)(?:-(\\d+))?)?").matcher(ref.trim());
		StringBuilder out = new StringBuilder();
		if (m.matches()) {
			String book = null;
			for (String[] v : verses) {
				if (key(v[0]).startsWith(key(m.group(1)))) {
					book = v[0];
					break;
				}
			}
			int chapter = Integer.parseInt(m.group(2));
			int first = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
			int last = m.group(4) != null ? Integer.parseInt(m.group(4)) : first == 0 ? Integer.MAX_VALUE : first;
			for (String[] v : verses) {
				int n = Integer.parseInt(v[2]);
				if (v[0].equals(book) && Integer.parseInt(v[1]) == chapter && n >= first && n <= last) {
					out.append("\n[").append(n).append("] ").append(v[3]);
				}
			}
			if (out.length() > 0) {
				return book + " " + chapter + (first == 0 ? "" : ":" + first + (last > first ? "-" + last : "")) + out;
			}
		}
		return "No passage found for " + ref + ".";
	}

	// every verse that holds all the words, case ignored
	static String search(String q) {
		StringBuilder out = new StringBuilder();
		for (String[] v : verses) {
			String words = " " + v[3].toLowerCase().replaceAll("[^a-z0-9']+", " ") + " ";
			boolean all = true;
			for (String w : q.toLowerCase().trim().split("\\s+")) {
				all &= words.contains(" " + w + " ");
			}
			if (all) {
				out.append(v[0] + " " + v[1] + ":" + v[2] + " [" + v[2] + "] " + v[3] + "\n");
			}
		}
		return out.length() == 0 ? "No results found." : out.toString();
	}

	static String key(String s) {
		return s.replace(" ", "").toLowerCase();
	}
}

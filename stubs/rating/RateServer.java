// Stand-in for the game's rating server, which cannot be had here; see README.md. It keeps the
// ratings in memory and answers the two requests that Statistic sends. Run it alone with
// `java stubs/rating/RateServer.java <port>`.
package rating;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * /addrate?&puzzle=P&pic=N&rate=R&version=V keeps rating R of picture N of puzzle P and answers
 * {"newrate": average x 100}; /getrate?&puzzle=P&version=V answers {"error":0, "p<N>": average x
 * 100, ...} for every rated picture of P, or {"error":1} when P is missing, not a number, or has no
 * rating yet. Averages are whole numbers, as the game reads them.
 */
public class RateServer {

	/** Ratings by puzzle, then by picture. */
	private final Map<Integer, Map<Integer, List<Integer>>> ratings = new HashMap<>();
	private final HttpServer server;

	public RateServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/addrate", exchange -> answer(exchange, addRate(query(exchange))));
		server.createContext("/getrate", exchange -> answer(exchange, getRate(query(exchange))));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new RateServer(Integer.parseInt(args[0]));
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String addRate(Map<String, Integer> query) {
		Integer puzzle = query.get("puzzle"), pic = query.get("pic"), rate = query.get("rate");
		if (puzzle == null || pic == null || rate == null) return "{\"error\":1}";
		List<Integer> picRatings = ratings.computeIfAbsent(puzzle, p -> new TreeMap<>())
				.computeIfAbsent(pic, p -> new ArrayList<>());
		picRatings.add(rate);
		return "{\"newrate\": " + average(picRatings) + "}";
	}

	private synchronized String getRate(Map<String, Integer> query) {
		Map<Integer, List<Integer>> puzzle = ratings.get(query.get("puzzle"));
		if (puzzle == null) return "{\"error\":1}";
		StringBuilder json = new StringBuilder("{\"error\":0");
		for (Map.Entry<Integer, List<Integer>> pic : puzzle.entrySet())
			json.append(", \"p").append(pic.getKey()).append("\": ").append(average(pic.getValue()));
		return json.append("}").toString();
	}

	private static int average(List<Integer> rates) {
		int sum = 0;
		for (int rate : rates) sum += rate;
		return sum * 100 / rates.size();
	}

	/** The query's numeric parameters; one that is not a number is left out. */
	private static Map<String, Integer> query(HttpExchange exchange) {
		Map<String, Integer> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null) return values;
		for (String pair : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			try {
				if (nameValue.length == 2) values.put(nameValue[0], Integer.valueOf(nameValue[1]));
			} catch (NumberFormatException notANumber) {
				// Left out, as if it had not been sent.
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

/*
 * Stand-in for the two servers that Pressure asks and that can't be had here: the weather-station server
 * (www.weather-stations.example:8080) and the elevation service (elevation.mapzen.com). It serves both on
 * 127.0.0.1, ports 8080 and 80, from stubs/stations.csv and stubs/dem.csv; stubs/hosts points the names here.
 * Run alone from the project's root with: java stubs/StubServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {

	public static void main(String[] args) throws IOException {
		start();
	}

	/** Serves both on 127.0.0.1:8080 and 127.0.0.1:80; a port that a running copy already holds is no error. */
	public static void start() throws IOException {
		for (int port : new int[] {8080, 80}) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				server.createContext("/wetterStationen/GetNextStation", StubServer::nextStation);
				server.createContext("/wetterStationen/GetStation", StubServer::station);
				server.createContext("/height", StubServer::height);
				server.start();
			} catch (BindException e) {
			}
		}
	}

	/** The station nearest to lat, lon by great-circle distance, with that distance in km. */
	static void nextStation(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		double lat = Double.parseDouble(query.get("lat"));
		double lon = Double.parseDouble(query.get("lon"));
		String answer = null;
		double nearest = Double.MAX_VALUE;
		for (String[] station : rows("stubs/stations.csv")) {
			double distance = distance(lat, lon, Double.parseDouble(station[1]), Double.parseDouble(station[2]));
			if (distance < nearest) {
				nearest = distance;
				answer = "{\"name\":\"" + station[0] + "\",\"distance\":" + distance + ",\"pressure\":" + station[3] + "}";
			}
		}
		send(exchange, answer);
	}

	/** The station named by id; 404 for a name the file lacks. */
	static void station(HttpExchange exchange) throws IOException {
		String id = query(exchange).get("id");
		String answer = null;
		for (String[] station : rows("stubs/stations.csv")) {
			if (station[0].equals(id)) {
				answer = "{\"name\":\"" + station[0] + "\",\"pressure\":" + station[3] + "}";
			}
		}
		send(exchange, answer);
	}

	/** The height of the grid cell holding the point of json's shape; 404 outside the grid. */
	static void height(HttpExchange exchange) throws IOException {
		String json = query(exchange).get("json");
		double lat = Double.parseDouble(number(json, "lat"));
		double lon = Double.parseDouble(number(json, "lon"));
		List<String[]> grid = rows("stubs/dem.csv");
		double north = Double.parseDouble(grid.get(0)[0]);
		double west = Double.parseDouble(grid.get(0)[1]);
		double cell = Double.parseDouble(grid.get(0)[2]);
		int row = (int) Math.floor((north - lat) / cell) + 1;
		int column = (int) Math.floor((lon - west) / cell);
		String answer = null;
		if (row >= 1 && row < grid.size() && column >= 0 && column < grid.get(row).length) {
			answer = "{\"height\":[" + grid.get(row)[column].trim() + "]}";
		}
		send(exchange, answer);
	}

	static String number(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\":([-+0-9.eE]+)").matcher(json);
		matcher.find();
		return matcher.group(1);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	/** A data file's rows, split at commas, without blank lines and # comments. */
	static List<String[]> rows(String file) throws IOException {
		return Files.readAllLines(Paths.get(file)).stream()
				.filter(line -> !line.isBlank() && !line.startsWith("#"))
				.map(line -> line.split(","))
				.collect(Collectors.toList());
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	static void send(HttpExchange exchange, String answer) throws IOException {
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}

/*
 * Stand-in for the two web APIs behind the app's virtual devices, which cannot be reached here:
 * the Dark Sky forecast API (api.forecast.io, weather station 200) and the World Air Quality Index
 * feed (api.waqi.info, outdoor air quality 204). A small HTTP server on 127.0.0.1 answers
 *   GET /forecast/KEY/LAT,LON?units=si     currently.humidity (0..1), temperature, dewPoint, uvIndex
 *   GET /feed/geo:LAT;LON/?token=KEY       data.aqi, data.city.name, data.iaqi.pm25.v / pm10.v, no2.v
 * with the readings of the station in stations.csv nearest to the position. A position farther
 * than MAX_DISTANCE_KM from every station, or a request it cannot read, gets the services' error
 * answer (Dark Sky: HTTP 400 with code and error; WAQI: status "error"), which has none of those
 * fields. Without units=si temperatures are in °F, as the service answers.
 * By hand: mvn test-compile && java -cp target/test-classes webapi.WebApiServer [port]
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApiServer {

	private static final double MAX_DISTANCE_KM = 100;

	private static final Pattern FORECAST = Pattern.compile("/forecast/[^/]+/(-?[0-9]+(?:\\.[0-9]+)?),(-?[0-9]+(?:\\.[0-9]+)?)");
	private static final Pattern FEED = Pattern.compile("/feed/geo:(-?[0-9]+(?:\\.[0-9]+)?);(-?[0-9]+(?:\\.[0-9]+)?)/?");
	// stations.csv columns 8, 9 and 10
	private static final String[] POLLUTANTS = {"pm25", "pm10", "no2"};

	private final List<String[]> stations = new ArrayList<String[]>();
	private final List<String> requests = new ArrayList<String>();
	private final HttpServer server;

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public WebApiServer(int port) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(WebApiServer.class.getResourceAsStream("stations.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.startsWith("#") && line.trim().length() > 0) {
					stations.add(line.split(";", -1));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Base address for the app's settings, e.g. http://127.0.0.1:8090 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Path and query of every request answered so far, oldest first. */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
		Matcher forecast = FORECAST.matcher(path);
		Matcher feed = FEED.matcher(path);
		int status = 200;
		String body;
		if (forecast.matches()) {
			String[] s = nearest(Double.parseDouble(forecast.group(1)), Double.parseDouble(forecast.group(2)));
			if (s == null) {
				status = 400;
				body = "{\"code\":400,\"error\":\"No weather data for this location.\"}";
			} else {
				boolean si = query.contains("units=si");
				body = String.format(Locale.ROOT, "{\"latitude\":%s,\"longitude\":%s,\"currently\":{\"time\":%d,\"humidity\":%.2f,\"temperature\":%.2f,\"dewPoint\":%.2f,\"uvIndex\":%s}}",
						forecast.group(1), forecast.group(2), System.currentTimeMillis() / 1000, Double.parseDouble(s[3]) / 100,
						temperature(s[4], si), temperature(s[5], si), s[6]);
			}
		} else if (feed.matches()) {
			String[] s = nearest(Double.parseDouble(feed.group(1)), Double.parseDouble(feed.group(2)));
			if (s == null) {
				body = "{\"status\":\"error\",\"data\":\"Unknown station\"}";
			} else {
				List<String> iaqi = new ArrayList<String>();
				for (int i = 0; i < POLLUTANTS.length; i++) {
					// a pollutant the station does not measure is left out
					if (s[8 + i].length() > 0) {
						iaqi.add("\"" + POLLUTANTS[i] + "\":{\"v\":" + s[8 + i] + "}");
					}
				}
				body = String.format(Locale.ROOT, "{\"status\":\"ok\",\"data\":{\"aqi\":%s,\"city\":{\"geo\":[%s,%s],\"name\":\"%s\"},\"iaqi\":{%s}}}",
						s[7], s[0], s[1], s[2].replace("\"", "\\\""), String.join(",", iaqi));
			}
		} else {
			status = 404;
			body = "{\"status\":\"error\",\"data\":\"Unknown request\"}";
		}
		synchronized (requests) {
			requests.add(query.length() > 0 ? path + "?" + query : path);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The station nearest to the position, or null when none is within MAX_DISTANCE_KM. */
	private String[] nearest(double lat, double lon) {
		String[] best = null;
		double bestKm = MAX_DISTANCE_KM;
		for (String[] s : stations) {
			double km = distanceKm(lat, lon, Double.parseDouble(s[0]), Double.parseDouble(s[1]));
			if (km <= bestKm) {
				best = s;
				bestKm = km;
			}
		}
		return best;
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double temperature(String celsius, boolean si) {
		double c = Double.parseDouble(celsius);
		return si ? c : c * 9 / 5 + 32;
	}

	public static void main(String[] args) throws IOException {
		WebApiServer server = new WebApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Web API stand-in on " + server.getAddress() + " (forecast: /forecast/KEY/LAT,LON?units=si, air quality: /feed/geo:LAT;LON/?token=KEY)");
	}
}

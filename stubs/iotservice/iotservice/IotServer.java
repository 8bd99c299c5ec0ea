/*
 * Stand-in for the IoT service that the app's client BluSensorIOT (cloud/iot) asks for the IoT
 * sensors' shadows and time series, at the address of its settings (getCloudIOT_Address), which
 * cannot be reached here. A small HTTP server on 127.0.0.1 keeps what the sensors report and
 * answers the app from it, computed per request:
 *   POST /devices/SERIAL/report            a sensor's report, as its cloud link sends it: one JSON
 *        object, a measurement {"timestamp":"yyyy-MM-dd HH:mm:ss.SSS","tem":21.5,"hum":45.0,
 *        "config":{...},...} and, where they change, "online" (a report without it means online),
 *        "timestamp_boot", "firmware" and "model"
 *   GET  /devices/SERIAL/shadow            {"serialnr","online","timestamp_boot","timestamp_sync",
 *        "firmware","model","shadow":{each reported key at its newest value}}; timestamp_sync is
 *        the newest measurement's timestamp
 *   GET  /devices/SERIAL/timeseries/DATE   {"serialnr","date","measurements":[{"timestamp",...}]},
 *        the measurements of the day (DATE yyyy-MM-dd) or month (yyyy-MM), oldest first
 * A serial number that never reported, or any other request, gets 404 {"error":"not found"}.
 * By hand: mvn test-compile && java -cp target/test-classes iotservice.IotServer [port]
 */
package iotservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IotServer {

	private static final Pattern PATH = Pattern.compile("/devices/([^/]+)/(report|shadow|timeseries/([0-9]{4}-[0-9]{2}(?:-[0-9]{2})?))");
	/** Members of a report that describe the device rather than a measurement. */
	private static final List<String> DEVICE_KEYS = Arrays.asList("online", "timestamp_boot", "firmware", "model");

	/** By serial number: the device's members (JSON texts by name) and its measurements, as reported. */
	private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	private final Map<String, List<Map<String, String>>> measurements = new HashMap<String, List<Map<String, String>>>();
	private final HttpServer server;

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public IotServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Address for the app's settings (setCloudIOT_Address), e.g. http://127.0.0.1:8091 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
		boolean get = exchange.getRequestMethod().equals("GET");
		int status = 200;
		String body;
		try {
			synchronized (devices) {
				String serial = path.matches() ? path.group(1) : null;
				if (serial != null && path.group(2).equals("report") && exchange.getRequestMethod().equals("POST")) {
					Map<String, String> report = members(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					Map<String, String> device = devices.computeIfAbsent(serial, s -> new LinkedHashMap<String, String>());
					device.put("online", "true");
					for (String key : DEVICE_KEYS) {
						if (report.containsKey(key)) {
							device.put(key, report.remove(key));
						}
					}
					if (report.containsKey("timestamp")) {
						measurements.computeIfAbsent(serial, s -> new ArrayList<Map<String, String>>()).add(report);
					}
					body = "{\"status\":\"ok\"}";
				} else if (!get || !devices.containsKey(serial)) {
					status = 404;
					body = "{\"error\":\"not found\"}";
				} else if (path.group(2).equals("shadow")) {
					Map<String, String> shadow = new LinkedHashMap<String, String>();
					for (Map<String, String> m : sorted(serial, "")) {
						shadow.putAll(m);
					}
					Map<String, String> answer = new LinkedHashMap<String, String>();
					answer.put("serialnr", quote(serial));
					answer.putAll(devices.get(serial));
					if (shadow.containsKey("timestamp")) {
						answer.put("timestamp_sync", shadow.remove("timestamp"));
					}
					answer.put("shadow", json(shadow));
					body = json(answer);
				} else {
					String date = path.group(3);
					List<String> day = new ArrayList<String>();
					// a day's timestamps go on with its time, a month's with its day
					for (Map<String, String> m : sorted(serial, date + (date.length() == 7 ? "-" : " "))) {
						day.add(json(m));
					}
					body = "{\"serialnr\":" + quote(serial) + ",\"date\":" + quote(date) + ",\"measurements\":[" + String.join(",", day) + "]}";
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "{\"error\":\"bad request\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The device's measurements whose timestamp starts so, oldest first. */
	private List<Map<String, String>> sorted(String serial, String prefix) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : measurements.getOrDefault(serial, new ArrayList<Map<String, String>>())) {
			if (m.get("timestamp").startsWith("\"" + prefix)) {
				found.add(m);
			}
		}
		found.sort(Comparator.comparing(m -> m.get("timestamp")));
		return found;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** An object of the members, each value a JSON text. */
	private static String json(Map<String, String> members) {
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : members.entrySet()) {
			pairs.add(quote(e.getKey()) + ":" + e.getValue());
		}
		return "{" + String.join(",", pairs) + "}";
	}

	/** The members of a JSON object, each value kept as its JSON text. */
	static Map<String, String> members(String json) {
		Map<String, String> members = new LinkedHashMap<String, String>();
		String s = json.trim();
		if (s.charAt(0) != '{') {
			throw new IllegalArgumentException("not an object");
		}
		int i = skipSpace(s, 1);
		while (s.charAt(i) != '}') {
			int nameEnd = end(s, i);
			String name = s.substring(i + 1, nameEnd - 1);
			int value = skipSpace(s, skipSpace(s, nameEnd) + 1);
			int valueEnd = end(s, value);
			members.put(name, s.substring(value, valueEnd));
			i = skipSpace(s, valueEnd);
			if (s.charAt(i) == ',') {
				i = skipSpace(s, i + 1);
			}
		}
		return members;
	}

	private static int skipSpace(String s, int i) {
		while (Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Where the JSON value at i ends: a string, an object or array with all it holds, a number or a literal. */
	private static int end(String s, int i) {
		int depth = 0;
		boolean inString = false;
		for (int j = i; j < s.length(); j++) {
			char c = s.charAt(j);
			if (inString) {
				if (c == '\\') {
					j++;
				} else if (c == '"') {
					inString = false;
					if (depth == 0) {
						return j + 1;
					}
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				if (depth-- == 0) {
					return j;
				}
				if (depth == 0) {
					return j + 1;
				}
			} else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
				return j;
			}
		}
		throw new IllegalArgumentException("unfinished JSON");
	}

	public static void main(String[] args) throws IOException {
		IotServer server = new IotServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("IoT service stand-in on " + server.getAddress()
				+ " (POST /devices/SERIAL/report, GET /devices/SERIAL/shadow, GET /devices/SERIAL/timeseries/yyyy-MM-dd or yyyy-MM)");
	}
}

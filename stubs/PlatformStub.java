/*
 * Stand-in for the platform's HTTP server, which cannot be had here. It answers the two calls that the
 * rule engine makes, from the data it holds: the rules of each device it knows, one file a device in
 * stubs/rules/<deviceid>.json, and the readings posted to it.
 * Start it from the project's root: java stubs/PlatformStub.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformStub {

	static final String rulesPath = "/api/iotone/ruleengine/devicerules/";
	static final String dataPath = "/api/iotone/data/send/";

	/** readings posted, by device id */
	public static final Map<String, List<String>> readings = new ConcurrentHashMap<String, List<String>>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(rulesPath, exchange -> {
			Path rules = rulesFile(deviceId(exchange, rulesPath));
			if (Files.isRegularFile(rules)) {
				answer(exchange, 200, "{\"data\":{\"rules\":" + Files.readString(rules) + "}}");
			} else {
				answer(exchange, 404, "{\"error\":\"unknown device\"}");
			}
		});
		server.createContext(dataPath, exchange -> {
			String deviceId = deviceId(exchange, dataPath);
			String reading = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (Files.isRegularFile(rulesFile(deviceId))) {
				System.out.println("reading from " + deviceId + ": " + reading);
				readings.computeIfAbsent(deviceId, id -> new CopyOnWriteArrayList<String>()).add(reading);
				answer(exchange, 200, "{\"data\":" + reading + "}");
			} else {
				answer(exchange, 404, "{\"error\":\"unknown device\"}");
			}
		});
		server.start();
		return server;
	}

	static String deviceId(HttpExchange exchange, String path) {
		return exchange.getRequestURI().getPath().substring(path.length());
	}

	static Path rulesFile(String deviceId) {
		return Path.of("stubs", "rules", deviceId + ".json");
	}

	static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("platform stand-in listening on 127.0.0.1:" + args[0]);
	}
}

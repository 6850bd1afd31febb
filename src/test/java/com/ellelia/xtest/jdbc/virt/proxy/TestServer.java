package com.ellelia.xtest.jdbc.virt.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An in-process configuration and virtual server on loopback for the tests. A query is answered
 * with one row a parameter, (index, value), and an update with the number of parameters.
 */
@SuppressWarnings("nls")
final class TestServer {
	/** The register answer for each group; a group that is missing gets an empty answer. */
	static final Map<String, String> REGISTER = new ConcurrentHashMap<>();
	static final List<String> ACKNOWLEDGED = new CopyOnWriteArrayList<>();
	static final String URL;

	static {
		System.setProperty("parasoft.virtualize.poll", "100");
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/virtualize/config/v1/proxy/jdbc/register/",
					ex -> answer(ex, 200, REGISTER.getOrDefault(group(ex), "")));
			server.createContext("/virtualize/config/v1/proxy/jdbc/acknowledge/", ex -> {
				ACKNOWLEDGED.add(group(ex) + "?" + ex.getRequestURI().getQuery());
				answer(ex, 200, "");
			});
			server.createContext("/proxy/jdbc/query/", ex -> {
				JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONArray parameters = request.getJSONArray("parameters");
				if (!request.getString("sql").startsWith("SELECT")) {
					answer(ex, 200, new JSONObject().put("updateCount", parameters.length()).toString());
					return;
				}
				JSONArray rows = new JSONArray();
				for (int i = 0; i < parameters.length(); i++) {
					rows.put(new JSONArray().put(i + 1).put(parameters.get(i)));
				}
				answer(ex, 200, new JSONObject().put("columns", List.of("index", "value")).put("rows", rows).toString());
			});
			server.start();
			URL = "http://127.0.0.1:" + server.getAddress().getPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private TestServer() {
	}

	private static String group(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	static String settings(String group, String mode) {
		return "{\"" + group + "\": {\"mode\": \"" + mode + "\", \"logLevel\": 3, \"logType\": \"console\"}}";
	}

	/** A provider for the group, which the server puts in the given mode. */
	static PollingConfigurationProvider provider(String group, String mode) {
		REGISTER.put(group, settings(group, mode));
		return new PollingConfigurationProvider(URL, group, new DefaultVendor());
	}

	/** Has the server answer the provider's group with the mode, and waits until the poll sets it. */
	static void switchMode(PollingConfigurationProvider provider, String mode) throws InterruptedException {
		REGISTER.put(provider.getGroupId(), settings(provider.getGroupId(), mode));
		await(() -> provider.getVirtualizeModeName().equals(mode));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The messages that the provider logs from now on. */
	static List<String> log(IConfigurationProvider provider) {
		List<String> messages = new CopyOnWriteArrayList<>();
		provider.getJDBCProxyLoggers().get(0).addHandler(new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getLevel() + " " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return messages;
	}
}

/*
 * Stand-in for the AdMixer ad server, for the tests and the example: not the real service. It
 * answers, on this machine, the URLs in com.admixer.common.Constants from the data in ads.json
 * beside it: the configuration of the adunits asked for a known media key, the RTB ad
 * (dsp_name, html, ext_color), the house ad (hads_id, html), the house click report and the click
 * log. An adunit that the data gives no ad for gets no fill (HTTP 204). It prints one line for
 * each request, so a run shows what the SDK sent.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	static AdServer running;

	/** Every request's path and query, in the order they came. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	final JSONObject data;

	AdServer(int port, String dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		server.start();
	}

	/**
	 * Starts the server once, on the port of the system property admixer.server, where the SDK
	 * looks for it.
	 */
	public static synchronized AdServer start() throws Exception {
		if (running == null) {
			URI base = URI.create(System.getProperty("admixer.server", "http://localhost:8080"));
			running = new AdServer(base.getPort(), "stubs/adserver/ads.json");
		}
		return running;
	}

	void handle(HttpExchange exchange) throws Exception {
		String request = exchange.getRequestURI().toString();
		requests.add(request);
		System.out.println("[ad server] GET " + request);

		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		JSONObject config = data.getJSONObject("configs").optJSONObject(query.getOrDefault("media_key", ""));
		String adunitId = query.getOrDefault("adunit_id", "");
		JSONObject answer;
		switch (exchange.getRequestURI().getPath()) {
			case "/config":
				answer = config == null ? null : configFor(config, query.getOrDefault("adunit_ids", ""));
				break;
			case "/rtb/ad":
				answer = config == null ? null : data.getJSONObject("rtb_ads").optJSONObject(adunitId);
				break;
			case "/house/ad":
				answer = config == null ? null : data.getJSONObject("house_ads").optJSONObject(adunitId);
				break;
			case "/house/click":
			case "/click":
				answer = new JSONObject();
				break;
			default:
				answer = null;
		}
		int status = answer != null ? 200 : config == null ? 404 : 204;
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The configuration of those of the comma-separated adunits that the data knows.
	 */
	static JSONObject configFor(JSONObject config, String adunitIds) throws Exception {
		JSONObject known = config.getJSONObject("adunits");
		JSONArray adunits = new JSONArray();
		for (String id : adunitIds.split(",")) {
			JSONObject adunit = known.optJSONObject(id);
			if (adunit != null) {
				adunits.put(new JSONObject(adunit.toString()).put("adunit_id", id));
			}
		}
		return new JSONObject().put("close_delay", config.optInt("close_delay")).put("adunits", adunits);
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}

/*
 * Stand-in for the tracking server, which can't be had: a small working
 * replacement on this machine, at the ports the SDK names.
 * - 5140, POST /log: takes a batch of uploads ([{"headers":{...,"appid":...},"body":"..."}],
 *   each body "version|sendtime|device finger JSON"); answers 200 when the whole
 *   batch parses and 400 when it does not; keeps and prints each event.
 * - 8099, GET /device_status/{appid}_{tbid}: the match worked out from the events
 *   received: a device whose upload carried a referrer with tracking parameters
 *   gets {"ret":0, those parameters}; a device with none yet gets 204, no body.
 * The SDK's host names reach it through a hosts file given to the JVM
 * (-Djdk.net.hosts.file, see pom.xml and src/test/hosts).
 */
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {

	public static final int LOG_PORT = 5140;
	public static final int MATCH_PORT = 8099;
	private static final String MATCH_PATH = "/device_status/";
	private static final String[] TRACKING_PARAMS = { "trackingurlid", "publisherid", "subsiteid", "clickid",
			"sub1", "sub2", "sub3", "sub4", "sub5" };

	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> matches = new HashMap<String, JSONObject>();
	private final HttpServer logServer;
	private final HttpServer matchServer;

	private TrackingServer() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		logServer = HttpServer.create(new InetSocketAddress(loopback, LOG_PORT), 0);
		logServer.createContext("/log", this::handleLog);
		matchServer = HttpServer.create(new InetSocketAddress(loopback, MATCH_PORT), 0);
		matchServer.createContext(MATCH_PATH, this::handleMatch);
	}

	public static TrackingServer start() throws IOException {
		TrackingServer server = new TrackingServer();
		server.logServer.start();
		server.matchServer.start();
		System.out.println("tracking server: listening on " + LOG_PORT + " and " + MATCH_PORT);
		return server;
	}

	public void stop() {
		logServer.stop(0);
		matchServer.stop(0);
	}

	/** Every event received so far: its device finger, with the appid of its headers. */
	public synchronized List<JSONObject> events() {
		return new ArrayList<JSONObject>(events);
	}

	private void handleLog(HttpExchange exchange) throws IOException {
		String batch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		List<JSONObject> received = new ArrayList<JSONObject>();
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new JSONException("not a POST");
			}
			JSONArray uploads = new JSONArray(batch);
			for (int i = 0; i < uploads.length(); i++) {
				received.add(parseUpload(uploads.getJSONObject(i)));
			}
		} catch (JSONException e) {
			System.out.println("tracking server: refused " + batch + ": " + e.getMessage());
			answer(exchange, 400, e.getMessage());
			return;
		}
		synchronized (this) {
			for (JSONObject event : received) {
				System.out.println("tracking server: event " + event);
				events.add(event);
				learnMatch(event);
			}
		}
		answer(exchange, 200, "OK");
	}

	private static JSONObject parseUpload(JSONObject upload) throws JSONException {
		String appid = upload.getJSONObject("headers").getString("appid");
		String[] body = upload.getString("body").split("\\|", 3);
		if (body.length < 3) {
			throw new JSONException("body is not version|sendtime|device finger");
		}
		JSONObject finger = new JSONObject(body[2]);
		finger.put("appid", appid);
		return finger;
	}

	private void learnMatch(JSONObject event) {
		Map<String, String> params = new HashMap<String, String>();
		String referrer = URLDecoder.decode(event.optString("googleref", ""), StandardCharsets.UTF_8);
		for (String pair : referrer.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				params.put(keyValue[0], keyValue[1]);
			}
		}
		JSONObject match = new JSONObject();
		boolean tracked = false;
		try {
			match.put("ret", 0);
			for (String name : TRACKING_PARAMS) {
				tracked |= params.containsKey(name);
				match.put(name, params.containsKey(name) ? params.get(name) : "");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (tracked) {
			matches.put(event.optString("appid") + "_" + event.optString("gid"), match);
		}
	}

	private void handleMatch(HttpExchange exchange) throws IOException {
		String device = exchange.getRequestURI().getPath().substring(MATCH_PATH.length());
		JSONObject match;
		synchronized (this) {
			match = matches.get(device);
		}
		System.out.println("tracking server: match for " + device + ": " + match);
		if (match == null) {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		} else {
			answer(exchange, 200, match.toString());
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}

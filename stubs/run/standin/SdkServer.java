package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's server (a game's server), on this machine's loopback only: guest login
 * (one uid per device id), the service flags, orders, order submits (an order it created is credited
 * once; again gives code 409) and purchase tracking. Answers {"status","code","message","data"}.
 */
public class SdkServer implements HttpHandler {
	/** The service flags it answers: fb_show, more_pay_show, fb_effect_show, eval_show ("1" or "0"). */
	public final Map<String, String> flags = new HashMap<String, String>();
	public final Map<String, String> uids = new HashMap<String, String>();
	/** The orders it created by ey_order_id, with the fields that created them. */
	public final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
	/** The order_info fields of each submit that credited an order. */
	public final List<Map<String, String>> credited = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> tracked = new ArrayList<Map<String, String>>();
	private HttpServer server;

	public SdkServer() {
		flags.put("fb_show", "1");
		flags.put("more_pay_show", "1");
		flags.put("fb_effect_show", "1");
		flags.put("eval_show", "1");
	}

	/** Listens on 127.0.0.1 at port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), true);
		String path = exchange.getRequestURI().getPath();
		JSONObject answer = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			answer.put("status", "1").put("code", "100").put("message", "ok");
			if (path.equals("/user/login")) {
				String device = form.get("device_id");
				if (!uids.containsKey(device)) {
					uids.put(device, String.valueOf(100001 + uids.size()));
				}
				data.put("uid", uids.get(device));
			} else if (path.equals("/game/service")) {
				for (Map.Entry<String, String> flag : flags.entrySet()) {
					data.put(flag.getKey(), flag.getValue());
				}
			} else if (path.equals("/pay/order")) {
				String id = "EY" + (orders.size() + 1);
				orders.put(id, form);
				data.put("ey_order_id", id).put("sku", form.get("sku")).put("amount", form.get("amount"));
			} else if (path.equals("/pay/submit")) {
				Map<String, String> info = parse(form.get("order_info"), false);
				String id = info.get("ey_order_id");
				if (!orders.containsKey(id)) {
					answer.put("status", "0").put("code", "404").put("message", "unknown order " + id);
				} else if (orders.get(id).containsKey("credited")) {
					answer.put("status", "0").put("code", "409").put("message", "order " + id + " already credited");
				} else {
					orders.get(id).put("credited", "1");
					credited.add(info);
				}
			} else if (path.equals("/track/purchase")) {
				tracked.add(form);
			} else {
				answer.put("status", "0").put("code", "404").put("message", "no such path " + path);
			}
			answer.put("data", data);
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** "k=v&k=v", url-encoded (a form) or not (order_info). */
	static Map<String, String> parse(String text, boolean encoded) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = pair.substring(0, eq), value = pair.substring(eq + 1);
			map.put(encoded ? URLDecoder.decode(key, "UTF-8") : key, encoded ? URLDecoder.decode(value, "UTF-8") : value);
		}
		return map;
	}
}

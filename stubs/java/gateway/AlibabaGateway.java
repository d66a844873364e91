/*
 * Stand-in for Alibaba's open API gateway (https://gw.api.alibaba.com/openapi/) and ICBU router
 * (/router/rest), on loopback, on the test class path only. It holds one app's key, secret and tokens, and a catalogue of groups,
 * categories and products loaded from a JSON file, and answers each call from that state.
 * Run alone: java gateway.AlibabaGateway catalogue.json [port]
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class AlibabaGateway {

	public final String appKey;
	public final String appSecret;
	public String accessToken;
	public String refreshToken;
	private boolean accessExpired;
	private boolean everyAccessExpired;
	private boolean refreshExpired;
	/** groups [id, parentID, name], categories [id, name, children, leaf], products. */
	public final JSONObject catalogue;
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private final Set<String> throttled = new HashSet<String>();
	private HttpServer server;

	public AlibabaGateway(String catalogueFile) throws IOException {
		catalogue = JSON.parseObject(new String(Files.readAllBytes(Paths.get(catalogueFile)), StandardCharsets.UTF_8));
		JSONObject app = catalogue.getJSONObject("app");
		appKey = app.getString("appKey");
		appSecret = app.getString("appSecret");
		accessToken = app.getString("accessToken");
		refreshToken = app.getString("refreshToken");
	}

	public static void main(String[] args) throws IOException {
		AlibabaGateway gateway = new AlibabaGateway(args[0]);
		gateway.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Alibaba gateway stand-in at " + gateway.address());
	}

	/** Listens on loopback at the port, or a free one for 0. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** scheme://host:port, the value of the alibaba.gateway setting. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Access tokens expire here only when a test calls this method or expireEveryAccessToken,
	 * never by time, unlike the real gateway, whose tokens run out after a set lifetime; refresh
	 * tokens likewise expire only through expireRefreshToken.
	 */
	public synchronized void expireAccessToken() {
		accessExpired = true;
	}

	/** The access token and every one issued after it are refused as expired. */
	public synchronized void expireEveryAccessToken() {
		accessExpired = everyAccessExpired = true;
	}

	public synchronized void expireRefreshToken() {
		refreshExpired = true;
	}

	/** The next call of the method is answered as throttled: code 7 by the router, 403 by the open API. */
	public synchronized void throttleOnce(String method) {
		throttled.add(method);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/img/")) {
				byte[] image = image(path.substring(5));
				reply(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
				return;
			}
			Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject answer = path.startsWith("/openapi/") ? openApi(path.substring(9), params)
					: path.equals("/router/rest") ? router(params) : null;
			if (answer == null) {
				reply(exchange, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject openApi(String urlPath, Map<String, String> params) {
		String[] parts = urlPath.split("/");
		String api = parts[parts.length - 2];
		if (!appKey.equals(parts[parts.length - 1])) {
			return error("400", "unknown app key");
		}
		if (urlPath.startsWith("param2/1/system.oauth2/")) {
			if (!appKey.equals(params.get("client_id")) || !appSecret.equals(params.get("client_secret"))) {
				return oauthError("invalid_client", "client_id or client_secret is wrong");
			}
			if (!refreshToken.equals(params.get("refresh_token"))) {
				return oauthError("invalid_request", "refresh_token is unknown");
			}
			JSONObject answer = new JSONObject();
			if ("postponeToken".equals(api)) {
				refreshToken = UUID.randomUUID().toString();
				refreshExpired = false;
				answer.put("refresh_token", refreshToken);
			} else if (refreshExpired) {
				return oauthError("invalid_request", "refresh_token is expired");
			}
			accessToken = UUID.randomUUID().toString();
			accessExpired = everyAccessExpired;
			answer.put("access_token", accessToken);
			return answer;
		}
		Map<String, String> signed = new HashMap<String, String>(params);
		String signature = signed.remove("_aop_signature");
		List<String> pairs = new ArrayList<String>();
		signed.forEach((name, value) -> pairs.add(name + value));
		pairs.sort(null);
		if (!hmac("HmacSHA1", urlPath + String.join("", pairs)).equals(signature)) {
			return error("400", "signature is wrong");
		}
		if (accessExpired || !accessToken.equals(params.get("access_token"))) {
			return error("401", "access_token is expired or unknown");
		}
		if (throttled.remove(api)) {
			return error("403", "app call limited");
		}
		switch (api) {
		case "alibaba.product.group.getList":
			return groupList(params.get("groupID"));
		case "alibaba.product.getList":
			return productList(Integer.parseInt(params.get("pageNo")), Integer.parseInt(params.get("pageSize")));
		case "alibaba.category.get":
			return category(params.get("categoryID"));
		case "alibaba.photobank.photo.add":
			return addPhoto(params.get("name"), params.get("imageBytes"));
		case "alibaba.product.add":
			return addProduct(params);
		default:
			return null;
		}
	}

	private JSONObject router(Map<String, String> params) {
		TreeMap<String, String> signed = new TreeMap<String, String>(params);
		String sign = signed.remove("sign");
		StringBuilder text = new StringBuilder();
		signed.forEach((name, value) -> text.append(name).append(value));
		String method = params.get("method");
		if (!appKey.equals(params.get("app_key")) || !hmac("HmacMD5", text.toString()).equals(sign)) {
			return routerError(25, "Invalid signature");
		}
		if (accessExpired || !accessToken.equals(params.get("session"))) {
			return routerError(27, "Invalid session");
		}
		if (throttled.remove(method)) {
			return routerError(7, "App Call Limited");
		}
		if ("alibaba.icbu.product.list".equals(method)) {
			JSONArray briefs = new JSONArray();
			for (Object product : catalogue.getJSONArray("products")) {
				String id = ((JSONObject) product).getString("id");
				if (!params.containsKey("id") || id.equals(params.get("id"))) {
					briefs.add(new JSONObject().fluentPut("product_id", encrypt(id)));
				}
			}
			int page = Integer.parseInt(params.getOrDefault("current_page", "1"));
			int size = Integer.parseInt(params.getOrDefault("page_size", "20"));
			JSONArray onPage = new JSONArray(briefs.subList(Math.min(briefs.size(), (page - 1) * size), Math.min(briefs.size(), page * size)));
			return new JSONObject().fluentPut("alibaba_icbu_product_list_response", new JSONObject().fluentPut("total_item", briefs.size())
					.fluentPut("products", new JSONObject().fluentPut("alibaba_product_brief_response", onPage)));
		}
		JSONObject product = null;
		for (Object p : catalogue.getJSONArray("products")) {
			if (encrypt(((JSONObject) p).getString("id")).equals(params.get("product_id"))) {
				product = (JSONObject) p;
			}
		}
		if (product == null) {
			return routerError(15, "product_id is unknown");
		}
		if ("alibaba.icbu.product.id.decrypt".equals(method)) {
			return new JSONObject().fluentPut("alibaba_icbu_product_id_decrypt_response", new JSONObject().fluentPut("id", product.get("id")));
		}
		if (!"alibaba.icbu.product.get".equals(method)) {
			return routerError(22, "Invalid method");
		}
		JSONObject trade = new JSONObject();
		if (product.containsKey("trade")) {
			product.getJSONObject("trade").forEach((key, value) -> trade.put(key.replaceAll("([A-Z])", "_$1").toLowerCase(), value));
		}
		JSONArray images = new JSONArray();
		for (Object name : product.getJSONArray("images")) {
			images.add(address().substring("http:".length()) + "/img/" + name);
		}
		return new JSONObject().fluentPut("alibaba_icbu_product_get_response", new JSONObject().fluentPut("product", new JSONObject()
				.fluentPut("subject", product.get("subject")).fluentPut("group_id", product.get("groupID"))
				.fluentPut("sourcing_trade", trade).fluentPut("main_image", new JSONObject().fluentPut("images", images))));
	}

	/** The router's product_id: a keyed hash of the plain id. */
	private String encrypt(String id) {
		return hmac("HmacMD5", "product" + id).toLowerCase();
	}

	private static JSONObject routerError(int code, String message) {
		return new JSONObject().fluentPut("error_response", new JSONObject().fluentPut("code", code).fluentPut("msg", message));
	}

	private JSONObject groupList(String parentID) {
		JSONArray groups = new JSONArray();
		for (Object group : catalogue.getJSONArray("groups")) {
			if (((JSONObject) group).getString("parentID").equals(parentID)) {
				groups.add(group);
			}
		}
		return new JSONObject().fluentPut("productGroupInfo", groups);
	}

	private JSONObject productList(int pageNo, int pageSize) {
		JSONArray products = catalogue.getJSONArray("products");
		JSONArray infos = new JSONArray();
		for (int i = (pageNo - 1) * pageSize; i < Math.min(products.size(), pageNo * pageSize); i++) {
			JSONObject product = products.getJSONObject(i);
			JSONArray images = new JSONArray();
			for (Object name : product.getJSONArray("images")) {
				images.add(address() + "/img/" + name);
			}
			infos.add(new JSONObject().fluentPut("productID", product.get("id")).fluentPut("groupID", product.get("groupID"))
					.fluentPut("subject", product.get("subject")).fluentPut("image", new JSONObject().fluentPut("images", images))
					.fluentPut("internationalTradeInfo", product.get("trade")));
		}
		return new JSONObject().fluentPut("count", products.size()).fluentPut("currentPage", pageNo)
				.fluentPut("pageSize", pageSize).fluentPut("productInfos", infos);
	}

	private JSONObject category(String categoryID) {
		JSONArray info = new JSONArray();
		JSONObject category = find("categories", categoryID);
		if (category != null) {
			int level = 0;
			for (JSONObject c = category; c != null && !"0".equals(c.getString("id")); c = parent(c)) {
				level++;
			}
			info.add(new JSONObject().fluentPut("categoryID", category.get("id")).fluentPut("name", category.get("name"))
					.fluentPut("level", level).fluentPut("isLeaf", category.getBooleanValue("leaf"))
					.fluentPut("childIDs", category.getOrDefault("children", new JSONArray())));
		}
		return new JSONObject().fluentPut("categoryInfo", info);
	}

	private JSONObject parent(JSONObject category) {
		for (Object c : catalogue.getJSONArray("categories")) {
			JSONArray children = ((JSONObject) c).getJSONArray("children");
			if (children != null && children.contains(category.get("id"))) {
				return (JSONObject) c;
			}
		}
		return null;
	}

	private JSONObject addPhoto(String name, String imageBytes) {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(imageBytes);
			if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
				return error("090001", "imageBytes is not an image");
			}
			// Uploaded photos are kept in memory only, under a key built from the upload count and
			// the given name, so they are gone once the JVM ends, unlike the real photo bank,
			// which stores them on the account.
			String key = "photo" + (photos.size() + 1) + "-" + name;
			photos.put(key, bytes);
			return new JSONObject().fluentPut("image", new JSONObject().fluentPut("url", address() + "/img/" + key));
		} catch (IOException | IllegalArgumentException e) {
			return error("090001", "imageBytes is not an image");
		}
	}

	private JSONObject addProduct(Map<String, String> params) {
		JSONObject category = find("categories", params.get("categoryID"));
		if (category == null || !category.getBooleanValue("leaf")) {
			return new JSONObject().fluentPut("errorMsg", "categoryID " + params.get("categoryID") + " is not a leaf category");
		}
		if (find("groups", params.get("groupID")) == null) {
			return new JSONObject().fluentPut("errorMsg", "groupID " + params.get("groupID") + " is unknown");
		}
		JSONArray products = catalogue.getJSONArray("products");
		int id = 1;
		for (Object product : products) {
			id = Math.max(id, ((JSONObject) product).getIntValue("id") + 1);
		}
		JSONArray images = new JSONArray();
		for (Object url : JSON.parseObject(params.get("image")).getJSONArray("images")) {
			images.add(url.toString().substring(url.toString().lastIndexOf('/') + 1));
		}
		products.add(new JSONObject().fluentPut("id", id).fluentPut("groupID", Integer.valueOf(params.get("groupID")))
				.fluentPut("subject", params.get("subject")).fluentPut("images", images).fluentPut("trade", new JSONObject()));
		return new JSONObject().fluentPut("productID", id);
	}

	private JSONObject find(String list, String id) {
		for (Object item : catalogue.getJSONArray(list)) {
			if (((JSONObject) item).getString("id").equals(id)) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	/** An uploaded photo, or a JPEG drawn for an image that a product names. */
	private byte[] image(String name) throws IOException {
		if (photos.containsKey(name)) {
			return photos.get(name);
		}
		for (Object product : catalogue.getJSONArray("products")) {
			if (((JSONObject) product).getJSONArray("images").contains(name)) {
				BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(name.hashCode() | 0x404040));
				g.fillRect(0, 0, 160, 120);
				g.setColor(Color.BLACK);
				g.drawString(name, 8, 64);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				return out.toByteArray();
			}
		}
		return null;
	}

	private String hmac(String algorithm, String text) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), algorithm));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject error(String code, String message) {
		return new JSONObject().fluentPut("error_code", code).fluentPut("error_message", message);
	}

	private static JSONObject oauthError(String error, String description) {
		return new JSONObject().fluentPut("error", error).fluentPut("error_description", description);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

package com.brareno.server;

import com.android.vending.billing.BillingServiceStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game-platform server that {@code PPCore} calls (a game's server is not rebuilt).
 * Plain HTTP on loopback, everything in memory: members made on first login and found again by
 * the same guest device or SNS user, access tokens, logout, old members its caller adds, push
 * tokens, flags and groups per member, recorded referrers and log events, the crack-app list its
 * caller gives, contacts counted, a payload per purchase transaction for the products its caller
 * adds, and orders verified only when {@link BillingServiceStandIn#isPaidOrder} says they were
 * paid; a purchase is finished once. Any other path is a JSON resource that POST stores and GET
 * answers (404 until stored).
 * <p>
 * Start it with {@code new PlatformServerStandIn(0, "")} (0: any free port) and point the SDK at
 * it through {@code setProperties}: {@code target_server} 1 (DEV), {@code develop_env_server_host}
 * "127.0.0.1", {@code develop_env_server_port} {@link #getPort()} and
 * {@code develop_env_server_urlprefix} the prefix given here.
 */
public class PlatformServerStandIn {
	private static class Account {
		JSONObject member;
		boolean pushAllow = true;
		boolean adTerms;
		boolean adNight;
		String pushToken;
		String pushServer;
		String pushGroup;
		int contacts;
	}

	private static class Fail extends Exception {
		final int status;

		Fail(int status, String code) {
			super(code);
			this.status = status;
		}
	}

	private static final List<String> AUTHORIZED_PATHS = Arrays.asList("/members/logout", "/push/token", "/push/allow",
			"/members/ad_policy", "/push/group", "/members/contacts", "/payment/google/v3/payload", "/payment/google/v3/verify",
			"/payment/finish");

	private final HttpServer server;
	private final String urlPrefix;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Map<String, String> oldMembers = new HashMap<String, String>();
	private final Map<String, String> products = new HashMap<String, String>();
	private final Map<String, JSONObject> payloads = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> verified = new HashMap<String, JSONObject>();
	private final Map<String, Boolean> finished = new HashMap<String, Boolean>();
	private final Map<String, JSONObject> resources = new HashMap<String, JSONObject>();
	private final List<String> crackApps = new ArrayList<String>();
	private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
	private long lastMemberId = 1000;

	/**
	 * Starts serving on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free one
	 * @param urlPrefix path prefix of every call ("" for none, else like "/api")
	 */
	public PlatformServerStandIn(int port, String urlPrefix) throws IOException {
		this.urlPrefix = urlPrefix;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(urlPrefix.isEmpty() ? "/" : urlPrefix, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Adds a product the platform sells, with its use type (CONSUMABLE, NONCONSUMABLE,
	 * SUBSCRIPTION).
	 */
	public synchronized void addProduct(String productId, String useType) {
		products.put(productId, useType);
	}

	/**
	 * Adds an old (pre-platform) account that checkOldMember may find.
	 */
	public synchronized void addOldMember(String memberId, String password) {
		oldMembers.put(memberId, password);
	}

	public synchronized void setCrackApps(String... packages) {
		crackApps.clear();
		Collections.addAll(crackApps, packages);
	}

	/**
	 * Log events and referrers received, each with its "path".
	 */
	public List<JSONObject> getEvents() {
		return events;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath().substring(urlPrefix.length());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String token = auth == null ? "" : auth.substring("Bearer ".length());
			answer = answer(exchange.getRequestMethod(), path, params(exchange), token, sessions.get(token));
		} catch (Fail e) {
			status = e.status;
			answer = error(e.getMessage());
		} catch (Exception e) {
			status = 400;
			answer = error("BAD_REQUEST");
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(String method, String path, JSONObject in, String token, Account account) throws Exception {
		JSONObject ok = new JSONObject().put("result", true);
		switch (path) {
		case "/members/login/guest/share":
		case "/members/login/guest/share_tq":
			return login("guest", "guest:" + required(in, "udid"), in);
		case "/members/login/sns":
			return login(required(in, "provider"), in.getString("provider") + ":" + required(in, "sns_user_srl"), in);
		case "/members/old/check":
			String password = oldMembers.get(required(in, "member_id"));
			if (password == null || !password.equals(in.optString("member_pw"))) {
				throw new Fail(403, "OLD_MEMBER_NOT_FOUND");
			}
			return ok.put("member_id", in.getString("member_id"));
		case "/members/referrer":
		case "/log/elk":
		case "/log/elk/custom":
			events.add(in.put("path", path));
			return ok;
		case "/apps/crack":
			return new JSONObject().put("apps", new JSONArray(crackApps));
		default:
			break;
		}
		if (!AUTHORIZED_PATHS.contains(path)) {
			return resource(method, path, in);
		}
		if (account == null) {
			throw new Fail(401, "INVALID_TOKEN");
		}
		switch (path) {
		case "/members/logout":
			sessions.remove(token);
			return ok;
		case "/push/token":
			account.pushToken = required(in, "push_token");
			return topics(account).put("register", true).put("c2dm_notification_yn", account.pushAllow ? "Y" : "N");
		case "/push/allow":
			account.pushAllow = in.getBoolean("allow");
			return ok;
		case "/members/ad_policy":
			account.adTerms = in.getBoolean("ad_terms_agree");
			account.adNight = account.adTerms && in.getBoolean("ad_night_agree");
			return ok;
		case "/push/group":
			if ("GET".equals(method)) {
				return new JSONObject().put("push_server", account.pushServer).put("push_group", account.pushGroup);
			}
			account.pushServer = required(in, "push_server");
			account.pushGroup = required(in, "push_group");
			return ok;
		case "/members/contacts":
			account.contacts = in.getJSONArray("contacts").length();
			return new JSONObject().put("count", account.contacts);
		case "/payment/google/v3/payload":
			return payload(in, account);
		case "/payment/google/v3/verify":
			JSONArray orders = new JSONObject(required(in, "orders")).getJSONArray("orders");
			JSONArray results = new JSONArray();
			for (int i = 0; i < orders.length(); i++) {
				results.put(verify(new JSONObject(orders.getJSONObject(i).getString("purchase_data")), account));
			}
			return new JSONObject().put("results", results);
		default: // "/payment/finish"
			Boolean done = finished.get(required(in, "pay_id"));
			if (done == null) {
				throw new Fail(404, "UNKNOWN_PAY_ID");
			} else if (done) {
				throw new Fail(409, "ALREADY_FINISHED");
			}
			finished.put(in.getString("pay_id"), true);
			return ok;
		}
	}

	/**
	 * Any other path is a JSON resource: POST or PUT stores the body, GET answers it, DELETE
	 * removes it; a path never stored answers 404.
	 */
	private JSONObject resource(String method, String path, JSONObject in) throws Fail, JSONException {
		if ("POST".equals(method) || "PUT".equals(method)) {
			resources.put(path, in);
			return new JSONObject().put("result", true);
		}
		JSONObject stored = "DELETE".equals(method) ? resources.remove(path) : resources.get(path);
		if (stored == null) {
			throw new Fail(404, "NOT_FOUND");
		}
		return stored;
	}

	private JSONObject login(String regPath, String key, JSONObject in) throws JSONException {
		Account account = accounts.get(key);
		if (account == null) {
			account = new Account();
			long id = ++lastMemberId;
			account.member = new JSONObject().put("member_id", id).put("nickname", regPath + id).put("reg_path", regPath);
			account.adTerms = in.optBoolean("agree_ad");
			account.adNight = account.adTerms && in.optBoolean("agree_ad_night");
			accounts.put(key, account);
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, account);
		return new JSONObject().put("member", account.member).put("access_token", token);
	}

	/**
	 * The topics the member's flags and push group subscribe; the ad topics it does not.
	 */
	private JSONObject topics(Account account) throws JSONException {
		List<String> subscription = new ArrayList<String>();
		List<String> unsubscription = new ArrayList<String>();
		(account.pushAllow && account.adTerms ? subscription : unsubscription).add("AOS_AD");
		(account.pushAllow && account.adNight ? subscription : unsubscription).add("AOS_NG");
		if (account.pushGroup != null) {
			subscription.add(account.pushGroup);
		}
		return new JSONObject().put("subscription", new JSONArray(subscription)).put("unsubscription", new JSONArray(unsubscription));
	}

	private JSONObject payload(JSONObject in, Account account) throws Exception {
		String useType = products.get(required(in, "product_id"));
		if (useType == null) {
			throw new Fail(404, "UNKNOWN_PRODUCT");
		}
		String payload = UUID.randomUUID().toString();
		payloads.put(payload, new JSONObject().put("product_id", in.getString("product_id")).put("use_type", useType)
				.put("transaction_id", in.optString("transaction_id")).put("user_payload", in.optString("user_payload"))
				.put("member_id", account.member.getLong("member_id")));
		return new JSONObject().put("developer_payload", payload).put("use_type", useType);
	}

	/**
	 * Verifies one purchase: paid in the store, for the payload this server issued to this member
	 * and product. An order verified before comes back with is_effected.
	 */
	private JSONObject verify(JSONObject purchase, Account account) throws JSONException {
		String orderId = purchase.getString("orderId");
		if (verified.containsKey(orderId)) {
			return new JSONObject(verified.get(orderId).toString()).put("is_effected", true);
		}
		JSONObject issued = payloads.get(purchase.optString("developerPayload"));
		boolean valid = issued != null && BillingServiceStandIn.isPaidOrder(orderId)
				&& issued.getString("product_id").equals(purchase.getString("productId"))
				&& issued.getLong("member_id") == account.member.getLong("member_id");
		JSONObject result = new JSONObject().put("result", valid).put("is_effected", false).put("order_id", orderId)
				.put("product_id", purchase.getString("productId")).put("developer_payload", purchase.optString("developerPayload"))
				.put("google_purchase_token", purchase.optString("purchaseToken")).put("time", purchase.optLong("purchaseTime"));
		if (valid) {
			String payId = UUID.randomUUID().toString();
			result.put("pay_id", payId).put("purchase_token", UUID.randomUUID().toString())
					.put("product_type", issued.getString("use_type")).put("user_payload", issued.getString("user_payload"));
			payloads.remove(purchase.getString("developerPayload"));
			verified.put(orderId, result);
			finished.put(payId, false);
		}
		return result;
	}

	private static String required(JSONObject in, String key) throws Fail {
		String value = in.optString(key);
		if (value.isEmpty()) {
			throw new Fail(400, "MISSING_" + key.toUpperCase());
		}
		return value;
	}

	private static JSONObject error(String code) {
		try {
			return new JSONObject().put("error_code", code).put("error_message", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The JSON body of a POST or PUT, else the query parameters.
	 */
	private static JSONObject params(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		if ("POST".equals(method) || "PUT".equals(method)) {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			String body = out.toString("UTF-8");
			return body.isEmpty() ? new JSONObject() : new JSONObject(body);
		}
		JSONObject params = new JSONObject();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}
}

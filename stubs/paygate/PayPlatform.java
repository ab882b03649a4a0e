/*
 * Small working replacement of the pay platform that EvvoVex.SERVERURL and PayUtil.init's
 * serverUrl name, which can't be had here. A JDK HttpServer on 127.0.0.1 answering POST at
 * /service/soa in the wire format of SOAClient. Apps and members come from platform.json beside
 * this file; orders and pay requests live in memory. A channel payment (alipay, wxpay, a QR code)
 * stays unpaid until a test calls notifyPaid (or notifyFailed): no HTTP service does that.
 */
package paygate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class PayPlatform {

	public static final String DATA_FILE = "stubs/paygate/platform.json";

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> requests = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> lastPayments = new HashMap<String, JSONObject>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private int seq = 0;

	private PayPlatform() throws Exception {
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/service/soa", this::handle);
	}

	/** starts a platform on a free port of 127.0.0.1, with the data file's apps and members */
	public static PayPlatform start() throws Exception {
		PayPlatform platform = new PayPlatform();
		platform.server.start();
		return platform;
	}

	public void stop() {
		server.stop(0);
	}

	public String getServerUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/soa";
	}

	/** an app of the data file: app_id, token, sign_key, encrypt_key, merchant_name, channels */
	public JSONObject app(String appId) {
		return find(data.getJSONArray("apps"), "app_id", appId);
	}

	/** "service version" of each request received, in order */
	public List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	/** the newest pay request of an order, or null */
	public synchronized String getPayRequestNo(String orderNo) {
		String no = null;
		for (JSONObject request : requests.values()) {
			if (request.getString("order_no").equals(orderNo)) {
				no = request.getString("pay_request_no");
			}
		}
		return no;
	}

	/** the channel took the money of this pay request */
	public synchronized void notifyPaid(String payRequestNo, String payerName) {
		JSONObject request = requests.get(payRequestNo);
		if (!"waiting".equals(request.getString("status"))) {
			return;
		}
		request.put("status", "succeed");
		request.put("payer", payerName);
		request.put("trade_no", "T" + payRequestNo);
		request.put("pay_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		JSONObject order = orders.get(request.getString("order_no"));
		order.put("paid_amount", order.getLongValue("paid_amount") + request.getLongValue("amount"));
	}

	/** the channel refused this pay request */
	public synchronized void notifyFailed(String payRequestNo) {
		requests.get(payRequestNo).put("status", "failed");
	}

	private void handle(HttpExchange exchange) {
		JSONObject answer;
		try {
			answer = answer(parseForm(exchange.getRequestBody()));
		} catch (Exception e) {
			answer = error(String.valueOf(e.getMessage()));
		}
		try {
			byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	private synchronized JSONObject answer(Map<String, String> form) throws Exception {
		received.add(form.get("service") + " " + form.get("version"));
		JSONObject app = app(form.get("app_id"));
		if (app == null) {
			return error("应用不存在");
		}
		if (!app.getString("token").equals(form.get("token"))) {
			return error("对接令牌错误");
		}
		String sign = md5("app_id=" + form.get("app_id") + "&args=" + form.get("args") + "&service="
				+ form.get("service") + "&timestamp=" + form.get("timestamp") + "&token=" + form.get("token")
				+ "&version=" + form.get("version") + app.getString("sign_key"));
		if (!sign.equals(form.get("sign"))) {
			return error("签名错误");
		}
		JSONObject args = JSON.parseObject(form.get("args"));
		String service = form.get("service");
		if ("cod.merchant.order.pay.precreate".equals(service)) {
			return precreate(app, args);
		}
		if ("cod.merchant.order.precreate.alipayurl".equals(service)) {
			JSONObject request = findRequest(app, args.getString("qr_code_img"));
			if (request == null) {
				return error("二维码不存在");
			}
			return ok(new JSONObject().fluentPut("alipay_qr_code_url", "alipays://platformapi/startapp?qrcode="
					+ URLEncoder.encode(request.getString("qr_code_img"), "UTF-8")));
		}
		JSONObject order = orders.get(args.getString("order_no"));
		if (order == null || !order.getString("app_id").equals(app.getString("app_id"))) {
			return error("订单不存在");
		}
		JSONObject member = null;
		if (service.startsWith("pay.")) {
			member = find(data.getJSONArray("members"), "member_id", args.getString("member_id"));
			if (member == null) {
				return error("会员不存在");
			}
		}
		JSONObject request = requests.get(args.getString("pay_request_no"));
		switch (service) {
		case "pos.pay.check":
		case "pay.check":
			if (request == null || !request.getString("order_no").equals(order.getString("order_no"))) {
				return error("支付请求不存在");
			}
			return ok(payCheck(request));
		case "cashier.order.get":
			return ok(new JSONObject().fluentPut("pay_result", orderResult(order)));
		case "cashier.info.get":
			return ok(new JSONObject().fluentPut("merchant_name", app.getString("merchant_name"))
					.fluentPut("order_name", order.getString("order_name"))
					.fluentPut("pay_amount", unpaid(order))
					.fluentPut("channels", channels(app, true))
					.fluentPut("bank_card_list", new JSONArray()));
		case "pay.order.info":
			return ok(new JSONObject().fluentPut("opposite_member_name", app.getString("merchant_name"))
					.fluentPut("order_name", order.getString("order_name"))
					.fluentPut("unpaid_amount", unpaid(order)));
		case "pay.cashier.info":
			return ok(cashierInfo(app, member));
		case "cashier.pay.request":
		case "pay.request":
			return payRequest(app, order, member, args);
		default:
			return error("服务不存在");
		}
	}

	private JSONObject precreate(JSONObject app, JSONObject args) {
		long amount = args.getLongValue("total_amount");
		if (amount <= 0) {
			return error("订单金额必须大于零");
		}
		String orderNo = "O" + (10000 + ++seq);
		JSONObject order = new JSONObject().fluentPut("order_no", orderNo)
				.fluentPut("app_id", app.getString("app_id")).fluentPut("total_amount", amount)
				.fluentPut("paid_amount", 0L);
		for (String key : new String[] { "out_order_no", "order_name", "order_desc", "merchant_id", "notify_url" }) {
			order.put(key, args.getString(key));
		}
		orders.put(orderNo, order);
		JSONObject request = newRequest(order, "alipay", amount);
		return ok(new JSONObject().fluentPut("order_no", orderNo)
				.fluentPut("pay_request_no", request.getString("pay_request_no"))
				.fluentPut("qr_code_img", request.getString("qr_code_img")));
	}

	private JSONObject cashierInfo(JSONObject app, JSONObject member) {
		JSONArray channels = new JSONArray();
		channels.add("balance");
		channels.addAll(channels(app, false));
		JSONArray accounts = new JSONArray();
		for (Object o : member.getJSONArray("accounts")) {
			JSONObject account = (JSONObject) o;
			accounts.add(new JSONObject().fluentPut("name", account.getString("name"))
					.fluentPut("account_type", account.getString("account_type"))
					.fluentPut("available_amount", account.getLong("available_amount")));
		}
		return new JSONObject().fluentPut("channels", channels).fluentPut("accounts", accounts)
				.fluentPut("bank_card_list", member.getJSONArray("bank_cards"))
				.fluentPut("last_payment", lastPayments.get(member.getString("member_id")));
	}

	private JSONObject payRequest(JSONObject app, JSONObject order, JSONObject member, JSONObject args)
			throws Exception {
		JSONObject payMode = args.getJSONObject("pay_mode");
		JSONArray balance = payMode.getJSONArray("balance");
		String channel = payMode.containsKey("alipay") ? "alipay" : (payMode.containsKey("wxpay") ? "wxpay" : null);
		if (balance == null && channel == null) {
			return error("支付方式为空");
		}
		long total = 0L;
		long channelAmount = 0L;
		JSONObject channelConf = null;
		if (channel != null) {
			JSONObject part = payMode.getJSONObject(channel);
			channelConf = find(app.getJSONArray("channels"), "channel", channel);
			// the member's cashier knows channels by name alone, and sends no pay_auth_no
			if (channelConf == null || (member == null
					&& !channelConf.getString("pay_auth_no").equals(part.getString("pay_auth_no")))) {
				return error("支付授权号不匹配");
			}
			channelAmount = part.getLongValue("amount");
			if (channelAmount <= 0) {
				return error("支付金额必须大于零");
			}
			total += channelAmount;
		}
		if (balance != null) {
			String password = decrypt(args.getString("password"), app.getString("encrypt_key"));
			if (!member.getString("password").equals(password)) {
				return error("支付密码错误");
			}
			for (Object o : balance) {
				JSONObject part = (JSONObject) o;
				JSONObject account = find(member.getJSONArray("accounts"), "account_type", part.getString("account_type"));
				long amount = part.getLongValue("amount");
				// an account selected beyond what the order needs comes with amount 0 and pays nothing
				if (account == null || amount < 0 || account.getLongValue("available_amount") < amount) {
					return error("账户余额不足");
				}
				total += amount;
			}
		}
		if (total > unpaid(order)) {
			return error("支付金额大于剩余支付金额");
		}
		if (balance != null) {
			for (Object o : balance) {
				JSONObject part = (JSONObject) o;
				JSONObject account = find(member.getJSONArray("accounts"), "account_type", part.getString("account_type"));
				account.put("available_amount", account.getLongValue("available_amount") - part.getLongValue("amount"));
				order.put("paid_amount", order.getLongValue("paid_amount") + part.getLongValue("amount"));
			}
		}
		if (member != null) {
			lastPayments.put(member.getString("member_id"), new JSONObject()
					.fluentPut("channel", channel == null ? "9999" : ("alipay".equals(channel) ? "0003" : "0004"))
					.fluentPut("account_type", balance == null ? null : balance.getJSONObject(0).getString("account_type")));
		}
		JSONObject result = new JSONObject();
		if (channel == null) {
			return ok(result.fluentPut("pay_result", orderResult(order)).fluentPut("action",
					new JSONObject().fluentPut("type", "balance")));
		}
		JSONObject request = newRequest(order, channel, channelAmount);
		String no = request.getString("pay_request_no");
		JSONObject action = new JSONObject();
		if ("qr_code".equals(channelConf.getString("action"))) {
			action.fluentPut("type", "qr_code").fluentPut("url", request.getString("qr_code_img"));
		} else if ("alipay".equals(channel)) {
			String orderInfo = "partner=\"" + channelConf.getString("pay_auth_no") + "\"&out_trade_no=\"" + no
					+ "\"&subject=\"" + order.getString("order_name") + "\"&total_fee=\""
					+ request.getLongValue("amount") + "\"";
			action.fluentPut("type", "app").fluentPut("data", new JSONObject().fluentPut("type", "alipay")
					.fluentPut("data", new JSONObject().fluentPut("orderInfo", orderInfo)
							.fluentPut("sign", md5(orderInfo + app.getString("sign_key")))));
		} else {
			String nonce = UUID.randomUUID().toString().replace("-", "");
			String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			JSONObject wx = new JSONObject().fluentPut("appid", channelConf.getString("appid"))
					.fluentPut("partnerId", channelConf.getString("pay_auth_no")).fluentPut("prepayId", no)
					.fluentPut("package", "Sign=WXPay").fluentPut("nonce_str", nonce).fluentPut("timeStamp", timeStamp);
			wx.put("sign", md5("appid=" + wx.getString("appid") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
					+ wx.getString("partnerId") + "&prepayid=" + no + "&timestamp=" + timeStamp + "&key="
					+ app.getString("sign_key")));
			action.fluentPut("type", "app").fluentPut("data",
					new JSONObject().fluentPut("type", "weixin_pay").fluentPut("data", wx));
		}
		return ok(result.fluentPut("pay_result", "waiting").fluentPut("pay_request_no", no).fluentPut("action", action));
	}

	private JSONObject newRequest(JSONObject order, String channel, long amount) {
		String no = "P" + (10000 + ++seq);
		JSONObject request = new JSONObject().fluentPut("pay_request_no", no)
				.fluentPut("order_no", order.getString("order_no")).fluentPut("channel", channel)
				.fluentPut("amount", amount).fluentPut("status", "waiting")
				.fluentPut("qr_code_img", getServerUrl().replace("/service/soa", "/qr/" + no));
		requests.put(no, request);
		return request;
	}

	private JSONObject findRequest(JSONObject app, String qrCodeImg) {
		for (JSONObject request : requests.values()) {
			if (request.getString("qr_code_img").equals(qrCodeImg)
					&& orders.get(request.getString("order_no")).getString("app_id").equals(app.getString("app_id"))) {
				return request;
			}
		}
		return null;
	}

	private JSONObject payCheck(JSONObject request) {
		String status = request.getString("status");
		boolean paid = "succeed".equals(status);
		String amount = paid ? request.getString("amount") : "";
		return new JSONObject().fluentPut("pay_result", status)
				.fluentPut("message", paid ? "支付成功" : ("failed".equals(status) ? "支付失败" : "等待支付"))
				.fluentPut("pay_request_no", request.getString("pay_request_no"))
				.fluentPut("channel_user_name", paid ? request.getString("payer") : "")
				.fluentPut("channel_trade_no", paid ? request.getString("trade_no") : "")
				.fluentPut("actual_pay_amount", amount).fluentPut("receipt_amount", amount)
				.fluentPut("pay_time", paid ? request.getString("pay_time") : "");
	}

	private String orderResult(JSONObject order) {
		if (unpaid(order) <= 0) {
			return "succeed";
		}
		String no = getPayRequestNo(order.getString("order_no"));
		return no != null && "failed".equals(requests.get(no).getString("status")) ? "failed" : "waiting";
	}

	private static long unpaid(JSONObject order) {
		return order.getLongValue("total_amount") - order.getLongValue("paid_amount");
	}

	private static JSONArray channels(JSONObject app, boolean withAuthNo) {
		JSONArray channels = new JSONArray();
		for (Object o : app.getJSONArray("channels")) {
			JSONObject channel = (JSONObject) o;
			channels.add(withAuthNo ? new JSONObject().fluentPut("channel", channel.getString("channel"))
					.fluentPut("pay_auth_no", channel.getString("pay_auth_no")) : channel.getString("channel"));
		}
		return channels;
	}

	private static JSONObject find(JSONArray list, String key, String value) {
		for (Object o : list) {
			if (((JSONObject) o).getString(key).equals(value)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static JSONObject ok(JSONObject result) {
		return new JSONObject().fluentPut("status", "OK").fluentPut("result", result);
	}

	private static JSONObject error(String message) {
		return new JSONObject().fluentPut("status", "error").fluentPut("message", message);
	}

	private static String decrypt(String value, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede")
					.generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}

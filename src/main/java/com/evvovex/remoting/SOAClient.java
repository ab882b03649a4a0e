/*
 * Sends one signed form POST to the platform and parses the JSON reply. Call the setters for
 * server URL, appId, token, md5Key and version before request. request signs the parameters, sends
 * them URL-encoded in UTF-8 and returns the parsed body. A non-200 status, a timeout or an I/O
 * failure comes out as an exception, never as a reply object.
 */
package com.evvovex.remoting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * 支付平台服务接口的一次签名调用 (HTTP POST, application/x-www-form-urlencoded, UTF-8)
 */
public class SOAClient {

	private static final String ENCODING = "UTF-8";

	private String serverUrl;
	private String appId;
	private String token;
	private String md5Key;
	private String version;

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setMd5Key(String md5Key) {
		this.md5Key = md5Key;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 请求平台服务, 返回平台的应答: status 为 "OK" 时含 result, 否则含 message; 连接失败时抛出异常
	 */
	public JSONObject request(String service, JSONObject args) throws Exception {
		// A null args is sent as an empty JSON object. The same text is both signed and sent, so
		// the two always agree.
		String argsText = args == null ? "{}" : args.toJSONString();
		String timestamp = String.valueOf(System.currentTimeMillis());
		// The signature covers raw, unencoded values with keys in alphabetical order: app_id,
		// args, service, timestamp, token, version. md5Key is appended straight after version with
		// no separator.
		String sign = md5("app_id=" + appId + "&args=" + argsText + "&service=" + service
				+ "&timestamp=" + timestamp + "&token=" + token + "&version=" + version + md5Key);

		// Every value except timestamp and sign is URL-encoded here. The timestamp is plain digits
		// and the sign is lowercase hex, so neither needs encoding.
		String body = "app_id=" + encode(appId) + "&token=" + encode(token) + "&version="
				+ encode(version) + "&service=" + encode(service) + "&timestamp=" + timestamp
				+ "&args=" + encode(argsText) + "&sign=" + sign;

		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
		try {
			conn.setRequestMethod("POST");
			// Waits 10 seconds to connect and 30 seconds for data; going past either throws a
			// SocketTimeoutException to the caller.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(ENCODING));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("支付平台请求失败, HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Collects the whole body as bytes before decoding as UTF-8. A multi-byte character
			// split across two 4096-byte reads therefore still decodes correctly.
			for (int n; (n = in.read(buf)) != -1;) {
				text.write(buf, 0, n);
			}
			in.close();
			return JSON.parseObject(text.toString(ENCODING));
		} finally {
			// Runs on every path, including the exception for a non-200 status.
			conn.disconnect();
		}
	}

	private static String encode(String value) throws Exception {
		// A null value becomes an empty form value instead of failing.
		return value == null ? "" : URLEncoder.encode(value, ENCODING);
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(ENCODING));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff turns the signed byte into 0..255 before formatting, so byte -1
			// gives "ff". Sixteen digest bytes make a 32-character lowercase string.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}

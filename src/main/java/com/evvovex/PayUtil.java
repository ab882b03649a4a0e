/*
 * Wraps one remote payment platform. init checks four connection settings and saves them to local
 * storage; alipay, openAlipay and getPayStatus each read them back to set up a new SOAClient for
 * their single request, so init has to run first. Each public method checks its context and
 * inputs, throwing an Exception with a message. It then sends one named request and, on status
 * "OK", copies chosen fields from the fastjson result into an org.json JSONObject. alipay returns
 * order_no and pay_request_no, which getPayStatus takes as orderNo and payRequestNo, and
 * qr_code_img, which openAlipay takes.
 */
package com.evvovex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evvovex.remoting.SOAClient;
import com.evvovex.util.StringUtil;

import org.json.JSONObject;

public class PayUtil {
	
	/**
	 * These four constants are the names the settings are stored under, not the values themselves;
	 * init writes them and every request method reads them back under the same names.
	 */
	private static final String KEY = "$app_key$"; //支付平台对接令牌密钥
	private static final String TOKEN = "$app_token$"; //对接令牌
	private static final String APPID = "$app_appid$"; //应用ID
	private static final String SERVERURL = "$app_serverurl$"; //支付平台地址
	private static final String ENCODING = "utf-8";
	
	/**
	 * 初始化
	 * 
	 * String serverUrl = "";	支付平台地址
	 * String appId = "";		应用ID
	 * String token = ""; 		对接令牌
	 * String key = ""; 		对接令牌密钥
	 * 
	 * JSONObject param = new JSONObject();
	 * param.put("serverUrl", serverUrl);
	 * param.put("appId", appId);
	 * param.put("token", token);
	 * param.put("key", key);
	 */
	public static void init(Context context, JSONObject param) throws Exception {
		if (context == null) {
			throw new Exception("上下文对象不能为空");
		}
		if (param == null) {
			throw new Exception("参数集不能为空");
		}
		// org.json getString throws a JSONException when the key is absent, so a missing entry
		// fails here before the emptiness check runs.
		String serverUrl = param.getString("serverUrl");
		if (StringUtil.isNull(serverUrl)) {
			throw new Exception("请传入服务器地址");
		}
		String appId = param.getString("appId");
		if (StringUtil.isNull(appId)) {
			throw new Exception("请传入平台分配的应用ID");
		}
		String token = param.getString("token");
		if (StringUtil.isNull(token)) {
			throw new Exception("请传入平台分配的对接令牌");
		}
		String key = param.getString("key");
		if (StringUtil.isNull(key)) {
			throw new Exception("请传入令牌密钥");
		}
		
		// Nothing is stored until all four checks pass, so an init call that throws leaves the
		// settings from an earlier call in place.
		StringUtil.setLocalStorage(context, SERVERURL, serverUrl);
		StringUtil.setLocalStorage(context, APPID, appId);
		StringUtil.setLocalStorage(context, TOKEN, token);
		StringUtil.setLocalStorage(context, KEY, key);
	}
	
	/**
	 * alipay
	 * 
	 * String outOrderNo = ""; 	外部订单号
	 * String totalAmount = "";	订单总金额
	 * String notifyUrl = ""; 	支付结果通知地址
	 * String orderName = ""; 	订单名称
	 * String orderDesc = ""; 	订单描述
	 * String merchantId = "";	商户ID
	 * 
	 * JSONObject param = new JSONObject(){
	 * 		{
	 * 			put("outOrderNo", outOrderNo);
	 * 			put("totalAmount", totalAmount);
	 * 			put("notifyUrl", notifyUrl);
	 * 			put("orderName", orderName);	
	 * 			put("orderDesc", orderDesc);
	 * 			put("merchantId", merchantId);
	 * 		}
	 * };
	 */
	public static JSONObject alipay(Context context, JSONObject param) throws Exception {
		if (context == null) {
			throw new Exception("上下文对象不能为空");
		}
		if (param == null) {
			throw new Exception("参数集不能为空");
		}
		
		String outOrderNo  = param.getString("outOrderNo");
		if (StringUtil.isNull(outOrderNo)) {
			throw new Exception("请传入外部订单号");
		}
		String totalAmount = param.getString("totalAmount");
		if (StringUtil.isNull(totalAmount)) {
			throw new Exception("请传入订单总金额");
		}
		// Long.valueOf accepts only whole numbers within the long range: "1250" passes, while
		// "12.50" or an overlong digit string fails here with the conversion message.
		try {
			Long.valueOf(totalAmount);
		} catch (Exception e) {
			throw new Exception("订单总金额异常，金额转换异常");
		}
		// A parsed value of 0 or below, such as "0" or "-5", is rejected here.
		if (Long.valueOf(totalAmount) <= 0) {
			throw new Exception("订单总金额异常, 不能小于等于零");
		}
		String orderName = param.getString("orderName");
		if (StringUtil.isNull(orderName)) {
			throw new Exception("请传入订单名称");
		}
		// orderDesc has no emptiness check, but the key must still exist because getString throws
		// when it is absent.
		String orderDesc = param.getString("orderDesc");
		String merchantId = param.getString("merchantId");
		if (StringUtil.isNull(merchantId)) {
			throw new Exception("请传入商户ID");
		}
		String notifyUrl = param.getString("notifyUrl");
		if (StringUtil.isNull(notifyUrl)) {
			throw new Exception("请传入付款成功后的通知地址");
		}
		
		//请求平台服务接口
		SOAClient client = new SOAClient();
		// Each call builds its client from the stored settings, and the protocol version is fixed
		// at "1.0".
		client.setServerUrl(StringUtil.getLocalStorage(context, SERVERURL));
		client.setAppId(StringUtil.getLocalStorage(context, APPID));
		client.setToken(StringUtil.getLocalStorage(context, TOKEN));
		client.setMd5Key(StringUtil.getLocalStorage(context, KEY));
		client.setVersion("1.0");
		
		//请求参数集
		com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
		params.put("pay_interface_no", "3003"); //支付接口编码
		// The original string is sent, not the parsed number, so "0100" passes the checks above as
		// 100 yet goes out as "0100".
		params.put("total_amount", totalAmount);
		params.put("out_order_no", outOrderNo);
		params.put("order_name", orderName);
		params.put("order_desc", orderDesc);
		params.put("merchant_id", merchantId);
		params.put("notify_url", notifyUrl);
		
		com.alibaba.fastjson.JSONObject rel = client.request("cod.merchant.order.pay.precreate", params);
		
		// Only an exact, case-sensitive "OK" counts as success; any other status becomes an
		// Exception carrying the server's message.
		if ("OK".equals(rel.getString("status"))) {
			com.alibaba.fastjson.JSONObject result = rel.getJSONObject("result");
			JSONObject json = new JSONObject();
			json.put("order_no", result.getString("order_no")); //平台订单号
			json.put("pay_request_no", result.getString("pay_request_no")); //支付请求号
			json.put("qr_code_img", result.getString("qr_code_img")); //支付二维码地址
			return json;
		} else {
			throw new Exception(rel.getString("message"));
		}
	}
	
	/**
	 * 唤醒支付宝
	 */
	private static void awakeAlipay(final Context context, final String alipay_qr_code_url) {
		// The launch runs on a new thread and any exception is only printed, so a failure to open
		// the URL is never reported to the caller of openAlipay.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(alipay_qr_code_url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					context.startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 开启支付宝
	 */
	public static void openAlipay(Context context, String qrCodeImg) throws Exception {
		// Two steps: the platform first turns the QR image address into a launchable URL, and that
		// URL is then opened with ACTION_VIEW.
		if (context == null) {
			throw new Exception("上下文对象不能为空");
		}
		if (StringUtil.isNull(qrCodeImg)) {
			throw new Exception("请传入二维码图片地址");
		}
		//请求平台服务接口
		SOAClient client = new SOAClient();
		client.setServerUrl(StringUtil.getLocalStorage(context, SERVERURL));
		client.setAppId(StringUtil.getLocalStorage(context, APPID));
		client.setToken(StringUtil.getLocalStorage(context, TOKEN));
		client.setMd5Key(StringUtil.getLocalStorage(context, KEY));
		client.setVersion("1.0");
		
		//请求参数集
		com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
		params.put("qr_code_img", qrCodeImg);
		
		com.alibaba.fastjson.JSONObject rel = client.request("cod.merchant.order.precreate.alipayurl", params);
		
		if ("OK".equals(rel.getString("status"))) {
			//成功
			String alipay_qr_code_url = rel.getJSONObject("result").getString("alipay_qr_code_url");
			// openAlipay returns as soon as this thread is started, before the activity has
			// launched.
			awakeAlipay(context, alipay_qr_code_url);
		} else {
			throw new Exception(rel.getString("message"));
		}
	}
	
	/**
	 * 查询交易支付状态
	 * 
	 * String orderNo = ""; 	//平台订单号
	 * String payRequestNo = "";//支付请求号
	 * 
	 * JSONObject param = new JSONObject(){
	 * 		{
	 * 			put("orderNo", orderNo);
	 * 			put("payRequestNo", payRequestNo);
	 * 		}
	 * }
	 */
	public static JSONObject getPayStatus(Context context, JSONObject param) throws Exception {
		if (context == null) {
			throw new Exception("上下文对象不能为空");
		}
		if (param == null) {
			throw new Exception("参数集不能为空");
		}
		
		String orderNo = param.getString("orderNo");
		if (StringUtil.isNull(orderNo)) {
			throw new Exception("请传入平台订单号");
		}
		String payRequestNo = param.getString("payRequestNo");
		if (StringUtil.isNull(payRequestNo)) {
			throw new Exception("请传入支付请求号");
		}
		
		//请求平台服务接口
		SOAClient client = new SOAClient();
		// The same stored settings as in alipay, so a getPayStatus call only works after init has
		// saved them.
		client.setServerUrl(StringUtil.getLocalStorage(context, SERVERURL));
		client.setAppId(StringUtil.getLocalStorage(context, APPID));
		client.setToken(StringUtil.getLocalStorage(context, TOKEN));
		client.setMd5Key(StringUtil.getLocalStorage(context, KEY));
		client.setVersion("1.0");
		
		//参数
		com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
		params.put("order_no", orderNo);
		params.put("pay_request_no", payRequestNo);
		
		com.alibaba.fastjson.JSONObject rel = client.request("pos.pay.check", params);
		
		if ("OK".equals(rel.getString("status"))) {
			com.alibaba.fastjson.JSONObject result = rel.getJSONObject("result");
			
			JSONObject json = new JSONObject();
			// fastjson getString gives null for an absent field, and org.json put with a null
			// value leaves that key out, so fields the platform omits are missing from the
			// returned object.
			json.put("pay_result", result.getString("pay_result")); //支付结果
			json.put("message", result.getString("message")); //描述消息
			json.put("pay_request_no", result.getString("pay_request_no")); //支付请求号
			json.put("channel_user_name", result.getString("channel_user_name")); //支付人
			json.put("channel_trade_no", result.getString("channel_trade_no")); //支付渠道返回的交易流水号
			json.put("actual_pay_amount", result.getString("actual_pay_amount")); //实际支付金额
			json.put("receipt_amount", result.getString("receipt_amount")); //商户实收的金额
			json.put("pay_time", result.getString("pay_time")); //订单支付时间
			
			return json;
		} else {
			throw new Exception(rel.getString("message"));
		}
	}
	
}

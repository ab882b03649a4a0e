/*
 * payResult and errorMsg are public, so tests read the last result directly, and both stay null
 * until a result arrives. pay calls order first, because order both runs PayUtil.init and supplies
 * the order number that the pay token needs.
 */
package com.evvovex;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.evvovex.android.Cashier;

import java.util.Collections;

/**
 * The README's example: what a host app does to take a payment. It stores its platform settings
 * with PayUtil.init, has the platform make an order, and pays it on the cashier screen, or through
 * one channel without the screen; the result comes back to its own onActivityResult.
 */
public class HostActivity extends Activity {

	public String payResult = null;
	public String errorMsg = null;

	/**
	 * Stores the app's settings that the platform gave it (app_id, token, sign_key) and has the
	 * platform make an order of amount fen; answers its order number.
	 */
	public String order(String serverUrl, JSONObject app, long amount) throws Exception {
		// PayUtil takes org.json objects, while the platform's app data and the pay token are
		// fastjson objects, hence the fully qualified names.
		org.json.JSONObject settings = new org.json.JSONObject();
		settings.put("serverUrl", serverUrl);
		settings.put("appId", app.getString("app_id"));
		settings.put("token", app.getString("token"));
		settings.put("key", app.getString("sign_key"));
		PayUtil.init(this, settings);

		org.json.JSONObject order = new org.json.JSONObject();
		// The nanoTime suffix gives each order a distinct outer order number, even across many
		// tests in one run.
		order.put("outOrderNo", "HOST-" + System.nanoTime());
		// The amount is sent as text in fen, for example "10050" for 100.50.
		order.put("totalAmount", String.valueOf(amount));
		order.put("notifyUrl", "http://127.0.0.1/notify");
		order.put("orderName", "会员月卡");
		order.put("orderDesc", "一个月");
		order.put("merchantId", "merchant-1");
		// The reply of PayUtil.alipay carries the platform's order_no, which pay builds into the
		// pay token.
		return PayUtil.alipay(this, order).getString("order_no");
	}

	/** pays a new order on the cashier screen, or through channel when one is given */
	public String pay(String serverUrl, JSONObject app, long amount, String channel) throws Exception {
		String orderNo = order(serverUrl, app, amount);
		JSONObject payToken = new JSONObject();
		payToken.put("app_id", app.getString("app_id"));
		payToken.put("order_no", orderNo);
		payToken.put("pay_amount", String.valueOf(amount));
		payToken.put("token", app.getString("token"));
		payToken.put("sign_key", app.getString("sign_key"));
		payToken.put("encrypt_key", app.getString("encrypt_key"));
		// Passing null extras opens the cashier screen. A one-entry map with a "channel" key pays
		// through that channel directly, as DirectChannelTest does.
		Cashier.createPayment(this, payToken.toJSONString(),
				channel == null ? null : Collections.<String, Object>singletonMap("channel", channel));
		return orderNo;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the Intent extras under Cashier's keys. Tests show "00" with no error message on
		// success, and "01" or "02" with a message otherwise.
		payResult = data.getStringExtra(Cashier.PAY_RESULT);
		errorMsg = data.getStringExtra(Cashier.ERROR_MSG);
		System.out.println("pay_result=" + payResult + (errorMsg == null ? "" : " error_msg=" + errorMsg));
	}
}

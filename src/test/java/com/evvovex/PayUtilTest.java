/*
 * Runs PayUtil against the local PayPlatform that the base class starts before each test. Each
 * test calls init with settings taken from app A1001, then checks what PayUtil hands back. One
 * test precreates an Alipay QR order and reads its status before and after the test reports it
 * paid, which is the only way the platform marks it paid. Another checks that openAlipay sends a
 * VIEW intent with an alipays address. The rest check that input checks and a wrong sign key fail
 * with their exact messages.
 */
package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** PayUtil's merchant QR order, Alipay for its code, and its status. */
public class PayUtilTest extends PlatformTestBase {

	/**
	 * A fresh Activity is made for each test, and every PayUtil call here takes it.
	 */
	private Activity context;

	@Before
	public void init() throws Exception {
		context = Robolectric.setupActivity(Activity.class);
		// JUnit 4 runs the superclass's @Before methods first, so the platform and its URL already
		// exist when this runs.
		PayUtil.init(context, settings("A1001-sign-key"));
	}

	/**
	 * Only the sign key varies. App id and token stay valid, so a wrong key alone is what the
	 * platform refuses.
	 */
	private org.json.JSONObject settings(String key) throws Exception {
		JSONObject app = platform.app("A1001");
		org.json.JSONObject settings = new org.json.JSONObject();
		settings.put("serverUrl", platform.getServerUrl());
		settings.put("appId", app.getString("app_id"));
		settings.put("token", app.getString("token"));
		settings.put("key", key);
		return settings;
	}

	/**
	 * The amount is a string of whole smallest units. The checks test shows that "1500" is
	 * accepted, "1.00" fails conversion and "0" is refused.
	 */
	private static org.json.JSONObject order(String totalAmount) throws Exception {
		org.json.JSONObject order = new org.json.JSONObject();
		order.put("outOrderNo", "M-1");
		order.put("totalAmount", totalAmount);
		order.put("notifyUrl", "http://127.0.0.1/notify");
		order.put("orderName", "咖啡");
		order.put("orderDesc", "大杯");
		order.put("merchantId", "merchant-1");
		return order;
	}

	/**
	 * fail throws an AssertionError, which is an Error and not an Exception. The catch therefore
	 * does not swallow it, and a call that throws nothing fails the test.
	 */
	private static void assertThrows(String message, ThrowingRunnable call) {
		try {
			call.run();
			fail("no exception");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void alipayPrecreatesAnOrderAndItsStatusFollowsThePayment() throws Exception {
		org.json.JSONObject qr = PayUtil.alipay(context, order("1500"));
		assertTrue(qr.getString("qr_code_img").endsWith("/qr/" + qr.getString("pay_request_no")));

		org.json.JSONObject query = new org.json.JSONObject();
		query.put("orderNo", qr.getString("order_no"));
		query.put("payRequestNo", qr.getString("pay_request_no"));
		assertEquals("waiting", PayUtil.getPayStatus(context, query).getString("pay_result"));

		// Acts as the channel confirming payment: the request turns succeed, the payer name is
		// kept and the amount is added to the order.
		platform.notifyPaid(qr.getString("pay_request_no"), "赵六");
		org.json.JSONObject status = PayUtil.getPayStatus(context, query);
		assertEquals("succeed", status.getString("pay_result"));
		assertEquals("赵六", status.getString("channel_user_name"));
		// actual_pay_amount is the request's amount as text, which is the 1500 passed to order.
		assertEquals("1500", status.getString("actual_pay_amount"));
	}

	@Test
	public void openAlipayViewsThePlatformsAlipayAddress() throws Exception {
		String qrCodeImg = PayUtil.alipay(context, order("800")).getString("qr_code_img");
		PayUtil.openAlipay(context, qrCodeImg);
		// waitUntil idles the main looper until a start is recorded, so a start posted after
		// openAlipay returns is still seen.
		waitUntil(() -> shadowOf(context).peekNextStartedActivity() != null);
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("alipays://"));
		// The platform URL-encodes qr_code_img into the qrcode parameter, and getQueryParameter
		// decodes it, so an exact match is expected.
		assertTrue(intent.getData().getQueryParameter("qrcode").equals(qrCodeImg));
	}

	@Test
	public void checksFailWithTheirMessages() throws Exception {
		org.json.JSONObject noAppId = settings("k");
		noAppId.put("appId", " ");
		// An appId of a single space counts as missing.
		assertThrows("请传入平台分配的应用ID", () -> PayUtil.init(context, noAppId));
		// These messages differ from the platform's own refusal of a zero amount, which shows that
		// PayUtil makes both checks before sending anything.
		assertThrows("订单总金额异常，金额转换异常", () -> PayUtil.alipay(context, order("1.00")));
		assertThrows("订单总金额异常, 不能小于等于零", () -> PayUtil.alipay(context, order("0")));
	}

	@Test
	public void platformRefusesTheSignOfAWrongKey() throws Exception {
		PayUtil.init(context, settings("wrong-key"));
		// The platform recomputes the MD5 sign with A1001's stored sign_key. A request signed with
		// another key is refused, and the platform's message comes back as the exception message.
		assertThrows("签名错误", () -> PayUtil.alipay(context, order("100")));
	}
}

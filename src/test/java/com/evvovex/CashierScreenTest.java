/*
 * Drives the cashier screen end to end against the test platform that PlatformTestBase provides.
 * Each test has HostActivity pay a 10050-fen order, follows it into PaymentActivity, and waits
 * until the receiving-merchant field is filled. The test then picks a mode, presses pay, scripts
 * the Alipay stub's result status, and has the platform report the pay request as paid or failed.
 * returnResult hands the screen's result back to the host, and the test asserts the host's
 * payResult and errorMsg.
 */
package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evvovex.android.EvvoVex;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The cashier screen that Cashier.createPayment opens, and its pay-mode screen. */
public class CashierScreenTest extends PlatformTestBase {

	private HostActivity host;
	private ActivityController<PaymentActivity> controller;
	private PaymentActivity screen;

	/**
	 * The API version is static on EvvoVex. Without this reset, the version set in one test would
	 * leak into the tests that follow.
	 */
	@After
	public void resetVersion() {
		EvvoVex.setApiVersion("1.0");
	}

	private void openCashier(String appId) throws Exception {
		host = Robolectric.setupActivity(HostActivity.class);
		host.pay(platform.getServerUrl(), platform.app(appId), 10050, null);
		controller = openNext(host, PaymentActivity.class);
		screen = controller.get();
		// The field is empty until the cashier info arrives. Waiting for it keeps clicks from
		// landing on a screen that has not loaded.
		waitUntil(() -> text(screen, "com_evvovex_main_pay_orderReceiving").length() > 0);
	}

	/** Pay, then waits until the platform has the channel's pay request; answers its number */
	private String pay() throws Exception {
		click(screen, "com_evvovex_start_pay");
		// The platform records each call as service name plus version. Waiting for this record
		// ensures the pay request exists before its number is looked up.
		waitUntil(() -> platform.getReceived().contains("cashier.pay.request " + EvvoVex.VERSION));
		// Reads the order number back from the pay token that Cashier.createPayment put in the
		// PAYCASHIER extra.
		String orderNo = JSON.parseObject(screen.getIntent().getStringExtra("PAYCASHIER")).getString("order_no");
		return platform.getPayRequestNo(orderNo);
	}

	private void waitForToast(String message) throws Exception {
		waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void paysWithAlipayChosenOnThePayModeScreen() throws Exception {
		installAlipay();
		openCashier("A1001");
		assertEquals("安全支付", text(screen, "com_evvovex_tv_name"));
		assertEquals("演示商城", text(screen, "com_evvovex_main_pay_orderReceiving"));
		assertEquals("会员月卡", text(screen, "com_evvovex_main_pay_orderName"));
		// 10050 fen is shown as 100.50.
		assertEquals("100.50", text(screen, "com_evvovex_main_pay_orderAmount"));
		choose(screen, "支付宝支付");
		assertEquals("支付宝支付", text(screen, "com_evvovex_main_pay_orderPayMode"));

		// Scripted before pay(), so the stub answers 9000 when the screen calls it. This leads to
		// the Alipay-success toast and then to polling the platform.
		PayTask.setResultStatus("9000");
		String payRequestNo = pay();
		waitForToast("支付宝支付成功，云帐户支付结果确认中");
		// The polling ends only once the platform reports the request paid; the host then gets
		// "00".
		platform.notifyPaid(payRequestNo, "张三");
		returnResult(screen, host);
		assertEquals("00", host.payResult);
	}

	@Test
	public void requestsGoToTheSetAddressWithTheSetVersion() throws Exception {
		String url = platform.getServerUrl();
		// Strips the service path and leaves the trailing slash. CashierTokenTest shows that
		// setServerUrl appends the path again.
		EvvoVex.setServerUrl(url.substring(0, url.length() - "service/soa".length()));
		EvvoVex.setApiVersion("2.1");
		openCashier("A1001");
		assertTrue(platform.getReceived().contains("cashier.info.get 2.1"));
	}

	@Test
	public void unpaidAlipayAnswerSaysAlipayFailedAndKeepsTheScreen() throws Exception {
		installAlipay();
		openCashier("A1001");
		choose(screen, "支付宝支付");
		// No status is scripted before paying here. The screen shows the Alipay-failed toast and
		// stays open for another try.
		pay();
		waitForToast("支付宝支付失败");
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pendingAlipayAnswerPollsUntilTheChannelFails() throws Exception {
		installAlipay();
		openCashier("A1001");
		choose(screen, "支付宝支付");
		// 8000 gives the pending toast. Polling then continues until the platform reports failure,
		// and the host gets "01" with the failure message.
		PayTask.setResultStatus("8000");
		String payRequestNo = pay();
		waitForToast("支付结果确认中");
		platform.notifyFailed(payRequestNo);
		returnResult(screen, host);
		assertEquals("01", host.payResult);
		assertEquals("支付失败", host.errorMsg);
	}

	@Test
	public void aFailedStatusQueryIsAskedAgain() throws Exception {
		installAlipay();
		openCashier("A1001");
		choose(screen, "支付宝支付");
		PayTask.setResultStatus("9000");
		JSONObject app = platform.app("A1001");
		String token = app.getString("token");
		String payRequestNo = pay();
		// An expired token makes the next status query fail. The token is restored after the
		// platform has answered that failure. The payment still ends with "00", which shows that a
		// failed query is sent again and does not end the payment.
		app.put("token", "expired");
		waitUntil(() -> platform.getReceived().contains("cashier.order.get 1.0"));
		// the platform answers one request at a time, so this waits for the failed answer
		platform.notifyPaid(payRequestNo, "张三");
		app.put("token", token);
		returnResult(screen, host);
		assertEquals("00", host.payResult);
	}

	@Test
	public void aScreenBroughtToFrontClosesAtOnce() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
		// PaymentActivity finishes during onCreate when started with this flag, so no second
		// cashier runs over the first.
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		ActivityController<PaymentActivity> brought = Robolectric.buildActivity(PaymentActivity.class, intent).create();
		assertTrue(brought.get().isFinishing());
		brought.destroy();
	}

	@Test
	public void qrCodePageIsOpenedThenPolledOnReturn() throws Exception {
		installAlipay();
		// For app A1002, choosing Alipay opens a web page whose address ends in /qr/ followed by
		// the pay request number, instead of calling the Alipay stub.
		openCashier("A1002");
		choose(screen, "支付宝支付");
		String payRequestNo = pay();
		waitUntil(() -> Intent.ACTION_VIEW.equals(shadowOf(screen).peekNextStartedActivity().getAction()));
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("/qr/" + payRequestNo));

		platform.notifyPaid(payRequestNo, "李四");
		// The status is checked when the screen comes back after the page. Pausing and resuming
		// the screen stands for returning from the browser.
		controller.pause().resume();
		returnResult(screen, host);
		assertEquals("00", host.payResult);
	}

	@Test
	public void weChatResultStartsThePolling() throws Exception {
		installWeChat();
		openCashier("A1001");
		choose(screen, "微信支付");
		String payRequestNo = pay();
		// Waits until the cashier has registered the WeChat app id. The message then goes through
		// EvvoVex's WeChat handler. Code 0 starts polling, while DirectChannelTest shows that -2
		// cancels.
		waitUntil(() -> "wx1001demo".equals(EvvoVex.getWxAppId()));
		EvvoVex.getWxHandler().sendEmptyMessage(0);
		platform.notifyPaid(payRequestNo, "王五");
		returnResult(screen, host);
		assertEquals("00", host.payResult);
	}

	@Test
	public void backGivesCancelled() throws Exception {
		openCashier("A1001");
		// The back button ends the payment with "02" and the user-cancelled message.
		click(screen, "com_evvovex_btn_back");
		returnResult(screen, host);
		assertEquals("02", host.payResult);
		assertEquals("支付被用户取消", host.errorMsg);
	}
}

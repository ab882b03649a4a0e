/*
 * Pays through a single channel with no cashier screen. HostActivity.pay passes a channel map, the
 * payment runs from the host activity itself, and the result reaches the host's onActivityResult.
 * Each test builds a fresh host and either scripts the Alipay stub or installs WeChat. The
 * platform is then told to report paid or failed, or is left to answer pending. Tests wait on
 * host.payResult, since it stays null until a result is delivered.
 */
package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evvovex.android.EvvoVex;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Cashier.createPayment with a channel pays through PayModel, without the screen. */
public class DirectChannelTest extends PlatformTestBase {

	private ActivityController<HostActivity> controller;
	private HostActivity host;

	@Before
	public void openHost() {
		// Keeps the controller so a test can pause and resume the host, as the QR page flow needs.
		controller = Robolectric.buildActivity(HostActivity.class).setup();
		host = controller.get();
	}

	/** pays an order of that app through the channel; answers the number of the channel's pay request */
	private String pay(String appId, String channel) throws Exception {
		String orderNo = host.pay(platform.getServerUrl(), platform.app(appId), 2000, channel);
		// Waits for the pay request to reach the platform, because its number only exists from
		// then on.
		waitUntil(() -> platform.getReceived().contains("cashier.pay.request 1.0"));
		return platform.getPayRequestNo(orderNo);
	}

	@Test
	public void alipayPaysAndTheHostGetsSucceeded() throws Exception {
		installAlipay();
		PayTask.setResultStatus("9000");
		platform.notifyPaid(pay("A1001", "alipay"), "张三");
		waitUntil(() -> host.payResult != null);
		assertEquals("00", host.payResult);
	}

	@Test
	public void qrCodePageIsPolledWhenTheHostResumes() throws Exception {
		installAlipay();
		platform.notifyPaid(pay("A1002", "alipay"), "李四");
		// For A1002 the channel opens a web page from the host itself. Polling runs only after the
		// host resumes, which pause and resume stand in for.
		waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());
		controller.pause().resume();
		waitUntil(() -> host.payResult != null);
		assertEquals("00", host.payResult);
	}

	@Test
	public void weChatCancelGivesCancelled() throws Exception {
		installWeChat();
		pay("A1001", "wxpay");
		waitUntil(() -> "wx1001demo".equals(EvvoVex.getWxAppId()));
		// WeChat code -2 ends the payment with "02" and the WeChat-cancelled message.
		EvvoVex.getWxHandler().sendEmptyMessage(-2);
		waitUntil(() -> host.payResult != null);
		assertEquals("02", host.payResult);
		assertEquals("微信支付被取消", host.errorMsg);
	}

	@Test
	public void channelThePlatformDoesNotOfferGivesError() throws Exception {
		installWeChat();
		// The platform does not offer WeChat for A1002, so the host gets "01" with the
		// unsupported-mode message.
		host.pay(platform.getServerUrl(), platform.app("A1002"), 2000, "wxpay");
		waitUntil(() -> host.payResult != null);
		assertEquals("01", host.payResult);
		assertEquals("不支持该支付方式", host.errorMsg);
	}

	@Test
	public void aFailedStatusQueryIsAskedAgainAndTheFifthPendingOneEndsThePayment() throws Exception {
		installAlipay();
		PayTask.setResultStatus("9000");
		JSONObject app = platform.app("A1001");
		String token = app.getString("token");
		pay("A1001", "alipay");
		// The expired token makes the first status query fail. Once the token is restored, the
		// order is never reported paid, so later queries stay pending. The payment ends with "01"
		// and the check-your-bills message after exactly five cashier.order.get records.
		app.put("token", "expired");
		waitUntil(() -> platform.getReceived().contains("cashier.order.get 1.0"));
		// the platform answers one request at a time, so this waits for the failed answer
		platform.getPayRequestNo("");
		app.put("token", token);
		// The first wait stops on either event. The second wait then makes sure the result has
		// reached the host before the count is checked.
		waitUntil(() -> host.payResult != null || Collections.frequency(platform.getReceived(), "cashier.order.get 1.0") == 5);
		waitUntil(() -> host.payResult != null);
		assertEquals("01", host.payResult);
		assertEquals("支付结果获取失败，请查看支付宝或微信账单确认", host.errorMsg);
		assertEquals(5, Collections.frequency(platform.getReceived(), "cashier.order.get 1.0"));
	}

	/** a host that takes its onActivityResult from its superclass */
	public static class InheritingHost extends HostActivity {
	}

	@Test
	public void appNotInstalledGivesCancelledToAnInheritedOnActivityResult() throws Exception {
		host = Robolectric.setupActivity(InheritingHost.class);
		// Alipay is not installed here, so the payment ends with "02" and the please-install
		// message.
		host.pay(platform.getServerUrl(), platform.app("A1001"), 2000, "alipay");
		waitUntil(() -> host.payResult != null);
		assertEquals("02", host.payResult);
		assertEquals("请先安装支付宝", host.errorMsg);
	}
}

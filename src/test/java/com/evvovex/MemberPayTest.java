/*
 * Opens PaymentActivity in member mode without Cashier.createPayment. The test builds a bean
 * Cashier with payInfo JSON, app id and member id, and starts the screen for result with PAY_MODEL
 * "00". It then waits for EvvoVex.PAY_MODE_LIST to be filled. The tests choose accounts and
 * channels, press pay and type the password into the popup. The platform accepts 123456 and
 * answers 654321 with its own error message, shown as a toast.
 */
package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evvovex.android.Cashier;
import com.evvovex.android.EvvoVex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A member pays on the cashier screen (PAY_MODEL "00") from balance and channels. */
public class MemberPayTest extends PlatformTestBase {

	private HostActivity host;
	private PaymentActivity screen;

	/** the merchant makes an order of amount fen, and the host opens the member's cashier for it */
	private String openMemberCashier(long amount) throws Exception {
		host = Robolectric.setupActivity(HostActivity.class);
		JSONObject app = platform.app("A1001");
		String orderNo = host.order(platform.getServerUrl(), app, amount);
		JSONObject payInfo = new JSONObject();
		payInfo.put("order_no", orderNo);
		// The member payInfo uses the key "amount", whereas the pay token for createPayment uses
		// "pay_amount".
		payInfo.put("amount", String.valueOf(amount));
		payInfo.put("token", app.getString("token"));
		payInfo.put("sign_key", app.getString("sign_key"));
		payInfo.put("encrypt_key", app.getString("encrypt_key"));
		// Fully qualified because com.evvovex.android.Cashier is imported under the same simple
		// name.
		com.evvovex.bean.Cashier cashier = new com.evvovex.bean.Cashier();
		cashier.setPayInfo(payInfo.toJSONString());
		cashier.setAppId("A1001");
		cashier.setMemberId("M0001");

		Intent intent = new Intent(host, PaymentActivity.class);
		intent.putExtra("PAY_MODEL", "00");
		intent.putExtra("PAYCASHIER", cashier);
		// Started for result with Cashier's request code, so returnResult can hand the screen's
		// outcome to the host.
		host.startActivityForResult(intent, Cashier.REQUEST_CODE_PAYMENT);
		screen = openNext(host, PaymentActivity.class).get();
		waitUntil(() -> !EvvoVex.PAY_MODE_LIST.isEmpty());
		return orderNo;
	}

	/** the third account chosen is beyond what the order needs, and pays nothing more */
	@Test
	public void paysFromBalanceWithThePayPassword() throws Exception {
		openMemberCashier(11000);
		assertEquals("演示商城", text(screen, "com_evvovex_main_pay_orderReceiving"));
		assertEquals("会员月卡", text(screen, "com_evvovex_main_pay_orderName"));
		assertEquals("110.00", text(screen, "com_evvovex_main_pay_orderAmount"));
		// 11000 fen needs 110.00, and the accounts are chosen in this order.
		choose(screen, "积分账户", "现金账户", "红包账户");
		click(screen, "com_evvovex_start_pay");
		typePassword("123456");
		returnResult(screen, host);
		assertEquals("00", host.payResult);
	}

	@Test
	public void wrongPasswordShowsThePlatformsMessage() throws Exception {
		openMemberCashier(5000);
		choose(screen, "现金账户");
		click(screen, "com_evvovex_start_pay");
		typePassword("654321");
		waitUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void balanceWithAlipayPollsAndIsPreselectedNextTime() throws Exception {
		installAlipay();
		PayTask.setResultStatus("9000");
		String orderNo = openMemberCashier(15000);
		choose(screen, "现金账户", "支付宝支付");
		// The pay-mode label joins the chosen account and channel with "+".
		assertEquals("现金账户+支付宝支付", text(screen, "com_evvovex_main_pay_orderPayMode"));
		click(screen, "com_evvovex_start_pay");
		typePassword("123456");
		// In the member flow, the channel pay request is recorded as pay.request, not
		// cashier.pay.request.
		waitUntil(() -> platform.getReceived().contains("pay.request 1.0"));
		waitUntil(() -> "支付宝支付成功，云帐户支付结果确认中".equals(ShadowToast.getTextOfLatestToast()));
		platform.notifyPaid(platform.getPayRequestNo(orderNo), "张三");
		returnResult(screen, host);
		assertEquals("00", host.payResult);

		// A second member cashier for the same app and member shows only the Alipay mode in the
		// label, without the cash account chosen before.
		openMemberCashier(3000);
		waitUntil(() -> "支付宝支付".equals(text(screen, "com_evvovex_main_pay_orderPayMode")));
	}
}

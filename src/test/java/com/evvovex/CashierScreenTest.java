package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.evvovex.android.EvvoVex;
import com.evvovex.comm.MResource;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: the cashier screen that Cashier.createPayment opens, and its pay-mode screen. */
public class CashierScreenTest extends PlatformTestBase {

	private HostActivity host;
	private ActivityController<PaymentActivity> controller;
	private PaymentActivity screen;

	@After
	public void resetVersion() {
		EvvoVex.setApiVersion("1.0");
	}

	private static String text(android.app.Activity screen, String id) {
		return ((TextView) screen.findViewById(MResource.getIdByName(screen, "id", id))).getText().toString();
	}

	private static void click(android.app.Activity screen, String id) {
		screen.findViewById(MResource.getIdByName(screen, "id", id)).performClick();
	}

	private void openCashier(String appId) throws Exception {
		host = Robolectric.setupActivity(HostActivity.class);
		host.pay(platform.getServerUrl(), platform.app(appId), 10050, null);
		controller = openNext(host, PaymentActivity.class);
		screen = controller.get();
		waitUntil(() -> text(screen, "com_evvovex_main_pay_orderReceiving").length() > 0);
	}

	/** opens the pay-mode screen from the pay-mode row and checks the row of that channel */
	private void choose(String channelName) throws Exception {
		click(screen, "com_evvovex_pay_mode");
		PayModeActivity modes = openNext(screen, PayModeActivity.class).get();
		ListView list = modes.findViewById(MResource.getIdByName(modes, "id", "com_evvovex_select_pay_mode_listview"));
		for (int i = 0; i < list.getCount(); i++) {
			if (channelName.equals(((com.evvovex.adapter.PayModeItem) list.getItemAtPosition(i)).getText())) {
				list.performItemClick(null, i, i);
			}
		}
		returnResult(modes, screen);
		assertEquals(channelName, text(screen, "com_evvovex_main_pay_orderPayMode"));
	}

	private String payRequestNo() {
		return platform.getPayRequestNo(JSON.parseObject(screen.getIntent().getStringExtra("PAYCASHIER")).getString("order_no"));
	}

	@Test
	public void paysWithAlipayChosenOnThePayModeScreen() throws Exception {
		installAlipay();
		openCashier("A1001");
		assertEquals("演示商城", text(screen, "com_evvovex_main_pay_orderReceiving"));
		assertEquals("会员月卡", text(screen, "com_evvovex_main_pay_orderName"));
		assertEquals("100.50", text(screen, "com_evvovex_main_pay_orderAmount"));
		choose("支付宝支付");

		PayTask.setResultStatus("9000");
		click(screen, "com_evvovex_start_pay");
		waitUntil(() -> "支付宝支付成功，云帐户支付结果确认中".equals(ShadowToast.getTextOfLatestToast()));
		platform.notifyPaid(payRequestNo(), "张三");
		returnResult(screen, host);
		assertEquals("00", host.payResult);
	}
}

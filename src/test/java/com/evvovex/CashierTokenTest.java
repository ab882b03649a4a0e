/*
 * Checks Cashier.createPayment's validation of the pay token and EvvoVex.setServerUrl's completion
 * of the service path. Neither check needs the test platform.
 */
package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.evvovex.android.Cashier;
import com.evvovex.android.EvvoVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashierTokenTest {

	/**
	 * fail throws an AssertionError, which the catch for Exception does not swallow. A token that
	 * is accepted therefore fails the test, while a rejection must carry exactly the expected
	 * message.
	 */
	private static void assertRejected(String payToken, String message) {
		try {
			Cashier.createPayment(Robolectric.setupActivity(Activity.class), payToken);
			fail("accepted " + payToken);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void createPaymentRejectsAMissingFieldAndAZeroAmount() {
		// Shared tail fields, so each case differs only in the field under test.
		String rest = "\"token\":\"t\",\"sign_key\":\"s\",\"encrypt_key\":\"e\"}";
		// order_no is missing here, so createPayment rejects it with 0x003; the second case sends
		// a zero pay_amount and gets 0x004.
		assertRejected("{\"app_id\":\"a\",\"pay_amount\":\"100\"," + rest, "0x003,云账户订单号为空");
		assertRejected("{\"app_id\":\"a\",\"order_no\":\"o\",\"pay_amount\":\"0\"," + rest, "0x004,订单金额必须大于零");
	}

	@Test
	public void setServerUrlCompletesTheServicePath() {
		// A bare host, a host with a trailing slash and the full path all end in the same URL, so
		// setServerUrl never doubles the path.
		EvvoVex.setServerUrl("http://h");
		assertEquals("http://h/service/soa", EvvoVex.SERVERURL);
		EvvoVex.setServerUrl("http://h/");
		assertEquals("http://h/service/soa", EvvoVex.SERVERURL);
		EvvoVex.setServerUrl("http://h/service/soa");
		assertEquals("http://h/service/soa", EvvoVex.SERVERURL);
	}
}

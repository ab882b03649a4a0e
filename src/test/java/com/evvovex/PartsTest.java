/*
 * Checks the pieces beneath the payment flows, each test on one plain activity. Remoting fails at
 * once when there is no active network. Nested Wait calls share one dialog. The password popup
 * hands on a password only when the sixth digit is typed.
 */
package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSONObject;
import com.evvovex.comm.MResource;
import com.evvovex.comm.Wait;
import com.evvovex.password.TPasswordPopupUtil;
import com.evvovex.remoting.Remoting;
import com.evvovex.remoting.SOAClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The parts the payments rest on: Remoting without a network, Wait, the password popup. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void remotingWithoutNetworkToastsAndFailsWithNull() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, doRequest calls onActionFailed at once with a null param. It
		// also shows the isNetworkAvailable string as a toast.
		shadowOf(manager).setActiveNetworkInfo(null);
		final List<Object> failed = new ArrayList<Object>();
		// The SOAClient is left unconfigured, so any reply could only come through the network
		// check.
		Remoting remoting = new Remoting(activity, "cashier.info.get", new SOAClient());
		remoting.setOnActionListener(new Remoting.OnActionListener() {
			@Override
			public void onActionCompleted(JSONObject param, String actionName) {
			}

			@Override
			public void onActionFailed(JSONObject param, String actionName) {
				failed.add(actionName);
				failed.add(param);
			}
		});
		remoting.doRequest("cashier.info.get", new JSONObject());
		assertEquals("cashier.info.get", failed.get(0));
		assertNull(failed.get(1));
		assertEquals(activity.getString(MResource.getIdByName(activity, "string", "isNetworkAvailable")),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nestedWaitsShareOneDialog() {
		// Two starts show a single dialog. The first stop leaves it showing and only the second
		// stop hides it, so starts and stops must be paired.
		Wait.sharedInstance().start(activity);
		Wait.sharedInstance().start(activity);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Wait.sharedInstance().stop();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Wait.sharedInstance().stop();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void passwordPopupHandsOnSixTypedDigits() {
		final List<String> passwords = new ArrayList<String>();
		// Each password the popup hands on is collected. Typing five digits hands on nothing, and
		// the sixth hands on all six together.
		TPasswordPopupUtil.show(activity, passwords::add);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		PlatformTestBase.typePassword("12345");
		assertTrue(passwords.isEmpty());
		PlatformTestBase.typePassword("6");
		assertEquals("123456", passwords.get(0));
	}
}

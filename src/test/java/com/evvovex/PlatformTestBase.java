/*
 * Base for the Robolectric tests: before each test it starts a fresh PayPlatform on a free local
 * port, points EvvoVex at it and resets PayTask's answer to 6001, and after each test it stops the
 * platform. Its helpers drive screens the way Android would. waitUntil advances the main looper
 * while other threads get time to answer. openNext and returnResult carry startActivityForResult
 * intents and results by hand. text, click, choose and typePassword find views by their resource
 * names. installAlipay and installWeChat make the package manager report those apps.
 */
package com.evvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evvovex.adapter.PayModeItem;
import com.evvovex.android.EvvoVex;
import com.evvovex.comm.MResource;
import com.evvovex.password.GridPasswordView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import paygate.PayPlatform;

/** Starts the pay platform replacement for each test and drives the screens as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestBase {

	/**
	 * A new platform for each test reloads the data file, so orders, pay requests and account
	 * balances never carry over between tests.
	 */
	protected PayPlatform platform;

	@Before
	public void startPlatform() throws Exception {
		platform = PayPlatform.start();
		EvvoVex.setServerUrl(platform.getServerUrl());
		// PayTask keeps its status in a static field, so a status set by one test would otherwise
		// leak into later tests.
		PayTask.setResultStatus("6001");
	}

	@After
	public void stopPlatform() {
		platform.stop();
	}

	/** runs the main looper, with its clock, until the condition holds */
	protected static void waitUntil(BooleanSupplier condition) throws Exception {
		// Gives up after 20 seconds of wall time with an AssertionError instead of hanging the
		// build.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Advancing the main looper by 50 ms runs the tasks due by then, including delayed
			// ones. The real sleep gives the server and other threads time between rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** opens the Activity that from started for a result */
	protected static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> cls) {
		// Takes the next intent started for a result off the queue. If none is pending, .intent
		// throws a NullPointerException, so call this only after the click that starts the screen.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// setup takes the new Activity through create, start and resume, so its views exist on
		// return.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** once to has finished, hands its result to from */
	protected static void returnResult(Activity to, Activity from) throws Exception {
		waitUntil(to::isFinishing);
		ShadowActivity shadow = shadowOf(to);
		// Robolectric does not pass a finished Activity's result back by itself. receiveResult
		// matches to's starting intent to the request code and calls from's onActivityResult.
		shadowOf(from).receiveResult(to.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	protected static String text(Activity screen, String id) {
		// Ids are resolved by name through MResource, so tests use the layout's id strings.
		return ((TextView) screen.findViewById(MResource.getIdByName(screen, "id", id))).getText().toString();
	}

	protected static void click(Activity screen, String id) {
		screen.findViewById(MResource.getIdByName(screen, "id", id)).performClick();
	}

	/** opens the pay-mode screen from the cashier's pay-mode row, checks the rows so named, and returns */
	protected static void choose(PaymentActivity screen, String... names) throws Exception {
		click(screen, "com_evvovex_pay_mode");
		PayModeActivity modes = openNext(screen, PayModeActivity.class).get();
		ListView list = modes.findViewById(MResource.getIdByName(modes, "id", "com_evvovex_select_pay_mode_listview"));
		for (String name : names) {
			for (int i = 0; i < list.getCount(); i++) {
				// Rows match by exact text and each match is clicked once. A name with no row is
				// skipped without error.
				if (name.equals(((PayModeItem) list.getItemAtPosition(i)).getText())) {
					// A null view is allowed: the click reaches the list's OnItemClickListener
					// with position and id both i.
					list.performItemClick(null, i, i);
				}
			}
		}
		returnResult(modes, screen);
	}

	/** types the digits one by one into the password popup shown last */
	protected static void typePassword(String digits) {
		// Uses the latest popup shown in the application, so the password popup must be the last
		// one opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridPasswordView view = popup.getContentView().findViewById(
				MResource.getIdByName(popup.getContentView().getContext(), "id", "com_evvovex_password_GridPasswordView"));
		for (char digit : digits.toCharArray()) {
			// One digit per append, the way typing would add them.
			view.append(String.valueOf(digit));
		}
	}

	protected static void installAlipay() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.eg.android.AlipayGphone";
		info.activityInfo.name = "AlipayActivity";
		// Registers a resolve result for this alipays VIEW intent, so a lookup for an Alipay
		// handler finds one. No Activity runs.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), info);
	}

	protected static void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		// getPackageInfo for com.tencent.mm then succeeds, which is the check that decides
		// isWXAppInstalled in WXAPIFactory.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}

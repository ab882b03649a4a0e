/*
 * Stand-in for the Alipay app SDK's PayTask, which no registry here serves. The Alipay app is a
 * billing service and is not rebuilt: payV2 answers unpaid (resultStatus 6001, user cancelled)
 * unless a test's own call to setResultStatus says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/**
	 * Ignores orderInfo and showLoading, unlike the real payV2, which hands orderInfo to Alipay.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", resultStatus);
		return result;
	}

	/** for tests: the status the next payV2 calls answer */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}
}

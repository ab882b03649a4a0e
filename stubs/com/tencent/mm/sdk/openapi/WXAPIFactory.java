/*
 * Stand-in for the old WeChat SDK's WXAPIFactory. Its IWXAPI sees WeChat as installed only when the
 * package com.tencent.mm is, and hands a pay request on to nobody: WeChat would answer the host
 * app, which forwards msg.what 0, -1 or -2 to EvvoVex.getWxHandler().
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	/**
	 * Ignores appId, and registerApp ignores its own appId as well.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				// Any installed WeChat passes here, whereas the real check looks at WeChat's
				// version.
				return isWXAppInstalled();
			}

			@Override
			public boolean registerApp(String appId) {
				return isWXAppInstalled();
			}

			@Override
			public boolean sendReq(PayReq req) {
				return isWXAppInstalled();
			}
		};
	}
}

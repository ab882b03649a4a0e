/*
 * Stand-in for the old WeChat SDK's IWXAPI (package com.tencent.mm.sdk), which no registry here
 * serves. WeChat is another app on the device and is not rebuilt.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean registerApp(String appId);

	/**
	 * The real sendReq takes any BaseReq.
	 */
	boolean sendReq(PayReq req);
}

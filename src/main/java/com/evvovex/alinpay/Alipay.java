/*
 * Holds one constant: the sign_type pair, with RSA in quotes, as key=value text.
 */
package com.evvovex.alinpay;

public class Alipay {

	/**
	 * 订单信息最后的签名方式
	 */
	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}

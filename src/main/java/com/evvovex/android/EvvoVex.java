/*
 * Holds process-wide payment configuration in static fields: the server address and API version,
 * which callers can replace, fixed service method and channel names, one shared list of
 * payment-mode items, and the wxHandler and wxAppId values kept through their setters.
 */
package com.evvovex.android;

import android.os.Handler;

import com.evvovex.adapter.PayModeItem;

import java.util.ArrayList;
import java.util.List;

public class EvvoVex {
	public static String VERSION = "1.0";
	public static String SERVERURL = "https://soa.paygate.example/service/soa";
	public static final String TERMINALTYPE = "mobile";//请根据接入终端类型赋值
	/**
	 * A single list instance shared across the process, so any code that edits it changes what
	 * every reader sees.
	 */
	public static List<PayModeItem> PAY_MODE_LIST = new ArrayList<PayModeItem>();
	public static final String CASHIER_ORDER_GET = "cashier.order.get";
	public static final String COD_MERCHANT_ORDER_PRECREATE_ALIPAYURL = "cod.merchant.order.precreate.alipayurl";
	public static final String COD_MERCHANT_ORDER_PAY_PRECREATE = "cod.merchant.order.pay.precreate";
	public static final String PAY_REQUEST = "pay.request";
	public static final String PAY_CHECK = "pay.check";
	public static final String PAY_CASHIER_INFO = "pay.cashier.info";
	public static final String PAY_ORDER_INFO = "pay.order.info";
	public static final String CASHIER_PAY_REQUEST = "cashier.pay.request";
	public static final String POS_PAY_CHECK = "pos.pay.check";
	public static final String CASHIER_INFO_GET = "cashier.info.get";
	
	public static final String CHANNEL_ALIPAY = "alipay";
	public static final String CHANNEL_WXPAY = "wxpay";
	public static final String CHANNEL_BALANCE = "balance";
	public static final String ACCOUNT_NO_CASH = "10001";//现金账户
	
	public static final String BANK_PINGAN_QUICKPAY = "bank.pingan.quickpay";
	
	private static Handler wxHandler = null;
	public static Handler getWxHandler() {
		return wxHandler;
	}

	public static void setWxHandler(Handler wxHandler) {
		EvvoVex.wxHandler = wxHandler;
	}

	public static String getWxAppId() {
		return wxAppId;
	}

	public static void setWxAppId(String wxAppId) {
		EvvoVex.wxAppId = wxAppId;
	}

	private static String wxAppId = null;
	
	/**
	 * 设置服务地址, 缺少 service/soa 路径时自动补全
	 * @param url
	 */
	public static void setServerUrl(String url){
		// A url lacking "service/soa" gets it appended with exactly one slash: a base ending in
		// "/" gets "service/soa", one without gets "/service/soa", and one already containing it
		// anywhere is stored unchanged. A null url throws NullPointerException.
		if(url.lastIndexOf("service/soa") == -1 && url.endsWith("/")){
			url += "service/soa";
		}else if(url.lastIndexOf("service/soa") == -1 && !url.endsWith("/")){
			url += "/service/soa";
		}
		SERVERURL = url;
	}
	
	/**
	 * Stored as given, with no checking.
	 */
	public static void setApiVersion(String version){
		VERSION = version;
	}
}

/*
 * Entry point a host app calls to start a payment from a JSON payment token. createPayment checks
 * the activity and token, parses the token with fastjson and runs verifyPayInfo before anything
 * else, so a bad token fails with an exception on the caller's thread. With no options it opens
 * PaymentActivity for a result, passing the raw token; with options it hands the parsed token and
 * chosen channel to PayModel instead. The remaining constants name the request code, result keys
 * and values, and channel ids.
 */
package com.evvovex.android;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvovex.PaymentActivity;
import com.evvovex.android.model.PayModel;
import com.evvovex.util.StringUtil;

import java.util.Map;

public class Cashier {
	
	/** 启动收银台回调后标志 */
	public static final int REQUEST_CODE_PAYMENT = 1;

	/** 付款结果信息 */
	public static final String PAY_RESULT = "pay_result";// intent 参数名
	/** 付款结果信息 成功 */
	public static final String PAY_RESULT_SUCCESS = "00";// intent 参数值
	/** 付款结果信息 异常错误 */
	public static final String PAY_RESULT_ERROR = "01";// intent 参数值
	/** 付款结果信息 用户取消 */
	public static final String PAY_RESULT_CANCEL = "02";// intent 参数值
	/**付款第三方通道支付取资金错误 */
	public static final String ERROR_MSG = "error_msg";// intent 参数值

	
	/**支付渠道  支付宝支付*/
	public static final String PAY_CHANNEL_ALIPAY="alipay";
	/**支付渠道 微信支付*/
	public static final String PAY_CHANNEL_WXPAY="wxpay";
	
	/***
	 * 
	 * @param context android上下文环境
	 * @param payToken 支付令牌
	 * @throws Exception
	 */
	public static void createPayment(final Activity context,final String payToken)
			throws Exception{
		// Null options selects the full cashier screen rather than a direct channel launch.
		Cashier.createPayment(context,payToken, null);
	}
	
	/**
	 * 
	 * @param context android上下文环境
	 * @param payToken  支付令牌
	 * @param options 支付选项, 含channel时直接调起对应支付方式
	 * @throws Exception
	 */
	public static void createPayment(final Activity context,final String payToken,
			final Map<String, Object> options) throws Exception {
		if (context == null) {
			throw new Exception("当前活动的Activity不能为空");
		}

		if (StringUtil.isNull(payToken)) {
			throw new Exception("支付令牌不能为空");
		}
		JSONObject payInfo = null;
		try {
			// Any parse failure is rethrown as a format error, without the original exception
			// attached.
			payInfo = JSON.parseObject(payToken);
		} catch (Exception e) {
			throw new Exception("支付令牌数据格式错误");
		}
		// Validation runs before either branch, so a direct channel launch gets the same field
		// checks as the cashier screen.
		verifyPayInfo(payInfo);
		if(options == null){
			// Posting to the UI thread lets createPayment be called from a background thread; the
			// activity starts after createPayment returns, and its result reaches the caller's
			// onActivityResult under REQUEST_CODE_PAYMENT.
			context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(context, PaymentActivity.class);
					intent.putExtra("PAYCASHIER", payToken);
					intent.putExtra("PAY_MODEL", "01");
					context.startActivityForResult(intent,
							REQUEST_CODE_PAYMENT);
				}
			});
		}else{
			// A non-String channel value makes this cast throw ClassCastException.
			String channel = (String) options.get("channel");
			if(StringUtil.isNull(channel)){
				throw new Exception("支付方式channel值为空");
			}
			// Unlike the cashier path, this call runs on the caller's thread.
			PayModel.bulider().start(context, channel, payInfo);
		}
	}
	
	/***
	 * 对支付令牌信息字段合法性校验
	 * @param payInfo
	 * @throws Exception
	 */
	private static void verifyPayInfo(JSONObject payInfo)throws Exception {
		// Checks stop at the first failing field, so the exception names only that field; missing
		// fields carry code 0x003 and amount problems 0x004.
		if (StringUtil.isNull(payInfo.getString("app_id"))) {
			throw new Exception("0x003,平台分配的应用ID为空");
		}
		if (StringUtil.isNull(payInfo.getString("order_no"))) {
			throw new Exception("0x003,云账户订单号为空");
		}
		if (StringUtil.isNull(payInfo.getString("pay_amount"))) {
			throw new Exception("0x003,订单金额为空");
		}
		Long payAmount = 0L;
		try {
			// The amount must be a whole-number string: "100" passes, "12.50" fails parsing with
			// 0x004, and "0" or "-5" parse but fail the positive check below.
			payAmount = Long.valueOf(payInfo.getString("pay_amount"));
		} catch(Exception e){
			throw new Exception("0x004,订单金额格式错误");
		}
		if (payAmount <= 0) {
			throw new Exception("0x004,订单金额必须大于零");
		}
		if (StringUtil.isNull(payInfo.getString("token"))) {
			throw new Exception("0x003,支付令牌为空");
		}
		if (StringUtil.isNull(payInfo.getString("sign_key"))) {
			throw new Exception("0x003,签名key为空");
		}
		if (StringUtil.isNull(payInfo.getString("encrypt_key"))) {
			throw new Exception("0x003,加密key为空");
		}
	}
	
	
}

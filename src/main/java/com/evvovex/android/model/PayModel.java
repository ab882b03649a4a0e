/*
 * Runs one payment for a host Context through a server cashier and an external payment app, then
 * reports the outcome by calling the host's onActivityResult through reflection. start checks that
 * the wallet app is installed, cashier.info.get supplies the matching channel's pay_auth_no, and
 * cashier.pay.request returns either a QR-code URL opened in a viewer or SDK data handed to the
 * Alipay PayTask or the WeChat PayReq. Success or pending results, and a return to any Activity
 * after the QR flow, start a timer that polls cashier.order.get up to five times in all. The
 * SOAClient built for the first request is reused by the later ones, and order state lives in
 * fields, so one instance serves one payment.
 */
package com.evvovex.android.model;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evvovex.alinpay.Alipay;
import com.evvovex.alinpay.PayResult;
import com.evvovex.android.Cashier;
import com.evvovex.android.EvvoVex;
import com.evvovex.remoting.Remoting;
import com.evvovex.remoting.SOAClient;
import com.evvovex.timer.QSTimer;
import com.evvovex.util.ActivityUtil;
import com.evvovex.util.StringUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Remoting responses, timer timeouts and app-wide Activity lifecycle events all feed the same
 * payment state kept in the fields below.
 */
public class PayModel implements Remoting.OnActionListener,QSTimer.OnTimeoutListener,Application.ActivityLifecycleCallbacks {
	/**
	 * Posted by the Alipay worker thread to alipayHandler; SDK_CHECK_FLAG only shows a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private Context _context;
	private String _channel;
	private JSONObject _payInfo;
	/**
	 * Created in doPayCheck's predecessor doPayCashierInfo and reused by doPay and doPayCheck, so
	 * those two must run after it.
	 */
	private SOAClient client;
	/**
	 * Bound to the looper of the thread that builds this object; all three result methods post
	 * their delivery here.
	 */
	private Handler mHandler = new Handler();
	private IWXAPI wxApi;
	/**
	 * Counts order queries across every timer restart and is never reset, so one instance gets
	 * five queries in total.
	 */
	private int PAY_QUERY_COUNT = 0;
	/**
	 * Set once the QR viewer is launched; onActivityResumed starts polling only when it is true.
	 */
	private boolean qr_code_start = false;
	protected PayModel() {}
	
	public static PayModel bulider() {
		return new PayModel();		
	}
	
	/**
	 * _context must be an Activity, because PayTask and doTimeout cast it. Channels other than
	 * alipay and wxpay skip the install checks and go straight to the cashier request.
	 */
	public void start(Context context,String channel,JSONObject payInfo) {
		_context = context;
		_channel = channel;
		_payInfo = payInfo;
		if("alipay".equalsIgnoreCase(_channel)) {
			//判断是否安装支付宝
			if(!checkAliPayInstalled(context)) {
				doCancel("请先安装支付宝");
				return;
			}
		}else if("wxpay".equalsIgnoreCase(_channel)) {
			//判断是否安装微信
			wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), null);
			if(!wxApi.isWXAppInstalled()) {
				doCancel("请先安装微信");
				return;
			}
			if(!wxApi.isWXAppSupportAPI()) {
				doCancel("当前微信版本不支持支付功能");
				return;
			}
		}
		doPayCashierInfo();
		
	}
	
	/***
	 * 判断是否安装支付宝
	 * @param context
	 * @return true 为已安装
	 */
	private boolean checkAliPayInstalled(Context context) {
		// Any installed activity handling the alipays scheme counts as installed; with none,
		// resolveActivity returns null.
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		return componentName != null;
	}

	/**
	 * 获取可用的支付方式
	 */
	private void doPayCashierInfo() {
		// A fresh client is built from payInfo's app_id, sign_key and token, so those keys must be
		// present before start.
		client = new SOAClient();
		client.setServerUrl(EvvoVex.SERVERURL);
		client.setAppId(_payInfo.getString("app_id"));
		client.setMd5Key(_payInfo.getString("sign_key"));
		client.setVersion(EvvoVex.VERSION);
		client.setToken(_payInfo.getString("token"));

		JSONObject param = new JSONObject();
		param.put("order_no", _payInfo.getString("order_no"));
		param.put("token", _payInfo.getString("token"));
		param.put("terminal_type", "mobile");
		// Model and brand are concatenated with no separator.
		param.put("terminal_info", Build.MODEL + Build.BRAND);
		Remoting remoting = new Remoting(_context,"cashier.info.get", client);
		remoting.setOnActionListener(this);
		remoting.setShowProgress(false);
		remoting.doRequest("cashier.info.get", param);
	}
	
	/**
	 * The reply is handled by the cashier.order.get branch of onActionCompleted.
	 */
	private void doPayCheck() {
		JSONObject param = new JSONObject();
		param.put("order_no", _payInfo.getString("order_no"));
		Remoting remoting = new Remoting(_context, "cashier.order.get", client);
		remoting.setOnActionListener(this);
		remoting.setShowProgress(false);
		remoting.doRequest("cashier.order.get", param);
	}
	
	private void doPay(JSONObject pay_mode) {
		JSONObject param = new JSONObject();
		param.put("order_no", _payInfo.getString("order_no"));
		// The same long amount is sent again inside pay_mode as that channel's amount.
		param.put("pay_amount", _payInfo.getLong("pay_amount"));
		param.put("token", _payInfo.getString("token"));
		param.put("pay_mode", pay_mode);
		param.put("terminal_type", "mobile");
		param.put("terminal_info", Build.MODEL + Build.BRAND);
		param.put("terminal_ip", ActivityUtil.getHostIP());
		Remoting remoting = new Remoting(_context, "cashier.pay.request", client);
		remoting.setOnActionListener(this);
		remoting.setShowProgress(false);
		remoting.doRequest("cashier.pay.request", param);
	}

	@Override
	public void onActionCompleted(JSONObject reVal, String actionName) {
		//服务端成功响应
		try{
			// Every response carries a result object; a missing one or any missing field throws
			// and ends as a cancel below.
			JSONObject result = reVal.getJSONObject("result");
			if("cashier.info.get".equals(actionName)){
				// Rejects only when the local amount is larger: local 1000 against server 990 is
				// an error, while 990 against 1000 proceeds.
				if(_payInfo.getLong("pay_amount") > result.getLong("pay_amount")) {
					doError("订单支付金额不一致");
					return;
				}
				boolean hasPayMode = false;
				JSONObject pay_mode = new JSONObject();
				JSONArray channels = result.getJSONArray("channels");
				// The first channel matching ignoring case wins, and pay_mode is keyed by _channel
				// as the caller gave it, e.g. {"alipay":{"amount":1000,"pay_auth_no":...}}.
				for(int i = 0,j = channels.size();i < j;i++) {
					JSONObject _ch = channels.getJSONObject(i);
					String channel = _ch.getString("channel");
					if(channel.equalsIgnoreCase(_channel)) {
						String pay_auth_no = _ch.getString("pay_auth_no");
						JSONObject d = new JSONObject();
						d.put("amount",_payInfo.getLong("pay_amount"));
						d.put("pay_auth_no", pay_auth_no);
						pay_mode.put(_channel,d);
						hasPayMode = true;
						break;
					}
				}
				if(!hasPayMode) {
					doError("不支持该支付方式");
					return;
				}
				
				doPay(pay_mode);
			}else if("cashier.pay.request".equals(actionName)){
				JSONObject action = result.getJSONObject("action");
				String type = action.getString("type");
				if("qr_code".equals(type)){
					final Uri uri = Uri.parse(action.getString("url"));					
					Intent intent = new Intent(Intent.ACTION_VIEW);	
					intent.setData(uri);
					_context.startActivity(intent);
					// 注册Application.ActivityLifecycleCallbacks
					registerActivityLifecycleCallbacks();
					qr_code_start = true;
				}else {
					// A succeed result here finishes at once with no SDK call and no order query.
					String pay_result = result.getString("pay_result");
					
					if("succeed".equals(pay_result)){
						doSucceed();
					}else{
						JSONObject payData =  action.getJSONObject("data");
						String action_type = payData.getString("type");
						if("alipay".equals(action_type)){
							final JSONObject action_data = payData.getJSONObject("data");
							String sign = URLEncoder.encode(action_data.getString("sign"),"UTF-8");							
							String orderInfo = action_data.getString("orderInfo");
							// The sign is URL-encoded as UTF-8, wrapped in quotes and joined as
							// orderInfo&sign="..."&<sign type from Alipay.getSignType()>.
							final String payInfo = orderInfo + "&sign=" + "\"" + sign + "\"" + "&" + Alipay.getSignType();
							// payV2 blocks, so it runs on a worker thread and hands its result map
							// back to alipayHandler.
							new Thread(new Runnable() {
								@Override
								public void run() {
									PayTask alipay = new PayTask((Activity) _context);
									Map<String, String> result = alipay
											.payV2(payInfo, true);
									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									alipayHandler.sendMessage(msg);
								}
							}).start();
						}else if("weixin_pay".equals(action_type)){
							final JSONObject action_data = payData.getJSONObject("data");
							// The app id and wxHandler are stored on EvvoVex so code outside this
							// class can route the WeChat response to wxHandler; registerApp must
							// happen before sendReq.
							EvvoVex.setWxAppId(action_data.getString("appid"));
							EvvoVex.setWxHandler(wxHandler);
							wxApi.registerApp(EvvoVex.getWxAppId());
							new Thread(new Runnable() {							
								@Override
								public void run() {
									PayReq req = new PayReq();
									req.appId = action_data.getString("appid");
									req.partnerId = action_data.getString("partnerId");
									req.prepayId = action_data.getString("prepayId");
									req.packageValue = action_data.getString("package");
									req.nonceStr = action_data.getString("nonce_str");
									req.timeStamp = action_data.getString("timeStamp");
									// The sign is upper-cased before it is sent.
									req.sign = action_data.getString("sign").toUpperCase();
									wxApi.sendReq(req);									
								}
							}).start();
						}						
					}
				}
			}else if("cashier.order.get".equals(actionName)){
				// succeed and failed end the payment; any other value restarts the timer, and that
				// query counts toward the limit in doTimeout.
				String pay_result = result.getString("pay_result");
				if("succeed".equals(pay_result)){
					doSucceed();
				}else if("failed".equals(pay_result)){
					doError("支付失败");
				}else {
					//查询订单	
					qsTimer.start();
				}
			}
			
			

		}catch(Exception e){
			// Any exception, including a failed cast or missing field, ends the payment as a
			// cancel carrying the exception message.
			doCancel(e.getMessage());
		}
	}
	
	@Override
	public void onActionFailed(JSONObject errorVal, String actionName) {
		// A failed order query is retried through the timer and counts toward the five queries;
		// other failed actions end as errors with the server's message.
		if(!StringUtil.isNull(errorVal)) {
			if("cashier.order.get".equals(actionName)) {
				//查询订单
				qsTimer.start();
			}else {
				doError(errorVal.getString("message"));
			}
		}
		
	}
	
	/**
	 * Both accepted Alipay statuses lead to polling rather than to immediate success, so the
	 * server's order status has the last word.
	 */
	private Handler alipayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				// 支付宝返回此次支付结果
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					//查询订单
					startQueryPay();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						//查询订单
						startQueryPay();
					} else {
						// 其他值就可以判断为支付宝支付失败
						doError("支付宝支付失败");
					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(_context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};
	
	/**
	 * Messages arrive from outside through EvvoVex; codes other than 0, -1 and -2 are ignored.
	 */
	private Handler wxHandler = new Handler() {
		public void handleMessage(Message msg) {
			//0 支付成功，-1 支付失败，-2 用户取消
			switch(msg.what) {
				case 0:
					//查询订单
					startQueryPay();
					break;
				case -2:
					doCancel("微信支付被取消");
					break;
				case -1:
					// Detail text is appended after a full-width comma only when msg.obj is
					// present.
					doError("微信支付失败" + (StringUtil.isNull(msg.obj) ? "" : "，" + msg.obj));
					break;
			}
		};
	};
	
	
	/**
	 * Unregistering first keeps later resumes from restarting polling; the result goes out after a
	 * 10 ms post on mHandler instead of inline.
	 */
	private void doSucceed(){
		unregisterActivityLifecycleCallbacks();
		mHandler.postDelayed( new Runnable() {  
		    @Override  
		    public void run() {
		    	Intent data = new Intent();
		    	// Result codes: "00" success, "01" error with error_msg, "02" cancel with
		    	// error_msg; all use REQUEST_CODE_PAYMENT and RESULT_OK.
		    	data.putExtra("pay_result", "00");

				onActivityResult(_context, Cashier.REQUEST_CODE_PAYMENT, Activity.RESULT_OK,data);
		    } }, 10); 

	}
	
	/**
	 * Same delivery as doSucceed with code 01 and the message.
	 */
	private void doError(String message){
		unregisterActivityLifecycleCallbacks();
		mHandler.postDelayed( new Runnable() {  
		    @Override  
		    public void run() {
		    	Intent data = new Intent();
		    	data.putExtra("pay_result", "01");
		    	data.putExtra("error_msg", message);

				onActivityResult(_context, Cashier.REQUEST_CODE_PAYMENT, Activity.RESULT_OK,data);
		    } }, 10); 
	}
	
	/**
	 * Also used before any request is made, when the wallet app is missing or too old.
	 */
	private void doCancel(String message) {
		unregisterActivityLifecycleCallbacks();
		mHandler.postDelayed( new Runnable() {  
		    @Override  
		    public void run() {
		    	Intent data = new Intent();
		    	data.putExtra("pay_result", "02");
		    	data.putExtra("error_msg", message);      

				onActivityResult(_context, Cashier.REQUEST_CODE_PAYMENT, Activity.RESULT_OK,data);
		    } }, 10); 
	}
 
	// 通过反射调用调用方Activity的onActivityResult回传支付结果
	private void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		try {
			// The walk starts at the runtime class and rethrows NoSuchMethodException once
			// Object's superclass, null, is reached.
			Class clazz = context.getClass();
			// The nearest onActivityResult up the class chain is called, so an inherited one counts
			// too; any failure is only printed, and the caller gets no result.
			Method method = null;
			while(method == null) {
				try {
					method = clazz.getDeclaredMethod("onActivityResult", int.class,int.class,Intent.class);
				}catch(NoSuchMethodException e) {
					if(clazz.getSuperclass() == null)
						throw e;
					clazz = clazz.getSuperclass();
				}
			}
			// Needed because Activity declares onActivityResult as protected.
			method.setAccessible(true);
			method.invoke(context, requestCode, resultCode, data);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
    /**
     * Stays null until startQueryPay, and onActivityResumed treats null as polling not yet
     * started.
     */
    private QSTimer qsTimer = null;
    
    private void startQueryPay(){
    	// The first order query happens on the first timeout, not immediately.
    	qsTimer = new QSTimer(3000);
    	qsTimer.setOnTimeoutListener(this);
    	qsTimer.start();
    }

	@Override
	public void doTimeout() {
		// Stopped at once, so each timer fires once until something calls start again.
		qsTimer.stop();
		// Each timeout fires once and is restarted only by a pending or failed order query; queries
		// stop when the host Activity is finishing, and after the fifth query the payment ends as
		// an error.
		if(_context == null || ((Activity)_context).isFinishing())
			return;
		// On the sixth timeout the count reaches 6, no query is made and the payment ends as an
		// error.
		PAY_QUERY_COUNT++;
		if(PAY_QUERY_COUNT <= 5)
			doPayCheck();
		else
			doError("支付结果获取失败，请查看支付宝或微信账单确认");

	}
	
	private void registerActivityLifecycleCallbacks() {
		if(_context != null) {
			// Registering on the Application makes resumes of any Activity in the app reach this
			// object.
			Application application = (Application)_context.getApplicationContext();
			application.registerActivityLifecycleCallbacks(this);
		}
	}
	
	private void unregisterActivityLifecycleCallbacks() {
		if(_context != null) {
			Application application = (Application)_context.getApplicationContext();
			application.unregisterActivityLifecycleCallbacks(this);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// The first resume of any Activity unregisters, so this runs once per registration.
		unregisterActivityLifecycleCallbacks();
		if(qr_code_start && qsTimer == null) {
			//查询订单，仅启动一次
			startQueryPay();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}

}

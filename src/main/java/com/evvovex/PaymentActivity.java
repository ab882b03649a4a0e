/*
 * Runs a checkout screen: it reads order data from the launching intent in one of two modes ("00"
 * carries a serialized Cashier, "01" a raw JSON string), validates it, and then asks the server
 * for order and cashier details through Remoting. Every server reply comes back to
 * onActionCompleted or onActionFailed, keyed by action name. The cashier reply fills the static
 * EvvoVex.PAY_MODE_LIST, which the picker activity and this screen share to know which accounts,
 * wallets or cards are checked. The pay button turns the checked items into a pay_mode split and
 * sends a pay request, whose reply hands off to Alipay, WeChat or an external QR page. After that
 * hand-off, a QSTimer drives repeated status checks until a final status or the query limit, and
 * the outcome goes back to the caller in a pay_result extra.
 */
package com.evvovex;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evvovex.adapter.PayModeItem;
import com.evvovex.alinpay.Alipay;
import com.evvovex.alinpay.PayResult;
import com.evvovex.android.EvvoVex;
import com.evvovex.bean.Cashier;
import com.evvovex.comm.MResource;
import com.evvovex.fragment.BaseActivity;
import com.evvovex.fragment.BaseStyle;
import com.evvovex.password.GridPasswordView;
import com.evvovex.password.TPasswordPopupUtil;
import com.evvovex.remoting.Remoting;
import com.evvovex.remoting.SOAClient;
import com.evvovex.timer.QSTimer;
import com.evvovex.util.ActivityUtil;
import com.evvovex.util.DESUtil;
import com.evvovex.util.StringUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for Remoting replies, view clicks, title-bar buttons and timer ticks,
 * so every asynchronous step returns to this one instance and its fields.
 */
public class PaymentActivity extends BaseActivity implements
		Remoting.OnActionListener, View.OnClickListener, BaseStyle.OnBtnActionListener,
		QSTimer.OnTimeoutListener {

	/**
	 * Set only in mode "00" and left null in mode "01", which is why the app id and the member_id
	 * fields branch on the mode.
	 */
	private Cashier payCashier = null;

	private BaseStyle baseStyle = null;

	private RelativeLayout com_evvovex_pay_mode = null;

	private RelativeLayout confirm_r = null;
	private ImageView confirm_r_img = null;
	/**
	 * Request code for PayModeActivity; onActivityResult matches it to refresh the selected-mode
	 * label.
	 */
	private final int r_s_code = 0x4003;

	private TextView orderName = null;
	private TextView orderAmount = null;
	private TextView payModeName = null;
	private TextView orderReceiving = null;

	private RelativeLayout startButton = null;
	private SOAClient client = null;
	/**
	 * Parsed order data holding order_no, token, sign_key and encrypt_key, plus amount in mode
	 * "00" or pay_amount in mode "01".
	 */
	private JSONObject _payInfo = null;

	private QSTimer qsTimer = null;

	/**
	 * Filled from a pay request reply that has not yet succeeded, and sent back by the mode "00"
	 * status check.
	 */
	private String PAY_REQUEST_NO = null;

	/**
	 * Built by onClick and read later by doPay after password entry, so doPay relies on a click
	 * having built it first.
	 */
	private JSONObject pay_mode = null; // 支付方式

	/**
	 * Either "00" or "01"; the value picks the service names and the amount field name used
	 * throughout.
	 */
	private String PAY_MODEL = "00";

	private IWXAPI wxApi;

	/**
	 * Main-thread handler used to defer work until the current callback or lifecycle method has
	 * returned.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set once a QR page has been opened outside the app; onResume then starts status polling when
	 * the user comes back.
	 */
	private boolean qr_code_start = false;

	/**
	 * Counts timer ticks for this screen; nothing in this class resets it, so the limit of 20
	 * covers every polling run of one instance.
	 */
	private int PAY_QUERY_COUNT = 0;

	private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// When the launch carries the brought-to-front flag, this instance closes at once, with no
		// setup and no result set.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			mContext = this;

			baseStyle = this.customStyle(
					MResource.getIdByName(this, "layout",
							"com_evvovex_pay_main"), "安全支付", true);
			baseStyle.setOnBtnActionListener(this);

			// 设置微信支付结果的回调Handler
			EvvoVex.setWxHandler(wxHandler);

			// The static list may still hold items from an earlier checkout, so it is emptied here
			// and refilled from the cashier info reply.
			EvvoVex.PAY_MODE_LIST.clear();

			com_evvovex_pay_mode = (RelativeLayout) this
					.findViewById(MResource.getIdByName(this, "id",
							"com_evvovex_pay_mode"));
			com_evvovex_pay_mode.setOnClickListener(this);

			orderName = (TextView) this.findViewById(MResource.getIdByName(
					this, "id", "com_evvovex_main_pay_orderName"));
			orderAmount = (TextView) this.findViewById(MResource.getIdByName(
					this, "id", "com_evvovex_main_pay_orderAmount"));
			payModeName = (TextView) this.findViewById(MResource.getIdByName(
					this, "id", "com_evvovex_main_pay_orderPayMode"));
			orderReceiving = (TextView) this.findViewById(MResource
					.getIdByName(this, "id",
							"com_evvovex_main_pay_orderReceiving"));

			confirm_r = (RelativeLayout) this.findViewById(MResource
					.getIdByName(this, "id", "com_evvovex_pay_confirm_r"));
			confirm_r_img = (ImageView) this.findViewById(MResource
					.getIdByName(this, "id", "com_evvovex_pay_confirm_r_img"));

			Bundle bundle = getIntent().getExtras();
			// A missing or empty PAY_MODEL falls back to mode "00".
			PAY_MODEL = bundle.getString("PAY_MODEL");
			if (StringUtil.isNull(PAY_MODEL)) {
				PAY_MODEL = "00";
			}

			// Mode "00" expects a Cashier whose getPayInfo is JSON; mode "01" expects the JSON
			// string itself under the same PAYCASHIER key.
			if ("00".equals(PAY_MODEL)) {
				payCashier = (Cashier) bundle.getSerializable("PAYCASHIER");
				if (payCashier == null) {
					// doError only posts the result, so the return is needed to keep the rest of
					// onCreate from running against missing data.
					this.doError("0x001，支付信息为空。");
					return;
				}

				String payInfo = payCashier.getPayInfo();
				try {
					_payInfo = JSON.parseObject(payInfo);
				} catch (Exception e) {
					this.doError("0x002，支付信息格式错误。");
					return;
				}
			} else if ("01".equals(PAY_MODEL)) {
				try {
					String payInfo = bundle.getString("PAYCASHIER");
					_payInfo = JSON.parseObject(payInfo);
				} catch (Exception e) {
					this.doError("0x002，支付信息格式错误。");
					return;
				}
			}

			// verifyPayInfo throws with a coded message, which becomes the error_msg returned to
			// the caller.
			try {
				this.verifyPayInfo(_payInfo);
			} catch (Exception e) {
				this.doError(e.getMessage());
				return;
			}

			startButton = (RelativeLayout) this.findViewById(MResource
					.getIdByName(this, "id", "com_evvovex_start_pay"));
			startButton.setOnClickListener(this);

			wxApi = WXAPIFactory.createWXAPI(this.getApplicationContext(),
					null);

			// One client is shared by every request: the app id comes from the Cashier in mode
			// "00" or from app_id in mode "01", while sign_key and token always come from
			// _payInfo.
			client = new SOAClient();
			client.setServerUrl(EvvoVex.SERVERURL);
			client.setAppId(payCashier == null ? _payInfo
							.getString("app_id") : payCashier.getAppId());
			client.setMd5Key(_payInfo.getString("sign_key"));
			client.setVersion(EvvoVex.VERSION);
			client.setToken(_payInfo.getString("token"));

			// The first request is posted 10 ms later so it runs after onCreate returns; mode "00"
			// starts with pay.order.info, which chains to cashier info, while mode "01" asks for
			// cashier info directly.
			if ("00".equals(PAY_MODEL)) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doPayOrderInfo();
					}
				}, 10);
			} else if ("01".equals(PAY_MODEL)) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doPayCashierInfo();
					}
				}, 10);
			}

		}
	}

	/**
	 * Failure is reported through the extras, not the result code: the caller always gets
	 * RESULT_OK, with pay_result "01" and the message; posting lets this be called from inside
	 * onCreate.
	 */
	private void doError(final String message) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				data.putExtra("pay_result", "01");
				data.putExtra("error_msg", message);
				setResult(RESULT_OK, data);
				finish();
			}
		}, 10);
	}

	/**
	 * Success is RESULT_OK with pay_result "00", posted so the current callback finishes before
	 * the activity ends.
	 */
	private void doSucceed() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				data.putExtra("pay_result", "00");
				setResult(RESULT_OK, data);
				finish();
			}
		}, 10);
	}

	/**
	 * Asks for the channels, balance accounts, bound cards and last payment; mode "00" also sends
	 * the member and amount, while mode "01" sends only order, token and terminal data.
	 */
	private void doPayCashierInfo() {
		if ("00".equals(PAY_MODEL)) {
			JSONObject param = new JSONObject();
			param.put("member_id", payCashier.getMemberId());
			param.put("order_no", _payInfo.getString("order_no"));
			param.put("amount", _payInfo.getString("amount"));
			param.put("token", _payInfo.getString("token"));
			param.put("terminal_type", "mobile");
			// Model and brand are joined with no separator.
			param.put("terminal_info", Build.MODEL + Build.BRAND);

			Remoting remoting = new Remoting(this, "pay.cashier.info", client);
			remoting.setOnActionListener(this);
			remoting.doRequest("pay.cashier.info", param);
		} else if ("01".equals(PAY_MODEL)) {
			JSONObject param = new JSONObject();
			param.put("order_no", _payInfo.getString("order_no"));
			param.put("token", _payInfo.getString("token"));
			param.put("terminal_type", "mobile");
			param.put("terminal_info", Build.MODEL + Build.BRAND);

			Remoting remoting = new Remoting(this, "cashier.info.get", client);
			remoting.setOnActionListener(this);
			remoting.doRequest("cashier.info.get", param);
		}
	}

	/**
	 * Used only in mode "00", since it reads the Cashier member id; its reply checks the unpaid
	 * amount before cashier info is loaded.
	 */
	private void doPayOrderInfo() {
		JSONObject param = new JSONObject();
		param.put("member_id", payCashier.getMemberId());
		param.put("order_no", _payInfo.getString("order_no"));

		Remoting remoting = new Remoting(this, "pay.order.info", client);
		remoting.setOnActionListener(this);
		remoting.doRequest("pay.order.info", param);
	}

	/**
	 * Status query repeated on each timer tick, so the progress indicator is turned off; mode "00"
	 * needs PAY_REQUEST_NO, while mode "01" queries by order number only.
	 */
	private void doPayCheck() {
		if ("00".equals(PAY_MODEL)) {
			JSONObject param = new JSONObject();
			param.put("member_id", payCashier.getMemberId());
			param.put("order_no", _payInfo.getString("order_no"));
			param.put("pay_request_no", PAY_REQUEST_NO);

			Remoting remoting = new Remoting(this, "pay.check", client);
			remoting.setOnActionListener(this);
			remoting.setShowProgress(false);
			remoting.doRequest("pay.check", param);
		} else if ("01".equals(PAY_MODEL)) {
			JSONObject param = new JSONObject();
			param.put("order_no", _payInfo.getString("order_no"));

			Remoting remoting = new Remoting(this, "cashier.order.get", client);
			remoting.setOnActionListener(this);
			remoting.setShowProgress(false);
			remoting.doRequest("cashier.order.get", param);
		}

	}

	/**
	 * Sends the pay request when a balance share needs the password, which is 3DES-encrypted with
	 * encrypt_key; any exception here ends the whole activity with a "0x999," message.
	 */
	private void doPay(String password) {
		try {
			JSONObject param = new JSONObject();
			if ("00".equals(PAY_MODEL)) {
				param.put("member_id", payCashier.getMemberId());
			}
			param.put("order_no", _payInfo.getString("order_no"));
			// Mode "00" names the field amount and mode "01" names it pay_amount, matching the two
			// request services.
			param.put("00".equals(PAY_MODEL) ? "amount" : "pay_amount", this.getAmount());
			param.put("token", _payInfo.getString("token"));
			param.put("pay_mode", pay_mode);
			param.put("terminal_type", "mobile");
			param.put("terminal_info", Build.MODEL + Build.BRAND);
			param.put("password",
					DESUtil.Encrypt3DES(password, _payInfo.getString("encrypt_key")));

			String service = "00".equals(PAY_MODEL) ? "pay.request" : "cashier.pay.request";
			Remoting remoting = new Remoting(this, service, client);
			remoting.setOnActionListener(this);
			remoting.doRequest(service, param);

		} catch (Exception e) {
			this.doError("0x999," + e.getMessage());
			return;
		}
	}

	@Override
	public void onClick(View v) {

		// The amount is passed as a string so the picker can show it next to the accounts.
		if (v.getId() == MResource.getIdByName(this, "id",
				"com_evvovex_pay_mode")) {
			Bundle bundle = new Bundle();
			bundle.putString("amount", this.getAmount().toString());
			this.toActivityForResult(PayModeActivity.class, bundle, r_s_code);
		} else if (v.getId() == MResource.getIdByName(this, "id",
				"com_evvovex_start_pay")) {
			// With nothing checked, the pay button opens the picker instead of paying.
			List<PayModeItem> selectedItems = getSelectedItems();
			if (selectedItems == null || selectedItems.isEmpty()) {
				Bundle bundle = new Bundle();
				bundle.putString("amount", this.getAmount().toString());
				this.toActivityForResult(PayModeActivity.class, bundle,
						r_s_code);
			} else {
				Long payAmount = this.getAmount();

				pay_mode = new JSONObject();

				try {

					// Balance accounts are drained in selection order, each taking the smaller of
					// its available amount and what remains; for example, with an amount of 1000
					// and accounts of 600 and 700, the shares are 600 and 400.
					JSONArray ps = new JSONArray();

					// An account reached after the remainder hits zero is still added, with an
					// amount of 0.
					Long remainAmount = payAmount;
					for (int i = 0; i < selectedItems.size(); i++) {
						PayModeItem item = selectedItems.get(i);
						if ("balance".equals(item.getChannel())) {
							JSONObject d = new JSONObject();
							Long am = item.getAmount();
							if (remainAmount >= am) {
								d.put("amount", am);
								remainAmount = remainAmount - am;
							} else {
								d.put("amount", remainAmount);
								remainAmount = 0L;
							}
							d.put("account_type", item.getAccountType());
							ps.add(d);
						}
					}

					// Sums the balance shares; the balance entry is only put into pay_mode when
					// this sum is positive.
					Long bAmount = 0L;
					if (ps.size() > 0) {
						for (int i = 0; i < ps.size(); i++) {
							bAmount += ps.getJSONObject(i).getLong("amount");
						}
					}

					if (bAmount > 0) {
						pay_mode.put("balance", ps);
					}

					// What balance does not cover; in the example above it is 1000 - 1000 = 0, and
					// with only the 600 account it would be 400.
					Long diff = payAmount - bAmount;

					// The first alipay or wxpay item in selection order takes the whole remainder,
					// even when that is 0, and the break leaves at most one wallet channel; bank
					// card items are never put into pay_mode here.
					for (int i = 0; i < selectedItems.size(); i++) {
						PayModeItem item = selectedItems.get(i);
						if ("alipay".equals(item.getChannel())) {
							JSONObject d = new JSONObject();
							d.put("amount", diff);
							d.put("pay_auth_no", item.getPayAuthNo());
							pay_mode.put("alipay", d);
							diff = 0L;
							break;
						} else if ("wxpay".equals(item.getChannel())) {
							JSONObject d = new JSONObject();
							d.put("amount", diff);
							d.put("pay_auth_no", item.getPayAuthNo());
							pay_mode.put("wxpay", d);
							diff = 0L;
							break;
						}

					}

					// A positive remainder means balance fell short and no wallet was chosen, so
					// the picker is opened again and nothing is sent.
					if (diff > 0L) {
						this.showMsg("现有金额不足以支付！");
						Bundle bundle = new Bundle();
						bundle.putString("amount", this.getAmount().toString());
						this.toActivityForResult(PayModeActivity.class, bundle,
								r_s_code);
						return;
					}
				} catch (Exception e) {
					this.showMsg(e.getMessage());
					return;
				}

				// A missing Alipay app or an unusable WeChat app stops the payment with a toast
				// before any request is made.
				if (pay_mode.containsKey("alipay") && (!checkAliPayInstalled(this))) {
					Toast.makeText(PaymentActivity.this, "请先安装支付宝", Toast.LENGTH_LONG).show();
				} else {
					if (pay_mode.containsKey("wxpay")) {
						if (!wxApi.isWXAppInstalled()) {
							Toast.makeText(PaymentActivity.this, "请先安装微信",
									Toast.LENGTH_LONG).show();
							return;
						}
						if (!wxApi.isWXAppSupportAPI()) {
							Toast.makeText(PaymentActivity.this,
									"当前微信版本不支持支付功能", Toast.LENGTH_LONG)
									.show();
							return;
						}
					}

					// Any balance share needs the password popup; its callback posts with no delay
					// so the popup hides first, and then doPay uses the pay_mode built above.
					if (pay_mode.containsKey("balance")) {
						TPasswordPopupUtil.show(this,
								new GridPasswordView.OnPayListener() {

									@Override
									public void onSurePay(final String password) {
										mHandler.postDelayed(new Runnable() {
											public void run() {
												TPasswordPopupUtil.hide();
												doPay(password);
											}
										}, 0);
									}
								});
					} else {
						// With no balance share, no password is asked and the request goes out
						// directly; only mode "01" adds terminal_ip.
						if ("00".equals(PAY_MODEL)) {
							JSONObject param = new JSONObject();
							param.put("member_id", payCashier.getMemberId());
							param.put("order_no", _payInfo.getString("order_no"));
							param.put("amount", this.getAmount());
							param.put("token", _payInfo.getString("token"));
							param.put("pay_mode", pay_mode);
							param.put("terminal_type", "mobile");
							param.put("terminal_info", Build.MODEL + Build.BRAND);

							Remoting remoting = new Remoting(this, "pay.request", client);
							remoting.setOnActionListener(this);
							remoting.doRequest("pay.request", param);
						} else if ("01".equals(PAY_MODEL)) {
							JSONObject param = new JSONObject();
							param.put("order_no", _payInfo.getString("order_no"));
							param.put("pay_amount", this.getAmount());
							param.put("token", _payInfo.getString("token"));
							param.put("pay_mode", pay_mode);
							param.put("terminal_type", "mobile");
							param.put("terminal_info", Build.MODEL + Build.BRAND);
							param.put("terminal_ip", ActivityUtil.getHostIP());

							Remoting remoting = new Remoting(this, "cashier.pay.request", client);
							remoting.setOnActionListener(this);
							remoting.doRequest("cashier.pay.request", param);
						}
					}
				}
			}
		}
	}

	/**
	 * Reports whether any installed activity resolves the alipays scheme URI, which is taken as
	 * Alipay being installed.
	 */
	public static boolean checkAliPayInstalled(Context context) {
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context
				.getPackageManager());
		return componentName != null;
	}

	/**
	 * Dispatches on the action name given to each Remoting request, so service names here must
	 * match the ones used when sending.
	 */
	@Override
	public void onActionCompleted(JSONObject reVal, String actionName) {
		if ("pay.request".equals(actionName)
				|| "cashier.pay.request".equals(actionName)) {
			JSONObject result = reVal.getJSONObject("result");
			JSONObject action = result.getJSONObject("action");
			String type = action.getString("type");
			// A qr_code action opens the URL in an outside viewer and sets the flag so that
			// polling starts in onResume once the user returns, not now.
			if ("qr_code".equals(type)) {
				try {
					Uri uri = Uri.parse(action.getString("url"));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);

					qr_code_start = true;
				} catch (Exception e) {
					this.showMsg(e.getMessage());
				}
			} else {
				String pay_result = result.getString("pay_result");
				// An immediate succeed ends the screen; otherwise the request number is kept for
				// status checks and the SDK named by action.data.type is launched.
				if ("succeed".equals(pay_result)) {
					doSucceed();
				} else { // 请求成功
					PAY_REQUEST_NO = result.getString("pay_request_no");

					JSONObject payData = action.getJSONObject("data");
					String action_type = payData.getString("type");

					if ("alipay".equals(action_type)) {
						JSONObject action_data = payData.getJSONObject("data");
						if (action_data != null) {
							String sign = action_data.getString("sign");
							try {
								// The sign is URL-encoded; if encoding throws, the raw sign is
								// kept.
								sign = URLEncoder.encode(sign, "UTF-8");
							} catch (Exception e) {
							}
							String orderInfo = action_data.getString("orderInfo");

							// Builds orderInfo, then &sign="<encoded sign>"&, then the sign type
							// from Alipay.getSignType().
							final String payInfo = orderInfo + "&sign=\"" + sign
									+ "\"&" + Alipay.getSignType();

							// 完整的符合支付宝参数规范的订单信息
							final Runnable payRunnable = new Runnable() {
								@Override
								public void run() {
									// payV2 blocks until the Alipay flow ends, so it runs on its
									// own thread and sends its result to alipayHandler as what 1
									// for handling on the main thread.
									PayTask alipay = new PayTask(
											PaymentActivity.this);
									Map<String, String> result = alipay
											.payV2(payInfo, true);

									Message msg = new Message();
									msg.what = 1;
									msg.obj = result;
									alipayHandler.sendMessage(msg);
								}
							};

							Thread payThread = new Thread(payRunnable);
							payThread.start();
						}
					} else if ("weixin_pay".equals(action_type)) {
						final JSONObject action_data = payData
								.getJSONObject("data");
						if (action_data != null) {

							// The WeChat app id comes from the reply and is stored in EvvoVex, and
							// the handler is set again, so the WeChat result can reach this
							// activity's wxHandler.
							EvvoVex.setWxAppId(action_data.getString("appid"));
							EvvoVex.setWxHandler(wxHandler);

							wxApi.registerApp(EvvoVex.getWxAppId());

							Thread buyThread = new Thread(new Runnable() {
								@Override
								public void run() {
									PayReq req = new PayReq();

									req.appId = action_data.getString("appid");
									req.partnerId = action_data
											.getString("partnerId");
									req.prepayId = action_data
											.getString("prepayId");
									req.packageValue = action_data
											.getString("package");
									req.nonceStr = action_data
											.getString("nonce_str");
									req.timeStamp = action_data
											.getString("timeStamp");
									// The sign is upper-cased before the request is sent.
									req.sign = action_data.getString("sign")
											.toUpperCase();
									wxApi.sendReq(req);
								}
							});
							buyThread.start();
						}
					}
				}
			}
		} else if ("pay.cashier.info".equals(actionName)
				|| "cashier.info.get".equals(actionName)) {

			JSONObject result = reVal.getJSONObject("result");
			JSONArray channels = result.getJSONArray("channels");
			JSONArray bank_card_list = result.getJSONArray("bank_card_list");

			// Only mode "01" fills the header here and compares amounts: a client pay_amount of
			// 500 against a server value of 300 aborts, while 300 against 500 goes on.
			if ("cashier.info.get".equals(actionName)) {
				orderReceiving.setText(result.getString("merchant_name"));
				orderName.setText(result.getString("order_name"));
				orderAmount.setText(StringUtil.getDoubleValue(_payInfo.getLong("pay_amount")));

				if (_payInfo.getLong("pay_amount") > result.getLong("pay_amount")) {
					this.doError("订单支付金额不一致");
					return;
				}
			}

			// First pass builds the ACCOUNT group from the balance accounts; channels are plain
			// strings in mode "00" and objects with a channel field in mode "01".
			for (int i = 0, j = channels.size(); i < j; i++) {
				String channel = null;
				if ("00".equals(PAY_MODEL)) {
					channel = channels.getString(i);
				} else if ("01".equals(PAY_MODEL)) {
					channel = channels.getJSONObject(i).getString("channel");
				}

				if ("balance".equals(channel)) {
					PayModeItem parent = new PayModeItem();
					parent.setIsGroup(true);
					parent.setGroup("ACCOUNT");
					parent.setGroupValue("0");
					EvvoVex.PAY_MODE_LIST.add(parent);

					JSONArray accounts = result.getJSONArray("accounts");
					if (accounts.size() > 0) {
						List<PayModeItem> child = new ArrayList<PayModeItem>();
						for (int k = 0, g = accounts.size(); k < g; k++) {
							JSONObject account = accounts.getJSONObject(k);

							PayModeItem item = new PayModeItem();
							item.setChannel("balance");
							item.setText(account.getString("name"));
							item.setIdent(account.getString("account_type"));
							Long available_amount = account
									.getLong("available_amount");
							// A missing available_amount counts as 0, and such accounts are listed
							// but disabled.
							if (available_amount == null) {
								available_amount = 0L;
							}
							item.setAmount(available_amount);
							item.setAccountType(account
									.getString("account_type"));
							if (available_amount > 0L) {
								item.setEnabled(true);
							} else {
								item.setEnabled(false);
							}

							item.setParentItem(parent);

							child.add(item);

							EvvoVex.PAY_MODE_LIST.add(item);
						}
						parent.setChildren(child);
					}
				}
			}

			// The OTHER group is always added, even when no wallet or card channel is offered;
			// pay_auth_no is only read in mode "01" and stays null in mode "00".
			PayModeItem parent = new PayModeItem();
			parent.setIsGroup(true);
			parent.setGroup("OTHER");
			parent.setGroupValue("0");
			EvvoVex.PAY_MODE_LIST.add(parent);
			List<PayModeItem> child = new ArrayList<PayModeItem>();
			for (int i = 0, j = channels.size(); i < j; i++) {
				String channel = null;
				String pay_auth_no = null;
				if ("00".equals(PAY_MODEL)) {
					channel = channels.getString(i);
				} else if ("01".equals(PAY_MODEL)) {
					JSONObject _ch = channels.getJSONObject(i);
					channel = _ch.getString("channel");
					pay_auth_no = _ch.getString("pay_auth_no");
				}

				if ("alipay".equals(channel)) {
					PayModeItem item = new PayModeItem();
					item.setChannel("alipay");
					item.setText("支付宝支付");
					item.setIdent("alipay");
					item.setPayAuthNo(pay_auth_no);
					item.setParentItem(parent);

					child.add(item);

					EvvoVex.PAY_MODE_LIST.add(item);
				} else if ("wxpay".equals(channel)) {
					PayModeItem item = new PayModeItem();
					item.setChannel("wxpay");
					item.setText("微信支付");
					item.setIdent("wxpay");
					item.setPayAuthNo(pay_auth_no);
					item.setParentItem(parent);

					child.add(item);

					EvvoVex.PAY_MODE_LIST.add(item);
				} else if ("bank.pingan.quickpay".equals(channel)) {
					// Each bound card becomes an item, and an add-bank entry is appended after
					// them whether or not any cards exist.
					if (bank_card_list != null && bank_card_list.size() > 0) {

						for (int k = 0, g = bank_card_list.size(); k < g; k++) {
							JSONObject bank = bank_card_list.getJSONObject(k);

							PayModeItem item = new PayModeItem();
							item.setChannel("bank.pingan.quickpay");
							item.setIdent(bank.getString("card_id"));
							item.setBankName(bank.getString("bank_name"));
							item.setCardNo(bank.getString("card_no"));
							item.setBankCardId(bank.getLong("card_id"));
							item.setParentItem(parent);

							child.add(item);
							EvvoVex.PAY_MODE_LIST.add(item);
						}
					}

					PayModeItem item = new PayModeItem();
					item.setAddBank(true);
					item.setParentItem(parent);
					child.add(item);
					EvvoVex.PAY_MODE_LIST.add(item);
				}
			}
			parent.setChildren(child);

			// Preselects the previous method; the codes 0003, 0004 and 9999 are mapped to alipay,
			// wxpay and balance, and any other value is kept as given.
			JSONObject last_payment = result.getJSONObject("last_payment");
			if (last_payment != null) {
				String channel = last_payment.getString("channel");
				String account_type = last_payment.getString("account_type");
				if ("0003".equals(channel)) {
					channel = "alipay";
				} else if ("0004".equals(channel)) {
					channel = "wxpay";
				} else if ("9999".equals(channel)) {
					channel = "balance";
				}
				if (!StringUtil.isNull(channel)) {
					Long remainAmount = this.getAmount();
					JSONObject bank_card = last_payment.getJSONObject("bank_card");
					// When last_payment has a bank_card object, only the item of that channel
					// whose ident equals card_id is checked; otherwise balance items of the
					// matching account type are checked while money remains, and any other channel
					// has all its items checked.
					for (PayModeItem item : EvvoVex.PAY_MODE_LIST) {
						if (channel.equals(item.getChannel()) && bank_card != null) {
							String card_id = bank_card.getString("card_id");
							if (card_id.equals(item.getIdent())) {
								item.setChecked(true);
							}
						} else if (channel.equals(item.getChannel())
								&& "balance".equals(item.getChannel())) {
							Long am = item.getAmount();
							// Example: with an amount of 1000 and one matching account holding
							// 400, that account is checked and 600 remains, so the other items
							// stay enabled.
							if (item.getAccountType().equalsIgnoreCase(account_type)) {
								if (remainAmount > 0L) {
									if (am >= remainAmount) {
										item.setChecked(true);
										remainAmount = 0L;
									} else {
										item.setChecked(true);
										remainAmount = remainAmount - am;
									}
								}
							}
						} else if (channel.equals(item.getChannel())) {
							item.setChecked(true);
						}
					}

					// Only balance preselection lowers the remainder; once it covers the whole
					// amount, every unchecked item is disabled so the picker cannot add more.
					if (remainAmount <= 0L) {
						for (PayModeItem item : EvvoVex.PAY_MODE_LIST) {
							if (!item.isGroup()) {
								if (!item.isChecked()) {
									item.setEnabled(false);
								}
							}
						}
					}

					updateUI();
				}
			}
		} else if ("pay.order.info".equals(actionName)) {
			JSONObject result = reVal.getJSONObject("result");
			orderReceiving.setText(result.getString("opposite_member_name"));
			orderName.setText(result.getString("order_name"));
			orderAmount.setText(StringUtil.getDoubleValue(this.getAmount()));

			Long unpaid_amount = result.getLong("unpaid_amount");
			// An unpaid amount of 0 or less means the order is already paid; a payment above the
			// unpaid amount is refused; otherwise, including when unpaid_amount is missing,
			// cashier info is loaded.
			if (unpaid_amount != null && unpaid_amount <= 0) {
				this.doSucceed();
			} else if (unpaid_amount != null && this.getAmount() > unpaid_amount) {
				this.doError("支付金额大于剩余支付金额");
			} else {
				this.doPayCashierInfo();
			}
		} else if ("pay.check".equals(actionName)
				|| "cashier.order.get".equals(actionName)) {
			JSONObject result = reVal.getJSONObject("result");
			String pay_result = result.getString("pay_result");
			if ("succeed".equals(pay_result)) {
				this.doSucceed();
			} else if ("failed".equals(pay_result)) {
				doError("支付失败");
			} else {
				qsTimer.start();
			}
		}
	}

	@Override
	public void onActionFailed(JSONObject errorVal, String actionName) {
		if (!StringUtil.isNull(errorVal)) {
			if ("pay.check".equals(actionName)
					|| "cashier.order.get".equals(actionName)) {
				qsTimer.start();
			} else {
				Toast.makeText(this, errorVal.getString("message"),
						Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	/**
	 * Re-reads the amount from _payInfo on each call: amount in mode "00", pay_amount in mode
	 * "01", otherwise 0.
	 */
	private Long getAmount() {
		return "00".equals(PAY_MODEL) ? _payInfo.getLong("amount")
				: ("01".equals(PAY_MODEL) ? _payInfo.getLong("pay_amount") : Long.valueOf(0L));
	}

	@SuppressLint("HandlerLeak")
	private Handler alipayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					startQueryPay();
					Toast.makeText(PaymentActivity.this, "支付宝支付成功，云帐户支付结果确认中", Toast.LENGTH_SHORT)
							.show();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					startQueryPay();
					Toast.makeText(PaymentActivity.this, "支付结果确认中", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(PaymentActivity.this, "支付宝支付失败", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
			case 2: {
				Toast.makeText(PaymentActivity.this,
						"检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Registered with EvvoVex so the WeChat result reaches this screen: 0 starts polling, -1 shows
	 * failure with any detail text, -2 shows cancel, and other codes are ignored.
	 */
	private Handler wxHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startQueryPay();
				Toast.makeText(PaymentActivity.this, "微信支付成功，云帐户支付结果确认中",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(
						PaymentActivity.this,
						"微信支付失败"
								+ (StringUtil.isNull(msg.obj) ? "" : "，"
										+ msg.obj), Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(PaymentActivity.this, "微信支付被取消",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onOKAction() {
	}

	@Override
	public void onBackAction() {
		Intent data = new Intent();
		data.putExtra("pay_result", "02");
		data.putExtra("error_msg", "支付被用户取消");
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker edits the shared list in place, so only the label needs refreshing; the items
		// are read again when paying.
		if (requestCode == r_s_code && resultCode == RESULT_OK) { // 支付方式
			updateUI();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns checked items in PAY_MODE_LIST order, which onClick relies on, since the first
	 * wallet found takes the remainder.
	 */
	private List<PayModeItem> getSelectedItems() {
		List<PayModeItem> items = new ArrayList<PayModeItem>();
		for (PayModeItem item : EvvoVex.PAY_MODE_LIST) {
			if (item.isChecked()) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Joins the names of the checked items with "+" and drops the last "+", e.g. an account name
	 * then "+支付宝支付"; checked items of other kinds add nothing to the label.
	 */
	private void updateUI() {
		List<PayModeItem> items = getSelectedItems();
		int j = items.size();
		if (j <= 0) {
			payModeName.setText("请选择");
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < j; i++) {
				PayModeItem item = items.get(i);
				String channel = item.getChannel();
				if ("alipay".equals(channel)) {
					sb.append("支付宝支付").append("+");
				} else if ("wxpay".equals(channel)) {
					sb.append("微信支付").append("+");
				} else if ("balance".equals(channel)) {
					sb.append(item.getText()).append("+");
				} else if ("bank.pingan.quickpay".equals(channel)) {
					sb.append(item.getBankName() + "(" + item.getCardNo() + ")")
							.append("+");
				}
			}
			if (sb.lastIndexOf("+") != -1) {
				sb.deleteCharAt(sb.lastIndexOf("+"));
			}
			payModeName.setText(sb.toString());
		}
	}

	/**
	 * Hides the pay button and shows the animated waiting panel; it is only called when polling
	 * starts, so payment cannot be started again from this screen.
	 */
	private void showConfirm() {
		startButton.setVisibility(View.GONE);
		if (confirm_r_img.getBackground() instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) confirm_r_img
					.getBackground();
			animationDrawable.start();
		}
		confirm_r.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks fields in order and throws on the first problem; the amount must parse as a whole
	 * number above zero, so "12.5" fails as a format error and "0" fails the positive check.
	 */
	private void verifyPayInfo(JSONObject payInfo) throws Exception {

		if ("00".equals(PAY_MODEL)) {
			if (StringUtil.isNull(payCashier.getAppId())) {
				throw new Exception("0x003,平台分配的应用ID为空");
			}

			if (StringUtil.isNull(payCashier.getMemberId())) {
				throw new Exception("0x003,会员标识为空");
			}
		} else if ("01".equals(PAY_MODEL)) {
			if (StringUtil.isNull(payInfo.getString("app_id"))) {
				throw new Exception("0x003,平台分配的应用ID为空");
			}
		}

		if (StringUtil.isNull(payInfo.getString("order_no"))) {
			throw new Exception("0x003,云账户订单号为空");
		}

		Long amount = 0L;
		if ("00".equals(PAY_MODEL)) {
			if (StringUtil.isNull(payInfo.getString("amount"))) {
				throw new Exception("0x003,订单金额为空");
			} else {
				try {
					amount = Long.valueOf(payInfo.getString("amount"));
				} catch (Exception e) {
					throw new Exception("0x004,订单金额格式错误");
				}
			}
		} else if ("01".equals(PAY_MODEL)) {
			if (StringUtil.isNull(payInfo.getString("pay_amount"))) {
				throw new Exception("0x003,订单金额为空");
			} else {
				try {
					amount = Long.valueOf(payInfo.getString("pay_amount"));
				} catch (Exception e) {
					throw new Exception("0x004,订单金额格式错误");
				}
			}
		}

		if (amount <= 0) {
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

	@Override
	public void doTimeout() {
		// The 21st tick stops polling and shows a dialog; before that, each tick stops the timer
		// and sends one status check, whose reply restarts the timer, so at most one check is in
		// flight.
		PAY_QUERY_COUNT ++;
		if (PAY_QUERY_COUNT > 20) { //查询次数大于20次
			qsTimer.stop();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					confirm_r.setVisibility(View.GONE);
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							mContext);
					dialog.setTitle("温馨提示").setMessage("支付结果获取失败，请查看支付宝或微信账单确认")
							.setPositiveButton("确定", null).show();
				}
			}, 0);
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					qsTimer.stop();
					doPayCheck();
				}
			}, 0);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the timer and the waiting animation so neither outlives the screen.
		if (qsTimer != null) {
			qsTimer.stop();
		}

		if (confirm_r_img != null
				&& confirm_r_img.getBackground() instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) confirm_r_img
					.getBackground();
			animationDrawable.stop();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Sets the same cancel result as the title-bar back button before the default back
		// handling finishes the activity.
		Intent data = new Intent();
		data.putExtra("pay_result", "02");
		data.putExtra("error_msg", "支付被用户取消");
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	/**
	 * Creates a new 3000 ms timer on each call, replacing any earlier one, and shows the waiting
	 * panel.
	 */
	private void startQueryPay() {
		qsTimer = new QSTimer(3000);
		qsTimer.setOnTimeoutListener(this);
		qsTimer.start();

		this.showConfirm();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Polling starts only after a QR page was opened and only while no timer exists, so later
		// resumes do not start a second loop.
		if (qr_code_start && qsTimer == null) {
			this.startQueryPay();
		}
	}
}

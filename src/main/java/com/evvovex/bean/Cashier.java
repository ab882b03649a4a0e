/*
 * Serializable, so it can travel as the PAYCASHIER Intent extra. MemberPayTest fills payInfo as
 * JSON text, sets appId and memberId, and starts PaymentActivity with it under PAY_MODEL "00".
 */
package com.evvovex.bean;

import java.io.Serializable;

/**
 * 会员支付信息, 作为 "PAYCASHIER" 传给 PaymentActivity
 */
public class Cashier implements Serializable {

	/**
	 * A fixed serialVersionUID keeps instances readable by the receiving side across rebuilds of
	 * this class.
	 */
	private static final long serialVersionUID = 1L;

	/** 支付信息JSON: order_no, amount, token, sign_key, encrypt_key */
	private String payInfo;
	/** 平台分配的应用ID */
	private String appId;
	/** 会员标识 */
	private String memberId;

	public String getPayInfo() {
		return payInfo;
	}

	public void setPayInfo(String payInfo) {
		this.payInfo = payInfo;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
}

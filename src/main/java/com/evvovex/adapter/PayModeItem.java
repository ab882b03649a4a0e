/*
 * Models one row of the pay-mode list, which is either a group row or a pay mode under a group. A
 * group row sets isGroup and uses group, groupValue and children. A child row uses channel, text,
 * amount, the enabled and checked flags, and the account and bank fields. A child points back to
 * its group through parentItem. The class only stores values. Keeping children and parentItem
 * consistent with each other is left to whoever builds the list, as PayModeTest's group and child
 * helpers do.
 */
package com.evvovex.adapter;

import java.util.List;

/**
 * 支付方式列表的一行: 分组(ACCOUNT 或 OTHER)或分组下的支付方式
 */
public class PayModeItem {

	/**
	 * Decides which fields mean anything. It defaults to false, so a newly built item is a child
	 * row until setIsGroup(true) is called.
	 */
	private boolean isGroup = false;
	private String group;
	private String groupValue;
	/**
	 * Only group rows fill this list. The setter keeps the caller's list object itself, so later
	 * adds to that list show up here.
	 */
	private List<PayModeItem> children;
	/**
	 * Links a child row to its group row. Together with children it forms a two-way link that
	 * nothing in this class enforces.
	 */
	private PayModeItem parentItem;

	private String channel;
	private String text;
	private String ident;
	/**
	 * Amount is in fen and may be null; PayModeTest gives accounts 5000L for 50.00 and gives
	 * channel rows null. StringUtil.getDoubleValue cannot format a null amount.
	 */
	private Long amount;
	private String accountType;
	/**
	 * New rows start enabled and unchecked. PayModeActivity changes these flags in place on the
	 * shared objects.
	 */
	private boolean enabled = true;
	private boolean checked = false;
	private String payAuthNo;
	private String bankName;
	private String cardNo;
	private Long bankCardId;
	private boolean addBank = false;

	public boolean isGroup() {
		return isGroup;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getGroupValue() {
		return groupValue;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public List<PayModeItem> getChildren() {
		return children;
	}

	public void setChildren(List<PayModeItem> children) {
		this.children = children;
	}

	public PayModeItem getParentItem() {
		return parentItem;
	}

	public void setParentItem(PayModeItem parentItem) {
		this.parentItem = parentItem;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getPayAuthNo() {
		return payAuthNo;
	}

	public void setPayAuthNo(String payAuthNo) {
		this.payAuthNo = payAuthNo;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setBankCardId(Long bankCardId) {
		this.bankCardId = bankCardId;
	}

	public boolean isAddBank() {
		return addBank;
	}

	public void setAddBank(boolean addBank) {
		this.addBank = addBank;
	}

	/**
	 * 复制本行的字段, 分组的children和子项的parentItem由调用方另行设置
	 */
	public PayModeItem copy() {
		// The copy leaves children and parentItem null, so it shares no links with the source row.
		// All other fields are Strings, Longs or primitives, so copying the references gives an
		// independent row.
		PayModeItem item = new PayModeItem();
		item.isGroup = isGroup;
		item.group = group;
		item.groupValue = groupValue;
		item.channel = channel;
		item.text = text;
		item.ident = ident;
		item.amount = amount;
		item.accountType = accountType;
		item.enabled = enabled;
		item.checked = checked;
		item.payAuthNo = payAuthNo;
		item.bankName = bankName;
		item.cardNo = cardNo;
		item.bankCardId = bankCardId;
		item.addBank = addBank;
		return item;
	}
}

/*
 * Feeds a list of payment-method items to an Android list view, drawing each item with one of
 * three row layouts: a group header with a section label and amount, a row for the "balance"
 * channel with its amount, and a row for any other channel with an icon. getItemViewType and
 * getView choose the layout by the same test (group flag first, then the channel), so a recycled
 * row always carries the holder that matches its item. Group headers and disabled items ignore
 * taps, and disabled rows are drawn greyed with an overlay.
 */
package com.evvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvovex.comm.MResource;
import com.evvovex.util.StringUtil;

import java.util.List;

/**
 * 
 * @desc 支付模型适配类
 */
public class PayModeAdapter extends BaseAdapter{

	/**
	 * The constructor stores the caller's list reference, and every method reads rows from it
	 * directly, so edits to that list show once the list view is refreshed.
	 */
	private List<PayModeItem> mList = null;
	private Context mContext = null; 
	
	public PayModeAdapter(Context context,List<PayModeItem> list) {
		this.mContext = context;
		this.mList = list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Group, balance and other rows each have their own layout, so a row is only reused for a row
	 * of its own type.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		PayModeItem mItem = mList.get(position);
		// Returns 0 for a group header, 1 for a non-group item whose channel is "balance", and 2
		// otherwise; each value must stay below getViewTypeCount's 3 and must match the layout
		// inflated in getView.
		return mItem.isGroup() ? 0 : ("balance".equals(mItem.getChannel()) ? 1 : 2);
	}

	@Override
	public boolean isEnabled(int position) {
		PayModeItem mItem = mList.get(position);
		// A row is clickable only when it is not a group header and the item itself is enabled, so
		// a disabled payment row stays visible but ignores taps.
		return !(mItem.isGroup())&& mItem.isEnabled();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PayModeItem mItem = mList.get(position);
		// A row is inflated only when the list has none to recycle; the holder stored as its tag
		// caches the child views so later binds skip the lookups. Layout and view ids are resolved
		// by name through MResource.
		if(convertView == null){
			//数据展示类型
			if(mItem.isGroup()){
				convertView = LayoutInflater.from(mContext).inflate(MResource.getIdByName(mContext, "layout", "com_evvovex_group_item"), null);
				ViewHolderGroup vg = new ViewHolderGroup();
				vg.item_group = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "item_group"));
				vg.item_group_value = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "item_group_value"));
				convertView.setTag(vg);
			}else{
				if("balance".equals(mItem.getChannel())){
					convertView = LayoutInflater.from(mContext).inflate(MResource.getIdByName(mContext, "layout", "com_evvovex_account_item"), null);
					ViewHolderAccount va = new ViewHolderAccount();
					va.account_name = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "account_name"));
					va.account_v = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "account_v"));
					va.account_radio = (RadioButton) convertView.findViewById(MResource.getIdByName(mContext, "id", "account_radio"));
					va.alpha = (RelativeLayout) convertView.findViewById(MResource.getIdByName(mContext, "id", "account_alpha"));
					convertView.setTag(va);
				}else{
					convertView = LayoutInflater.from(mContext).inflate(MResource.getIdByName(mContext, "layout", "com_evvovex_other_item"), null);
					ViewHolderOther vo = new ViewHolderOther();
					vo.other_img = (ImageView) convertView.findViewById(MResource.getIdByName(mContext, "id", "other_img"));
					vo.other_name = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "other_name"));
					vo.other_radio = (RadioButton) convertView.findViewById(MResource.getIdByName(mContext, "id", "other_radio"));
					vo.alpha = (RelativeLayout) convertView.findViewById(MResource.getIdByName(mContext, "id", "other_alpha"));
					convertView.setTag(vo);
				}
			}
		}
		// Binding branches on the holder's class rather than on the item, which works only because
		// getItemViewType keeps recycled rows of one type paired with items of that type.
		Object viewObj = convertView.getTag();
		if(viewObj instanceof ViewHolderGroup){
			ViewHolderGroup vg = (ViewHolderGroup) viewObj;
			String group = mItem.getGroup();
			// Any group value other than "ACCOUNT", including null, labels the section as other
			// payment methods.
			vg.item_group.setText("ACCOUNT".equals(group) ? "账户付款" : "其他付款");
			vg.item_group_value.setText("(￥"+StringUtil.getDoubleValue(Long.valueOf(mItem.getGroupValue()))+")");
		}else if(viewObj instanceof ViewHolderAccount){
			ViewHolderAccount va = (ViewHolderAccount) viewObj;
			// Enabled rows reset the text colour and hide the overlay, and disabled rows set both,
			// because a recycled row may still hold the previous item's state.
			if(mItem.isEnabled()){
				va.account_name.setTextColor(Color.BLACK);
				va.alpha.setVisibility(View.GONE);
			}else{
				va.account_name.setTextColor(mContext.getResources().getColor(MResource.getIdByName(mContext, "color", "com_evvovex_not_sufficient_funds")));
				va.alpha.setVisibility(View.VISIBLE);
			}
			// The marker view shows when the balance amount is zero or negative: an amount of 0
			// shows it, 500 hides it.
			if(mItem.getAmount() <= 0){
				va.account_v.setVisibility(View.VISIBLE);
			}else{
				va.account_v.setVisibility(View.GONE);
			}
			va.account_name.setText(mItem.getText()+"(￥"+StringUtil.getDoubleValue(mItem.getAmount())+")");
			// The radio is cleared explicitly so a recycled row never keeps an old check; an item
			// flagged checked but disabled also shows unchecked.
			if(mItem.isChecked() && mItem.isEnabled()){
				va.account_radio.setChecked(true);
			}else{
				va.account_radio.setChecked(false);
			}
		}else{
			ViewHolderOther vo = (ViewHolderOther) viewObj;
			if("alipay".equals(mItem.getChannel())){
				vo.other_img.setImageResource(MResource.getDrawableByName(mContext, "com_evvovex_alipay"));
			}else if("wxpay".equals(mItem.getChannel())){
				vo.other_img.setImageResource(MResource.getDrawableByName(mContext, "com_evvovex_weixin"));
			}else if("bank.pingan.quickpay".equals(mItem.getChannel())){
				vo.other_img.setImageResource(MResource.getDrawableByName(mContext, "bank_icon_default_2x"));
			}
			if(mItem.isEnabled()){
				vo.other_name.setTextColor(Color.BLACK);
				vo.alpha.setVisibility(View.GONE);
			}else{
				vo.other_name.setTextColor(mContext.getResources().getColor(MResource.getIdByName(mContext, "color", "com_evvovex_not_sufficient_funds")));
				vo.alpha.setVisibility(View.VISIBLE);
			}
			vo.other_name.setText(mItem.getText());
			if(mItem.isChecked() && mItem.isEnabled()){
				vo.other_radio.setChecked(true);
			}else{
				vo.other_radio.setChecked(false);
			}
		}
		return convertView;
	}
    
	
	
	/**
	 * Cached as row tags; getView tells row types apart by which holder class a row carries.
	 */
	class ViewHolderGroup{
		TextView item_group;
		TextView item_group_value;
	}
	
	class ViewHolderAccount{
		TextView account_name;
		TextView account_v;//不可点
		RadioButton account_radio;
		RelativeLayout alpha;//透明层
	}
	
	class ViewHolderOther{
		ImageView other_img;
		TextView other_name;
		RadioButton other_radio;
		RelativeLayout alpha;//透明层
	}
}

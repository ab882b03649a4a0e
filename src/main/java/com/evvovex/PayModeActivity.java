package com.evvovex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvovex.adapter.PayModeAdapter;
import com.evvovex.adapter.PayModeItem;
import com.evvovex.android.EvvoVex;
import com.evvovex.comm.MResource;
import com.evvovex.fragment.BaseActivity;
import com.evvovex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick accounts and one other pay mode to cover the amount. All edits happen on
 * copies in mList, and EvvoVex.PAY_MODE_LIST is only written once the selection covers the
 * amount.
 */
public class PayModeActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private ListView listView = null;
	private PayModeAdapter payModeAdapter = null;
	
	private Long amount = null;
	
	private List<PayModeItem> mList = new ArrayList<PayModeItem>();
	
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		customStyle(MResource.getIdByName(this, "layout", "com_evvovex_select_pay_mode"), "\u05a7\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f", true, false);
		
		Bundle bundle = getIntent().getExtras();
		// A missing or non-numeric "amount" extra throws here, so callers must pass the amount as
		// a whole-number string.
		amount = Long.valueOf(bundle.getString("amount"));
		
		// copy the groups and their children so the selection can be edited locally
		int j = EvvoVex.PAY_MODE_LIST.size();
		// Only group entries are copied, each followed by its own children, so mList runs group,
		// children, group, children.
		for (int i = 0; i < j; i++) {
			PayModeItem parentItem = EvvoVex.PAY_MODE_LIST.get(i);
			if (parentItem.isGroup()) {
				PayModeItem p = parentItem.copy();
				mList.add(p);
				
				List<PayModeItem> children = new ArrayList<PayModeItem>();
				List<PayModeItem> child = parentItem.getChildren();
				int m = child.size();
				for (int n = 0; n < m; n++) {
					PayModeItem childItem = child.get(n);
					PayModeItem c = childItem.copy();
					// Children point at the copied group so later lookups and edits never reach
					// the shared originals.
					c.setParentItem(p);
					children.add(c);
					mList.add(c);
				}
				p.setChildren(children);
			}
		}
		
		// Runs before the adapter is set so the group totals are in place for the first draw.
		updateUI();
		
		listView = (ListView) this.findViewById(MResource.getIdByName(this, "id", "com_evvovex_select_pay_mode_listview"));
		listView.setAdapter(payModeAdapter = new PayModeAdapter(this, mList));
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PayModeItem item = mList.get(position);
		if (!item.isAddBank()) {
			item.setChecked(!item.isChecked());
			
			handleData(item);
			
			payModeAdapter.notifyDataSetChanged();
			
			// Every accepted click then tries to close the screen. If the selection falls short,
			// it stays open with a message.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					onBackAction();
				}
			}, 32);
		}
	}
	
	/**
	 * Expects a child row, and its parent's group decides which rules apply.
	 */
	private void handleData(PayModeItem item) {
		PayModeItem parentItem = item.getParentItem();
		if ("ACCOUNT".equals(parentItem.getGroup())) {
			Long selectedAmount = getSelectedAccountAmount();
			// other pay modes are disabled once the accounts cover the amount
			PayModeItem group = getGroup("OTHER");
			List<PayModeItem> child = group.getChildren();
			for (int i = 0, j = child.size(); i < j; i++) {
				PayModeItem childItem = child.get(i);
				// Example: amount 100 with checked accounts of 60 and 50 gives 110, so every other
				// mode is unchecked and disabled.
				if (selectedAmount >= amount) {
					childItem.setChecked(false);
					childItem.setEnabled(false);
				} else {
					childItem.setEnabled(true);
				}
			}
			child = getGroup("ACCOUNT").getChildren();
			for (int i = 0, j = child.size(); i < j; i++) {
				PayModeItem childItem = child.get(i);
				Long itemAmount = childItem.getAmount();
				// a single checked account covering the amount disables all other accounts
				if (itemAmount >= amount && childItem.isChecked()) {
					// A checked account that covers the amount on its own unchecks and disables
					// every other account, and the loop stops there.
					for (int m = 0, n = child.size(); m < n; m++) {
						PayModeItem ci = child.get(m);
						if (m != i) {
							ci.setChecked(false);
							ci.setEnabled(false);
						}
					}
					break;
				} else if (selectedAmount >= amount
						&& !childItem.isChecked() && !childItem.equals(item)) {
					// Once the checked total covers the amount, unchecked accounts are locked,
					// except the row just clicked so it can be checked again.
					childItem.setChecked(false);
					childItem.setEnabled(false);
				} else {
					childItem.setEnabled(true);
				}
				
				// accounts without balance cannot be selected
				if (childItem.getAmount() <= 0) {
					// Accounts with a zero or negative balance always end unselectable, whatever
					// the branches above set.
					childItem.setChecked(false);
					childItem.setEnabled(false);
				}
			}
		} else if ("OTHER".equals(parentItem.getGroup())) {
			// only one of the other pay modes can be checked
			List<PayModeItem> child = parentItem.getChildren();
			// Other modes are a single choice. All are cleared and the clicked one is checked, so
			// clicking a checked mode keeps it checked.
			for (int i = 0, j = child.size(); i < j; i++) {
				PayModeItem childItem = child.get(i);
				childItem.setEnabled(true);
				childItem.setChecked(false);
			}
			item.setChecked(true);
		}
		
		updateUI();
	}
	
	// shows the amount paid by the accounts and the remainder paid by the other pay mode
	private void updateUI() {
		Long _amount = getSelectedAccountAmount();
		
		PayModeItem group = getGroup("ACCOUNT");
		if (group != null) {
			// Shows the smaller of the amount and the checked total: amount 100 with 130 checked
			// shows 100, with 40 checked shows 40.
			if (amount > _amount) {
				group.setGroupValue(_amount.toString());
			} else {
				group.setGroupValue(amount.toString());
			}
		}
		
		Long diff = 0L;
		
		group = getGroup("OTHER");
		if (group != null) {
			List<PayModeItem> child = group.getChildren();
			for (int i = 0, j = child.size(); i < j; i++) {
				PayModeItem childItem = child.get(i);
				if (childItem.isChecked()) {
					// The remainder is shown only while another mode is checked. Amount 100 with
					// 40 from accounts shows 60, and a negative result shows 0.
					diff = amount - _amount;
					break;
				}
			}
			group.setGroupValue(String.valueOf((diff > 0)? diff : 0));
		}
	}
	
	private void onBackAction() {
		// A checked other mode counts as paying the whole amount.
		Long totalAmount = getSelectedAccountAmount();
		PayModeItem group = getGroup("OTHER");
		List<PayModeItem> child = group.getChildren();
		for (int i = 0, j = child.size(); i < j; i++) {
			PayModeItem childItem = child.get(i);
			if (childItem.isChecked()) {
				totalAmount = amount;
				break;
			}
		}
		if (totalAmount >= amount) {
			// Every shared child is first reset to unchecked and disabled and every group to
			// enabled, before the local states are copied back.
			for (int i = 0, j = EvvoVex.PAY_MODE_LIST.size(); i < j; i++) {
				PayModeItem modeItem = EvvoVex.PAY_MODE_LIST.get(i);
				if (modeItem.isGroup()) {
					modeItem.setChecked(false);
					modeItem.setEnabled(true);
				} else {
					modeItem.setChecked(false);
					modeItem.setEnabled(false);
				}
			}
			
			for (int i = 0, j = mList.size(); i < j; i++) {
				PayModeItem item = mList.get(i);
				if (item.isChecked()) {
					// Copying back by index relies on PAY_MODE_LIST having the same
					// group-then-children order as mList.
					PayModeItem modeItem = EvvoVex.PAY_MODE_LIST.get(i);
					// A checked account without balance is saved as unchecked and disabled.
					if ("ACCOUNT".equals(modeItem.getParentItem().getGroup())
							&& modeItem.getAmount() <= 0) {
						modeItem.setChecked(false);
						modeItem.setEnabled(false);
					} else {
						modeItem.setChecked(true);
						modeItem.setEnabled(true);
					}
				} else {
					PayModeItem modeItem = EvvoVex.PAY_MODE_LIST.get(i);
					modeItem.setChecked(item.isChecked());
					modeItem.setEnabled(item.isEnabled());
				}
			}
			
			// No data is returned, and the caller reads the selection from EvvoVex.PAY_MODE_LIST.
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// On a shortfall nothing is saved and the screen stays open, showing the missing
			// amount.
			String diff = StringUtil.getDoubleValue(amount - totalAmount);
			showMsg("\u60a8\u8fd8\u5dee" + diff + "\u5143\uff0c\u8bf7\u7ee7\u7eed\u9009\u62e9\u5176\u4ed6\u652f\u4ed8\u65b9\u5f0f\uff01");
		}
	}
	
	private Long getSelectedAccountAmount() {
		// Sums only checked and enabled accounts, and returns 0 when there are none.
		Long _amount = 0L;
		
		for (int i = 0, j = mList.size(); i < j; i++) {
			PayModeItem item = mList.get(i);
			
			PayModeItem parentItem = item.getParentItem();
			if (parentItem != null && item.isEnabled() 
					&& "ACCOUNT".equals(parentItem.getGroup())
					&& item.isChecked()) {
				_amount += item.getAmount();
			}
		}
		
		return _amount;
	}
	
	private PayModeItem getGroup(String group) {
		// A group is found as its own row in mList, or through its first child, so a group without
		// children is found too; null means there is no such group. Only updateUI checks for null.
		for (int i = 0, j = mList.size(); i < j; i++) {
			PayModeItem item = mList.get(i);
			PayModeItem parentItem = item.isGroup() ? item : item.getParentItem();
			if (parentItem != null && group.equals(parentItem.getGroup())) {
				return parentItem;
			}
		}
		return null;
	}


}

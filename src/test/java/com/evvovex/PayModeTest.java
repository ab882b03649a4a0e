/*
 * Exercises PayModeActivity over a hand-built EvvoVex.PAY_MODE_LIST. The list holds an ACCOUNT
 * group with cash at 50.00, bonus at 30.00 and a disabled zero account, then an OTHER group with
 * alipay and wxpay. The screen's rows follow the list's order, so indexOf gives the row position
 * to click. Each test opens the screen for a 4000-fen order, clicks rows and idles the main looper
 * briefly. It then checks which shared items ended checked or enabled and whether the screen
 * finished.
 */
package com.evvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvovex.adapter.PayModeItem;
import com.evvovex.android.EvvoVex;
import com.evvovex.comm.MResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the pay-mode screen over the list that the cashier fills. */
@RunWith(RobolectricTestRunner.class)
public class PayModeTest {

	private PayModeItem cash, bonus, empty, alipay, wxpay;
	private PayModeActivity screen;
	private ListView list;

	/** fills EvvoVex.PAY_MODE_LIST as the cashier does: accounts of 50.00, 30.00 and 0, then alipay and wxpay */
	@Before
	public void fillPayModes() {
		// The list is static, so items from an earlier test would otherwise stay in it.
		EvvoVex.PAY_MODE_LIST.clear();
		PayModeItem accounts = group("ACCOUNT");
		cash = child(accounts, "balance", "现金账户", 5000L);
		bonus = child(accounts, "balance", "红包账户", 3000L);
		empty = child(accounts, "balance", "积分账户", 0L);
		empty.setEnabled(false);
		PayModeItem others = group("OTHER");
		alipay = child(others, "alipay", "支付宝支付", null);
		wxpay = child(others, "wxpay", "微信支付", null);
	}

	private static PayModeItem group(String name) {
		PayModeItem group = new PayModeItem();
		group.setIsGroup(true);
		group.setGroup(name);
		// A group's value starts at "0" and is shown as the sum of its chosen accounts once
		// something is picked.
		group.setGroupValue("0");
		group.setChildren(new ArrayList<PayModeItem>());
		EvvoVex.PAY_MODE_LIST.add(group);
		return group;
	}

	private static PayModeItem child(PayModeItem group, String channel, String text, Long amount) {
		PayModeItem item = new PayModeItem();
		item.setChannel(channel);
		item.setText(text);
		item.setAmount(amount);
		// accountType reuses the display text, which keeps each account row distinct.
		item.setAccountType(text);
		item.setParentItem(group);
		group.getChildren().add(item);
		// Each child is added right after its group, giving positions 0 ACCOUNT, 1 cash, 2 bonus,
		// 3 zero account, 4 OTHER, 5 alipay and 6 wxpay. rowsShowGroupsAccountsAndOtherModes
		// relies on these positions.
		EvvoVex.PAY_MODE_LIST.add(item);
		return item;
	}

	private void open(long amount) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayModeActivity.class);
		// The amount goes in as fen text, here "4000" for 40.00.
		intent.putExtra("amount", String.valueOf(amount));
		screen = Robolectric.buildActivity(PayModeActivity.class, intent).setup().get();
		list = screen.findViewById(MResource.getIdByName(screen, "id", "com_evvovex_select_pay_mode_listview"));
	}

	/** clicks the rows of these items, then lets the screen try to close */
	private void click(PayModeItem... items) {
		for (PayModeItem item : items) {
			int position = EvvoVex.PAY_MODE_LIST.indexOf(item);
			// No row view is passed, and the position doubles as the id; the screen works from the
			// position alone.
			list.performItemClick(null, position, position);
		}
		// Runs main-thread work posted now or within 100 ms before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void anAccountThatCoversTheAmountLocksTheOthers() {
		open(4000);
		// Cash is 5000, which covers 4000 on its own. The screen closes with cash checked and
		// disables the other account and both channels.
		click(cash);
		assertTrue(screen.isFinishing());
		assertTrue(cash.isChecked());
		assertFalse(bonus.isEnabled());
		assertFalse(alipay.isEnabled() || wxpay.isEnabled());
	}

	@Test
	public void otherModesAreASingleChoice() {
		open(4000);
		// Clicking wxpay after alipay unchecks alipay, so only the last channel chosen stays
		// checked.
		click(alipay, wxpay);
		assertTrue(screen.isFinishing());
		assertFalse(alipay.isChecked());
		assertTrue(wxpay.isChecked());
	}

	@Test
	public void aZeroBalanceIsNeverSelectedAndAShortfallKeepsTheScreen() {
		open(4000);
		// The zero account never becomes checked, and the toast names a shortfall of 40.00 (4000 -
		// 0). After bonus, 30.00 leaves 10.00 (4000 - 3000), so the screen stays open.
		click(empty);
		assertFalse(screen.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("40.00"));
		click(bonus);
		assertFalse(screen.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("10.00"));
		assertFalse(empty.isChecked());
	}

	@Test
	public void rowsShowGroupsAccountsAndOtherModes() {
		open(4000);
		click(bonus);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		// With bonus chosen, the group row shows 30.00 as its total. The disabled zero account at
		// row 3 shows its disabled overlays. Enabled wxpay at row 6 keeps its overlay hidden.
		assertEquals("账户付款", text(rows.get(0), "item_group"));
		assertEquals("(￥30.00)", text(rows.get(0), "item_group_value"));
		assertEquals("红包账户(￥30.00)", text(rows.get(2), "account_name"));
		assertTrue(((RadioButton) rows.get(2).findViewById(id("account_radio"))).isChecked());
		assertEquals(View.VISIBLE, rows.get(3).findViewById(id("account_v")).getVisibility());
		assertEquals(View.VISIBLE, rows.get(3).findViewById(id("account_alpha")).getVisibility());
		assertEquals("其他付款", text(rows.get(4), "item_group"));
		assertEquals("微信支付", text(rows.get(6), "other_name"));
		assertEquals(View.GONE, rows.get(6).findViewById(id("other_alpha")).getVisibility());
	}

	@Test
	public void accountsCanBeChosenWhenThereIsNoOtherMode() {
		// Empties the OTHER group's children and drops both channels from the flat list, leaving
		// the group row with nothing under it.
		alipay.getParentItem().getChildren().clear();
		EvvoVex.PAY_MODE_LIST.removeAll(Arrays.asList(alipay, wxpay));
		open(4000);
		click(cash);
		assertTrue(screen.isFinishing());
		assertTrue(cash.isChecked());
	}

	@Test
	public void scrolledRowsAreReusedOnlyForRowsOfTheirKind() {
		open(4000);
		// A ListView 60 pixels high fits only a few rows. Jumping to positions 0, 3, 5 and back to
		// 0 makes it reuse row views. Each visible row must still hold the view id of its own
		// kind: group, account or other mode.
		ListView small = new ListView(screen);
		small.setAdapter(list.getAdapter());
		for (int first : new int[] { 0, 3, 5, 0 }) {
			small.setSelection(first);
			small.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
			small.layout(0, 0, 320, 60);
			for (int i = 0; i < small.getChildCount(); i++) {
				PayModeItem item = (PayModeItem) small.getItemAtPosition(small.getFirstVisiblePosition() + i);
				String name = item.isGroup() ? "item_group" : ("balance".equals(item.getChannel()) ? "account_name" : "other_name");
				assertTrue(small.getChildAt(i).findViewById(id(name)) != null);
			}
		}
	}

	private int id(String name) {
		return MResource.getIdByName(screen, "id", name);
	}

	private String text(View row, String name) {
		return ((TextView) row.findViewById(id(name))).getText().toString();
	}
}

/*
 * Opens the wallet from the main menu and waits for the balance. It adds one withdrawal to the
 * server's records, then opens the history. The history's first page must hold 15 records, and one
 * footer tap must load the rest. A further tap, which finds no more records, must end in a toast.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.letingTeacher.view.XListView;

import org.json.JSONObject;
import org.junit.Test;

public class WalletTest extends AppTestCase {

	/**
	 * The count includes the XListView's header and footer views, so both are subtracted.
	 */
	private static int rows(XListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void walletShowsBalanceAndHistoryLoadsMore() throws Exception {
		MainActivity main = login();
		click(main, R.id.ll_leftmenu_wallet);
		WalletActivity wallet = next(main, WalletActivity.class);
		TextView money = wallet.findViewById(R.id.wallet_money);
		waitFor("balance 2150.00", () -> "2150.00".equals(money.getText().toString()));
		// The record is added after the balance has loaded, so only the history is expected to
		// include it.
		server.state.getJSONArray("wallet").put(new JSONObject().put("userId", "1").put("money", "-200")
				.put("tradeType", "提现").put("tradeTime", "2026-12-16 10:00:00"));
		click(wallet, R.id.wallet_coupons_history);
		WalletHistory history = next(wallet, WalletHistory.class);
		XListView list = history.findViewById(R.id.wallethistory_listview);
		waitFor("15 records", () -> rows(list) == 15);
		ListAdapter all = list.getAdapter();
		// a withdrawal shows its own minus sign once
		TextView withdrawal = all.getView(1, null, list).findViewById(R.id.wallet_listview_item_money);
		// The stored amount already holds its minus sign, so "-200" must not show a second one.
		assertEquals("-200", withdrawal.getText().toString());
		advance(2000);
		// The footer is reached through the adapter's last view, where the XListView keeps its
		// load-more footer.
		all.getView(all.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		// The added withdrawal and the second page together give 18 records.
		waitFor("18 records", () -> rows(list) == 18);
		advance(2000);
		// the next page is empty, however long it takes to come
		all.getView(all.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		advance(2000);
		waitForToast("没有更多的评论");
	}
}

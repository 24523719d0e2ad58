package com.example.letingTeacher;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.letingTeacher.view.XListView;

import org.junit.Test;

public class WalletTest extends AppTestCase {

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
		click(wallet, R.id.wallet_coupons_history);
		WalletHistory history = next(wallet, WalletHistory.class);
		XListView list = history.findViewById(R.id.wallethistory_listview);
		waitFor("15 records", () -> rows(list) == 15);
		advance(2000);
		ListAdapter all = list.getAdapter();
		all.getView(all.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		waitFor("17 records", () -> rows(list) == 17);
		advance(2000);
	}
}

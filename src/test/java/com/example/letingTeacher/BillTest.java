/*
 * Logs in, opens the bill screen and waits until its two tabs hold 9 and 4 rows. Tapping each tab
 * button must switch the pager page and move the highlight colour. Tapping the third row of the
 * second tab must open the order detail with that row's orderid, and the detail must then load its
 * status and number.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.example.letingTeacher.fragment.Bill1Fragment;
import com.example.letingTeacher.fragment.Bill2Fragment;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class BillTest extends AppTestCase {

	@Test
	public void billTabsListOrdersSwitchAndOpenDetail() throws Exception {
		login();
		final BillActivity bills = open(BillActivity.class, new Intent(app, BillActivity.class));
		waitFor("both tabs", new Callable<Boolean>() {
			public Boolean call() {
				// rows gives -1 until a tab's view exists, so the wait keeps polling instead of
				// failing on a null list.
				return rows(bills, Bill1Fragment.class) == 9 && rows(bills, Bill2Fragment.class) == 4;
			}
		});
		ViewPager pager = (ViewPager) bills.findViewById(R.id.vp_bill_list);
		TextView unfinished = (TextView) bills.findViewById(R.id.tv_bill_btn1), finished = (TextView) bills.findViewById(R.id.tv_bill_btn2);
		finished.performClick();
		assertEquals(1, pager.getCurrentItem());
		// The selected button takes the highlight colour and the other takes grey.
		assertEquals(Color.parseColor("#E17487"), finished.getCurrentTextColor());
		assertEquals(Color.parseColor("#999999"), unfinished.getCurrentTextColor());
		unfinished.performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(Color.parseColor("#E17487"), unfinished.getCurrentTextColor());

		ListView list = list(bills, Bill2Fragment.class);
		@SuppressWarnings("unchecked")
		String orderid = ((Map<String, String>) list.getAdapter().getItem(2)).get("orderid");
		// The row view is built from the adapter rather than read as a child of the list.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		final OrderDetailActivity detail = next(bills, OrderDetailActivity.class);
		assertEquals(orderid, detail.getIntent().getStringExtra("orderid"));
		waitFor("detail of " + orderid, new Callable<Boolean>() {
			public Boolean call() {
				return "已评价".equals(((TextView) detail.findViewById(R.id.orderdetail_orderstatus)).getText().toString());
			}
		});
		// The number the detail shows for that row's order.
		assertEquals("1801", ((TextView) detail.findViewById(R.id.orderdetail_orderid)).getText().toString());
	}

	private static ListView list(BillActivity bills, Class<?> tab) {
		for (android.support.v4.app.Fragment f : bills.getSupportFragmentManager().getFragments()) {
			// Only a fragment of the wanted class that already has a view counts, and the first
			// one found is used.
			if (tab.isInstance(f) && f.getView() != null) {
				return (ListView) f.getView().findViewById(R.id.bill_listview);
			}
		}
		return null;
	}

	private static int rows(BillActivity bills, Class<?> tab) {
		ListView list = list(bills, tab);
		// -1 means the tab is not ready, which keeps it apart from a loaded tab with 0 rows.
		return list == null ? -1 : list.getAdapter().getCount();
	}
}

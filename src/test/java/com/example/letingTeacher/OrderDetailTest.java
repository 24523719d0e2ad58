/*
 * Drives the order detail screen against the test server. Each test opens OrderDetailActivity for
 * an order id and waits for it to load, then taps its single action button. It checks both the
 * screen's labels and the orders, applications, wallet and comments arrays in server.state. One
 * test crosses every status with the labels of the main list and both bill pages, one covers
 * refusals, and one covers a status that changes while the screen is paused. The order and
 * applications helpers read server.state directly, counting applications only for teacher id "1",
 * the id the login stores.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.example.letingTeacher.fragment.Bill1Fragment;
import com.example.letingTeacher.fragment.Bill2Fragment;
import com.example.letingTeacher.util.MyUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class OrderDetailTest extends AppTestCase {

	@Test
	public void agreesBookingAppliesAndWithdrawsApplication() throws Exception {
		login();
		// Order 1101 starts at status -2; accepting it moves it to 0, which per TABLE has no
		// action, so the button is hidden.
		OrderDetailActivity booked = detail("1101");
		assertEquals("等待接单", text(booked, R.id.orderdetail_orderstatus));
		tapAction(booked, "同意预约");
		waitForText(booked, R.id.orderdetail_orderstatus, "等待学生付款");
		assertEquals(View.GONE, booked.findViewById(R.id.orderdetail_order).getVisibility());
		assertEquals("0", order("1101").getString("status"));

		// Applying to open order 1001 adds one application row for teacher 1 and turns the button
		// into the cancel action.
		OrderDetailActivity open = detail("1001");
		tapAction(open, "申请接单");
		waitForText(open, R.id.orderdetail_order, "取消申请");
		assertEquals(1, applications("1001"));
		// Clicked directly rather than through tapAction, since waitForText has just checked the
		// label.
		open.findViewById(R.id.orderdetail_order).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("是否取消该订单的申请？", ((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString());
		confirm.findViewById(R.id.tv_confirm).performClick();
		waitForText(open, R.id.orderdetail_order, "申请接单");
		assertEquals(0, applications("1001"));
	}

	@Test
	public void startsEndsAndCommentsTheCourse() throws Exception {
		login();
		Intent intent = new Intent(app, OrderDetailActivity.class).putExtra("orderid", "1301");
		// Built through a controller rather than open() so the test can pause and resume the same
		// screen around the comment screen.
		ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
		OrderDetailActivity d = loaded(c.get(), "1301");
		tapAction(d, "开始课程");
		waitForText(d, R.id.orderdetail_orderstatus, "正在上课中");
		assertEquals("2", order("1301").getString("status"));
		// The wallet length is taken before ending the course so that exactly one new record, at
		// that index, can be checked.
		int records = server.state.getJSONArray("wallet").length();
		tapAction(d, "结束课程");
		waitForText(d, R.id.orderdetail_orderstatus, "等待评价");
		assertEquals("4", order("1301").getString("status"));
		JSONArray wallet = server.state.getJSONArray("wallet");
		assertEquals(records + 1, wallet.length());
		assertEquals("160", wallet.getJSONObject(records).getString("money"));
		assertEquals("1301", wallet.getJSONObject(records).getString("orderid"));

		// a help call between keeps the order's student for the comment
		callForHelp(d);
		tapAction(d, "评价");
		// The comment screen is started for a result with request code 124, and the result is
		// later handed back with that code.
		IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(124, started.requestCode);
		// Pausing here and resuming only after the result is delivered lets the screen reload, and
		// only then does the status reach 已评价.
		c.pause();
		MyComment comment = open(MyComment.class, started.intent);
		((RatingBar) comment.findViewById(R.id.MyLargeRatingBar)).setRating(4);
		((EditText) comment.findViewById(R.id.mycomment_content)).setText("很认真");
		click(comment, R.id.mycomment_comimt);
		waitForToast("评价成功");
		assertEquals(124, shadowOf(comment).getResultCode());
		JSONArray comments = server.state.getJSONArray("comments");
		JSONObject last = comments.getJSONObject(comments.length() - 1);
		// The four fields are joined so that one assertion shows them all. A rating of 4 is stored
		// as "4.0", and user 101 is the order's student.
		assertEquals("1301 101 4.0 很认真", last.getString("orderId") + " " + last.getString("userId") + " "
				+ last.getString("score") + " " + last.getString("content"));
		// Robolectric does not pass the result between the two activities by itself, so it is
		// delivered by hand before resume.
		shadowOf(d).receiveResult(started.intent, 124, shadowOf(comment).getResultIntent());
		c.resume();
		waitForText(d, R.id.orderdetail_orderstatus, "已评价");
		assertEquals("6", order("1301").getString("status"));
		assertEquals(View.GONE, d.findViewById(R.id.orderdetail_order).getVisibility());
	}

	/** Status -> detail label, action (null = hidden), BillAdapter's top and bottom labels. */
	private static final String[][] TABLE = { { "-2", "等待接单", "同意预约", "待接单", "预约订单" },
			{ "0", "等待学生付款", null, "等待付款", "订单已确认" }, { "1", "等待开始上课", "开始课程", "未开始", "订单已确认" },
			{ "2", "正在上课中", "结束课程", "正在进行", "订单已确认" }, { "3", "超时未支付", null, "超时未支付", "订单已确认" },
			{ "4", "等待评价", "评价", "待评价", "订单已确认" }, { "5", "等待评价", "评价", "已评价", "订单已确认" },
			{ "6", "已评价", null, "已评价", "订单已确认" }, { "7", "已结束", null, "已结束", "订单已确认" },
			{ "8", "已取消", null, "已取消", "订单已确认" } };

	@Test
	public void everyStatusShowsItsLabelsActionAndDuration() throws Exception {
		// Indexes TABLE rows by their status string for lookup per list item.
		Map<String, String[]> table = new HashMap<String, String[]>();
		for (String[] row : TABLE) {
			table.put(row[0], row);
		}
		final ListView main = (ListView) login().findViewById(R.id.lv_main);
		// Moves the clock past the main list's first-page delay before the bill screen opens.
		advance(2000);
		final BillActivity bills = open(BillActivity.class, new Intent(app, BillActivity.class));
		waitFor("lists", new Callable<Boolean>() {
			public Boolean call() {
				// The main list's count includes the XListView's header and footer, so more than 2
				// means data has arrived; the bill pages must hold 9 and 4 rows.
				return main.getAdapter().getCount() > 2 && list(bills, 0).getCount() == 9 && list(bills, 1).getCount() == 4;
			}
		});
		// The main list's adapter is wrapped for its header and footer, so it is unwrapped to read
		// items by the same index as the bill pages.
		ListAdapter[] lists = { ((HeaderViewListAdapter) main.getAdapter()).getWrappedAdapter(), list(bills, 0), list(bills, 1) };
		Set<String> seen = new HashSet<String>();
		for (ListAdapter a : lists) {
			for (int i = 0; i < a.getCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>) a.getItem(i);
				String id = item.get("orderid"), status = item.get("status"), people = item.get("people");
				String[] want = table.get(status);
				// Status -1 has no TABLE row. Its action depends on whether teacher 1 has already
				// applied, and its bottom label depends on the people count, e.g. people "3" gives
				// "已有3人接单".
				if ("-1".equals(status)) {
					want = new String[] { status, "申请接单中", applications(id) > 0 ? "取消申请" : "申请接单", "待接单",
							"0".equals(people) ? "暂无接单" : "已有" + people + "人接单" };
				}
				// Only the first row of each case is checked; the key joins action, bottom-label
				// length and status, e.g. "同意预约4-2" for a -2 row, and a hidden action joins as
				// "null".
				if (!seen.add(want[2] + want[4].length() + status)) {
					continue;
				}
				View row = a.getView(i, null, main);
				// The order id is the assertion message, so a failure names the order.
				assertEquals(id, want[3] + want[4], text(row, R.id.order_listview_item_status) + text(row, R.id.order_listview_item_status1));
				OrderDetailActivity d = detail(id);
				assertEquals(id, want[1], text(d, R.id.orderdetail_orderstatus));
				assertEquals(id, want[2] == null ? View.GONE : View.VISIBLE, d.findViewById(R.id.orderdetail_order).getVisibility());
				if (want[2] != null) {
					assertEquals(id, want[2], text(d, R.id.orderdetail_order));
				}
				JSONObject o = order(id);
				// True for statuses 3 to 7. These show the real duration from MyUtils.getTime on
				// start and end time; the others show the booked duration followed by 个小时.
				boolean real = "34567".contains(status);
				assertEquals(id, real ? View.VISIBLE : View.GONE, d.findViewById(R.id.orderdetail_realduration).getVisibility());
				assertEquals(id, real ? MyUtils.getTime(o.getString("startTime"), o.getString("endTime"))
						: o.getString("duration") + "个小时", text(d, R.id.orderdetail_duration));
			}
		}
		// Thirteen distinct cases must have turned up across the three lists, so a lost seed order
		// fails here.
		assertEquals(13, seen.size());
		// Orders 1801 and 1601 pin getTime's exact output, with zero minutes and with a span just
		// under two hours.
		assertEquals("2小时0分钟", text(detail("1801"), R.id.orderdetail_duration));
		assertEquals("1小时59分钟", text(detail("1601"), R.id.orderdetail_duration));
	}

	@Test
	public void refusedActionsShowTheServersMessageAndChangeNothing() throws Exception {
		login();
		// Two screens for the same order both load in status 1, so the second still offers the
		// start action after the first has used it.
		OrderDetailActivity first = detail("1302"), second = detail("1302");
		tapAction(first, "开始课程");
		waitForText(first, R.id.orderdetail_orderstatus, "正在上课中");
		String started = order("1302").getString("startTime");
		tapAction(second, "开始课程");
		waitForToast("订单当前状态不能开始上课");
		assertEquals("2", order("1302").getString("status"));
		assertEquals(started, order("1302").getString("startTime"));

		OrderDetailActivity open = detail("1002");
		waitForText(open, R.id.orderdetail_order, "申请接单");
		// The server changes state on its own thread, so edits are made under its lock; order 1002
		// becomes taken by teacher 2 behind the open screen.
		synchronized (server.state) {
			order("1002").put("status", "1").put("teacherid", "2");
		}
		tapAction(open, "申请接单");
		waitForToast("该订单已不能申请");
		assertEquals(0, applications("1002"));

		// Order 1103 must not be shown, so its fields never fill; waiting for them would time out,
		// and only the toast is expected.
		detail("1103", false);
		waitForToast("无权查看该订单");
	}

	@Test
	public void orderPaidMeanwhileOffersStartWhenTheScreenReturns() throws Exception {
		login();
		Intent intent = new Intent(app, OrderDetailActivity.class).putExtra("orderid", "1201");
		ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
		// Order 1201 is at status 0, which has no action.
		OrderDetailActivity d = loaded(c.get(), "1201");
		assertEquals(View.GONE, d.findViewById(R.id.orderdetail_order).getVisibility());
		synchronized (server.state) {
			order("1201").put("status", "1");
		}
		// The pause and resume make the screen reload, and the reload picks up status 1 and its
		// start action.
		c.pause().resume();
		waitForText(d, R.id.orderdetail_orderstatus, "等待开始上课");
		assertEquals(View.VISIBLE, d.findViewById(R.id.orderdetail_order).getVisibility());
		tapAction(d, "开始课程");
		waitForText(d, R.id.orderdetail_orderstatus, "正在上课中");
	}

	// ---- helpers

	private OrderDetailActivity detail(String orderid) throws Exception {
		return detail(orderid, true);
	}

	private OrderDetailActivity detail(String orderid, boolean wait) throws Exception {
		OrderDetailActivity d = open(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class).putExtra("orderid", orderid));
		// With wait false the screen is returned as soon as it opens, for orders that never load.
		return wait ? loaded(d, orderid) : d;
	}

	/** Waits for the order's fields and, for an open order, for the application check's action. */
	private OrderDetailActivity loaded(final OrderDetailActivity d, final String orderid) throws Exception {
		// A matching order id means the detail reply has arrived. An open order's action text
		// stays empty until a separate application check answers, so that check is awaited too.
		waitFor("detail " + orderid, new Callable<Boolean>() {
			public Boolean call() {
				return orderid.equals(text(d, R.id.orderdetail_orderid))
						&& !(text(d, R.id.orderdetail_orderstatus).equals("申请接单中") && text(d, R.id.orderdetail_order).isEmpty());
			}
		});
		return d;
	}

	private void tapAction(OrderDetailActivity d, String action) {
		assertEquals(action, text(d, R.id.orderdetail_order));
		d.findViewById(R.id.orderdetail_order).performClick();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListAdapter list(BillActivity bills, int page) {
		for (Fragment f : bills.getSupportFragmentManager().getFragments()) {
			// Page 0 is Bill1Fragment and any other page Bill2Fragment; a fragment counts only
			// once it has a view.
			if ((page == 0 ? Bill1Fragment.class : Bill2Fragment.class).isInstance(f) && f.getView() != null) {
				return ((ListView) f.getView().findViewById(R.id.bill_listview)).getAdapter();
			}
		}
		// Before the fragment has a view, an empty adapter with count 0 is returned so waitFor can
		// keep polling without a null.
		return new ArrayAdapter<String>(bills, 0);
	}

	private JSONObject order(String id) throws Exception {
		JSONArray orders = server.state.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (id.equals(orders.getJSONObject(i).getString("orderid"))) {
				return orders.getJSONObject(i);
			}
		}
		// fail throws AssertionError, so the null after it is only there for the compiler's sake.
		fail("no order " + id);
		return null;
	}

	private int applications(String orderid) throws Exception {
		int n = 0;
		JSONArray a = server.state.getJSONArray("applications");
		for (int i = 0; i < a.length(); i++) {
			// Counts only teacher "1"'s applications for this order, so rows from other teachers
			// do not change the result.
			n += orderid.equals(a.getJSONObject(i).getString("orderid")) && "1".equals(a.getJSONObject(i).getString("teacherid")) ? 1 : 0;
		}
		return n;
	}
}

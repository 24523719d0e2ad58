package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.letingTeacher.view.XListView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OrderListTest extends AppTestCase {

	/** Moves the clock past the screen's 2 s delay and waits until the list holds rows data rows. */
	private void waitRows(final ListView list, final int rows) throws Exception {
		advance(2000);
		waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() - 2 == rows;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static String row(ListView list, int index, String key) {
		return ((Map<String, String>) list.getItemAtPosition(index + 1)).get(key);
	}

	private static void touch(ListView list, int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 50, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void orderListPagesRefreshesAndOpensDetail() throws Exception {
		final MainActivity main = login();
		final XListView list = (XListView) main.findViewById(R.id.lv_main);
		assertEquals(0, list.getCount() - 2); // the first page waits 2 s
		waitRows(list, 15);
		String first = row(list, 0, "orderid");
		// pull to refresh reloads from the server
		JSONArray orders = server.state.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getString("id").equals(first)) {
				orders.getJSONObject(i).put("subject", "物理");
			}
		}
		touch(list, MotionEvent.ACTION_DOWN, 20);
		touch(list, MotionEvent.ACTION_MOVE, 170);
		touch(list, MotionEvent.ACTION_MOVE, 320);
		touch(list, MotionEvent.ACTION_UP, 320);
		waitRows(list, 15);
		assertEquals("物理", row(list, 0, "subject"));
		// load more through the footer adds the last 2
		main.findViewById(R.id.xlistview_footer_content).performClick();
		waitRows(list, 17);
		// the next, empty page says there are no more
		main.findViewById(R.id.xlistview_footer_content).performClick();
		advance(2000);
		waitForToast("没有更多的订单");
		assertEquals(17, list.getCount() - 2);
		// the head picture comes from the server (48 px; the bundled one is 96)
		waitFor("the server's head picture", new Callable<Boolean>() {
			public Boolean call() {
				Drawable head = main.findViewById(R.id.rl_main_headimg).getBackground();
				return ((BitmapDrawable) head).getBitmap().getWidth() == 48;
			}
		});
		// a tap on the third row opens its detail
		list.performItemClick(list.getChildAt(3), 3, 3);
		OrderDetailActivity detail = next(main, OrderDetailActivity.class);
		assertEquals(row(list, 2, "orderid"), detail.getIntent().getStringExtra("orderid"));
		// Back asks before leaving
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("是否退出乐听老师?", ((TextView) exit.findViewById(R.id.dialog_title)).getText().toString());
		exit.findViewById(R.id.tv_cancel).performClick();
		assertFalse(exit.isShowing());
	}
}

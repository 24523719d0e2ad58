/*
 * Covers the region picker and the sorting of its list. ChooseAddress, ChangeCityActivity and
 * ChangedstActivity are each started for result 111, and the test opens every child from the
 * intent its parent queued. Results are then handed back by hand from the innermost screen
 * outwards. Other cases cover the pinyin ordering, side-bar jumps and the unreachable-server
 * toast.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.letingTeacher.util.MyDatabaseHelper;
import com.silent.handle.SideBar;
import com.silent.model.ProviceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class AreaTest extends AppTestCase {

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((ProviceModel) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	private void waitOrders(final ListView orders, final int count) throws Exception {
		// Moves the clock first so that the delayed order load comes due.
		advance(2000);
		waitFor(count + " orders", new Callable<Boolean>() {
			public Boolean call() {
				// The list holds two rows besides the orders, so 15 orders means 17 rows.
				return orders.getCount() == count + 2;
			}
		});
	}

	private ListView regions(final Activity screen, final int count) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.country_lvcountry);
		waitFor(count + " regions", new Callable<Boolean>() {
			public Boolean call() {
				// Checks the adapter first, because getCount is 0 before the list is filled.
				return list.getAdapter() != null && list.getCount() == count;
			}
		});
		return list;
	}

	private static void tap(ListView list, String name) {
		int i = names(list).indexOf(name);
		// Uses the position as both position and id.
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Opens the screen that the given one started for result 111. */
	private static <T extends Activity> T opened(Activity screen, Class<T> type) {
		// Takes the queued intent off the queue, so each call sees the next screen started for
		// result.
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(111, asked.requestCode);
		assertEquals(type.getName(), asked.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, asked.intent).setup().get();
	}

	/** Hands the finished screen's result to the screen that asked for it, as the system does. */
	private static void deliver(Activity done, Activity asker) {
		// A screen must have called finish before its result is passed on.
		assertTrue(done.isFinishing());
		shadowOf(asker).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
	}

	@Test
	public void chosenDistrictTravelsBackAndReloadsTheOrderList() throws Exception {
		MainActivity main = login();
		final ListView orders = (ListView) main.findViewById(R.id.lv_main);
		waitOrders(orders, 15);
		click(main, R.id.rl_main_changetext);
		ChooseAddress choose = opened(main, ChooseAddress.class);
		ListView provinces = regions(choose, 4);
		assertEquals("[北京, 广东省, 上海, 浙江省]", names(provinces).toString());
		// After the province load, the address table of the Local database holds 21 rows.
		assertEquals(21, DatabaseUtils.queryNumEntries(
				new MyDatabaseHelper(app, "Local", 1).getReadableDatabase(), "address"));
		tap(provinces, "浙江省");
		ChangeCityActivity city = opened(choose, ChangeCityActivity.class);
		// The province's id travels as parentid to the city screen.
		assertEquals("330000", city.getIntent().getStringExtra("parentid"));
		tap(regions(city, 2), "杭州市");
		ChangedstActivity dst = opened(city, ChangedstActivity.class);
		tap(regions(dst, 2), "西湖区");
		// Delivered innermost first: each parent finishes only after receiving its child's result,
		// and deliver checks that it is finishing.
		deliver(dst, city);
		deliver(city, choose);
		deliver(choose, main);
		assertEquals("当前位置: 浙江省杭州市西湖区",
				((TextView) main.findViewById(R.id.main_address)).getText().toString());
		// The chosen district reloads the list with 4 orders, so 6 rows.
		waitOrders(orders, 4);
	}

	@Test
	public void regionListSortsByPinyinAndTheSideBarJumpsToALetter() throws Exception {
		JSONArray regions = new JSONArray();
		for (String name : new String[] { "9号地区", "山西省" }) {
			// IDs become 990000 and 990001 because length grows after each put, and both go ahead
			// of the seed regions.
			regions.put(new JSONObject().put("id", 990000 + regions.length()).put("parentid", 100000)
					.put("leveltype", 1).put("name", name));
		}
		JSONArray seed = server.state.getJSONArray("regions");
		for (int i = 0; i < seed.length(); i++) {
			regions.put(seed.get(i));
		}
		server.state.put("regions", regions);
		ChooseAddress choose = open(ChooseAddress.class, new Intent(app, ChooseAddress.class));
		ListView list = regions(choose, 6);
		// 北京 is B, 广东省 G, 山西省 "shan" before 上海 "shang", then 浙江省 Z. 9号地区 has no letter, so it
		// comes last, as "#" does.
		assertEquals("[北京, 广东省, 山西省, 上海, 浙江省, 9号地区]", names(list).toString());
		SideBar bar = (SideBar) choose.findViewById(R.id.sidrbar);
		// Same band size that SideBar computes from its height.
		float band = bar.getHeight() / 27f;
		int[] letters = { 18, 3, 6, 26 }; // S, D (no rows), G, #
		// S selects 山西省 at 2. D matches no row, so the selection stays at 2. G selects 广东省 at 1,
		// and # selects 9号地区 at 5.
		int[] selected = { 2, 2, 1, 5 };
		for (int i = 0; i < letters.length; i++) {
			// Down picks the letter and up clears choose, so each tap fires the listener afresh.
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				// A y value at the band centre, (i + 0.5) × band, maps exactly to band i.
				MotionEvent e = MotionEvent.obtain(0, 0, action, 5, (letters[i] + 0.5f) * band, 0);
				bar.dispatchTouchEvent(e);
				e.recycle();
			}
			assertEquals(selected[i], list.getSelectedItemPosition());
		}
	}

	@Test
	public void regionListOnAnUnreachableServerShowsTheServerToast() throws Exception {
		// Stopped before the screen opens, so its first region request already fails.
		server.stop();
		ChooseAddress choose = open(ChooseAddress.class, new Intent(app, ChooseAddress.class));
		waitForToast("服务器好像不给力，请稍等");
		// The list stays empty after the failed load.
		assertEquals(0, ((ListView) choose.findViewById(R.id.country_lvcountry)).getCount());
	}
}

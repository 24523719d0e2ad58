/*
 * Logs in, opens the left drawer by tapping the head picture, checks that it shows the account's
 * phone number, and closes it through the main-menu row. Each remaining menu row is then tapped in
 * turn, and the screen it starts must be the matching activity.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;

public class MenuTest extends AppTestCase {

	/** Lets the drawer's slide finish: the clock moves on and the drawer takes its next step. */
	private void settle(DrawerLayout drawer) {
		// Ten 100 ms steps give the slide one simulated second in total.
		for (int i = 0; i < 10; i++) {
			advance(100);
			drawer.computeScroll();
		}
	}

	@Test
	public void sideMenuOpensFromTheHeadAndLeadsToEachScreen() throws Exception {
		MainActivity main = login();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		click(main, R.id.rl_main_headimg);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals("13800000000", ((TextView) main.findViewById(R.id.usertel)).getText().toString());
		click(main, R.id.ll_leftmenu_main);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		// rows and screens are parallel arrays, so entry i of one goes with entry i of the other;
		// adding a row needs an entry in both.
		int[] rows = { R.id.ll_leftmenu_headlayout, R.id.ll_leftmenu_historybill, R.id.ll_leftmenu_timetable,
				R.id.ll_leftmenu_wallet, R.id.ll_leftmenu_aboutus };
		Class<?>[] screens = { UserSetActivity.class, BillActivity.class, TimetableActivity.class,
				WalletActivity.class, AboutUsActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(main, rows[i]);
			// asSubclass turns the Class<?> into the activity class next() takes, and throws
			// ClassCastException for an entry that is not an activity.
			next(main, screens[i].asSubclass(Activity.class));
		}
	}
}

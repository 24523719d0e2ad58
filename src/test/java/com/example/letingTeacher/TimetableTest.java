/*
 * Tests the timetable screen, reached from the main menu. It runs in Robolectric's native graphics
 * mode. goTo taps the month arrows until the calendar shows a target month. The first test taps
 * the cell of 20 December 2026 by computing its coordinates, checks that day's two courses and
 * opens the second. It then opens the recent-courses screen. The second test checks the month text
 * when stepping across a year boundary.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.letingTeacher.view.CalendarView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimetableTest extends AppTestCase {

	private TimetableActivity open() throws Exception {
		MainActivity main = login();
		click(main, R.id.ll_leftmenu_timetable);
		TimetableActivity table = next(main, TimetableActivity.class);
		ListView list = table.findViewById(R.id.activity_timetable_listview);
		// The list gets an adapter only once today's courses have loaded.
		waitFor("today's courses", () -> list.getAdapter() != null);
		return table;
	}

	/** Taps the arrows until the calendar shows the month, as a user does. */
	private String goTo(TimetableActivity table, int year, int month) {
		CalendarView calendar = table.findViewById(R.id.calendar_timetable);
		// The loop is capped at 1200 taps, which is 100 years, so an arrow that does nothing fails
		// the later assert instead of hanging the test.
		for (int i = 0; i < 1200; i++) {
			// getYearAndmonth gives "year-month" with an unpadded month, such as "2027-1".
			String[] shown = calendar.getYearAndmonth().split("-");
			// The difference is counted in months: showing 2026-12 with target 2027-1 gives 24325
			// − 24324 = 1, one tap on the right arrow.
			int diff = year * 12 + month - Integer.parseInt(shown[0]) * 12 - Integer.parseInt(shown[1]);
			if (diff == 0) {
				break;
			}
			click(table, diff > 0 ? R.id.rl_timetable_rightarrow : R.id.rl_timetable_leftarrow);
		}
		return ((TextView) table.findViewById(R.id.tv_timetable_month)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dayOfTimetableListsCoursesAndRecentCourses() throws Exception {
		TimetableActivity table = open();
		assertEquals("2026年12月", goTo(table, 2026, 12));
		CalendarView calendar = table.findViewById(R.id.calendar_timetable);
		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(2026, Calendar.DECEMBER, 1);
		// The cell index counts from Sunday in the first row. 1 Dec 2026 is a Tuesday (DAY_OF_WEEK
		// 3), so the 20th is 3 − 1 + 19 = 21.
		int i = first.get(Calendar.DAY_OF_WEEK) - 1 + 20 - 1;
		// The view is split into 7 equal columns and 7 equal rows, with day rows starting at row
		// 1. Cell 21 is column 0 and row 3, so x = 0.5·w/7 and y = 4.5·h/7.
		float x = (i % 7 + 0.5f) * calendar.getWidth() / 7, y = (i / 7 + 1.5f) * calendar.getHeight() / 7;
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		ListView list = table.findViewById(R.id.activity_timetable_listview);
		waitFor("2 courses on the 20th", () -> list.getAdapter().getCount() == 2);
		// The row must be laid out fully inside the list before it is clicked.
		waitFor("first course row fully shown", () -> list.getChildCount() > 0 && list.getChildAt(0).getBottom() <= list.getHeight());
		assertEquals("1301", ((Map<String, String>) list.getAdapter().getItem(0)).get("orderid"));
		assertEquals("1302", ((Map<String, String>) list.getAdapter().getItem(1)).get("orderid"));
		// The click goes to the view of position 1, so the second course's orderid must reach
		// OrderDetailActivity.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("1302", next(table, OrderDetailActivity.class).getIntent().getStringExtra("orderid"));

		click(table, R.id.it_timetable_courseing);
		ListView recent = next(table, RecentlyCourseActivity.class).findViewById(R.id.recentlycourse_listview);
		waitFor("3 recent courses", () -> recent.getAdapter() != null && recent.getAdapter().getCount() == 3);
	}

	@Test
	public void calendarMonthChangesAcrossTheYear() throws Exception {
		TimetableActivity table = open();
		CalendarView calendar = table.findViewById(R.id.calendar_timetable);
		TextView month = table.findViewById(R.id.tv_timetable_month);
		assertEquals("2027年1月", goTo(table, 2027, 1));
		// One step back from January must wrap to December of the year before, and one step
		// forward must come back.
		click(table, R.id.rl_timetable_leftarrow);
		assertEquals("2026-12", calendar.getYearAndmonth());
		assertEquals("2026年12月", month.getText().toString());
		click(table, R.id.rl_timetable_rightarrow);
		assertEquals("2027-1", calendar.getYearAndmonth());
		assertEquals("2027年1月", month.getText().toString());
	}
}

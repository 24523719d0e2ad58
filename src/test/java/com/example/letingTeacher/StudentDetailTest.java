/*
 * Tests the student profile that a teacher reaches from an order. It opens in
 * TeacherDetailActivity with the student's userid and a flag of 1 or 0 from the order. The first
 * test loads the name, sex, rating and head picture. Tapping the picture opens LargeActivity, the
 * comment row opens a paged CommentActivity, and the contact row opens a phone dialog whose 确定
 * starts a dial intent. An order with flag 0 hides the contact row. A failed load leaves the
 * contact row without a dialog.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StudentDetailTest extends AppTestCase {

	@Test
	public void studentRowShowsProfilePictureCommentsAndPhone() throws Exception {
		final TeacherDetailActivity s = student("1301");
		// Order 1301 passes flag 1 and the student's userid 101.
		assertEquals(1, s.getIntent().getIntExtra("flag", -1));
		assertEquals("101", s.getIntent().getStringExtra("userid"));
		waitFor("head picture", new Callable<Boolean>() {
			public Boolean call() {
				Drawable head = s.findViewById(R.id.teacher_detailinfo_head).getBackground();
				// The wait ends only when the background is a decoded bitmap 48 pixels wide.
				return head instanceof BitmapDrawable && ((BitmapDrawable) head).getBitmap().getWidth() == 48;
			}
		});
		assertEquals("刘同学", text(s, R.id.teacher_detailinfo_name));
		assertEquals("♂", text(s, R.id.teacher_detailinfo_sex));
		// the server's "4.4" on a bar of half stars
		assertEquals(4.5f, ((RatingBar) s.findViewById(R.id.app_ratingbar)).getRating(), 0.01f);
		// a help call keeps the profile that the rows below pass on
		callForHelp(s);

		click(s, R.id.teacher_detailinfo_head);
		final LargeActivity large = next(s, LargeActivity.class);
		// The base URL and the file name are passed as two separate extras.
		assertEquals(server.baseUrl() + "pic/", large.getIntent().getStringExtra("url"));
		assertEquals("s101.png", large.getIntent().getStringExtra("picture"));
		waitFor("large picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) large.findViewById(R.id.image)).getDrawable() != null;
			}
		});

		click(s, R.id.teacher_detailinfo_comment);
		final CommentActivity comments = next(s, CommentActivity.class);
		assertEquals("101", comments.getIntent().getStringExtra("userid"));
		// The first page holds 15 comments; tapping the list footer loads one more.
		waitForRows(comments, 15);
		click(comments, R.id.xlistview_footer_content);
		waitForRows(comments, 16);

		click(s, R.id.teacher_detailinfo_contactlayout);
		Dialog phone = ShadowDialog.getLatestDialog();
		// An 11-digit number is shown split 3-4-4 with dashes, while the dial URI gets the bare
		// digits.
		assertEquals("137-0000-0101", ((TextView) phone.findViewById(R.id.phonecall_tel)).getText().toString());
		phone.findViewById(R.id.phonecall_ensure).performClick();
		Intent dial = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13700000101", dial.getDataString());
	}

	@Test
	public void studentOfAnUnagreedBookingHidesThePhone() throws Exception {
		TeacherDetailActivity s = student("1101");
		assertEquals(0, s.getIntent().getIntExtra("flag", -1));
		waitForText(s, R.id.teacher_detailinfo_name, "刘同学");
		// With flag 0 the contact row is gone entirely, not just empty.
		assertEquals(View.GONE, s.findViewById(R.id.teacher_detailinfo_contactlayout).getVisibility());
	}

	/** Logs in, opens the order's detail and taps its student row, as a teacher reaches a student. */
	private TeacherDetailActivity student(String orderid) throws Exception {
		// The login result is not needed; only its signed-in state is.
		login();
		OrderDetailActivity d = open(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class).putExtra("orderid", orderid));
		waitForText(d, R.id.orderdetail_teacher_name, "刘同学");
		click(d, R.id.orderdetail_teacher_layout);
		return next(d, TeacherDetailActivity.class);
	}

	private void waitForRows(final CommentActivity c, final int rows) throws Exception {
		waitFor(rows + " comments", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) c.findViewById(R.id.comment_listview);
				// The adapter count includes the list's header and footer views, so both are
				// subtracted to count comments.
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		});
	}


	@Test
	public void phoneRowNeedsTheProfileAndShowsAShortNumberWhole() throws Exception {
		// The first student's phone is set to five digits before the page loads.
		server.state.getJSONArray("students").getJSONObject(0).put("phone", "95588");
		TeacherDetailActivity s = student("1301");
		waitForText(s, R.id.teacher_detailinfo_name, "刘同学");
		click(s, R.id.teacher_detailinfo_contactlayout);
		// A five-digit number is shown as is, without dashes.
		assertEquals("95588", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.phonecall_tel)).getText().toString());

		// With the server stopped, the page is opened directly so that its profile request fails.
		server.stop();
		TeacherDetailActivity failed = open(TeacherDetailActivity.class,
				new Intent(app, TeacherDetailActivity.class).putExtra("userid", "101").putExtra("flag", 1));
		waitForToast("服务器好像不给力，请稍等");
		Dialog progress = ShadowDialog.getLatestDialog();
		click(failed, R.id.teacher_detailinfo_contactlayout);
		// The latest dialog must stay the same object, so tapping the contact row opened no phone
		// dialog.
		assertSame("no number to call", progress, ShadowDialog.getLatestDialog());
	}
}

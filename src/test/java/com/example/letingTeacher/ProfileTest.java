package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProfileTest extends AppTestCase {

	/** Taps a subject button, then the subject (0 = none) and 确定 in the popup it opens. */
	private static void pick(Activity more, int button, int subject) {
		more.findViewById(button).performClick();
		// The popup is read from the activity's private field by name, so renaming
		// subjectPopupWindow breaks every test that calls pick.
		PopupWindow popup = ReflectionHelpers.getField(more, "subjectPopupWindow");
		assertTrue(popup.isShowing());
		// With 0 no subject is tapped and 确定 confirms as is; in
		// moreSettingsWithoutSubjectAreNotSent this leaves the slot showing 选择.
		if (subject != 0) {
			popup.getContentView().findViewById(subject).performClick();
		}
		popup.getContentView().findViewById(R.id.choose_ensure).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void ownProfileShowsAndMoreSettingsAreSaved() throws Exception {
		UserSetActivity set = openSettings(login());
		click(set, R.id.user_set_info);
		SetUserInfomationActivity info = next(set, SetUserInfomationActivity.class);
		// The profile arrives from the server after the screen opens, so the test waits for the
		// name before reading the other fields.
		waitFor("profile", () -> "张老师".equals(text(info, R.id.user_infomation_usernametext)));
		assertEquals("男", text(info, R.id.user_infomation_sextext));
		assertEquals("浙江大学", text(info, R.id.user_infomation_school));
		assertEquals("汉语言文学", text(info, R.id.user_infomation_major));

		click(info, R.id.user_infomation_more);
		MoreSetActivity more = next(info, MoreSetActivity.class);
		// The first two slots come prefilled from the teacher's stored subjects; only the third is
		// chosen here.
		assertEquals("语文", text(more, R.id.activity_moreset_sub1));
		assertEquals("数学", text(more, R.id.activity_moreset_sub2));
		pick(more, R.id.activity_moreset_sub3, R.id.choose_wuli);
		assertEquals("物理", text(more, R.id.activity_moreset_sub3));
		type(more, R.id.activity_moreset_introduction, "擅长物理实验教学");
		click(more, R.id.activity_moreset_save);
		waitFor("saved", () -> more.isFinishing());
		assertEquals(222, shadowOf(more).getResultCode());
		JSONObject teacher = server.state.getJSONArray("teachers").getJSONObject(0);
		// The three slots are joined with commas in slot order: 语文 + 数学 + 物理 gives "语文,数学,物理".
		assertEquals("语文,数学,物理", teacher.getString("subject"));
		assertEquals("擅长物理实验教学", teacher.getString("introduction"));
		// The prize is not edited on this screen, yet the server must still hold its value after
		// the save.
		assertEquals("全国大学生数学竞赛二等奖", teacher.getString("prize"));
		// The more screen's result is handed to the profile screen by hand here; on code 222 that
		// screen must finish with the same code.
		shadowOf(info).receiveResult(more.getIntent(), 222, shadowOf(more).getResultIntent());
		assertTrue(info.isFinishing());
		assertEquals(222, shadowOf(info).getResultCode());
	}

	@Test
	public void moreSettingsWaitForTheProfile() throws Exception {
		UserSetActivity set = openSettings(login());
		// Stopping the server after login makes only the profile request fail.
		server.stop();
		click(set, R.id.user_set_info);
		SetUserInfomationActivity info = next(set, SetUserInfomationActivity.class);
		waitForToast("服务器好像不给力，请稍等");
		click(info, R.id.user_infomation_more);
		// No activity may start, because the "more" screen needs data from a profile that never
		// loaded.
		assertNull(shadowOf(info).peekNextStartedActivity());
	}

	@Test
	public void moreSettingsWithoutSubjectAreNotSent() throws Exception {
		// The extras are those the profile screen hands on; subject "语文" fills the first slot.
		MoreSetActivity more = open(MoreSetActivity.class, new Intent(app, MoreSetActivity.class)
				.putExtra("subject", "语文").putExtra("userid", "1").putExtra("phone", "13800000000"));
		pick(more, R.id.activity_moreset_sub1, 0);
		assertEquals("选择", text(more, R.id.activity_moreset_sub1));
		// a touch outside closes the popup and lifts the dimming as its buttons do
		click(more, R.id.activity_moreset_sub2);
		// An open popup dims the activity window to alpha 0.7.
		assertEquals(0.7f, more.getWindow().getAttributes().alpha, 0.001f);
		PopupWindow popup = ReflectionHelpers.getField(more, "subjectPopupWindow");
		// An ACTION_OUTSIDE event at 0,0, sent to the popup's root view, plays the part of a tap
		// outside the popup.
		MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
		popup.getContentView().getRootView().dispatchTouchEvent(outside);
		assertFalse(popup.isShowing());
		assertEquals(1f, more.getWindow().getAttributes().alpha, 0.001f);
		click(more, R.id.activity_moreset_save);
		// With every slot empty the save shows this toast, leaves no dialog showing and keeps the
		// screen open.
		assertEquals("擅长科目至少选择一个", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(more.isFinishing());
	}
}

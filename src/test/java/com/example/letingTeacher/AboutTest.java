/*
 * Logs in and drives the about screen. Each of seven rows opens FunctionActivity with flag 1 to 7
 * and the matching title, and the contact row opens a phone dialog. The version row shows an
 * update notice whose positive button starts a package installer on a downloaded file. After the
 * server's versionCode is lowered, the same row gives the up-to-date toast.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AboutTest extends AppTestCase {

	@Test
	public void aboutOpensPagesPhoneDialogAndUpdates() throws Exception {
		MainActivity main = login();
		// Login raises its own update notice. Waiting for it first keeps it from arriving later
		// and being taken for the about screen's notice.
		waitFor("main screen's update notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(main, R.id.ll_leftmenu_aboutus);
		AboutUsActivity about = next(main, AboutUsActivity.class);
		int[] rows = { R.id.aboutus_function, R.id.aboutus_website, R.id.aboutus_weibo, R.id.aboutus_addus,
				R.id.aboutus_service, R.id.aboutus_cooperation, R.id.aboutus_weixin };
		String[] titles = { "功能介绍", "官方网站", "官方微博", "加入我们", "服务条款", "商务合作", "微信公众号" };
		for (int i = 0; i < rows.length; i++) {
			click(about, rows[i]);
			FunctionActivity page = next(about, FunctionActivity.class);
			// Flag is row position plus one, so the third row, 官方微博, gets 3.
			assertEquals(i + 1, page.getIntent().getIntExtra("flag", 0));
			assertEquals(titles[i], ((TextView) page.findViewById(R.id.activity_function_title)).getText().toString());
		}
		click(about, R.id.aboutus_contact);
		TextView phone = ShadowDialog.getLatestDialog().findViewById(R.id.phonecall_tel);
		assertEquals("000-00000000", phone.getText().toString());

		// Compared by identity, so the dialog already shown cannot satisfy the wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(about, R.id.aboutus_version);
		waitFor("update notice", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(notice).getTitle().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("installer", () -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent must point at a non-empty downloaded file.
		assertTrue(new File(install.getData().getPath()).length() > 0);

		// With versionCode 1 in the server state, the same check answers with the up-to-date toast
		// instead of a notice.
		server.state.getJSONObject("version").put("versionCode", 1);
		click(about, R.id.aboutus_version);
		waitForToast("已经是最新版本");
	}
}

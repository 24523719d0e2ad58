/*
 * Logs in, opens settings and confirms the logout dialog, then checks four things: the server
 * marks the first teacher offline, and the login screen opens. The stored password is removed
 * while the account and user id stay. The account field comes back filled in, and no progress
 * dialog is left showing.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends AppTestCase {

	@Test
	public void logoutForgetsOnlyThePasswordAndTheLauncherWaitsForIt() throws Exception {
		UserSetActivity set = openSettings(login());
		click(set, R.id.user_set_loginout);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("是否退出登陆?", ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
		confirm.findViewById(R.id.tv_confirm).performClick();
		// The logout reply arrives on another thread, so the next screen only starts after it;
		// asserting straight away would find nothing started.
		waitFor("the launcher", () -> shadowOf(set).peekNextStartedActivity() != null);
		assertEquals("0", server.state.getJSONArray("teachers").getJSONObject(0).getString("online"));
		LoginActivity login = next(set, LoginActivity.class);

		SharedPreferences prefs = app.getSharedPreferences("localusers", 0);
		assertFalse(prefs.contains("userpwd"));
		assertEquals("13800000000", prefs.getString("account", null));
		assertEquals("1", prefs.getString("userid", null));
		assertEquals("13800000000", ((EditText) login.findViewById(R.id.activity_login_account)).getText().toString());
		// With the password gone, the login screen must not start MainActivity on its own, unlike
		// the relaunch in LoginTest.
		assertNull(shadowOf(login).peekNextStartedActivity());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}
}

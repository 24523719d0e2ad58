/*
 * Checks three ways a login is refused. A wrong password shows the server's message and stores no
 * password. A blank account or password is stopped locally with its own toast. An unreachable
 * server gives the server toast. In each case no main screen is started.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginRefusalTest extends AppTestCase {

	/**
	 * Returns right after the click, before any reply, so callers do the waiting.
	 */
	private LoginActivity tryLogin(String account, String pwd) {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.activity_login_account, account);
		type(login, R.id.activity_login_pwd, pwd);
		click(login, R.id.activity_login_login);
		return login;
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStaysOnLogin() throws Exception {
		LoginActivity login = tryLogin("13800000000", "654321");
		waitForToast("密码错误");
		assertNull(shadowOf(login).peekNextStartedActivity());
		// Nothing is saved under userpwd in the localusers preferences after a refusal.
		assertFalse(app.getSharedPreferences("localusers", 0).contains("userpwd"));
	}

	@Test
	public void emptyAccountOrPasswordIsRefusedWithoutARequest() throws Exception {
		// An account of spaces alone counts as empty.
		LoginActivity login = tryLogin("   ", "123456");
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.activity_login_account, "13800000000");
		type(login, R.id.activity_login_pwd, "");
		click(login, R.id.activity_login_login);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// Exactly the two toasts, with none from any request in between.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(login).peekNextStartedActivity());
		// No progress dialog appeared, so the checks came before any request.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void unreachableServerSaysSo() throws Exception {
		// Stopped before the attempt, so the login request cannot connect.
		server.stop();
		LoginActivity login = tryLogin("13800000000", "123456");
		waitForToast("服务器好像不给力，请稍等");
		assertNull(shadowOf(login).peekNextStartedActivity());
	}
}

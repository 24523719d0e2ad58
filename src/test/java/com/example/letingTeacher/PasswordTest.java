/*
 * Exercises the find-password flow and the change-password screen against the test server. The
 * find flow goes from phone to SMS code to new password. The tests check toasts, which screens
 * start, and the first teacher's stored password hash in server.state. SMS codes are read back
 * from log lines tagged SMSSDK. Input checks must fail before any request, which
 * assertNoRequestRunning confirms by finding no ProgressDialog showing. garbleReplies makes
 * requests end with the server toast.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestCase {
	/**
	 * Compared with storedPassword(); the first teacher starts with the hash named for 123456.
	 */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
	private static final String MD5_654321 = "c33367701511b4f6020ec61ded352059";
	private static final String SERVER_TOAST = "服务器好像不给力，请稍等";
	private static final int[] FIND_FIELDS = { R.id.finddetailpwd_newpwd, R.id.finddetailpwd_newpwd1 };
	private static final int[] CHANGE_FIELDS = { R.id.user_set_changepwd_old, R.id.user_set_changepwd_1,
			R.id.user_set_changepwd_2 };

	private String storedPassword() throws Exception {
		// The first teacher in server state is the account the tests log in as.
		return server.state.getJSONArray("teachers").getJSONObject(0).getString("password");
	}

	/** Types the phone, taps 获取短信验证码, waits for the countdown and reads the code the SMS brought. */
	private String requestCode(FindPwdTelActivity screen, String phone) throws Exception {
		type(screen, R.id.findpwdtel_tel, phone);
		click(screen, R.id.findpwdtel_tip);
		TextView tip = (TextView) screen.findViewById(R.id.findpwdtel_tip);
		// The countdown only starts once the request is accepted, so by then the SMS line has been
		// logged.
		waitFor("the resend countdown", () -> tip.getText().toString().endsWith("秒后可重发"));
		List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMSSDK");
		String last = sms.get(sms.size() - 1).msg;
		assertTrue(last, last.startsWith("SMS to " + phone + ":"));
		// The code is the last four characters of the newest SMSSDK line, e.g. "...:1234" gives
		// "1234".
		return last.substring(last.length() - 4);
	}

	/** Types the values into the fields, presses the button and checks the toast (if given). */
	private void enter(Activity screen, int[] fields, int button, String toast, String... values) {
		// Values pair with fields by index, so there must be at least as many values as fields.
		for (int i = 0; i < fields.length; i++) {
			type(screen, fields[i], values[i]);
		}
		click(screen, button);
		// Passing a null toast suits requests whose toast arrives later, for which callers use
		// waitForToast.
		if (toast != null) {
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
	}

	private void assertNoRequestRunning() {
		// A showing ProgressDialog is taken to mean a request is still running.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	private ChangePwd openChangePwd() throws Exception {
		UserSetActivity set = openSettings(login());
		click(set, R.id.user_set_pwd);
		return next(set, ChangePwd.class);
	}

	@Test
	public void forgottenPasswordIsResetBySmsCodeAndTheNewOneLogsIn() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		click(login, R.id.activity_login_forgetpwd);
		FindPwdTelActivity tel = next(login, FindPwdTelActivity.class);
		String code = requestCode(tel, "13800000000");
		// A wrong code is tried first; it gets the server toast and the screen stays, and then the
		// real code is entered.
		type(tel, R.id.findpwdtel_code, "0000");
		click(tel, R.id.findpwdtel_btn);
		waitForToast(SERVER_TOAST);
		type(tel, R.id.findpwdtel_code, code);
		click(tel, R.id.findpwdtel_btn);
		FindDetailActivity detail = next(tel, FindDetailActivity.class);
		// Gives a second start time to happen before checking that the right code opened just one
		// screen.
		Thread.sleep(300);
		assertNull("the right code opens one screen", shadowOf(tel).peekNextStartedActivity());
		type(detail, R.id.finddetailpwd_newpwd, "654321");
		type(detail, R.id.finddetailpwd_newpwd1, "654321");
		click(detail, R.id.finddetailpwd_ensure);
		LoginActivity again = next(detail, LoginActivity.class);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MD5_654321, storedPassword());
		type(again, R.id.activity_login_account, "13800000000");
		type(again, R.id.activity_login_pwd, "654321");
		click(again, R.id.activity_login_login);
		next(again, MainActivity.class);
	}

	@Test
	public void findPasswordRefusesBadOrUnknownPhonesAndAWrongSmsCode() throws Exception {
		FindPwdTelActivity tel = open(FindPwdTelActivity.class, new Intent(app, FindPwdTelActivity.class));
		// A code with no phone entered also ends with the server toast.
		type(tel, R.id.findpwdtel_code, "1234");
		click(tel, R.id.findpwdtel_btn);
		waitForToast(SERVER_TOAST);
		// Cleared so that the next enter call reads its own toast, not this one.
		ShadowToast.reset();
		int[] phone = { R.id.findpwdtel_tel };
		// An empty phone and one that fails the number check are both refused at once, without a
		// request.
		enter(tel, phone, R.id.findpwdtel_tip, "请输入电话号码", "");
		enter(tel, phone, R.id.findpwdtel_tip, "请输入正确的电话号码", "12800000000");
		assertNoRequestRunning();
		// A well-formed but unregistered number is refused by the server, and no SMS is logged.
		enter(tel, phone, R.id.findpwdtel_tip, null, "19900000000");
		waitForToast("该号码未注册");
		assertTrue(ShadowLog.getLogsForTag("SMSSDK").isEmpty());
		requestCode(tel, "13800000000");
		type(tel, R.id.findpwdtel_code, "0000");
		click(tel, R.id.findpwdtel_btn);
		waitForToast(SERVER_TOAST);
		assertNull(shadowOf(tel).peekNextStartedActivity());
	}

	@Test
	public void newPasswordsMustBeGivenTwiceAlikeBeforeAnyRequest() throws Exception {
		FindDetailActivity detail = open(FindDetailActivity.class,
				new Intent(app, FindDetailActivity.class).putExtra("phone", "13800000000"));
		int ok = R.id.finddetailpwd_ensure;
		// Each case leaves one field empty or makes the two differ, and each is refused on the
		// screen.
		enter(detail, FIND_FIELDS, ok, "请输入新密码", "", "654321");
		enter(detail, FIND_FIELDS, ok, "请再次输入新密码", "654321", "");
		enter(detail, FIND_FIELDS, ok, "两次输入的密码不一致", "654321", "654320");
		assertNull(shadowOf(detail).peekNextStartedActivity());
		assertNoRequestRunning();

		ChangePwd change = openChangePwd();
		ok = R.id.user_set_changepwd_ensure;
		enter(change, CHANGE_FIELDS, ok, "请输入旧密码", "", "654321", "654321");
		enter(change, CHANGE_FIELDS, ok, "请输入新密码", "123456", "", "654321");
		enter(change, CHANGE_FIELDS, ok, "请再次输入新密码", "123456", "654321", "");
		enter(change, CHANGE_FIELDS, ok, "两次输入的新密码不一致", "123456", "654321", "654320");
		// A mismatch clears both new-password fields.
		assertEquals("", ((TextView) change.findViewById(R.id.user_set_changepwd_1)).getText().toString());
		assertEquals("", ((TextView) change.findViewById(R.id.user_set_changepwd_2)).getText().toString());
		assertNoRequestRunning();
		// None of the refused inputs reached the server, so the starting hash is still stored.
		assertEquals(MD5_123456, storedPassword());
	}

	@Test
	public void changedPasswordIsHeldByTheServer() throws Exception {
		ChangePwd change = openChangePwd();
		assertEquals("13800000000",
				((TextView) change.findViewById(R.id.user_set_changepwd_tel)).getText().toString());
		enter(change, CHANGE_FIELDS, R.id.user_set_changepwd_ensure, null, "123456", "654321", "654321");
		waitForToast("密码修改成功");
		assertTrue(change.isFinishing());
		// A successful change finishes the screen with result code 111.
		assertEquals(111, shadowOf(change).getResultCode());
		assertEquals(MD5_654321, storedPassword());
	}

	@Test
	public void changePasswordWithAWrongOldPasswordIsRefused() throws Exception {
		ChangePwd change = openChangePwd();
		enter(change, CHANGE_FIELDS, R.id.user_set_changepwd_ensure, null, "111111", "654321", "654321");
		waitForToast("原密码错误");
		// A wrong old password keeps the screen open so the user can try again.
		assertFalse(change.isFinishing());
		assertEquals(MD5_123456, storedPassword());
	}

	@Test
	public void unreadableRepliesEndThePasswordRequestsWithTheServerToast() throws Exception {
		ChangePwd change = openChangePwd();
		// From here on replies are unreadable, so each of the three screens must end its request
		// with the server toast and close its progress dialog.
		garbleReplies();
		enter(change, CHANGE_FIELDS, R.id.user_set_changepwd_ensure, null, "123456", "654321", "654321");
		waitForToast(SERVER_TOAST);
		assertNoRequestRunning();
		// Reset so that waitForToast sees the next screen's toast, not the same text left from
		// before.
		ShadowToast.reset();
		FindPwdTelActivity tel = open(FindPwdTelActivity.class, new Intent(app, FindPwdTelActivity.class));
		enter(tel, new int[] { R.id.findpwdtel_tel }, R.id.findpwdtel_tip, null, "13800000000");
		waitForToast(SERVER_TOAST);
		assertNoRequestRunning();
		ShadowToast.reset();
		FindDetailActivity detail = open(FindDetailActivity.class,
				new Intent(app, FindDetailActivity.class).putExtra("phone", "13800000000"));
		enter(detail, FIND_FIELDS, R.id.finddetailpwd_ensure, null, "654321", "654321");
		waitForToast(SERVER_TOAST);
		assertNoRequestRunning();
		// No garbled request changed the stored hash.
		assertEquals(MD5_123456, storedPassword());
	}
}

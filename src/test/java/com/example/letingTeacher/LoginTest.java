/*
 * Checks that the app's launch intent opens LoginActivity, and that a login stores the teacher's
 * id, name and picture base URL in the "localusers" preferences so that a later login screen moves
 * on to MainActivity by itself.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.example.letingTeacher.data.Data;

import org.junit.Test;

public class LoginTest extends AppTestCase {

	@Test
	public void startOpensTheLauncherScreen() throws Exception {
		assertTrue(Data.SCREENWIDTH > 0);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		open(LoginActivity.class, launch);
	}

	@Test
	public void sampleTeacherLogsInAndTheStoredPasswordLogsInAgain() throws Exception {
		MainActivity main = login();
		SharedPreferences prefs = app.getSharedPreferences("localusers", 0);
		assertEquals("1", prefs.getString("userid", null));
		assertEquals("张老师", prefs.getString("teacherName", null));
		// The picture base is the test server's own base URL plus "pic/", so picture requests go
		// to that same server.
		assertEquals(server.baseUrl() + "pic/", prefs.getString("url", null));
		LoginActivity again = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		next(again, MainActivity.class);
	}
}

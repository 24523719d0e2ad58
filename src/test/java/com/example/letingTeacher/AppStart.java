package com.example.letingTeacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not part of the normal test run: starts the stand-in server, points
 * the app at it, launches the manifest's launcher activity under Robolectric, the app's host here,
 * and saves a PNG of the screen in target/. Given -Dleting.account and -Dleting.password it logs in
 * with them as a user would and saves the main screen too.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoginActivity login = open(LoginActivity.class, launch);
		save(login, "target/start-login.png");
		String account = System.getProperty("leting.account");
		if (account != null) {
			type(login, R.id.activity_login_account, account);
			type(login, R.id.activity_login_pwd, System.getProperty("leting.password", ""));
			click(login, R.id.activity_login_login);
			final MainActivity main = next(login, MainActivity.class);
			advance(2000);
			waitFor("the order list", new Callable<Boolean>() {
				public Boolean call() {
					return ((android.widget.ListView) main.findViewById(R.id.lv_main)).getCount() > 2;
				}
			});
			save(main, "target/start-main.png");
		}
	}

	private void save(Activity screen, String file) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file);
	}
}

package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.LocalDB;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

/**
 * The host's part for every test: a fresh stand-in server the app is pointed at, the location
 * service that the system would bind for MainActivity, and a fresh process-wide LocalDB.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StandInServer server;
	protected Application app;
	private HttpServer portal;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
		CustomerHttpClient.SERVER = server.baseUrl();
		LocalDB.localDB = null;
		LocalServiceGPS service = Robolectric.buildService(LocalServiceGPS.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LocalServiceGPS.class), service.onBind(null));
	}

	@After
	public void stopHost() {
		server.stop();
		if (portal != null) {
			portal.stop(0);
		}
	}

	/**
	 * Points the app at a server that answers every request with a web page instead of a reply,
	 * as a network's login page does.
	 */
	protected void garbleReplies() throws Exception {
		portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		portal.createContext("/", ex -> {
			byte[] page = "<html><body>请先登录网络</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
		portal.start();
		CustomerHttpClient.SERVER = "http://127.0.0.1:" + portal.getAddress().getPort() + "/";
	}

	/** Long-presses the screen's help button and waits for the help dialog. */
	protected void callForHelp(Activity screen) throws Exception {
		screen.findViewById(R.id.longclick_btn).performLongClick();
		waitFor("help dialog", () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest.isShowing() && latest.findViewById(R.id.onebtn_dialog_text) != null;
		});
	}

	/** Runs the main looper, where the app's worker threads post, until the condition holds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Moves the clock so that delayed work (postDelayed) comes due. */
	protected void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the screen that the given one starts and opens it as the system would. */
	protected <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
		waitFor("a started screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent.getComponent());
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits until the view shows the given text. */
	protected void waitForText(final Activity screen, final int id, final String want) throws Exception {
		waitFor(want, new Callable<Boolean>() {
			public Boolean call() {
				return want.equals(text(screen, id));
			}
		});
	}

	/** Opens the settings screen from the side menu's head row, as a user does. */
	protected UserSetActivity openSettings(MainActivity main) throws Exception {
		click(main, R.id.ll_leftmenu_headlayout);
		return next(main, UserSetActivity.class);
	}

	/** Waits until the latest toast reads the given text. */
	protected void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Logs in as the sample teacher from the launcher, as a user does, and opens the main screen. */
	protected MainActivity login() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.activity_login_account, "13800000000");
		type(login, R.id.activity_login_pwd, "123456");
		click(login, R.id.activity_login_login);
		return next(login, MainActivity.class);
	}
}

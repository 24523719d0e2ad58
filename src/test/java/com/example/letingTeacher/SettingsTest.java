/*
 * Tests the cache-size line on the settings screen and the MyUtils helpers behind it. Files are
 * written into the app's cache directory, and the shown size must follow them. Clearing must
 * delete them and reset the text to "0K". MyUtils.getTime is checked for its hour-and-minute text
 * and for the empty string it gives on bad input.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.example.letingTeacher.util.MyUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	/**
	 * Writes a zero-filled file of the given size, creating missing parent folders first.
	 */
	private static File cached(File dir, String name, int bytes) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[bytes]);
		return file;
	}

	private static String size(UserSetActivity set) {
		return ((TextView) set.findViewById(R.id.user_set_cacheText)).getText().toString();
	}

	private UserSetActivity settings(MainActivity main) throws Exception {
		UserSetActivity set = openSettings(main);
		// The size is filled in after the screen opens, so the helper waits until the text is
		// non-empty.
		waitFor("cache size", () -> size(set).length() > 0);
		return set;
	}

	@Test
	public void cacheSizeShownAndCleared() throws Exception {
		MainActivity main = login();
		UserSetActivity set = settings(main);
		assertEquals("0K", size(set));
		click(set, R.id.user_set_removehold);
		// With nothing cached, clearing only shows this toast.
		assertEquals("当前没有可清理的缓存", ShadowToast.getTextOfLatestToast());

		// The size is computed when the screen opens, so the screen is closed and reopened after
		// the file is added.
		set.finish();
		File file = cached(app.getCacheDir(), "pictures/head.png", 2 * 1024 * 1024);
		set = settings(main);
		assertEquals("2.00M", size(set));
		click(set, R.id.user_set_removehold);
		waitForToast("缓存清理完毕");
		assertEquals("0K", size(set));
		assertFalse(file.exists());
	}

	@Test
	public void timeSpanText() {
		assertEquals("45分钟", MyUtils.getTime("2026-12-20 09:00:00", "2026-12-20 09:45:00"));
		assertEquals("2小时5分钟", MyUtils.getTime("2026-12-20 09:00:00", "2026-12-20 11:05:00"));
		// Spans past a day stay in hours: 09:00 to 10:00 the next day is 25小时0分钟.
		assertEquals("25小时0分钟", MyUtils.getTime("2026-12-20 09:00:00", "2026-12-21 10:00:00"));
		// An end before the start, an empty start or a null end all give "".
		assertEquals("", MyUtils.getTime("2026-12-20 11:00:00", "2026-12-20 09:00:00"));
		assertEquals("", MyUtils.getTime("", "2026-12-20 09:00:00"));
		assertEquals("", MyUtils.getTime("2026-12-20 09:00:00", null));
	}

	@Test
	public void cacheSizeText() throws Exception {
		File dir = app.getCacheDir();
		MyUtils.clearAllCache(app);
		assertEquals("0K", MyUtils.getTotalCacheSize(app));
		cached(dir, "a", 1536);
		// 1536 bytes is 1.5 KB, shown with two decimals as 1.50K.
		assertEquals("1.50K", MyUtils.getTotalCacheSize(app));
		cached(dir, "d/b", 1024 * 1024 - 1536);
		// The second file brings the total to exactly 1024 × 1024 bytes, where the unit switches
		// to M.
		assertEquals("1.00M", MyUtils.getTotalCacheSize(app));
		cached(dir, "d/e/c", 1024 * 1024 + 256 * 1024);
		// The third file is two folders deep and must be counted: 1 MB + 1.25 MB = 2.25M.
		assertEquals("2.25M", MyUtils.getTotalCacheSize(app));
		MyUtils.clearAllCache(app);
		assertEquals("0K", MyUtils.getTotalCacheSize(app));
	}
}

package com.example.letingTeacher.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.example.letingTeacher.R;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Helpers shared by the screens.
 */
public class MyUtils {

	/**
	 * Device id sent as TransType: the phone's id when permitted, else ANDROID_ID, else a UUID
	 * kept in preferences, so it is never empty and stays the same.
	 */
	public static synchronized String getIMET(Context context) {
		String id = null;
		try {
			if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					id = tm.getDeviceId();
				}
			}
		} catch (RuntimeException e) {
			// SecurityException or no telephony
			id = null;
		}
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(id)) {
			SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = sp.getString("uuid", null);
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				sp.edit().putString("uuid", id).commit();
			}
		}
		return id;
	}

	/** Keeps a dialog open when Back is pressed. */
	public static DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	};

	/** Tells the user that the help request reached the platform. */
	public static void HelpDialog(Context context) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);// 点击屏幕外Dialog消失
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.onebtn_dialog);
		((TextView) window.findViewById(R.id.onebtn_dialog_title)).setText("乐听老师");
		((TextView) window.findViewById(R.id.onebtn_dialog_text)).setText("已通知平台，工作人员会尽快与您联系");
		window.findViewById(R.id.onebtn_dialog_ensure).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
	}

	/** Downloads a picture; null when it can't be loaded. Not on the UI thread. */
	public static Bitmap getInternetPicture(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The centre square of the picture cut to a circle; null gives null. */
	public static Bitmap toRoundBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
				new Rect(0, 0, side, side), paint);
		return output;
	}

	/**
	 * Span between two "yyyy-MM-dd HH:mm:ss" times, e.g. "1小时30分钟" or "30分钟"; "" when
	 * either can't be parsed or end is before start.
	 */
	public static String getTime(String start, String end) {
		if (start == null || end == null) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long minutes;
		try {
			minutes = (df.parse(end).getTime() - df.parse(start).getTime()) / (60 * 1000);
		} catch (ParseException e) {
			return "";
		}
		if (minutes < 0) {
			return "";
		}
		if (minutes < 60) {
			return minutes + "分钟";
		}
		return minutes / 60 + "小时" + minutes % 60 + "分钟";
	}

	/**
	 * Size of the cache folders: "0K" under 1 K (the image loader always keeps a small journal
	 * there), else K, M or G with two decimals.
	 */
	public static String getTotalCacheSize(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			size += getFolderSize(context.getExternalCacheDir());
		}
		return getFormatSize(size);
	}

	/** Empties the cache folders. */
	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteContents(context.getExternalCacheDir());
		}
	}

	/**
	 * 日期转时间戳: "yyyy-MM-dd" to the start of that day in seconds (local time zone), e.g.
	 * "1714492800"; text that can't be parsed is returned unchanged.
	 */
	public static String ChangeDateToSign(String date) {
		if (date == null) {
			return null;
		}
		try {
			Date day = new SimpleDateFormat("yyyy-MM-dd").parse(date);
			return String.valueOf(day.getTime() / 1000);
		} catch (ParseException e) {
			return date;
		}
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSize(f);
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			deleteContents(f);
			f.delete();
		}
	}

	private static String getFormatSize(long size) {
		if (size < 1024) {
			return "0K";
		}
		double kb = size / 1024.0;
		if (kb < 1024) {
			return round(kb) + "K";
		}
		double mb = kb / 1024;
		if (mb < 1024) {
			return round(mb) + "M";
		}
		return round(mb / 1024) + "G";
	}

	private static String round(double value) {
		return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}

/*
 * Checks a version JSON from the server against the installed versionCode and, when the server's
 * is newer, offers, downloads and launches the installer for the new package. check must run off
 * the main thread because readVersion does blocking network I/O. Every UI step (toasts, dialogs,
 * progress) is posted to mHandler on the main looper. The chain is check → showNoticeDialog →
 * showDownloadDialog, which starts a thread running download → copy → installApk. cancelUpdate is
 * shared between the cancel button on the main thread and the copy loop on that worker thread.
 */
package com.example.letingTeacher.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.letingTeacher.R;
import com.example.letingTeacher.util.CustomerHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新: asks the server for the newest version, downloads and installs it. The check
 * methods run on a worker thread; the dialogs go through the main looper.
 */
public class UpdateManager {
	private static final String APK_NAME = "letingTeacher.apk";

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private AlertDialog mDownloadDialog;
	private ProgressBar mProgress;
	/**
	 * Volatile because the cancel button writes it on the main thread while copy reads it on the
	 * download thread between reads.
	 */
	private volatile boolean cancelUpdate;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/** Check on opening the main screen: silent unless there is a new version. */
	public void MaincheckUpdate() {
		check(false);
	}

	/** Check asked for by the user: also says when up to date or the server is down. */
	public void checkUpdate() {
		check(true);
	}

	private void check(boolean tell) {
		JSONObject version = readVersion();
		if (version == null) {
			if (tell) {
				toast("服务器好像不给力，请稍等");
			}
			return;
		}
		// A missing or non-numeric versionCode reads as 0, which never exceeds an installed code.
		// If the package lookup fails, the installed code is 0, so any positive server code counts
		// as newer.
		if (version.optInt("versionCode", 0) > getVersionCode()) {
			final String name = version.optString("versionName");
			final String url = version.optString("url");
			mHandler.post(new Runnable() {
				public void run() {
					showNoticeDialog(name, url);
				}
			});
		} else if (tell) {
			toast("已经是最新版本");
		}
	}

	/** GET SERVER + "update/version"; null when unreachable or not JSON. */
	private JSONObject readVersion() {
		HttpURLConnection conn = null;
		try {
			conn = open(CustomerHttpClient.SERVER + "update/version");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Length -1 and download false mean no progress posts and no cancel check while
			// reading the small version reply.
			copy(conn.getInputStream(), out, -1, false);
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showNoticeDialog(String name, final String url) {
		// A finishing activity can no longer host a new window, so the offer is dropped instead of
		// shown.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle("发现新版本")
				.setMessage("新版本 " + name + " 已发布，是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(url);
					}
				})
				.setNegativeButton("以后再说", null)
				.create().show();
	}

	private void showDownloadDialog(final String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mProgress.setMax(100);
		// Reset for each download so a cancel from an earlier run does not stop this one.
		cancelUpdate = false;
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle("正在更新")
				.setView(v)
				.setCancelable(false)
				.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				})
				.create();
		mDownloadDialog.show();
		new Thread() {
			public void run() {
				download(url);
			}
		}.start();
	}

	/** Worker thread: saves the package, then hands it to the installer. */
	private void download(String url) {
		// getExternalFilesDir returns null when external storage is unavailable, and the package
		// then goes to the internal cache. Each download overwrites the same file name.
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		final File apk = new File(dir, APK_NAME);
		HttpURLConnection conn = null;
		boolean done = false;
		try {
			conn = open(url);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				dir.mkdirs();
				// A reply other than 200 leaves done false, which ends in the failure toast.
				done = copy(conn.getInputStream(), new FileOutputStream(apk), conn.getContentLength(), true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// On cancel the button has already dismissed the dialog, so the partial file is deleted
		// and nothing is posted.
		if (cancelUpdate) {
			apk.delete();
			return;
		}
		final boolean ok = done;
		mHandler.post(new Runnable() {
			public void run() {
				mDownloadDialog.dismiss();
				if (ok) {
					installApk(apk);
				} else {
					Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because mContext may not be an Activity, and starting an activity from a
		// non-activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, "无法安装新版本", Toast.LENGTH_SHORT).show();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		// openConnection does not connect yet; the connection is made on the first getResponseCode
		// or stream call, under these timeouts.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(20 * 1000);
		return conn;
	}

	/** Copies in to out and closes both; false when a download was cancelled. */
	private boolean copy(InputStream in, OutputStream out, int length, boolean download) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			// Long so count * 100 can't overflow an int on large files. Example: with length
			// 200000, after 4096 bytes percent is 409600 / 200000 = 2.
			long count = 0;
			int last = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				// Checked after each read, so a cancel takes effect within one 4 KB block; the
				// finally block still closes both streams.
				if (download && cancelUpdate) {
					return false;
				}
				out.write(buffer, 0, len);
				count += len;
				final int percent = length > 0 ? (int) (count * 100 / length) : 0;
				// Posts only when the whole percent changes, so there is at most one post per
				// percent step; when the server sends no length, no progress is shown.
				if (download && length > 0 && percent != last) {
					last = percent;
					mHandler.post(new Runnable() {
						public void run() {
							if (mProgress != null) {
								mProgress.setProgress(percent);
							}
						}
					});
				}
			}
			return true;
		} finally {
			in.close();
			out.close();
		}
	}

	private void toast(final String text) {
		// Posted because check calls this from the worker thread.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

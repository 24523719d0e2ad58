package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the share SDK's (com.umeng.socialize) share panel. open() lists the display
 * list in a dialog; a pick hands text and url to Android's share chooser and reports
 * onResult, closing the panel reports onCancel with the list's first platform.
 */
public class ShareAction {
	private Activity activity;
	private SHARE_MEDIA[] displayList = SHARE_MEDIA.values();
	private String text;
	private String targetUrl;
	private UMImage media;
	private UMShareListener[] listeners = new UMShareListener[0];

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		if (list != null && list.length > 0) {
			displayList = list;
		}
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		this.targetUrl = url;
		return this;
	}

	public ShareAction setListenerList(UMShareListener... list) {
		if (list != null) {
			listeners = list;
		}
		return this;
	}

	/** Shows the panel; call on the UI thread. */
	public void open() {
		String[] names = new String[displayList.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = displayList[i].toString();
		}
		new AlertDialog.Builder(activity)
				.setTitle("分享到")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						share(displayList[which]);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelled();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancelled();
					}
				})
				.create().show();
	}

	private void share(SHARE_MEDIA platform) {
		StringBuilder content = new StringBuilder();
		if (text != null) {
			content.append(text);
		}
		if (targetUrl != null) {
			content.append(content.length() > 0 ? " " : "").append(targetUrl);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, content.toString());
		try {
			activity.startActivity(Intent.createChooser(send, "分享到 " + platform));
		} catch (ActivityNotFoundException e) {
			for (UMShareListener l : listeners) {
				l.onError(platform, e);
			}
			return;
		}
		// onResult fires as soon as the chooser starts, before any app receives the text. The
		// public SDK reports a result only after the platform replies.
		for (UMShareListener l : listeners) {
			l.onResult(platform);
		}
	}

	private void cancelled() {
		for (UMShareListener l : listeners) {
			l.onCancel(displayList[0]);
		}
	}
}

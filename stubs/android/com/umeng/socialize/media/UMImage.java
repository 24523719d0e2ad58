package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the share SDK's (com.umeng.socialize) image to share; it only keeps the picture.
 */
public class UMImage {
	private Context context;
	private Bitmap bitmap;

	public UMImage(Context context, Bitmap bitmap) {
		this.context = context;
		this.bitmap = bitmap;
	}
}

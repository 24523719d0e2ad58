package org.lasque.tusdk.core;

import android.content.Context;

/**
 * Stand-in for the TuSDK photo SDK's start call; it only keeps the values.
 */
public class TuSdk {
	private static Context context;
	private static String appKey;

	public static void init(Context ctx, String key) {
		context = ctx;
		appKey = key;
	}
}

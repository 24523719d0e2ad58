package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push SDK's start calls; it only keeps the values.
 */
public class JPushInterface {
	private static boolean debugMode;
	private static Context context;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context ctx) {
		context = ctx;
	}
}

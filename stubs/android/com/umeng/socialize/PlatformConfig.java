package com.umeng.socialize;

/**
 * Stand-in for the share SDK's (com.umeng.socialize) platform keys; it only keeps them.
 */
public class PlatformConfig {
	public static String weixinId, weixinSecret;
	public static String sinaWeiboKey, sinaWeiboSecret;
	public static String qqZoneId, qqZoneKey;

	public static void setWeixin(String id, String secret) {
		weixinId = id;
		weixinSecret = secret;
	}

	public static void setSinaWeibo(String key, String secret) {
		sinaWeiboKey = key;
		sinaWeiboSecret = secret;
	}

	public static void setQQZone(String id, String key) {
		qqZoneId = id;
		qqZoneKey = key;
	}
}

package com.umeng.socialize.bean;

/**
 * Stand-in for the share SDK's (com.umeng.socialize) share targets.
 */
public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE
}

package com.umeng.socialize.media;

import android.app.Activity;

/**
 * Stand-in for the share SDK's (com.umeng.socialize) Weibo callback screen: a plain Activity.
 */
public class WBShareCallBackActivity extends Activity {
}

package com.example.letingTeacher;

import com.umeng.socialize.media.WBShareCallBackActivity;

/**
 * 微博的相关回调
 */
public class WBShareActivity extends WBShareCallBackActivity {

}

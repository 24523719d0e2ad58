/*
 * Sets up app-wide services once when the process starts. It stores the screen width in
 * Data.SCREENWIDTH, configures the ImageLoader singleton through initimagelodaer, and initializes
 * SMS verification, TuSdk, the share platform keys and JPush.
 */
package com.example.letingTeacher;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;

import com.example.letingTeacher.data.Data;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.socialize.PlatformConfig;

import org.lasque.tusdk.core.TuSdk;

/**
 * 程序入口
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Data.SCREENWIDTH = getResources().getDisplayMetrics().widthPixels;// 屏幕宽度
		// Runs before any activity is created, so image loading is ready before the first screen.
		initimagelodaer();// 初始化图片显示类
		//初始化短信验证
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY",
				"YOUR_SMSSDK_APP_SECRET");
		//涂图sdk初始化
		TuSdk.init(getApplicationContext(), "YOUR_TUSDK_APP_KEY");
		//友盟分享Id
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID","YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setSinaWeibo("YOUR_SINA_WEIBO_APP_KEY", "YOUR_SINA_WEIBO_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		// Turns on JPush logging and then starts the push service for this process.
		JPushInterface.setDebugMode(true); 	// 设置开启日志
		JPushInterface.init(this);     		// 初始化 JPush

	}

	/**
	 * Starts JPush as MyApplication.onCreate does; the system never creates this nested class.
	 */
	public class ExampleApplication extends Application {

		@Override
		public void onCreate() {
			super.onCreate();
			JPushInterface.setDebugMode(true); 	// 设置开启日志
			JPushInterface.init(this);     		// 初始化 JPush
		}

	}

	/*
	 * 初始化图片显示类
	 */
	private void initimagelodaer() {
		// Worked settings: decoded images in the memory cache are limited to 400×400, 3 loader
		// threads run below normal priority, and the disk cache is capped at 50 MB and 100 files.
		// LIFO loads the newest requests first, and downloads use a 5000 ms connect timeout and a
		// 30000 ms read timeout.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(400, 400)
				.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
				.build();

		// The ImageLoader singleton must be initialized before any display call uses it.
		ImageLoader.getInstance().init(config);

	}
}

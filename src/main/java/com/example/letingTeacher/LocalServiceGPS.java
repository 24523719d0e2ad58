/*
 * Runs continuous location updates while the service exists and writes each good fix to the
 * CONFIG.LOCAL_USERS preferences. The login, address and order screens read latitude, longitude
 * and location from there for their requests. onCreate configures and starts the client, the
 * listener saves results, and onDestroy stops and releases it.
 */
package com.example.letingTeacher;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.example.letingTeacher.util.CONFIG;

/**
 * 后台定位服务（MainActivity 绑定）：每次定位成功都把经纬度、详细地址和城市存入 "localusers"。
 */
public class LocalServiceGPS extends Service {
	/**
	 * Returned by onBind, so a bound client can reach this instance through getService.
	 */
	private final ServiceBind binder = new ServiceBind();
	private AMapLocationClient mLocationClient;

	public class ServiceBind extends Binder {
		public LocalServiceGPS getService() {
			return LocalServiceGPS.this;
		}
	}

	public AMapLocationClient getAMapLocationClient() {
		return mLocationClient;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AMapLocationClient.setApiKey("YOUR_AMAP_API_KEY");
		mLocationClient = new AMapLocationClient(getApplicationContext());
		mLocationClient.setLocationListener(locationListener);
		AMapLocationClientOption option = new AMapLocationClientOption();
		// Updates repeat every 2000 ms. Address lookup is needed because the listener builds the
		// location text and the city from address fields.
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		option.setNeedAddress(true);
		option.setOnceLocation(false);
		option.setInterval(2000);
		mLocationClient.setLocationOption(option);
		mLocationClient.startLocation();
	}

	/**
	 * 定位回调：errorCode 为 0 时保存
	 */
	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (amapLocation == null) {
				return;
			}
			// Error code 0 is a successful fix. Any other code is only logged, and the values
			// stored from the last good fix stay in place.
			if (amapLocation.getErrorCode() == 0) {
				// Joins province, city, district, street and number with no separators.
				String location = amapLocation.getProvince() + amapLocation.getCity()
						+ amapLocation.getDistrict() + amapLocation.getStreet()
						+ amapLocation.getStreetNum();
				SharedPreferences.Editor editor = getSharedPreferences(CONFIG.LOCAL_USERS,
						MODE_PRIVATE).edit();
				editor.putString(CONFIG.LATITUDE, String.valueOf(amapLocation.getLatitude()));
				editor.putString(CONFIG.LONGITUDE, String.valueOf(amapLocation.getLongitude()));
				editor.putString(CONFIG.LOCATION, location);
				editor.putString(CONFIG.CITY, amapLocation.getCity());
				// commit stores all four values in one edit before the callback returns.
				editor.commit();
			} else {
				Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode()
						+ ", errInfo:" + amapLocation.getErrorInfo());
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stops updates before releasing the client, then clears the field so
		// getAMapLocationClient returns null afterwards.
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
			mLocationClient = null;
		}
		super.onDestroy();
	}
}

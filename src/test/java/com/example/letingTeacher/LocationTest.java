package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LocationTest extends AppTestCase {

	/** Feeds a GPS fix the way the location library accepts one: satellites seen, 2 s after its request. */
	private void feed(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		fix.setExtras(extras);
		advance(2500);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void ownLocationIsKeptInThePreferencesWhileTheProfileScreenLocatesToo() throws Exception {
		UserSetActivity set = openSettings(login());
		click(set, R.id.user_set_info);
		final SetUserInfomationActivity profile = open(SetUserInfomationActivity.class,
				shadowOf(set).getNextStartedActivityForResult().intent);
		// the profile screen runs its own one-shot client (it fails here: no cell or wifi data)
		// outside China the library keeps the GPS coordinates as given
		feed(48.8584, 2.2945);
		final SharedPreferences prefs = app.getSharedPreferences("localusers", 0);
		waitFor("a stored fix and the profile", new Callable<Boolean>() {
			public Boolean call() {
				return prefs.contains("latitude")
						&& "浙江大学".equals(((TextView) profile.findViewById(R.id.user_infomation_school)).getText().toString());
			}
		});
		assertEquals("48.8584", prefs.getString("latitude", null));
		assertEquals("2.2945", prefs.getString("longitude", null));
	}
}

package com.example.letingTeacher.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Open activities that are to be closed together.
 */
public class CloseActivityClass {
	public static List<Activity> activityList = new ArrayList<Activity>();
}

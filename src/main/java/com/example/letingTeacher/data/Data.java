package com.example.letingTeacher.data;

/**
 * Values shared by the screens.
 */
public class Data {
	/** Display width in pixels, set by MyApplication at start. */
	public static int SCREENWIDTH;
}

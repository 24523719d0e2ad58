/*
 * Groups string constants that serve as lookup keys; every value is distinct, so one key never
 * stands for another.
 */
package com.example.letingTeacher.util;

public class CONFIG {
	public static final String LOCATION="location";
	public static final String LONGITUDE="longitude";
	public static final String LATITUDE="latitude";
	public static final String CITY="city";
	public static final String LOCAL_USERS="localusers";
	public static final String FIRST_FLAG = "first_flag";
	public static final String USERID="userid";
	public static final String USERPWD="userpwd";
	public static final String ACCOUNT="account";
	/**
	 * Values are case-sensitive and mix styles (camelCase here and at HEAD_PICTURE, an underscore
	 * at FIRST_FLAG), so any code reading the same entry must use this exact string.
	 */
	public static final String TEACHERNAME="teacherName";
	public static final String BALANCE="balance";
	public static final String CODE="code";
	public static final String URL = "url";
	public static final String HEAD_PICTURE="headPicture";
	public static final String MAJOR="major";
	public static final String UNIVERSITY="university";
	public static final String SEX="sex";
	public static final String DST="dst";
	
}

/*
 * Holds one region record's fields as strings, each with a plain getter and setter and no checks
 * or conversion. PinyinComparator reads only sortLetters, and it treats null or empty as "#". The
 * city-list tests read name and pass id on as the parentid of the next level.
 */
package com.silent.model;

/**
 * One region (province, city or district) from the server, plus its index letter for the city
 * list.
 */
public class ProviceModel {
	/**
	 * None of these values is parsed or validated here, so numbers such as lng and lat stay
	 * strings.
	 */
	private String citycode;
	private String id;
	private String status;
	private String zipcode;
	private String name;
	private String shortname;
	private String lng;
	/**
	 * The id of the enclosing region. Choosing 浙江省 in AreaTest passes 330000 on as parentid.
	 */
	private String parentid;
	private String lat;
	private String pinyin;
	/**
	 * Region level as the server sends it. AreaTest seeds top-level provinces with 1.
	 */
	private String leveltype;
	private String sortLetters; // 索引字母: A-Z 或 #

	public String getCitycode() {
		return citycode;
	}

	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getLeveltype() {
		return leveltype;
	}

	public void setLeveltype(String leveltype) {
		this.leveltype = leveltype;
	}

	/**
	 * May be null, and PinyinComparator orders null or empty the same as "#", after every letter.
	 */
	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}

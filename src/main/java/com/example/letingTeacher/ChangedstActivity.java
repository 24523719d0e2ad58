/*
 * Lists the districts of the city whose id arrives in the "parentid" extra, using ChooseAddress
 * for loading, sorting and the letter index. A tap returns 111 with the province and city it was
 * given plus the tapped district's name.
 */
package com.example.letingTeacher;

import android.content.Intent;

import com.silent.model.ProviceModel;

import java.util.List;

/**
 * 选择区县：列出 ChangeCityActivity 传来的城市（"parentid"）下的区县，列表部分与 ChooseAddress 相同；
 * 点击返回 111，带 "provice"、"city"（来自 extras）和 "dst"（所点区县名）。
 */
public class ChangedstActivity extends ChooseAddress {

	@Override
	protected int getLayoutId() {
		return R.layout.change_dst;
	}

	@Override
	protected int getBackId() {
		return R.id.changedst_back;
	}

	@Override
	protected List<ProviceModel> queryRegions() {
		// Level type "3" selects district rows, and the parent id narrows them to that one city.
		return query("parentid = ? and leveltype = ?",
				new String[] { getIntent().getStringExtra("parentid"), "3" });
	}

	@Override
	protected void onRegionClick(ProviceModel model) {
		Intent intent = getIntent();
		setResult(111, new Intent().putExtra("provice", intent.getStringExtra("provice"))
				.putExtra("city", intent.getStringExtra("city"))
				.putExtra("dst", model.getName()));
		finish();
	}
}

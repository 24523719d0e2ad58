/*
 * Backs BillActivity's pager with a list of fragments supplied by the caller, where list position
 * is tab position.
 */
package com.example.letingTeacher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of BillActivity: one fragment per tab.
 */
public class BillFragmentAdapter extends FragmentPagerAdapter {
	/**
	 * Held by reference, not copied, so the pages and count follow whatever the caller's list
	 * holds.
	 */
	private ArrayList<Fragment> fragmentList;

	public BillFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}

/*
 * Adapter over a ProviceModel list whose rows show the name and, on the first row of each letter,
 * a letter header. getView decides this by comparing a row's position with getPositionForSection
 * of that row's own section. Because getPositionForSection scans from row 0 each time, rows
 * sharing a letter are expected to be adjacent.
 */
package com.silent.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.letingTeacher.R;
import com.silent.model.ProviceModel;

import java.util.List;

/**
 * Region list sorted by letter: each row shows the name, and the first row of a letter group
 * also shows the letter above it.
 */
@SuppressLint("InflateParams")
public class SortAdapter extends BaseAdapter {
	private List<ProviceModel> list;
	private LayoutInflater inflater;

	class ViewHolder {
		TextView catalogTextView;
		TextView titleTextView;
	}

	public SortAdapter(Context context, List<ProviceModel> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.address_item, null);
			holder.catalogTextView = (TextView) convertView.findViewById(R.id.catalog);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProviceModel model = list.get(position);
		// 每组第一行显示字母
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holder.catalogTextView.setVisibility(View.VISIBLE);
			// Shows the stored letters as they are, though grouping uses only their uppercased
			// first char.
			holder.catalogTextView.setText(model.getSortLetters());
		} else {
			holder.catalogTextView.setVisibility(View.GONE);
		}
		holder.titleTextView.setText(model.getName());
		return convertView;
	}

	/** 该行字母的 char 值, 没有字母时为 '#' */
	public int getSectionForPosition(int position) {
		String letters = list.get(position).getSortLetters();
		// Uppercased, so "b" and "B" fall in one group, and rows with null or empty letters all
		// group under '#'.
		return letters == null || letters.length() == 0 ? '#' : letters.toUpperCase().charAt(0);
	}

	/** 第一个字母为 section 的行, 没有则 -1 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == section) {
				return i;
			}
		}
		return -1;
	}
}

/*
 * Binds a list of course maps to mycourseing_item rows, showing grade with subject, the location
 * and the booked start time. Row views are recycled with a ViewHolder kept as the view's tag, so
 * each row is inflated and searched only once.
 */
package com.example.letingTeacher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.letingTeacher.R;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class CourseingAdapter extends BaseAdapter {
	/**
	 * Held by reference; the caller's changes appear after notifyDataSetChanged.
	 */
	private List<Map<String, String>> list;
	private Context context;
	private Map<String, String> map;
	private LayoutInflater inflater;
	private ViewHolder holder;

	class ViewHolder {
		TextView subjectTextView;
		TextView addressTextView;
		TextView timeTextView;
		TextView statusTopTextView;
	}

	public CourseingAdapter(Context context, List<Map<String, String>> list) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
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
		// The list position is used as the row id.
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate and look up views only for a new row; recycled rows reuse the holder stored in
		// their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mycourseing_item, null);
			holder.subjectTextView = (TextView) convertView
					.findViewById(R.id.mycourse_item_subject);
			holder.addressTextView = (TextView) convertView
					.findViewById(R.id.mycourse_item_address);
			holder.timeTextView = (TextView) convertView
					.findViewById(R.id.mycourse_item_time);
			holder.statusTopTextView = (TextView) convertView
					.findViewById(R.id.mycourse_item_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		map = list.get(position);
		// Grade and subject are joined by an ideographic (full-width) space; missing keys print as
		// "null".
		holder.subjectTextView.setText(map.get("grade") + "　"
				+ map.get("subject"));
		holder.addressTextView.setText(map.get("location"));
		holder.timeTextView.setText("预约时间:" + map.get("predictStartTime"));

		return convertView;
	}
}

/*
 * Fills one list row per comment map and reuses inflated rows through ViewHolder tags. Missing
 * text shows as empty and an unreadable score as zero stars.
 */
package com.example.letingTeacher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.example.letingTeacher.R;

import java.util.List;
import java.util.Map;

/**
 * One row per comment from parseJsonUtils.getComment: content, createTime and the score as
 * stars.
 */
@SuppressLint("InflateParams")
public class CommentAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private LayoutInflater inflater;
	/**
	 * Only a scratch slot for the row being bound; each getView call sets it before use.
	 */
	private ViewHolder holder;

	class ViewHolder {
		TextView contentTextView;
		TextView timeTextView;
		RatingBar ratingBar;
	}

	public CommentAdapter(Context context, List<Map<String, String>> list) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated and their views looked up once, then reused through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.comment_list, null);
			holder.contentTextView = (TextView) convertView
					.findViewById(R.id.comment_content);
			holder.timeTextView = (TextView) convertView
					.findViewById(R.id.comment_time);
			holder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.app_ratingbar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> map = list.get(position);
		holder.contentTextView.setText(textOf(map.get("content")));
		holder.timeTextView.setText(textOf(map.get("createTime")));
		holder.ratingBar.setRating(scoreOf(map.get("score")));
		return convertView;
	}

	/**
	 * Missing keys show as empty text.
	 */
	private static String textOf(String value) {
		return value == null ? "" : value;
	}

	// 分数解析不了时为 0
	private static float scoreOf(String score) {
		// Example: " 4.5 " gives 4.5. A null score throws NullPointerException and "abc" throws
		// NumberFormatException; both are RuntimeException, so both give 0.
		try {
			return Float.parseFloat(score.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}

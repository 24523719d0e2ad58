/*
 * Binds wallet transaction maps to wallet_listview_item rows, showing the amount, the trade type
 * and the trade time. Row views are recycled through a ViewHolder stored as the view's tag, and
 * the sign of "money" picks both the text prefix and the colour.
 */
package com.example.letingTeacher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.letingTeacher.R;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class WalletAdapter extends BaseAdapter {
	/**
	 * Same list instance the activity appends to; rows added there appear after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> list;
	private Context context;
	private Map<String, String> map;
	protected LayoutInflater inflater;
	private ViewHolder holder;

	class ViewHolder {
		TextView moneyTextView;
		TextView typeTextView;
		TextView timeTextView;
	}

	/**
	 * The inflater comes from the given context, which is also the activity that owns the list.
	 */
	public WalletAdapter(Context context, List<Map<String, String>> list) {
		this.context = context;
		this.list = list;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a fresh row is inflated and searched; a recycled row brings its holder back through
		// the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.wallet_listview_item, null);
			holder.timeTextView = (TextView) convertView
					.findViewById(R.id.wallet_listview_item_time);
			holder.moneyTextView = (TextView) convertView
					.findViewById(R.id.wallet_listview_item_money);
			holder.typeTextView = (TextView) convertView
					.findViewById(R.id.wallet_listview_item_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		map = list.get(position);
		
		// "money" must be a numeric string, or Double.valueOf throws. Values above zero get "+"
		// and green, so "12.5" shows as "+12.5". Zero and below take the red branch and show the
		// text as received, whose own sign says it: "-50" stays "-50".
		if (Double.valueOf(map.get("money")) > 0) {
			holder.moneyTextView.setText("+" + map.get("money"));
			holder.moneyTextView.setTextColor(Color.GREEN);
		} else {
			holder.moneyTextView.setText(map.get("money"));
			holder.moneyTextView.setTextColor(Color.RED);
		}

		// Type and time are shown as received, with no formatting.
		holder.typeTextView.setText(map.get("tradeType"));
		holder.timeTextView.setText(map.get("tradeTime"));

		return convertView;
	}
}

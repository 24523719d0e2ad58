/*
 * Binds a list of order maps to order_listview_item rows for a ListView. getView inflates a row
 * only when no view is offered for reuse and caches its text views in a ViewHolder kept as the
 * view's tag. Subject, address, start time and price are copied straight from the map, while the
 * "status" code picks the two status labels.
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
public class BillAdapter extends BaseAdapter {
	/**
	 * Kept by reference, not copied, so the caller's edits show once notifyDataSetChanged is
	 * called.
	 */
	private List<Map<String, String>> list;
	private Context context;
	/**
	 * Scratch fields: map and holder are overwritten on every getView call and carry nothing
	 * between rows.
	 */
	private Map<String, String> map;
	private LayoutInflater inflater;
	private ViewHolder holder;

	class ViewHolder {
		TextView subjectTextView;
		TextView statusTopTextView;
		TextView statusBottomTextView;
		TextView timeTextView;
		TextView moneyTextView;
		TextView addressTextView;
	}

	public BillAdapter(Context context, List<Map<String, String>> list) {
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
		// The position doubles as the row id, so ids are not stable if the list is reordered.
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list has no view to recycle; a recycled row gets its
		// holder back from the tag instead of repeated findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.order_listview_item, null);
			holder.subjectTextView = (TextView) convertView
					.findViewById(R.id.order_listview_item_subject);
			holder.statusTopTextView = (TextView) convertView
					.findViewById(R.id.order_listview_item_status);
			holder.addressTextView = (TextView) convertView
					.findViewById(R.id.order_listview_item_address);
			holder.timeTextView = (TextView) convertView
					.findViewById(R.id.order_listview_item_time);
			holder.moneyTextView = (TextView) convertView
					.findViewById(R.id.order_listview_item_price);
			holder.statusBottomTextView = (TextView) convertView
					.findViewById(R.id.order_listview_item_status1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		map = list.get(position);
		// Grade and subject are joined by an ideographic (full-width) space.
		holder.subjectTextView.setText(map.get("grade") + "　"
				+ map.get("subject"));
		holder.addressTextView.setText(map.get("location"));
		holder.timeTextView.setText("预约时间:" + map.get("predictStartTime"));
		holder.moneyTextView.setText(map.get("totalMoney"));

		// "status" must be present, since equals is called on the value. Codes -2 and -1 mean
		// waiting for a teacher; 0 to 8 all show the confirmed label below, with the top label
		// varying, and codes 5 and 6 read the same.
		if (map.get("status").equals("-2")) {
			holder.statusTopTextView.setText("待接单");
			holder.statusBottomTextView.setText("预约订单");
		} else if (map.get("status").equals("-1")) {
			holder.statusTopTextView.setText("待接单");

			// For code -1 the "people" key must also be present: "0" shows that nobody has taken
			// the order, and any other value such as "3" is shown as that count.
			if (map.get("people").equals("0")) {
				holder.statusBottomTextView.setText("暂无接单");
			} else {
				holder.statusBottomTextView
						.setText("已有" + map.get("people") + "人接单");
			}
		} else if (map.get("status").equals("0")) {
			holder.statusTopTextView.setText("等待付款");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("1")) {
			holder.statusTopTextView.setText("未开始");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("2")) {
			holder.statusTopTextView.setText("正在进行");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("3")) {
			holder.statusTopTextView.setText("超时未支付");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("4")) {
			holder.statusTopTextView.setText("待评价");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("5")) {
			holder.statusTopTextView.setText("已评价");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("6")) {
			holder.statusTopTextView.setText("已评价");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("7")) {
			holder.statusTopTextView.setText("已结束");
			holder.statusBottomTextView.setText("订单已确认");

		} else if (map.get("status").equals("8")) {
			holder.statusTopTextView.setText("已取消");
			holder.statusBottomTextView.setText("订单已确认");
		}

		return convertView;
	}
}

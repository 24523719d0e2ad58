/*
 * Loads one page of this teacher's orders when its view is created and lists them; subclasses
 * choose which orders through getTransCode. onCreateView reads the user and location values from
 * preferences, sets up the adapter over list and starts getOrders. The worker thread parses the
 * reply into listmap and posts 0, 1 or 2 to mHandler, which updates the adapter or shows a toast
 * on the main thread. Tapping a row opens OrderDetailActivity with that row's "orderid".
 */
package com.example.letingTeacher.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.letingTeacher.OrderDetailActivity;
import com.example.letingTeacher.R;
import com.example.letingTeacher.adapter.BillAdapter;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of BillActivity: asks the server for this teacher's orders with getTransCode() and lists
 * them with BillAdapter; a tap opens the order's detail.
 */
public abstract class BillListFragment extends Fragment {
	private ListView listView;
	private BillAdapter adapter;
	/**
	 * list is the one the adapter was built over and is changed only on the main thread. listmap
	 * is the latest parsed reply, written by the worker before it posts.
	 */
	private List<Map<String, String>> list, listmap;
	private String userid, accout, latitude, longitude, location;
	private Context context;

	/** 订单列表的交易码 */
	protected abstract String getTransCode();

	/**
	 * 0 empty server reply, 1 rows in listmap, 2 refusal whose message is in msg.obj.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment is detached are dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				Toast.makeText(context, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Refills the list object the adapter was constructed with, rather than assigning
				// a new one, then tells the adapter it changed.
				list.clear();
				list.addAll(listmap);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bill, container, false);
		context = getActivity();
		// A missing preference reads as null, and JSONObject.put drops a null value, so that field
		// is left out of the request.
		SharedPreferences preferences = context.getSharedPreferences("localusers",
				Activity.MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);

		list = new ArrayList<Map<String, String>>();
		adapter = new BillAdapter(context, list);
		listView = (ListView) view.findViewById(R.id.bill_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes only the row's "orderid"; a row without that key sends a null extra.
				startActivity(new Intent(context, OrderDetailActivity.class)
						.putExtra("orderid", list.get(position).get("orderid")));
			}
		});
		// Called once per view creation, so the orders reload whenever the view is recreated.
		getOrders();
		return view;
	}

	private void getOrders() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("userid", userid);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude", longitude);
					jsonObject.put("location", location);
					// Always asks for the first 50 rows starting at row 0.
					jsonObject.put("pageStartRow", "0");
					jsonObject.put("pageSize", "50");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(context),
							getTransCode(), "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						listmap = parseJsonUtils.getAllOrder(element.getText());
						// 拒绝时只有一个以 flag 为键的 map
						if (listmap.size() == 1 && !listmap.get(0).containsKey("0")) {
							msg.what = 2;
							msg.obj = listmap.get(0).values().iterator().next();
						} else {
							msg.what = 1;
						}
					}
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}

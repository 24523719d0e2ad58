/*
 * Shows a paged list of comments fetched from the server for the user whose id arrives in the
 * intent, and lets a long press send a help request that carries the stored location. Each request
 * is built as JSON on a worker thread, wrapped by RequestData.getBase64ZipXml and posted with
 * CustomerHttpClient, and the reply is unpacked from the output data node of MsgUnit. Comment
 * pages are appended to the shared list on the UI thread. Failures and help replies go through
 * mHandler, which also dismisses the current progress dialog. A refresh resets the page offset and
 * each load-more advances it by the page size.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.letingTeacher.adapter.CommentAdapter;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.view.XListView;
import com.example.letingTeacher.util.TransCode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity implements
		XListView.IXListViewListener {
	private ImageView back;
	private XListView xListView;
	private List<Map<String, String>> list;
	private CommentAdapter adapter;
	/**
	 * Row offset sent as pageStartRow: onRefresh sets it to 0 and each onLoadMore adds pageSize,
	 * so pages start at 0, 15, 30 and so on.
	 */
	private int pageStartRow = 0;// 条目标号
	private int pageSize = 15;// 返回信息条数
	private String uid;
	private SharedPreferences preferences;
	private String accout, longitude, latitude, location, userid;
	/**
	 * Written by the CallForHelp worker thread just before it posts message 3, and read by
	 * mHandler when it handles that message.
	 */
	private Map<String, String> map;// 存放返回的结果
	private Button btn;
	/**
	 * The long-press handler replaces this, so the dialog created last is the one that mHandler
	 * and GetAllComment dismiss.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment);
		pd = new ProgressDialog(this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();
		// Id of the user whose comments are listed; userid below is the signed-in user's own id,
		// read from preferences.
		uid = getIntent().getStringExtra("userid");
		preferences = getSharedPreferences("localusers", MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		// init() must run before onRefresh(), which uses list, adapter and xListView.
		init();
		// Loads the first page; the dialog shown above closes when that page arrives or when a
		// failure reaches mHandler.
		onRefresh();
		// 实现加载
		xListView.setXListViewListener(this);
		xListView.setPullLoadEnable(true);
	}

	private void init() {
		list = new ArrayList<Map<String, String>>();
		back = (ImageView) findViewById(R.id.comment_back);
		xListView = (XListView) findViewById(R.id.comment_listview);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentActivity.this.finish();
			}
		});

		adapter = new CommentAdapter(this, list);
		xListView.setAdapter(adapter);

		btn = (Button) findViewById(R.id.longclick_btn);
		btn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				pd = new ProgressDialog(CommentActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
	}

	/**
	 * Sends the stored location and user id on a background thread; a non-empty reply is parsed
	 * into map and reported as message 3, and an empty reply or an IOException is reported as
	 * message 2.
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(
							MyUtils.getIMET(CommentActivity.this), TransCode.MESSAGE_TO_MANAGER, "1",
							accout, InputData);
					// 连接网络
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (!TextUtils.isEmpty(result)) {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						// 解析数据
						map = parseJsonUtils.QueryPhone(response);
						msg.what = 3;
						mHandler.sendMessage(msg);
					} else {
						pd.dismiss();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	/**
	 * Requests one page of pageSize rows starting at pageStartRow, with both numbers sent as
	 * strings, e.g. "15" and "15" for the second page.
	 */
	private void GetAllComment() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("pageStartRow", pageStartRow + "");
					jsonObject.put("pageSize", pageSize + "");
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);
					jsonObject.put("uid", uid);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils
							.getIMET(CommentActivity.this), TransCode.COMMENT_LIST_USER, "1", accout,
							InputData);

					// 连接网络
					String result = CustomerHttpClient.sendPost(param);
					if (TextUtils.isEmpty(result)) {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();

						// 解析数据
						final List<Map<String, String>> rows = parseJsonUtils.getComment(response);
						// 主线程：每次只加本次的评论，第一页之后为空说明没有更多
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Rows are appended rather than replacing the list, so pages build
								// up one after another; only onRefresh empties it.
								list.addAll(rows);
								adapter.notifyDataSetChanged();
								pd.dismiss();
								if (rows.size() == 0 && pageStartRow > 0) {
									Toast.makeText(CommentActivity.this, "没有更多的评论", Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
					}

				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			}
		}).start();

	}

	/**
	 * Created on the main thread, so messages posted from the worker threads are handled where
	 * dialogs and toasts may be touched.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Empty reply or network error from either request.
			case 2:
				pd.dismiss();
				Toast.makeText(CommentActivity.this, "服务器好像不给力，请稍等",
						Toast.LENGTH_SHORT).show();
				break;
			// Reply to the help request; key "0" means success, otherwise the text under "-1" is
			// shown.
			case 3:
				pd.dismiss();
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(CommentActivity.this);
				} else {
					Toast.makeText(CommentActivity.this, map.get("-1"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// Going back to offset 0 and clearing the list keeps refreshed rows from being added after
		// stale ones.
		pageStartRow = 0;
		if (list != null) {
			list.clear();
			adapter.notifyDataSetChanged();
		}
		GetAllComment();
		// A fresh adapter over the same list is bound on each refresh; rows that GetAllComment
		// adds later still reach it through notifyDataSetChanged.
		adapter = new CommentAdapter(CommentActivity.this, list);
		xListView.setAdapter(adapter);
		// The pull indicators stop after a fixed 2000 ms, whether or not the page has arrived.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
			}
		}, 2000);

	}

	@Override
	public void onLoadMore() {
		// Advances the offset before fetching, e.g. from 15 to 30 when pageSize is 15.
		pageStartRow += pageSize;
		GetAllComment();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 没有更多的提示随数据到达（见 GetAllComment）
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Ends both the header and footer animations, because it serves refresh and load-more alike,
	 * and stamps the header with the current time.
	 */
	private void onLoad() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime(getLastUpdateTime());
	}

	private String getLastUpdateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
		Date currentDate = new Date(System.currentTimeMillis());
		return sdf.format(currentDate);
	}
}

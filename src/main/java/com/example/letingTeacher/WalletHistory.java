/*
 * Shows the signed-in user's wallet transactions as a paged pull-to-refresh list, and lets a long
 * press on a button send a help request. User id, account and location are read once from the
 * "localusers" preferences and go into every request. GetAllHistory posts the current page offset
 * and size on a worker thread, then appends the parsed rows to the shared list on the UI thread.
 * onRefresh restarts at row 0 and onLoadMore moves forward one page; both stop the list's spinners
 * after a fixed 2-second delay rather than when the reply comes. CallForHelp hands its reply to
 * mHandler through the map field and message 3.
 */
package com.example.letingTeacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.letingTeacher.adapter.WalletAdapter;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.view.XListView;
import com.example.letingTeacher.view.XListView.IXListViewListener;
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

@SuppressLint("HandlerLeak")
public class WalletHistory extends Activity implements IXListViewListener {
	/**
	 * Parsed reply of the help request. The worker thread in CallForHelp assigns it before sending
	 * message 3, so the handler always reads the current reply; key "0" means success and "-1"
	 * holds the text to show.
	 */
	private Map<String, String> map;
	/**
	 * One list instance backs every WalletAdapter this activity creates, so clearing or appending
	 * here changes what the list view shows once the adapter is notified.
	 */
	private List<Map<String, String>> list;
	private XListView listView;
	private WalletAdapter adapter;
	private ProgressDialog pd;
	private String longitude, latitude, userid, accout,location;
	private SharedPreferences preferences;
	private Button btn;
	private ImageView backImageView;
	/**
	 * pageStartRow is the offset of the first row to request: 0 for the first page, then 15, 30
	 * and so on as onLoadMore adds pageSize.
	 */
	private int pageStartRow = 0, pageSize = 15;
	/**
	 * Runs on the main thread. Message 2 means a request got an empty or unreadable response.
	 * Message 3 means the help request finished and map has already been assigned.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				Toast.makeText(WalletHistory.this, "服务器好像不给力，请稍等",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pd.dismiss();
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(WalletHistory.this);
				} else {
					Toast.makeText(WalletHistory.this, map.get("-1"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallethistory);
		backImageView = (ImageView) findViewById(R.id.wallethistory_back);
		listView = (XListView) findViewById(R.id.wallethistory_listview);
		btn = (Button) findViewById(R.id.longclick_btn);
		btn.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Each long press builds a fresh dialog and starts a new request thread; the
				// handler's case 3 dismisses the newest one.
				pd = new ProgressDialog(WalletHistory.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();

				// Returning true consumes the long press so no ordinary click follows it.
				return true;
			}
		});
		
		preferences = getSharedPreferences("localusers", Context.MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location=preferences.getString("location", null);

		backImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter made here is replaced at once by onRefresh, which binds a new one over the
		// same list.
		list = new ArrayList<Map<String, String>>();
		adapter = new WalletAdapter(WalletHistory.this, list);
		listView.setAdapter(adapter);
		// The first page is fetched by calling onRefresh directly; the pull listener is only
		// registered afterwards.
		onRefresh();// 显示数据
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
	}

	/**
	 * Sends the user's id and location with the MESSAGE_TO_MANAGER code on a worker thread and
	 * reports back through mHandler: message 2 for an empty reply or IOException, message 3 once
	 * map holds the parsed reply.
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

				String IMEI = MyUtils.getIMET(WalletHistory.this);

				String sendPost = null;
				try {
					// Request body, device id and account are wrapped by RequestData into the
					// string that CustomerHttpClient posts.
					sendPost = RequestData.getBase64ZipXml(IMEI, TransCode.MESSAGE_TO_MANAGER, "1",
							accout, InputData);
					// 发送POST请求
					String result = CustomerHttpClient.sendPost(sendPost);

					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 2;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element outputDataNode = info.getOutputDataNode();
						// The output node's text is JSON, which QueryPhone turns into the
						// key-to-text map read by the handler.
						String hisgoryInfo = outputDataNode.getText();

						map = parseJsonUtils.QueryPhone(hisgoryInfo);

						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					pd.dismiss();
					mHandler.sendEmptyMessage(2);
				}

			}
		}).start();
	}

	/**
	 * Fetches one page of wallet records starting at pageStartRow. An empty reply or IOException
	 * leaves the list untouched and triggers the message-2 toast.
	 */
	private void GetAllHistory() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					// Offset and size are sent as strings, e.g. "15" rather than 15.
					jsonObject.put("pageStartRow", pageStartRow + "");
					jsonObject.put("pageSize", pageSize + "");
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();

				String IMEI = MyUtils.getIMET(WalletHistory.this);

				String sendPost = null;
				try {
					sendPost = RequestData.getBase64ZipXml(IMEI, TransCode.WALLET_RECORD_LIST, "1",
							accout, InputData);
					// 发送POST请求
					String result = CustomerHttpClient.sendPost(sendPost);

					if (TextUtils.isEmpty(result)) {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element outputDataNode = info.getOutputDataNode();
						String hisgoryInfo = outputDataNode.getText();

						final List<Map<String, String>> rows = parseJsonUtils.getMyWalletHistory(hisgoryInfo);

						// list backs the adapter, so the append and the notify both run on the UI
						// thread. Each reply adds its own rows, and an empty page after the first
						// shows the no-more toast.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								list.addAll(rows);
								adapter.notifyDataSetChanged();
								if (rows.size() == 0 && pageStartRow > 0) {
									Toast.makeText(WalletHistory.this, "没有更多的评论",
											Toast.LENGTH_SHORT).show();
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

	@Override
	public void onRefresh() {
		pageStartRow = 0;
		list.clear();
		GetAllHistory();
		adapter = new WalletAdapter(WalletHistory.this, list);
		listView.setAdapter(adapter);
		// The spinner stops after 2000 ms whether or not the reply has arrived.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Advances by one page, e.g. 15 to 30, before requesting; the offset is never moved back
		// if that page comes back empty.
		pageStartRow += pageSize;
		GetAllHistory();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The no-more toast comes with the page itself (see GetAllHistory).
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Stops both the refresh and load-more indicators and stamps the header with the current time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(getLastUpdateTime());
	}

	private String getLastUpdateTime() {
		// 格式化时间，为刷新时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
		Date currentDate = new Date(System.currentTimeMillis());
		return sdf.format(currentDate);
	}
}

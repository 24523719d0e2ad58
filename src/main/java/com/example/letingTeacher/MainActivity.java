/*
 * Shows a paged list of orders for the saved location, and a long press on a button sends a help
 * request. onCreate starts an update check on a worker thread, binds the location service, reads
 * the saved user fields from the "localusers" preferences, builds the views and starts the first
 * refresh. Network calls run on worker threads. They report back through mHandler codes 0 (empty
 * or failed reply), 2 (head picture ready) and 3 (help reply stored in map), or through
 * runOnUiThread. Refresh and load-more both wait 2 seconds and share the page offset and the list.
 * The back key opens an exit prompt.
 */
package com.example.letingTeacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.example.letingTeacher.adapter.BillAdapter;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.update.UpdateManager;
import com.example.letingTeacher.util.CloseActivityClass;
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

public class MainActivity extends FragmentActivity implements XListView.IXListViewListener {
	private Button btn;
	/**
	 * Offset of the first requested row. A refresh resets it to 0 and each load-more adds
	 * pageSize, so requests start at 0, 15, 30 and so on.
	 */
	private int pageStartRow = 0;
	private int pageSize = 15;
	private ImageView headImageView;
	private XListView xListView;
	/**
	 * Rows shown by the adapter. The same list object is kept for the whole life of the screen, so
	 * any adapter built on it sees rows appended later.
	 */
	private List<Map<String, String>> list;
	private BillAdapter adapter;
	/**
	 * Static and assigned in initView; a tap on the head image opens the drawer from the left.
	 */
	public static DrawerLayout mDrawerLayout;
	private TextView changeTextView;
	private SharedPreferences preferences;
	private String city, dst, longitude, latitude, userid, accout, location,
			sex, url, headPicture;
	/**
	 * Head picture written by the download thread; the handler's code 2 falls back to a bundled
	 * drawable while it is null.
	 */
	private Bitmap bm;
	private TextView addressTextView;
	private ProgressDialog pd;
	/**
	 * Parsed help reply, written on the worker thread before code 3 is sent. The key "0" means
	 * success; otherwise the key "-1" holds the text to show.
	 */
	private Map<String, String> map;
	/**
	 * Set only once the location service connects.
	 */
	private AMapLocationClient mapLocationClient;
	private UpdateManager um;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds this screen to the shared static activityList.
		CloseActivityClass.activityList.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// 版本更新,放入主页面
		um = new UpdateManager(MainActivity.this);
		// The update check runs off the UI thread so that its network work does not block the
		// screen.
		new Thread() {
			public void run() {
				um.MaincheckUpdate();
			};
		}.start();
		Intent intent = new Intent(MainActivity.this, LocalServiceGPS.class);
		// BIND_AUTO_CREATE starts the service if it is not running; conn then receives its binder.
		this.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		preferences = getSharedPreferences("localusers", Activity.MODE_PRIVATE);
		// Each field is null if it was never saved. JSONObject.put drops a key whose value is
		// null, so such fields are left out of later requests.
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		sex = preferences.getString("sex", null);

		initView();
		// The load is only posted with a 2-second delay, so the listener set next is in place
		// before it runs.
		onRefresh();
		xListView.setXListViewListener(this);
		xListView.setPullLoadEnable(true);
	}

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only when the service returns its ServiceBind type.
			LocalServiceGPS.ServiceBind binder = (LocalServiceGPS.ServiceBind) service;
			mapLocationClient = binder.getService().getAMapLocationClient();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// These are read on every resume so that a head picture saved elsewhere shows when the
		// screen returns. The empty defaults keep "null" out of the joined address.
		url = preferences.getString("url", "");
		headPicture = preferences.getString("headPicture", "");
		getMyHeadpicture();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		list = new ArrayList<Map<String, String>>();
		headImageView = (ImageView) findViewById(R.id.rl_main_headimg);
		changeTextView = (TextView) findViewById(R.id.rl_main_changetext);
		addressTextView = (TextView) findViewById(R.id.main_address);
		btn = (Button) findViewById(R.id.longclick_btn);

		// city is not set before this point, so the placeholder branch runs at creation. It turns
		// city and dst into "" so that requests send empty strings.
		if (city == null) {
			city = "";
			dst = "";
			addressTextView.setText("当前位置: 暂无地理信息");
		} else {
			addressTextView.setText("当前位置: " + city + dst);
		}
		xListView = (XListView) findViewById(R.id.lv_main);

		headImageView.setOnClickListener(onClickListener);
		changeTextView.setOnClickListener(onClickListener);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		adapter = new BillAdapter(MainActivity.this, list);
		xListView.setAdapter(adapter);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// One is subtracted from the clicked position to index list. A click at position 1
				// opens row 0's "orderid".
				startActivity(new Intent(MainActivity.this,
						OrderDetailActivity.class).putExtra("orderid", list
						.get(position - 1).get("orderid")));
			}
		});

		btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Kept in pd so that CallForHelp and handler code 3 can close it.
				pd = new ProgressDialog(MainActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
	}

	/**
	 * Runs on the thread that created the activity. Worker threads post their results here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(MainActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// A failed or empty download leaves bm null, so the default picture is rounded
				// instead.
				if (bm == null) {
					bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.headpicture);
				}
				headImageView.setBackgroundDrawable(new BitmapDrawable(MyUtils
						.toRoundBitmap(MainActivity.this, bm)));
				break;
			case 3:
				pd.dismiss();
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(MainActivity.this);
				} else {
					Toast.makeText(MainActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			}

		};
	};
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_main_headimg:
				mDrawerLayout.openDrawer(Gravity.LEFT);
				break;
			case R.id.rl_main_changetext:
				// The result is handled only when both the request code and the result code are
				// 111.
				startActivityForResult(new Intent(MainActivity.this,
						ChooseAddress.class), 111);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data must carry "city" and "dst". "provice" is only displayed and is never sent with
		// requests.
		if (requestCode == 111 && resultCode == 111) {
			city = data.getStringExtra("city");
			dst = data.getStringExtra("dst");
			addressTextView.setText("当前位置: " + data.getStringExtra("provice")
					+ city + dst);
			onRefresh();
		}
	}

	/**
	 * 获取自己头像
	 */
	private void getMyHeadpicture() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				bm = MyUtils.getInternetPicture(url + headPicture);
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onRefresh() {
		// Runs on the main thread 2 seconds later. It clears the rows, resets the offset and
		// starts the asynchronous fetch, then sets a new adapter on the same list. onLoad then
		// ends the spinner, usually before the reply arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (list != null) {
					list.clear();
					adapter.notifyDataSetChanged();
				}
				pageStartRow = 0;
				GetAllOrder();
				adapter = new BillAdapter(MainActivity.this, list);
				xListView.setAdapter(adapter);
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// From offset 15, for example, this asks for rows 15 to 29.
				pageStartRow = pageStartRow + pageSize;
				// An empty page says "没有更多的订单" when it arrives (see GetAllOrder).
				GetAllOrder();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Posts the location, area and page as request "10044"; an empty or unreadable reply sends code
	 * 0, otherwise the parsed rows are appended on the UI thread.
	 */
	private void GetAllOrder() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Every value is sent as a string; the page numbers are turned into text with +
				// "".
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("pageStartRow", pageStartRow + "");
					jsonObject.put("pageSize", pageSize + "");
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);
					jsonObject.put("sex", sex);
					jsonObject.put("city", city);
					jsonObject.put("dst", dst);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					// Wraps the device id, transaction code, "1", account and JSON text into the
					// request parameter.
					String param = RequestData.getBase64ZipXml(
							MyUtils.getIMET(MainActivity.this), TransCode.ORDER_LIST_SEX, "1",
							accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					// On an empty reply the list stays as it was and a code-0 toast appears.
					if (TextUtils.isEmpty(result)) {
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						final List<Map<String, String>> rows = parseJsonUtils.getAllOrder(response);
						// list and adapter are only changed on the UI thread. Each reply adds its own
						// rows, and an empty page after the first tells that there are no more.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								list.addAll(rows);
								adapter.notifyDataSetChanged();
								if (rows.size() == 0 && pageStartRow > 0) {
									Toast.makeText(MainActivity.this, "没有更多的订单", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}

				} catch (IOException e) {
					// A network failure shows the same toast as an empty reply.
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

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
							MyUtils.getIMET(MainActivity.this), TransCode.MESSAGE_TO_MANAGER, "1",
							accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 0;
						mHandler.sendMessage(msg);
						return;
					}
					MsgUnit info = new MsgUnit(result);
					Element element = info.getOutputDataNode();
					String response = element.getText();
					// map is filled before the message is sent, so the handler reads the new
					// reply.
					map = parseJsonUtils.QueryPhone(response);
					msg.what = 3;
					mHandler.sendMessage(msg);

				} catch (IOException e) {
					e.printStackTrace();
					pd.dismiss();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the service bound in onCreate when the screen goes without the exit prompt.
		unbindService(conn);
	}

	private void onLoad() {
		// Both are stopped so that whichever gesture started the load is ended.
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime(getLastUpdateTime());
	}

	@SuppressLint("SimpleDateFormat")
	private String getLastUpdateTime() {
		// Formats as year, month and day with Chinese markers, followed by 24-hour time with
		// seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
		Date currentDate = new Date(System.currentTimeMillis());
		return sdf.format(currentDate);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;
		// The back key only opens the prompt and returns false, so super.onKeyDown never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Back();
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}

	public void Back() {
		dialog = new AlertDialog.Builder(MainActivity.this).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(MyUtils.keylistener);
		dialog.show();
		Window window = dialog.getWindow();
		// Set after show(), because showing an AlertDialog installs its own content, which would
		// replace this layout.
		window.setContentView(R.layout.my_dialog);
		((TextView) window.findViewById(R.id.dialog_title))
				.setText("是否退出乐听老师?");
		((TextView) window.findViewById(R.id.dialog_content))
				.setVisibility(View.GONE);
		TextView tv_confirm = (TextView) window
				.findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) window
				.findViewById(R.id.tv_cancel);
		tv_confirm.setText("确定");
		tv_cancel.setText("取消");
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Unbinds and finishes, then System.exit ends the whole process.
				MainActivity.this.unbindService(conn);
				MainActivity.this.finish();
				System.exit(0);
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();

			}
		});

		// Sized after the content is set so the prompt spans the screen width and is centered.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
	}
}

/*
 * Settings screen that shows the local cache size and routes taps to the profile, password, share,
 * cache-clearing and logout actions, plus a long-press that asks the server for the local service
 * hotline. Each network action runs on its own new thread. It builds a request with
 * RequestData.getBase64ZipXml from the device id, a transaction code and the stored account, posts
 * it through CustomerHttpClient, and parses the reply into the shared map field. The worker then
 * posts a numeric message to mHandler, which dismisses the current progress dialog and updates
 * views on the UI thread. Each action replaces pd before it starts, and the handler reads map only
 * after the worker that filled it has posted.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.util.TransCode;

import java.io.IOException;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户设置
 */

public class UserSetActivity extends Activity {
	private LinearLayout userLayout, pwdLayout;
	private LinearLayout addressLayout;
	private TextView cacheTextView;
	private LinearLayout cacheLayout;
	private TextView loginOut;
	private ProgressDialog pd;
	/**
	 * Parsed reply of the latest hotline or logout request. It is written on a worker thread and
	 * read by mHandler once the matching message arrives, so it stays null until the first reply.
	 */
	private Map<String, String> map;
	private SharedPreferences preferences;
	private String userid;
	private String account;
	private String longitude;
	private String latitude;
	private String location;
	private SharedPreferences.Editor editor;
	/**
	 * Cache size text computed by cache() and shown by message 3, where null is displayed as "0K".
	 */
	private String string;

	private ImageView backImageView;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_set);
		// Every session value comes from the "localusers" preferences, and a missing key becomes
		// an empty string, so later requests send empty fields rather than null.
		preferences = getSharedPreferences("localusers", MODE_PRIVATE);
		userid = preferences.getString("userid", "");
		account = preferences.getString("account", "");
		latitude = preferences.getString("latitude", "");
		longitude = preferences.getString("longitude", "");
		location = preferences.getString("location", "");
		init();
	}

	private void init() {
		userLayout = (LinearLayout) findViewById(R.id.user_set_info);
		pwdLayout = (LinearLayout) findViewById(R.id.user_set_pwd);
		addressLayout = (LinearLayout) findViewById(R.id.user_set_share);
		cacheLayout = (LinearLayout) findViewById(R.id.user_set_removehold);
		loginOut = (TextView) findViewById(R.id.user_set_loginout);
		cacheTextView = (TextView) findViewById(R.id.user_set_cacheText);
		backImageView = (ImageView) findViewById(R.id.user_set_back);

		// cache() only queues message 3, so the label is filled on a later pass of the UI thread's
		// message loop, after init() has finished.
		cache();
		// 长按获取本地服务热线
		btn = (Button) findViewById(R.id.longclick_btn);
		btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A new dialog is created on each long-press and replaces pd, and the handler
				// dismisses whichever pd is current when the reply arrives.
				pd = new ProgressDialog(UserSetActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				// Returning true marks the long-press as handled, so no ordinary click follows it.
				return true;
			}
		});

		MyonClickListener myonClickListener = new MyonClickListener();
		userLayout.setOnClickListener(myonClickListener);
		pwdLayout.setOnClickListener(myonClickListener);
		addressLayout.setOnClickListener(myonClickListener);
		cacheLayout.setOnClickListener(myonClickListener);
		loginOut.setOnClickListener(myonClickListener);
		backImageView.setOnClickListener(myonClickListener);
	}

	/**
	 * 本地服务热线
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A JSON failure here is only logged, and the request still goes out with whatever
				// fields were set.
				JSONObject jsonObject1 = new JSONObject();
				try {
					jsonObject1.put("longitude", longitude);
					jsonObject1.put("latitude", latitude);
					jsonObject1.put("userid", userid);
					jsonObject1.put("location", location);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String InputData = jsonObject1.toString();

				try {
					String soapRequestData = RequestData.getBase64ZipXml(
							MyUtils.getIMET(UserSetActivity.this), TransCode.MESSAGE_TO_MANAGER, "1",
							account, InputData);
					String result = CustomerHttpClient.sendPost(soapRequestData);
					Message msg = new Message();
					// An empty or null reply takes the failure path and returns before parsing, so
					// map keeps its previous value.
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 0;
						mHandler.sendMessage(msg);
						return;
					}
					// MsgUnit unwraps the server envelope, and the text of its output-data node is
					// handed to QueryPhone, which yields the map the handler checks.
					MsgUnit info = new MsgUnit(result);
					Element element = info.getOutputDataNode();
					String response = element.getText();
					map = parseJsonUtils.QueryPhone(response);
					msg.what = 6;
					mHandler.sendMessage(msg);

				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * 注销登陆
	 */
	private void LoginOut() {
		pd = new ProgressDialog(UserSetActivity.this);
		pd.setMessage("正在注销登陆…");
		pd.setCancelable(true);
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The payload is built by concatenation and inserts account and userid as they
				// stand, without quotes, so account 13800 and userid 7 give
				// {"account":13800,"userid":7}.
				String InputData = "{" + "\"account\":" + account + ","
						+ "\"userid\":" + userid + "}";
				try {
					String soapRequestData = RequestData.getBase64ZipXml(
							MyUtils.getIMET(UserSetActivity.this), TransCode.LOGOUT, "1",
							account, InputData);
					String result = CustomerHttpClient.sendPost(soapRequestData);
					if (TextUtils.isEmpty(result)) {
						Message message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						// The logout reply is parsed with Register, and message 1 then checks that
						// map for the success key.
						map = parseJsonUtils.Register(response);
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();

	}

	private AlertDialog dialog;

	/**
	 * The dialog is shown first and its window content is set afterwards, so my_dialog replaces
	 * the layout AlertDialog installs when it is first shown. Touches outside are ignored and key
	 * presses go to MyUtils.keylistener.
	 */
	private void LoginOutDialog() {
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(MyUtils.keylistener);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.my_dialog);
		TextView title_TextView = (TextView) window
				.findViewById(R.id.dialog_title);
		title_TextView.setText("是否退出登陆?");
		TextView content_TextView = (TextView) window
				.findViewById(R.id.dialog_content);
		content_TextView.setVisibility(View.GONE);
		TextView tv_confirm = (TextView) window.findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		tv_confirm.setText("确定");
		tv_cancel.setText("取消");
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The confirm dialog is dismissed before LoginOut() shows its own progress dialog
				// and starts the request.
				dialog.dismiss();
				LoginOut();
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
	}

	/**
	 * 计算缓存
	 */
	private void cache() {
		try {
			string = MyUtils.getTotalCacheSize(this);
			Message msg = new Message();
			msg.what = 3;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This handler is created with the activity on the UI thread, so every view update from the
	 * worker threads passes through it. Codes: 0 empty or unreadable reply, 1 logout, 2 cache
	 * cleared, 3 cache size, 6 hotline.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pd.dismiss();
				Toast.makeText(UserSetActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pd.dismiss();
				// The "0" key marks success. The saved password is removed, and the login screen
				// is started with CLEAR_TOP, which closes any activities above an existing
				// LoginActivity in the task. This screen then finishes.
				if (map.containsKey("0")) {
					editor = preferences.edit();
					editor.remove("userpwd");
					editor.commit();
					startActivity(new Intent(UserSetActivity.this,
							LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					UserSetActivity.this.finish();
				} else {
					// On failure the server's text under "-1" is shown.
					Toast.makeText(UserSetActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				pd.dismiss();
				try {
					Toast.makeText(UserSetActivity.this, "缓存清理完毕", Toast.LENGTH_SHORT).show();
					// The size is recomputed after clearing rather than assumed to be zero, so the
					// label shows whatever remains.
					cacheTextView.setText(MyUtils
							.getTotalCacheSize(UserSetActivity.this));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// Null is shown as "0K", the exact text the clear-cache click tests for in order
				// to skip an empty clean.
				if (string == null) {
					cacheTextView.setText("0K");
				} else {
					cacheTextView.setText(string);
				}
				break;
			case 6:
				pd.dismiss();
				if (map.containsKey("0")) {
					// On success the dialog comes from MyUtils.HelpDialog, and the map itself is
					// not passed to it.
					MyUtils.HelpDialog(UserSetActivity.this);
				} else {
					Toast.makeText(UserSetActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * A single listener serves all six views and dispatches on the view id, and any other id falls
	 * to default and does nothing.
	 */
	class MyonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_set_back:
				finish();
				break;
			case R.id.user_set_info:
				startActivityForResult(new Intent(UserSetActivity.this,
						SetUserInfomationActivity.class), 222);
				break;
			case R.id.user_set_pwd:
				startActivityForResult(new Intent(UserSetActivity.this,
						ChangePwd.class), 111);
				break;
			case R.id.user_set_share:
				startActivity(new Intent(UserSetActivity.this,
						ShareGiftActivity.class));
				break;
			case R.id.user_set_removehold:
				// Clearing is skipped only when the label reads exactly "0K". Any other text
				// starts a clear on a new thread.
				if ("0K".equals(cacheTextView.getText().toString())) {
					Toast.makeText(UserSetActivity.this, "当前没有可清理的缓存", Toast.LENGTH_SHORT).show();
				} else {
					pd = new ProgressDialog(UserSetActivity.this);
					pd.setMessage("正在清理…");
					pd.setCancelable(true);
					pd.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// clearAllCache runs on the worker thread, and message 2 then
							// recomputes and shows the size on the UI thread.
							MyUtils.clearAllCache(UserSetActivity.this);
							Message msg = new Message();
							msg.what = 2;
							mHandler.sendMessage(msg);
						}
					}).start();
				}
				break;
			case R.id.user_set_loginout:
				LoginOutDialog();
				break;
			default:
				break;
			}
		}
	}
}

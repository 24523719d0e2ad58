/*
 * Shows one order fetched by the orderid in the launching Intent and lets the user move it along
 * according to its server status. onCreate reads location and account fields from the "localusers"
 * preferences, and onResume starts the detail request. Every request is built on a fresh worker
 * thread, posted through CustomerHttpClient, parsed into a map and handed to mHandler by a message
 * code. mHandler fills the views through setData or reports an error, and setData binds the action
 * button to the request that fits the current status. A successful action triggers a new detail
 * fetch, so the screen always redraws from the server's latest answer. A long press on a separate
 * button sends a help request that does not carry the order.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests never touch views directly; each worker thread posts a code to mHandler, and setData
 * and the click listeners run on the main thread.
 */
public class OrderDetailActivity extends Activity {
	private ImageView backImageView;
	/**
	 * Read once from the Intent in onCreate. It goes into the JSON body of every request except
	 * CallForHelp, and setData displays it as it is rather than the server's copy.
	 */
	private String orderid;// 订单id
	private TextView orderidTextView;// 订单id
	private TextView subjectTextView;// 科目与年级
	private TextView addressTextView;// 地址
	private TextView starttimeTextView;// 预约开始时间
	private TextView stautsTextView;// 订单状态
	private TextView yuyuedurationTextView;// 预约时长
	private TextView realdurationTextView;// 实际时长
	private TextView totalmoneyTextView;// 总计
	private TextView teacherTextView;// 教师名
	private TextView durationTextView;// 订单时长
	private TextView realstarttimeTextView;// 开始时间
	private TextView realendtimeTextView;// 结束时间
	/**
	 * Acts as the status action button. setData and handler code 3 both reset its text, visibility
	 * and click listener, and the later call wins.
	 */
	private TextView orderTextView;// 状态操作
	/**
	 * map is written only by getOrderDetail. The listeners set in setData read map.get("userid")
	 * only when clicked, so they see the order as last fetched. resultMap holds the outcome of the
	 * state-changing requests and of CheckIfApply, helpMap that of CallForHelp.
	 */
	private Map<String, String> map, resultMap, helpMap;// 解析返回值
	/**
	 * Loaded from preferences in onCreate with "" as the default, so an absent key is sent as an
	 * empty string. accout is also passed to RequestData as the account.
	 */
	private String longitude, latitude, location, accout, userid;
	private SharedPreferences preferences;
	private LinearLayout teacherLayout;
	/**
	 * Each action method and the long-press listener build a new ProgressDialog and store it here,
	 * so any later dismiss acts on the newest one.
	 */
	private ProgressDialog pd;
	private String reason;// 申请取消订单理由
	/**
	 * Kept as a field so the dialog's own button listeners can dismiss or cancel it.
	 */
	private AlertDialog dialog;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView must run before init, because init looks up every view with findViewById.
		setContentView(R.layout.orderdetailactivity);

		// This dialog covers the first fetch. onCreate does not close it; handler code 0 or 1
		// does, after onResume has started getOrderDetail.
		pd = new ProgressDialog(this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();

		init();
		// If the extra is missing this is null. The org.json put call then leaves "orderid" out of
		// the request bodies.
		orderid = getIntent().getStringExtra("orderid");
		// MODE_PRIVATE store shared with other screens that write these keys. Any key not found
		// reads as "".
		preferences = getSharedPreferences("localusers", Activity.MODE_PRIVATE);
		longitude = preferences.getString("longitude", "");
		latitude = preferences.getString("latitude", "");
		location = preferences.getString("location", "");
		accout = preferences.getString("account", "");
		userid = preferences.getString("userid", "");

		// The ":" suffix makes an empty or null value still visible in the log line.
		Log.i("orderid", orderid + ":");
		Log.i("accout", accout + ":");
		Log.i("userid", userid + ":");
		Log.i("longitude", longitude + ":");
	}
	@Override
	protected void onResume() {
		super.onResume();
		getOrderDetail();
	}
	private void init() {
		// getOrderDetail replaces this map as a whole with its parse result. handleMessage reads
		// it only after code 1.
		map = new HashMap<String, String>();
		orderTextView = (TextView) findViewById(R.id.orderdetail_order);
		backImageView = (ImageView) findViewById(R.id.orderdetail_back);
		teacherLayout = (LinearLayout) findViewById(R.id.orderdetail_teacher_layout);
		orderidTextView = (TextView) findViewById(R.id.orderdetail_orderid);
		subjectTextView = (TextView) findViewById(R.id.orderdetail_subject);
		addressTextView = (TextView) findViewById(R.id.orderdetail_address);
		stautsTextView = (TextView) findViewById(R.id.orderdetail_orderstatus);
		totalmoneyTextView = (TextView) findViewById(R.id.orderdetail_totalmoney);
		teacherTextView = (TextView) findViewById(R.id.orderdetail_teacher_name);
		starttimeTextView = (TextView) findViewById(R.id.orderdetail_starttime);
		yuyuedurationTextView = (TextView) findViewById(R.id.orderdetail_yuyueduration);
		realdurationTextView = (TextView) findViewById(R.id.orderdetail_realduration);
		durationTextView = (TextView) findViewById(R.id.orderdetail_duration);
		realstarttimeTextView = (TextView) findViewById(R.id.orderdetail_really_starttime);
		realendtimeTextView = (TextView) findViewById(R.id.orderdetail_really_endtime);

		backImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// finish() only closes this screen and does not cancel any request in flight. A
				// reply that arrives later still reaches mHandler.
				finish();
			}
		});
		btn= (Button)findViewById(R.id.longclick_btn);
			btn.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The dialog is created here rather than in CallForHelp, so CallForHelp has no
					// UI work before its thread starts.
					pd = new ProgressDialog(OrderDetailActivity.this);
					pd.setMessage("正在获取信息…");
					pd.setCancelable(true);
					pd.show();
					CallForHelp();
					// Returning true consumes the long press, so the button does not also report a
					// normal click.
					return true;
				}
			});
		
	}
	
	/**
	 * Triggered by a long press on longclick_btn and sends location and user fields but no
	 * orderid. An empty reply dismisses pd here on the worker thread before sending code 0.
	 * Otherwise the reply goes to helpMap, and code 6 shows MyUtils.HelpDialog on success.
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The help request sends the cached location fields and userid, taken from
				// preferences in onCreate.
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
					// Every request wraps its JSON body in RequestData's envelope with the device
					// id from MyUtils.getIMET, an operation code, "1" and the account. Only the
					// code and the handler message differ per method. On IOException the trace is
					// printed and code 0 is sent.
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.MESSAGE_TO_MANAGER, "1", accout, InputData);
					// sendPost blocks until the server answers, which is why every request in this
					// class runs off the main thread.
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						helpMap = parseJsonUtils.QueryPhone(response);
						msg.what = 6;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	/**
	 * Bound to the action button by setData for status "-2". It sends the order under
	 * TEACHER_ACCEPT_ORDER, and the reply goes to resultMap as code 4.
	 */
	private void agreeYUyue() {

		// This pd stays open on success. Code 4 starts a new detail fetch, and that fetch's code 1
		// reply closes it.
		pd = new ProgressDialog(this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				// Like the other order requests, the body holds the location fields plus orderid
				// and userid.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("orderid", orderid);
					jsonObject.put("userid", userid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.TEACHER_ACCEPT_ORDER, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						// Logs the raw decoded reply before parsing, which helps match a toast to
						// what the server sent.
						Log.i("response", response);
						resultMap = parseJsonUtils.QueryPhone(response);
						msg.what = 4;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Bound to the action button for status "1". It sends START_ORDER, and success refetches the
	 * detail, which should then report the lesson as running.
	 */
	private void getCourseStart() {

		pd = new ProgressDialog(this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("orderid", orderid);
					jsonObject.put("userid", userid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.START_ORDER, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						resultMap = parseJsonUtils.QueryPhone(response);
						msg.what = 4;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Bound to the action button for status "2". It sends END_ORDER with the same body and the
	 * same code 4 reply handling as getCourseStart.
	 */
	private void getCourseEnd() {

		pd = new ProgressDialog(this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("orderid", orderid);
					jsonObject.put("userid", userid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.END_ORDER, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						resultMap = parseJsonUtils.QueryPhone(response);
						msg.what = 4;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Runs only after the user confirms in CancelDialog. It sends CANCEL_ORDER, and code 4
	 * refetches on success.
	 */
	private void CancelOrder() {

		pd = new ProgressDialog(this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("orderid", orderid);
					jsonObject.put("userid", userid);
					// Besides the shared fields, this body adds the reason field and a fixed
					// "type" of "1".
					jsonObject.put("reason", reason);
					jsonObject.put("type", "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.CANCEL_ORDER, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						resultMap = parseJsonUtils.QueryPhone(response);
						msg.what = 4;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Bound by handler code 3 when the application check returns status "1". It sends APPLY_ORDER,
	 * and success refetches, which runs setData and a new CheckIfApply.
	 */
	private void ApplyOrder() {
		pd = new ProgressDialog(this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("orderid", orderid);
					jsonObject.put("userid", userid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.APPLY_ORDER, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						resultMap = parseJsonUtils.QueryPhone(response);
						msg.what = 4;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Called from setData for status "-1". It shows no progress dialog, because code 1 has already
	 * closed pd before setData runs. The reply comes back as code 3, which decides what the action
	 * button offers.
	 */
	private void CheckIfApply() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("orderid", orderid);
					jsonObject.put("userid", userid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.IS_APPLY_ORDER, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						resultMap = parseJsonUtils.QueryPhone(response);
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Shows no dialog of its own. It relies on the one from onCreate, or on an action's pd left
	 * open by code 4, and code 1 closes it.
	 */
	private void getOrderDetail() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("orderid", orderid);
					jsonObject.put("userid", userid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(OrderDetailActivity.this), TransCode.ORDER_DETAIL, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						Log.i("response", response);
						// getOrderDetail replaces map as a whole, so listeners bound in an earlier
						// setData read the new userid when clicked.
						map = parseJsonUtils.getOrderDetail(response);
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

	/**
	 * Created on the main thread, so handleMessage runs there while the worker threads only hand
	 * results over through sendMessage. The codes are 0 for an empty or unreadable reply, 1 for
	 * order detail in map, 3 for application state in resultMap, 4 for an action outcome in
	 * resultMap and 6 for the help request outcome in helpMap. Parsed maps mark success with key
	 * "0" and carry the error text under "-1".
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// An empty or unreadable reply from any request lands here. pd is dismissed, since no
			// other reply follows.
			case 0:
				pd.dismiss();
				Toast.makeText(OrderDetailActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			// This is the end of every fetch-and-redraw cycle, so pd is closed before setData.
			// setData may then start CheckIfApply, which has no dialog.
			case 1:
				pd.dismiss();
				if (map.containsKey("0")) {
					setData();
				} else {
					Toast.makeText(OrderDetailActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (map.containsKey("0")) {
					getOrderDetail();
					Toast.makeText(OrderDetailActivity.this, map.get("0"), Toast.LENGTH_SHORT).show();
				} else {
					pd.dismiss();
					Toast.makeText(OrderDetailActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			// The action button for status "-1" is settled only here, after the check returns. For
			// example, a resultMap with "0" and "status" set to "1" gives 申请接单 bound to
			// ApplyOrder. Any other status gives 取消申请 bound to CancelDialog.
			case 3:
				if (resultMap.containsKey("0")) {
					if ("1".equals(resultMap.get("status"))) {
						orderTextView.setText("申请接单");
						orderTextView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ApplyOrder();
							}
						});
					} else {
						orderTextView.setText("取消申请");
						orderTextView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								CancelDialog();
							}
						});
					}
				} else {
					// A failed check changes nothing on the button, so it keeps whatever text and
					// listener it had before.
					Toast.makeText(OrderDetailActivity.this, resultMap.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			// On success pd is left open, and getOrderDetail's code 1 closes it, so one dialog
			// covers both the action and the redraw. On failure nothing is refetched, so pd is
			// closed here.
			case 4:
				if (resultMap.containsKey("0")) {
					Toast.makeText(OrderDetailActivity.this, resultMap.get("0"), Toast.LENGTH_SHORT).show();
					getOrderDetail();
				} else {
					pd.dismiss();
					Toast.makeText(OrderDetailActivity.this, resultMap.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case 6:
				pd.dismiss();
				if (helpMap.containsKey("0")) {
					// A successful help request shows MyUtils.HelpDialog. A failure shows only the
					// server's "-1" text.
					MyUtils.HelpDialog(OrderDetailActivity.this);
				} else {
					Toast.makeText(OrderDetailActivity.this, helpMap.get("-1"), Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	};

	/**
	 * Runs only after a code 1 reply whose map has key "0", and map must hold "status". An
	 * unmatched status leaves the action button's text and the status label as they were, but money
	 * and predicted start are still filled in. The button is shown again first, since a refetch may
	 * find that an order whose button was hidden now has an action. Statuses -2 to 2 and 8 show
	 * the booked duration, so "2" becomes "2个小时". Statuses 3 to 7 swap in the real-duration
	 * label and show the span from startTime to endTime via MyUtils.getTime. Teacher detail gets
	 * flag 0 for statuses -2, -1 and 0, and flag 1 from status 1 on.
	 */
	private void setData() {

		// The id shown is the one from the Intent, not from map.
		orderidTextView.setText(orderid);
		subjectTextView.setText(map.get("grade") + "　" + map.get("subject"));
		// Location and address are joined with no separator.
		addressTextView.setText(map.get("location") + map.get("address"));
		orderTextView.setVisibility(View.VISIBLE);

		// In this state the user can agree to the booking. The button sends agreeYUyue, and the
		// teacher row opens TeacherDetailActivity with the order's userid.
		if (map.get("status").equals("-2")) {// 同意预约
			orderTextView.setText("同意预约");
			stautsTextView.setText("等待接单");
			orderTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					agreeYUyue();
				}
			});
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 0));
				}
			});
			durationTextView.setText(map.get("duration") + "个小时");
			realstarttimeTextView.setText("订单未开始");
			realendtimeTextView.setText("订单未结束");
		} else if (map.get("status").equals("-1")) {
			// Status "-1" does not set the button itself. The async check fills it in through code
			// 3, so until then the button keeps its earlier text and listener.
			CheckIfApply();
			stautsTextView.setText("申请接单中");
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 0));
				}
			});
			durationTextView.setText(map.get("duration") + "个小时");
			realstarttimeTextView.setText("订单未开始");
			realendtimeTextView.setText("订单未结束");
		} else if (map.get("status").equals("0")) {// 待支付
			stautsTextView.setText("等待学生付款");
			// Awaiting payment leaves no action for this side, so the button is hidden.
			orderTextView.setVisibility(View.GONE);
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 0));
				}
			});
			durationTextView.setText(map.get("duration") + "个小时");
			realstarttimeTextView.setText("订单未开始");
			realendtimeTextView.setText("订单未结束");
		} else if (map.get("status").equals("1")) {// 待开课
			stautsTextView.setText("等待开始上课");
			// Once the lesson is due to start, the button offers 开始课程 and calls getCourseStart.
			orderTextView.setText("开始课程");
			orderTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getCourseStart();
				}
			});
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			durationTextView.setText(map.get("duration") + "个小时");
			realstarttimeTextView.setText("订单未开始");
			realendtimeTextView.setText("订单未结束");
		} else if (map.get("status").equals("2")) {// 上课中
			stautsTextView.setText("正在上课中");
			// While the lesson runs, the real start time comes from map and the end stays a
			// placeholder. The button calls getCourseEnd.
			orderTextView.setText("结束课程");
			orderTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getCourseEnd();
				}
			});
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			durationTextView.setText(map.get("duration") + "个小时");
			// From status "2" on, the real start field shows the server's startTime instead of a
			// placeholder.
			realstarttimeTextView.setText(map.get("startTime"));
			realendtimeTextView.setText("订单未结束");
		} else if (map.get("status").equals("3")) {// 超时未支付
			stautsTextView.setText("超时未支付");
			// From here on, the labels switch from booked duration to real duration, and the
			// duration field shows the elapsed span.
			realdurationTextView.setVisibility(View.VISIBLE);
			yuyuedurationTextView.setVisibility(View.GONE);
			orderTextView.setVisibility(View.GONE);
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			// MyUtils.getTime turns the startTime and endTime strings into the span text, with
			// both read from the same reply.
			durationTextView.setText(MyUtils.getTime(map.get("startTime"), map.get("endTime")));
			realstarttimeTextView.setText(map.get("startTime"));
			realendtimeTextView.setText(map.get("endTime"));
		} else if (map.get("status").equals("4")) {// 待评价
			realdurationTextView.setVisibility(View.VISIBLE);
			yuyuedurationTextView.setVisibility(View.GONE);
			stautsTextView.setText("等待评价");
			orderTextView.setText("评价");
			orderTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens MyComment with request code 124 to rate the other party. When the user
					// comes back, onResume refetches the order.
					startActivityForResult(new Intent(OrderDetailActivity.this, MyComment.class).putExtra("userid", map.get("userid")).putExtra(
							"orderid", orderid), 124);
				}
			});
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			durationTextView.setText(MyUtils.getTime(map.get("startTime"), map.get("endTime")));
			realstarttimeTextView.setText(map.get("startTime"));
			realendtimeTextView.setText(map.get("endTime"));
		} else if (map.get("status").equals("5")) {// 待评价
			realdurationTextView.setVisibility(View.VISIBLE);
			yuyuedurationTextView.setVisibility(View.GONE);
			stautsTextView.setText("等待评价");
			orderTextView.setText("评价");
			orderTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(OrderDetailActivity.this, MyComment.class).putExtra("userid", map.get("userid")).putExtra(
							"orderid", orderid), 124);
				}
			});
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			durationTextView.setText(MyUtils.getTime(map.get("startTime"), map.get("endTime")));
			realstarttimeTextView.setText(map.get("startTime"));
			realendtimeTextView.setText(map.get("endTime"));
		} else if (map.get("status").equals("6")) {// 已评价
			realdurationTextView.setVisibility(View.VISIBLE);
			yuyuedurationTextView.setVisibility(View.GONE);
			// A rated order offers no action, so the button is hidden.
			orderTextView.setVisibility(View.GONE);
			stautsTextView.setText("已评价");
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			durationTextView.setText(MyUtils.getTime(map.get("startTime"), map.get("endTime")));
			realstarttimeTextView.setText(map.get("startTime"));
			realendtimeTextView.setText(map.get("endTime"));
		} else if (map.get("status").equals("7")) {// 已结束
			realdurationTextView.setVisibility(View.VISIBLE);
			yuyuedurationTextView.setVisibility(View.GONE);
			stautsTextView.setText("已结束");
			// A finished order also hides the button, and like "6" it shows the real times.
			orderTextView.setVisibility(View.GONE);
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			durationTextView.setText(MyUtils.getTime(map.get("startTime"), map.get("endTime")));
			realstarttimeTextView.setText(map.get("startTime"));
			realendtimeTextView.setText(map.get("endTime"));
		} else if (map.get("status").equals("8")) {// 取消
			stautsTextView.setText("已取消");
			orderTextView.setVisibility(View.GONE);
			teacherTextView.setText(map.get("userName"));
			teacherLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderDetailActivity.this, TeacherDetailActivity.class).putExtra("userid", map.get("userid"))
							.putExtra("flag", 1));
				}
			});
			durationTextView.setText(map.get("duration") + "个小时");
			realstarttimeTextView.setText("订单未开始");
			realendtimeTextView.setText("订单未结束");
		}

		// These two are filled whatever the status, after the branch chain. An unmatched status
		// still updates money and predicted start.
		totalmoneyTextView.setText("￥ " + map.get("totalMoney"));
		starttimeTextView.setText(map.get("predictStartTime"));
	}

	/**
	 * Asks the user to confirm withdrawing the application. 取消申请 closes the dialog and calls
	 * CancelOrder, and 我考虑下 just cancels the dialog.
	 */
	private void CancelDialog() {

		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		// MyUtils.keylistener decides how key presses, such as Back, are handled while the dialog
		// is open.
		dialog.setOnKeyListener(MyUtils.keylistener);
		// show() must come before the window's content is replaced, because show() installs
		// AlertDialog's own layout, which would overwrite an earlier setContentView.
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.my_dialog);
		((TextView) window.findViewById(R.id.dialog_title)).setText("乐听老师");
		((TextView) window.findViewById(R.id.dialog_content)).setText("是否取消该订单的申请？");
		TextView tv_confirm = (TextView) window.findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		tv_confirm.setText("取消申请");
		tv_cancel.setText("我考虑下");
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				CancelOrder();
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		// Width and gravity are set after the custom layout, so the dialog spans the screen width
		// and sits vertically centred.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

	}

}

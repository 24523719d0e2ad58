/*
 * Final step of a forgotten-password flow: the user types a new password twice, and once both
 * entries match it is MD5-hashed and sent on a worker thread, together with the phone number from
 * the intent and the saved location. The reply is parsed into map and handed to mHandler, which
 * dismisses the progress dialog. It then either shows the server's failure message or, on success,
 * writes the location back to preferences, opens LoginActivity and finishes. The back icon asks
 * for confirmation before it closes the screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MD5Builder;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.util.TransCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码之输入新密码
 */
public class FindDetailActivity extends Activity {
	private ImageView backImage;
	private EditText pwdEdit, pwdEdit1;
	private Button ensureButton;
	private AlertDialog dialog;
	/**
	 * pwd holds the typed password until validation passes and then its MD5 hash, which is what
	 * ResetPwd sends.
	 */
	private String tel, pwd, pwd1;
	private String longitude, latitude, location;
	private SharedPreferences preferences;
	private Map<String, String> map;
	private ProgressDialog pd;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.finddetailpwd);
		// Phone number passed in by the previous step; it is sent both as the account inside the
		// JSON and as the account argument of the request wrapper.
		tel = getIntent().getStringExtra("phone");
		// 已保存的位置，随请求发送，重置后原样存回
		preferences = getSharedPreferences("localusers", MODE_PRIVATE);
		longitude = preferences.getString("longitude", null);
		latitude = preferences.getString("latitude", null);
		location = preferences.getString("location", null);
		init();
	}

	// 初始化控件
	private void init() {
		backImage = (ImageView) findViewById(R.id.finddetailpwd_back);
		pwdEdit = (EditText) findViewById(R.id.finddetailpwd_newpwd);
		pwdEdit1 = (EditText) findViewById(R.id.finddetailpwd_newpwd1);
		ensureButton = (Button) findViewById(R.id.finddetailpwd_ensure);

		MyClickListener myClickListener = new MyClickListener();
		backImage.setOnClickListener(myClickListener);
		ensureButton.setOnClickListener(myClickListener);
	}

	// 返回按钮
	public void Back() {
		// Asks before leaving, because finishing here abandons the reset; a touch outside the
		// dialog does not close it.
		dialog = new AlertDialog.Builder(FindDetailActivity.this).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(MyUtils.keylistener);
		dialog.show();
		Window window = dialog.getWindow();
		// The custom layout is set on the dialog's window after show(), and the content view is
		// hidden below so that only the title question appears.
		window.setContentView(R.layout.my_dialog);
		// 为确认框设置内容
		((TextView) window.findViewById(R.id.dialog_title))
				.setText("确认返回并重新开始?");
		((TextView) window.findViewById(R.id.dialog_content))
				.setVisibility(View.GONE);
		TextView tv_confirm = (TextView) window.findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		tv_confirm.setText("确定");
		tv_cancel.setText("取消");
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				FindDetailActivity.this.finish();
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Cancelling only closes the dialog and keeps the user on this screen.
				dialog.cancel();
			}
		});
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
	}

	// 重置密码
	private void ResetPwd() {
		// Runs off the main thread because sendPost waits on the network; results reach the UI
		// only through messages 5 and 6 to mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("account", tel);
					jsonObject.put("password", pwd);
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(
							MyUtils.getIMET(FindDetailActivity.this), TransCode.SET_RESET_PASSWORD,
							"2", tel, InputData);
					// 连接网络
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 5;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						// 解析数据
						map = parseJsonUtils.Register(response);
						msg.what = 6;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(5);
				}
			}
		}).start();
	}

	// 按钮事件
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.finddetailpwd_back:
				Back();
				break;
			case R.id.finddetailpwd_ensure:
				// Checks run in this order: first field empty, second field empty, then mismatch.
				// For example, "abc" and "abd" pass the first two checks and stop at the mismatch
				// toast.
				pwd = pwdEdit.getText().toString();
				pwd1 = pwdEdit1.getText().toString();
				if (TextUtils.isEmpty(pwd)) {
					Toast.makeText(FindDetailActivity.this, "请输入新密码",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(pwd1)) {
					Toast.makeText(FindDetailActivity.this, "请再次输入新密码",
							Toast.LENGTH_SHORT).show();
				} else if (!pwd.equals(pwd1)) {
					Toast.makeText(FindDetailActivity.this, "两次输入的密码不一致",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						// If hashing throws, the exception is only printed, and no dialog is shown
						// and no request is sent.
						pwd = MD5Builder.getMD5(pwd);
						pd = new ProgressDialog(FindDetailActivity.this);
						pd.setMessage("正在提交信息…");
						// Not cancelable, so the dialog stays up until mHandler dismisses it on
						// message 5 or 6.
						pd.setCancelable(false);
						pd.show();
						ResetPwd();

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				Toast.makeText(FindDetailActivity.this, "验证码输入有误",
						Toast.LENGTH_SHORT).show();
				break;
			// Empty reply or IOException from ResetPwd.
			case 5:
				pd.dismiss();
				Toast.makeText(FindDetailActivity.this, "服务器好像不给力，请稍等",
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				pd.dismiss();
				// On success the server's text is under "0"; on failure the text under "-1" is
				// shown instead.
				if (map.containsKey("0")) {
					preferences = getSharedPreferences("localusers",
							MODE_PRIVATE);
					editor = preferences.edit();
					// Stores the location values read in onCreate back under the same keys before
					// moving to the login screen.
					editor.putString("latitude", latitude);
					editor.putString("longitude", longitude);
					editor.putString("location", location);
					editor.commit();
					Toast.makeText(FindDetailActivity.this, map.get("0"),
							Toast.LENGTH_SHORT).show();
					// Starts LoginActivity and finishes this screen, so going back from login does
					// not return to the reset form.
					startActivity(new Intent(FindDetailActivity.this,
							LoginActivity.class));
					FindDetailActivity.this.finish();
				} else {
					Toast.makeText(FindDetailActivity.this, map.get("-1"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
}

/*
 * Logs a teacher in, either with the account and password typed in or automatically at start when
 * an earlier login saved both. Login copies its inputs into fields, posts a JSON request on a
 * worker thread, and hands the parsed reply to mHandler through the map field. On success the
 * handler saves the profile to preferences and opens MainActivity; the saved profile includes the
 * MD5 password that drives the next automatic login. Otherwise it shows the server's message or a
 * generic one.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CONFIG;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MD5Builder;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.TransCode;
import com.example.letingTeacher.util.parseJsonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面（启动页）。保存过账号和密码（MD5）时直接用它们登录；注销只删除密码，账号仍会填入。
 * Message codes: 0 empty or unreadable server reply, 1 login reply parsed into map.
 */
public class LoginActivity extends Activity {
	private EditText accountEdit, pwdEdit;
	private Button loginButton;
	private TextView forgetTextView;
	private SharedPreferences preferences;
	/**
	 * Set by Login on the main thread and read by its worker thread and by mHandler, so they
	 * describe the request most recently started.
	 */
	private String account, md5pwd, longitude, latitude, location;
	/**
	 * Written by the worker before it sends message 1, and read by mHandler in case 1.
	 */
	private Map<String, String> map;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		preferences = getSharedPreferences(CONFIG.LOCAL_USERS, MODE_PRIVATE);
		init();
		String storedAccount = preferences.getString(CONFIG.ACCOUNT, null);
		String storedPwd = preferences.getString(CONFIG.USERPWD, null);
		// Fills in the last account even when no password is stored, for example after sign-out.
		if (!TextUtils.isEmpty(storedAccount)) {
			accountEdit.setText(storedAccount);
			accountEdit.setSelection(storedAccount.length());
		}
		// 保存的密码已是MD5，原样发送
		if (!TextUtils.isEmpty(storedAccount) && !TextUtils.isEmpty(storedPwd)) {
			Login(storedAccount, storedPwd);
		}
	}

	private void init() {
		accountEdit = (EditText) findViewById(R.id.activity_login_account);
		pwdEdit = (EditText) findViewById(R.id.activity_login_pwd);
		loginButton = (Button) findViewById(R.id.activity_login_login);
		forgetTextView = (TextView) findViewById(R.id.activity_login_forgetpwd);
		loginButton.setOnClickListener(onClickListener);
		forgetTextView.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_login_login:
				// The account is trimmed, but the password is used exactly as typed, spaces
				// included.
				String tel = accountEdit.getText().toString().trim();
				String pwd = pwdEdit.getText().toString();
				if (TextUtils.isEmpty(tel)) {
					Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(pwd)) {
					Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// Only the MD5 digest is sent or stored. If encoding fails, nothing is
						// sent and the user sees no message.
						Login(tel, MD5Builder.getMD5(pwd));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.activity_login_forgetpwd:
				startActivity(new Intent(LoginActivity.this, FindPwdTelActivity.class));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 登录：password 为 MD5 后的密码
	 */
	private void Login(String tel, String password) {
		// A visible dialog means a request is in flight, so a second tap or the automatic login
		// does nothing. Once the user cancels the dialog, a new login can start.
		if (pd != null && pd.isShowing()) {
			return;
		}
		account = tel;
		md5pwd = password;
		// These come from what LocalServiceGPS last saved and are null before any fix.
		latitude = preferences.getString(CONFIG.LATITUDE, null);
		longitude = preferences.getString(CONFIG.LONGITUDE, null);
		location = preferences.getString(CONFIG.LOCATION, null);
		pd = new ProgressDialog(LoginActivity.this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("account", account);
					jsonObject.put("password", md5pwd);
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(LoginActivity.this),
							TransCode.TEACHER_LOGIN, "1", account, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					// An empty reply becomes message 0 without any parsing.
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						map = parseJsonUtils.Login(response);
						msg.what = 1;
					}
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pd.dismiss();
				Toast.makeText(LoginActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pd.dismiss();
				// Key "0" marks success; the other entries are the profile fields saved below.
				if (map.containsKey("0")) {
					String userAccount = map.get("account");
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(CONFIG.USERID, map.get("userid"));
					// Falls back to the account typed or saved when the reply carries none.
					editor.putString(CONFIG.ACCOUNT, TextUtils.isEmpty(userAccount) ? account : userAccount);
					// Saving the digest is what lets onCreate log in again without the password
					// field.
					editor.putString(CONFIG.USERPWD, md5pwd);
					editor.putString(CONFIG.TEACHERNAME, map.get("teacherName"));
					editor.putString(CONFIG.BALANCE, map.get("balance"));
					editor.putString(CONFIG.CODE, map.get("code"));
					editor.putString(CONFIG.URL, map.get("url"));
					editor.putString(CONFIG.HEAD_PICTURE, map.get("headPicture"));
					editor.putString(CONFIG.MAJOR, map.get("major"));
					editor.putString(CONFIG.UNIVERSITY, map.get("university"));
					editor.putString(CONFIG.SEX, map.get("sex"));
					editor.commit();
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					LoginActivity.this.finish();
				} else if (map.containsKey("-1")) {
					Toast.makeText(LoginActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
}

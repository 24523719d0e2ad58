/*
 * Password change screen: it shows the stored account, validates the three password fields and
 * sends MD5 digests of the old and new passwords on a worker thread. Replies reach mHandler as
 * message 1 (change reply), 2 (empty reply or I/O failure) or 3 (help reply from a long press). A
 * "0" key in a change reply sets result 111 and closes the screen. The map and pd fields are
 * written by the worker threads or click handlers and read by the handler.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwd extends Activity{
	private EditText pwd,pwd1,pwd2;
	private Button ensure;
	private String oldpwd,newpwd,newpwd2,userid,phone,latitude,longitude,location;
	private ProgressDialog pd;
	private ImageView back;
	private Map<String, String> map;
	private Button btn;
	private SharedPreferences preferences;
	private TextView account;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changepwd);
		// The stored account is shown on screen and sent as both the request account and the JSON
		// "account".
		preferences = getSharedPreferences("localusers", Context.MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		phone = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		init();
	}
	/**
	 * 初始化
	 */
	private void init(){
		// Starts empty; each reply replaces the map rather than adding to it.
		map = new HashMap<String,String>();
		btn = (Button) findViewById(R.id.longclick_btn);
		pwd = (EditText) findViewById(R.id.user_set_changepwd_old);
		pwd1 = (EditText)findViewById(R.id.user_set_changepwd_1);
		pwd2 = (EditText) findViewById(R.id.user_set_changepwd_2);
		back = (ImageView) findViewById(R.id.user_changepwd_back);
		ensure = (Button) findViewById(R.id.user_set_changepwd_ensure);
		account = (TextView) findViewById(R.id.user_set_changepwd_tel);
		account.setText(phone);
		btn.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View arg0) {
				pd = new ProgressDialog(ChangePwd.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();			
			}
		});
		ensure.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The fields are re-read from the inputs on every click, so hashing in ChangedPwd
				// never compounds across retries.
				oldpwd = pwd.getText().toString();
				newpwd = pwd1.getText().toString();
				newpwd2 = pwd2.getText().toString();
				
				// Checks run in order and the first failure stops with a toast. For example, new
				// "abc" with repeat "abd" fails the match check, and both new fields are cleared
				// while the old one is kept.
				if(TextUtils.isEmpty(oldpwd)){
					Toast.makeText(ChangePwd.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(newpwd)){
					Toast.makeText(ChangePwd.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(newpwd2)){
					Toast.makeText(ChangePwd.this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
				}else if(!newpwd.equals(newpwd2)){
					Toast.makeText(ChangePwd.this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
					pwd1.setText("");
					pwd2.setText("");
				}else{
					// Reached only when all three fields are filled and both new entries match;
					// newpwd2 is used only for this comparison.
					ChangedPwd();
				}
				
			}
		});
	}
	/**
	 * handler处理消息机制，用来接收不同线程产生的不同消息
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
				pd.dismiss();
				if (map.containsKey("0")) {
					Toast.makeText(ChangePwd.this, map.get("0"),Toast.LENGTH_SHORT).show();
					setResult(111, new Intent(ChangePwd.this,UserSetActivity.class));
					finish();
				} else {
					Toast.makeText(ChangePwd.this, map.get("-1"),Toast.LENGTH_SHORT).show();
				}
				break;
				case 2:
				pd.dismiss();
				Toast.makeText(ChangePwd.this,"服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
				case 3:
				pd.dismiss();
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(ChangePwd.this);
				} else {
					Toast.makeText(ChangePwd.this,
							map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
				default:
				break;
			}

		}
	};
	/**
	 * 网络修改密码
	 */
	private void ChangedPwd(){
		try {
			// The digests overwrite the fields before the worker thread reads them.
			oldpwd = MD5Builder.getMD5(oldpwd);
			newpwd = MD5Builder.getMD5(newpwd);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}//加密
		// The dialog is shown before the thread starts, and the handler closes it on message 1 or
		// 2.
		pd = new ProgressDialog(ChangePwd.this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();
		new Thread(new Runnable() {			
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject(); //数据格式是json
				try {
					jsonObject.put("account",phone);
					jsonObject.put("newPassword", newpwd);
					jsonObject.put("oldPassword", oldpwd);
					jsonObject.put("userid", userid);
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					// Posted under UPDATE_PASSWORD with the account as the sender. An empty reply
					// sends message 2 instead of parsing.
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(ChangePwd.this),TransCode.UPDATE_PASSWORD, "1", phone, InputData);// /调用数据封装类来封装额数据
					String result = CustomerHttpClient.sendPost(param);
				
					if (!TextUtils.isEmpty(result)) {//服务器返回正确
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						// The Register parser yields the "0" or "-1" keys that case 1 checks.
						map = parseJsonUtils.Register(response);
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						Message message = new Message();
						message.what = 2;
						mHandler.sendMessage(message);// 严重网络错误
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}

			}
		}).start();
	}
	/**
	 * Sends the same help request as the long press elsewhere: location, coordinates and userid
	 * under MESSAGE_TO_MANAGER. Failures go to message 2 and the parsed reply to message 3.
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude",longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();

				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(ChangePwd.this), TransCode.MESSAGE_TO_MANAGER, "1", phone,
							InputData);// /调用数据封装类来封装额数据
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 2;
						mHandler.sendMessage(msg);
						return;
					}
					// 解析返回数据
					MsgUnit info = new MsgUnit(result);
					Element element = info.getOutputDataNode();
					String response = element.getText();
					map = parseJsonUtils.QueryPhone(response);
					msg.what = 3;
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}

			}
		}).start();// 开启新线程；
	}
}

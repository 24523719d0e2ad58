/*
 * Collects a star score and optional text review for one order and posts it to the server; a long
 * press on a separate button instead sends a help call to the platform. Each request is built as
 * JSON from the intent extras and the "localusers" preferences, wrapped by RequestData and posted
 * on a new thread. The thread stores the parsed reply in the shared map and posts a code to
 * mHandler, which dismisses the shared progress dialog and shows the result on the main thread.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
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
 * 评价
 */
public class MyComment extends Activity {
	private ImageView back;
	private RatingBar ratingBar;
	private TextView gradeText;	// 评分
	/**
	 * Sent as a string such as "3.5". It stays "5.0" if the user never moves the rating bar.
	 */
	private String score = "5.0";		// 评分默认5分，传给后台的
	private EditText commentEdit;//评价内容
	private Button commitBtn;//提交
	private String orderid;//订单ID
	private String uid;//老师的ID
	private String content;//评价内容
	/**
	 * Holds only the most recently shown dialog; both the submit and help flows assign it, and the
	 * handler dismisses whichever one it holds.
	 */
	private ProgressDialog pd;

	private Button btn;
	private String account;
	private String userid;
	private SharedPreferences preferences;
	private String latitude;
	private String longitude;
	private String location;
	/**
	 * Written by the worker threads and read by mHandler after the message arrives. Key "0"
	 * carries a success text and "-1" a failure text.
	 */
	private Map<String, String> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mycomment);
		
		orderid = getIntent().getStringExtra("orderid");
		// The extra named "userid" is the other party's id, sent as "teacherid"; the local user's
		// id comes from preferences below.
		uid = getIntent().getStringExtra("userid");
		preferences = getSharedPreferences("localusers", Activity.MODE_PRIVATE);
		// Missing preferences stay null, and org.json's put with a null value leaves that key out
		// of the request.
		userid = preferences.getString("userid", null);
		account = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		init();
	}

	private void init(){
		map = new HashMap<String, String>();
		back = (ImageView)findViewById(R.id.mycomment_back);
		ratingBar = (RatingBar)findViewById(R.id.MyLargeRatingBar);
		gradeText = (TextView)findViewById(R.id.mycomment_grade);
		commentEdit = (EditText)findViewById(R.id.mycomment_content);
		commitBtn = (Button)findViewById(R.id.mycomment_comimt);
		
        btn = (Button) findViewById(R.id.longclick_btn);
        btn.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				pd = new ProgressDialog(MyComment.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
        
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Keeps the label and the string sent to the server in step with every rating change.
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				gradeText.setText("评分:"+rating);
				score = String.valueOf(rating);
			}
		});
		
		commitBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Read on the main thread before the worker starts, so Comment() never touches the
				// EditText itself.
				content = commentEdit.getText().toString();
				pd = new ProgressDialog(MyComment.this);
				pd.setMessage("正在提交信息…");
				pd.setCancelable(true);
				pd.show();
				Comment();
			}
		});
	}
	
	// 服务器紧急情况下呼叫平台
	public void CallForHelp(){
		// A JSONException while filling the object is only logged; the request still goes out with
		// the fields already put.
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject =new JSONObject();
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
					String request = RequestData.getBase64ZipXml(MyUtils.getIMET(MyComment.this), TransCode.MESSAGE_TO_MANAGER, "1", account, InputData);
					String result = CustomerHttpClient.sendPost(request);	//发送请求
					Message msg = new Message();
					// TextUtils.isEmpty also treats a null result as empty, so no reply and a
					// blank reply both become code 2.
					if (TextUtils.isEmpty(result)){
						msg.what=2;
						mHandler.sendMessage(msg);	
						return;
					}
					// Unwraps the reply envelope and parses the JSON text of its output node into
					// the key map read by case 3.
					MsgUnit info = new MsgUnit(result);
					Element element = info.getOutputDataNode();
					String Jsonstr = element.getText();
					map = parseJsonUtils.QueryPhone(Jsonstr);	
					msg.what = 3;
					mHandler.sendMessage(msg);
					
				} catch (IOException e) {
					// An unreadable reply is reported like an empty one.
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	/**
	 * Posts the review on a worker thread. A JSONException here skips the request, and no message
	 * is sent.
	 */
	private void Comment(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("userid", userid);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
					jsonObject.put("longitude", longitude); 
					jsonObject.put("orderid", orderid);
					jsonObject.put("score", score);
					jsonObject.put("teacherid", uid);
					// A null or empty review is sent as "" so the "content" key is always present.
					if(TextUtils.isEmpty(content)){
						jsonObject.put("content", "");
					}else{
						jsonObject.put("content", content);
					}
					String InputData = jsonObject.toString();
					
					try {
						String request = RequestData.getBase64ZipXml(MyUtils.getIMET(MyComment.this), TransCode.COMMENT_T2U, "1", account, InputData);
						String result = CustomerHttpClient.sendPost(request);	//发送请求
						Message msg = new Message();
						if (TextUtils.isEmpty(result)){
							msg.what=2;
							mHandler.sendMessage(msg);	
						}else{
							MsgUnit info = new MsgUnit(result);
							Element element = info.getOutputDataNode();
							String Jsonstr = element.getText();
							map = parseJsonUtils.Register(Jsonstr);	
							// Code 1 routes the parsed reply to the success/failure branch in
							// mHandler.
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(2);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 1 is the comment reply, 2 is an empty or unreadable server reply, and 3 is the help-call
	 * reply.
	 */
	Handler mHandler = new Handler(){
		// Runs on the thread that created the handler, here the activity's main thread, so it may
		// touch views and finish the activity.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				pd.dismiss();
				// A "0" key means the server accepted the review; its value is the message to
				// show.
				if (map.containsKey("0")) {
					Toast.makeText(MyComment.this, map.get("0"), Toast.LENGTH_SHORT).show();
					// Result code 124 tells the calling screen that a review was saved before this
					// screen closes.
					MyComment.this.setResult(124, new Intent(MyComment.this, OrderDetailActivity.class));
					MyComment.this.finish();
				}else{
					Toast.makeText(MyComment.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				
				break;
			case 2:
				pd.dismiss();
				Toast.makeText(MyComment.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pd.dismiss();
				// On success MyUtils.HelpDialog shows the help dialog; otherwise the server's "-1"
				// text is shown.
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(MyComment.this);
				}else{
					Toast.makeText(MyComment.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
			default:
				break;
			}
		};
	};
	

}

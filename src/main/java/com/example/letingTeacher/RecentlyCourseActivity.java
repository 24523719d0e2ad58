/*
 * Fetches one page of orders with status "1" as soon as the screen opens and lists them through a
 * CourseingAdapter. onCreate loads identity and location from the "localusers" preferences, then
 * getMyCourseing posts the request on a worker thread and hands the parsed rows to mHandler, which
 * sets the adapter on the main thread. A long press on a separate button sends a help call to the
 * platform; its worker writes the shared map and the handler reads it after message 3.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.letingTeacher.adapter.CourseingAdapter;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.util.TransCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近课程
 */
public class RecentlyCourseActivity extends Activity{
	
	private ImageView backImageView;
	private ListView listView;
	private CourseingAdapter adapter;
	
	/**
	 * Replaced wholesale by the worker with the parsed rows. The handler reads it only after
	 * message 2 arrives.
	 */
	private List<Map<String, String>> list;
	
	private String account;
	private String userid;
	private SharedPreferences preferences;
	private String latitude;
	private String longitude;
	private String location;
	private Map<String, String> map;
	private ProgressDialog pd;
	private Button btn;
	/**
	 * Both stay at their starting values in this class, so the request always asks for 20 rows
	 * from row 0.
	 */
	private int pageStartRow = 0;
	private int pageSize = 20;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recentlycourse);
		
		list = new ArrayList<Map<String,String>>();
		preferences = getSharedPreferences("localusers", Activity.MODE_PRIVATE);
		// Empty-string defaults keep every key present in the request JSON even when a preference
		// is missing.
		userid = preferences.getString("userid", "");
		account = preferences.getString("account", "");
		latitude = preferences.getString("latitude", "");
		longitude = preferences.getString("longitude", "");
		location = preferences.getString("location", "");
		
		backImageView = (ImageView)findViewById(R.id.recentlycourse_back);
		listView = (ListView)findViewById(R.id.recentlycourse_listview);
		btn = (Button) findViewById(R.id.longclick_btn);
		btn.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				pd = new ProgressDialog(RecentlyCourseActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
		
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Starts the fetch straight away; no progress dialog is shown for it, so its handler cases
		// never dismiss one.
		getMyCourseing();
	}

	// 服务器紧急情况下呼叫平台
	public void CallForHelp(){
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
					String request = RequestData.getBase64ZipXml(MyUtils.getIMET(RecentlyCourseActivity.this), TransCode.MESSAGE_TO_MANAGER, "1", account, InputData);
					String result = CustomerHttpClient.sendPost(request);	//发送请求
					Message msg = new Message();
					if (TextUtils.isEmpty(result)){
						// Message 0 never dismisses the dialog in mHandler, so the help flow
						// closes it here before posting.
						pd.dismiss();
						msg.what=0;
						mHandler.sendMessage(msg);	
						return;
					}
					MsgUnit info = new MsgUnit(result);
					Element element = info.getOutputDataNode();
					String Jsonstr = element.getText();
					// Message 3 carries no payload; the handler reads this shared map to decide
					// success on the "0" key.
					map = parseJsonUtils.QueryPhone(Jsonstr);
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
	
	
	/**
	 * 得到上课的课表
	 */
	private void getMyCourseing() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("userid", userid);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude", longitude);
					jsonObject.put("location", location);
					// The paging values and status are sent as strings, e.g. "0" and "20".
					jsonObject.put("pageStartRow", pageStartRow+"");
					jsonObject.put("pageSize", pageSize+"");
					jsonObject.put("status", "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				
				try {
					String request = RequestData.getBase64ZipXml(MyUtils.getIMET(RecentlyCourseActivity.this), TransCode.ORDER_LIST_TEACHER_DATE, "1", account, InputData);
					String result = CustomerHttpClient.sendPost(request);
					Message msg = new Message();
					// A null or blank reply posts 0, which only shows the busy-server toast and
					// leaves the list unchanged.
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);	
					}else{
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String Jsonstr = element.getText();
						// A fresh list is assigned, and case 2 builds a new adapter over it
						// instead of updating the old one.
						list = parseJsonUtils.getAllOrder(Jsonstr);
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					// An unreadable reply shows the same toast as an empty one.
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Shared by the list fetch and the help call for any empty or unreadable reply.
			case 0:
				Toast.makeText(RecentlyCourseActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
				
			case 2:
				adapter = new CourseingAdapter(RecentlyCourseActivity.this, list);
				listView.setAdapter(adapter);
				break;
			case 3:
				// Reached only from the help flow, which is what showed pd.
				pd.dismiss();
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(RecentlyCourseActivity.this);
				}else{
					Toast.makeText(RecentlyCourseActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
			
			default:
				break;
			}
		};
	};
}

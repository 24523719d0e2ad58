/*
 * Shows a month calendar and, below it, the teacher's orders for the chosen day. onCreate reads
 * the saved account and location, wires the views, sets Alldate to today and fetches that day's
 * orders. Tapping a calendar day sets Alldate and fetches again. Each fetch runs on a worker
 * thread and posts the parsed list, tagged with its date, to mHandler. The handler binds the list
 * only if that date still equals Alldate. The arrows only move the calendar's month and refresh
 * the heading. A long press sends a help request whose parsed reply goes to map.
 */
package com.example.letingTeacher;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.adapter.BillAdapter;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.view.CalendarView;
import com.example.letingTeacher.util.TransCode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class TimetableActivity extends Activity {

	private ListView listView;

	private SharedPreferences preferences;

	private String userid;
	private String account;
	private String longitude;
	private String latitude;
	private String location;
	/**
	 * The day whose orders are wanted. Today's value is formatted as yyyy-MM-dd; tapped days go
	 * through MyUtils.ChangeDateToSign. Handler case 1 compares each reply's date with it.
	 */
	private String Alldate;

	// 本月, 和点击要求查询的月份
	private TextView tv_month;
	// 本界面日历对象
	private CalendarView calendar;
	// 日历下方列表适配器
	private BillAdapter adapter;
	// 日历下方课程列表
	private List<Map<String, String>> list;
	
	private TextView recenTextView;
	//工具
	private ProgressDialog pd;
	/**
	 * Parsed reply of the help request, read in handler case 3.
	 */
	private Map<String, String> map;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_timetable);
		preferences = getSharedPreferences("localusers", MODE_PRIVATE);
		userid = preferences.getString("userid", "");// 获取上一次保存的用户ID
		account = preferences.getString("account", "");// 获取联接参数
		longitude = preferences.getString("longitude", "");// 获取上一次保存的用户经度
		latitude = preferences.getString("latitude", "");// 获取上一次保存的用户纬度
		location= preferences.getString("location", "");
		// Views and the empty list must exist before the first fetch can post a result.
		initView();

		// 生成当前日期对象
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date currentDate = new Date(System.currentTimeMillis());
		Alldate = sdf.format(currentDate);
		
		getMyCourse();
	}

	@SuppressLint("SimpleDateFormat")
	private void initView() {
		list=new ArrayList<Map<String,String>>();
		
		btn = (Button) findViewById(R.id.longclick_btn);
		btn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				pd = new ProgressDialog(TimetableActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
		
		// 点击返回
		ImageView iv_back = (ImageView) findViewById(R.id.iv_timetable_leftarrow);
		iv_back.setOnClickListener(onClickListener);
		// 点击左键移动日历
		RelativeLayout rl_leftarrow = (RelativeLayout) findViewById(R.id.rl_timetable_leftarrow);
		rl_leftarrow.setOnClickListener(onClickListener);
		// 点击右键移动日历
		RelativeLayout rl_rightarrow = (RelativeLayout) findViewById(R.id.rl_timetable_rightarrow);
		rl_rightarrow.setOnClickListener(onClickListener);
		// 日历控件
		calendar = (CalendarView) findViewById(R.id.calendar_timetable);
		calendar.setOnItemClickListener(new calendarItemClickListener());
		// 月份显示
		tv_month = (TextView) findViewById(R.id.tv_timetable_month);
		recenTextView=(TextView) findViewById(R.id.it_timetable_courseing);
		recenTextView.setOnClickListener(onClickListener);
		
		// getYearAndmonth is split on "-", with part 0 as the year and part 1 as the month for the
		// heading.
		String[] month = calendar.getYearAndmonth().split("-");
		tv_month.setText(month[0] + "年" + month[1] + "月");//月的显示
		// 日历下方列表区域
		listView =(ListView) findViewById(R.id.activity_timetable_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position indexes the list last bound in handler case 1, which is the only
				// place that replaces list.
				startActivity(new Intent(TimetableActivity.this, OrderDetailActivity.class).
						putExtra("orderid", list.get(position).get("orderid")));
			}
		});
	}
	
	/*呼叫帮助(电话)*/
	public void CallForHelp() {

		new Thread(new Runnable() {
			public void run() {
				String msg = "";
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					// 将Base64转换后的xmlStr发送至服务器
					String xmlStr = RequestData.getBase64ZipXml(MyUtils.getIMET(TimetableActivity.this), TransCode.MESSAGE_TO_MANAGER, "1", account, InputData);
					// 发送HttpPost请求
					msg = CustomerHttpClient.sendPost(xmlStr);
					Message message =new Message();
					// On an empty reply the handler gets code 0; in this class 0 means failure and
					// 3 means a help reply.
					if (TextUtils.isEmpty(msg)) {
						pd.dismiss();
						message.what=0;
						mHandler.sendMessage(message);
						return;
					}
					// 用Base64解析服务器返回的结果
					MsgUnit info = new MsgUnit(msg);
					Element element = info.getOutputDataNode();
					String response = element.getText();//将提取出的输出节点的键值转化成String类型
					map=parseJsonUtils.QueryPhone(response);
					message.what=3;//代表获取成功
					mHandler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					pd.dismiss();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * 日历下面显示list适配器
	 */
	Handler mHandler = new Handler() {
		// Codes: 0 empty or unreadable server reply from either request, 1 course list ready (in
		// obj, for the date in data), 3 help reply parsed.
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message message) {
			switch (message.what) {
			case 1:
				// A reply for a day other than the one last tapped is dropped.
				if (!Alldate.equals(message.getData().getString("date"))) {
					break;
				}
				// Each reply replaces the list, and a new adapter is bound for it.
				list = (List<Map<String, String>>) message.obj;
				adapter = new BillAdapter(TimetableActivity.this,list);
				listView.setAdapter(adapter);//绑定适配器
				break;
			case 0:
				Toast.makeText(TimetableActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
				
			case 3:
				pd.dismiss();
				if(map.containsKey("0")){
					MyUtils.HelpDialog(TimetableActivity.this);
				}else {
					Toast.makeText(TimetableActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();		
				}
				break;
			default:
				break;
			}
		};
	};


	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
	 * weekDays; Wednesday gives 4, then 3, then 周三.
	 */
	public static String getWeekOfDate(Date dt) {
		String[] weekDays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;
		return weekDays[w];
	}

	/**
	 * One listener shared by the back icon, both arrows and the recent-course text, chosen by view
	 * id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_timetable_leftarrow:
				finish();
				break;
			case R.id.rl_timetable_leftarrow:
				// 跳转上一个月
				calendar.clickLeftMonth();
				String[] month = calendar.getYearAndmonth().split("-");
				tv_month.setText(month[0] + "年" + month[1] + "月");
				break;
			case R.id.rl_timetable_rightarrow:
				// 跳转下一个月
				calendar.clickRightMonth();
				String[] month1 = calendar.getYearAndmonth().split("-");
				tv_month.setText(month1[0] + "年" + month1[1] + "月");
				break;
			case R.id.it_timetable_courseing:
				startActivity(new Intent(TimetableActivity.this,
						RecentlyCourseActivity.class));
				break;
			}
		}
	};

	/** 条目点击监听器 */
	class calendarItemClickListener implements CalendarView.OnDateItemClickListener {

		@SuppressLint("SimpleDateFormat")
		@Override
		public void OnItemClick(Date date) {

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			// Alldate is updated before getMyCourse, which reads it when the call starts.
			Alldate = MyUtils.ChangeDateToSign(df.format(date));
			
			//根据点击查询课程
			getMyCourse();
			
		}

		
	}
	
	
	/**
	 * Fetches the courses for Alldate off the UI thread and posts what 1 with the parsed list, or
	 * what 0 on an empty or unreadable reply.
	 */
	private void getMyCourse() {
		// The date is captured before the thread starts, so later taps cannot change what this
		// request asks for or how its reply is tagged.
		final String date = Alldate;
		new Thread(new Runnable() {
			public void run() {
				String msg = "";
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("date", date);
					jsonObject.put("userid", userid);// 用户Id
					jsonObject.put("latitude", latitude );// 纬度
					jsonObject.put("longitude", longitude );// 经度
					jsonObject.put("location", location);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					// 将Base64转换后的xmlStr发送至服务器
					String xmlStr = RequestData.getBase64ZipXml(MyUtils.getIMET(TimetableActivity.this), TransCode.ORDER_LIST_TEACHER_DATE, "1", account, InputData);
					// 发送HttpPost请求
					msg = CustomerHttpClient.sendPost(xmlStr);
					Message message =new Message();
					if (TextUtils.isEmpty(msg)) {
						message.what=0;
						mHandler.sendMessage(message);//未获取到有效信息

					} else {// 用Base64解析服务器返回的结果
						
						
						MsgUnit info = new MsgUnit(msg);
						Element element = info.getOutputDataNode();
						String response = element.getText();//将提取出的输出节点的键值转化成String类型
						
						// The list travels in obj and its request date in the message data;
						// handler case 1 needs both.
						message.obj=parseJsonUtils.getAllOrder(response);//解析json
						// getData() creates the message's Bundle if it has none yet.
						message.getData().putString("date", date);
						message.what=1;
						mHandler.sendMessage(message);
						
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	

}

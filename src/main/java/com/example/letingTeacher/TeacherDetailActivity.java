/*
 * Shows one teacher's profile, fetched from the server, with an optional tap-to-dial contact row
 * and a long-press help request. onCreate opens a progress dialog, reads the saved location and
 * account, wires the views and starts the profile request on a worker thread. That thread parses
 * the reply into map and posts what 0 to mHandler, which runs SetData; SetData starts the
 * head-image download, whose what 3 message finally closes the dialog. The help request writes
 * helpMap and posts what 5. The fields map, helpMap, bm and tel are written by worker threads or
 * SetData and are read later on the UI thread through mHandler.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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

public class TeacherDetailActivity extends Activity {


	/**
	 * Phone-call dialog, built again on each PhoneCall; the confirm and cancel listeners close it
	 * through this field.
	 */
	private AlertDialog dialog;
	/**
	 * Taken from the intent; only the value 1 makes the contact row visible and tappable.
	 */
	private int flag=-1;
	/**
	 * uid is the profile being viewed, from the intent. url is the saved base that gets the
	 * relative head-picture path appended.
	 */
	private String uid,url;
	private ImageView backImageView;
	private TextView titleTextView;
	private TextView commentTextView;
	private ImageView headImageView;
	private TextView nameTextView;
	private TextView sexTextView;
	private RatingBar ratingBar;
	private LinearLayout contactLayout;
	private SharedPreferences preferences;
	private String localuserid;
	private String latitude;
	private String longitude;
	private String account;
	private String location;
	private String tel;
	/**
	 * Head image downloaded by getTeacherHead and read in handler case 3; it stays null when the
	 * download yields nothing.
	 */
	private Bitmap bm;
	/**
	 * A long press replaces this with a new dialog, so later dismiss calls reach the most recent
	 * one.
	 */
	private ProgressDialog pd;
	private Button btn;
	/**
	 * Both hold parsed server replies: a key "0" marks success, and otherwise "-1" carries the
	 * text shown in the toast.
	 */
	private Map<String,String> map,helpMap;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_detailinfo);
		pd=new ProgressDialog(TeacherDetailActivity.this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();		
		// Must be read before init(), which decides from it whether to show the contact row.
		flag=getIntent().getIntExtra("flag", -1);
		uid=getIntent().getStringExtra("userid");
		preferences=getSharedPreferences("localusers", MODE_PRIVATE);
		url=preferences.getString("url", "");
		location=preferences.getString("location", "");
		localuserid=preferences.getString("userid", "");//获取上一次保存的用户ID
		latitude=preferences.getString("latitude", "");//获取上一次保存的纬度
		account=preferences.getString("account", "");//获取上一次保存的账号
		longitude=preferences.getString("longitude", "");//获取上一次保存的经度
		// init() creates the empty map and finds the views before the request thread can post a
		// result that SetData writes into them.
		init();
		getTeacherDetailInfo();
	}
	private void init() {
		// Starts empty, so a tap on the comment or head view before the profile arrives passes
		// null extras instead of throwing.
		map=new HashMap<String, String>();
		backImageView=(ImageView) findViewById(R.id.teacher_detailinfo_back);
		headImageView=(ImageView) findViewById(R.id.teacher_detailinfo_head);
		ratingBar=(RatingBar) findViewById(R.id.app_ratingbar);
		titleTextView=(TextView) findViewById(R.id.teacher_detailinfo_titlename);
		nameTextView=(TextView) findViewById(R.id.teacher_detailinfo_name);
		sexTextView=(TextView) findViewById(R.id.teacher_detailinfo_sex);
		commentTextView=(TextView) findViewById(R.id.teacher_detailinfo_comment);
		contactLayout=(LinearLayout) findViewById(R.id.teacher_detailinfo_contactlayout);
		btn=(Button) findViewById(R.id.longclick_btn);
		btn.setOnLongClickListener(new View.OnLongClickListener() {	
			public boolean onLongClick(View v) {
				pd=new ProgressDialog(TeacherDetailActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();	
				CallForHelp();
				return true;
			}
		});
		
		
		if(flag==1){//显示联系方式，点击可拨打电话
			contactLayout.setVisibility(View.VISIBLE);
			contactLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The number comes with the profile; until then there is nothing to call.
					if (!TextUtils.isEmpty(tel)) {
						PhoneCall();
					}
				}
			});
		}
		backImageView.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				finish();
			}
		});
		commentTextView.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// Sends the userid from the profile reply rather than the uid received in the
				// intent.
				startActivity(new Intent(TeacherDetailActivity.this, CommentActivity.class).
						putExtra("userid", map.get("userid")));//传需点击用户的ID
			}
		});
		headImageView.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// The viewer gets the base url and the relative picture path separately.
				startActivity(new Intent(TeacherDetailActivity.this, LargeActivity.class)
				.putExtra("url", url).putExtra("picture", map.get("headPicture")));
			}
		});
	}
	
	/*呼叫帮助(电话)*/
	public void CallForHelp() {

		// Runs off the UI thread because sendPost blocks; the result reaches the UI only through
		// mHandler with what 1 or 5. The reply goes to helpMap, so map keeps the profile.
		new Thread(new Runnable() {
			public void run() {
				String msg = "";
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("userid", localuserid);
					jsonObject.put("location", location);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A JSONException is only logged, so the request still goes out with the keys that
				// were set before it.
				String InputData = jsonObject.toString();
				try {
					// 将Base64转换后的xmlStr发送至服务器
					String xmlStr = RequestData.getBase64ZipXml(MyUtils.getIMET(TeacherDetailActivity.this), TransCode.MESSAGE_TO_MANAGER, "1", account, InputData);
					// 发送HttpPost请求
					msg = CustomerHttpClient.sendPost(xmlStr);
					Message message =new Message();
					if (TextUtils.isEmpty(msg)) {
						pd.dismiss();
						message.what=1;
						mHandler.sendMessage(message);
						return;
					}
					// 用Base64解析服务器返回的结果
					MsgUnit info = new MsgUnit(msg);
					Element element = info.getOutputDataNode();
					String response = element.getText();//将提取出的输出节点的键值转化成String类型
					helpMap=parseJsonUtils.QueryPhone(response);
					message.what=5;//代表获取成功
					mHandler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	
	
	/**
	 * Same request pattern as CallForHelp with a different request code; success posts what 0, an
	 * empty or unreadable reply posts what 1.
	 */
	private void getTeacherDetailInfo() {
		new Thread(new Runnable() {
			
			public void run() {
				String msg="";
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("userid", localuserid);
					// userid identifies the local user making the request, and uid the teacher
					// whose details are wanted.
					jsonObject.put("uid", uid);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude",longitude);
					jsonObject.put("location", location);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String InputData=jsonObject.toString();
				try {
					String  xmlStr =RequestData.getBase64ZipXml(MyUtils.getIMET(TeacherDetailActivity.this), TransCode.USER_DETAIL, "1", account, InputData);
					//发送HttpPost请求
					msg=CustomerHttpClient.sendPost(xmlStr);
					Message message=new Message();
					if (TextUtils.isEmpty(msg)) {
						message.what=1;
						mHandler.sendMessage(message);//未获取到有效信息
					}else {//用Base64解析服务器返回的结果
						MsgUnit info=new MsgUnit(msg);
						Element element=info.getOutputDataNode();
						String response=element.getText();//将提取出的输出节点的键值转化成String类型
						// Replaces the whole map, so listeners set in init() read the new one from
						// then on.
						map=parseJsonUtils.getTeacherDetail(response);
						message.what=0;//代表获取成功
						mHandler.sendMessage(message);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
				
			}
		}).start();
	}
	
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * Codes: 0 profile parsed, 1 failed request, 3 head image ready, 5 help reply parsed.
	 */
	Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// On success the progress dialog stays open; case 3 closes it once the head image
				// is set.
				if(map.containsKey("0")){
					SetData();
				}else {
					pd.dismiss();
					Toast.makeText(TeacherDetailActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				pd.dismiss();
				Toast.makeText(TeacherDetailActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// An empty download falls back to the bundled default head picture.
				if (bm==null) {
					bm=BitmapFactory.decodeResource(getResources(), R.drawable.headpicture);
				}
				headImageView.setBackgroundDrawable(new BitmapDrawable(MyUtils.toRoundBitmap(TeacherDetailActivity.this, bm)));
				pd.dismiss();
				break;
			case 5:
				pd.dismiss();
				if(helpMap.containsKey("0")){
					MyUtils.HelpDialog(TeacherDetailActivity.this);
				}else {
					Toast.makeText(TeacherDetailActivity.this, helpMap.get("-1"), Toast.LENGTH_SHORT).show();		
				}
				break;
			default:
				break;
			}
		}
	};



	private void SetData() {
		// Setting tel enables the contact-row tap, which does nothing while tel is empty.
		tel=map.get("phone");//用于呼叫
		titleTextView.setText(map.get("username"));
		nameTextView.setText(map.get("username"));
		// The value "1" shows a blue ♂; any other value shows a red ♀.
		if(map.get("sex").equals("1")){
			sexTextView.setTextColor(Color.BLUE);
			sexTextView.setText("♂");
		}else {
			sexTextView.setTextColor(Color.RED);
			sexTextView.setText("♀");
		}
		// The star string is parsed as a float, so "4.5" gives four and a half stars.
		ratingBar.setRating(Float.valueOf(map.get("star")));
		getTeacherHead();
	}
	private void getTeacherHead() {
		new Thread(new Runnable() {
			public void run() {

				// Plain concatenation with no separator added between the base and the picture
				// path.
				bm=MyUtils.getInternetPicture(url+map.get("headPicture"));
				Message message=new Message();
				message.what=3;
				mHandler.sendMessage(message);
			}
		}).start();
	}
	private void PhoneCall() {
		// The custom layout is set on the window after show(), because the alert dialog installs
		// its own content when it is first shown.
		dialog=new AlertDialog.Builder(TeacherDetailActivity.this).create();
		dialog.setCanceledOnTouchOutside(true);// 设置点击屏幕外Dialog消失
		dialog.setOnKeyListener(MyUtils.keylistener); // 设置点击返回键Dialog不消失
		dialog.show();
		Window window=dialog.getWindow();
		window.setContentView(R.layout.phonecall_dialog);// 为 Dialog添加布局
		TextView telTextView=(TextView) window.findViewById(R.id.phonecall_tel);
		// Seven characters or more are grouped; for example "12345678901" is shown as
		// "123-4567-8901". A shorter number is shown as it is.
		telTextView.setText(tel.length() < 7 ? tel : tel.substring(0, 3)+"-"+tel.substring(3,7)+"-"+tel.substring(7,tel.length() ));
		Button tv_confirm=(Button) window.findViewById(R.id.phonecall_ensure);
		Button tv_cancel =(Button) window.findViewById(R.id.phonecall_cancel);
		tv_confirm.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				dialog.dismiss();
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tel));
				startActivity(dialIntent);
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Set after show() so that the full width applies to the dialog window that is now
		// showing.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
	}
}

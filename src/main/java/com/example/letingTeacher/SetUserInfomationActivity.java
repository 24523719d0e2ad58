/*
 * Shows the signed-in teacher's profile and lets a long press send a help request with the current
 * position. onCreate shows a progress dialog, reads the saved account from the "localusers"
 * preferences and starts a background detail request. It then starts a single high-accuracy AMap
 * location fix, whose listener fills the shared latitude, longitude and location fields. Worker
 * threads store parsed replies in map or helpMap and post a message to mHandler, which dismisses
 * the dialog and updates the views on the main thread. The more-settings screen is opened with
 * request code 222, and when it returns result 222 this screen passes 222 back to its caller and
 * closes.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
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
 * 用户设置页面
 *
 */
public class SetUserInfomationActivity extends Activity{
	private ImageView headImageView;
	private ImageView backImageView;
	private TextView sexTextView;
	private TextView ageTextView;
	private TextView nicknameEditView;//昵称TextView
	private String phone;
	private String userid;
	private String head;//头像url
	/**
	 * Avatar bitmap, written by the download thread before what 5 is posted; the handler replaces
	 * a null value with the bundled headpicture drawable.
	 */
	private Bitmap bm;
	private LinearLayout moreLayout;
	private TextView majorTextView;//专业
	private TextView schoolTextView;//学校
	private SharedPreferences preferences;//SP
	/**
	 * map holds the profile from the detail request, which the handler and the more-settings
	 * screen read; helpMap holds the help request's reply. Key "0" marks success and "-1" carries
	 * the error text.
	 */
	private Map<String, String> map, helpMap;
	/**
	 * A long press replaces this with a new dialog, and the handler dismisses whichever instance
	 * is current.
	 */
	private ProgressDialog pd;
	/**
	 * Server address prefix from preferences; the avatar is fetched from this prefix with the
	 * saved headPicture path appended.
	 */
	private String url;
	private Button btn;
	private String number;
	public AMapLocationClient mLocationClient = null;

	public MyAMapLocationListener mapLocationListener = new MyAMapLocationListener();

	private String street;
	private String district;
	private String city;
	private String province;
	/**
	 * These stay null until the first successful fix, so requests sent before it carry no
	 * coordinates.
	 */
	private Double longitude;
	private Double latitude;
	/**
	 * Province, city, district, street and street number joined with no separator.
	 */
	private String location;

	public AMapLocationClientOption mLocationOption = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setuserinfo);
		pd = new ProgressDialog(SetUserInfomationActivity.this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();
		// init has to run before initData, because the detail reply is applied to the views that
		// init looks up.
		init();
		initData();

		AMapLocationClient.setApiKey("YOUR_AMAP_API_KEY");
		//初始化定位
		mLocationClient = new AMapLocationClient(getApplicationContext());
		//设置定位回调监听
		mLocationClient.setLocationListener(mapLocationListener);
		//初始化AMapLocationClientOption对象
		mLocationOption = new AMapLocationClientOption();
		//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//设置是否返回地址信息
		mLocationOption.setNeedAddress(true);
		//设置是否只定位一次,默认为false
		mLocationOption.setOnceLocation(true);
		//设置是否强制刷新WIFI，默认为强制刷新
		mLocationOption.setWifiActiveScan(true);
		//设置是否允许模拟位置,默认为false，不允许模拟位置
		mLocationOption.setMockEnable(false);
		//设置定位间隔,单位毫秒,默认为2000ms

		mLocationOption.setInterval(2000);

		//给定位客户端对象设置定位参数
		mLocationClient.setLocationOption(mLocationOption);
		//启动定位
		mLocationClient.startLocation();
	}

	private void init() {
		headImageView = (ImageView) findViewById(R.id.user_infomation_headimg);
		backImageView = (ImageView)findViewById(R.id.user_infomation_back);
		sexTextView = (TextView) findViewById(R.id.user_infomation_sextext);
		ageTextView = (TextView) findViewById(R.id.user_infomation_age);
		nicknameEditView = (TextView) findViewById(R.id.user_infomation_usernametext);
		moreLayout = (LinearLayout)findViewById(R.id.user_infomation_more);
		majorTextView = (TextView)findViewById(R.id.user_infomation_major);
		schoolTextView = (TextView)findViewById(R.id.user_infomation_school);
		btn = (Button)findViewById(R.id.longclick_btn);
		// Each long press shows a fresh dialog and sends another help request with whatever
		// position is known at that moment.
		btn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				pd = new ProgressDialog(SetUserInfomationActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
		MyClickListener myClickListener = new MyClickListener();
		backImageView.setOnClickListener(myClickListener);
		moreLayout.setOnClickListener(myClickListener);
	}

	/**
	 * Posts the user's position to service code "10071" on a worker thread. An empty or unreadable
	 * reply posts what 4, and a parsed reply posts what 3.
	 */
	public void CallForHelp(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();// json
			    // A JSONException is only logged, so the request still goes out with the fields
			    // that were put before it.
			    try {
				      jsonObject.put("longitude", longitude);//经度
				      jsonObject.put("latitude", latitude);//纬度
				      jsonObject.put("userid", userid);
				      jsonObject.put("location", location);//具体位置
			    } catch (JSONException e) {
				        e.printStackTrace();
			     }
			     String InputData = jsonObject.toString();//获取inputData数据
			     try {
					 // The request is wrapped with the device id from MyUtils.getIMET, the
					 // MESSAGE_TO_MANAGER code, "1" and the saved phone number.
					 String param = RequestData.getBase64ZipXml(MyUtils.getIMET(SetUserInfomationActivity.this), TransCode.MESSAGE_TO_MANAGER,
							 "1",phone, InputData);
				     String result = CustomerHttpClient.sendPost(param);//返回的json
				     android.os.Message msg = new android.os.Message();
				     if (TextUtils.isEmpty(result)) {
					       pd.dismiss();
					       msg.what = 4;
					       mHandler.sendMessage(msg);
					       // Returning here keeps an empty reply from reaching MsgUnit.
					       return;
					   }
					// The reply is unwrapped by MsgUnit, and the text of its outputData node is
					// the JSON that parseJsonUtils turns into a map.
					MsgUnit info = new MsgUnit(result);
					Element element=info.getOutputDataNode();//outputData
					String response = element.getText();//data
					// Kept apart from map, so the profile stays for the more-settings click.
					helpMap= parseJsonUtils.QueryPhone(response);//接口文档的返回数据解析json
					msg.what = 3;
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException from sending or unwrapping takes the same path as an empty
					// reply.
					mHandler.sendEmptyMessage(4);
				}
			}
		}).start();
	}

    private void initData() {
		preferences = getSharedPreferences("localusers", MODE_PRIVATE);
    	url = preferences.getString("url", "");//http地址
    	phone = preferences.getString("account", "");
    	userid = preferences.getString("userid", "");
    	head = preferences.getString("headPicture", "");
    	// The detail request starts at once, before the location client is even created.
    	getDetailOfUser();
    }

    //获取信息
	private void getDetailOfUser() {
		// Sends the user id as both userid and teacherid. Because this runs before any location
		// fix, longitude and latitude can still be null, and String.valueOf then writes the text
		// "null".
		new Thread(new Runnable() {
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("userid",userid);//用户id
					jsonObject.put("longitude",""+ String.valueOf(longitude));//经度
					jsonObject.put("latitude",""+ String.valueOf(latitude));//纬度
					jsonObject.put("location",location);//具体位置
					jsonObject.put("teacherid",userid);//用户id
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(SetUserInfomationActivity.this), TransCode.TEACHER_DETAIL,
							"1",phone, InputData);
					String result = CustomerHttpClient.sendPost(param);//返回json
					android.os.Message msg = new android.os.Message();
					// An empty reply posts what 4 and the thread ends without starting the avatar
					// download.
					if (TextUtils.isEmpty(result)) {
						msg.what=4;
						mHandler.sendMessage(msg);
					}
					else {
						MsgUnit info = new MsgUnit(result);
						Element element=info.getOutputDataNode();//outputData
						String response = element.getText();//data
						map = parseJsonUtils.DetailUser(response);//解析json
						// The avatar is downloaded on a second thread, and what 5 is posted only
						// after both map and bm are set, because the handler reads both.
						new Thread(new Runnable() {
							@Override
							public void run() {
								bm = MyUtils.getInternetPicture(url+head);//加载图片
								msg.what = 5;
								mHandler.sendMessage(msg);
							}
						}).start();
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(4);
				}
			}
		}).start();
	}

    //用于刷新界面
	Handler mHandler = new Handler() {
		public void handleMessage(
				android.os.Message msg) {
			switch (msg.what) {
			// Follows a help request; the reply decides between the help dialog and the server's
			// error text.
			case 3:
				pd.dismiss();
				if (helpMap.containsKey("0")) {
					MyUtils.HelpDialog(SetUserInfomationActivity.this);
				}
				else {
					Toast.makeText(SetUserInfomationActivity.this, helpMap.get("-1"), Toast.LENGTH_SHORT).show();
				}
			    break;
			case 4:
				pd.dismiss();
				Toast.makeText(SetUserInfomationActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			// The avatar is set before the profile check, so even a failed profile reply shows the
			// downloaded or default picture.
			case 5:
				if (bm != null) {
					headImageView.setBackgroundDrawable(new BitmapDrawable(MyUtils.toRoundBitmap(SetUserInfomationActivity.this, bm)));//设置头像
				} else {
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.headpicture);//头像
					headImageView.setBackgroundDrawable(new BitmapDrawable(MyUtils.toRoundBitmap(SetUserInfomationActivity.this, bm)));
				}
				if (map.containsKey("0")) {
					// Each field is set only when its value is nonempty, so missing values leave
					// the layout's own text in place.
					if (!TextUtils.isEmpty(map.get("teacherName"))) {
						nicknameEditView.setText(map.get("teacherName"));//昵称
					}
					if (!TextUtils.isEmpty(map.get("sex"))) {
						// "1" shows male and any other nonempty value shows female.
						if (map.get("sex").equals("1")) {
							sexTextView.setText("男");
						}
						else {
							sexTextView.setText("女");
						}
					}
					if (!TextUtils.isEmpty(map.get("age"))) {
						ageTextView.setText(map.get("age"));//年龄
					}
					if (!TextUtils.isEmpty(map.get("university"))) {
						schoolTextView.setText(map.get("university"));//学校
					}
					if (!TextUtils.isEmpty(map.get("major"))) {
						majorTextView.setText(map.get("major"));//专业
					}
					pd.dismiss();
				}
				else {
					pd.dismiss();
					Toast.makeText(SetUserInfomationActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

    class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.user_infomation_back://返回
                // Closes without a result, so the caller's onActivityResult gets no 222.
                SetUserInfomationActivity.this.finish();
                break;
            case R.id.user_infomation_more://跳转到更多设置界面
                // Request code 222 is matched in onActivityResult. Coordinates travel as strings.
                // prize, subject and introduction come from the profile, so there is nothing to
                // set until it has arrived.
                if (map == null) {
                    break;
                }
                startActivityForResult(new Intent(SetUserInfomationActivity.this,MoreSetActivity.class)
                .putExtra("prize",map.get("prize"))//悬赏
                .putExtra("latitude",""+ String.valueOf(latitude))//纬度
                .putExtra("longitude",""+ String.valueOf(longitude))//经度
                .putExtra("location",location+"")//具体位置
                .putExtra("userid",userid)
                .putExtra("phone",phone)
                .putExtra("subject",map.get("subject"))//学科
                .putExtra("introduction",map.get("introduction")),222);//简介
                break;
            default:
                break;
            }
        }
    }

	/**
	 * 定位结果回调，重写onLocationChanged方法
	 * amapLocation 是AMapLocation对象，其中包含定位信息
	 */
	public class MyAMapLocationListener implements AMapLocationListener{
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// A failed fix is only logged, so the location fields keep their previous values, or
			// null if no fix has succeeded.
			if(amapLocation != null) {
				if (amapLocation.getErrorCode() == 0) {
					//定位成功回调信息，设置相关消息
					latitude = amapLocation.getLatitude();//获取纬度
					longitude = amapLocation.getLongitude();//获取经度
					amapLocation.getAddress();//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
					province = amapLocation.getProvince();//获取省
					city =amapLocation.getCity();//获取市
					district = amapLocation.getDistrict();//获取区
					street = amapLocation.getStreet();//获取街道
					number = amapLocation.getStreetNum();//获取街道号码
					// String concatenation turns any null part into the text "null" inside the
					// joined address.
					location = province +city+
							district+street+number;
				} else {
					//显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
					Log.e("AmapError","location Error, ErrCode:"
							+ amapLocation.getErrorCode() + ", errInfo:"
							+ amapLocation.getErrorInfo());
				}
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 销毁定位客户端
		mLocationClient.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a return from the request-222 launch with result 222 passes 222 back and closes;
		// any other result keeps this screen open.
		if (requestCode == 222&&resultCode == 222){
			setResult(222,new Intent(SetUserInfomationActivity.this,UserSetActivity.class));
			SetUserInfomationActivity.this.finish();
		}
	}
}

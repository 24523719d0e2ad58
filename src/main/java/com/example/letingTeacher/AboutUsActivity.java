/*
 * Shows an about screen whose rows open FunctionActivity with an integer flag, start an update
 * check on a background thread, or open a dialog that offers to dial a phone number. A long press
 * on a button sends a help request. CallForHelp builds JSON from the user id, account and last
 * location that onCreate reads from the localusers preferences. It posts that JSON from a worker
 * thread, stores the parsed reply in the map field and signals mHandler. mHandler runs on the main
 * thread, closes the progress dialog and shows either MyUtils.HelpDialog or a toast.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.update.UpdateManager;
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

public class AboutUsActivity extends Activity {

	private ImageView backImageView;
	private LinearLayout functionLayout,websiteLayout,officeweiboLayout,weixinLayout,checknewversionLayout;
	private TextView addusTextView,serviceTextView,cooperationTextView;
	private LinearLayout contactLayout;
	private UpdateManager um;
	private SharedPreferences preferences;
	private String  userid, accout,latitude, longitude, location;
	private Map<String, String> map;
	private ProgressDialog pd;
	private AlertDialog dialog;
	private Button btn;
	/**
	 * Receives results from the CallForHelp worker on the main thread that created it. Message 0
	 * shows a server-trouble toast. Message 3 dismisses pd and reads map, so the worker must
	 * assign map before it sends message 3.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(AboutUsActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pd.dismiss();
				// Key "0" in the parsed reply marks success and opens the help dialog; otherwise
				// the value stored under "-1" is shown as the toast text.
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(AboutUsActivity.this);
				} else {
					Toast.makeText(AboutUsActivity.this, map.get("-1") ,Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus);
		// A missing preference leaves its field null, and JSONObject.put with a null value removes
		// the key, so the request then simply omits that field.
		preferences = getSharedPreferences("localusers", Context.MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		init();
	}

	private void init() {
		backImageView = (ImageView)findViewById(R.id.aboutus_back);
		functionLayout = (LinearLayout)findViewById(R.id.aboutus_function);
		websiteLayout = (LinearLayout)findViewById(R.id.aboutus_website);
		officeweiboLayout = (LinearLayout)findViewById(R.id.aboutus_weibo);
		weixinLayout = (LinearLayout)findViewById(R.id.aboutus_weixin);
		checknewversionLayout = (LinearLayout)findViewById(R.id.aboutus_version);
		addusTextView = (TextView)findViewById(R.id.aboutus_addus);
		serviceTextView = (TextView)findViewById(R.id.aboutus_service);
		cooperationTextView = (TextView)findViewById(R.id.aboutus_cooperation);
		contactLayout = (LinearLayout)findViewById(R.id.aboutus_contact);
		// The help request is tied to a long press rather than a plain click, so it starts only
		// after a deliberate hold.
		btn = (Button) findViewById(R.id.longclick_btn);
		MyOnClickListener myOnClickListener = new MyOnClickListener();
		backImageView.setOnClickListener(myOnClickListener);
		functionLayout.setOnClickListener(myOnClickListener);
		websiteLayout.setOnClickListener(myOnClickListener);
		officeweiboLayout.setOnClickListener(myOnClickListener);
		weixinLayout.setOnClickListener(myOnClickListener);
		checknewversionLayout.setOnClickListener(myOnClickListener);
		addusTextView.setOnClickListener(myOnClickListener);
		serviceTextView.setOnClickListener(myOnClickListener);
		cooperationTextView.setOnClickListener(myOnClickListener);
		contactLayout.setOnClickListener(myOnClickListener);		
		btn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new ProgressDialog is created on each long press and stored in pd, which both
                // the handler and the worker thread dismiss.
                pd= new ProgressDialog(AboutUsActivity.this);
                pd.setMessage("正在获取信息…");
                // Cancelable so the user can dismiss it while the request runs.
                pd.setCancelable(true);
                pd.show();
                CallForHelp();
                // Returning true consumes the long press so no ordinary click is delivered after
                // it.
                return true;
            }
        });
	}
	
	/**
	 * Builds the contact dialog by showing an empty AlertDialog and then replacing its window
	 * content with phonecall_dialog. The number, confirm and cancel views exist only after
	 * setContentView, so the lookups must follow it.
	 */
	private void PhoneCall() {
		final String number = "000-00000000";
		dialog = new AlertDialog.Builder(AboutUsActivity.this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(MyUtils.keylistener);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.phonecall_dialog);
		TextView tv_phone = (TextView) window.findViewById(R.id.phonecall_tel);
		tv_phone.setText(number);
		Button tv_confirm = (Button) window.findViewById(R.id.phonecall_ensure);
		Button tv_cancel = (Button) window.findViewById(R.id.phonecall_cancel);
		tv_confirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call, so no call permission is involved.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ number));// 调用拨号面板			
				startActivity(dialIntent);
			}
		});
		tv_cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		// Size and gravity are applied after the content is set, so the dialog spans the screen
		// width and sits centered.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

	}
	
	

	/**
	 * Runs the network round trip off the main thread. RequestData wraps InputData together with
	 * the id from MyUtils.getIMET, the MESSAGE_TO_MANAGER code, "1" and the account into the post
	 * parameter.
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			public void run() {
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

					 String param = RequestData.getBase64ZipXml(
					 MyUtils.getIMET(AboutUsActivity.this), TransCode.MESSAGE_TO_MANAGER, "1", accout,
					 InputData);
					// An empty, null or unreadable reply is treated as a server failure and reported
					// through message 0.
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					if (!TextUtils.isEmpty(result)) {
						// The reply is unwrapped through MsgUnit to its output data node, and
						// QueryPhone turns that node's text into the key/value map the handler
						// reads.
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						map = parseJsonUtils.QueryPhone(response);

						msg.what = 3;
						mHandler.sendMessage(msg);
					}else{
                        pd.dismiss();
						msg.what = 0;
	                    mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					pd.dismiss();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	
	/**
	 * Routes every clickable row by view id. Function, website, weibo, add us, service,
	 * cooperation and weixin open FunctionActivity with flags 1, 2, 3, 4, 5, 6 and 7 respectively.
	 */
	class MyOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case  R.id.aboutus_back:
				finish();
				break;
			case  R.id.aboutus_function:
				startActivity(new Intent(AboutUsActivity.this,FunctionActivity.class).putExtra("flag", 1));
				break;
			case  R.id.aboutus_website:
				startActivity(new Intent(AboutUsActivity.this,FunctionActivity.class).putExtra("flag", 2));
				break;
			case  R.id.aboutus_weibo:
				startActivity(new Intent(AboutUsActivity.this,FunctionActivity.class).putExtra("flag", 3));
				break;
			case  R.id.aboutus_weixin:
				startActivity(new Intent(AboutUsActivity.this,FunctionActivity.class).putExtra("flag", 7));
				break;
			case  R.id.aboutus_version:
				// A new UpdateManager is made per click and checkUpdate runs on its own thread, so
				// repeated taps start separate checks.
				um = new UpdateManager(AboutUsActivity.this);
				new Thread() {
					public void run() {
						um.checkUpdate();
					};
				}.start();
				break;
			case  R.id.aboutus_contact:
				PhoneCall();
				break;
			case  R.id.aboutus_addus:
				startActivity(new Intent(AboutUsActivity.this,FunctionActivity.class).putExtra("flag", 4));
				break;
			case  R.id.aboutus_service:
				startActivity(new Intent(AboutUsActivity.this,FunctionActivity.class).putExtra("flag", 5));
				break;
			case  R.id.aboutus_cooperation:
				startActivity(new Intent(AboutUsActivity.this,FunctionActivity.class).putExtra("flag", 6));
				break;
			default:
				break;
			}
		}
		
	}

}

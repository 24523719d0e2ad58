/*
 * Shows one page, chosen by the flag intent extra, in a WebView, with a progress bar that follows
 * loading and a title set per page. Flag 7 hides the WebView and shows a layout instead, and flag
 * 8 takes both the address and the title from the intent. A long press on the button sends a help
 * request: location and user fields read from the "localusers" preferences in onCreate are packed
 * into JSON and posted on a worker thread, and the parsed reply reaches mHandler. Message 3 shows
 * the help dialog when the reply holds key "0", otherwise its "-1" text; message 2 reports a
 * failure. A page that navigates to one fixed close address finishes the activity.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
 * 
 *	 功能介绍
 */
public class FunctionActivity extends Activity{
	private TextView titleTextView;
	private WebView webView;
	private ImageView backImageView;
	private ProgressBar progressBar;
	/**
	 * Defaults to 0, which matches no case in ChooseUrl, so nothing is loaded and the title stays
	 * unchanged.
	 */
	private int flag = 0;
	private SharedPreferences preferences;
	/**
	 * Read once in onCreate. A missing preference stays null, and JSONObject.put with a null value
	 * removes the key, so that field is left out of the help request.
	 */
	private String accout,location,userid,latitude,longitude,uid;// account手机号，userid用户编号
	private ProgressDialog pd;
	private Map<String, String> map;// 返回状态
	private Button btn;
	private LinearLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_function);
		preferences = getSharedPreferences("localusers", Context.MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		
		
		webView = (WebView)findViewById(R.id.activity_function_web);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		backImageView = (ImageView)findViewById(R.id.activity_function_back);
		titleTextView = (TextView)findViewById(R.id.activity_function_title);
		layout = (LinearLayout)findViewById(R.id.activity_function_weixin);
		
		// Read from the intent before ChooseUrl, which switches on it.
		flag = getIntent().getIntExtra("flag", 0);
		ChooseUrl();
		
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		WebSettings settings = webView.getSettings();  
		//支持Javascript  
		settings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar stays visible while progress is below 100 and hides once the page
				// reports 100.
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		MyWebViewClient myWebViewClient = new MyWebViewClient();
		webView.setWebViewClient(myWebViewClient);
		
		btn = (Button)findViewById(R.id.longclick_btn);
		
		btn.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A new dialog is made on each long press; message 2 or 3 dismisses it.
				pd=new ProgressDialog(FunctionActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});
	}
	/**
	 * 呼救
	 */
	public void CallForHelp(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				// If a put fails, the exception is printed and the payload is still sent with the
				// keys added so far.
				try {
					jsonObject.put("longitude", longitude);//经度
					jsonObject.put("latitude", latitude);//纬度
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);//地址
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					// The same envelope as the other requests, but with transaction code
					// TransCode.MESSAGE_TO_MANAGER and the stored account.
					String InputStr = RequestData.getBase64ZipXml(
							MyUtils.getIMET(FunctionActivity.this), TransCode.MESSAGE_TO_MANAGER, "1",
							accout, InputData);
					String result = CustomerHttpClient.sendPost(InputStr);
					Message msg = new Message();
					// An empty reply is reported to the user as message 2.
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 2;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String data = element.getText();
						// The reply is parsed with the same QueryPhone helper, so success again
						// shows up as key "0".
						map = parseJsonUtils.QueryPhone(data);
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					// An IOException is reported as message 2, like an empty reply.
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			
			}
		}).start();
	}
	
	
	private void ChooseUrl(){
		// Flags 1 to 6 each load a fixed page and set its title; no other state changes.
		switch (flag) {
		case 1:
			webView.loadUrl("http://www.vendor.example/introduction/index.html");
			titleTextView.setText("功能介绍");
			break;
			
		case 2:
			webView.loadUrl("http://www.vendor.example");
			titleTextView.setText("官方网站");
			break;
			
		case 3:
			webView.loadUrl("http://weibo.com/u/0000000000");
			titleTextView.setText("官方微博");
			break;
			
		case 4:
			webView.loadUrl("http://www.vendor.example/service/joinus.html");
			titleTextView.setText("加入我们");
			break;
			
		case 5:
			webView.loadUrl("http://www.vendor.example/service/index.html");
			titleTextView.setText("服务条款");
			break;
			
		case 6:
			webView.loadUrl("http://www.vendor.example/service/cooperation.html");
			titleTextView.setText("商务合作");
			break;
			
		case 7:
			// Flag 7 loads nothing and swaps the WebView for the layout.
			webView.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			titleTextView.setText("微信公众号");
			break;
			
		case 8:
			// Both the address and the title come from intent extras, "pictureUrl" and "title".
			webView.loadUrl(getIntent().getStringExtra("pictureUrl"));
			titleTextView.setText(getIntent().getStringExtra("title"));
			break;
			
		default:
			break;
		}
	}
	
	class MyWebViewClient extends WebViewClient {  
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        // Only an exact match of this address closes the screen; the super call's result still
	        // decides whether the WebView loads it.
	        if("http://www.vendor.example/objc/close".equals(url)){  
	        	finish();  
	        }
	        return super.shouldOverrideUrlLoading(view, url);  
	    }  
	}
	
	/**
	 * Runs on the main thread: 2 means failure, 3 means map holds the parsed reply.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {			
			case 2:
				pd.dismiss();
				Toast.makeText(FunctionActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
				
			case 3:
				pd.dismiss();
				
				// Key "0" means the request succeeded, and the help dialog is shown.
				if (map.containsKey("0")) {
						MyUtils.HelpDialog(FunctionActivity.this);
					} else {
						Toast.makeText(FunctionActivity.this,
								map.get("-1"), Toast.LENGTH_SHORT).show();
					}
				break;
				
			default:
				break;
			}
		}
	};
}

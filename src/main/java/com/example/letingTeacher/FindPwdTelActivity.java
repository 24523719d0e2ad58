/*
 * Password-recovery screen that checks a phone number with the server, sends an SMS code through
 * SMSSDK and verifies it before moving on. Tapping the tip text validates the number, shows a
 * progress dialog and starts HasPhone on a worker thread, which parses the reply into map and
 * posts message 0. mHandler then requests the code if the status is "0"; a successful send posts
 * message 3, which starts a 30-second countdown. The next button submits the typed code with the
 * stored tel and opens FindDetailActivity on success. Server or SMSSDK failures all become message
 * 1.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * 
 *	找回密码 输入手机，发送验证码
 */
public class FindPwdTelActivity extends Activity {
	private ImageView backImageView;
	private EditText telEditText,codeEditText;
	private TextView tipsTextView;
	private Button nextButton;
	private String tel,code;
	/**
	 * Replaced wholesale by the worker thread in HasPhone; mHandler reads it only after message 0
	 * has been posted.
	 */
	private Map<String, String> map;// 返回状态
	/**
	 * Created only by the tip-text click, so it stays null until a code has been requested; case 1
	 * checks for that.
	 */
	private ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findpwdtel);
		init();
	}
	
	private void init(){
		map = new HashMap<String, String>();
		tipsTextView = (TextView)findViewById(R.id.findpwdtel_tip);
		telEditText = (EditText)findViewById(R.id.findpwdtel_tel);
		codeEditText = (EditText)findViewById(R.id.findpwdtel_code);
		backImageView = (ImageView)findViewById(R.id.findpwdtel_back);
		nextButton = (Button)findViewById(R.id.findpwdtel_btn);
		
		backImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pairs the typed code with tel from the last tip-text click, not the current text
				// of telEditText, so the number must have been requested first.
				code = codeEditText.getText().toString();
				SMSSDK.submitVerificationCode("86",tel,code);
				// Each press registers its own handler, which unregisters itself on its first
				// callback so it reacts to one result only.
				EventHandler eh=new EventHandler(){
			        @Override
			        public void afterEvent(int event, int result, Object data) {
			            SMSSDK.unregisterEventHandler(this); //只处理本次提交的结果
			            // On any non-complete result, data is cast to Throwable and message 1
			            // reports the failure.
			            if (result == SMSSDK.RESULT_COMPLETE) {
			                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功
			                    //校验成功
			                	Intent intent = new Intent(FindPwdTelActivity.this, FindDetailActivity.class);
			    				intent.putExtra("phone", tel);
			    				startActivity(intent);
			                }
			            }else{
			                ((Throwable)data).printStackTrace();
			                Message msg=new Message();
			        		msg.what=1;
			        		mHandler.sendMessage(msg);
			            }
			        }
				};
				SMSSDK.registerEventHandler(eh); //注册短信回调
			}
		});
		
		tipsTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number stored here is reused by HasPhone, the SMS request in mHandler and
				// the next button.
				tel=telEditText.getText().toString();
				if(TextUtils.isEmpty(tel)){
					Toast.makeText(FindPwdTelActivity.this, "请输入电话号码", Toast.LENGTH_SHORT).show();
				}else if(CheckNum(tel)){
					pd=new ProgressDialog(FindPwdTelActivity.this);
					pd.setMessage("正在提交信息…");
					pd.setCancelable(true);
					pd.show();
					HasPhone();
				}else{
					Toast.makeText(FindPwdTelActivity.this, "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Message codes: 0 means the server reply is parsed into map, 1 means any failure, 3 means the
	 * SMS code was sent.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Key "0" marks a usable reply; without it the text stored under "-1" is shown. A
				// status other than "0" is reported as an unregistered number.
				if (map.containsKey("0")) {
					if(map.get("status").equals("0")){
						
						//点击按钮后开启验证
						SMSSDK.getVerificationCode("86",tel);
						//注册一个事件回调监听，用于处理SMSSDK接口请求的结果
						EventHandler eh=new EventHandler(){
							@Override
					        public void afterEvent(int event, int result, Object data) {
					            SMSSDK.unregisterEventHandler(this); //只处理本次获取的结果
					            if (result == SMSSDK.RESULT_COMPLETE) {
					                if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){//获取验证码成功
					                	// The progress dialog stays up until this success message
					                	// reaches case 3.
					                	Message message=new Message();
					                	message.what=3;
					                	mHandler.sendMessage(message);
					                }
					            }else{
					            	((Throwable)data).printStackTrace();
					            	mHandler.sendEmptyMessage(1);
					            }
					        }
							
						};
						SMSSDK.registerEventHandler(eh); //注册短信回调
					}else{
						pd.dismiss();
						Toast.makeText(FindPwdTelActivity.this, "该号码未注册", Toast.LENGTH_SHORT).show();
					}

				} else {
					pd.dismiss();
					// 异常，提示
					Toast.makeText(FindPwdTelActivity.this,
							map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 1:
				if (pd != null) {// 未获取验证码时没有进度框
					pd.dismiss();
				}
				Toast.makeText(FindPwdTelActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();//服务器异常
				break;
				
			case 3:
				pd.dismiss();
				// Blocks new code requests until the countdown's onFinish makes the tip clickable
				// again.
				tipsTextView.setClickable(false);
				timer.start();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs 30000 ms with a tick each 1000 ms; onTick shows whole seconds by integer division, e.g.
	 * 29500 ms left gives 29.
	 */
	private CountDownTimer timer=new CountDownTimer(30*1000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			tipsTextView.setText(millisUntilFinished / 1000+"秒后可重发");
		}

		@Override
		public void onFinish() {
			tipsTextView.setClickable(true);
			tipsTextView.setText("获取短信验证码");

		}
	};
	/**
	 * 检查账号
	 */
	private void HasPhone() {

		new Thread(new Runnable() {

			public void run() {
				try {
					// The account is inserted without quotes, so it goes into the JSON as a bare
					// number.
					String InputData = "{\"account\":" + tel + "}";
					// Wraps the payload together with the value from MyUtils.getIMET, the
					// transaction code "10073", a fixed "1" and the account.
					String InputStr = RequestData.getBase64ZipXml(
							MyUtils.getIMET(FindPwdTelActivity.this), "10073", "1",
							tel, InputData);
					String result = CustomerHttpClient.sendPost(InputStr);
					Message msg = new Message();
					// An empty reply is treated like a server failure.
					if (TextUtils.isEmpty(result)) {
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						// The text of the reply's output-data node is JSON, which QueryPhone turns
						// into the status map.
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String data = element.getText();
						map = parseJsonUtils.QueryPhone(data);
						msg.what = 0;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	
	/**
	 * 正则表达式，判断电话号码格式是否正确
	 */
	private boolean CheckNum(String num) {
		// The pattern needs 11 digits: a 1, then 3 to 9, then nine more. matches() tests the whole
		// string, so "13912345678" passes and "12912345678" fails on its second digit.
		String REGEX_MOBILE = "[1][3-9]\\d{9}";
		if (TextUtils.isEmpty(num)) {
			return false;
		} else {
			return num.matches(REGEX_MOBILE);
		}
	}
}

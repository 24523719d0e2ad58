/*
 * Lets a teacher edit up to three subjects they teach, a prize text and an introduction, prefilled
 * from the launching Intent, and sends the result to the server. onCreate reads the extras, then
 * init fills the views and attaches every listener. Tapping a subject button opens a popup whose
 * confirmed pick is written back onto that same button. Save joins the button texts into a
 * comma-separated subject string and calls saveMyInfo, while a long press on btn calls
 * CallForHelp. Both start a worker thread that stores the parsed reply in the shared map field and
 * signals mHandler, which dismisses pd and reacts on the main thread.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
 * 更多设置页面
 */
public class MoreSetActivity extends Activity{

	private ImageView backImageView;
	private Button button1,button2,button3;
	/**
	 * Shared by both requests: each request shows a new dialog here, and mHandler dismisses
	 * whichever dialog is current.
	 */
	private ProgressDialog pd;
	private TextView saveTextView;
	/**
	 * Filled from Intent extras in onCreate; subject holds up to three names separated by commas,
	 * and the save handler rebuilds subject, prize and introduction from the views before sending.
	 */
	private String subject,prize,introduction,userid,latitude,longitude,location,phone;
	private EditText prizeEditText,introductionEditText;
	/**
	 * Written by the worker threads just before they post to mHandler, and read only in mHandler's
	 * cases 1 and 3.
	 */
	private Map<String, String> map ; 
	private Button btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_moreset);
		subject=getIntent().getStringExtra("subject");
		prize=getIntent().getStringExtra("prize");
		introduction=getIntent().getStringExtra("introduction");
		location=getIntent().getStringExtra("location");
		latitude=getIntent().getStringExtra("latitude");
		longitude=getIntent().getStringExtra("longitude");
		userid=getIntent().getStringExtra("userid");
		phone=getIntent().getStringExtra("phone");
		init();
	}

	/**
	 * Option button last highlighted in a subject popup, so the next pick can set it back to the
	 * gray border.
	 */
	private Button oldButton;
	private void init() {
		button1=(Button) findViewById(R.id.activity_moreset_sub1);
		button2=(Button) findViewById(R.id.activity_moreset_sub2);
		button3=(Button) findViewById(R.id.activity_moreset_sub3);
		backImageView=(ImageView) findViewById(R.id.activity_moreset_back);
		saveTextView=(TextView) findViewById(R.id.activity_moreset_save);
		prizeEditText=(EditText) findViewById(R.id.activity_moreset_prize);
		introductionEditText=(EditText) findViewById(R.id.activity_moreset_introduction);
		// Each tap makes the field focusable in touch mode and requests focus, so typing goes into
		// it.
		prizeEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prizeEditText.setFocusable(true);
				prizeEditText.setFocusableInTouchMode(true);
				prizeEditText.requestFocus();
				prizeEditText.findFocus();
			}
		});
		introductionEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				introductionEditText.setFocusable(true);
				introductionEditText.setFocusableInTouchMode(true);
				introductionEditText.requestFocus();
				introductionEditText.findFocus();
			}
		});
		btn=(Button) findViewById(R.id.longclick_btn);
		// Returning true consumes the long press, so no ordinary click follows it.
		btn.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				pd=new ProgressDialog(MoreSetActivity.this);
				pd.setMessage("正在获取信息…");
				// Cancelable, so the user can close it while the request runs.
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
		if(!TextUtils.isEmpty(subject)){
			// Worked example: "语文,数学" splits into 2 parts, so button1 shows 语文 and button2 shows
			// 数学. More than three parts match no case, and no button text is changed.
			int count=subject.split(",").length;
			switch (count) {
			case 1:
				button1.setText(subject.split(",")[0]);
				break;
			case 2:
				button1.setText(subject.split(",")[0]);
				button2.setText(subject.split(",")[1]);
				break;
			case 3:
				button1.setText(subject.split(",")[0]);
				button2.setText(subject.split(",")[1]);
				button3.setText(subject.split(",")[2]);
				break;
			}
		}
		if(!TextUtils.isEmpty(prize)){
			prizeEditText.setText(prize);
		}
		if(!TextUtils.isEmpty(introduction)){
			introductionEditText.setText(introduction);
		}
		
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		saveTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pd=new ProgressDialog(MoreSetActivity.this);
				pd.setMessage("正在提交信息…");
				pd.setCancelable(true);
				pd.show();
				// A button still showing the placeholder "选择" adds nothing to the joined string.
				String sub1=button1.getText().toString();
				if("选择".equals(sub1))
					sub1="";
				String sub2=button2.getText().toString();
				if("选择".equals(sub2))
					sub2="";
				String sub3=button3.getText().toString();
				if("选择".equals(sub3))
					sub3="";
				subject=sub1+sub2+sub3;
				if(!TextUtils.isEmpty(subject)){
					// Every popup subject has two characters, so the length tells the count. For
					// example, "语文"+"数学" gives "语文数学", length 4, which becomes "语文,数学", and three
					// picks of length 6 become "a,b,c". Length 2 and any other length are kept
					// unchanged.
					switch (subject.length()) {
					case 4:
						subject=subject.substring(0, 2)+","+subject.substring(2,4);
						break;
					case 6:
						subject=subject.substring(0, 2)+","+subject.substring(2,4)+","+subject.substring(4,6);
						break;
					}
				}
				prize=prizeEditText.getText().toString();
				introduction=introductionEditText.getText().toString();
				// An empty string means every button still shows the placeholder. The dialog is
				// closed and nothing is sent.
				if (TextUtils.isEmpty(subject)) {
					pd.dismiss();
					Toast.makeText(MoreSetActivity.this, "擅长科目至少选择一个", Toast.LENGTH_SHORT).show();

				}else{
					saveMyInfo();
				}
			}
		});
		button1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutParams lp=getWindow().getAttributes();
				// Dims the activity while the subject popup is open. Closing the popup in any way
				// sets alpha back to 1.
				lp.alpha=0.7f;
				getWindow().setAttributes(lp);
				init_subjectPopwindow(button1);
			}
		});
		button2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same dimming as button1, with the popup's pick going to button2.
				LayoutParams lp=getWindow().getAttributes();
				lp.alpha=0.7f;
				getWindow().setAttributes(lp);
				init_subjectPopwindow(button2);
			}
		});
		button3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same dimming as button1, with the popup's pick going to button3.
				LayoutParams lp=getWindow().getAttributes();
				lp.alpha=0.7f;
				getWindow().setAttributes(lp);
				init_subjectPopwindow(button3);
			}
		});
	}
	/**
	 * Runs on a background thread because the network call cannot run on the main thread. The
	 * outcome reaches mHandler as code 3, or 0 for an empty or unreadable reply.
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
					// With Android's JSONObject, a null value removes the key, so extras missing
					// from the Intent are left out of the request.
					JSONObject jsonObject=new JSONObject();
					try {
						jsonObject.put("longitude", longitude);
						jsonObject.put("latitude", latitude);
						jsonObject.put("userid", userid);
						jsonObject.put("location", location);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String InputData=jsonObject.toString();
					String session=null;
					try {
						// The JSON becomes the payload of the request built from the
						// MyUtils.getIMET value, the MESSAGE_TO_MANAGER transaction code, "1" and
						// phone. sendPost returns the server's reply text.
						session=RequestData.getBase64ZipXml(MyUtils.getIMET(MoreSetActivity.this), TransCode.MESSAGE_TO_MANAGER,"1",phone, InputData);
						String result=CustomerHttpClient.sendPost(session);
						Message msg=new Message();
						// Empty reply: code 0 makes mHandler show the "server busy" toast.
						if(TextUtils.isEmpty(result)){
							pd.dismiss();
							msg.what=0;
							mHandler.sendMessage(msg);
							return;
						}
						// The reply is parsed by MsgUnit. The text of its output node goes to
						// parseJsonUtils.QueryPhone, which yields the "0"/"-1" map.
						MsgUnit info=new MsgUnit(result);
						Element element=info.getOutputDataNode();
						String reString=element.getText();
						// map is assigned before sendMessage, so the handler reads this reply's
						// map.
						map=parseJsonUtils.QueryPhone(reString);
						msg.what=3;
						mHandler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(0);
					}
			}
		}).start();
	}
	/**
	 * Message codes: 0 means the server reply was empty or unreadable, 1 is the reply to the save
	 * request, and 3 is the reply to the help request. In map, the key "0" marks success and "-1"
	 * holds the text shown on failure.
	 */
	Handler mHandler=new Handler(){
		// Runs on the main thread, so it can touch pd, show toasts and finish.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				pd.dismiss();
				Toast.makeText(MoreSetActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pd.dismiss();
				// On success, setResult passes code 222 to the activity that started this one for
				// a result, and finish closes the page. On failure the page stays open with the
				// server's message.
				if(map.containsKey("0")){
					Toast.makeText(MoreSetActivity.this, map.get("0"), Toast.LENGTH_SHORT).show();
					setResult(222, new Intent(MoreSetActivity.this, SetUserInfomationActivity.class));
					finish();
				}else{
					Toast.makeText(MoreSetActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				pd.dismiss();
				// On success MyUtils.HelpDialog is shown. On failure a toast shows the "-1" text.
				if(map.containsKey("0")){
					MyUtils.HelpDialog(MoreSetActivity.this);
				}else{
					Toast.makeText(MoreSetActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};
	/**
	 * Rebuilt on every call to init_subjectPopwindow and reached by the ensure and cancel
	 * listeners.
	 */
	private PopupWindow subjectPopupWindow;
	/**
	 * Subject picked in the current popup. An empty value means nothing was picked.
	 */
	private String chooseString;
	/**
	 * Inflates a new popup as wide as the screen for one target button. The pick is written to
	 * that button only when ensure is tapped; cancel, back or an outside touch leave it unchanged.
	 */
	private void init_subjectPopwindow(final Button button) {
		View view=getLayoutInflater().inflate(R.layout.popupwindow_subject, null);
		//获取屏幕的宽度
		WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		 subjectPopupWindow=new PopupWindow(view, width, LayoutParams.WRAP_CONTENT);
		 TextView ensure=(TextView) view.findViewById(R.id.choose_ensure);
		 TextView cancel=(TextView) view.findViewById(R.id.choose_cancel);
		 final Button yuwen=(Button) view.findViewById(R.id.choose_yuwen);
		 final Button shuxue=(Button) view.findViewById(R.id.choose_shuxue);
		 final Button yingyu=(Button) view.findViewById(R.id.choose_yinyu);
		 final Button wuli=(Button) view.findViewById(R.id.choose_wuli);
		 final Button huaxue=(Button) view.findViewById(R.id.choose_huaxue);
		 final Button shengwu=(Button) view.findViewById(R.id.choose_shengwu);
		 final Button dili=(Button) view.findViewById(R.id.choose_dili);
		 final Button lishi=(Button) view.findViewById(R.id.choose_lishi);
		 final Button zhengzhi=(Button) view.findViewById(R.id.choose_zhengzhi);
		 final Button aoshu=(Button) view.findViewById(R.id.choose_aoshu);
		 final Button meishu=(Button) view.findViewById(R.id.choose_meishu);
		 final Button yinyue=(Button) view.findViewById(R.id.choose_yinyue);
		 
		 // Reset on each opening, so tapping ensure without a pick turns the button back to "选择".
		 // Save then treats that button as empty.
		 chooseString="";
		 //设置监听
		 yuwen.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					yuwen.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=yuwen;
					chooseString="语文";
				}
			});
			shuxue.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					shuxue.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=shuxue;
					chooseString="数学";
				}
			});
			yingyu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					yingyu.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=yingyu;
					chooseString="英语";
				}
			});
			wuli.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					wuli.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=wuli;
					chooseString="物理";
				}
			});
			huaxue.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					huaxue.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=huaxue;
					chooseString="化学";
				}
			});
			shengwu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					shengwu.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=shengwu;
					chooseString="生物";
				}
			});
			dili.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					dili.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=dili;
					chooseString="地理";
				}
			});
			lishi.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					lishi.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=lishi;
					chooseString="历史";
				}
			});
			zhengzhi.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					zhengzhi.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=zhengzhi;
					chooseString="政治";
				}
			});
			aoshu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					aoshu.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=aoshu;
					chooseString="奥数";
				}
			});
			meishu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					meishu.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=meishu;
					chooseString="美术";
				}
			});
			yinyue.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(oldButton!=null){
						oldButton.setBackgroundResource(R.drawable.bg_gray_biankuang);
					}
					yinyue.setBackgroundResource(R.drawable.bg_red_biankuang);
					oldButton=yinyue;
					chooseString="音乐";
				}
			});
		//确定
		ensure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(chooseString)){
					button.setText("选择");
				}else{
					button.setText(chooseString);
				}
				// dismiss also fires the OnDismissListener below, which restores the same alpha.
				subjectPopupWindow.dismiss();
				LayoutParams lp=getWindow().getAttributes();
				lp.alpha=1f;
				getWindow().setAttributes(lp);
			}
		});
		//取消
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				subjectPopupWindow.dismiss();
				LayoutParams lp=getWindow().getAttributes();
				lp.alpha=1f;
				getWindow().setAttributes(lp);
			}
		});
		// Back and a touch outside close the popup without the buttons above.
		subjectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				LayoutParams lp=getWindow().getAttributes();
				lp.alpha=1f;
				getWindow().setAttributes(lp);
			}
		});
		// Anchored at the bottom of the window with an x offset of 20. setFocusable is called
		// after showing, so the update call is what applies focus and outside touch to the popup
		// already on screen.
		subjectPopupWindow.showAtLocation(button,  Gravity.BOTTOM, 20, 0);
		subjectPopupWindow.setFocusable(true);
		subjectPopupWindow.setOutsideTouchable(true);
		subjectPopupWindow.update();
	}
	/**
	 * 保存用户信息
	 */
	private void saveMyInfo() {
		// Sends the edited profile on a background thread. mHandler receives code 1 with the
		// parsed reply, or 0 when the reply is empty or unreadable.
		new Thread(new Runnable() {
			
			public void run() {
				//生成JSON格式
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("userid", userid);
					// longitude+"" turns a null extra into the string "null", whereas userid or
					// location passed as null are simply omitted.
					jsonObject.put("longitude",longitude+"");
					jsonObject.put("latitude",latitude+"");
					jsonObject.put("location", location);
					jsonObject.put("prize", prize);
					jsonObject.put("subject", subject);
					jsonObject.put("introduction", introduction);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData=jsonObject.toString();
				String session=null;
				try {
					// Same request path as CallForHelp, using the UPDATE_TEACHER_DETAIL
					// transaction code.
					session=RequestData.getBase64ZipXml(MyUtils.getIMET(MoreSetActivity.this), TransCode.UPDATE_TEACHER_DETAIL,"1",phone, InputData);
					String result=CustomerHttpClient.sendPost(session);
					Message msg =new Message();
					if(TextUtils.isEmpty(result)){
						msg.what=0;
						mHandler.sendMessage(msg);
					}
					else {
						//解析返回的xml
						MsgUnit info=new MsgUnit(result);
						Element element=info.getOutputDataNode();
						String reString=element.getText();
						// map is set before code 1 is posted, so case 1 of mHandler sees this
						// reply.
						map=parseJsonUtils.QueryPhone(reString);
						msg.what=1;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

}

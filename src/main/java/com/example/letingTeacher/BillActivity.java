/*
 * Shows the bill screen: two fragments in a ViewPager, switched by swiping or by two tab labels,
 * with a cursor view that slides under the active tab. initCursor sizes the cursor to half of
 * Data.SCREENWIDTH. MyOnPageChangeListener animates the cursor between offset 0 and that half
 * width and recolors the labels. A long press on a button starts the same help request as the
 * about screen. The worker posts the user id, account and location read in onCreate, fills the map
 * field and signals mHandler, which closes the progress dialog and shows the help dialog or a
 * toast.
 */
package com.example.letingTeacher;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.adapter.BillFragmentAdapter;
import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.data.Data;
import com.example.letingTeacher.fragment.Bill1Fragment;
import com.example.letingTeacher.fragment.Bill2Fragment;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.util.TransCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class BillActivity extends FragmentActivity {
	TextView tv_cursor;
	private TextView tv_btn1, tv_btn2;
	private ViewPager mPager;
	private ArrayList<Fragment> fragmentList;
	private SharedPreferences preferences;
	private String userid, accout, latitude, longitude, location;
	private Map<String, String> map;
	private ProgressDialog pd;
	private Button btn;
	/**
	 * Same message protocol as the worker thread in CallForHelp: 0 means an empty or unreadable
	 * server reply, 3 means map is filled.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(BillActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pd.dismiss();
				// Success is marked by key "0" in the parsed map; the text for any other outcome
				// is taken from key "-1".
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(BillActivity.this);
				} else {
					Toast.makeText(BillActivity.this, map.get("-1") ,Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bill);
		// Missing preferences leave these fields null, and a null value drops its key from the
		// request JSON.
		preferences = getSharedPreferences("localusers", Context.MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		initView();
	}

	private void initView() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_bill_leftarrow);
		iv_back.setOnClickListener(onClickListener);
		btn = (Button) findViewById(R.id.longclick_btn);
		tv_cursor = (TextView) findViewById(R.id.tv_bill_cursor);
		tv_btn1 = (TextView) findViewById(R.id.tv_bill_btn1);
		tv_btn1.setOnClickListener(onClickListener);
		tv_btn2 = (TextView) findViewById(R.id.tv_bill_btn2);
		tv_btn2.setOnClickListener(onClickListener);
		// The cursor is sized before the pager is set up, so the first slide animation moves a
		// cursor of the matching width.
		initCursor();
		initViewpager();
		btn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pd= new ProgressDialog(BillActivity.this);
                pd.setMessage("正在获取信息…");
                // Cancelling only hides the dialog; the worker thread keeps running and still
                // signals the handler when it finishes.
                pd.setCancelable(true);
                pd.show();
                CallForHelp();
                return true;
            }
        });
	}

	/**
	 * Posts the help request on a new thread, so each long press starts another one. The reply is
	 * unwrapped by MsgUnit and parsed by QueryPhone into map before message 3 is sent.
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
					 MyUtils.getIMET(BillActivity.this), TransCode.MESSAGE_TO_MANAGER, "1", accout,
					 InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					// An empty or null reply skips parsing entirely, closes the progress dialog
					// and reports message 0.
					if (!TextUtils.isEmpty(result)) {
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
	 * Makes the cursor as wide as one of the two tabs; for a screen width of 1080, the width is
	 * (int)(1080 * 0.5) = 540.
	 */
	private void initCursor() {
		LayoutParams layoutParams = tv_cursor.getLayoutParams();
		layoutParams.width = (int) (Data.SCREENWIDTH * 0.5);
	}

	/**
	 * Page 0 is Bill1Fragment and page 1 is Bill2Fragment. The tab handlers and the cursor
	 * animation assume exactly these two pages.
	 */
	private void initViewpager() {
		mPager = (ViewPager) findViewById(R.id.vp_bill_list);
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new Bill1Fragment());
		fragmentList.add(new Bill2Fragment());
		mPager.setAdapter(new BillFragmentAdapter(
				getSupportFragmentManager(), fragmentList));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_bill_leftarrow:
				finish();
				break;
			case R.id.tv_bill_btn1:
				// The page changes only when the other tab is active; onPageSelected then moves
				// the cursor and recolors the labels.
				if (mPager.getCurrentItem() == 1) {
					mPager.setCurrentItem(0);
				}
				break;
			case R.id.tv_bill_btn2:
				if (mPager.getCurrentItem() == 0) {
					mPager.setCurrentItem(1);
				}
				break;
			default:
				break;
			}
		}
	};

	/*** 监听页面改变的事件 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Slides the cursor from half width back to 0 for page 0, or from 0 to half width
		 * otherwise; at a width of 1080 that is 540 to 0 or 0 to 540. fillAfter holds the end
		 * position, because the animation does not move the view itself. The selected label takes
		 * the highlight color and the other turns gray.
		 */
		@Override
		public void onPageSelected(int arg0) {
			Animation animation;
			if (arg0 == 0) {
				animation = new TranslateAnimation(
						(int) (Data.SCREENWIDTH * 0.5), 0, 0, 0);
				tv_btn1.setTextColor(Color.parseColor("#E17487"));
				tv_btn2.setTextColor(Color.parseColor("#999999"));
			} else {
				animation = new TranslateAnimation(0, (int) (Data.SCREENWIDTH * 0.5),
						0, 0);
				tv_btn2.setTextColor(Color.parseColor("#E17487"));
				tv_btn1.setTextColor(Color.parseColor("#999999"));

			}
			animation.setFillAfter(true);
			animation.setDuration(300);
			tv_cursor.startAnimation(animation);
		}
	}

}

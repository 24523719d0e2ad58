/*
 * Wallet screen that requests the user's balance as soon as it opens and shows it with two
 * decimals. A long-press fetches the local service hotline, and a row opens the wallet history.
 * Both requests follow the same route: a worker thread builds a JSON payload from the session
 * values in the "localusers" preferences and wraps it with RequestData.getBase64ZipXml. It posts
 * the result through CustomerHttpClient, parses the reply into the shared map field and posts a
 * message to mHandler. The handler dismisses the progress dialog and then either updates the
 * screen or shows the server's error text.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.util.TransCode;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends Activity {
	private ImageView iv_back;
	private LinearLayout historyLayout;
	private TextView moneyTextView;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private String account, userid;
	private String longitude;
	private String latitude;
	private String location;
	/**
	 * Parsed reply of the latest balance or hotline request. It is written on a worker thread and
	 * read by mHandler after the matching message.
	 */
	private Map<String, String> map;
	/**
	 * Balance string exactly as received. It is also saved to preferences under "balance".
	 */
	private String balance;
	private ProgressDialog pd;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wallet);
		// This dialog is shown before the balance request starts, so message 0 or 1 has a dialog
		// to dismiss. A long-press later replaces it with a new one.
		pd = new ProgressDialog(WalletActivity.this);
		pd.setMessage("正在获取信息…");
		pd.setCancelable(true);
		pd.show();

		preferences = getSharedPreferences("localusers", Context.MODE_PRIVATE);
		userid = preferences.getString("userid", "");
		longitude = preferences.getString("longitude", "");
		latitude = preferences.getString("latitude", "");
		location = preferences.getString("location", "");
		account = preferences.getString("account", "");
		// The editor is created once here and reused by message 1 each time it stores the balance.
		editor = preferences.edit();
		initView();
		getMyBalance();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_wallet_leftarrow);
		historyLayout = (LinearLayout) findViewById(R.id.wallet_coupons_history);
		moneyTextView = (TextView) findViewById(R.id.wallet_money);
		btn = (Button) findViewById(R.id.longclick_btn);

		btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Each long-press creates a new dialog and replaces pd, and the handler dismisses
				// the current one.
				pd = new ProgressDialog(WalletActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
		iv_back.setOnClickListener(onClickListener);
		historyLayout.setOnClickListener(onClickListener);
	}

	/**
	 * 本地服务热线
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject1 = new JSONObject();
				try {
					jsonObject1.put("longitude", longitude);
					jsonObject1.put("latitude", latitude);
					jsonObject1.put("userid", userid);
					jsonObject1.put("location", location);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A JSON failure above is only logged, and the request is still sent with the
				// fields that were set.
				String InputData = jsonObject1.toString();

				try {
					String soapRequestData = RequestData.getBase64ZipXml(
							MyUtils.getIMET(WalletActivity.this), TransCode.MESSAGE_TO_MANAGER, "1",
							account, InputData);
					String result = CustomerHttpClient.sendPost(soapRequestData);
					Message msg = new Message();
					// An empty or null reply returns before parsing, so map keeps its earlier
					// value.
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 0;
						mHandler.sendMessage(msg);
						return;
					}
					MsgUnit info = new MsgUnit(result);
					Element element = info.getOutputDataNode();
					String response = element.getText();
					map = parseJsonUtils.QueryPhone(response);
					// This screen uses code 3 for the hotline reply, while the settings screen
					// uses 6.
					msg.what = 3;
					mHandler.sendMessage(msg);

				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	private void getMyBalance() {
		// Code 10011 returns the balance. Its reply is parsed into map and handled as message 1,
		// or as message 0 when empty or unreadable.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The fields are the same as in the hotline request, and only the transaction code
				// differs.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("userid", userid);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude", longitude);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String soapRequestData = RequestData.getBase64ZipXml(
							MyUtils.getIMET(WalletActivity.this), TransCode.FIND_WALLET, "1",
							account, InputData);
					String result = CustomerHttpClient.sendPost(soapRequestData);
					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						msg.what = 0;
						mHandler.sendMessage(msg);
					} else {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						String response = element.getText();
						// The balance reply is also parsed with QueryPhone, and message 1 reads
						// its "balance" entry.
						map = parseJsonUtils.QueryPhone(response);
						msg.what = 1;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pd.dismiss();
				Toast.makeText(WalletActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pd.dismiss();
				// On success, "0" is shown as "0.00" directly. Any other value is parsed as a
				// double and formatted with at least one integer digit, exactly two decimals and
				// no grouping, so "1234.5" becomes "1234.50". The raw string, not the formatted
				// one, is what gets saved.
				if (map.containsKey("0")) {
					balance = map.get("balance");
					if ("0".equals(balance)) {
						moneyTextView.setText("0.00");
					} else {
						DecimalFormat df = new DecimalFormat("###########0.00");
						String temp = df.format(Double.valueOf(balance));
						moneyTextView.setText(temp);
					}
					editor.putString("balance", balance);
					editor.commit();
				} else {
					// On failure the server's text under "-1" is shown, and the stored balance is
					// left unchanged.
					Toast.makeText(WalletActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				pd.dismiss();
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(WalletActivity.this);
				} else {
					Toast.makeText(WalletActivity.this, map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles only the back arrow and the history row, and the history screen is started with
	 * request code 222.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_wallet_leftarrow:
				WalletActivity.this.finish();
				break;
			case R.id.wallet_coupons_history:
				startActivityForResult(new Intent(WalletActivity.this,
						WalletHistory.class), 222);
				break;
			default:
				break;
			}
		}
	};
}

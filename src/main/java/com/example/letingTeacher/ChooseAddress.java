/*
 * Shows a pinyin-sorted, letter-indexed list of regions read from the local address table, and
 * downloads every region from the server first when that table is empty. onCreate opens the
 * database and wires the views, then either calls showList at once or starts DownloadAddress. The
 * download's worker thread posts 0 or 1 to mHandler, so the list is built on the main thread.
 * Subclasses change only getLayoutId, getBackId, queryRegions and onRegionClick. A tapped province
 * opens ChangeCityActivity with request 111, and its 111 result is forwarded unchanged to this
 * screen's own caller.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CONFIG;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.LocalDB;
import com.example.letingTeacher.util.MyDatabaseHelper;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.TransCode;
import com.example.letingTeacher.util.parseJsonUtils;
import com.silent.adapter.SortAdapter;
import com.silent.handle.CharacterParser;
import com.silent.handle.PinyinComparator;
import com.silent.handle.SideBar;
import com.silent.model.ProviceModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择省份（按拼音排序，带字母索引）。本地 address 表为空时先从服务器下载地区。
 * 点击省份 -> ChangeCityActivity(111)，其结果 111 原样返回 MainActivity。
 * ChangedstActivity 继承本类，只换布局、查询条件和点击动作。
 * Message codes: 0 empty or unreadable server reply, 1 regions saved, list them.
 */
public class ChooseAddress extends Activity {
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	/**
	 * Opened in onCreate and closed in onDestroy; every query and the empty-table check go through
	 * it.
	 */
	private SQLiteDatabase db;
	/**
	 * Created only by DownloadAddress, so only the download path shows and dismisses it.
	 */
	private ProgressDialog pd;

	/**
	 * Runs on the main thread. Both cases dismiss the progress dialog, which exists here because
	 * only DownloadAddress sends these messages.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pd.dismiss();
				Toast.makeText(ChooseAddress.this, "服务器好像不给力，请稍等",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pd.dismiss();
				showList();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		// Read-only access is enough here, because the download writes its rows through LocalDB
		// rather than through this handle.
		db = new MyDatabaseHelper(this, LocalDB.DB_NAME, LocalDB.VERSION).getReadableDatabase();
		initViews();
		// Any row at all counts as loaded, so this screen never downloads again once the table
		// holds something.
		if (DatabaseUtils.queryNumEntries(db, "address") > 0) {
			showList();
		} else {
			DownloadAddress();
		}
	}

	/**
	 * Hook for subclasses. The layout must contain the sidebar, dialog text and list ids that
	 * initViews looks up, plus the back image named by getBackId.
	 */
	protected int getLayoutId() {
		return R.layout.chooseaddress;
	}

	protected int getBackId() {
		return R.id.changeaddress_back;
	}

	/**
	 * 要列出的地区：省份
	 */
	protected List<ProviceModel> queryRegions() {
		// Level type "1" marks provinces.
		return query("leveltype = ?", new String[] { "1" });
	}

	/**
	 * 点击省份：选城市
	 */
	protected void onRegionClick(ProviceModel model) {
		// Request code 111 is matched in onActivityResult. The name goes along as "provice" so the
		// later screens can hand it back.
		startActivityForResult(new Intent(ChooseAddress.this, ChangeCityActivity.class)
				.putExtra("parentid", model.getId()).putExtra("provice", model.getName()), 111);
	}

	private void initViews() {
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		ImageView backImageView = (ImageView) findViewById(getBackId());
		sideBar.setTextView(dialog);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Touches that come before showList has built the adapter are ignored.
				if (adapter == null) {
					return;
				}
				// -1 means no row has that letter, so the list stays where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}
		});
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks can only arrive after setAdapter, so adapter is set here; the subclass
				// hook decides what a tap does.
				onRegionClick((ProviceModel) adapter.getItem(position));
			}
		});
	}

	/**
	 * Builds the list from queryRegions and tags each model with its first pinyin letter, so
	 * PinyinComparator and the sidebar can group it.
	 */
	private void showList() {
		List<ProviceModel> list = queryRegions();
		CharacterParser characterParser = CharacterParser.getInstance();
		for (ProviceModel model : list) {
			String selling = characterParser.getSelling(model.getName());
			// Example: if getSelling gives "beijing" the letter is "B"; an empty result gives "#".
			String letter = TextUtils.isEmpty(selling) ? "#" : selling.substring(0, 1).toUpperCase();
			// Anything outside A to Z after upper-casing, such as a digit, falls into "#".
			model.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
		}
		// 根据a-z进行排序
		Collections.sort(list, new PinyinComparator());
		adapter = new SortAdapter(this, list);
		sortListView.setAdapter(adapter);
	}

	/**
	 * 查询本地 address 表的 name、id（取值用参数传入）
	 */
	protected List<ProviceModel> query(String selection, String[] selectionArgs) {
		List<ProviceModel> list = new ArrayList<ProviceModel>();
		// Values are bound through selectionArgs. The column order name, id matches getString(0)
		// and getString(1).
		Cursor cursor = db.query("address", new String[] { "name", "id" }, selection,
				selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			ProviceModel model = new ProviceModel();
			model.setName(cursor.getString(0));
			model.setId(cursor.getString(1));
			list.add(model);
		}
		// No match returns an empty list, which shows an empty list view.
		cursor.close();
		return list;
	}

	/**
	 * 从服务器下载全部地区并存入本地数据库，之后列出
	 */
	private void DownloadAddress() {
		pd = new ProgressDialog(ChooseAddress.this);
		pd.setMessage("正在获取信息…");
		// The user can dismiss the dialog, but the download thread keeps running and still posts
		// its message.
		pd.setCancelable(true);
		pd.show();
		SharedPreferences preferences = getSharedPreferences(CONFIG.LOCAL_USERS, MODE_PRIVATE);
		// A missing preference reads as null, and JSONObject.put with a null value leaves that key
		// out of the request.
		final String userid = preferences.getString(CONFIG.USERID, null);
		final String accout = preferences.getString(CONFIG.ACCOUNT, null);
		final String latitude = preferences.getString(CONFIG.LATITUDE, null);
		final String longitude = preferences.getString(CONFIG.LONGITUDE, null);
		final String location = preferences.getString(CONFIG.LOCATION, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("userid", userid);
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(ChooseAddress.this),
							TransCode.ADDRESS_LIST, "1", accout, InputData);
					String result = CustomerHttpClient.sendPost(param);
					Message msg = new Message();
					List<ProviceModel> regions = null;
					// An empty reply leaves regions null and becomes message 0.
					if (!TextUtils.isEmpty(result)) {
						MsgUnit info = new MsgUnit(result);
						Element element = info.getOutputDataNode();
						// Only the list under key "0" is used. If the parsed map has no such key,
						// regions stays null and the table is not touched.
						regions = parseJsonUtils.getAddressName(element.getText()).get("0");
					}
					if (regions == null) {
						msg.what = 0;
					} else {
						// Rows are written before message 1 is sent, so showList on the main
						// thread finds them.
						LocalDB.getInstance(getApplicationContext()).saveAddress(regions);
						msg.what = 1;
					}
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed choice from ChangeCityActivity closes this screen; backing out of it
		// leaves the province list open.
		if (requestCode == 111 && resultCode == 111) {
			// Copies the three extras into a fresh intent for this screen's caller.
			setResult(111, new Intent().putExtra("provice", data.getStringExtra("provice"))
					.putExtra("city", data.getStringExtra("city"))
					.putExtra("dst", data.getStringExtra("dst")));
			finish();
		}
	}
}

/*
 * Lists the level-2 rows of the local "address" table whose parentid equals the "parentid" intent
 * extra, sorted by the first letter of each name's pinyin spelling, with a side bar that jumps to
 * a letter. Tapping an entry opens ChangedstActivity for request 111, and a result 111 from it is
 * passed up unchanged before this screen closes. A long press on a button posts a help request on
 * a worker thread. The reply is parsed into the shared map field, and mHandler reads it on the
 * main thread. The database is opened in onCreate and closed in onDestroy.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.LocalDB;
import com.example.letingTeacher.util.MyDatabaseHelper;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.util.TransCode;
import com.silent.adapter.SortAdapter;
import com.silent.handle.CharacterParser;
import com.silent.handle.PinyinComparator;
import com.silent.handle.SideBar;
import com.silent.model.ProviceModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCityActivity extends Activity {
	private LocalDB localDB;
	private Context context = this;
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private CharacterParser characterParser;
	private List<ProviceModel> SourceDateList;
	private PinyinComparator pinyinComparator;
	private SQLiteDatabase db;
	private MyDatabaseHelper helper;
	private SharedPreferences preferences;
	private String userid,accout,latitude,longitude,location;
	private ProgressDialog pd;
	private ImageView backImageView;
	private Button btn;
	private Map<String, String> map;
	private String parentid;
	/**
	 * Built while the activity is constructed, so it handles messages on the main thread. Message
	 * 3 means the worker has already replaced map: a "0" key opens the help dialog, and otherwise
	 * the text under "-1" is toasted. Message 0 covers an empty reply or an IOException.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				pd.dismiss();
				if (map.containsKey("0")) {
					MyUtils.HelpDialog(ChangeCityActivity.this);
				} else {
					Toast.makeText(ChangeCityActivity.this,
							map.get("-1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case 0:
				Toast.makeText(ChangeCityActivity.this, "服务器好像不给力，请稍等",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_city);
		// Any key missing from "localusers" yields null, and JSONObject.put with a null value
		// drops that key from the request.
		preferences = getSharedPreferences("localusers", Context.MODE_PRIVATE);
		userid = preferences.getString("userid", null);
		accout = preferences.getString("account", null);
		latitude = preferences.getString("latitude", null);
		longitude = preferences.getString("longitude", null);
		location = preferences.getString("location", null);
		Intent intent = getIntent();
		// Must be read before initViews, because QueryProvice filters on it.
		parentid = intent.getStringExtra("parentid");
		localDB = LocalDB.getInstance(this);
		helper = new MyDatabaseHelper(this, LocalDB.DB_NAME, LocalDB.VERSION);
		// The database has to be open before initViews runs the query; it stays open until
		// onDestroy.
		db = helper.getReadableDatabase();
		initViews();
	}

	/**
	 * Copies each name and id into a new model and adds a sort letter: the upper-cased first
	 * character of the pinyin spelling if it is A to Z, otherwise "#". For example, a spelling
	 * starting with "b" gets "B".
	 */
	private List<ProviceModel> filledData(List<ProviceModel> data) {
		List<ProviceModel> mSortList = new ArrayList<ProviceModel>();

		for (int i = 0; i < data.size(); i++) {
			ProviceModel sortModel = new ProviceModel();
			sortModel.setName(data.get(i).getName());
			String sortString = characterParser.getSelling(data.get(i).getName())
					.substring(0, 1).toUpperCase();
			String id = data.get(i).getId();
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			sortModel.setId(id);
			mSortList.add(sortModel);
		}
		return mSortList;
	}

	private void initViews() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		backImageView = (ImageView) findViewById(R.id.changecity_back);
		sideBar.setTextView(dialog);
		backImageView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btn = (Button) findViewById(R.id.longclick_btn);
		btn.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View arg0) {
				pd = new ProgressDialog(ChangeCityActivity.this);
				pd.setMessage("正在获取信息…");
				pd.setCancelable(true);
				pd.show();
				CallForHelp();
				return true;
			}
		});
		// getPositionForSection returns -1 when no entry has that letter, and then the list does
		// not scroll.
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1)
				{
					sortListView.setSelection(position);
				}
			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {		
				// The chosen row's id becomes the next screen's parentid and its name becomes
				// "city". "provice" is forwarded from this activity's own intent. Request code 111
				// is what onActivityResult matches.
				startActivityForResult(new Intent(ChangeCityActivity.this, ChangedstActivity.class).putExtra("parentid", 
						((ProviceModel)adapter.getItem(position)).getId()).putExtra("city", ((ProviceModel)adapter.getItem(position)).getName()).
						putExtra("provice", getIntent().getStringExtra("provice")),111);
			}
		});

		// The list is sorted before the adapter is built, so adapter positions follow letter order
		// for the side bar lookup.
		SourceDateList = filledData(QueryProvice());
		// 根据a-z进行排序源数据
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(context, SourceDateList);
		sortListView.setAdapter(adapter);
	}
	private List<ProviceModel> QueryProvice(){
		List<ProviceModel> list = new ArrayList<ProviceModel>();
		// The column list "name,id" puts name at index 0 and id at index 1. Concatenating with ""
		// turns a missing extra into the text "null".
		Cursor cursor = db.query("address",new String[]{"name,id"},
				"parentid= ? and leveltype = 2", new String[]{parentid+""}, null,null, null);
			
		while(cursor.moveToNext()){
			ProviceModel proviceModel = new ProviceModel();
			String name = cursor.getString(0);
			String id = cursor.getString(1);
			proviceModel.setName(name);
			proviceModel.setId(id);
			list.add(proviceModel);
		}
		cursor.close();
		return list;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must be 111. A back press on the child screen returns RESULT_CANCELED, which
		// leaves this screen open.
		if(requestCode == 111 && resultCode == 111){
			// Relays the three extras from the child screen to this activity's caller.
			setResult(111,new Intent(ChangeCityActivity.this, ChooseAddress.class).
					putExtra("provice", data.getStringExtra("provice")).putExtra("city", data.getStringExtra("city")).
					putExtra("dst", data.getStringExtra("dst")));
			finish();
			
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}
	/**
	 * Network I/O runs on a new thread because Android rejects it on the main thread. The JSON is
	 * wrapped by RequestData together with the MyUtils.getIMET value, the trans code, "1" and the
	 * account, then posted. The output node text is parsed with QueryPhone.
	 */
	public void CallForHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("longitude",longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("userid", userid);
					jsonObject.put("location", location);
				} catch (JSONException e) {
					e.printStackTrace();

				}
				String InputData = jsonObject.toString();
				try {
					String param = RequestData.getBase64ZipXml(MyUtils.getIMET(ChangeCityActivity.this), TransCode.MESSAGE_TO_MANAGER, "1", accout,
											InputData);// /调用数据封装类来封装额数据
					String result = CustomerHttpClient.sendPost(param);

					Message msg = new Message();
					if (TextUtils.isEmpty(result)) {
						pd.dismiss();
						msg.what = 0;
						mHandler.sendMessage(msg);
						return;
					}
					// 解析返回数据
					MsgUnit info = new MsgUnit(result);
					Element element = info.getOutputDataNode();
					String response = element.getText();
					// Assigned before the message is posted, so the handler reads this reply's
					// map.
					map = parseJsonUtils.QueryPhone(response);
					msg.what = 3;
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					pd.dismiss();
					mHandler.sendEmptyMessage(0);
				}

			}
		}).start();// 开启新线程；
	}
}

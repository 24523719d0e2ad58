/*
 * Builds the side menu. On each resume it shows the saved account and fetches the head picture on
 * a worker thread, which hands the bitmap to mHandler through the bm field for rounding and
 * display. A tap on the header or a menu row opens the matching screen, except the main row, which
 * only closes the drawer.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.letingTeacher.util.CONFIG;
import com.example.letingTeacher.util.MyUtils;

/**
 * 侧滑菜单（activity_main 中 id 为 navigation_drawer）：头像和账号，以及各页面入口。
 * Message code: 2 head picture fetched (bm may be null).
 */
public class NavigationDrawerFragment extends Fragment {
	private ImageView headImageView;
	private TextView telTextView;
	/**
	 * Written by the fetch thread before message 2 is sent, and read by mHandler; a failed fetch
	 * leaves it null.
	 */
	private Bitmap bm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		headImageView = (ImageView) view.findViewById(R.id.userhead);
		telTextView = (TextView) view.findViewById(R.id.usertel);
		view.findViewById(R.id.ll_leftmenu_headlayout).setOnClickListener(onClickListener);
		view.findViewById(R.id.ll_leftmenu_main).setOnClickListener(onClickListener);
		view.findViewById(R.id.ll_leftmenu_historybill).setOnClickListener(onClickListener);
		view.findViewById(R.id.ll_leftmenu_timetable).setOnClickListener(onClickListener);
		view.findViewById(R.id.ll_leftmenu_wallet).setOnClickListener(onClickListener);
		view.findViewById(R.id.ll_leftmenu_aboutus).setOnClickListener(onClickListener);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 每次回到页面都重新读取，修改过的头像也能显示
		SharedPreferences preferences = getActivity().getSharedPreferences(CONFIG.LOCAL_USERS,
				Activity.MODE_PRIVATE);
		telTextView.setText(preferences.getString(CONFIG.ACCOUNT, ""));
		// The picture address is the saved base URL followed by the saved file name; a missing
		// part reads as an empty string.
		final String picture = preferences.getString(CONFIG.URL, "")
				+ preferences.getString(CONFIG.HEAD_PICTURE, "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				bm = MyUtils.getInternetPicture(picture);
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// The fetch can finish after the fragment is detached, and getResources and
			// getActivity need it to be attached.
			if (msg.what == 2 && isAdded()) {
				if (bm == null) {
					// Falls back to the bundled headpicture drawable when nothing was fetched.
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.headpicture);
				}
				headImageView.setBackgroundDrawable(new BitmapDrawable(MyUtils.toRoundBitmap(
						getActivity(), bm)));
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_leftmenu_headlayout:
				startActivity(new Intent(getActivity(), UserSetActivity.class));
				break;
			case R.id.ll_leftmenu_main:
				// The user is already on the main screen, so this only closes the drawer through
				// MainActivity's static layout field.
				MainActivity.mDrawerLayout.closeDrawers();
				break;
			case R.id.ll_leftmenu_historybill:
				startActivity(new Intent(getActivity(), BillActivity.class));
				break;
			case R.id.ll_leftmenu_timetable:
				startActivity(new Intent(getActivity(), TimetableActivity.class));
				break;
			case R.id.ll_leftmenu_wallet:
				startActivity(new Intent(getActivity(), WalletActivity.class));
				break;
			case R.id.ll_leftmenu_aboutus:
				startActivity(new Intent(getActivity(), AboutUsActivity.class));
				break;
			default:
				break;
			}
		}
	};
}

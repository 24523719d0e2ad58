/*
 * Full-screen image viewer. onCreate shows a progress dialog, reads the "url" and "picture"
 * extras, makes the ImageView a square as wide as the display, then downloads the joined address
 * on a worker thread. The thread posts message 1, and the handler shows the bitmap if there is one
 * and dismisses the dialog. Tapping the back text or the surrounding layout closes the screen.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.letingTeacher.util.MyUtils;

/**
 * 
 *	 点击小图查看大图
 */
public class LargeActivity extends Activity {
	
	private TextView back;
	private ImageView imageView;
	private LinearLayout layout;
	private String url,picString;
	/**
	 * Set by the download thread and read by mHandler only after message 1 has been posted.
	 */
	private Bitmap bm;
	private ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.largeimage);
		pd=new ProgressDialog(this);
    	pd.setMessage("正在加载图片…");
		pd.setCancelable(true);
		pd.show();
		url = getIntent().getStringExtra("url");
		picString = getIntent().getStringExtra("picture");
		Init();
		getImg();
	}

	private void Init() {
		layout = (LinearLayout)findViewById(R.id.largeimage_imglayout);
		back = (TextView)findViewById(R.id.largeimage_back);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Width is used for both sides, so a display 720 px wide gives a 720×720 image area.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,width);
		imageView = (ImageView)findViewById(R.id.image);
		imageView.setLayoutParams(params);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	private void getImg(){
		  new Thread(new Runnable() {
	             
	            public void run() {
	                 
	                // The two extras are joined as they are; a null extra becomes the text "null"
	                // in the address, by Java string concatenation.
	                bm = MyUtils.getInternetPicture(url+picString);
	                
	                Message msg=new Message();
	    			msg.what=1;
	    			mHandler.sendMessage(msg);
	            }
	        }).start();
	}
	
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// 显示大图
				if (bm != null) {
					imageView.setImageBitmap(bm);
				}

				pd.dismiss();
				break;

			default:
				break;
			}

		}
	};
}

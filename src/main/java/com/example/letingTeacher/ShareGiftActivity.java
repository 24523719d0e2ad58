/*
 * Shows the saved share code and, on a tap, fetches share content from the server and opens the
 * Umeng share panel for five platforms. Account, share code and user id are read from the
 * "localusers" preferences in onCreate. A tap shows a progress dialog and runs getSharedContent on
 * a worker thread. mHandler then chains the steps on the main thread, while worker threads write
 * the reply map and bitmap before posting each message.
 */
package com.example.letingTeacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.letingTeacher.base64.MsgUnit;
import com.example.letingTeacher.util.CustomerHttpClient;
import com.example.letingTeacher.util.MyUtils;
import com.example.letingTeacher.util.RequestData;
import com.example.letingTeacher.util.parseJsonUtils;
import com.example.letingTeacher.util.TransCode;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.IOException;
import java.util.Map;

import org.jdom2.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享有礼界面
 */
public class ShareGiftActivity extends Activity {
    private String account;
    private String code;//分享码
    private String userid;
    private ImageView backImageView;
    private TextView shareTextView;//分享按钮
    /**
     * Parsed share reply; key "0" marks success and "-1" carries the error text.
     */
    private Map<String, String> map;
    private String url;
    /**
     * Image address taken from the reply; getMyBitmap downloads it into bm.
     */
    private String picture;
    private String description;
    private ProgressDialog pd;
    private Bitmap bm;
    private TextView codeTextView;
    private SharedPreferences preferences;//SP

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_gift);
        preferences = ShareGiftActivity.this.getSharedPreferences("localusers", MODE_PRIVATE);
        account = preferences.getString("account", "");//手机号
        code = preferences.getString("code", "");//分享码
        userid = preferences.getString("userid", "");//id
        init();
    }

    private void init() {
        backImageView = (ImageView) findViewById(R.id.share_gift_back);//返回
        codeTextView = (TextView) findViewById(R.id.share_gift_code);//分享码显示
        codeTextView.setText(code);
        shareTextView = (TextView) findViewById(R.id.share_gift_to_other);//分享按钮
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareGiftActivity.this.finish();
            }
        });
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new dialog and sends a new request, so repeated taps start
                // parallel requests.
                pd = new ProgressDialog(ShareGiftActivity.this);
                pd.setMessage("正在获取信息…");
                pd.setCancelable(true);
                pd.show();
                getSharedContent();
            }
        });
    }

    /**
     * Sends the user id to service code "10066". The chain runs: parsed reply, what 1, image
     * download, what 2, share panel. An empty or unreadable reply posts what 0.
     */
    private void getSharedContent() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userid", userid);//id
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String InputData = jsonObject.toString();//获取inputData数据
                try {
                    // The request is wrapped with the device id, the SHARE code, "1" and the saved
                    // account number.
                    String param = RequestData.getBase64ZipXml(MyUtils.getIMET(ShareGiftActivity.this),TransCode.SHARE, "1", account, InputData);
                    String result = CustomerHttpClient.sendPost(param);//返回的json
                    Message msg = new Message();
                    // An empty reply posts what 0 without parsing, which dismisses the dialog and
                    // shows the server toast.
                    if (TextUtils.isEmpty(result)) {
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                    else {
                        MsgUnit info = new MsgUnit(result);
                        Element element = info.getOutputDataNode();//outputData
                        String response = element.getText();//data
                        // The reply's outputData text is the JSON that parseJsonUtils turns into
                        // the map read in case 1.
                        map = parseJsonUtils.getShareContent(response);
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException from sending or unwrapping takes the same path as an empty
                    // reply.
                    mHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pd.dismiss();
                    Toast.makeText(ShareGiftActivity.this, "服务器好像不给力，请稍等", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    pd.dismiss();
                    // The share text, link and image address are copied out here, and only a
                    // success reply starts the image download.
                    if (map.containsKey("0")) {
                        url = map.get("url");//分享URL
                        picture = map.get("picture");//内容图片地址
                        description = map.get("description");//内容
                        getMyBitmap();
                    } else {
                        Toast.makeText(ShareGiftActivity.this, map.get("-1"),Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Posted by getMyBitmap once bm has been written, so the panel is built with the
                // downloaded image.
                case 2:
                    shared();
                    break;
                default:
                    break;
            }
        }
    };

    private void shared() {
        // These five platforms appear in the panel in this order.
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SINA,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
        };
        // The text, link and image come from the fields set in case 1 and by getMyBitmap.
        new ShareAction(this).setDisplayList(displaylist)
                .withText(description)
                .withMedia(new UMImage(this, bm))
                .withTargetUrl(url)
                .setListenerList(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA platform) {
                        // Each callback shows the platform name followed by the outcome.
                        Toast.makeText(ShareGiftActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, Throwable t) {
                        Toast.makeText(ShareGiftActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        Toast.makeText(ShareGiftActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
                    }
                }).open();
    }

    /**
     * Downloads the picture off the main thread and posts what 2 whatever the download returns, so
     * the panel opens even when bm is null.
     */
    private void getMyBitmap() {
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
}

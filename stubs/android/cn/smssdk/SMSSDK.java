package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the SMS verification SDK (cn.smssdk). No SMS is sent: the code "reaches the
 * phone" as a log line (tag SMSSDK, e.g. "SMS to 13800000000: 验证码 1234"). Results reach the
 * registered handlers on a worker thread about 200 ms after the call returns, in call order.
 */
public class SMSSDK {
	public static final int EVENT_GET_VERIFICATION_CODE = 1;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 2;
	public static final int RESULT_COMPLETE = 10;
	public static final int RESULT_ERROR = 11;

	private static final String TAG = "SMSSDK";
	private static final long DELAY = 200;

	private static Context context;
	private static String appKey;
	private static String appSecret;
	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> lastCodes = new ConcurrentHashMap<String, String>();
	private static final Random random = new Random();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SMSSDK");
			t.setDaemon(true);
			return t;
		}
	});

	public static void initSDK(Context ctx, String key, String secret) {
		context = ctx;
		appKey = key;
		appSecret = secret;
	}

	public static void registerEventHandler(EventHandler handler) {
		if (handler != null) {
			handlers.add(handler);
		}
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	/** Sends a new random 4-digit code to phone (see the class comment). */
	public static void getVerificationCode(String country, String phone) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		lastCodes.put(key(country, phone), code);
		Log.i(TAG, "SMS to " + phone + ": 验证码 " + code);
		report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	/** Complete when code is the last one sent to phone, else an error with a Throwable. */
	public static void submitVerificationCode(String country, String phone, String code) {
		String sent = lastCodes.get(key(country, phone));
		if (sent != null && sent.equals(code)) {
			report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
		} else {
			report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("验证码错误"));
		}
	}

	private static String key(String country, String phone) {
		return country + "-" + phone;
	}

	/** Delivered in call order on one worker thread, each DELAY ms after the previous. */
	private static void report(final int event, final int result, final Object data) {
		worker.execute(new Runnable() {
			public void run() {
				try {
					Thread.sleep(DELAY);
				} catch (InterruptedException e) {
					return;
				}
				for (EventHandler h : handlers) {
					h.afterEvent(event, result, data);
				}
			}
		});
	}
}

package cn.smssdk;

/**
 * Stand-in for the SMS verification SDK's (cn.smssdk) result callback; see SMSSDK.
 */
public class EventHandler {
	/** Called on a worker thread with an SMSSDK event, result and data. */
	public void afterEvent(int event, int result, Object data) {
	}
}

/*
 * Exercises the long-press help button. A press shows a progress dialog and sends the user's id
 * and account to the server, which records the request. The reply then replaces the progress with
 * a confirmation dialog. When the server is down, or answers with a web page on any of five
 * screens, the progress closes and the server toast appears.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HelpTest extends AppTestCase {

	@Test
	public void longPressOnWalletHelpShowsHelpDialogOrServerToast() throws Exception {
		MainActivity main = login();
		click(main, R.id.ll_leftmenu_wallet);
		WalletActivity wallet = next(main, WalletActivity.class);
		TextView money = wallet.findViewById(R.id.wallet_money);
		// Waits for the wallet's own loading dialog to close, so the next latest dialog is the
		// help progress.
		waitFor("balance", () -> money.getText().length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		wallet.findViewById(R.id.longclick_btn).performLongClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Polls until the latest dialog is the one-button confirmation.
		waitFor("help dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.onebtn_dialog_text) != null);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertFalse(progress.isShowing());
		assertEquals("已通知平台，工作人员会尽快与您联系",
				((TextView) help.findViewById(R.id.onebtn_dialog_text)).getText().toString());
		// The server logs each request, and one press must add exactly one.
		JSONArray asked = server.state.getJSONArray("helpRequests");
		assertEquals(1, asked.length());
		assertEquals("1", asked.getJSONObject(0).getString("userid"));
		assertEquals("13800000000", asked.getJSONObject(0).getString("account"));

		// Stopped after the first request, so the second press fails to connect.
		server.stop();
		wallet.findViewById(R.id.longclick_btn).performLongClick();
		waitForToast("服务器好像不给力，请稍等");
		// The latest dialog is now the second progress, which must close on failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anUnreadableHelpReplyClosesTheProgressWithTheServerToast() throws Exception {
		MainActivity main = login();
		// All five screens are opened while replies are still normal, so each can load before
		// garbling starts.
		click(main, R.id.ll_leftmenu_historybill);
		BillActivity bill = next(main, BillActivity.class);
		click(main, R.id.ll_leftmenu_wallet);
		WalletActivity wallet = next(main, WalletActivity.class);
		click(wallet, R.id.wallet_coupons_history);
		WalletHistory history = next(wallet, WalletHistory.class);
		click(main, R.id.ll_leftmenu_aboutus);
		AboutUsActivity about = next(main, AboutUsActivity.class);
		click(about, R.id.aboutus_function);
		FunctionActivity function = next(about, FunctionActivity.class);
		// From here every request, the help requests included, gets the web page.
		garbleReplies();
		for (Activity screen : new Activity[] { main, bill, history, about, function }) {
			// Clears earlier toasts so that the previous screen's toast cannot satisfy the wait.
			ShadowToast.reset();
			screen.findViewById(R.id.longclick_btn).performLongClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			waitFor("server toast on " + screen.getLocalClassName(), () -> !progress.isShowing()
					&& "服务器好像不给力，请稍等".equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}

/*
 * Goes from settings to the share-gift screen, which shows the invite code, and opens the share
 * panel with the share button. Picking its first entry must start Android's chooser around an
 * ACTION_SEND text holding the invite and the link. The share listener must then show a success
 * toast.
 */
package com.example.letingTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTestCase {

	@Test
	public void shareGiftShowsCodeAndSharesThroughPanel() throws Exception {
		UserSetActivity set = openSettings(login());
		click(set, R.id.user_set_share);
		ShareGiftActivity gift = next(set, ShareGiftActivity.class);
		assertEquals("LT8888", ((TextView) gift.findViewById(R.id.share_gift_code)).getText().toString());
		click(gift, R.id.share_gift_to_other);
		waitFor("share panel", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "分享到".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		// The panel lists the five platforms that the share screen sets.
		assertEquals(5, shadowOf(panel).getItems().length);
		shadowOf(panel).clickOnItem(0);
		Intent chooser = shadowOf(gift).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text is the invite followed by the target link, which carries the same code.
		assertTrue(text, text.startsWith("邀请好友加入乐听老师") && text.endsWith("http://share.leting.example/invite?code=LT8888"));
		// The toast names the platform of item 0.
		assertEquals("WEIXIN 分享成功啦", ShadowToast.getTextOfLatestToast());
	}
}

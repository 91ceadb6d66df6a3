/*
 * Opens the Viewer for the Harbour hit. It checks that Play starts a VIEW of the direct link and
 * that Send starts a chooser titled "Send mail..." around a SEND with the link as text.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ViewerTest extends AppTest {
	/**
	 * Song 3's direct link, as the server's song page gives it.
	 */
	static final String LINK = "http://mp3.sogou.com/files/song3.mp3";

	@Test
	public void playViewsTheLink() {
		openHit("harbour", 0).findViewById(R.id.button_play).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(LINK, play.getDataString());
	}

	@Test
	public void sendOffersTheLinkAsText() {
		openHit("harbour", 0).findViewById(R.id.button_send).performClick();
		// Send goes through a chooser, so the SEND intent is read from its EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}

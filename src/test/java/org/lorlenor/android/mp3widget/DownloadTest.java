/*
 * Each test goes through AppTest.download, which searches for "morning light", taps the first hit
 * and presses Download. It then watches what the app does with the file. The tests cover the queue
 * row and its progress bar while the file arrives, and the notification, ID3 tag, media scan and
 * Library entry once it is done. They also check that a missing file or a cancel leaves no file in
 * Music and an empty queue.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.MediaProvider;

public class DownloadTest extends AppTest {
	/**
	 * This is the file name the app saves song 1 under: artist, album and title with spaces
	 * dropped, joined by '-'.
	 */
	static final String MORNING_LIGHT = "AnnaBerg-NorthernRoads-MorningLight.mp3";

	@Test
	public void downloadIsQueuedAndShowsItsProgress() {
		download("morning light", 0);
		assertEquals("Added to the download queue", ShadowToast.getTextOfLatestToast());
		// Tab 1 is Downloads, since the tabs run Search, Downloads, Library.
		assertEquals(1, currentTab());

		ListView queue = runningDownload();
		// The 39-character name is cut to its first 27 characters plus "...".
		assertEquals(MORNING_LIGHT.substring(0, 27) + "...", row(queue, 0).get(0));
		assertTrue(row(queue, 0).get(1).matches("\\d+%"));
		ProgressBar bar = queue.getAdapter().getView(0, null, queue).findViewById(R.id.queue_progress);
		// The bar's maximum is the whole file: 1150 frames of 417 bytes, 479,550 bytes, the
		// Content-Length the server sends for song 1.
		assertEquals(1150 * 417, bar.getMax());
		assertTrue(bar.getProgress() > 0);
	}

	@Test
	public void finishedFileIsTaggedNotifiedScannedAndInTheLibrary() throws Exception {
		download("morning light", 0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// At 8 KiB every 125 ms the file takes about 59 chunks, some 7.4 s, so 20 s leaves room.
		assertTrue(Phone.runUntil(() -> shadowOf(notifications).size() == 1, 20000));
		Notification finished = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Download Finished", finished.tickerText.toString());
		Intent open = shadowOf(finished.contentIntent).getSavedIntent();
		assertEquals("file:///sdcard/Music/" + MORNING_LIGHT, open.getData().toString());
		assertEquals("audio/*", open.getType());

		File file = new File(MUSIC, MORNING_LIGHT);
		// The scanner's path shows up in MediaProvider.scanned once the app has asked for a scan.
		assertTrue(Phone.runUntil(() -> MediaProvider.scanned.contains(file.getPath()), 3000));
		ID3v2 tag = new Mp3File(file).getId3v2Tag();
		assertEquals("3.0", tag.getVersion());
		assertEquals("Morning Light", tag.getTitle());
		assertEquals("Anna Berg", tag.getArtist());
		assertEquals("Northern Roads", tag.getAlbum());
		assertTrue(names(list(R.id.library)).contains(MORNING_LIGHT));
	}

	@Test
	public void missingFileFailsAndLeavesNoPart() {
		// Without song1.mp3 the server answers 404 for the file while search still lists the hit.
		phone.search.files.remove("song1.mp3");
		download("morning light", 0);
		assertTrue(Phone.runUntil(() -> ShadowToast.showedToast("Error downloading " + MORNING_LIGHT + " ...not found?"), 7000));
		assertFalse(new File(MUSIC, MORNING_LIGHT).exists());
		assertEquals(0, list(R.id.queue).getCount());
	}

	@Test
	public void cancelStopsTheDownloadAndDeletesThePart() {
		download("morning light", 0);
		ListView queue = runningDownload();
		// While running, the partly written file already sits in Music under its final name.
		assertTrue(new File(MUSIC, MORNING_LIGHT).exists());

		assertEquals("Download Options", longPress(queue, 0, "Cancel Download"));
		assertEquals("Cancelling. Please wait a sec...", ShadowToast.getTextOfLatestToast());
		// The part is gone within half a second; the queue row may take longer, hence the separate
		// wait below.
		Phone.run(500);
		assertFalse(new File(MUSIC, MORNING_LIGHT).exists());
		assertTrue(Phone.runUntil(() -> queue.getCount() == 0, 7000));
	}
}

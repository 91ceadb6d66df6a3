/*
 * Calls Downloader.download on the test thread with a Listener that records every callback. A full
 * run must leave the whole file in /sdcard/Music under the link's file name and report progress on
 * the way. A cancel returned from progress, or a file the server no longer has, must end in
 * failed() and false with no file.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class DownloaderTest extends AppTest {
	static final String LINK = "http://mp3.sogou.com/files/song2.mp3";
	/**
	 * Song 2 is 1200 frames of 417 bytes, so 500,400 bytes.
	 */
	static final int SIZE = 1200 * 417;

	static class Listener implements Downloader.LoadReady {
		boolean cancel, failed;
		String completed;
		int reports, read, length;

		public void complete(String filename) {
			completed = filename;
		}

		public boolean progress(int totalread, int contentlength) {
			reports++;
			read = totalread;
			length = contentlength;
			// Returning true from progress asks the download to stop.
			return cancel;
		}

		public void failed() {
			failed = true;
		}
	}

	@Test
	public void savesTheFileIntoMusicAndReportsProgress() {
		Listener listener = new Listener();
		assertTrue(Downloader.download(LINK, listener));
		assertEquals("/sdcard/Music/song2.mp3", listener.completed);
		assertEquals(SIZE, new File(listener.completed).length());
		assertTrue(listener.reports > 0);
		assertEquals(SIZE, listener.length);
		// The last report comes before the final bytes, so it is below the full size.
		assertTrue(listener.read > 0 && listener.read < SIZE);
		assertFalse(listener.failed);
	}

	@Test
	public void cancelFromProgressOrAMissingFileFails() {
		Listener cancelling = new Listener();
		cancelling.cancel = true;
		assertFalse(Downloader.download(LINK, cancelling));
		// The download stops at the first true from progress, so exactly one report is made.
		assertEquals(1, cancelling.reports);
		assertTrue(cancelling.failed);
		assertNull(cancelling.completed);
		assertFalse(new File(MUSIC, "song2.mp3").exists());

		// Taking the file away makes the server answer 404 for the link.
		phone.search.files.remove("song2.mp3");
		Listener missing = new Listener();
		assertFalse(Downloader.download(LINK, missing));
		assertTrue(missing.failed);
		assertNull(missing.completed);
	}
}

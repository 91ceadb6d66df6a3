/*
 * Drives the download service straight through its binder interface, with no UI involved. Three
 * inserts go in, two of them with the same target name in the same folder. The update string must
 * then hold only the first and the third. Once one file has bytes on disk, cancelAll must mark
 * every entry aborted and leave the folder empty.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlenor.android.lib.managers.DownloadItem;
import org.lorlenor.android.lib.managers.DownloadManagerInterface;

import standin.SearchService;

public class DownloadManagerTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void secondInsertIsIgnoredAndCancelAllStopsEveryDownload() throws Exception {
		DownloadManagerInterface service = phone.service;
		// A temporary folder lets the test check at the end that cancelling left no file behind.
		String dir = folder.getRoot().getPath() + "/";
		String first = SearchService.HOST + "/files/song1.mp3", second = SearchService.HOST + "/files/song2.mp3";
		service.insert(first, dir, "a.mp3", "audio");
		service.insert(second, dir, "a.mp3", "audio");
		service.insert(second, dir, "b.mp3", "audio");
		String update = service.getUpdateString();
		// Each accepted download is one record ending "||": link, folder, name, a one-digit
		// status, a count and a possibly negative number, joined by '#'. The missing
		// "second#…#a.mp3" record shows that a repeated name is dropped even when its link
		// differs.
		assertTrue(update, update.matches("\\Q" + first + "#" + dir + "#a.mp3#\\E\\d#\\d+#-?\\d+\\|\\|"
				+ "\\Q" + second + "#" + dir + "#b.mp3#\\E\\d#\\d+#-?\\d+\\|\\|"));

		// Waiting for bytes in b.mp3 makes sure a download is really running when cancelAll is
		// called.
		assertTrue(Phone.runUntil(() -> new File(dir, "b.mp3").length() > 0, 3000));
		service.cancelAll();
		assertTrue(Phone.runUntil(() -> aborted(service), 7000));
		assertEquals(0, folder.getRoot().list().length);
	}

	private static boolean aborted(DownloadManagerInterface service) {
		try {
			// Two records with the aborted status split into three pieces. So the count is 3 only
			// when both entries are aborted.
			return service.getUpdateString().split("#" + DownloadItem.STATUS_ABORTED + "#").length == 3;
		} catch (RemoteException e) {
			// BooleanSupplier can't throw RemoteException, so it is rethrown unchecked.
			throw new AssertionError(e);
		}
	}
}

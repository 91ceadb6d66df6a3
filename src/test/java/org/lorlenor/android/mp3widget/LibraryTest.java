/*
 * Checks the Library tab. It lists plain files in Music but neither folders nor a file still being
 * downloaded. Tapping a row offers a chooser to play the file as audio, and the context menu's
 * Delete File removes the file, rereads the list and toasts.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTest {
	@Test
	public void listsFilesButNotFoldersOrRunningDownloadsAndPlaysATappedFile() throws Exception {
		new File(MUSIC, "Song.mp3").createNewFile();
		new File(MUSIC, "Folder").mkdir();
		download("harbour", 0);
		// The Harbour download is now writing its file into Music, which the list must still leave
		// out.
		runningDownload();
		// A pause and resume come before the list is read, so that it reflects the files made
		// above.
		phone.controller.pause().resume();

		ListView library = list(R.id.library);
		List<String> names = names(library);
		assertTrue(names.contains("Song.mp3"));
		assertFalse(names.contains("Folder"));
		assertFalse(names.contains("TheLanterns-Tides-HarbourSong.mp3"));

		shadowOf(library).performItemClick(names.indexOf("Song.mp3"));
		// The tap starts a chooser whose inner intent views the file as audio.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals("Chose Media Player", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file:///sdcard/Music/Song.mp3", view.getDataString());
		assertEquals("audio/*", view.getType());
	}

	@Test
	public void deleteFileRemovesItAndRereadsTheList() throws Exception {
		File song = new File(MUSIC, "Song.mp3");
		song.createNewFile();
		// The file was made after the activity started, so the same pause and resume come before
		// the long-press.
		phone.controller.pause().resume();
		ListView library = list(R.id.library);

		// longPress returns the context menu's title and picks Delete File from it.
		assertEquals("Library Options", longPress(library, names(library).indexOf("Song.mp3"), "Delete File"));
		assertFalse(song.exists());
		assertFalse(names(library).contains("Song.mp3"));
		assertEquals("File deleted!", ShadowToast.getTextOfLatestToast());
	}
}

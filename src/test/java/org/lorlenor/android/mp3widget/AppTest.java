package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as AppStart does, acts as its user, and removes what a test wrote to /sdcard/Music. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File MUSIC = new File("/sdcard/Music/");
	Phone phone;
	mp3widget app;
	private Set<String> before;

	@Before
	public void start() throws Exception {
		MUSIC.mkdirs();
		before = new HashSet<String>(Arrays.asList(MUSIC.list()));
		phone = new Phone();
		app = phone.activity;
	}

	@After
	public void cleanUp() throws Exception {
		phone.service.cancelAll();
		Phone.run(400);
		for (String name : MUSIC.list()) {
			if (!before.contains(name)) new File(MUSIC, name).delete();
		}
	}

	/** Searches, taps the hit at this row and waits for the Viewer. */
	Viewer openHit(String query, int row) {
		phone.search(query);
		ListView results = app.findViewById(R.id.list);
		assertTrue(Phone.runUntil(() -> results.getCount() > row, 5000));
		shadowOf(results).performItemClick(row);
		assertEquals("Loading Info", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(Phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof Viewer, 5000));
		return (Viewer) ShadowDialog.getLatestDialog();
	}

	/** Opens a hit and presses Download. */
	void download(String query, int row) {
		openHit(query, row).findViewById(R.id.button_download).performClick();
	}

	/** Waits until the Downloads tab shows one download that has made progress. */
	ListView runningDownload() {
		ListView queue = list(R.id.queue);
		assertTrue(Phone.runUntil(() -> queue.getCount() == 1 && !row(queue, 0).get(1).equals("0%"), 12000));
		return queue;
	}

	ListView list(int id) {
		return app.findViewById(id);
	}

	int currentTab() {
		return ((TabHost) app.findViewById(R.id.tabhost)).getCurrentTab();
	}

	List<String> row(ListView list, int position) {
		return Phone.texts(list.getAdapter().getView(position, null, list));
	}

	List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) names.add(row(list, i).get(0));
		return names;
	}

	/** Long-presses a row and picks an entry of the context menu; returns the menu's title. */
	CharSequence longPress(ListView list, int position, String choice) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence title = shadowOf(dialog).getTitle();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getAdapter().getItem(i).toString().equals(choice)) shadowOf(dialog).clickOnItem(i);
		}
		Phone.run(50);
		return title;
	}
}

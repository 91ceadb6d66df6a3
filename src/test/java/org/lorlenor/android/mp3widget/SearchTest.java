/*
 * Runs searches against the local server through the UI. It checks the result rows, Enter in the
 * query box, the toasts for an empty query and a query with no match, and the Viewer with a hit's
 * direct link. It also covers a second search that must touch the list only on the UI thread, and
 * a hit whose page has no link, which must leave "Loading Info" up without crashing any thread.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SearchService;

public class SearchTest extends AppTest {
	@Test
	public void searchButtonShowsOneRowAHit() {
		phone.search("morning");
		// The "Searching" dialog is up as soon as Search is pressed, before the looper runs.
		assertEquals("Searching", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		ListView results = list(R.id.list);
		assertTrue(Phone.runUntil(() -> results.getCount() == 2, 5000));
		// A row holds title, "artist | album | format" and size. Song 1 is 479,550 bytes, 0.457
		// MiB, printed with one decimal as "0.5M".
		assertEquals(Arrays.asList("Morning Light", "Anna Berg | Northern Roads | mp3", "0.5M"), row(results, 0));
		assertEquals("Blue Morning", row(results, 1).get(0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void enterInTheQueryBoxSearches() {
		TextView query = app.findViewById(R.id.query);
		query.setText("lanterns");
		// Both the key-down and the key-up for Enter are sent, as a keyboard would.
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ListView results = list(R.id.list);
		assertTrue(Phone.runUntil(() -> results.getCount() == 1, 5000));
		// The extra wait checks that the count stays at one and no second set of rows arrives.
		Phone.run(300);
		assertEquals(1, results.getCount());
		assertEquals("Harbour Song", row(results, 0).get(0));
	}

	@Test
	public void emptyQueryAsksForOneAndNoHitSaysSo() {
		// Reset so that the null below shows the empty query opened no dialog at all.
		ShadowDialog.reset();
		phone.search("");
		assertEquals("Please enter a query first!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		phone.search("no such song");
		// The server sends an empty table for a query that matches nothing.
		assertTrue(Phone.runUntil(() -> "Nothing found!".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, list(R.id.list).getCount());
	}

	@Test
	public void tappingAHitShowsItsDirectLink() {
		Viewer viewer = openHit("harbour", 0);
		assertTrue(viewer.isShowing());
		assertEquals("What do you want to do?", shadowOf(viewer).getTitle());
		// The Viewer shows the direct link taken from song 3's page.
		assertEquals("http://mp3.sogou.com/files/song3.mp3", ((TextView) viewer.findViewById(R.id.urlview)).getText().toString());
	}

	@Test
	public void anotherSearchChangesTheShownRowsOnlyOnTheUiThread() throws Exception {
		phone.search("morning");
		ListView results = list(R.id.list);
		assertTrue(Phone.runUntil(() -> results.getCount() == 2, 5000));
		// The second search starts while the first one's rows are still shown.
		phone.search("harbour");
		Thread.sleep(1000); // the search runs while the main looper waits
		results.layout(0, 0, 479, 799); // throws if the rows changed without the list being told
		assertTrue(Phone.runUntil(() -> results.getCount() == 1, 5000));
		assertEquals("Harbour Song", row(results, 0).get(0));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aHitWhosePageHasNoLinkLeavesLoadingInfoUpAndTheAppRunning() {
		// Exceptions from any thread are collected by a default handler. The handler is put back
		// in finally so that later tests keep the usual one.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			phone.search("harbour");
			ListView results = list(R.id.list);
			assertTrue(Phone.runUntil(() -> results.getCount() == 1, 5000));
			// a hit whose page the service doesn't have
			((Map<String, String>) results.getAdapter().getItem(0)).put("url", SearchService.HOST + "/down.so?gid=9&globalId=G7009");
			// Tapping the changed hit asks for a page the server answers with 404.
			shadowOf(results).performItemClick(0);
			Phone.run(1000);
			assertEquals(List.of(), crashes);
			// With no link found, the "Loading Info" dialog stays up.
			assertEquals("Loading Info", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}

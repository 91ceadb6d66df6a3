/*
 * Checks what the activity does at start. It sets up three tabs with their icons, opens on Search,
 * toasts a prompt, starts the DownloadManager service and binds it once. It also checks that an
 * update broadcast that arrives before any service connection leaves the download queue empty.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlenor.android.lib.managers.DownloadManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void opensThreeTabsAndStartsAndBindsTheService() throws Exception {
		Phone phone = new Phone();
		Application app = RuntimeEnvironment.getApplication();

		TabHost tabs = phone.activity.findViewById(R.id.tabhost);
		String[] tags = { "Search", "Downloads", "Library" };
		// The icons are in the same order as the tags above.
		int[] icons = { android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_save, android.R.drawable.ic_menu_slideshow };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec tab = shadowOf(tabs).getSpecByTag(tags[i]);
			assertEquals(icons[i], shadowOf(shadowOf(tab).getIndicatorIcon()).getCreatedFromResId());
		}
		assertEquals("Search", tabs.getCurrentTabTag());
		assertEquals("Enter your Query below", ShadowToast.getTextOfLatestToast());
		// The service is started as well as bound, and the one bound connection is the activity's.
		assertEquals(DownloadManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void anUpdateBeforeTheServiceIsConnectedLeavesTheDownloadsAlone() {
		Application app = RuntimeEnvironment.getApplication();
		// Marking the service unbindable makes bindService fail, so the activity never gets a
		// connection.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadManager.class));
		mp3widget activity = Robolectric.buildActivity(mp3widget.class).setup().get();
		// The update broadcast now comes while no service is connected.
		app.sendBroadcast(new Intent(DownloadManager.BROADCAST_ACTION));
		// Idling the main looper delivers the broadcast to the activity's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// The queue must stay empty, and the test must get here without an exception.
		assertEquals(0, ((ListView) activity.findViewById(R.id.queue)).getCount());
	}
}

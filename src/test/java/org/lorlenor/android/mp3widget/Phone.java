package org.lorlenor.android.mp3widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.lorlenor.android.lib.managers.DownloadManager;
import org.lorlenor.android.lib.managers.DownloadManagerInterface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MediaProvider;
import standin.SearchService;

/**
 * Plays the phone's part for the app under Robolectric, and no more: starts the search-service
 * stand-in, registers the media stand-in, creates the DownloadManager service and hands its binder to
 * the activity's bindService, builds and resumes mp3widget, and runs the main looper in real time.
 */
public class Phone {
	public final SearchService search;
	public final DownloadManagerInterface service;
	public final ActivityController<mp3widget> controller;
	public final mp3widget activity;
	private int toastsSeen;

	public Phone() throws IOException {
		search = SearchService.start();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager manager = Robolectric.buildService(DownloadManager.class).create().get();
		IBinder binder = manager.onBind(new Intent(app, DownloadManager.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadManager.class), binder);
		service = DownloadManagerInterface.Stub.asInterface(binder);
		controller = Robolectric.buildActivity(mp3widget.class).setup();
		activity = controller.get();
		run(100);
	}

	/** Types the query into the search box and presses Search, as a user would. */
	public void search(String query) {
		((TextView) activity.findViewById(R.id.query)).setText(query);
		activity.findViewById(R.id.button_search).performClick();
	}

	/** Runs the main looper for about this long, its clock keeping pace with the real one. */
	public static void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Runs the main looper in real time until the condition holds or the time is up; says which. */
	public static boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() >= end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/** What the screen shows: the tab, the query box, the dialog, the newest toast and the rows. */
	public String screen() {
		TabHost tabs = activity.findViewById(R.id.tabhost);
		StringBuilder s = new StringBuilder("---- mp3widget, tab ").append(tabs.getCurrentTabTag()).append('\n');
		s.append("query: [").append(((TextView) activity.findViewById(R.id.query)).getText()).append("] [Search]\n");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			s.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		ListView list = (ListView) tabs.getCurrentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append("  ").append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return s.toString();
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}

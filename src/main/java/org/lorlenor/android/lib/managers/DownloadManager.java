/*
 * Bound service that keeps a list of DownloadItem objects and polls them every five seconds while
 * any remain. Clients add or cancel downloads through the binder. Each poll rebuilds a shared
 * status string and sends a bare broadcast so that clients fetch the string through
 * getUpdateString. It then drops items that have left the loading state and posts a notification
 * for finished ones. The poll reschedules itself only while the list is non-empty, and addItem
 * restarts it.
 */
package org.lorlenor.android.lib.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public class DownloadManager extends Service {

	public static final String BROADCAST_ACTION = "org.lorlenor.android.lib.manager.DownloadManager.updateEvent";

	private Intent broadcast;
	private ArrayList<DownloadItem> downloadItems;
	private boolean updater_working;
	private String broadcastData;
	private NotificationManager mManager;

	/**
	 * One-shot five second delay; the poll runs on a new thread and calls updater_start again to
	 * chain the next delay.
	 */
	private CountDownTimer updater = new CountDownTimer(5000, 5000) {
		public void onTick(long millisUntilFinished) { }
		public void onFinish() {
			updater_working = false;
			new Thread() {
				public void run() {
					broadcastUpdate();
				}
			}.start();
		}
	};

	private final DownloadManagerInterface.Stub binder = new DownloadManagerInterface.Stub() {
		public void insert(String uri, String dir, String file_name, String type) throws RemoteException {
			addItem(uri, dir, file_name, type);
		}
		public void remove(String dir, String file_name) throws RemoteException {
			removeItem(dir, file_name);
		}

		public String getUpdateString() throws RemoteException {
			synchronized (DownloadManager.this) {
				return broadcastData;
			}
		}
		public void cancelAll() throws RemoteException {
			removeAll();
		}
	};

	/**
	 * The flag keeps a second call from restarting a pending timer; with an empty list, polling
	 * stops until addItem runs again.
	 */
	private void updater_start() {
		if ( !updater_working && downloadItems.size()>0 ) {
			updater_working = true;
			updater.start();
		}
	}


	private synchronized void broadcastUpdate() {
		broadcastData = "";
		ArrayList<DownloadItem> itemsToDelete = new ArrayList<DownloadItem>();
		for (DownloadItem i:downloadItems) {
			// Each record is uri#dir#name#status#progress#size ending in ||, for example
			// u#/sd/#a.bin#1#2048#4096|| for one running item.
			broadcastData += i.getUri()	+ "#" + i.getDirectory() + "#" + i.getName() + "#"
				+ i.getStatus() + "#" + i.getProgress() + "#" + i.getSize() + "||";
			// Any status above STATUS_LOADING, STATUS_STOPPING included, removes the item after
			// this pass, while status 0 keeps it.
			if ( i.getStatus() > DownloadItem.STATUS_LOADING ) itemsToDelete.add(i);
		}
		// The intent carries no extras; receivers call getUpdateString, which waits on this same
		// lock until the string is rebuilt.
		sendBroadcast(broadcast);
		for (DownloadItem i:itemsToDelete) {
			if ( i.getStatus() == DownloadItem.STATUS_FINISHED ) notify(i);
			downloadItems.remove(i);
		}

		updater_start();
	}

	private void notify(DownloadItem item) {
		// prepare intent which is triggered if the
		// notification is selected
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(android.content.Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://"+item.getDirectory()+item.getName()),item.getType());
		Notification notification = new Notification(android.R.drawable.ic_menu_slideshow, "Download Finished", java.lang.System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity( getBaseContext(), 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo( this, "Finished Downloading", item.getName(), pendingNotificationIntent);
		// The fixed id 0 makes each finished download replace the previous notification.
		mManager.notify( 0, notification);
	}
 	
	private synchronized void addItem(String uri, String dir, String file_name, String type) {
		// Duplicates match on directory and file name only, so the same path with another URI is
		// ignored while the old item is listed.
		if ( !isAlreadyDownloading(dir, file_name) ) {
			downloadItems.add(new DownloadItem(uri, dir, file_name, type));
			broadcastUpdate();
		}
	}
	private synchronized void removeItem(String dir, String file_name) {
		for (DownloadItem i:downloadItems) {
			if ( i.getDirectory().equals(dir) && i.getName().equals(file_name) ) {
				// Only flags the item; it leaves the list on a later poll once its status changes.
				i.stopDownload();
			}
		}
	}
	private synchronized void removeAll() {
		for (DownloadItem i:downloadItems) {
			i.stopDownload();
		}
	}
	private boolean isAlreadyDownloading(String dir, String file_name) {
		for (DownloadItem i:downloadItems) {
			if ( i.getDirectory().equals(dir) && i.getName().equals(file_name) ) return true;
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public  void onCreate() {
		super.onCreate();
		broadcast = new Intent(BROADCAST_ACTION);
		downloadItems= new ArrayList<DownloadItem>();
		updater_working = false;
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeAll();
	}
}

/*
 * Shows a dialog of actions for one search result: queue it in the download manager, open its URL
 * in a viewer app, or share the URL. The constructor derives the target file name before the
 * dialog is created, and the download button relies on that name.
 */
package org.lorlenor.android.mp3widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.lorlenor.android.lib.managers.DownloadManagerInterface;

public class Viewer extends Dialog {
	private DownloadManagerInterface downloader;
	private Context context;
	private mp3widget.MP3_Data mp3;
	private ArrayList<mp3widget.MP3_Data> mp3_queue;
	
	/**
	 * The context must be an Activity, because the download button and message cast it to one.
	 */
	public Viewer (Context context, DownloadManagerInterface downloader, mp3widget.MP3_Data mp3, ArrayList<mp3widget.MP3_Data> mp3_queue) {
		super(context);
		
		this.context = context;
		this.downloader = downloader;
		this.mp3_queue = mp3_queue;

		// build the file name from the mp3 metadata
		this.mp3 = mp3;
		// title, album and artist must be non-null. For example, artist "The Band", empty album
		// and title "Hi There!" give "TheBand-HiThere.mp3".
		this.mp3.filename = clean(this.mp3.title) + ".mp3";
		if (!this.mp3.album.equals("")) this.mp3.filename = clean(this.mp3.album) + "-" + this.mp3.filename;
		if (!this.mp3.artist.equals("")) this.mp3.filename = clean(this.mp3.artist) + "-" + this.mp3.filename;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);
		
	    // set title
	    setTitle("What do you want to do?");

		((TextView) findViewById(R.id.urlview)).setText(mp3.url);

		Button button_download = (Button) findViewById(R.id.button_download);
		button_download.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	try {
					// If insert throws, the queue and tab stay unchanged and only the error toast
					// appears.
					downloader.insert(mp3.url, "/sdcard/Music/", mp3.filename, "audio/*");
					mp3_queue.add(mp3);
					Toast.makeText(context, "Added to the download queue", Toast.LENGTH_LONG).show();
					
					TabHost tabs=(TabHost)((Activity)context).findViewById(R.id.tabhost);
					// Switches the host activity's tab host to its second tab.
					tabs.setCurrentTab(1);
					dismiss();
				} catch (RemoteException e) {
					Toast.makeText(context, "Ooops...Could not start the download!", Toast.LENGTH_LONG).show();
				}
		    }
		});
		
		Button button_play = (Button) findViewById(R.id.button_play);
		button_play.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Intent i = new Intent();
				// NEW_TASK is needed because startActivity may be called from a context that is
				// not an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    i.setAction(android.content.Intent.ACTION_VIEW);
			    i.setData(Uri.parse(mp3.url));
			    context.startActivity(i);
				dismiss();
		    }
		});
		
		Button button_send = (Button) findViewById(R.id.button_send);
		button_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			      emailIntent.setType("plain/text");
			      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mp3.url);

			      context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});
	}
	
	/**
	 * Safe to call from any thread, because the toast is posted to the activity's UI thread.
	 */
	public void message(final String msg) {
		((Activity)context).runOnUiThread(new Runnable() {
           public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
           }
       });
	}
	
	private String clean (String s) {
		// Whitespace becomes "-" first, but the punctuation pass then removes those hyphens too,
		// so "a b!" becomes "ab".
		return s.replaceAll("\\p{Space}", "-").replaceAll("\\p{Punct}", "");
	}
}

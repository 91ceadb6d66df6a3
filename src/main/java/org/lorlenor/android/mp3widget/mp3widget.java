/*
 * An Activity with three tabs for searching, downloading and browsing MP3 files. A search runs
 * mp3list on a worker thread and fills the result list on the UI thread. Tapping a result fetches
 * its page for a direct link and opens a Viewer with the bound DownloadManager service and the
 * pending list. Broadcasts from that service trigger a parse of its update string into the
 * Downloads tab and a rescan of /sdcard/Music into the Library tab. A finished download gets ID3
 * tags from its matching pending entry and is passed to the media scanner. The lists that back the
 * adapters, the progress dialog and current_mp3 are shared between the UI thread and worker
 * threads.
 */
package org.lorlenor.android.mp3widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.blinkenlights.jid3.ID3Exception;
import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.MediaFile;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;
import org.lorlenor.android.lib.managers.DownloadItem;
import org.lorlenor.android.lib.managers.DownloadManager;
import org.lorlenor.android.lib.managers.DownloadManagerInterface;

public class mp3widget extends Activity {
	
	/**
	 * getList and show_mp3 each replace this dialog, and listUpdater and showViewer dismiss
	 * whichever one is current at that moment.
	 */
	private ProgressDialog pd;
	/**
	 * Set to this in onCreate, so worker threads, listeners and toasts can reach the Activity.
	 */
	private Context context;

	private TextView searchBox;
	private InputMethodManager imm;
	
	private ListView downloadList;
	private ListView libraryList;
	private TabHost tabs;
	
	//Java Bean Instance of MP3 d
	public class MP3_Data {
		public String title;
		public String artist;
		public String album;
		public String url;
		/**
		 * setMediaInfo joins filename onto /sdcard/Music/ to find the file to tag, and type
		 * becomes the subtype of the audio/ MIME type given to the scanner.
		 */
		public String filename;
		public String type;
	}
	
	//List(s) of MP3s
	private ArrayList<MP3_Data> mp3s_pending = new ArrayList<MP3_Data>();
	/**
	 * Replaced on each result tap by show_mp3's worker thread and read by showViewer once that
	 * thread posts it to the UI thread.
	 */
	private MP3_Data current_mp3 = new MP3_Data();
	/**
	 * Backs searchAdapter, so it is only cleared and refilled on the UI thread, inside getList's
	 * posted Runnable.
	 */
	private List<Map<String, String>> mp3s_results = new ArrayList<Map<String, String>>();
	/**
	 * Backs DownloadQueueAdapter. Each row maps dir, title, progress and max to strings, and
	 * updateDownloads rebuilds the list on each refresh. isInDownloadList reads it to hide files
	 * still loading.
	 */
	private List<Map<String, String>> mp3s_downloading = new ArrayList<Map<String, String>>();
	/**
	 * Backs the Library list. Each map holds one key, filename, the bare name of a file in
	 * /sdcard/Music.
	 */
	private List<Map<String, String>> mp3s_library = new ArrayList<Map<String, String>>();
	
	//Interface and Service setup
	private DownloadManagerInterface download_manager = null;

	/**
	 * download_manager stays null until the bind completes and again after a disconnect.
	 * updateDownloads returns early in that state, and the cancel action catches the resulting
	 * exception.
	 */
	private ServiceConnection svcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			download_manager = DownloadManagerInterface.Stub.asInterface(binder);	
		}
		
		public void onServiceDisconnected(ComponentName className) {
			download_manager = null;	
		}
	};
	
	//Threads for sync/async functions
	private Thread listUpdater = new Thread() {
		// getList calls run() directly from a UI-thread Runnable, so this body runs on the UI
		// thread and no separate thread is ever started.
		public void run() {
			searchAdapter.notifyDataSetChanged();
			//Check for Zero Length Results -_-
			if(mp3s_results.size() == 0) {
				Toast.makeText(context, "Nothing found!", Toast.LENGTH_LONG).show();
			}
			//Remove Progress Bar Dialog
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	};
	
	/**
	 * Used only as a Runnable passed to runOnUiThread. It builds the Viewer from whatever
	 * current_mp3 and mp3s_pending hold at that moment, then dismisses pd.
	 */
	private Thread showViewer = new Thread() {
		public void run() {
			new Viewer(context, download_manager, current_mp3, mp3s_pending).show();
			pd.dismiss();
		}
	};
	
	//Adapters Used by List Views
	private SimpleAdapter searchAdapter;
	private DownloadQueueAdapter downloadAdapter;
	
	//Hack For ContextMenu
	protected static final int CONTEXTMENU_CANCEL = 999;
	/**
	 * Both lists route selections to onContextItemSelected, and these item ids tell it which list
	 * the chosen row belongs to.
	 */
	protected static final int CONTEXTMENU_DELETE = 998;
	
	//Message Receiver of Bound Service
	private BroadcastReceiver receiver = new BroadcastReceiver() {		
		// Refreshing goes through runOnUiThread because both methods change lists that back
		// adapters. The receiver only hears events while the Activity sits between onResume and
		// onPause.
		public void onReceive(Context context, Intent i) {
			runOnUiThread(new Runnable() {
				public void run() {
					updateDownloads();
					updateLibrary();
				}
			});
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Assign Context
        context = this;
        
        //Inflate UI
        setContentView(R.layout.main);
        
        //Initialize TabView
        tabs = (TabHost) findViewById(R.id.tabhost);
        // A TabHost found by id, outside a TabActivity, needs setup() before tabs can be added.
        tabs.setup();
        tabs.addTab(tabs.newTabSpec("Search").setContent(R.id.list).setIndicator("", getResources().
        			getDrawable(android.R.drawable.ic_menu_search)));
        tabs.addTab(tabs.newTabSpec("Downloads").setContent(R.id.queue).setIndicator("", getResources().
        			getDrawable(android.R.drawable.ic_menu_save)));
        tabs.addTab(tabs.newTabSpec("Library").setContent(R.id.library).setIndicator("", getResources().
    			getDrawable(android.R.drawable.ic_menu_slideshow)));
        tabs.setCurrentTab(0);
        
        //Initialize Keyboard hooks
        searchBox = (TextView) findViewById(R.id.query);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        // Returning false lets the view still handle the key after the search starts.
        searchBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					doSearch();
				}
				return false;
			}
		});
	    
        searchBox.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				searchBox.requestFocusFromTouch();
				return false;
			}
		});
        
        Button b = (Button) findViewById(R.id.button_search);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});
        
        //Find and Initialize the ListView w/ Results
        
        String[] from = new String[] { "title", "info", "size" };
	    ListView lv = (ListView) findViewById(R.id.list);
	    
	    // Only title, info and size are shown. The other keys in each map ride along so the click
	    // handler can read url, artist, album and type.
	    searchAdapter = new SimpleAdapter(context, mp3s_results, R.layout.item, from, new int[] {R.id.mp3title, R.id.mp3info, R.id.mp3size});
	    lv.setAdapter(searchAdapter);
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View v, int i, long id) {
				//Bad Programming right hur
				show_mp3(
						mp3s_results.get(i).get("url"), 
						mp3s_results.get(i).get("title"), 
						mp3s_results.get(i).get("artist"), 
						mp3s_results.get(i).get("album"),
						mp3s_results.get(i).get("type")
				);
			}
	    });
    
		//Start DownloadManager Service
		Intent i = new Intent(this, DownloadManager.class);
    	// Starting as well as binding keeps the service running after onDestroy unbinds, so
    	// downloads can continue.
    	startService(i);
    	bindService(i, svcConn, BIND_AUTO_CREATE);
    	
    	//Setting-up DownloadQueue
    	downloadAdapter = new DownloadQueueAdapter(this);
		downloadList = (ListView) findViewById(R.id.queue);
		downloadList.setAdapter(downloadAdapter);
		
		//ContextMenu Creation
		downloadList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			public void onCreateContextMenu(ContextMenu conMenu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				conMenu.setHeaderTitle("Download Options");
				// Registered on the list view, so a long press on a row yields
				// AdapterContextMenuInfo with that row's position.
				conMenu.add(0, CONTEXTMENU_CANCEL, 0, "Cancel Download");
			}
		});
		
		//Initializing Library
		String[] from_lib = new String[] { "filename" };
		int[] to = new int[] { R.id.library_name };
	    
		libraryList = (ListView) findViewById(R.id.library);
		libraryList.setAdapter(new SimpleAdapter(getApplicationContext(), mp3s_library, R.layout.iteml, from_lib, to));
		
		//Hook ContextMenu
		libraryList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			public void onCreateContextMenu(ContextMenu conMenu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				conMenu.setHeaderTitle("Library Options");
				conMenu.add(0, CONTEXTMENU_DELETE, 0, "Delete File");
			}
		});
		
		libraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View v, int i, long id) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				
				// Position i indexes mp3s_library, whose names come from the same folder used in
				// this URI.
				intent.setDataAndType(Uri.parse("file:///sdcard/Music/" + mp3s_library.get(i).get("filename")), "audio/*");
				context.startActivity(Intent.createChooser(intent, "Chose Media Player"));
			}
	    });
    	
		Toast.makeText(context, "Enter your Query below", Toast.LENGTH_LONG).show();
    }
    
    /**
     * info.position is the long-pressed row, and the item id picks the list it indexes:
     * mp3s_downloading for cancel, mp3s_library for delete.
     */
    public boolean onContextItemSelected(MenuItem aItem) {
	    boolean result = false;

	    //Extract Carriers
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
	    int id = info.position;

	    switch (aItem.getItemId()) {
	        case CONTEXTMENU_CANCEL:
	            try {
		            // The service identifies a download by its dir and title, taken from the row's
		            // map.
		            download_manager.remove(mp3s_downloading.get(id).get("dir"), mp3s_downloading.get(id).get("title"));
		            Toast.makeText(context, "Cancelling. Please wait a sec...", Toast.LENGTH_SHORT).show();
		            result = true;
	            } catch(Exception e) {
	            	e.printStackTrace();
	            	result = false;
	            }
	            break;
	        	
	        case CONTEXTMENU_DELETE:
	        	try {	        		
	        		// The result of delete() is not checked; updateLibrary rereads the folder, so
	        		// a file that survives stays listed.
	        		File f = new File("/sdcard/Music/" + mp3s_library.get(id).get("filename"));
		            f.delete();
		            updateLibrary();
		            Toast.makeText(context, "File deleted!", Toast.LENGTH_SHORT).show();
		            result = true;
	            } catch(Exception e) {
	            	e.printStackTrace();
	            	result = false;
	            }
	            break;
	    }
	    return result;
	}
    
    //Pausing / Resuming Service Thread to Update UI
    @Override
    public void onResume() {
        super.onResume();
        
        //Register MSG Reciver of Service
        registerReceiver(receiver, new IntentFilter("org.lorlenor.android.lib.manager.DownloadManager.updateEvent"));
    	
        searchAdapter.notifyDataSetChanged();
        // Rescans the folder on each resume, so files changed while the Activity was paused show
        // up.
        updateLibrary();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	//Unregister MSG Reciver of Service
    	unregisterReceiver(receiver);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    	
    	// Unbinding only; the service was also started, so it keeps running.
    	unbindService(svcConn);
    }
    
    //Helper Funcs and Classes
    private void doSearch() {
    	String q = searchBox.getText().toString();
		// An empty query only shows a toast and starts no search.
		if(q == null || q.equals("")) {
			Toast.makeText(context, "Please enter a query first!", Toast.LENGTH_LONG).show();
		} else {
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			getList(q);
		}
    }
    
    private void getList(final String query) {
    	// Cancelling only closes the dialog; the worker thread keeps running and still replaces
    	// the results when it ends.
    	pd = ProgressDialog.show(this, "Searching", "Please wait...", true, false);
    	pd.setCancelable(true);
    	pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
    	// Switches to the Search tab so the new results are visible.
    	tabs.setCurrentTab(0);
    	
    	new Thread() {
    		public void run() {
				// The new rows are built on this worker thread. The adapter's list is changed only
				// on the UI thread, just before listUpdater tells the adapter.
				final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
				mp3list list = new mp3list(query);
			    for(mp3list.Item i : list.items) {
			    	Map<String, String> map = new HashMap<String, String>();
			    	map.put("title", i.title);
			    	map.put("artist", i.artist);
			    	map.put("album", i.album);
			    	// For example, artist A, album B and type mp3 give the line "A | B | mp3".
			    	map.put("info", i.artist + " | " + i.album + " | " + i.type);
			    	map.put("size", i.size);
			    	map.put("url", i.url);
			    	map.put("type", i.type);
			    	
			    	results.add(map);
			    }
				runOnUiThread(new Runnable() {
					public void run() {
						mp3s_results.clear();
						mp3s_results.addAll(results);
						listUpdater.run();
					}
				});
    		}
    	}.start();
    }  
        
    private void show_mp3(final String url, final String title, final String artist, final String album, final String type) {
    	pd = ProgressDialog.show(context, "Loading Info", "Please wait...", true, false);
    	pd.setCancelable(true);
    	pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
    	
    	new Thread() {
    		public void run() {
    			// A fresh object is assigned before the page is fetched, so a previous selection's
    			// data is never reused.
    			current_mp3 = new MP3_Data();
    			// This fetches the result page and keeps the first capture group of the first
    			// match as the direct download link. If nothing matches, the thread ends here and
    			// the dialog stays up until it is cancelled.
    			ArrayList<String> links = RegexReader.readAll("<div class=\"dl\"><a href=\"(.+?)\"", Downloader.get(url), 1);
    			if(links == null || links.isEmpty()) return;
    			current_mp3.url = links.get(0);
    			current_mp3.title = title;
    			current_mp3.artist = artist;
    			current_mp3.album = album;
    			current_mp3.type = type;
    			((Activity) context).runOnUiThread(showViewer);
    		}
    	}.start();
    }
    
    /**
     * Shows showViewer on the UI thread once SourceDownloader reports ready; the answer string is
     * not read here.
     */
    private void show_mp3_old(final String url) {
    	pd = ProgressDialog.show(context, "Loading", "Please wait...", true, false);
    	new SourceDownloader(context, url, "document.getElementById('urln').getAttribute('href')", 
    			new SourceDownloader.ReadyListener() {
					public void ready(String answer) {						
						((Activity) context).runOnUiThread(showViewer);
					}
    	});
    }
    
    /**
     * The update string holds entries split by "||", each with "#"-separated fields: 0 url, 1 dir,
     * 2 title, 3 status, 4 progress, 5 max. For example, "u#d#a.mp3#s#40#160" yields one row with
     * progress 40 of 160 when s is STATUS_LOADING. Empty pieces are skipped, and a non-numeric
     * status throws NumberFormatException, which the RemoteException handler does not catch.
     */
    private void updateDownloads() {
    	// Until the service is connected there is no download list to read.
    	if(download_manager == null) return;
    	try {
			String updateString = download_manager.getUpdateString();
			
			// A null string leaves the current queue rows unchanged.
			if(updateString != null) {
				mp3s_downloading.clear();
		    	
		    	for(String d : updateString.split("\\|\\|")) {	
		    		if(!d.equals("")) {
				    	Map<String, String> map = new HashMap<String, String>();
				    	String[] data = d.split("#");
				    	
				    	int stat = Integer.parseInt(data[3]);
				    	
				    	// Only STATUS_LOADING (in progress) entries go into the queue list. The list was
				    	// cleared above, so finished or failed downloads drop out of the Downloads
				    	// tab on this refresh.
				    	if(stat == DownloadItem.STATUS_LOADING) {
					    	map.put("dir", data[1]);
					    	map.put("title", data[2]);
					    	map.put("progress", data[4]);
					    	map.put("max", data[5]);
					    	mp3s_downloading.add(map);
				    	}
				    	
				    	if(stat == DownloadItem.STATUS_ERROR) {
				    		Toast.makeText(context, "Error downloading " + data[2] + " ...not found?", Toast.LENGTH_LONG).show();
				    	}
				    	
				    	// STATUS_FINISHED means the download finished. Field 0 is the url, which
				    	// setMediaInfo uses to find the pending entry whose tags get written.
				    	if(stat == DownloadItem.STATUS_FINISHED) {
				    		setMediaInfo(data[0]);
				    	}
		    		}
		    	}
		    	//Notifier
		    	((DownloadQueueAdapter) downloadList.getAdapter()).notifyDataSetChanged();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(context, "DownloadManager crashed for some reason...", Toast.LENGTH_LONG).show();
		}
		
    }
    
    /**
     * mkdirs creates the music folder if it is missing. list() gives null when the path can't be
     * read, and then the old library rows stay. The adapter is notified either way.
     */
    private void updateLibrary() {
    	File f = new File("/sdcard/Music/");
    	f.mkdirs();
    	
    	if(f != null && f.list() != null) {
    		mp3s_library.clear();
            for(String s : f.list()) {
            	// A name that matches a title still in the download queue is hidden, so partly
            	// written files stay out of the library.
            	if(!isInDownloadList(s)) {
            		if(!new File("/sdcard/Music/" + s).isDirectory()) {
            			Map<String, String> map = new HashMap<String, String>();
    			    	map.put("filename", s);
    			    	mp3s_library.add(map);
            		}
            	}
            }
    	}
    	((SimpleAdapter) libraryList.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Compares the queue row's title with a bare file name, so this only matches when the
     * service's title is the file name.
     */
    private boolean isInDownloadList(String name) {
		for(Map<String, String> map : mp3s_downloading) {
			if(map.get("title").equals(name)) {
				return true;
			}
		}
    	return false;
    }
    
    /**
     * Finds the pending entry by url. If several entries share it, the last one wins. With no
     * match nothing is tagged or scanned.
     */
    private void setMediaInfo(String url) {
    	//url to filename
    	MP3_Data current = null;
    	for(MP3_Data i : mp3s_pending) {
    		if(i.url.equals(url)) {
    			current = i;
    		}
    	}
    	if(current != null) {
    		File f = new File("/sdcard/Music/" + current.filename);
    		MediaFile oMediaFile = new MP3File(f);
    		try {
				ID3V2_3_0Tag oID3V2_3Tag = new ID3V2_3_0Tag();
				oID3V2_3Tag.setAlbum(current.album);
				oID3V2_3Tag.setArtist(current.artist);
				oID3V2_3Tag.setTitle(current.title);
				
				oMediaFile.setID3Tag(oID3V2_3Tag);
				// sync() writes the new ID3v2.3 tag into the file. An ID3Exception is only
				// printed, and the scan below still runs.
				oMediaFile.sync();
			} catch (ID3Exception e) {
				e.printStackTrace();
			}
			//now scan for android
			new MediaScannerNotifier(this.context, "/sdcard/Music/" + current.filename, "audio/" + current.type);
    	}
    }
    
    /**
     * Backed by the same mp3s_downloading list, so updateDownloads only needs notifyDataSetChanged
     * after rebuilding it.
     */
    class DownloadQueueAdapter extends ArrayAdapter {
	    Activity context;
	    
	    public DownloadQueueAdapter(Activity context) {
	        super(context, R.layout.itemq, mp3s_downloading);
	        this.context = context;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	int progress = Integer.parseInt(mp3s_downloading.get(position).get("progress"));
	    	int max = Integer.parseInt(mp3s_downloading.get(position).get("max"));
	    	String file_name = mp3s_downloading.get(position).get("title");
	    	// Names longer than 30 characters are cut to 27 plus "...", for example 35 characters
	    	// become 30.
	    	if(file_name.length() > 30) {
	    		file_name = file_name.substring(0, 27) + "...";
	    	}
	    	
	    	// A new row is inflated on each call, and convertView is not reused.
	    	View row = context.getLayoutInflater().inflate(R.layout.itemq, null);
	    	
	    	TextView name = (TextView) row.findViewById(R.id.queue_name);
	    	name.setText(file_name);
	    	
	    	ProgressBar pr = (ProgressBar) row.findViewById(R.id.queue_progress);
	    	pr.setMax(max);
	    	pr.setProgress(progress);
	    	
	    	TextView info = (TextView) row.findViewById(R.id.queue_info);
	    	// The ratio is formatted as a percent: progress 40 of max 160 gives 0.25, shown as
	    	// "25%". A max of 0 shows 0%.
	    	info.setText(NumberFormat.getPercentInstance().format(max > 0 ? (double) progress / max : 0));
	    	
	    	return(row);
	    }
	}
    
    /**
     * Connects to the media scanner on construction, scans the one path when connected and
     * disconnects after the scan completes.
     */
    private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private Context mContext;
        private MediaScannerConnection mConnection;
        private String mPath;
        private String mMimeType;

        public MediaScannerNotifier(Context context, String path, String mimeType) {
            mContext = context;
            mPath = path;
            mMimeType = mimeType;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        public void onScanCompleted(String path, Uri uri) {
            mConnection.disconnect();
        }
    }
}

/*
 * Downloads one URL to a file on a background thread that the constructor starts, and exposes
 * status, byte progress and size through getters that other threads poll. The thread sets
 * STATUS_LOADING and streams the HTTP GET body in 1 KB chunks to dir+file_name. It ends in
 * STATUS_FINISHED, STATUS_ERROR or STATUS_ABORTED, and deletes the partial file in the last two
 * cases. Stopping is cooperative: stopDownload only sets STATUS_STOPPING, which the copy loop
 * checks.
 */
package org.lorlenor.android.lib.managers;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadItem {
	
	/**
	 * Every code after STATUS_LOADING is larger than it, and status stays 0 until the thread
	 * begins running.
	 */
	public static final int STATUS_LOADING = 1;
	public static final int STATUS_FINISHED = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_STOPPING = 4;
	public static final int STATUS_ABORTED = 5;
	
	private String uri;
	private String dir;
	private String file_name;
	private String type;
	private int status = 0;
	private int progress;
	private int total;
	
	private Thread loader = new Thread() {
		public void run() {
			FileOutputStream f = null;
			HttpURLConnection c = null;
			try {
				
				Log.d("DOWNLOAD", "Download started..." + dir+file_name);

				status = STATUS_LOADING;
				progress = 0;
				total = 0;
				
				URL uri_url = new URL(uri);
				
				c = (HttpURLConnection) uri_url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
   
				(new File(dir)).mkdirs();
				f = new FileOutputStream(new File(dir+file_name));

				InputStream in = c.getInputStream();

				// This is -1 when the server sends no length, so getSize can report -1 while
				// progress keeps growing.
				total = c.getContentLength();
				
				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ((len1 = in.read(buffer)) > 0) {
					// Checked only after a read returns data, so a stop takes effect at the next
					// chunk rather than during a blocked read.
					if ( status == STATUS_STOPPING ) {
						status = STATUS_ABORTED;
						f.close();
						delete_file();
						return;
					}
					f.write(buffer,0, len1);
					progress += len1;
				}
				f.close();
				
				status = STATUS_FINISHED;
				Log.d("DOWNLOAD", "Download finished...");
			}
			catch (Exception e) {
				e.printStackTrace();
				delete_file();
				Log.d("DOWNLOAD", "Download error...");
				status = STATUS_ERROR;
			}
			finally {
				try { if (f != null) f.close(); } catch (Exception e) { }
				if (c != null) c.disconnect();
			}
		}
	};

	/**
	 * Paths are joined by plain concatenation, so dir must end with a separator; the download
	 * starts before the constructor returns.
	 */
	public DownloadItem(String uri, String dir, String file_name, String type) {
		this.uri=uri;
		this.dir=dir;
		this.file_name=file_name;
		this.type=type;
		loader.start();
	}
	
	public int getStatus() {
		return status;
	}
	public String getName() {
		return file_name;
	}
	public String getDirectory() {
		return dir;
	}
	public String getUri() {
		return uri;
	}
	public String getType() {
		return type;
	}
	public int getProgress() {
		return progress;
	}
	public int getSize() {
		return total;
	}
	public void stopDownload() {
		status = STATUS_STOPPING;
	}

	private void delete_file() {
		try {
			(new File(dir+file_name)).delete();
		}
		catch(Exception e) {
			
		}
	}
}

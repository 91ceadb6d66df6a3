/*
 * Downloads web content over HTTP in two ways: get returns a whole response body as a string, and
 * download streams a file into /sdcard/Music/ while reporting progress. The LoadReady callback
 * drives download: progress is polled while bytes arrive, and its result can cancel the transfer.
 * Every path through download ends in exactly one call to either complete or failed.
 */
package org.lorlenor.android.mp3widget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {
	public static final String get (String url) {
		// Fetch the page body; on failure the error text is returned instead
		HttpClient httpclient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    String response;
		try {
			// BasicResponseHandler also throws for non-2xx statuses, so those come back as
			// exception text too.
			response = httpclient.execute(new HttpGet(url), responseHandler);
		} catch (Throwable t) {
			response = t.toString(); 
		}
	    return response;
	}
	
	/**
	 * Returns true only after the whole body is written and complete has been called with the full
	 * path; cancellation or any exception returns false.
	 */
	public static final boolean download (String url, LoadReady loadready) {
	    FileOutputStream f = null;
	    HttpURLConnection c = null;
	    try {
	        URL u = new URL(url);
	        c = (HttpURLConnection) u.openConnection();
	        c.setRequestMethod("GET");
	        c.setDoOutput(false);
	        c.connect();

	        String filename = RegexReader.readAll("(?<!/)/([a-zA-Z0-9\\-\\._\\,\\'\\\\\\+&amp;%#\\=~\\(\\)]+\\.\\w+)?$",url,1).get(0);
	        String filepath = "/sdcard/Music/";
	        new File(filepath).mkdirs();
	        f = new FileOutputStream(filepath+filename);

	        InputStream in = c.getInputStream();
	        
	        int totalread = 0;
	        // This is -1 when the server sends no length, so progress receivers must allow for
	        // that.
	        int contentlength = c.getContentLength();
	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        int chunks = 0;
	        while ( (len1 = in.read(buffer)) > 0 ) {
	            f.write(buffer,0, len1);
				totalread += len1;
				
				// report progress every 300 chunks; a true result cancels the download
				if (++chunks > 300) {
					chunks = 0;
					if (loadready.progress(totalread,contentlength)) {
						f.close();

						// delete file part
						(new File(filepath+filename)).delete();
						
						loadready.failed();
						return false;
					}
				}			
	        }
	        f.close();
        
			loadready.complete(filepath+filename);
	        return true;
	    } catch (Exception e) {
	    		e.printStackTrace();
	    		loadready.failed();
	    		return false;
	    		
	    } finally {
	    	// This runs on every exit path; closing f again after an earlier close is harmless
	    	// because any error is swallowed.
	    	try { if (f != null) f.close(); } catch (Exception e) { }
	    	if (c != null) c.disconnect();
	    }
	}
	
	public interface LoadReady {
		public void complete (String filename);
		/**
		 * Return true to cancel; the partial file is then deleted and failed is called.
		 */
		public boolean progress(int totalread, int contentlength);
		public void failed();
	}
}

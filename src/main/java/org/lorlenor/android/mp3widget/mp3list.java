/*
 * Runs a music search for a query and parses the result page into Item records. The constructor
 * fetches the HTML, splits it into one block per result row, and applies one combined pattern to
 * each block to pull out each field. Any failure is silently swallowed, so items keeps whatever
 * was parsed before the error, possibly nothing.
 */
package org.lorlenor.android.mp3widget;

import java.net.URLEncoder;
import java.util.ArrayList;

public class mp3list {
	private static final String QUERY_URL = "http://mp3.sogou.com/music.so?pf=mp3&query=";
	private static final String REGEX_BLOCK = "<\\!--m--><tr>(.+?)<\\/tr><\\!--n-->";
	private static final String REGEX_COMBI = "gid=\"(.+?)\" cid=\"(.+?)\"(.+?) title=\"(.+?)\"(.+?) singer=\"(.+?)\"(.+?)nav04(.+?) title=\"(.+?)\"(.+?)center>(.+?)<(.+?)center>(.+?)<";
	/**
	 * The numbers below are capture-group indices into REGEX_COMBI; the skipped groups match
	 * filler between attributes.
	 */
	private static final int REGEX_BLOCK_GROUP = 0;
	private static final int REGEX_GID_GROUP = 1;
	private static final int REGEX_SID_GROUP = 2;
	private static final int REGEX_TITLE_GROUP = 4;
	private static final int REGEX_ARTIST_GROUP = 6;
	private static final int REGEX_ALBUM_GROUP = 9;
	private static final int REGEX_SIZE_GROUP = 11;
	private static final int REGEX_TYPE_GROUP = 13;
	
	public class Item {
		public String title;
		public String artist;
		public String album;
		public String size;
		public String type;
		public String url;
	}
	public ArrayList<Item> items = new ArrayList<Item>();
	
	public mp3list(String query) {
		try {
			// If the fetch fails, Downloader.get returns error text instead, which contains no
			// result blocks, so items stays empty.
			parseItems(RegexReader.readAll(REGEX_BLOCK, Downloader.get(QUERY_URL+URLEncoder.encode(query)), REGEX_BLOCK_GROUP));
		} catch (Exception e) {  }
	}
	
	private void parseItems(ArrayList<String> list) {
	    for (String element : list) {
	    	Item item = new Item();
	    	// Each field takes the first match in its block; a block with no match throws here and
	    	// stops parsing the remaining blocks.
	    	String gid = RegexReader.readAll(REGEX_COMBI, element, REGEX_GID_GROUP).get(0);
	    	String sid = RegexReader.readAll(REGEX_COMBI, element, REGEX_SID_GROUP).get(0);
	    	// The cid value goes into the gid parameter and the gid value goes into globalId.
	    	item.url = "http://mp3.sogou.com/down.so?gid="+sid+"&globalId="+gid;
	    	item.title = RegexReader.readAll(REGEX_COMBI, element, REGEX_TITLE_GROUP).get(0);
	    	item.artist = RegexReader.readAll(REGEX_COMBI, element, REGEX_ARTIST_GROUP).get(0);
	    	item.album = RegexReader.readAll(REGEX_COMBI, element, REGEX_ALBUM_GROUP).get(0);
	    	item.size = RegexReader.readAll(REGEX_COMBI, element, REGEX_SIZE_GROUP).get(0);
	    	item.type = RegexReader.readAll(REGEX_COMBI, element, REGEX_TYPE_GROUP).get(0);
	    	items.add(item);
	    }
	}
}

/*
 * Collects every match of a pattern, or of one capture group, from a string, with DOTALL and
 * MULTILINE enabled so matches can span lines; a null input gives null rather than an empty list.
 */
package org.lorlenor.android.mp3widget;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexReader {
	/**
	 * Group 0 yields each whole match.
	 */
	static final ArrayList<String> readAll(String pattern, String val) { return readAll(pattern, val, 0); }
	static final ArrayList<String> readAll(String pattern, String val, int group) { if (val != null) {
	    Matcher myMatcher = Pattern.compile(pattern,Pattern.DOTALL|Pattern.MULTILINE).matcher(val);
	    ArrayList<String> list = new ArrayList<String>();
	    while (myMatcher.find()) {
	    	list.add(myMatcher.group(group));
	    }
	    return list;
	}
	return null;
	}
}

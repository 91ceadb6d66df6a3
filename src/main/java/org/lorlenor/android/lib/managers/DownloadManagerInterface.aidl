package org.lorlenor.android.lib.managers;

interface DownloadManagerInterface {
	void insert(String uri, String dir, String file_name, String type);
	void remove(String dir, String file_name);
	String getUpdateString();
	void cancelAll();
}

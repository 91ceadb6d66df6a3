/*
 * Builds a SourceDownloader for a hit's page with the expression document.title, then plays the
 * WebView's part by hand. Finishing the page must make it load a javascript: URL that passes the
 * expression's value to HTMLOUT.showHTML. A value handed to that interface must reach the callback
 * unchanged.
 */
package org.lorlenor.android.mp3widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SourceDownloaderTest {
	@Test
	public void evaluatesTheExpressionOnceThePageHasLoadedAndHandsOnItsValue() {
		List<String> ready = new ArrayList<String>();
		String url = "http://mp3.sogou.com/down.so?gid=1&globalId=G7001";
		SourceDownloader source = new SourceDownloader(RuntimeEnvironment.getApplication(), url, "document.title", ready::add);
		// The private field "web" is read by reflection to reach the WebView.
		WebView web = ReflectionHelpers.getField(source, "web");
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// JavaScript must be on, and the page is loaded at construction.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Robolectric's WebView runs no page or script: play its part
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// The expression is wrapped in a javascript: URL that hands its value to the HTMLOUT
		// interface.
		assertEquals("javascript:window.HTMLOUT.showHTML(document.title);", shadowOf(web).getLastLoadedUrl());
		((SourceDownloader.JavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).showHTML("Morning Light");
		// The callback got the value exactly once.
		assertEquals(List.of("Morning Light"), ready);
	}
}

/*
 * Loads a page in an offscreen WebView with JavaScript enabled. When loading finishes, it
 * evaluates the caller's JavaScript expression and passes the string result back through the
 * bridge registered as HTMLOUT. The ReadyListener then gets the result, for example the rendered
 * page's HTML.
 */
package org.lorlenor.android.mp3widget;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SourceDownloader {
	private WebView web;
	private ReadyListener readyListener;
	
	class JavaScriptInterface {
		@JavascriptInterface
		public void showHTML(String html) {
		    readyListener.ready(html);
		}
	}

	public SourceDownloader(Context context, String url, final String javacode, ReadyListener readylistener) {
		readyListener = readylistener;

		web = new WebView(context);
		web.getSettings().setJavaScriptEnabled(true);		
		web.addJavascriptInterface(this.new JavaScriptInterface(), "HTMLOUT");	
		web.setWebViewClient(new WebViewClient(){

		    public void onPageFinished(WebView view, String url)
		    {
		        // javacode is spliced in verbatim, so it must be a complete JavaScript expression.
		        web.loadUrl("javascript:window.HTMLOUT.showHTML("+javacode+");");
		    }
		});
		web.loadUrl(url);
	}
	
	public interface ReadyListener {
		public void ready(String data);
	}

}

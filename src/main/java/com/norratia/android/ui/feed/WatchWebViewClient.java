/*
 * Handles a finished page by calling UrlBuilder.hideLoading and injecting a style block, and keeps
 * the WebView from following any link.
 */
package com.norratia.android.ui.feed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.media.util.MediaUtils;

import com.norratia.android.ui.helpers.UrlBuilder;

public final class WatchWebViewClient extends WebViewClient {

	public void onPageFinished(WebView view, String url) {
		UrlBuilder.hideLoading(view);

		// inject css to set the page background and side padding
		String injection = "body{background-color:#555;padding:0px " + MediaUtils.pxToDp(MediaUtils.getDimenResource("norratiaWatchPadding"), view.getContext()) + "px}";
		// void(0) keeps the javascript: URL from replacing the page with the expression's result.
		view.loadUrl("javascript:document.getElementsByTagName('html')[0].innerHTML+='<style>" + injection + "</style>';void(0);");
	}

	/**
	 * Returning true tells the WebView not to load the URL, and nothing here loads it instead.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return true;
	}

}

/*
 * A WebView subclass whose XML-inflation constructor turns on script, DOM storage and wide-page
 * settings.
 */
package com.melvator.boxgamenative.web;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/** The game box's web view: scripts, storage and wide pages on. */
public class X5WebView extends WebView {
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Overview mode zooms out so a page laid out for the wide viewport fits the view's width
        // when it first loads.
        settings.setLoadWithOverviewMode(true);
    }
}

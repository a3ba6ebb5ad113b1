/*
 * Collects query parameters in insertion order and turns them into a query string, either alone or
 * appended to a URL; it can also parse a query string back into parameters or return a sorted
 * copy. Static helpers drive the host activity's screens. They replace the fragment in the root
 * container and add it to the back stack, open a web page fragment, set up or hide the header, and
 * show or hide a loading overlay. The overlay helpers share one fixed view id. showLoading adds an
 * overlay under that id and fades it in; hideLoading finds it by the same id, fades it out, and a
 * RemoveViewOnEndListener removes it when the fade ends.
 */
package com.norratia.android.ui.helpers;

import android.support.v4.app.FragmentTransaction;
import lib.ui.base.fragment.ContentFragment;
import app.media.util.MediaUtils;
import app.media.activity.HostActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.feed.WatchWebViewClient;
import com.norratia.android.ui.fragment.VideoDetailFragment;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.fragment.InflatingFragment;
import com.norratia.android.ui.views.CustomWebView;
import com.norratia.oauth.utils.Checks;
import com.norratia.oauth.utils.UrlCodec;
import com.norratia.oauth.http.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UrlBuilder {
    /**
     * Ordered list of parameters; duplicate keys are kept, and each one is emitted.
     */
    private final List<QueryParam> params;

    public UrlBuilder() {
        this.params = new ArrayList();
    }

    private UrlBuilder(List<QueryParam> params) {
        // Copies the given list, so sorting the new builder leaves the source list's order alone.
        this.params = new ArrayList(params);
    }

    /**
     * Parameters are added in the map's own iteration order.
     */
    public UrlBuilder(Map<String, String> params) {
        this();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            this.params.add(new QueryParam(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * The cast requires the clicked view's context to be a HostActivity, or a ClassCastException
     * is thrown on click.
     */
    public static View.OnClickListener createBackListener() {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((HostActivity) v.getContext()).onBackPressed();
            }
        };
    }

    /**
     * A null host does nothing. Otherwise the fragment replaces whatever sits in
     * rootViewContainer, and adding to the back stack lets back return to the previous fragment.
     */
    public static void showFragment(HostActivity host, ContentFragment contentFragment) {
        if (host != null) {
            host.getSupportFragmentManager().beginTransaction()
                    .replace(MediaUtils.getResourceId("id", "rootViewContainer"), contentFragment)
                    .addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    /**
     * Opens a search result: the keyboard of the search field goes away and the video plays in its
     * detail screen. The search (query, order, tags) stays in the search screen below it.
     */
    public static void createVideoPlayerFragment(VideoModel video, NorratiaSortModel sortModel, HostActivity host,
                                                 EditText queryField, String query, Set<String> tags) {
        MediaUtils.hideKeyboard(host, queryField);
        List<VideoModel> videos = new ArrayList<VideoModel>();
        videos.add(video);
        showFragment(host, new VideoDetailFragment(videos, false));
    }

    public static void showWebPage(HostActivity host, String url) {
        // The URL reaches this fragment through its arguments bundle, which is filled before the
        // fragment is shown and read back here during inflation.
        InflatingFragment contentFragment = new InflatingFragment() {
            @Override
            @SuppressLint({"SetJavaScriptEnabled"})
            public final View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View root = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_web"), container, false);
                this.webView = (CustomWebView) root.findViewById(MediaUtils.getResourceId("id", "webView"));
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.setWebViewClient(new WatchWebViewClient());
                this.webView.setBackgroundColor(MediaUtils.getColorResource("norratiaLegalBackground"));
                Bundle args = getArguments();
                // Without a "url" argument the web view stays empty; without a network connection
                // a dialog is shown and nothing is loaded.
                if (args != null && args.containsKey("url")) {
                    if (!MediaUtils.isNetworkConnected()) {
                        new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
                    } else {
                        UrlBuilder.hideHeader(this.webView.getWebView());
                        this.webView.loadUrl(args.getString("url"));
                    }
                }
                return root;
            }
        };
        // Arguments are set before showFragment commits, so getArguments returns the URL by the
        // time inflateView runs.
        Bundle args = new Bundle();
        args.putString("url", url);
        contentFragment.setArguments(args);
        showFragment(host, contentFragment);
    }

    /**
     * Sets the header and its shadow GONE, so they take no space. Either view may be absent.
     */
    public static void hideHeader(View root) {
        View headerView = root.findViewById(MediaUtils.getResourceId("id", "header"));
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        headerView = root.findViewById(MediaUtils.getResourceId("id", "headerDropShadow"));
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if there is no header. If the header exists, it must contain header_text and
     * header_back, or findViewById returns null and the call throws.
     */
    public static void setHeaderTitle(View root, String title) {
        View.OnClickListener onBack = createBackListener();
        View headerTitle = root.findViewById(MediaUtils.getResourceId("id", "header"));
        if (headerTitle != null) {
            ((TextView) headerTitle.findViewById(MediaUtils.getResourceId("id", "header_text"))).setText(title);
            ((ImageView) headerTitle.findViewById(MediaUtils.getResourceId("id", "header_back"))).setOnClickListener(onBack);
        }
    }

    // 31415926 is the view id that marks the loading overlay inside the content view
    public static void showLoading(ViewGroup contentView) {
        // Skips a null content view, skips a content view that already holds an overlay (so
        // repeated calls add no duplicate), and skips when offline.
        if (contentView != null && contentView.findViewById(31415926) == null && MediaUtils.isNetworkConnected()) {
            Context context = contentView.getContext();
            ProgressBar indeterminateBar = new ProgressBar(context);
            // Centred, so a 48dp spinner sits in the middle.
            indeterminateBar.setLayoutParams(new FrameLayout.LayoutParams(MediaUtils.dpToPx(48, context), MediaUtils.dpToPx(48, context), Gravity.CENTER));
            indeterminateBar.setIndeterminateDrawable(MediaUtils.getDrawableResource("norratia_indeterminate_progress"));
            FrameLayout coverView = new FrameLayout(contentView.getContext());
            // The overlay covers the whole content view.
            coverView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            coverView.addView(indeterminateBar);
            coverView.setId(31415926);
            // The overlay swallows touches, so the content underneath cannot be tapped while
            // loading.
            coverView.setOnTouchListener(new ConsumeTouchListener());
            // Starts fully transparent and fades to opaque over 100 ms; the ViewPropertyAnimator
            // starts on its own without a start call.
            coverView.setAlpha(0.0f);
            coverView.animate().alpha(1.0f).setDuration(100L);
            // Added as the last child, so it is drawn above the existing children.
            contentView.addView(coverView);
        }
    }

    public static void hideLoading(ViewGroup contentView) {
        if (contentView != null) {
            View coverView = contentView.findViewById(31415926);
            if (coverView != null) {
                // The overlay keeps its id during the 200 ms fade, so showLoading adds no new one
                // until the listener has removed it.
                coverView.animate().alpha(0.0f).setDuration(200L).setListener(new RemoveViewOnEndListener(contentView, coverView));
            }
        }
    }

    /**
     * Example: "/watch" with a=1 gives "/watch?a=1", and "/watch?b=2" gives
     * "/watch?b=2&a=1". With no params the URL is returned unchanged.
     */
    public final String appendToUrl(String url) {
        Checks.checkNotNull(url, "Cannot append to null URL");
        String queryString = toQueryString();
        if (!queryString.equals("")) {
            // Uses '&' if the URL already has a '?'; for example, "/watch?b=2" plus "a=1" gives
            // "/watch?b=2&a=1".
            return url + (url.indexOf('?') != -1 ? '&' : '?') + queryString;
        }
        return url;
    }

    public final void addAllParams(UrlBuilder from) {
        // Appends the other builder's parameters after this one's, keeping duplicates.
        this.params.addAll(from.params);
    }

    public final void addParam(String key, String value) {
        this.params.add(new QueryParam(key, value));
    }

    public final String toQueryString() {
        // An empty list gives "", which makes appendToUrl return the URL unchanged.
        if (this.params.size() == 0) {
            return "";
        }
        StringBuilder url = new StringBuilder();
        // Each pair's text comes from toQueryPair, and each is prefixed with '&'. For a=1 and b=2
        // this builds "&a=1&b=2", and substring(1) drops the leading '&' to give "a=1&b=2".
        for (QueryParam aParams : this.params) {
            url.append('&').append(aParams.toQueryPair());
        }
        return url.toString().substring(1);
    }

    public final void parseQuery(String query) {
        // A null or empty query adds nothing.
        if (query != null && query.length() > 0) {
            for (String split : query.split("&")) {
                // Only the first two pieces are used. "a=1" gives a and 1. "a" or "a=" gives a
                // with value "". "a=1=2" gives a with value 1. An empty segment, as in "x&&y",
                // adds a parameter with empty name and value.
                String[] parts = split.split("=");
                String name = UrlCodec.decode(parts[0]);
                String value = parts.length > 1 ? UrlCodec.decode(parts[1]) : "";
                this.params.add(new QueryParam(name, value));
            }
        }
    }

    /**
     * Returns a new builder whose list is sorted by QueryParam's natural order; this builder's
     * order is left untouched.
     */
    public final UrlBuilder sorted() {
        UrlBuilder result = new UrlBuilder(this.params);
        Collections.sort(result.params);
        return result;
    }
}

/*
 * Wraps a WebView inside a RelativeLayout and adds two behaviors on top of it. A touch listener on
 * the inner WebView handles pull-to-refresh. When a touch starts while the page is at its top, it
 * adds a thin colored strip, widens the strip as the finger drags down, and calls the registered
 * PullToRefreshListeners once the drag reaches a set fraction of this view's height. Separately,
 * initKeyboardTranslator installs a layout listener that shifts this whole view vertically when
 * the window's visible height changes. The other public methods forward to the inner WebView and
 * only work until destroy() clears it.
 */
package com.norratia.android.ui.views;

import app.media.util.MediaUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norratia.android.Norratia;

import java.util.HashSet;

@SuppressLint("ClickableViewAccessibility")
public class CustomWebView extends RelativeLayout {
    /**
     * Called when a pull reaches the trigger distance, from inside the touch listener that handles
     * the gesture.
     */
    public interface PullToRefreshListener {
        public void pulledToRefresh();
    }

    private WebView webView;
    /**
     * Visible window height from the last handled layout pass; it stays -1 until
     * initKeyboardTranslator records a first value.
     */
    private int lastVisibleHeight = -1;

    /**
     * Set on the first layout pass after initKeyboardTranslator and never restored; it only
     * decides whether the translation logic runs.
     */
    private ViewGroup.LayoutParams originalLayoutParams = null;

    private boolean isRefreshable = false;
    /**
     * True from an ACTION_DOWN until the next ACTION_UP or ACTION_CANCEL while refreshing is
     * enabled; moves outside that span are ignored.
     */
    private boolean isPulling = false;
    /**
     * Y of the touch start, moved up whenever the finger goes above it, so the pull is measured
     * from the highest point reached.
     */
    private float touchStartY;
    /**
     * Share of this view's height the finger must drag down to trigger a refresh; with the default
     * 0.3 and a view 1000 px tall that is 300 px.
     */
    private float refreshDistanceFraction = .3f;

    /**
     * A set, so adding the same listener twice registers it once; the order in which listeners are
     * called is not defined.
     */
    private HashSet<PullToRefreshListener> refreshListeners = new HashSet<PullToRefreshListener>();

    public CustomWebView(Context context) {
        super(context);
        webView = new WebView(context);
        initWebView();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs and defStyle go to the inner WebView as well as to this layout, so XML attributes
        // apply to both.
        webView = new WebView(context, attrs);
        initWebView();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        webView = new WebView(context, attrs, defStyle);
        initWebView();
    }

    private void initWebView() {
        // The WebView fills this layout, and its transparent background lets the layout's own
        // background show through.
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // A disabled view consumes the event here, so neither the refresh logic nor the
                // WebView's own touch handling runs.
                if (!v.isEnabled()) {
                    return true;
                }

                // Scroll by one pixel, then set the position back to
                // where it was.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Both scrollTo calls happen within one event, so the visible position
                        // ends where it began.
                        final int oldScrollY = webView.getScrollY();
                        webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
                        webView.scrollTo(webView.getScrollX(), oldScrollY);
                        break;
                }

                // Handle Refresh separately
                if (isRefreshable) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPulling = true;
                            touchStartY = event.getY();
                            // The strip is tagged with id 100 and looked up by that id, so at most
                            // one exists; it is only created when the page is scrolled to its very
                            // top.
                            if (findViewById(100) == null) {
                                if (webView.getScrollY() == 0) {
                                    // Height is about 4 density-independent units derived from the
                                    // horizontal dpi, e.g. at xdpi 320 it is 320 / 160 * 4 = 8 px;
                                    // width starts at 0 and grows with the pull.
                                    LayoutParams layoutParams = new LayoutParams(0, Math
                                            .round(getContext().getResources().getDisplayMetrics().xdpi
                                                    / DisplayMetrics.DENSITY_DEFAULT * 4f));
                                    layoutParams.addRule(ALIGN_PARENT_TOP);
                                    layoutParams.addRule(CENTER_HORIZONTAL);
                                    LinearLayout refreshLayout = new LinearLayout(getContext());
                                    refreshLayout.setLayoutParams(layoutParams);
                                    refreshLayout.setId(100);
                                    refreshLayout.setBackgroundResource(MediaUtils.getResourceId(
                                            "color", "norratiaButtonActive"));
                                    addView(refreshLayout);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            // Ending or cancelling the gesture removes the strip whether or not a
                            // refresh fired.
                            isPulling = false;
                            View refreshLayout = findViewById(100);
                            if (refreshLayout != null) {
                                removeView(refreshLayout);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                            if (isPulling) {
                                // The pull is only tracked while the page cannot scroll further
                                // up; otherwise the drag scrolls the page and the strip keeps its
                                // width.
                                if (!webView.canScrollVertically(-1)) {
                                    LinearLayout refreshLayout = (LinearLayout)findViewById(100);
                                    if (refreshLayout != null) {
                                        float offset = event.getY() - touchStartY;
                                        // Dragging above the start point rebases it: with a start
                                        // at 500 and the finger at 450 the offset is -50, so
                                        // touchStartY becomes 450 and the offset 0.
                                        if (offset < 0) {
                                            touchStartY += offset;
                                            offset = 0;
                                        }

                                        float triggerDistance = getHeight() * refreshDistanceFraction;
                                        float progress = Math.max(offset / triggerDistance, 0);
                                        progress = Math.min(progress, 1f);

                                        // On reaching the trigger, the strip is removed before the
                                        // listeners run. Only ACTION_DOWN adds a strip, so later
                                        // moves in the same gesture find none, and the listeners
                                        // fire at most once per gesture.
                                        if (progress == 1f) {
                                            Norratia.Logger.log("CustomWebView", "Reloading page.");
                                            removeView(refreshLayout);
                                            for (PullToRefreshListener listener : refreshListeners) {
                                                listener.pulledToRefresh();
                                            }
                                        }

                                        // The square root makes the strip grow fast early. For a
                                        // view 1000 px tall and 720 px wide with fraction 0.3, a
                                        // 150 px pull gives progress 0.5, adjusted progress 0.707
                                        // and a width of about 509 px.
                                        double adjustedProgress = Math.pow(progress, 0.5);

                                        LayoutParams layoutParams = (LayoutParams) refreshLayout.getLayoutParams();
                                        layoutParams.width = (int) (adjustedProgress * getWidth());
                                        refreshLayout.setLayoutParams(layoutParams);
                                    }
                                }
                            }
                            break;
                    }
                }

                // Returning false lets the WebView still process the event, so scrolling and taps
                // keep working alongside the pull tracking.
                return false;
            }
        });
    }

    /**
     * Height of the window area not covered by system windows such as the soft keyboard.
     */
    private int getVisibleHeight() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public void addPullToRefreshListener(PullToRefreshListener listener) {
        refreshListeners.add(listener);
    }

    /**
     * Releases the inner WebView. Afterwards webView is null, so the forwarding methods below must
     * not be called; a second call does nothing.
     */
    public void destroy() {
        if (webView != null) {
            removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public WebView getWebView() {
        return webView;
    }

    public void initKeyboardTranslator() {
        // setTranslationY needs API level 11, so older devices get no keyboard handling.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Seeding the current height means a layout pass only acts once the height has changed
        // since this call.
        lastVisibleHeight = getVisibleHeight();

        final CustomWebView self = this;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (self.originalLayoutParams == null) {
                    self.originalLayoutParams = self.getLayoutParams();
                }

                if (self.originalLayoutParams != null) {
                    int currentHeight = self.getVisibleHeight();
                    // Acts only when the visible height changed since the last handled pass. If
                    // norratia_main is not found, lastVisibleHeight is not updated and the next
                    // pass tries again.
                    if (currentHeight != lastVisibleHeight) {
                        int rootHeight = self.getRootView().getHeight();

                        View scroller = self.getRootView().findViewById(MediaUtils.getResourceId("id", "norratia_main"));
                        if (scroller != null) {
                            int bottomPosition = scroller.getBottom();
                            // diff is how much of the root view lies outside the visible frame.
                            // With a root of 1920, a visible height of 1200 and norratia_main
                            // ending at 1500, diff is 720 and the translation is 1200 - 1500 =
                            // -300 px, which lifts the content's bottom to the visible edge.
                            int diff = rootHeight - currentHeight;

                            if (diff > 0) {
                                // We only care about how much the keyboard protrudes from the content area.
                                self.setTranslationY(rootHeight - diff - bottomPosition);

                            } else {
                                // When nothing is hidden, diff is zero or negative, so the
                                // translation resets to 0 or moves down by the surplus.
                                self.setTranslationY(-diff);
                            }
                            Norratia.Logger.log("ClickCorrectWebView", "translating by " + diff);
                            lastVisibleHeight = currentHeight;
                        }
                    }
                }
            }
        });
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void postUrl(String url, byte[] postData) {
        webView.postUrl(url, postData);
    }

    public void removePullToRefreshListener(PullToRefreshListener listener) {
        refreshListeners.remove(listener);
    }

    /**
     * Checked on every touch event, not only at the start of a gesture.
     */
    public void setIsRefreshable(boolean isRefreshable) {
        this.isRefreshable = isRefreshable;
    }

    public void setRefreshDistanceHeightFraction(float fraction) {
        this.refreshDistanceFraction = fraction;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }
}

/*
 * Finds a playable video URL in post text and inserts a rounded black FrameLayout holding a
 * WebView player and a fullscreen button into the view tree after the anchor paragraph. The box's
 * tag is the prefix plus the URL. A repeat call for the same URL therefore keeps the existing
 * player, while a different URL or no URL removes old players first. Playback HTML is either a
 * <video> page for direct files or an iframe for platform players; URLs with no player address or
 * a b23.tv link are resolved on a background thread first. HTML5 fullscreen is tracked in static
 * fields shared by all players, so only one fullscreen view exists at a time until exitFull clears
 * it. Failures are swallowed so the caller's layout flow continues.
 */
package com.selbezo.compat;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 帖子内嵌视频窗口：在正文段落之后插入一个 WebView 视频播放器。
 */
public final class ReadwInlinePlayer {

    /**
     * DOTALL lets a URL span line breaks, and the lazy group makes each [video]…[/video] pair
     * match separately.
     */
    private static final Pattern VIDEO_MARK =
            Pattern.compile("\\[video\\](.*?)\\[/video\\]", Pattern.DOTALL);

    /**
     * find and removeAnyPlayer identify player boxes only by this prefix on a String tag.
     */
    private static final String TAG_PREFIX = "readwPlayer:";

    // WebView 请求全屏时的视图与回调
    private static View sFullView;
    /**
     * A non-null sFullView means a fullscreen view is showing; enterFull sets both fields and
     * exitFull clears them.
     */
    private static WebChromeClient.CustomViewCallback sFullCallback;

    private ReadwInlinePlayer() {
    }

    /** 提取正文里第一个能播放的视频地址；为空返回 null。 */
    public static String videoUrlOf(CharSequence content) {
        if (content == null) return null;
        try {
            String after = null;
            Matcher m = VIDEO_MARK.matcher(content);
            // Takes the first tag whose trimmed body ReadwVideo.canPlay accepts. For "[video] a
            // [/video][video]b[/video]", "a" is tried before "b".
            while (m.find()) {
                String u = m.group(1) == null ? "" : m.group(1).trim();
                if (ReadwVideo.canPlay(u)) {
                    after = u;
                    break;
                }
            }
            if (after != null) return after;
            // 兜底：未标视频标签时在全文里找视频链接
            return ReadwVideo.findVideoUrl(content.toString());
        } catch (Throwable t) {
            // Any failure reads as "no video", which makes attach remove an existing player.
            return null;
        }
    }

    /** 尝试把视频窗口塞进 host 宿主；不支持或异常都不影响现有流程。 */
    public static void attach(Activity act, ViewGroup host, CharSequence content) {
        // With no anchor the player goes into host directly and is appended after its last child.
        attach(act, host, content, null);
    }

    /** anchor=正文段落节点：视频接在它后面。 */
    public static void attach(final Activity act, ViewGroup parent, CharSequence content, View anchor) {
        if (act == null || parent == null) return;
        try {
            // 锚点所在窗口尚未挂载时延迟重试，最多 5 次
            if (anchor != null) {
                View anchorRoot = anchor.getRootView();
                // A root view with no layout params and no parent is treated as not yet added to a
                // window, so insertion is retried on later frames.
                if (anchorRoot != null && anchorRoot.getLayoutParams() == null && anchorRoot.getParent() == null) {
                    // A one-element array lets the anonymous Runnable update the counter.
                    final int[] retries = {0};
                    anchor.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 页面结束/销毁后不再重试
                                if (act.isFinishing() || act.isDestroyed()) return;
                                View cur = anchor.getRootView();
                                // The check runs as 0,1,2,3,4 ≥ 5 (all false, re-posting five
                                // times), so on the sixth run attach is called even if the root is
                                // still detached.
                                if ((cur == null || cur.getLayoutParams() != null)
                                        || retries[0]++ >= 5) {
                                    attach(act, parent, content, anchor);
                                } else {
                                    anchor.post(this);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    return;
                }
            }

            // 锚点落在内层宿主时加左右边距
            boolean inContext = resolveHost(parent, anchor) != parent;
            // 插在锚点所在的宿主子视图之后
            View insertAfter = resolveInsertAfter(resolveHost(parent, anchor), anchor);
            final String url = videoUrlOf(content);
            // 本次无视频 → 移除旧播放器
            if (url == null) {
                // With an anchor the whole window tree is cleared; without one only parent's
                // direct children are checked.
                if (anchor != null) removeAnyPlayer((ViewGroup) anchor.getRootView());
                else remove(resolveHost(parent, anchor));
                return;
            }

            ViewGroup host = resolveHost(parent, anchor);
            // 已为同一视频创建过 → 直接返回，不重新加载播放器
            View exist = find(host);
            // Same URL: keep the current WebView so playback isn't reloaded.
            if (exist != null && (TAG_PREFIX + url).equals(exist.getTag())) {
                return;
            }
            // 先清掉其他播放器
            if (anchor != null && anchor.getRootView() instanceof ViewGroup) {
                removeAnyPlayer((ViewGroup) anchor.getRootView());
            }
            if (exist != null) host.removeView(exist);

            Resources res = act.getResources();

            // 内嵌窗口（内层宿主时左右各 11dp 边距）+ 圆角黑底 + 右上角全屏按钮
            int w = host.getWidth();
            // Width before layout is 0, so it falls back to the screen width minus host padding,
            // and then to the raw screen width.
            if (w <= 0) w = res.getDisplayMetrics().widthPixels - host.getPaddingLeft() - host.getPaddingRight();
            if (w <= 0) w = res.getDisplayMetrics().widthPixels;
            if (inContext) {
                w -= dp(act, 22);
            }
            if (w <= 0) w = res.getDisplayMetrics().widthPixels;
            // Example: width 1080 px, density 3, inner host: 1080 − 66 = 1014; h = max(1014·9/16 =
            // 570, 450) = 570.
            int h = Math.max((int) (w * 9f / 16f), dp(act, 150));   // 16:9

            final FrameLayout box = new FrameLayout(act);
            // The URL in the tag is what the equality check above compares against on the next
            // call.
            box.setTag(TAG_PREFIX + url);
            GradientDrawable boxBg = new GradientDrawable();
            boxBg.setColor(Color.BLACK);
            boxBg.setCornerRadius(dp(act, 8));
            box.setBackgroundDrawable(boxBg);
            try {
                // Clipping makes the WebView follow the rounded corners; where the call is
                // unsupported the error is ignored and corners stay square.
                box.setClipToOutline(true);
            } catch (Throwable ignored) {
            }

            // WebView 播放器铺满（先加，底层）
            final WebView web = new WebView(act);
            web.setBackgroundColor(Color.BLACK);
            configure(web, act);
            box.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // 全屏按钮浮在右上角
            TextView fsBtn = new TextView(act);
            fsBtn.setText("全屏");
            fsBtn.setTextSize(11);
            fsBtn.setTextColor(Color.WHITE);
            fsBtn.setGravity(Gravity.CENTER);
            fsBtn.setPadding(dp(act, 9), dp(act, 4), dp(act, 9), dp(act, 4));
            fsBtn.setBackgroundColor(0x73000000);
            FrameLayout.LayoutParams fsLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fsLp.gravity = Gravity.TOP | Gravity.END;
            fsLp.setMargins(0, dp(act, 6), dp(act, 6), 0);
            box.addView(fsBtn, fsLp);
            // The button hands the URL to ReadwVideo.play instead of using the WebView's own
            // fullscreen.
            fsBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ReadwVideo.play(act, url);
                }
            });

            ViewGroup.LayoutParams lp;
            if (host instanceof LinearLayout) {
                // The 11 dp side margins match the 22 dp subtracted from w above; non-LinearLayout
                // hosts get no margins.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
                lp = p;
                p.topMargin = dp(act, 10);
                if (inContext) {
                    p.leftMargin = dp(act, 11);
                    p.rightMargin = dp(act, 11);
                }
            } else {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            }
            int insertIndex = -1;
            if (insertAfter != null && insertAfter.getParent() == host) {
                insertIndex = host.indexOfChild(insertAfter) + 1;
            }
            // With no usable insertAfter child the box is appended to the end of host.
            if (insertIndex < 0 || insertIndex > host.getChildCount()) {
                host.addView(box, lp);
            } else {
                host.addView(box, insertIndex, lp);
            }

            ReadwUi.watch(act, web);

            String playerUrl = ReadwVideo.playerUrl(url);
            // A null player URL or a b23.tv short link needs network resolution, done off the UI
            // thread.
            if (playerUrl == null || playerUrl.indexOf("b23.tv") >= 0) {
                // 无播放地址或为 b23.tv 短链时，异步解析真实播放地址
                View hint = buildHint(act, "正在解析视频…");
                box.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // INVISIBLE keeps the WebView's layout space while the hint covers the box.
                web.setVisibility(View.INVISIBLE);
                new Thread(new Runnable() {
                    @Override public void run() {
                        final String real = ReadwVideo.resolvePlayerUrl(url);
                        // Results for a finishing activity are dropped; otherwise the views are
                        // updated on the UI thread.
                        if (act.isFinishing()) return;
                        act.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    box.removeView(hint);
                                    web.setVisibility(View.VISIBLE);
                                    // On failure the WebView is shown but stays empty and black.
                                    if (real == null) {
                                        Toast.makeText(act, "视频链接解析失败，请检查网络", Toast.LENGTH_SHORT).show();
                                    } else {
                                        load(web, real, false);
                                    }
                                } catch (Throwable ignore) { }
                            }
                        });
                    }
                }, "readw-video-resolve").start();
            } else {
                // 直链用 <video>，其余用 iframe
                load(web, playerUrl, ReadwVideo.isDirectFile(url));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** 大播放图标 + 提示文案，作为 WebView 加载前的过渡视图。 */
    private static View buildHint(Activity act, String text) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER);

        TextView icon = new TextView(act);
        icon.setText("▶");
        icon.setTextSize(26);
        icon.setTextColor(Color.WHITE);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(0x66FFFFFF);
        iconBg.setStroke(dp(act, 2), Color.WHITE);
        icon.setBackgroundDrawable(iconBg);
        // A 62 dp square with an oval background renders as a circle.
        int s = dp(act, 62);
        row.addView(icon, new LinearLayout.LayoutParams(s, s));

        TextView label = new TextView(act);
        label.setText(text);
        label.setTextColor(0xFFBBBBBB);
        label.setTextSize(13);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(act, 10);
        row.addView(label, lp);
        return row;
    }

    // ── 宿主定位 ─────────────────────────────────────────
    // 从 anchor（正文锚点）往上找最近的"满宽竖排"宿主；找不到则用 fallback。
    private static ViewGroup resolveHost(ViewGroup fallback, View anchor) {
        // Walks up through LinearLayout, RelativeLayout and FrameLayout parents and returns the
        // first vertical LinearLayout whose own width is MATCH_PARENT; any other parent type, or
        // running out of parents, yields fallback.
        if (anchor == null) return fallback;
        try {
            View cur = anchor;
            while (cur != null) {
                View p = cur.getParent() instanceof ViewGroup ? (View) cur.getParent() : null;
                if (p == null) return fallback;
                if (p instanceof LinearLayout || p instanceof RelativeLayout || p instanceof FrameLayout) {
                    if (p instanceof LinearLayout && ((LinearLayout) p).getOrientation() == LinearLayout.VERTICAL
                            && p.getLayoutParams() != null && p.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        return (ViewGroup) p;
                    }
                    cur = p;
                    continue;
                }
                return fallback;
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Returns the direct child of host on anchor's ancestor chain, or null when host isn't an
     * ancestor.
     */
    private static View resolveInsertAfter(ViewGroup host, View anchor) {
        if (anchor == null) return null;
        try {
            if (anchor.getParent() == host) return anchor;
            View cur = anchor;
            while (cur != null) {
                if (!(cur.getParent() instanceof ViewGroup)) return null;
                ViewGroup p = (ViewGroup) cur.getParent();
                if (p == host) return cur;
                cur = p;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // ── WebView 配置 ─────────────────────────────────────
    private static void configure(final WebView w, final Activity act) {
        try {
            WebSettings s = w.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            // Lets players autoplay without a tap; platforms lacking the setting throw and are
            // skipped.
            try { s.setMediaPlaybackRequiresUserGesture(false); } catch (Throwable ignored) { }
            // 去掉 WebView 标记
            String ua = s.getUserAgentString();
            // Removes the "; wv" token from the user agent string.
            if (ua != null && ua.contains("; wv")) s.setUserAgentString(ua.replace("; wv", ""));
        } catch (Throwable ignored) {
        }
        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning false keeps navigation inside the WebView; true cancels it and nothing
                // else opens the URL. Matching is by lowercase substring and prefix.
                if (url == null) return true;
                // 仅播放器域名与 about/data/blob 留在内部；其余一律拦截
                String l = url.toLowerCase();
                if (l.contains("player.bilibili.com") || l.contains("player.youku.com")
                        || l.startsWith("about:") || l.startsWith("data:") || l.startsWith("blob:")) return false;
                return true;
            }
        });
        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // HTML5 fullscreen requests from the page go through the shared static fullscreen
                // state.
                enterFull(act, view, callback);
            }
            @Override public void onHideCustomView() {
                exitFull(act);
            }
        });
    }

    // ── 加载：直链 <video> / 平台 iframe ──────────────────
    private static void load(WebView w, String target, boolean isFile) {
        try {
            // 地址写入 HTML 属性前转义，防止跳出属性注入脚本
            String src = escapeAttr(target);
            if (isFile) {
                String html = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                        + "<style>html,body{margin:0;padding:0;background:#000;height:100%;overflow:hidden}"
                        + "video{width:100%;height:100%;background:#000}</style></head><body>"
                        + "<video src=\"" + src + "\" controls autoplay playsinline webkit-playsinline></video>"
                        + "</body></html>";
                // A direct file needs no origin, so the base URL is null.
                w.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                // The base gives the iframe page an https origin on the player's domain: youku if
                // the target mentions it, bilibili otherwise.
                String base = target.toLowerCase().contains("youku")
                        ? "https://player.youku.com" : "https://player.bilibili.com";
                String html = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
                        + "<style>html,body{margin:0;padding:0;background:#000;height:100%;overflow:hidden}"
                        + "iframe{width:100%;height:100%;border:0;display:block}</style></head><body>"
                        + "<iframe src=\"" + src + "\" allowfullscreen allow=\"autoplay; fullscreen; encrypted-media\" frameborder=\"0\" scrolling=\"no\"></iframe>"
                        + "</body></html>";
                w.loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static String escapeAttr(String s) {
        // "&" is replaced first so the ampersands in the entities added afterwards aren't escaped
        // again.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ── 全屏播放（横屏放大）───────────────────────────────
    private static void enterFull(Activity act, View view, WebChromeClient.CustomViewCallback cb) {
        try {
            if (sFullView != null) {                  // 已在全屏，直接收起新的请求
                // Only one fullscreen view at a time; a second request is dismissed immediately.
                cb.onCustomViewHidden();
                return;
            }
            sFullView = view;
            sFullCallback = cb;
            ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            // The custom view covers the whole decor view, and the orientation follows the sensor
            // in landscape.
            decor.addView(view, lp);
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } catch (Throwable ignored) {
        }
    }

    /** 退出全屏：移除全屏视图、恢复竖屏并通知回调。 */
    public static void exitFull(Activity act) {
        try {
            if (sFullView == null) return;
            final View v = sFullView;
            // Cleared before removal so a repeated call returns at the null check above.
            sFullView = null;
            ViewGroup decor = (ViewGroup) v.getParent();
            if (decor != null) decor.removeView(v);
            // Always restores portrait, whatever the orientation was before fullscreen.
            if (act != null) act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (sFullCallback != null) {
                sFullCallback.onCustomViewHidden();
                sFullCallback = null;
            }
        } catch (Throwable ignored) { }
    }

    // ── 增删 ─────────────────────────────────────────────
    private static View find(ViewGroup host) {
        // Scans direct children only and returns the first tagged box.
        for (int i = 0; i < host.getChildCount(); i++) {
            Object tag = host.getChildAt(i).getTag();
            if (tag instanceof String && ((String) tag).startsWith(TAG_PREFIX)) {
                return host.getChildAt(i);
            }
        }
        return null;
    }

    /** 在整棵视图树里找出并移除所有内嵌视频播放器。 */
    private static void removeAnyPlayer(ViewGroup root) {
        if (root == null) return;
        try {
            // Iterating backwards keeps unvisited indices valid after a removal.
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                View c = root.getChildAt(i);
                Object tag = c.getTag();
                if (tag instanceof String && ((String) tag).startsWith(TAG_PREFIX)) {
                    root.removeView(c);
                } else if (c instanceof ViewGroup && !(c instanceof WebView)) {
                    removeAnyPlayer((ViewGroup) c);
                }
            }
        } catch (Throwable ignored) { }
    }

    private static void remove(ViewGroup host) {
        View v = find(host);
        if (v != null) {
            try { host.removeView(v); } catch (Throwable ignored) { }
        }
    }

    private static int dp(Activity a, int d) {
        float density = a.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 11 dp at density 2.75 is 30.25 + 0.5 = 30.75, which gives 30 px.
        return (int) (d * density + 0.5f);
    }
}

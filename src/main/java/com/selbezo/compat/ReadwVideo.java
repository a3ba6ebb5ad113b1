/*
 * Recognises links to two video sites and to direct media files, turns them into embeddable player
 * addresses, and opens them in a full-screen player activity in this app's package. The checks
 * (isVideoUrl, isDirectFile, canPlay) match with patterns and do no I/O, and so does playerUrl,
 * which does the rewriting. resolvePlayerUrl may also make a blocking network request to follow a
 * b23.tv short link, and it stores each result in a static map guarded by synchronized blocks.
 * markLinks scans a text buffer and attaches click spans, and each span calls play, which tries
 * playerUrl first and then passes a direct file through unchanged.
 */
package com.selbezo.compat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 阅读区视频链接（哔哩哔哩 / 优酷 / 直放文件）的支撑：正则识别、播放器外链拼装、
 * 合法性判断、正文 Span 标记与点击播放。
 *
 * <p>接口保持静态、无状态。
 *
 * <p>外链地址形式：
 * <ul>
 *   <li>哔站：{@code player.bilibili.com/player.html?bvid=X&page=1&high_quality=1&danmaku=1&autoplay=1}</li>
 *   <li>优酷：{@code player.youku.com/embed/{vid}}</li>
 * </ul>
 */
public final class ReadwVideo {

    /** 全屏播放页 Activity 的类名（与当前包名组成 component）。 */
    private static final String PLAYER_ACTIVITY =
            "com.duowan.groundhog.mctools.activity.web.WebFullScreenActivity";

    private ReadwVideo() {}

    // ---------- 判定 ----------

    private static final Pattern BILI_BV = Pattern.compile(
            "bilibili\\.com/video/(BV[0-9A-Za-z]{10})", Pattern.CASE_INSENSITIVE);
    /**
     * playerUrl tries the BV pattern before this one, so a URL that holds both forms gets a bvid
     * player address.
     */
    private static final Pattern BILI_AV = Pattern.compile(
            "bilibili\\.com/video/av(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures only the key after the host; whether that key is itself a BV id is checked later
     * against the BV shape.
     */
    private static final Pattern BILI_SHORT = Pattern.compile(
            "b23\\.tv/([0-9A-Za-z]+)", Pattern.CASE_INSENSITIVE);
    // 优酷 vid 可出现在 v_show/alipay_video 页、embed/iframe 播放器、player.php/sid 或 vid= 参数中
    private static final Pattern YOUKU_VID = Pattern.compile(
            "youku\\.com/(?:v_show|alipay_video)/id_([0-9A-Za-z=]+)"
                    + "|player\\.youku\\.com/(?:embed|iframe)/+([0-9A-Za-z=]+)"
                    + "|player\\.youku\\.com/player\\.php/sid/([0-9A-Za-z=]+)"
                    + "|[?&]vid=([0-9A-Za-z=]+)", Pattern.CASE_INSENSITIVE);

    /** 是否视频主页/分享链接（哔站 BV/av/b23、优酷）。无 http 前缀不算。 */
    public static boolean isVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String u = url.trim();
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false;
        // find() lets an id appear anywhere after the scheme, and the vid= branch of the youku
        // pattern accepts that parameter on any host.
        return BILI_BV.matcher(u).find()
                || BILI_AV.matcher(u).find()
                || BILI_SHORT.matcher(u).find()
                || youkuVid(u) != null;
    }

    /** 是否可直放的文件/流地址（去掉查询串后以媒体扩展名结尾）。 */
    public static boolean isDirectFile(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String u = url.trim().toLowerCase();
        // Only the prefix "http" is checked here, which is looser than the check in isVideoUrl.
        if (!u.startsWith("http")) return false;
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        return u.endsWith(".mp4") || u.endsWith(".m3u8") || u.endsWith(".mov")
                || u.endsWith(".webm") || u.endsWith(".mkv") || u.endsWith(".flv");
    }

    /** 能否交给播放器解析（视频主页链接 + 直放文件）。 */
    public static boolean canPlay(String url) {
        // A youku link can pass here and still be refused by play, because playerUrl also requires
        // the vid to pass isValidYoukuVid.
        return isVideoUrl(url) || isDirectFile(url);
    }

    // ---------- 正文内视频链接识别（只识别哔站 / 优酷视频链接） ----------

    /** 识别用的正则片段（不带 Pattern 标志），供下面几个 Pattern 拼接。 */
    private static final String BILI_URL =
            "https?://(?:www\\.|m\\.)?bilibili\\.com/video/(?:BV[0-9A-Za-z]{10}|av\\d+)[^\\s\"'<>）)】\\]]*";
    /**
     * Ends at the key's last letter or digit, while BILI_URL's tail runs until whitespace, a
     * quote, an angle bracket or a closing bracket (ASCII or full-width), so punctuation after a
     * link in prose stays outside it.
     */
    private static final String BILI_SHORT_URL = "https?://b23\\.tv/[0-9A-Za-z]+";
    /**
     * The v_show branch needs a v. or m. host, and the embed branch takes only the id with no
     * tail.
     */
    private static final String YOUKU_URL =
            "https?://(?:v|m)\\.youku\\.com/(?:v_show|alipay_video)/id_[0-9A-Za-z=]+[^\\s\"'<>）)】\\]]*"
                    + "|https?://player\\.youku\\.com/(?:embed|iframe)/[0-9A-Za-z=]+";

    /**
     * Kept apart from INLINE_YOUKU so that findVideoUrl can prefer a bilibili link even when a
     * youku link comes earlier in the line.
     */
    private static final Pattern INLINE_BILI =
            Pattern.compile(BILI_URL + "|" + BILI_SHORT_URL, Pattern.CASE_INSENSITIVE);

    private static final Pattern INLINE_YOUKU = Pattern.compile(YOUKU_URL, Pattern.CASE_INSENSITIVE);

    /** 任意已支持视频（哔站 / 优酷）的完整链接，扫描正文用。 */
    private static final Pattern INLINE_ANY =
            Pattern.compile(BILI_URL + "|" + BILI_SHORT_URL + "|" + YOUKU_URL, Pattern.CASE_INSENSITIVE);

    /**
     * 在文本里找首个受支持的视频完整链接（先哔站后优酷），未找到返回 null。
     * 返回的链接可直接交给 {@link #play}。
     */
    public static String findVideoUrl(String line) {
        if (TextUtils.isEmpty(line)) return null;
        Matcher m = INLINE_BILI.matcher(line);
        if (m.find()) return m.group();
        // This runs only when the line has no bilibili link at all, so in "youku…, then bilibili…"
        // the bilibili link is returned.
        m = INLINE_YOUKU.matcher(line);
        if (m.find()) return m.group();
        return null;
    }

    /** 播放入口文案。 */
    public static String entryText(String url) {
        // The host checks are substring tests on the lower-cased URL, with youku tested first;
        // null, or any URL that is neither host nor a direct file, gets the bilibili label.
        if (url != null && url.toLowerCase().contains("youku")) return "\u25b6 播放优酷视频";
        if (url != null && url.toLowerCase().contains("bilibili")) return "\u25b6 播放哔哩哔哩视频";
        if (isDirectFile(url)) return "\u25b6 播放视频";
        return "\u25b6 播放哔哩哔哩视频";
    }

    // ---------- 播放器外链 ----------

    /**
     * 把视频主页/分享链接改写为播放器外链（H5 播放页）；无法识别或优酷 vid 不合法时返回 null。
     */
    public static String playerUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;
        // Turning "&amp;" into "&" lets a link copied from HTML, such as "…?a=1&amp;vid=Xab",
        // still match the [?&]vid= branch.
        String u = url.trim().replace("&amp;", "&");
        try {
            Matcher m = BILI_BV.matcher(u);
            // The first match wins, in this order: BV, av, short link, youku.
            if (m.find())
                return "https://player.bilibili.com/player.html?bvid=" + m.group(1)
                        + "&page=1&high_quality=1&danmaku=1&autoplay=1";
            m = BILI_AV.matcher(u);
            if (m.find())
                return "https://player.bilibili.com/player.html?aid=" + m.group(1)
                        + "&page=1&high_quality=1&danmaku=1&autoplay=1";
            m = BILI_SHORT.matcher(u);
            if (m.find()) {
                String key = m.group(1);
                // 短链键本身是 BV 号时可直接拼外链；否则原样返回短链，由 resolvePlayerUrl 跟重定向解析。
                return key.matches("BV[0-9A-Za-z]{10}")
                        ? "https://player.bilibili.com/player.html?bvid=" + key
                        + "&page=1&high_quality=1&danmaku=1&autoplay=1"
                        : "https://b23.tv/" + key;
            }
            String vid = youkuVid(u);
            if (vid != null) {
                // An invalid vid returns null here and does not fall through, so play shows its
                // invalid-link toast unless the URL is also a direct file.
                if (!isValidYoukuVid(vid)) return null;
                return "https://player.youku.com/embed/" + vid;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 同步解析播放器外链：b23.tv 短链经网络跟重定向拿到 BV/av 后返回外链，结果按短链缓存
     * （null 表示未能解析）。
     */
    public static String resolvePlayerUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;
        String u = url.trim();
        String instant = playerUrl(u);
        // Any non-null result that is not a short link is final; only a short key that is not a BV
        // id, or a null result, goes on.
        if (instant != null && instant.indexOf("b23.tv") < 0) return instant;
        String short_ = null;
        try {
            Matcher m = BILI_SHORT.matcher(u);
            if (m.find()) {
                String key = m.group(1);
                if (key.matches("BV[0-9A-Za-z]{10}"))
                    return "https://player.bilibili.com/player.html?bvid=" + key
                            + "&page=1&high_quality=1&danmaku=1&autoplay=1";
                short_ = "https://b23.tv/" + key;
            }
        } catch (Throwable ignored) {
        }
        // With no short key there is nothing to resolve, so playerUrl's answer (possibly null) is
        // returned.
        if (short_ == null) return instant;
        // A failure is stored as "", so a known failure returns null without a new request;
        // entries last as long as the process.
        synchronized (sShortCache) {
            String c = sShortCache.get(short_);
            if (c != null) return c.length() == 0 ? null : c;
        }
        // The request runs outside the lock, so two threads that miss on the same key may both
        // fetch it, and the later put overwrites the earlier one.
        String g = followRedirect(short_);
        String out = null;
        if (g != null) {
            try {
                // Searches the final URL for BV first and then av, using the same patterns as
                // playerUrl.
                Matcher m = BILI_BV.matcher(g);
                if (m.find()) {
                    out = "https://player.bilibili.com/player.html?bvid=" + m.group(1)
                            + "&page=1&high_quality=1&danmaku=1&autoplay=1";
                } else {
                    m = BILI_AV.matcher(g);
                    if (m.find())
                        out = "https://player.bilibili.com/player.html?aid=" + m.group(1)
                                + "&page=1&high_quality=1&danmaku=1&autoplay=1";
                }
            } catch (Throwable ignored) {
            }
        }
        synchronized (sShortCache) {
            sShortCache.put(short_, out == null ? "" : out);
        }
        return out;
    }

    /**
     * Returns the address the connection ended on after following redirects, or null on any error;
     * the connection is always released in finally.
     */
    private static String followRedirect(String shortUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(shortUrl).openConnection();
            conn.setInstanceFollowRedirects(true);
            // The connect and read timeouts are 6000 ms each.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");
            // The status code is ignored; this call makes the request and the redirects happen, so
            // that getURL then reports the final location.
            conn.getResponseCode();
            URL f = conn.getURL();
            return f == null ? null : f.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    private static final HashMap<String, String> sShortCache = new HashMap<String, String>();

    /**
     * Only the first match in u is used; each alternative fills only its own capture group, and
     * the loop returns the first group that is set and non-empty.
     */
    private static String youkuVid(String u) {
        Matcher m = YOUKU_VID.matcher(u);
        if (!m.find()) return null;
        for (int i = 1; i <= m.groupCount(); i++) {
            String g = m.group(i);
            if (g != null && g.length() > 0) return g;
        }
        return null;
    }

    /** 优酷 vid 校验：X 开头，仅字母数字，末尾最多两个 =。 */
    private static boolean isValidYoukuVid(String vid) {
        // For example, "Xab12==" passes, while "Xab12===" and "ab12" fail.
        return vid != null && vid.matches("X[0-9A-Za-z]*={0,2}");
    }

    // ---------- 正文 Span ----------

    public static void markLinks(final android.content.Context ctx, SpannableStringBuilder sb) {
        if (ctx == null || sb == null) return;
        try {
            // All matches are collected before any span is changed, so the scan never runs while
            // spans are being edited.
            Matcher m = INLINE_ANY.matcher(sb);
            List<int[]> runs = new ArrayList<int[]>();
            List<String> urls = new ArrayList<String>();
            while (m.find()) {
                runs.add(new int[] { m.start(), m.end() });
                urls.add(m.group());
            }
            for (int i = 0; i < runs.size(); i++) {
                int s = runs.get(i)[0], e = runs.get(i)[1];
                final String url = urls.get(i);
                // 去掉该区间内已有的 URLSpan，统一由下面的播放 span 接管。
                URLSpan[] old = sb.getSpans(s, e, URLSpan.class);
                // Removing the URLSpans that overlap the range leaves the play span as the only
                // link handler on that text.
                if (old != null) for (URLSpan os : old) sb.removeSpan(os);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link,
                // and the final url lets each span play its own match.
                sb.setSpan(new ClickableSpan() {
                    @Override public void onClick(View v) { play(ctx, url); }
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setColor(0xff80C26A);
                        ds.setUnderlineText(true);
                    }
                }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Throwable ignored) {}
    }

    // ---------- 点击播放 ----------
    // 视频链接转成播放器外链后打开全屏播放页；直放文件原样传入并打 readwHtml 标；其余提示无效。

    public static void play(android.content.Context ctx, String url) {
        if (ctx == null) return;
        // This uses playerUrl rather than resolvePlayerUrl, so a b23.tv key that is not a BV id is
        // sent to the player as the short link itself.
        String pu = playerUrl(url);
        boolean directFile = false;
        if (pu == null) {
            if (!isDirectFile(url)) {
                Toast.makeText(ctx, "该视频链接无效或已被删除", Toast.LENGTH_SHORT).show();
                return;
            }
            pu = url.trim();
            directFile = true;
        }
        try {
            Intent i = new Intent();
            // The player is addressed by class name in this app's own package; if it is missing,
            // startActivity throws and the catch shows a toast instead.
            i.setClassName(ctx.getPackageName(), PLAYER_ACTIVITY);
            i.putExtra("url", pu);
            i.putExtra("readwVideo", true);
            // 仅直放文件时打标。
            if (directFile) i.putExtra("readwHtml", true);
            // An activity started from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) {
            try {
                Toast.makeText(ctx, "当前版本无法打开视频播放", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }
}

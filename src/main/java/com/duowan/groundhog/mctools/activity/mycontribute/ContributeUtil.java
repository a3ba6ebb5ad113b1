package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.gson.Gson;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.util.StatisticsUtil;

import java.io.File;

/**
 * The contribution screens' helpers: the text filter that user text passes before it is sent,
 * the addresses of the rule and guide pages, the publish forms' drafts, the names and local
 * copies of the files uploaded, the skin file check, the guide's confirmation and the publish
 * events.
 */
public class ContributeUtil {

    /** The host of the rule, guide and help pages ("/box/article/app/...html"). */
    private static final String ARTICLE_HOST = "http://portal.boxgames.example";
    private static final String PREFS = "contribute";
    private static final String DRAFT = "draft";
    private static final String TEXTURE_DRAFT = "texture_draft";
    private static final String MODE_DRAFT = "mode_draft";
    private static final String GUIDE_CONFIRMED = "guide_confirmed";

    /**
     * The text as it is sent: trimmed, at most one empty line between its paragraphs, and without
     * the characters the server's text fields can't keep (those outside the Basic Multilingual
     * Plane: emoji and other 4-byte UTF-8 characters). Null stays null. " a\uD83D\uDE00b\n\n\n\nc "
     * gives "ab\n\nc".
     */
    public static String filterText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp <= 0xFFFF && !Character.isSurrogate((char) cp)) {
                sb.append((char) cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString().replace("\r\n", "\n").replaceAll("\n[ \t]*(\n[ \t]*)+\n", "\n\n").trim();
    }

    /** The page at path ("/box/article/app/72949.html") on the article host, taken to HttpEngine.serverHost. */
    public static String getFullUrl(String path) {
        return HttpEngine.toServer(ARTICLE_HOST + path);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ContributeDraft load(Context context, String key) {
        ContributeDraft draft = null;
        String json = prefs(context).getString(key, null);
        if (json != null) {
            try {
                draft = new Gson().fromJson(json, ContributeDraft.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return draft != null ? draft : new ContributeDraft();
    }

    private static void save(Context context, String key, ContributeDraft draft) {
        prefs(context).edit().putString(key, new Gson().toJson(draft)).apply();
    }

    private static void clear(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** The publish forms' draft; an empty one when none was saved. */
    public static ContributeDraft loadDraft(Context context) {
        return load(context, DRAFT);
    }

    public static void saveDraft(Context context, ContributeDraft draft) {
        save(context, DRAFT, draft);
    }

    public static void clearDraft(Context context) {
        clear(context, DRAFT);
    }

    /** The texture form's own draft. */
    public static ContributeDraft loadTextureDraft(Context context) {
        return load(context, TEXTURE_DRAFT);
    }

    public static void saveTextureDraft(Context context, ContributeDraft draft) {
        save(context, TEXTURE_DRAFT, draft);
    }

    public static void clearTextureDraft(Context context) {
        clear(context, TEXTURE_DRAFT);
    }

    /** The plug-in form's own draft. */
    public static ContributeDraft loadModeDraft(Context context) {
        return load(context, MODE_DRAFT);
    }

    public static void saveModeDraft(Context context, ContributeDraft draft) {
        save(context, MODE_DRAFT, draft);
    }

    public static void clearModeDraft(Context context) {
        clear(context, MODE_DRAFT);
    }

    /**
     * The name a file is uploaded under: an image (sent as a JPEG copy) takes its own name with
     * ".jpg", any other file keeps its name. "/sdcard/a/shot.png" gives "shot.jpg" for an image.
     */
    public static String getUploadFileName(boolean image, String path) {
        String name = new File(path).getName();
        if (!image) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
    }

    /** Where the JPEG copy of an image to upload under name is written. */
    public static String getImageCachePath(String name) {
        return new File(Environment.getExternalStorageDirectory(), "mctools/temp/contribute/" + name).getAbsolutePath();
    }

    /** Whether the PNG at path has a skin's size: 64 or 128 wide, as high or half as high. */
    public static boolean isSkinImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        return (w == 64 || w == 128) && (h == w || h * 2 == w);
    }

    /** Whether the user confirmed the contribution guide (GuideMeActivity); until then the guide opens first. */
    public static boolean isGuideConfirmed(Context context) {
        return prefs(context).getBoolean(GUIDE_CONFIRMED, false);
    }

    public static void setGuideConfirmed(Context context) {
        prefs(context).edit().putBoolean(GUIDE_CONFIRMED, true).apply();
    }

    /** Records a contribution published from the publish forms. */
    public static void onPublished(Context context) {
        StatisticsUtil.onEvent(context, "contribute_publish_success", null);
    }

    /** Records a contribution published to a theme, under the theme's name. */
    public static void onThemePublished(Context context, String themeName) {
        StatisticsUtil.onEvent(context, "contribute_theme_publish_success", themeName);
    }
}

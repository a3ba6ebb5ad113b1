/*
 * Holds one notification as plain public fields, with nested TextRange entries, each a start and a
 * count, marking parts of the text, and an Action whose six-value Type sits beside a url and a
 * video id.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/** A notification of the signed-in account, and what tapping it opens. */
public class NotificationModel {
    public String id;
    public String text;
    public List<TextRange> bolding_text_indexes;
    public UserModel icon_user;
    public String thumbnail_url;
    public long timestamp;
    public boolean read;
    public Action action;

    public static class TextRange {
        public int start;
        public int count;
    }

    public static class Action {
        public Type action_type;
        public String url;
        public String video_id;

        public enum Type {
            VIDEO, USER, SDK_CREATE_PROFILE, SDK_OPEN_BROWSER, SDK_OPEN_WEBVIEW, SDK_OPEN_PLAYSTORE
        }
    }
}

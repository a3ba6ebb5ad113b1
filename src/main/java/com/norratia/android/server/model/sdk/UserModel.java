/*
 * Holds one profile as public fields: identity texts, follower, following and video counts, and an
 * is_user_following flag.
 */
package com.norratia.android.server.model.sdk;

/** A profile on the SDK's server. */
public class UserModel {
    public String id;
    public String username;
    public String email;
    public String tagline;
    public String profile_color;
    public int followers_count;
    public int following_count;
    public int video_count;
    public boolean is_user_following;
}

/*
 * Fills a profile header whose child views are looked up by resource name in initialize(). setUser
 * fills them from a user model, and setVideosCount fills the video count. setUser also wires the
 * follower and following counts to open a FollowListFragment for that user, which casts the view's
 * context to HostActivity.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.fragment.FollowListFragment;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.UserListTask;

import java.util.Locale;

import app.media.activity.HostActivity;

/**
 * The header of a profile: its letter, name, tagline, followers, following and videos. Tapping the
 * followers or following count opens that list.
 */
public class ProfileInfoHeader extends LinearLayout {
    private TextView letter;
    private TextView username;
    private TextView tagline;
    private TextView followers;
    private TextView following;
    private TextView videos;

    public ProfileInfoHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Finds the header's views; must run before the setters. */
    public void initialize() {
        // findViewById searches this header's children, so initialize must run after they are
        // inflated.
        letter = (TextView) findViewById(MediaUtils.getResourceId("id", "profileLetter"));
        username = (TextView) findViewById(MediaUtils.getResourceId("id", "username"));
        tagline = (TextView) findViewById(MediaUtils.getResourceId("id", "tagline"));
        followers = (TextView) findViewById(MediaUtils.getResourceId("id", "followersCount"));
        following = (TextView) findViewById(MediaUtils.getResourceId("id", "followingCount"));
        videos = (TextView) findViewById(MediaUtils.getResourceId("id", "videosCount"));
    }

    public void setUser(final UserModel user) {
        if (user == null) {
            return;
        }
        if (user.username != null && !user.username.isEmpty()) {
            // The first character is upper-cased with English rules, so the device locale does not
            // change it; "ana" gives "A". A null or empty name leaves the previous letter.
            letter.setText(user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));
        }
        int color = Color.parseColor("#bbbbbb");
        try {
            color = Color.parseColor(user.profile_color);
        } catch (Exception e) {
            // a missing or unreadable colour keeps the grey
        }
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same background. MULTIPLY scales the drawable's pixels by the colour.
        if (letter.getBackground() != null) {
            letter.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        username.setText(user.username);
        tagline.setText(user.tagline);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        followers.setText(MediaUtils.getQuantityString("norratiaFollowers", user.followers_count, user.followers_count));
        following.setText(MediaUtils.getQuantityString("norratiaFollowing", user.following_count, user.following_count));
        followers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the user given to this call, so a later setUser replaces
                // it with a new listener.
                UrlBuilder.showFragment((HostActivity) getContext(), new FollowListFragment(user, UserListTask.UserListType.FOLLOWERS));
            }
        });
        following.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlBuilder.showFragment((HostActivity) getContext(), new FollowListFragment(user, UserListTask.UserListType.FOLLOWING));
            }
        });
    }

    public void setVideosCount(int count) {
        // The number is formatted separately and put in front, and the plural resource supplies
        // the word.
        videos.setText(TextFormatter.formatCount(count) + " " + MediaUtils.getQuantityString("norratiaVideosSansCount", count, count));
    }
}

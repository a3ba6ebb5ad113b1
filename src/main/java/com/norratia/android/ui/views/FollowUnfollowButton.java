package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.ui.tasks.FollowTask;

/**
 * Follows or unfollows a user; checked while the signed-in user follows them. It is hidden for
 * the signed-in user's own profile and when nobody is signed in.
 */
public class FollowUnfollowButton extends ToggleButton implements View.OnClickListener {
    private UserModel user;
    private FollowTask.FollowListener listener;

    public FollowUnfollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setFollowUnfollowTaskListener(FollowTask.FollowListener listener) {
        this.listener = listener;
    }

    public void setUser(UserModel user) {
        this.user = user;
        UserModel me = PlatformFactory.getTarget().getCurrentUser();
        boolean self = me != null && user != null && me.id != null && me.id.equals(user.id);
        setVisibility(user == null || self || !PlatformFactory.getTarget().isLoggedIn() ? View.GONE : View.VISIBLE);
        setChecked(user != null && user.is_user_following);
    }

    @Override
    public void onClick(View v) {
        if (user == null) {
            return;
        }
        // The toggle already flipped; the listener sets the user's flag once the server agrees.
        FollowTask.FollowAction action = user.is_user_following ? FollowTask.FollowAction.UNFOLLOW : FollowTask.FollowAction.FOLLOW;
        new FollowTask(listener, action, user).execute();
    }
}

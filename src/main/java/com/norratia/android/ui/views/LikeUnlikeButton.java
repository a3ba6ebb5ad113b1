/*
 * Shows a video's like count and toggles the like optimistically. A tap records the intended
 * action, flips the model's flag and count at once, and starts a LikeTask with itself as the
 * callback. A failure flips the model back, and both changes go through flip() so the count and
 * flag stay in step.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.tasks.LikeTask;

/**
 * Shows a video's like count; a tap by a signed-in user likes or unlikes it. The count changes at
 * once and goes back if the server refuses.
 */
public class LikeUnlikeButton extends TextView implements View.OnClickListener, LikeTask.LikeListener {
    private VideoModel video;
    private LikeTask.LikeUnlikeListener listener;

    public LikeUnlikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setVideo(VideoModel video) {
        this.video = video;
        refresh();
    }

    public void setLikeUnlikeTaskListener(LikeTask.LikeUnlikeListener listener) {
        this.listener = listener;
    }

    private void refresh() {
        if (video != null) {
            setText("  " + TextFormatter.formatCount(video.like_count));
            setSelected(video.is_user_liking);
        }
    }

    private void flip() {
        video.is_user_liking = !video.is_user_liking;
        // Example: 10 likes, not liked. A tap makes it liked with 11, and a failure flips it back
        // to 10 unliked.
        video.like_count += video.is_user_liking ? 1 : -1;
        refresh();
        if (listener != null) {
            listener.onCountsChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps do nothing without a video or when nobody is signed in.
        if (video == null || !PlatformFactory.getTarget().isLoggedIn()) {
            return;
        }
        // The action must be read before flip(), since flip() inverts is_user_liking.
        LikeTask.LikeAction action = video.is_user_liking ? LikeTask.LikeAction.UNLIKE : LikeTask.LikeAction.LIKE;
        flip();
        new LikeTask(this, action).execute(video.video_id);
    }

    @Override
    public void onLikeSuccess() {
    }

    @Override
    public void onLikeFailure(LikeTask task) {
        flip();
        if (listener != null) {
            listener.onLikeUnlikeFailed(task);
        }
    }
}

/*
 * A popup with two buttons acts on one video: deleting it, and switching it between private and
 * public. Deletion takes two clicks: the first only relabels the delete button in red, and the
 * second disables both buttons and starts a DeleteVideoTask. That task reports back to this popup,
 * which passes the result on to the caller's edit listener. Each privacy click starts a
 * VideoVisibilityTask whose result goes straight to the caller's visibility listener. A touch
 * interceptor dismisses the popup when the user presses outside its content.
 */
package com.norratia.android.ui.dialog;

import app.util.media.AppUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.DeleteVideoTask;
import com.norratia.android.ui.tasks.VideoVisibilityTask;

/**
 * Custom popup window for deleting a video or changing its privacy.
 */
public final class EditVideoPopup extends PopupWindow implements DeleteVideoTask.EditListener {
    private VideoModel video;
    private VideoVisibilityTask.VisibilityListener privacyListener;
    private DeleteVideoTask.EditListener editListener;
    private VideoVisibilityTask privacyTask = null;
    private Button deleteButton, privatePublicButton;
    /**
     * Starts false. The first delete click sets it to true, and nothing here sets it back, so
     * after a failed delete a single click starts another delete.
     */
    private boolean deleting = false;
    /**
     * Seeded from the video and flipped on each click as soon as the request starts, without
     * waiting for the task's result; it picks both the next request and the button label.
     */
    private boolean isPrivate;

    public EditVideoPopup(Context context, VideoModel video,
            VideoVisibilityTask.VisibilityListener privacyListener, DeleteVideoTask.EditListener editListener) {
        super(context);
        this.video = video;
        this.privacyListener = privacyListener;
        this.editListener = editListener;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(
                AppUtils.getResourceId("layout", "z_norratia_popup_edit_video"), null, false);
        this.deleteButton = (Button) view.findViewById(AppUtils.getResourceId("id", "delete"));
        final EditVideoPopup popup = this;
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two-step confirmation: only a click made after the relabel to the red confirm
                // text actually deletes.
                if (deleting) {
                    popup.privatePublicButton.setEnabled(false);
                    popup.deleteButton.setEnabled(false);
                    // Passing the popup as listener routes the outcome through onEditSucceeded and
                    // onEditFailed below, which re-enable the buttons or dismiss.
                    new DeleteVideoTask(popup, popup.video)
                            .execute();
                } else {
                    popup.deleteButton.setText(AppUtils.getStringResource("norratiaReallyDelete"));
                    popup.deleteButton.setTextColor(Color.RED);
                    deleting = true;
                }
            }
        });

        privatePublicButton = (Button) view.findViewById(AppUtils.getResourceId("id", "privatePublic"));
        isPrivate = this.video.user_private;
        privatePublicButton.setText(isPrivate ? AppUtils.getStringResource("norratiaMakePublic")
                        : AppUtils.getStringResource("norratiaMakePrivate"));
        privatePublicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any earlier visibility request is cancelled, so only the latest click's request
                // is left running.
                if (privacyTask != null) {
                    privacyTask.cancel(true);
                }
                // The request asks for the opposite of the current state. For example, when
                // isPrivate is true, PUBLIC is requested, isPrivate becomes false and the label
                // turns to the make-private text.
                privacyTask = new VideoVisibilityTask(popup.privacyListener, isPrivate
                        ? VideoVisibilityTask.VideoVisibility.PUBLIC
                        : VideoVisibilityTask.VideoVisibility.PRIVATE, popup.video);
                privacyTask.execute();
                isPrivate = !isPrivate;
                privatePublicButton.setText(isPrivate ? AppUtils.getStringResource("norratiaMakePublic")
                        : AppUtils.getStringResource("norratiaMakePrivate"));
            }
        });

        setContentView(view);

        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // A touch is handled as outside only when its coordinates fall outside the
                // content's visible rectangle and the action is a press. Moves and releases
                // outside are still forwarded to the content.
                if (!rect.contains((int) event.getX(), (int) event.getY())&& event.getAction() == MotionEvent.ACTION_DOWN) {
                    popup.dismiss();
                } else {
                    view.dispatchTouchEvent(event);
                }
                // Returning true marks every touch as handled here, so touches inside reach the
                // buttons only through the dispatch above.
                return true;
            }
        });
    }

    @Override
    public void onEditSucceeded(VideoModel video) {
        // The caller is told first, then the popup closes.
        editListener.onEditSucceeded(video);
        dismiss();
    }

    @Override
    public void onEditFailed(VideoModel video, StatusModel message) {
        // Both buttons are re-enabled so the user can retry; the deleting flag stays true.
        privatePublicButton.setEnabled(true);
        deleteButton.setEnabled(true);
        editListener.onEditFailed(video, message);
    }
}

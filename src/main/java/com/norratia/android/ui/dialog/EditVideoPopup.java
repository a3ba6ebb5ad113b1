/*
 * Shows a small popup for one video with two buttons: delete, which needs a second tap to confirm,
 * and a private/public toggle. The popup passes itself to the delete task as its listener,
 * forwards each result to the listener it was given, and dismisses itself on success. Visibility
 * changes go to a separate task whose results go straight to the given visibility listener, while
 * the popup flips its own copy of the state at once. A touch interceptor closes the popup when a
 * press lands outside its content.
 */
package com.norratia.android.ui.dialog;

import static app.media.util.MediaUtils.getResourceId;
import static app.media.util.MediaUtils.getStringResource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.DeleteVideoTask;
import com.norratia.android.ui.tasks.DeleteVideoTask.VideoActionListener;
import com.norratia.android.ui.tasks.VideoVisibilityTask;
import com.norratia.android.ui.tasks.VideoVisibilityTask.VideoVisibility;
import com.norratia.android.ui.tasks.VideoVisibilityTask.VisibilityListener;

public final class EditVideoPopup extends PopupWindow implements VideoActionListener {
    private Button deleteButton;
    private Button privacyButton;
    private VisibilityListener callback;
    private VideoActionListener listener;
    /**
     * Only the latest visibility task is kept, so a fresh tap can cancel one that is still
     * pending.
     */
    private VideoVisibilityTask privacyTask = null;
    /**
     * Seeded from the video's user_private flag and flipped on every tap before the task reports
     * back, so the button label follows the last request, not the server's answer.
     */
    private boolean isPrivate;
    private VideoModel video;
    /**
     * Set by the first delete tap and never cleared, so after a failed delete one more tap deletes
     * at once.
     */
    private boolean confirmed = false;

    public EditVideoPopup(Context context, VideoModel videoModel, VisibilityListener privacyListener, VideoActionListener listener) {
        super(context);
        this.video = videoModel;
        this.callback = privacyListener;
        this.listener = listener;
        // Inflated with no parent, so the content view is the popup's own root and is the one the
        // touch interceptor measures.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getResourceId("layout", "z_norratia_popup_edit_video"), null, false);
        this.deleteButton = (Button) view.findViewById(getResourceId("id", "delete"));
        this.deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only asks for confirmation; the second one deletes.
                if (EditVideoPopup.this.confirmed) {
                    // Both buttons stay disabled while the delete runs, so neither a second delete
                    // nor a visibility change can start; only onVideoDeleteFailed turns them back
                    // on.
                    EditVideoPopup.this.privacyButton.setEnabled(false);
                    EditVideoPopup.this.deleteButton.setEnabled(false);
                    new DeleteVideoTask(EditVideoPopup.this, EditVideoPopup.this.video).execute(new Void[0]);
                    return;
                }
                EditVideoPopup.this.deleteButton.setText(getStringResource("norratiaReallyDelete"));
                EditVideoPopup.this.deleteButton.setTextColor(Color.RED);
                EditVideoPopup.this.confirmed = true;
            }
        });
        this.privacyButton = (Button) view.findViewById(getResourceId("id", "privatePublic"));
        this.isPrivate = this.video.user_private;
        this.privacyButton.setText(this.isPrivate ? getStringResource("norratiaMakePublic") : getStringResource("norratiaMakePrivate"));
        this.privacyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EditVideoPopup.this.privacyTask != null) {
                    EditVideoPopup.this.privacyTask.cancel(true);
                }
                // Requests the opposite of the current state: with isPrivate true it asks for
                // PUBLIC, then isPrivate becomes false and the label reads make private.
                EditVideoPopup.this.privacyTask = new VideoVisibilityTask(EditVideoPopup.this.callback, EditVideoPopup.this.isPrivate ? VideoVisibility.PUBLIC : VideoVisibility.PRIVATE, EditVideoPopup.this.video);
                EditVideoPopup.this.privacyTask.execute(new Void[0]);
                EditVideoPopup.this.isPrivate = !EditVideoPopup.this.isPrivate;
                EditVideoPopup.this.privacyButton.setText(EditVideoPopup.this.isPrivate ? getStringResource("norratiaMakePublic") : getStringResource("norratiaMakePrivate"));
            }
        });
        setContentView(view);
        // Wrap-content sizing lets the window take the size of the inflated layout.
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchInterceptor(new OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // A press outside the content closes the popup; everything else goes to the content.
                Rect r = new Rect();
                view.getGlobalVisibleRect(r);
                // Only a press that starts outside the content's visible
                // rectangle dismisses; moves and releases are always forwarded.
                if (r.contains((int) event.getX(), (int) event.getY()) || event.getAction() != MotionEvent.ACTION_DOWN) {
                    view.dispatchTouchEvent(event);
                } else {
                    EditVideoPopup.this.dismiss();
                }
                return true;
            }
        });
    }

    @Override
    public void onVideoDeleted(VideoModel video) {
        // Forwards the deletion first and only then closes the popup.
        this.listener.onVideoDeleted(video);
        dismiss();
    }

    @Override
    public void onVideoDeleteFailed(VideoModel video, StatusModel status) {
        // On failure the popup stays open and its buttons work again, so the delete can be retried.
        this.privacyButton.setEnabled(true);
        this.deleteButton.setEnabled(true);
        this.listener.onVideoDeleteFailed(video, status);
    }
}

/*
 * Abstract base for player screens. onCreateView inflates the player layout, looks up the video
 * container, grid and loading view, and creates a MediaControllerView anchored to the video
 * container. A touch anywhere on the root view toggles the controller through
 * toggleMediaController. Subclasses build on these protected views and may override
 * onVisibilityChanged, which is empty here.
 */
package com.norratia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.ui.views.MediaControllerView;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.media.util.MediaUtils;
import lib.ui.base.fragment.ContentFragment;

public abstract class PlayerFragment extends ContentFragment {
    protected View rootView;
    protected PullToRefreshGridView intermediateBottom;
    protected FrameLayout videoContainer;
    protected MediaControllerView mediaController;
    /**
     * Starts at 0. This class never reads or changes it; subclasses can use it.
     */
    protected int currentPosition;
    protected View loadingView;

    public PlayerFragment() {
        this.currentPosition = 0;
    }

    /**
     * Uses mediaController, so it must run after onCreateView has created the controller.
     */
    protected final void toggleMediaController() {
        if (this.mediaController.isShowing()) {
            this.mediaController.hide();
        }
        else {
            this.mediaController.show(0);
        }
    }

    @Override
    @SuppressLint({ "SetJavaScriptEnabled" })
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_player"), viewGroup, false);
        this.videoContainer = (FrameLayout)this.rootView.findViewById(MediaUtils.getResourceId("id", "videoSurfaceContainer"));
        this.intermediateBottom = (PullToRefreshGridView)this.rootView.findViewById(MediaUtils.getResourceId("id", "intermediateBottom"));
        this.loadingView = this.rootView.findViewById(MediaUtils.getResourceId("id", "loadingView"));
        final PlayerFragment fragment = this;
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint({ "ClickableViewAccessibility" })
            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Only ACTION_DOWN toggles, so one tap toggles once. Returning true consumes
                // every event of the gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    fragment.toggleMediaController();
                }
                return true;
            }
        });
        (this.mediaController = new MediaControllerView(this.getActivity())).setAnchorView(this.videoContainer);
        return this.rootView;
    }

    /**
     * Empty by default; subclasses may override it.
     */
    protected void onVisibilityChanged(final boolean toFullscreen) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

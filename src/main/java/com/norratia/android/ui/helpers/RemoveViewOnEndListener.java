/*
 * When the animation it listens to ends, removes the cover view from the container view; both
 * views are fixed when the listener is constructed.
 */
package com.norratia.android.ui.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class RemoveViewOnEndListener extends AnimatorListenerAdapter {
    private ViewGroup contentView;
    private View coverView;

    RemoveViewOnEndListener(ViewGroup contentView, View coverView) {
        this.contentView = contentView;
        this.coverView = coverView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.contentView.removeView(this.coverView);
    }
}

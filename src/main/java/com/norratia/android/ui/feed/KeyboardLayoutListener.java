/*
 * Watches global layout passes. When the window's visible height changes, as it does when the soft
 * keyboard opens or closes, it shifts the target view vertically relative to the bottom of the
 * main view.
 */
package com.norratia.android.ui.feed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.media.util.MediaUtils;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	private View targetView;
	private Object layoutParams;
	private int visibleHeight;
	
	public KeyboardLayoutListener(View targetView) {
		this.targetView = targetView;
		// The height at construction is the baseline; only later changes move the view.
		this.visibleHeight = computeVisibleHeight();
	}
	
	private int computeVisibleHeight() {
		Rect bounds = new Rect();
		targetView.getWindowVisibleDisplayFrame(bounds);
		return bounds.bottom - bounds.top;
	}
	
	public void onGlobalLayout() {
		if (layoutParams == null) {
			// Layout params are null until the view is attached, and layout passes before that are
			// ignored.
			layoutParams = targetView.getLayoutParams();
		}
		if (layoutParams == null) {
			return;
		}
		
		int realVisibleHeight = computeVisibleHeight();
			
		if (realVisibleHeight != visibleHeight) {
			// visible area changed: reposition the view
			
			int bottomToNorratiaMain;
			int normalHeight = targetView.getRootView().getHeight();
			
			View norratiaMain = targetView.getRootView().findViewById(MediaUtils.getResourceId("id", "norratia_main"));
			if (norratiaMain == null) {
				return;
			}
			
			bottomToNorratiaMain = norratiaMain.getBottom();
			int visibleHeightDiff = normalHeight - realVisibleHeight;
			
			if (visibleHeightDiff > 0) {
				// shift by the gap between the bottom of the visible area and the bottom of the main view
				float newTranslationY = normalHeight + (-visibleHeightDiff) - bottomToNorratiaMain;
				targetView.setTranslationY(newTranslationY);
			} else {
				targetView.setTranslationY(-visibleHeightDiff);
			}
			
			visibleHeight = realVisibleHeight;
		}
	}

}

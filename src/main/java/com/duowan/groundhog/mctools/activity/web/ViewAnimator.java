/*
 * Static helpers that play a combined fade and 200-pixel slide on a view. slideIn fades from
 * transparent to opaque while moving from an offset back to the view's laid-out spot. slideOut
 * fades out while moving away, then hides the view as GONE. The two-argument forms pass a 500 ms
 * duration, and each call clears whatever animation the view is running before it starts the new
 * set.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class ViewAnimator {

	public static void slideIn(final View view, final int enterFrom) {
		slideIn(view, enterFrom, 500);
	}

	/**
	 * 淡入并平移到原位。enterFrom：0 从上方，1 从左侧，2 从右侧，3 从下方，其它不平移。
	 */
	public static void slideIn(final View view, final int enterFrom,
			int duration) {
		if (view == null)
			return;
		// These starting values are partial defaults that some cases keep: case 1 keeps x = -200
		// (starts 200 px to the left, y unchanged), and case 3 keeps y = 200 (starts 200 px below,
		// x unchanged). Any value outside 0 to 3 zeroes both, so only the fade plays.
		float fromXDelta = -200;
		float fromYDelta = 200;
		switch (enterFrom) {
		case 0: {
			fromXDelta = 0;
			fromYDelta = -200;
			break;
		}
		case 1: {
			fromYDelta = 0;
			break;
		}
		case 2: {
			fromXDelta = 200;
			fromYDelta = 0;
			break;
		}
		case 3: {
			fromXDelta = 0;
			break;
		}
		default:
			fromXDelta = 0;
			fromYDelta = 0;
			break;
		}

		// With true, both children share the set's interpolator, and giving each the same duration
		// makes the fade and the slide finish together.
		AnimationSet mAnimationSet = new AnimationSet(true);
		Animation mAnimation = new AlphaAnimation(0.0f, 1.0f);
		mAnimation.setDuration(duration);
		mAnimationSet.addAnimation(mAnimation);
		Animation mTranslate = new TranslateAnimation(fromXDelta, 0.0f,
				fromYDelta, 0.0f);
		mTranslate.setDuration(duration);
		mAnimationSet.addAnimation(mTranslate);
		// VISIBLE is set when the animation starts, so a view that was GONE or INVISIBLE shows up
		// at once instead of only when the slide ends.
		mAnimationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);

			}
		});

		// This drops any animation already on the view, for example a slideOut still running, so
		// the new set starts from a clean state.
		view.clearAnimation();
		view.startAnimation(mAnimationSet);

	}

	public static void slideOut(final View view, final int enterFrom) {
		slideOut(view, enterFrom, 500);
	}

	/**
	 * 淡出并平移离开。enterFrom：0 向下，1 向右，2 向左，3 向上，其它不平移。
	 */
	public static void slideOut(final View view, final int enterFrom,
			int duration) {

		if (view == null)
			return;
		// These defaults mirror slideIn. Case 1 keeps toXDelta 200 and case 3 keeps toYDelta -200.
		// A given code keeps the direction of travel: 1 enters moving right in slideIn and leaves
		// moving right here.
		float toXDelta = 200;
		float toYDelta = -200;
		switch (enterFrom) {
		case 0: {
			toXDelta = 0;
			toYDelta = 200;
			break;
		}
		case 1: {
			toYDelta = 0;
			break;
		}
		case 2: {
			toXDelta = -200;
			toYDelta = 0;
			break;
		}
		case 3: {
			toXDelta = 0;
			break;
		}
		default:
			toXDelta = 0;
			toYDelta = 0;
			break;
		}
		Animation mAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAnimation.setDuration(duration);
		TranslateAnimation mTranslate = new TranslateAnimation(0.0f, toXDelta,
				0.0f, toYDelta);
		mTranslate.setDuration(duration);
		AnimationSet mAnimationSet = new AnimationSet(true);
		mAnimationSet.addAnimation(mAnimation);
		mAnimationSet.addAnimation(mTranslate);
		mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The view stays VISIBLE while it fades and becomes GONE only at the end, so it
				// gives up its layout space only after it is invisible.
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
		});

		view.clearAnimation();
		view.startAnimation(mAnimationSet);
	}

}

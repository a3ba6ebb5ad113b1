/*
 * Fades the tab bar's progress strip out over 1000 ms with a decelerating alpha animation and then
 * hides it. This happens when the animator it listens to either ends or is cancelled.
 */
package com.norratia.android.ui.views;

import lib.ui.base.fragment.ContentFragment;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

class ProgressFadeOutListener
  implements Animator.AnimatorListener
{
  /**
   * Held strongly; the fragment is reached only through the tab bar's weak reference.
   */
  private NorratiaTabBar tabBar;

  ProgressFadeOutListener(NorratiaTabBar tabBar)
  {
    this.tabBar = tabBar;
  }
  
  /**
   * Cancelling triggers the same fade as a normal end, so a cancel from updateProgress also starts
   * it.
   */
  public void onAnimationCancel(Animator animator)
  {
    final View view = tabBar.progressView;
    AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
    fadeOut.setDuration(1000L);
    fadeOut.setInterpolator(new DecelerateInterpolator());
    fadeOut.setAnimationListener(new Animation.AnimationListener()
    {
      // An AlphaAnimation only changes how the view is drawn, so without GONE the strip would show
      // at full opacity again when the fade ends.
      public void onAnimationEnd(Animation animation)
      {
        ContentFragment fragment = tabBar.activityRef.get();
        if (fragment != null) {
          fragment.getHostActivity().runOnUiThread(new Runnable()
          {
            public void run()
            {
              view.setVisibility(View.GONE);
            }
          });
        }
      }
      
      public void onAnimationRepeat(Animation animation) {}
      
      public void onAnimationStart(Animation animation) {}
    });
    // Stops any view animation already running on the strip before this one starts.
    view.clearAnimation();
    view.startAnimation(fadeOut);
  }
  
  public void onAnimationEnd(Animator animator)
  {
    final View view = tabBar.progressView;
    AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
    fadeOut.setDuration(1000L);
    fadeOut.setInterpolator(new DecelerateInterpolator());
    fadeOut.setAnimationListener(new Animation.AnimationListener()
    {
      public void onAnimationEnd(Animation animation)
      {
        ContentFragment fragment = tabBar.activityRef.get();
        if (fragment != null) {
          fragment.getHostActivity().runOnUiThread(new Runnable()
          {
            public void run()
            {
              view.setVisibility(View.GONE);
            }
          });
        }
      }
      
      public void onAnimationRepeat(Animation animation) {}
      
      public void onAnimationStart(Animation animation) {}
    });
    view.clearAnimation();
    view.startAnimation(fadeOut);
  }
  
  public void onAnimationRepeat(Animator animator) {}
  
  public void onAnimationStart(Animator animator) {}
}

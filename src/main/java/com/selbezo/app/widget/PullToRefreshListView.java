/*
 * A ListView whose first row serves as a pull-down refresh header. Finger moves stretch the
 * header's top padding, and scroll callbacks switch its tip text and arrow between the pull and
 * release prompts. Lifting the finger while in the release state shows a progress bar and calls
 * the refresh listener. The fields state, scrollState and bounceBackPending are shared by
 * onScroll, onScrollStateChanged and onTouchEvent. Selecting position 1 after attach, after
 * setAdapter and after a cancelled pull scrolls the header row out of view.
 */
package com.selbezo.app.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
  // 1 tap to refresh, 2 pull to refresh, 3 release to refresh, 4 refreshing
  protected int state;
  /**
   * Last value passed to onScrollStateChanged; onScroll uses it to choose between updating the
   * prompts (touch scroll) and snapping back (fling).
   */
  protected int scrollState;
  /**
   * Outside listener that receives every forwarded scroll callback; kept apart because this view
   * registers itself through super.setOnScrollListener.
   */
  private AbsListView.OnScrollListener scrollListener;
  private OnRefreshListener refreshListener;
  private RelativeLayout headerLayout;
  private TextView tipText;
  private TextView lastUpdatedText;
  private RotateAnimation flipUpAnimation;
  private RotateAnimation flipDownAnimation;
  private ProgressBar progressBar;
  private ImageView arrowImage;
  /**
   * Raw screen Y of the latest ACTION_DOWN; the pull distance in updateHeaderPadding is measured
   * from here.
   */
  private int touchStartY;
  /**
   * Resting top padding of the header, restored by resetHeaderPadding.
   */
  private int headerPaddingTop;
  /**
   * Header height threshold: onScroll and onTouchEvent compare the header's bottom edge against
   * it, and updateHeaderPadding adds it to the pull distance.
   */
  private int headerOffset;
  /**
   * Set when a fling reaches the top; while set, later fling callbacks keep reselecting row 1.
   * Cleared on idle or on any touch handled in onTouchEvent.
   */
  private boolean bounceBackPending;
  /**
   * Touches whose local Y lies above this value skip header handling; -1 turns the check off.
   */
  private int topInterceptY;

  protected PullToRefreshListView() {
    super(null);
  }

  /**
   * Only the top padding changes; the other three sides are read back so they stay as they are.
   */
  private void resetHeaderPadding() {
    this.headerLayout.setPadding(this.headerLayout.getPaddingLeft(), this.headerPaddingTop,
        this.headerLayout.getPaddingRight(), this.headerLayout.getPaddingBottom());
  }

  /**
   * Does nothing while refreshing (state 4). The scrollbar is hidden for the drag only when
   * vertical fading edges are on, and ACTION_UP turns it back on.
   */
  private void updateHeaderPadding(MotionEvent event) {
    if (this.state != 4) {
      if (isVerticalFadingEdgeEnabled()) {
        setVerticalScrollBarEnabled(false);
      }
      int rawY = (int) event.getRawY();
      if ((this.tipText.getVisibility() == View.GONE)
          || (this.arrowImage.getVisibility() == View.GONE)) {
        this.tipText.setVisibility(View.VISIBLE);
        this.arrowImage.setVisibility(View.VISIBLE);
      }
      // Halving makes the header grow at half the finger's speed, e.g. start 100, rawY 300,
      // headerOffset 60 gives (200 + 60) / 2 = 130.
      int paddingTop = (rawY - this.touchStartY + this.headerOffset) / 2;
      this.headerLayout.setPadding(this.headerLayout.getPaddingLeft(), paddingTop,
          this.headerLayout.getPaddingRight(), this.headerLayout.getPaddingBottom());
    }
  }

  /**
   * Returns the header to the tap state only when it is not already in it. This restores the
   * padding, arrow image and label, stops the arrow animation, and hides the tip, arrow and
   * spinner.
   */
  private void resetHeaderState() {
    if (this.state != 1) {
      this.state = 1;
      resetHeaderPadding();
      this.tipText.setText(R.string.pull_to_refresh_tap_label);
      this.tipText.setVisibility(View.GONE);
      this.arrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
      this.arrowImage.clearAnimation();
      this.arrowImage.setVisibility(View.GONE);
      this.progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Clears the arrow drawable; resetHeaderState puts the arrow image back later.
   */
  public void showRefreshing() {
    resetHeaderPadding();
    this.arrowImage.setVisibility(View.GONE);
    this.arrowImage.setImageDrawable(null);
    this.progressBar.setVisibility(View.VISIBLE);
    this.tipText.setText(R.string.pull_to_refresh_refreshing_label);
    this.state = 4;
  }

  /**
   * Only calls out to the listener; the header state is left as it is.
   */
  public void notifyRefresh() {
    if (this.refreshListener != null) {
      this.refreshListener.onRefresh();
    }
  }

  public int getTopInterceptY() {
    return topInterceptY;
  }

  /**
   * Registers through super because the overridden setOnScrollListener only stores a listener.
   * Selecting row 1 hides the header at position 0.
   */
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    super.setOnScrollListener(this);
    setSelection(1);
  }

  /**
   * The down position is recorded here because interception sees ACTION_DOWN before children can
   * consume it. Whether to intercept is still left to ListView.
   */
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      this.touchStartY = (int) event.getRawY();
    }
    return super.onInterceptTouchEvent(event);
  }

  /**
   * Three cases: during a touch scroll (not refreshing), the prompts are updated; when a fling
   * reaches row 0, the list snaps to row 1 and a bounce is marked pending; otherwise the snap
   * repeats only while a pending bounce is still flinging.
   */
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    if ((this.scrollState == SCROLL_STATE_TOUCH_SCROLL) && (this.state != 4)) {
      ImageView arrow = this.arrowImage;
      if (firstVisibleItem == 0) {
        arrow.setVisibility(View.VISIBLE);
        // Pull prompt when the header is mostly hidden, e.g. headerOffset 60: bottom 70 < 80 and
        // top -10 < 0. In state 3 a far-pulled header matches here but fails the inner test, so
        // the release prompt stays on without restarting its animation.
        if (((this.headerLayout.getBottom() < this.headerOffset + 20) && (this.headerLayout.getTop() < 0))
            || (this.state == 3)) {
          // The state != 2 test keeps the text and animation from being reapplied on every scroll
          // event.
          if ((this.headerLayout.getBottom() < this.headerOffset + 20)
              && (this.state != 2)) {
            this.tipText.setVisibility(View.VISIBLE);
            this.tipText.setText(R.string.pull_to_refresh_pull_label);
            // Flips the arrow back down only when coming from the release state, not from the idle
            // tap state.
            if (this.state != 1) {
              this.arrowImage.clearAnimation();
              this.arrowImage.startAnimation(this.flipDownAnimation);
            }
            this.state = 2;
          }
        } else {
          // Reached when the state is not 3 and the header is pulled far enough (bottom at least
          // headerOffset + 20, or top at or below the list's top edge).
          this.tipText.setVisibility(View.VISIBLE);
          this.tipText.setText(R.string.pull_to_refresh_release_label);
          this.arrowImage.clearAnimation();
          this.arrowImage.startAnimation(this.flipUpAnimation);
          this.state = 3;
        }
      } else {
        // Row 0 has scrolled away, so any pull in progress is cancelled.
        arrow.setVisibility(View.GONE);
        resetHeaderState();
      }
    } else if (((this.scrollState != SCROLL_STATE_FLING) || (firstVisibleItem != 0))
        || (this.state == 4)) {
      if ((this.bounceBackPending) && (this.scrollState == SCROLL_STATE_FLING)) {
        setSelection(1);
      }
    } else {
      // A fling has reached the header while not refreshing: jump back to row 1 so the header
      // never shows from a fling.
      setSelection(1);
      this.bounceBackPending = true;
    }
    if (this.scrollListener != null) {
      this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }

  public void onScrollStateChanged(AbsListView view, int newScrollState) {
    this.scrollState = newScrollState;
    // SCROLL_STATE_IDLE ends any pending bounce-back.
    if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      this.bounceBackPending = false;
    }
    if (this.scrollListener != null) {
      this.scrollListener.onScrollStateChanged(view, newScrollState);
    }
  }

  /**
   * Touch handling is guarded so that an exception here is printed and the event still reaches
   * ListView. The result is always ListView's own.
   */
  public boolean onTouchEvent(MotionEvent event) {
    try {
      int topY = (int) event.getY();
      // Any touch in the allowed zone cancels a pending fling bounce.
      if ((this.topInterceptY == -1) || (this.topInterceptY <= topY)) {
        this.bounceBackPending = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
          updateHeaderPadding(event);
          break;
        case MotionEvent.ACTION_UP:
          if (!isVerticalScrollBarEnabled()) {
            setVerticalScrollBarEnabled(true);
          }
          // On release at the top: a fully pulled header in the release state starts a refresh. A
          // partly shown header is reset and scrolled away.
          if ((getFirstVisiblePosition() == 0) && (this.state != 4)) {
            if (((this.headerLayout.getBottom() >= this.headerOffset)
                || (this.headerLayout.getTop() >= 0))
                && (this.state == 3)) {
              this.state = 4;
              showRefreshing();
              notifyRefresh();
            } else if ((this.headerLayout.getBottom() < this.headerOffset)
                || (this.headerLayout.getTop() <= 0)) {
              resetHeaderState();
              setSelection(1);
            }
          }
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return super.onTouchEvent(event);
  }

  /**
   * Reselects row 1 so new data shows with the header hidden.
   */
  public void setAdapter(ListAdapter adapter) {
    super.setAdapter(adapter);
    setSelection(1);
  }

  /**
   * Null hides the last-updated label instead of showing empty text.
   */
  public void setLastUpdated(CharSequence lastUpdated) {
    if (lastUpdated != null) {
      this.lastUpdatedText.setVisibility(View.VISIBLE);
      this.lastUpdatedText.setText(lastUpdated);
    } else {
      this.lastUpdatedText.setVisibility(View.GONE);
    }
  }

  public void setOnRefreshListener(OnRefreshListener listener) {
    this.refreshListener = listener;
  }

  /**
   * Only stored; this view stays registered as its own scroll listener and forwards each callback.
   */
  public void setOnScrollListener(AbsListView.OnScrollListener listener) {
    this.scrollListener = listener;
  }

  /**
   * Pass -1 to let touches anywhere drive the header.
   */
  public void setTopInterceptY(int topInterceptY) {
    this.topInterceptY = topInterceptY;
  }

  public static abstract interface OnRefreshListener {
    public abstract void onRefresh();
  }
}

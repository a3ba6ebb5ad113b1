package com.norratia.android.ui.feed;

import android.view.View;
import android.widget.AbsListView;

import android.support.v4.view.ViewPager;

/**
 * Slides a view between 0 and -maxOffset as the list scrolls. Any pager movement resets it to 0.
 */
public final class ScrollTranslationListener implements ViewPager.OnPageChangeListener, AbsListView.OnScrollListener {
	
	private View translatedView;
	private int maxOffset;
	
	/**
	 * -1 means the list had no children on the last scroll event.
	 */
	private int firstVisibleIndex = -1;
	private int firstChildTop = 0;
	
	private int anchorTop = 0;
	private int anchorPosition = 0;
	private View anchorView = null;
	
	public ScrollTranslationListener(View translatedView, int maxOffset) {
		this.translatedView = translatedView;
		this.maxOffset = maxOffset;
	}
	
	public void setTranslatedView(View view) {
		translatedView = view;
	}
	
	public void setMaxOffset(int maxOffset) {
		this.maxOffset = maxOffset;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		resetTranslation();
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getChildCount() > 0) {
			firstVisibleIndex = firstVisibleItem;
			firstChildTop = view.getChildAt(0).getTop();
		} else {
			firstVisibleIndex = -1;
			firstChildTop = 0;
		}

		// choose an anchor from the visible list items, and keep track of how far down the screen it is
		// if the anchor is still there, on the next scroll event we can check the change in anchor offset
		// and translate up by that much
		
		if (anchorView == null) {
			if (view.getChildCount() > 0) {
				// The middle visible child becomes the anchor.
				anchorView = view.getChildAt(view.getChildCount() / 2);
				anchorTop = anchorView.getTop();
				anchorPosition = view.getPositionForView(anchorView);
			}
		} else {
			// If the anchor was detached or recycled to another position, it is dropped. That
			// scroll event moves nothing, and the next one picks a new anchor.
			boolean anchorStillListed = (anchorView.getParent() == view) && (view.getPositionForView(anchorView) == anchorPosition);
			if (anchorStillListed) {
				int newTop = anchorView.getTop();
				// Example: the anchor moves from 400 to 370 while the translation is -10, giving
				// -40.
				float newTranslationY = newTop - anchorTop + translatedView.getTranslationY();
				// at the top of the list, don't translate further up than the first child's top
				if (firstVisibleIndex == 0) {
					newTranslationY = Math.max(newTranslationY, firstChildTop);
				}
				// never translate down past the resting position
				newTranslationY = Math.min(newTranslationY, 0);
				// never translate up further than maxOffset
				newTranslationY = Math.max(newTranslationY, -maxOffset);
				translatedView.setTranslationY(newTranslationY);
				anchorTop = newTop;
			} else {
				anchorView = null;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// once scrolling stops, snap fully in or out
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstVisibleIndex != 0) {
			snapToNearest();
		}
	}
	
	public void snapToNearest() {
		// Example: with maxOffset 100, a translation of -60 snaps out and -40 snaps back to 0.
		if (Math.abs(translatedView.getTranslationY()) > maxOffset / 2.0F) {
			translateOut();
		} else {
			resetTranslation();
		}
	}
	
	public void translateOut() {
		translatedView.setTranslationY(-maxOffset);
	}
	
	public void resetTranslation() {
		translatedView.setTranslationY(0);
	}

	/** The feed shows its first rows: the strip comes back. */
	public void onFeedAtTop() {
		resetTranslation();
	}

	/** The feed shows its last rows: the strip comes back. */
	public void onFeedAtBottom() {
		resetTranslation();
	}

	/** A new drag starts: a new anchor is chosen on the next scroll. */
	public void onFeedStartScrolling() {
		anchorView = null;
	}

	public void onFeedStopScrolling() {
		snapToNearest();
	}

	/** Only the first row keeps the strip in; further down it follows the scrolling. */
	public void onFeedPositionChanged(int firstVisiblePosition, int totalCount) {
		if (firstVisiblePosition == 0) {
			resetTranslation();
		}
	}
}

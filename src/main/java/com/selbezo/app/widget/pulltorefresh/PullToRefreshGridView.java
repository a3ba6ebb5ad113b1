/*
 * Supplies a GridView as the base class's refreshable content and answers its two readiness checks
 * from the grid's scroll position. isReadyForPullDown asks whether the first item sits at the top,
 * and isReadyForPullUp asks whether the last item sits at the bottom. An empty grid allows both
 * pulls. Each check casts contentView to GridView, so it relies on the view from
 * createRefreshableView being that grid.
 */
package com.selbezo.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.GridView;

import com.duowan.groundhog.mctools.R;

/**
 * Pull-to-refresh around a GridView, using the same top and bottom checks as the list version.
 */
public class PullToRefreshGridView extends PullToRefreshBase {
	private boolean isFirstItemVisible()
	{
		int listLength = ((GridView) contentView).getCount();
		// An empty grid counts as being at the top.
		if (listLength == 0) {
			return true;
		}

		// Stays false unless position 0 is on screen and its child exists, so a scrolled grid or
		// one with no laid-out children refuses the pull.
		boolean isLoaded = false;
		if (((GridView) contentView).getFirstVisiblePosition() == 0) {
			final View firstVisibleChild = ((GridView) contentView).getChildAt(0);
			if (firstVisibleChild != null) {
				isLoaded = firstVisibleChild.getTop() >= ((GridView) contentView).getTop();
			}
		}
		return isLoaded;
	}

	private boolean isLastItemVisible() {
		int length = ((GridView) contentView).getCount();
		int last = ((GridView) contentView).getLastVisiblePosition();
		if (length == 0) {
			return true;
		}

		boolean result = false;
		// Last Item is visible
		if (last == length - 1) {
			int firstVisiblePosition = ((GridView) contentView).getFirstVisiblePosition();
			// Children are indexed from the first visible position: with first 3 and last 11, this
			// reads getChildAt(8).
			final int childIndex = last - firstVisiblePosition;
			final View lastVisibleChild = ((GridView) contentView).getChildAt(childIndex);
			if (lastVisibleChild != null) {
				// Ready only when the last child's bottom has not gone below the grid's bottom
				// value.
				result = lastVisibleChild.getBottom() <= ((GridView) contentView).getBottom();
			}
		}

		return result;
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs){
		return createGridView(context,attrs);
	}
	protected final GridView createGridView(Context context, AttributeSet attrs) {
		GridView gridView = new GridView(context, attrs);
		// Every grid built here gets the id R.id.gridview.
		gridView.setId(R.id.gridview);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isFirstItemVisible();
	}

	@Override
	protected boolean isReadyForPullUp() {
		return isLastItemVisible();
	}


	/**
	 * This layout reports no context-menu info.
	 */
	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return null;
	}

	/**
	 * Forwards to the inner GridView.
	 */
	public void setNumColumns(int numCol){
		((GridView)contentView).setNumColumns(numCol);
	}

	protected PullToRefreshGridView() {
		super(null);
	}

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}

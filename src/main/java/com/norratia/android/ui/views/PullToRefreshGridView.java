/*
 * Shows a list adapter's items in a grid framed by whole-row header and footer views, and draws a
 * bar that grows as the user drags down at the top, calling a listener once the drag reaches a set
 * distance. GridView never gets the caller's adapter: setAdapter registers RowsAdapter's observer
 * on it and hands GridView the RowsAdapter, which maps each position to a header cell, an item
 * cell, a padding cell or a footer cell and forwards data changes. Each header or footer sits in a
 * FullWidthRow at its row's first column, and invisible Placeholder cells copying that row's
 * height fill the other columns. onTouchEvent keeps the drag in touchStartY and pull, which
 * dispatchDraw reads to size the bar.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.media.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid with full-width header and footer rows, like a ListView's, that can be pulled down at
 * its top to refresh. A header or footer takes a whole row: getNumColumns() positions, so an
 * item's index is its position minus getHeaderViewCount() * getNumColumns().
 */
public class PullToRefreshGridView extends GridView {
    /**
     * Called from touch handling when a pull reaches maxPullDistance; refreshing then stays off
     * until setRefreshable(true) is called again.
     */
    public interface PullToRefreshListener {
        void onRefresh(PullToRefreshGridView view);
    }

    /**
     * Each view takes getNumColumns() cells before the items, in the order added.
     */
    private final List<View> headers = new ArrayList<View>();
    /**
     * Each view takes getNumColumns() cells after the items, which are then padded to whole rows.
     */
    private final List<View> footers = new ArrayList<View>();
    /**
     * Created only after GridView's constructor has run, so it is still null if that constructor
     * calls setNumColumns.
     */
    private final RowsAdapter rows = new RowsAdapter();
    /**
     * The caller's adapter; null is treated as zero items.
     */
    private ListAdapter adapter;
    /** Set by GridView's constructor from the layout, before the fields below are initialized. */
    private int numColumns;
    private PullToRefreshListener refreshListener;
    private boolean refreshable;
    /**
     * Drag in pixels that fires a refresh and makes the bar full width; setMaxPullDistance keeps
     * it at least 1.
     */
    private int maxPullDistance = 200;
    /**
     * Pixels from the grid's top to the bar's top edge.
     */
    private int pullBarTopMargin;
    /**
     * Y of the ACTION_DOWN that began the tracked drag, or -1 when none is tracked or its refresh
     * has already fired.
     */
    private float touchStartY = -1;
    /**
     * Current downward drag in pixels, 0 when there is none; it sets the bar's width.
     */
    private float pull;
    private final Paint pullPaint = new Paint();

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullPaint.setColor(MediaUtils.getColorResource("norratiaButtonActive"));
    }

    @Override
    public void setNumColumns(int columns) {
        // A count below 1 becomes 1, so AUTO_FIT (-1) turns into a single column and RowsAdapter
        // never divides by zero.
        numColumns = Math.max(columns, 1);
        super.setNumColumns(numColumns);
        // Null while GridView's constructor applies the layout's column count; only numColumns is
        // set then.
        if (rows != null) {
            rows.notifyDataSetChanged();
        }
    }

    @Override
    public int getNumColumns() {
        // The max covers a numColumns still at 0 before any setNumColumns call.
        return Math.max(numColumns, 1);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter's
        // changes reach RowsAdapter.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(rows.observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(rows.observer);
        }
        // GridView always gets the same wrapper, even for a null adapter.
        super.setAdapter(rows);
    }

    @Override
    public ListAdapter getAdapter() {
        // Positions GridView reports, as to click listeners, count header cells, so they match
        // this wrapper and not the caller's adapter.
        return rows;
    }

    public void addHeaderView(View view) {
        headers.add(view);
        rows.notifyDataSetChanged();
    }

    public void removeHeaderView(View view) {
        // Only a view that was actually present causes a relayout.
        if (headers.remove(view)) {
            rows.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    public void addFooterView(View view) {
        footers.add(view);
        rows.notifyDataSetChanged();
    }

    public void removeFooterView(View view) {
        if (footers.remove(view)) {
            rows.notifyDataSetChanged();
        }
    }

    public void setPullToRefreshListener(PullToRefreshListener listener) {
        refreshListener = listener;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public void setMaxPullDistance(int distance) {
        maxPullDistance = Math.max(distance, 1);
    }

    public void setPullBarTopMargin(int margin) {
        pullBarTopMargin = margin;
    }

    private boolean atTop() {
        // At the top only when the first row is shown and not scrolled above the top padding; an
        // empty grid counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshable && refreshListener != null) {
            // getAction keeps the pointer index bits, so a second finger going down or up lands in
            // default and ends the drag, as do UP and CANCEL.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The pull is measured from the ACTION_DOWN point, so a gesture that scrolls
                    // back to the top can show a bar already partway out.
                    if (touchStartY >= 0 && atTop()) {
                        // Upward moves clamp to 0, which hides the bar; a down at y=100 and a move
                        // to y=250 give a pull of 150, three quarters of the default 200.
                        pull = Math.max(0, event.getY() - touchStartY);
                        invalidate();
                        // One pull refreshes once; the listener turns refreshing back on when done.
                        if (pull >= maxPullDistance) {
                            touchStartY = -1;
                            pull = 0;
                            refreshable = false;
                            // refreshable is cleared before the call, so the listener may set it
                            // back to true inside onRefresh.
                            refreshListener.onRefresh(this);
                        }
                    }
                    break;
                default:
                    touchStartY = -1;
                    pull = 0;
                    invalidate();
                    break;
            }
        }
        // The grid still gets every event, so it scrolls and handles clicks as usual during a
        // pull.
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pull > 0) {
            // The width grows with the pull up to the full grid width: a pull of 150 of 200 on a
            // 400 px grid gives 300 px, left edge 50, keeping the bar centered.
            int width = (int) (getWidth() * Math.min(1f, pull / maxPullDistance));
            int left = (getWidth() - width) / 2;
            // The bar is 4 dp tall.
            canvas.drawRect(left, pullBarTopMargin, left + width, pullBarTopMargin + MediaUtils.dpToPx(4, getContext()), pullPaint);
        }
    }

    /** Lifts the grid by as much as the soft keyboard covers of it. */
    public void initKeyboardTranslator() {
        // Runs after each layout pass of the window, so the lift follows the keyboard as it opens
        // and closes.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                getWindowVisibleDisplayFrame(visible);
                int[] location = new int[2];
                getLocationOnScreen(location);
                // Adding back the current translation gives the unlifted bottom, so the lift
                // doesn't feed on itself: screen top 600 with translation -600, height 800 and
                // visible bottom 1400 give 600 + 600 + 800 - 1400 = 600, the same lift again.
                int covered = location[1] - (int) getTranslationY() + getHeight() - visible.bottom;
                // No overlap, or a negative one, leaves the grid unshifted.
                setTranslationY(-Math.max(0, covered));
            }
        });
    }

    /** Wraps the items between the header rows and the footer rows. */
    private final class RowsAdapter extends BaseAdapter {
        /**
         * Registered on the caller's adapter by setAdapter and passes its changes on to GridView
         * through this wrapper.
         */
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        private int itemCount() {
            return adapter != null ? adapter.getCount() : 0;
        }

        /** The items padded to whole rows. */
        private int itemCells() {
            int count = itemCount();
            // With footers, items are padded up to whole rows so the first footer starts a new
            // row: 7 items in 3 columns take 9 cells, and cells 7 and 8 are blank; without footers
            // the count stays as is.
            return footers.isEmpty() ? count : (count + getNumColumns() - 1) / getNumColumns() * getNumColumns();
        }

        @Override
        public int getCount() {
            // With 1 header, 1 footer, 3 columns and 7 items: 2 * 3 + 9 = 15 cells.
            return (headers.size() + footers.size()) * getNumColumns() + itemCells();
        }

        /** The header or footer of a fixed row at this position, or null for an item cell. */
        private View fixedView(int position) {
            // In the 15-cell case, cells 0 to 2 belong to the header, 3 to 11 to the items and
            // padding, and 12 to 14 to the footer.
            int headerCells = headers.size() * getNumColumns();
            if (position < headerCells) {
                return headers.get(position / getNumColumns());
            }
            int footerStart = headerCells + itemCells();
            if (position >= footerStart) {
                return footers.get((position - footerStart) / getNumColumns());
            }
            return null;
        }

        private int itemIndex(int position) {
            // Runs past itemCount() in padding cells and footer rows, so callers check both
            // fixedView and itemCount.
            return position - headers.size() * getNumColumns();
        }

        @Override
        public Object getItem(int position) {
            if (fixedView(position) != null) {
                return null;
            }
            int index = itemIndex(position);
            return index < itemCount() ? adapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            int index = itemIndex(position);
            // -1 for header, footer and padding cells.
            return fixedView(position) == null && index < itemCount() ? adapter.getItemId(index) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers, footers and padding cells are never enabled, so GridView doesn't treat them
            // as clickable items.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int index = itemIndex(position);
            return fixedView(position) == null && index < itemCount() && adapter.isEnabled(index);
        }

        @Override
        public int getViewTypeCount() {
            // Fixed and padding cells use IGNORE_ITEM_VIEW_TYPE, so they need no type of their own
            // and GridView doesn't recycle them.
            return adapter != null ? adapter.getViewTypeCount() : 1;
        }

        @Override
        public int getItemViewType(int position) {
            int index = itemIndex(position);
            if (fixedView(position) != null || index >= itemCount()) {
                return IGNORE_ITEM_VIEW_TYPE;
            }
            return adapter.getItemViewType(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View fixed = fixedView(position);
            if (fixed != null) {
                // Only the row's first cell holds the real view; FullWidthRow measures as wide as
                // the grid and spreads over the other columns.
                if (position % getNumColumns() == 0) {
                    // one row for each header or footer: a new one would take the view out of the row on screen
                    return fixed.getParent() instanceof FullWidthRow ? (View) fixed.getParent() : new FullWidthRow(fixed);
                }
                // The other cells of the row get a fresh invisible Placeholder each time, which
                // copies the row's height.
                return new Placeholder(fixed);
            }
            int index = itemIndex(position);
            if (index >= itemCount()) {
                // Padding cells are fresh invisible views that keep the last item row's shape.
                View empty = new View(getContext());
                empty.setVisibility(INVISIBLE);
                return empty;
            }
            // convertView comes from GridView's recycler for this item view type, so the caller's
            // adapter may reuse it.
            return adapter.getView(index, convertView, parent);
        }
    }

    /** Holds a header or footer and measures as wide as the whole grid. */
    private final class FullWidthRow extends FrameLayout {
        FullWidthRow(View content) {
            super(PullToRefreshGridView.this.getContext());
            // A view can have only one parent, so it is taken out of any earlier one first.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's measured width less its left and right padding, so the row spans every
            // column; the max keeps an unmeasured grid from giving a negative size.
            int width = PullToRefreshGridView.this.getMeasuredWidth() - PullToRefreshGridView.this.getPaddingLeft()
                    - PullToRefreshGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** Fills the other cells of a header's row, as tall as the header. */
    private final class Placeholder extends View {
        private final View content;

        Placeholder(View content) {
            super(PullToRefreshGridView.this.getContext());
            this.content = content;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Copies the height last measured for the FullWidthRow holding the same view, so the
            // rest of the row matches it; a view with no parent yet gives 0.
            View row = (View) content.getParent();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), row != null ? row.getMeasuredHeight() : 0);
        }
    }
}

/*
 * Adds full-width footers to a GridView by wrapping the caller's adapter. When footers exist,
 * setAdapter swaps in a FooterAdapter that pads the item count up to a whole row and then gives
 * each footer columns cells. The first cell of each footer row returns the footer inside a
 * FullWidthLayout sized to the grid's inner width; the other extra cells are invisible
 * placeholders. The wrapper listens to the inner adapter and passes its change events on, and a
 * later setAdapter unregisters the old wrapper first.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with footer views below its items, each as wide as the grid: the items' last row is
 * filled out with empty cells, then each footer takes a row of its own.
 */
public class GridViewWithHeaderAndFooter extends GridView {
    /**
     * Footer views in display order; a footer's index times columns gives the offset of its row
     * after the item cells.
     */
    private final List<View> footers = new ArrayList<View>();
    /**
     * Cells per row used by the adapter's arithmetic; kept at least 1 so itemCells never divides
     * by zero.
     */
    private int columns = 1;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Footers must be added before the adapter is set.
     */
    public void addFooterView(View view) {
        // Nothing is notified here. Whether an adapter is wrapped at all is decided in setAdapter
        // from whether this list is empty.
        footers.add(view);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // AUTO_FIT (-1) or 0 becomes 1 here.
        columns = Math.max(1, numColumns);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // getNumColumns is not positive until the grid has resolved its columns; in that case the
        // value from setNumColumns is kept.
        if (getNumColumns() > 0) {
            columns = getNumColumns();
        }
        // Unregisters the previous wrapper from its inner adapter so it stops forwarding that
        // adapter's changes.
        if (getAdapter() instanceof FooterAdapter) {
            ((FooterAdapter) getAdapter()).release();
        }
        // A null adapter, or an empty footer list, is passed straight through unwrapped.
        super.setAdapter(footers.isEmpty() || adapter == null ? adapter : new FooterAdapter(adapter));
    }

    /**
     * Lays its footer out across the whole grid, not just its own cell.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width of the whole grid inside its padding, forced EXACTLY so the footer spans all
            // columns even though GridView gives it one cell; this uses the grid's last measured
            // width.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth() - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class FooterAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private DataSetObserver observer;

        FooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        private int itemCells() {
            int count = adapter.getCount();
            // Rounds the item count up to whole rows: 7 items in 3 columns give (7 + 2) / 3 * 3 =
            // 9 cells, two of them empty.
            return (count + columns - 1) / columns * columns;
        }

        @Override
        public int getCount() {
            // With 2 footers this adds 6 cells, 15 in all; footer 0 starts at cell 9 and footer 1
            // at cell 12.
            return itemCells() + footers.size() * columns;
        }

        @Override
        public Object getItem(int position) {
            return position < adapter.getCount() ? adapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < adapter.getCount() ? adapter.getItemId(position) : -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Padding and footer cells report no item, id -1 and not enabled, so the grid does not
            // treat them as clickable items.
            return position < adapter.getCount() && adapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            // One type is added, though the extra cells report IGNORE_ITEM_VIEW_TYPE, so the grid
            // does not recycle them.
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < adapter.getCount() ? adapter.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < adapter.getCount()) {
                return adapter.getView(position, convertView, parent);
            }
            int footerCell = position - itemCells();
            // Only the first cell of a footer row holds the footer: cell 12 is 3 past 9, so footer
            // 1; cells 13 and 14 fall through to empty views.
            if (footerCell >= 0 && footerCell % columns == 0) {
                View footer = footers.get(footerCell / columns);
                // A view can have only one parent, so a footer already sitting in a
                // FullWidthLayout returns that same holder instead of being wrapped again.
                if (footer.getParent() instanceof FullWidthLayout) {
                    return (View) footer.getParent();
                }
                FullWidthLayout holder = new FullWidthLayout(parent.getContext());
                holder.addView(footer);
                return holder;
            }
            // An empty cell: the rest of the items' last row, or the rest of a footer's row.
            View empty = new View(parent.getContext());
            // INVISIBLE rather than GONE keeps the placeholder taking up its cell in the row.
            empty.setVisibility(View.INVISIBLE);
            return empty;
        }
    }
}

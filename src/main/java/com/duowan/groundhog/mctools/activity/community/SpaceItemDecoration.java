package com.duowan.groundhog.mctools.activity.community;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

/**
 * Adds a fixed left spacing between strip items.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int offset;

    public SpaceItemDecoration(int offset) {
        super();
        this.offset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Every item except the first gets the offset on its left, so the row does not start
        // with a gap.
        if (itemPosition != 0) {
            outRect.left = offset;
        }
    }
}

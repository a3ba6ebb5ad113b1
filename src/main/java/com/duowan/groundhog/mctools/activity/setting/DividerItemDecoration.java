/*
 * Draws a line under or beside each child currently attached to a RecyclerView, from onDraw, which
 * runs before the children themselves are drawn. The constructor reads the theme's list divider
 * drawable and builds a filled paint in the given color. onDraw then picks one of the two drawing
 * methods by orientation. For each child, the themed drawable and a rectangle in the paint's color
 * are drawn into the same bounds, so the color is painted over the drawable. The orientation must
 * be one of LinearLayoutManager's two constants, and setOrientation checks this.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 *
 * 用于RecyclerView的分割线，使用时添加
 * recyclerView.addItemDecoration(
 * new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, color));
 * 即可
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{

    /**
     * Holds a single attribute, so the divider drawable is read at index 0 below.
     */
    private static final int [] ATTRS = new int [] { android.R.attr.listDivider };

    /**
     * Themed divider drawable; its intrinsic height sets how thick each line is.
     */
    private Drawable divider;

    /**
     * 画笔
     */
    private Paint paint;

    /**
     * 列表方向
     */
    private int orientation;

    /**
     * 构造方法
     *
     * @param context
     *            上下文根据当前设置的主题Theme设置Divider
     * @param orientation
     *            分割线方向
     * @param color
     *            分割线颜色
     */
    public DividerItemDecoration(Context context, int orientation, int color)
    {
        // Resolves the list divider attribute against the context's current theme.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray must be recycled once read; only the drawable taken from it is kept.
        a.recycle();
        // Going through setOrientation rejects any value other than the two LinearLayoutManager
        // constants before the object is ever used.
        setOrientation(orientation);

        // 初始化画笔
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * 设置方向
     *
     * @param orientation
     */
    public void setOrientation(int orientation)
    {
        if (orientation != LinearLayoutManager.HORIZONTAL
                && orientation != LinearLayoutManager.VERTICAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * Used for vertical lists: each line spans the list's width inside its left and right padding
     * and starts just below the child's bottom margin. Example: a 1080-wide list with 16 px side
     * padding gives left 16 and right 1064; a child ending at 200 with an 8 px bottom margin and a
     * 2 px divider gets a line from 208 to 210.
     */
    public void drawHorizontalDividers(Canvas c, RecyclerView parent)
    {
        // 获取画笔绘制位置
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Only children that are laid out are visited, so lines exist only for visible items,
        // including one after the last visible child.
        for (int i = 0; i < childCount; i++)
        {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
            if (paint != null)
            {
                // The colored rectangle is drawn over the drawable in the same bounds.
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * Used for horizontal lists: each line spans the list's height inside its top and bottom
     * padding and starts just right of the child's right margin.
     */
    public void drawVerticalDividers(Canvas c, RecyclerView parent)
    {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
            if (paint != null)
            {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * Called before the children are drawn, so item content that overlaps a line is drawn on top
     * of it.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent)
    {
        // VERTICAL lists stack items top to bottom, so their separators are horizontal lines;
        // setOrientation guarantees that anything else is HORIZONTAL.
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            drawHorizontalDividers(c, parent);
        }
        else
        {
            drawVerticalDividers(c, parent);
        }
    }

}

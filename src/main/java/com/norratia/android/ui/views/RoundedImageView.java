/*
 * Clips the drawing to a rounded rectangle covering the whole view before ImageView draws the
 * image.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView drawn with rounded corners (the share screen's video thumbnail). */
public class RoundedImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 8 dp in pixels, so 24 px at density 3.
        float radius = 8 * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        // The path is reset and rebuilt on each draw, so it follows size changes without a new
        // allocation.
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}

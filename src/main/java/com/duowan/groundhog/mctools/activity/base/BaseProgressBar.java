/*
 * Draws a white percentage label centred over the progress bar. setProgress stores the value and
 * rebuilds the label text; onDraw paints the bar first and then the label on top. Both hold the
 * view's lock, so the label never changes while it is being drawn.
 */
package com.duowan.groundhog.mctools.activity.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BaseProgressBar extends ProgressBar {
    private String text;
    private Paint paint;

    public BaseProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public BaseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BaseProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // Paint text size is in pixels, so the label does not scale with screen density.
        paint.setTextSize(20);
    }

    @Override
    public void setProgress(int progress) {
        synchronized (this) {
            super.setProgress(progress);
            setTextProgress(progress);
        }
    }

    private void setTextProgress(int progress) {
        // The cast truncates toward zero: progress 37 of max 120 gives 0.3083 * 100 = 30.83, shown
        // as 30%.
        text = String.valueOf((int) (progress * 1.0f / getMax() * 100)) + "%";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            super.onDraw(canvas);
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            // Subtracting the text bounds' centre from the view centre centres the glyphs. Bounds
            // are measured from the baseline, so centerY is negative and y lands below the
            // midpoint by about half the text height.
            int x = getWidth() / 2 - rect.centerX();
            int y = getHeight() / 2 - rect.centerY();
            canvas.drawText(text, x, y, paint);
        }
    }
}

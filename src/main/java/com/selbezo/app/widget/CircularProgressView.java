/*
 * Draws a translucent filled circle with a progress arc around it and a label in the middle, all
 * centered in the view. Radius, stroke width and colors come from XML attributes or their
 * defaults. initPaints must run after loadAttributes because the paints and the text size are
 * built from those values. setProgress stores a value out of maxProgress and schedules a redraw.
 * The label shows the setTextStr text when it isn't blank, and otherwise the progress as a
 * percentage.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.StringUtil;

public class CircularProgressView extends View {
    private float radius;
    /**
     * The arc's center line lies at radius plus half the stroke, so the ring sits just outside the
     * filled circle. With the defaults this is 80 + 10/2 = 85.
     */
    private float arcRadius;
    private String text;
    private float strokeWidth;
    private float textWidth;
    private float textHeight;
    private int ringColor;
    private int backgroundColor;
    /**
     * No setter exists, so progress is always a fraction of 100.
     */
    private int maxProgress = 100;
    private int progress = 0;
    private int centerX;
    private int centerY;

    private Paint backgroundPaint;
    private Paint ringPaint;
    private Paint textPaint;

    public CircularProgressView(Context context) {
        super(context);
        loadAttributes(context, null);
        initPaints();
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        initPaints();
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // 初始化背景
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // Alpha 80 out of 255 overrides whatever alpha backgroundColor had, which keeps the disc
        // translucent.
        backgroundPaint.setAlpha(80);

        // 初始化进度条
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        // 初始化文字
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setARGB(255, 255, 255, 255);
        // The text size is half the radius, for example 40 px for the default 80.
        textPaint.setTextSize(radius / 2f);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The full font height, from ascent to descent, which onDraw uses to lower the baseline.
        textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularProgressView, 0, 0);
        radius = a.getDimension(R.styleable.CircularProgressView_circleRadius, 80f);
        strokeWidth = a.getDimension(R.styleable.CircularProgressView_circleStrokeWidth, 10f);
        backgroundColor = a.getColor(R.styleable.CircularProgressView_circleBackgroundColor, 0xffffffff);
        ringColor = a.getColor(R.styleable.CircularProgressView_circleRingColor, 0xffffffff);
        arcRadius = radius + strokeWidth / 2;
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The center is recomputed on every draw so that it follows size changes.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // 画背景
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

        // 画进度条
        if (progress >= 0) {
            RectF oval = new RectF();
            oval.left = centerX - arcRadius; // 左上角x
            oval.top = centerY - arcRadius; // 左上角y
            oval.right = centerX - arcRadius + arcRadius * 2; // 右下角x
            oval.bottom = centerY - arcRadius + arcRadius * 2; // 右下角y
            // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise over
            // progress/maxProgress of a full turn. For example, 25 of 100 sweeps 90 degrees.
            canvas.drawArc(oval, -90, ((float) progress / (float) maxProgress) * 360, false, ringPaint);
        }

        // 画进度百分比
        if (progress >= 0) {
            String tempText = "";
            if (!(StringUtil.isBlank(this.text))) {
                tempText = text;
            } else {
                tempText = progress + "%";
            }
            textWidth = textPaint.measureText(tempText, 0, tempText.length());
            // The text is centered horizontally by its measured width. Lowering the baseline by a
            // quarter of the font height roughly centers it vertically.
            canvas.drawText(tempText, centerX - textWidth / 2, centerY + textHeight / 4, textPaint);
        }

    }

    public void setProgress(int progress) {
        this.progress = progress;
        this.progress = progress;
        // postInvalidate lets this method be called from threads other than the UI thread.
        postInvalidate();
    }

    public void setTextStr(String text) {
        // Does not trigger a redraw; the new label appears on the next invalidation, such as the
        // next setProgress.
        this.text = text;
    }
}

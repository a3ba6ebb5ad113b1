/*
 * Decodes the bytes once with Movie and draws the frame for the current time itself in onDraw,
 * scaled to fit and centered; with no Movie, ImageView measures and draws as usual. animationStart
 * marks when looping began and is set lazily at the next draw.
 */
package com.selbezo.app.widget.gifsupport;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a GIF given as bytes: its first frame until startAnimation, then its frames in a loop
 * until stopAnimation. Bytes that are not a GIF are shown as a still picture.
 */
public class GifImageView extends ImageView {
    private Movie movie;
    private boolean animating;
    private long animationStart;

    public GifImageView(Context context) {
        this(context, null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setBytes(byte[] bytes) {
        movie = bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
        // Bytes Movie cannot read fall back to a bitmap; when Movie succeeds or bytes is null the
        // ImageView's own picture is cleared.
        if (movie == null && bytes != null) {
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            setImageDrawable(null);
        }
        // Zero means the clock restarts at the next onDraw.
        animationStart = 0;
        requestLayout();
        invalidate();
    }

    public void startAnimation() {
        animating = true;
        animationStart = 0;
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (animationStart == 0) {
            animationStart = now;
        }
        // A duration of 0 is treated as one second, so the modulo below never divides by zero;
        // when stopped, the first frame (time 0) is shown.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime(animating ? (int) ((now - animationStart) % duration) : 0);
        // Example: a 200x100 view and a 100x100 movie give scale min(2, 1) = 1 and a shift of 50
        // pixels right.
        float scale = Math.min(getWidth() / (float) Math.max(1, movie.width()), getHeight() / (float) Math.max(1, movie.height()));
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (animating) {
            // Asks for the next frame, so the loop runs only while animating.
            postInvalidateOnAnimation();
        }
    }
}

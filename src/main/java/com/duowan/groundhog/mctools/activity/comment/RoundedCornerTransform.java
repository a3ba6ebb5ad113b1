/*
 * Clips bitmaps to a rounded rectangle for ImageLoader. It draws a filled rounded shape onto a new
 * transparent ARGB_8888 bitmap, then paints the source through it with SRC_IN so only pixels
 * inside the shape remain, and recycles the source.
 */
package com.duowan.groundhog.mctools.activity.comment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selbezo.app.util.ImageLoader;

public class RoundedCornerTransform implements ImageLoader.BitmapTransform {

    private float radius=0f;

    public RoundedCornerTransform(float radius) {
        this.radius = radius;
    }

    private Bitmap roundCorners(Bitmap src, float pixels) {
        int w = src.getWidth();
        int h = src.getHeight();
        // 0 becomes a radius equal to the bitmap width, for example 100 for a 100×100 source, and
        // -1 becomes square corners. Any other value is used as given, in pixels.
        if(pixels==0f){
            pixels = w;
        }else if(pixels==-1f){
            pixels=0f;
        }
        Bitmap output = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect);

        paint.setColor(0xffe0e0e0);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);

        return output;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = roundCorners(source, radius);
        // roundCorners always creates a new bitmap, so the source is always recycled and the
        // caller must not use it afterwards.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Differs per radius, for example square(8.0) for 8, so results with different radii are
        // told apart.
        return "square(" + radius + ")";
    }
}

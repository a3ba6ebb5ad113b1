/*
 * Uses the same ratio-fitting measure as the surface variant, for a TextureView. The offered width
 * or height is narrowed so the box matches the stored video size, and setAspectRatio triggers a
 * new measure pass.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView that keeps the video's aspect ratio inside the space it is given.
 */
public class AspectRatioTextureView extends TextureView {
    private int videoWidth;
    private int videoHeight;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Example: 800x800 offered with a 4:3 video. 800*3=2400 is not above 800*4=3200, so
            // height becomes 800*3/4=600.
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }
}

/*
 * Fits a SurfaceView into the offered space by narrowing one side so the box matches the stored
 * video width-to-height ratio. setAspectRatio stores the size and asks for a new measure pass.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * A SurfaceView that keeps the video's aspect ratio inside the space it is given.
 */
public class AspectRatioSurfaceView extends SurfaceView {
    private int videoWidth;
    private int videoHeight;

    public AspectRatioSurfaceView(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Until both the video size and the offered size are positive, the full offered size is
        // used unchanged.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Cross-multiplying compares ratios without division. With 1080x1000 offered and a
            // 16:9 video, 1080*9=9720 is not above 1000*16=16000, so height becomes 1080*9/16=607
            // and width stays 1080.
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }
}

/*
 * Wraps an inflated ad layout and loads an image string into its ImageView through the app's
 * ImageLoader, optionally with an aspect-ratio transform. Clicks on the image go to a listener set
 * by the caller.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.util.StringUtil;

/**
 * 广告栏view
 */
public class McAdView extends RelativeLayout {

    private ImageView adImageView;

    public McAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this view as the root, so the layout's views become its children and ad_iv
        // is found directly.
        LayoutInflater.from(context).inflate(R.layout.view_mc_ad, this);
        adImageView = (ImageView) findViewById(R.id.ad_iv);
    }

    /**
     * 设置广告
     * 
     * @param adImg 广告图
     * @param aspectRatio 图片宽高比，大于零才生效
     */
    public void loadAd(Context context, String adImg, float aspectRatio) {
        // A blank image string leaves the view unchanged, keeping whatever it showed before.
        if (StringUtil.isBlank(adImg)) {
            return;
        }
        // Only a positive ratio adds the transform; zero or negative ratios load the image without
        // it.
        if (aspectRatio > 0) {
            ImageLoader.loadImage(context, adImg, adImageView, true,
                    new ImageLoader.AspectRatioTransform(aspectRatio));
        } else {
            ImageLoader.loadImage(context, adImg, adImageView, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAdIvOnClickListener(View.OnClickListener onClickListener) {
        adImageView.setOnClickListener(onClickListener);
    }
}

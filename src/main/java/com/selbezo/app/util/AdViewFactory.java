package com.selbezo.app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.selbezo.app.widget.McAdView;
import com.selbezo.util.DensityUtil;

/**
 * Makes the ad views of the lists: a McAdView added to the given row or header, with its margins
 * (dp, in the order top, bottom, left, right).
 */
public class AdViewFactory {

    /** heightDp: the ad row's least height; the picture loaded later may make it taller. */
    public static McAdView createAdView(Context context, ViewGroup parent, int heightDp,
                                        int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
        McAdView adView = new McAdView(context, null);
        adView.setMinimumHeight(DensityUtil.dip2px(context, heightDp));
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DensityUtil.dip2px(context, leftMargin), DensityUtil.dip2px(context, topMargin),
                DensityUtil.dip2px(context, rightMargin), DensityUtil.dip2px(context, bottomMargin));
        parent.addView(adView, lp);
        return adView;
    }

    /**
     * A banner whose picture opens linkUrl when tapped; the tap is reported as a click (st 2) of ad
     * adId, sent by GameUtils.reportUserStat.
     */
    public static McAdView createAdView(final Context context, ViewGroup parent, final String linkUrl, int heightDp,
                                        int topMargin, int bottomMargin, int leftMargin, int rightMargin, final int adId) {
        McAdView adView = createAdView(context, parent, heightDp, topMargin, bottomMargin, leftMargin, rightMargin);
        adView.setAdIvOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameUtils.reportUserStat(context, 2, adId, 300, 1, null);
                UiUtil.openUrl(context, linkUrl);
            }
        });
        return adView;
    }
}

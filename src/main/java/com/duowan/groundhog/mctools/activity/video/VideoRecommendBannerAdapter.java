/*
 * Banner pager adapter for video recommendations; it reuses BannerPagerAdapter and only decides
 * what a banner tap opens, then logs the tap.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.duowan.groundhog.mctools.activity.adapter.BannerPagerAdapter;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.McResourceRecommendItems;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

public class VideoRecommendBannerAdapter extends BannerPagerAdapter {

    public VideoRecommendBannerAdapter(Activity activity, String pageName, ViewPager viewPager, Callback callbackBitmap) {
        super(activity, pageName, viewPager, callbackBitmap);
    }

    @Override
    protected void onBannerClick(McResourceRecommendItems mrri, int bannerPosition) {

        if (mrri != null && mrri.getContentRecModuleItems() != null && !StringUtil.isBlank(mrri.getContentRecModuleItems().getRelatedUrl())) {
            UiUtil.openUrl(activity, mrri.getContentRecModuleItems().getRelatedUrl());
        } else if (mrri != null && mrri.getContentRecModuleItems() != null) {
            VideoDetailActivity.start(activity, mrri.getContentRecModuleItems().getRelatedId());
        }
        StatisticsUtil.logEvent(activity, "banner_click/" + pageName + "->page:" + bannerPosition, "");
    }
}

package com.duowan.groundhog.mctools.activity.base;

import com.selbezo.app.widget.McAdView;

/**
 * The row holder of a banner ad in the resource lists.
 */
public class AdBannerHolder {
    public McAdView adView;
}

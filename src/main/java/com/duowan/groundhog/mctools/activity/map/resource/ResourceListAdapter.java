package com.duowan.groundhog.mctools.activity.map.resource;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.base.AdItemHolder;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;

/**
 * Resource listview适配器
 */
public class ResourceListAdapter extends ResourceAdapter {

    private boolean highlightSelected;

    private String source;

    private boolean showPublishTime;

    private boolean showBottomLine;

    private String separator = ";";

    public ResourceListAdapter(Activity context, WalletCallback wc, boolean highlightSelected, String source, boolean showPublishTime) {
        this(context, wc, highlightSelected, source, showPublishTime, false);
    }

    public ResourceListAdapter(Activity context, WalletCallback wc, boolean highlightSelected, String source, boolean showPublishTime, boolean showBottomLine) {
        super();
        this.activity = context;
        walletState = wc;
        this.highlightSelected = highlightSelected;
        this.source = source;
        this.showPublishTime = showPublishTime;
        this.showBottomLine = showBottomLine;
    }

    /**
     * selectable is assigned after the chained constructor, which leaves it untouched.
     */
    public ResourceListAdapter(Activity context, WalletCallback wc, boolean highlightSelected, String source, boolean showPublishTime, boolean showBottomLine,
                               boolean selectable) {
        this(context, wc, highlightSelected, source, showPublishTime, showBottomLine);
        this.selectable = selectable;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Ads pick their layout through showType, and other items use type 2. showType must stay
        // within 0..2 to fit getViewTypeCount.
        if (getItemAt(position) instanceof ResourceAdDetailEntity) {
            return ((ResourceAdDetailEntity) getItemAt(position)).showType;
        }
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapResourceItemView itemView;
        AdBannerHolder adBannerHolder;
        AdItemHolder adItemHolder;
        // Recycled views come back only for the same view type, so the holder casts below match
        // what was stored.
        switch (getItemViewType(position)) {
            case 0:
                final ResourceAdDetailEntity ad = (ResourceAdDetailEntity) getItemAt(position);
                if (convertView == null) {
                    adBannerHolder = new AdBannerHolder();
                    convertView = new RelativeLayout(activity);
                    adBannerHolder.adView = AdViewFactory.createAdView(activity, (ViewGroup) convertView, 85, 10, 10, 10, 10);
                    convertView.setTag(adBannerHolder);
                } else {
                    adBannerHolder = (AdBannerHolder) convertView.getTag();
                }
                adBannerHolder.adView.loadAd(activity, ad.imgUrl, 15.0F);
                // Re-set on every bind so the click reports this row's ad code and opens this
                // row's link.
                adBannerHolder.adView.setAdIvOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GameUtils.reportUserStat(activity, 2, ad.adCode, 300, 1, null);
                        UiUtil.openLink((Context) activity, ad.linkUrl);
                    }
                });
                break;
            case 1:
                final ResourceAdDetailEntity itemAd = (ResourceAdDetailEntity) getItemAt(position);
                if (convertView == null) {
                    adItemHolder = new AdItemHolder();
                    convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item_ad, null);
                    adItemHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    adItemHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                    adItemHolder.briefView = (TextView) convertView.findViewById(R.id.brief);
                    adItemHolder.actionView = convertView.findViewById(R.id.sprend_action);
                    convertView.setTag(adItemHolder);
                } else {
                    adItemHolder = (AdItemHolder) convertView.getTag();
                }
                adItemHolder.titleView.setText(itemAd.getTitle());
                adItemHolder.briefView.setText(itemAd.brief);
                ImageLoader.displayImage(activity, itemAd.imgUrl, adItemHolder.iconView, true);
                adItemHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GameUtils.reportUserStat(activity, 2, itemAd.adCode, 300, 1, null);
                        UiUtil.openLink((Context) activity, itemAd.linkUrl);
                    }
                });
                break;
            default:
                if (convertView == null) {
                    itemView = new MapResourceItemView();
                    // The layout is chosen only when the row is first built. Changing selectable
                    // later leaves already inflated rows on their old layout until they are
                    // rebuilt.
                    convertView = LayoutInflater.from(activity).inflate(selectable ? R.layout.map_download_item_exp : R.layout.map_download_item, null);
                    itemView.initViews(convertView);
                    // Set once at creation because the scale type is the same for every resource
                    // row.
                    itemView.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                    itemView.divider = convertView.findViewById(R.id.list_item_bottom_line);
                    convertView.setTag(itemView);
                } else {
                    itemView = (MapResourceItemView) convertView.getTag();
                }
                ResourceDetailEntity item = getItemAt(position);
                itemView.bindDetails(activity, walletState, highlightSelected, item, separator, source, showPublishTime,
                        showBottomLine);
                // Run on every bind because the divider depends on the row's position and the
                // current item count.
                itemView.setDividerVisibility(selectable, position, getCount());
                break;
        }
        return convertView;
    }
}

/*
 * Adapts a list of dated groups, each holding resource entities, to an expandable list. Each group
 * header shows the group's timestamp and a checkbox that mirrors its expanded state. Each child is
 * drawn as a banner ad, an item ad or a map resource row, chosen by getChildType. Every row keeps
 * its holder in the view tag, so a recycled view is reused only for children of the same type. Map
 * rows are given the host wallet callback and the downloaded-id string that the caller has set.
 */
package com.duowan.groundhog.mctools.activity.map.resource;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.base.AdItemHolder;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;

import java.util.List;

public class ResourceExpandableAdapter extends BaseExpandableListAdapter {

    private Activity activity;

    /**
     * Wallet callback passed to every map resource row so that it can bind its buy button.
     */
    private WalletCallback host;

    private List<MapReflashResource> groups;

    /**
     * Passed unchanged to every map row, which matches each entity id against it.
     */
    private String downloadedIds;


    class GroupViewHolder {
        TextView dateView;
        CheckBox checkBox;
    }

    /**
     * Returns null when no groups are set; an index out of range still throws from List.get.
     */
    public MapReflashResource getGroupResource(int id) {
        return groups == null ? null : groups.get(id);
    }

    /**
     * Has no null checks, so it depends on the list asking only for positions within
     * getChildrenCount.
     */
    public ResourceDetailEntity getChildEntity(int gid, int id) {
        return groups.get(gid).getDataItems().get(id);
    }

    public ResourceExpandableAdapter(Activity context, WalletCallback host) {
        this.activity = context;
        this.host = host;
    }


    public void setDownloadedIds(String downloadedIds) {
        this.downloadedIds = downloadedIds;
    }

    /**
     * Stores the caller's list as given; the adapter reads it directly on every call.
     */
    public void setGroups(List<MapReflashResource> groups) {
        this.groups = groups;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildEntity(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the child position, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // An ad entity supplies its own showType (0 for a banner, 1 for an item ad). Every other
        // entity is type 2, the map row. For example, an ad with showType 1 is drawn by case 1
        // from map_download_item_ad.
        if (getChildEntity(groupPosition, childPosition) instanceof ResourceAdDetailEntity) {
            return ((ResourceAdDetailEntity) getChildEntity(groupPosition, childPosition)).showType;
        }
        return 2;
    }

    @Override
    public int getChildTypeCount() {
        // Must cover every value getChildType can return, 0 to 2, or the list could hand a view of
        // another type to this adapter for reuse.
        return 3;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        MapResourceItemView itemView;
        AdBannerHolder adBannerHolder;
        AdItemHolder adItemHolder;
        // The casts of convertView.getTag() below hold only because the list recycles views within
        // the same child type.
        switch (getChildType(groupPosition, childPosition)) {
            case 0:
                final ResourceAdDetailEntity ad = (ResourceAdDetailEntity) getChildEntity(groupPosition, childPosition);
                if (convertView == null) {
                    adBannerHolder = new AdBannerHolder();
                    convertView = new RelativeLayout(activity);
                    // The ad view and its container are built once per new view; a recycled view
                    // gets them back from the tag.
                    adBannerHolder.adView = AdViewFactory.createAdView(activity, (ViewGroup) convertView, 85, 10, 10, 10, 10);
                    convertView.setTag(adBannerHolder);
                } else {
                    adBannerHolder = (AdBannerHolder) convertView.getTag();
                }
                // The ad image is loaded on every bind so that a recycled banner shows the current
                // ad and not the one it showed before.
                adBannerHolder.adView.loadAd(activity, ad.imgUrl, 15.0F);
                // Each click reports the user statistic before opening the ad link; the listener
                // is replaced on every bind to capture the current ad.
                adBannerHolder.adView.setAdIvOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GameUtils.reportUserStat(activity, 2, ad.adCode, 300, 1, null);
                        UiUtil.openLink((Context) activity, ad.linkUrl);
                    }
                });
                break;
            case 1:
                final ResourceAdDetailEntity itemAd = (ResourceAdDetailEntity) getChildEntity(groupPosition, childPosition);
                if (convertView == null) {
                    adItemHolder = new AdItemHolder();
                    // Inflated with no parent; the list attaches the view itself.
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
                    // For map rows, the MapResourceItemView acts as the holder. cornerIcon is
                    // looked up here and later handed to setMarkLabel during binding.
                    itemView = new MapResourceItemView();
                    convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item, null);
                    itemView.initViews(convertView);
                    itemView.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
                    convertView.setTag(itemView);
                } else {
                    itemView = (MapResourceItemView) convertView.getTag();
                }
                ResourceDetailEntity item = getChildEntity(groupPosition, childPosition);
                // Binds with selection off, no source key and no publish time, so these rows never
                // enter select mode and always have downloadEnabled set to false.
                itemView.bind(activity, host, false, item, downloadedIds, null, false);
                break;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A missing group or a missing item list counts as zero children. Any exception is printed
        // and also gives 0.
        try {
            return getGroupResource(groupPosition) == null
                    ? 0 : getGroupResource(groupPosition).getDataItems() == null
                    ? 0 : getGroupResource(groupPosition).getDataItems().size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupResource(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // With no groups set, the list shows nothing.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.map_resource_list_item, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
            groupViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.spread_group);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // 取出group数据
        MapReflashResource group = getGroupResource(groupPosition);
        if (group != null) {
            // A null group leaves the date text from whatever group last used this recycled view.
            groupViewHolder.dateView.setText(group.getTimestamp());
        }
        // The checkbox only reflects the expanded state and is reset on every redraw.
        groupViewHolder.checkBox.setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable as list items; clicks are handled by the listeners on each
        // row's own buttons.
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }
}

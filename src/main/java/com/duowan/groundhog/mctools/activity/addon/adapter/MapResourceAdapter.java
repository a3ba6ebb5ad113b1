/*
 * Feeds an expandable list in which each group is a timestamped batch of resources and each child
 * is either an advertisement or a downloadable resource row. getChildType sorts the children into
 * banner ads, list-style ads and resource rows, and getChildView builds or recycles a matching
 * view holder for each kind. Resource rows are handed to ResourceItemView, which receives the
 * addon manager and apply dialog; both must be set on this adapter before rows are first created.
 * Resources, descriptions and listeners are plain fields replaced by setters, and nothing here
 * notifies the list of changes.
 */
package com.duowan.groundhog.mctools.activity.addon.adapter;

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
import com.duowan.groundhog.mctools.activity.addon.AddonApplyDialog;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapResourceAdapter extends BaseExpandableListAdapter {

    /**
     * Groups to show; null means there are no groups.
     */
    private List<MapReflashResource> resources;
    private Activity activity;
    private WalletCallback wallet;
    private AddonApplyDialog owner;
    private AddonManager itemListener;
    /**
     * Description texts per entity, passed unchanged to each resource row.
     */
    private Map<Long, String> descriptions = new HashMap<Long, String>();

    public MapResourceAdapter(Activity activity, WalletCallback wallet) {
        this.activity = activity;
        this.wallet = wallet;
    }

    public MapReflashResource getGroupItem(int groupPosition) {
        // A null list gives null, but a position outside the list throws.
        return resources == null ? null : resources.get(groupPosition);
    }

    public ResourceDetailEntity getChildItem(int groupPosition, int childPosition) {
        // No null checks here; callers rely on the group existing and having data items.
        return resources.get(groupPosition).getDataItems().get(childPosition);
    }

    public void setOwner(AddonApplyDialog owner) {
        this.owner = owner;
    }

    public void setItemListener(AddonManager itemListener) {
        this.itemListener = itemListener;
    }

    public void setResources(List<MapReflashResource> resources) {
        this.resources = resources;
    }

    public void setDescriptions(Map<Long, String> descriptions) {
        this.descriptions = descriptions;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Ad entities choose their own view type through showType. The list recycles views per
        // type, so showType must stay within 0 to 2 to match getChildTypeCount. Every other entity
        // is a resource row, type 2.
        if (getChildItem(groupPosition, childPosition) instanceof ResourceAdDetailEntity) {
            return ((ResourceAdDetailEntity)getChildItem(groupPosition, childPosition)).showType;
        } else {
            return 2;
        }
    }

    @Override
    public int getChildTypeCount() {
        // Three kinds: 0 for a banner ad, 1 for a list-style ad, 2 for a resource row.
        return 3;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The view type decides which holder is expected in the tag of convertView, so the casts
        // below rely on the list passing back only views of the same type.
        switch (getChildType(groupPosition, childPosition)) {
            case 0:
                final ResourceAdDetailEntity bannerAd = (ResourceAdDetailEntity)getChildItem(groupPosition, childPosition);
                AdBannerHolder bannerHolder;
                if (convertView == null) {
                    bannerHolder = new AdBannerHolder();
                    // The banner's container is a bare RelativeLayout into which AdViewFactory
                    // places the ad view.
                    convertView = new RelativeLayout(activity);
                    bannerHolder.adView = AdViewFactory.createAdView(activity, (ViewGroup)convertView, 85, 10, 10, 10, 10);
                    convertView.setTag(bannerHolder);
                } else {
                    bannerHolder = (AdBannerHolder)convertView.getTag();
                }
                // The image and click listener are set again on every bind, because a recycled
                // holder may have shown a different ad.
                bannerHolder.adView.loadAd(activity, bannerAd.imgUrl, 15.0F);
                bannerHolder.adView.setAdIvOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click on either kind of ad reports a stat with the ad code before
                        // opening the ad's link.
                        GameUtils.reportUserStat(activity, 2, bannerAd.adCode, 300, 1, null);
                        UiUtil.openUrl((Context) activity, bannerAd.linkUrl);
                    }
                });
                break;
            case 1:

                final ResourceAdDetailEntity itemAd = (ResourceAdDetailEntity)getChildItem(groupPosition, childPosition);
                AdItemHolder adHolder;
                if (convertView == null) {
                    adHolder = new AdItemHolder();
                    convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item_ad, null);
                    adHolder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                    adHolder.titleView = (TextView)convertView.findViewById(R.id.title);
                    adHolder.briefView = (TextView)convertView.findViewById(R.id.brief);
                    adHolder.actionView = convertView.findViewById(R.id.sprend_action);
                    convertView.setTag(adHolder);
                } else {
                    adHolder = (AdItemHolder)convertView.getTag();
                }
                adHolder.titleView.setText(itemAd.getTitle());
                adHolder.briefView.setText(itemAd.brief);
                ImageLoader.load(activity, itemAd.imgUrl, adHolder.iconView, true);
                adHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GameUtils.reportUserStat(activity, 2, itemAd.adCode, 300, 1, null);
                        UiUtil.openUrl((Context) activity, itemAd.linkUrl);
                    }
                });

                break;
            default:
                ResourceItemView holder;
                if (convertView == null) {
                    holder = new ResourceItemView();
                    // The manager and dialog are read only when a holder is created, so later
                    // calls to setItemListener or setOwner do not reach rows already made.
                    holder.setAddonManager(itemListener);
                    holder.setMapAdapter(owner);
                    convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item, null);
                    holder.initViews(convertView);
                    holder.cornerIcon = (ImageView)convertView.findViewById(R.id.corner_icon);
                    convertView.setTag(holder);

                } else {
                    holder = (ResourceItemView)convertView.getTag();
                }
                ResourceDetailEntity item = getChildItem(groupPosition, childPosition);
                // Rows here always bind outside select mode, without a search keyword and without
                // publish time.
                holder.bindEntity(activity, wallet, false, item, this.descriptions, null, false);
                break;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // A missing group or a null data list counts as zero children. Any exception, such as
            // a position outside the list, is printed and also gives zero.
            return getGroupItem(groupPosition) == null ? 0 : getGroupItem(groupPosition).getDataItems() == null ? 0 : getGroupItem(
                    groupPosition).getDataItems().size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return resources == null ? 0 : resources.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.map_resource_list_item, null);
            holder = new GroupViewHolder();
            holder.dateView = (TextView)convertView.findViewById(R.id.date);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.spread_group);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder)convertView.getTag();
        }

        MapReflashResource item = getGroupItem(groupPosition);

        if (item != null) {
            // The group's timestamp text is shown as the header label.
            holder.dateView.setText(item.getTimestamp());
        }
        // The checkbox only mirrors the expanded state passed in by the list.
        holder.checkBox.setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable, so interaction goes through listeners on views inside the rows.
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    /**
     * Views of a group header, held in the view's tag and reused when the list recycles headers.
     */
    class GroupViewHolder {
        TextView dateView;
        CheckBox checkBox;
    }

}

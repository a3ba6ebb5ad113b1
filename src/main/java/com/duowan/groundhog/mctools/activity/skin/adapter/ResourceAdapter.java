/*
 * Shows an expandable list whose groups are resource batches headed by a timestamp and whose
 * children are banner ads, list ads or downloadable resources. Callers supply the data through
 * setItems() and setIdNames(). A child's type comes from an ad's showType, and all other children
 * default to 2. The three declared types keep recycled rows from being reused across layouts. Ad
 * rows report a click stat and open the ad link. Resource rows hand their binding to
 * SkinResourceItem with the wallet callback, downloader, handler and id-name map.
 */
package com.duowan.groundhog.mctools.activity.skin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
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
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.util.List;
import java.util.Map;

public class ResourceAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    /**
     * Stays null until setItems(); count and group lookups treat null as empty, but getChild does
     * not.
     */
    private List<MapReflashResource> items;;
    private final SkinManager downloader;
    private final Handler handler;
    private  Map<Long, String> idNames;
    private WalletCallback walletHelper;
    public ResourceAdapter(Activity activity, WalletCallback walletHelper,SkinManager downloader, Handler handler) {
        this.activity = activity;
        this.walletHelper = walletHelper;
        this.downloader = downloader;
        this.handler = handler;
    }

    public MapReflashResource getItem(int position) {
        // Returns null only when no items were set; a position out of range still throws.
        return items == null ? null : items.get(position);
    }

    public void setItems(List<MapReflashResource> items) {
        this.items = items;
    }

    /**
     * The map is passed unchanged to every resource row's bind call.
     */
    public void setIdNames(Map<Long,String>idNames) {
        this.idNames = idNames;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getDataItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position within the group, which fits hasStableIds() returning false.
        return childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
    	// The ad's showType must be 0, 1 or 2 to stay within the three declared types. Any value
    	// outside that range lands in the default branch, which casts the child to
    	// ResourceDetailEntity.
    	if(getChild(groupPosition,childPosition) instanceof ResourceAdDetailEntity){
    		return ((ResourceAdDetailEntity)getChild(groupPosition,childPosition)).showType;
    	}
        return 2;
    }

    @Override
    public int getChildTypeCount() {
        return 3;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = null;
        switch (getChildType(groupPosition, childPosition)) {
        // banner
        case 0: {
            final ResourceAdDetailEntity ad = (ResourceAdDetailEntity) getChild(groupPosition, childPosition);
            AdBannerHolder holder = null;
            // The banner container and its ad view are created once and kept as the tag, so a
            // recycled row reuses the same ad view.
            if (convertView == null) {
                holder = new AdBannerHolder();
                v = new RelativeLayout(activity);
                holder.adView = AdViewFactory.createAdView(activity, (ViewGroup) v, 85, 10, 10, 10, 10);
                v.setTag(holder);
            } else {
                holder = (AdBannerHolder) convertView.getTag();
                v = convertView;
            }
            // The image and click listener are set again on every bind, so a recycled row reports
            // and opens the ad now shown.
            holder.adView.loadAd(activity, ad.imgUrl, 15.0F);
            holder.adView.setAdIvOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameUtils.reportUserStat(activity, 2, ad.adCode, 300, 1, null);
                    UiUtil.openUrl((Context) activity, ad.linkUrl);
                }
            });
            break;
        }
        // ad
        case 1:
            final ResourceAdDetailEntity ad = (ResourceAdDetailEntity) getChild(groupPosition, childPosition);
            AdItemHolder holder = null;
            // Layout and holder views are built once per new row; recycled rows are taken from the
            // tag.
            if (convertView == null) { // New View
                holder = new AdItemHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item_ad, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.briefView = (TextView) convertView.findViewById(R.id.brief);
                holder.actionView = convertView.findViewById(R.id.sprend_action);
                convertView.setTag(holder);
            } else {
                holder = (AdItemHolder) convertView.getTag();
            }
            RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
            // Ad icons are always sized to a 70dp square.
            adLayoutParams.width = DensityUtil.dpToPx(activity, 70.0F);
            adLayoutParams.height = DensityUtil.dpToPx(activity, 70.0F);
            holder.titleView.setText(ad.getTitle());
            holder.briefView.setText(ad.brief);
            ImageLoader.loadImage(activity, ad.imgUrl, holder.iconView, true);
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameUtils.reportUserStat(activity, 2, ad.adCode, 300, 1, null);
                    UiUtil.openUrl((Context) activity, ad.linkUrl);
                }
            });
            v = convertView;
            break;
        case 2:
        // The default case covers type 2 and any unexpected type, and treats the child as a
        // resource entity.
        default:
            SkinResourceItem skinItem;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.skin_download_item, null);
                skinItem = new SkinResourceItem();
                skinItem.checkIcon = (ImageView) convertView.findViewById(R.id.check_icon);
                skinItem.initViews(convertView);
                convertView.setTag(skinItem);
            } else {
                skinItem = (SkinResourceItem) convertView.getTag();
            }
            ResourceDetailEntity obj = (ResourceDetailEntity) getChild(groupPosition, childPosition);
            RelativeLayout.LayoutParams skinLayoutParams = (RelativeLayout.LayoutParams) skinItem.iconView.getLayoutParams();
            // Skin icons get a 70dp square and other resources 110 by 65dp. Both are reset on
            // every bind because the row may be recycled from the other kind.
            if (obj.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
                skinLayoutParams.width = DensityUtil.dpToPx(activity, 70.0F);
                skinLayoutParams.height = DensityUtil.dpToPx(activity, 70.0F);
            } else {
                skinLayoutParams.width = DensityUtil.dpToPx(activity, 110.0F);
                skinLayoutParams.height = DensityUtil.dpToPx(activity, 65.0F);
            }
            // A failed bind is printed and the row is still returned, possibly still showing an
            // earlier item's data.
            try {
				skinItem.bind(activity,walletHelper, false, obj, downloader, handler,idNames,null,false);
			} catch (Exception e) {
				e.printStackTrace();
			}
            v = convertView;
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // Returns 0 for a missing group, a group with no data items, or any exception during
            // the lookup.
            return getItem(groupPosition) != null && getItem(groupPosition).getDataItems() != null ? getItem(groupPosition).getDataItems().size() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getItem(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows show the batch timestamp and set the checkbox to the expanded state on every
        // bind.
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.map_resource_list_item, null);
            holder = new GroupViewHolder();
            holder.dateText = (TextView) convertView.findViewById(R.id.date);
            holder.spreadCheck = (CheckBox) convertView.findViewById(R.id.spread_group);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        MapReflashResource item = getItem(groupPosition);
        if (item != null) {
            holder.dateText.setText(item.getTimestamp());
        }
        holder.spreadCheck.setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected, so all interaction goes through the listeners on the inner
        // views.
        return false;
    }

    class GroupViewHolder {
        TextView dateText;
        CheckBox spreadCheck;
    }
    
    @Override
    public void onGroupCollapsed(int groupPosition) {
    	// Only defers to the base class; collapsing adds no behaviour of its own.
    	super.onGroupCollapsed(groupPosition);
    }
}

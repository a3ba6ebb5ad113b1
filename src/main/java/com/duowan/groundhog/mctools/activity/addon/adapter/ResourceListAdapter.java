/*
 * Shows a flat list of addon resources, where each row is a ResourceItemView bound outside select
 * mode. If no addon manager or apply dialog was set, the first row created supplies default ones,
 * and every later row shares those same two objects.
 */
package com.duowan.groundhog.mctools.activity.addon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonApplyDialog;
import com.duowan.groundhog.mctools.activity.addon.AddonHelper;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.model.entity.ResourceDetailEntity;

import java.util.HashMap;
import java.util.Map;

public class ResourceListAdapter extends ResourceAdapter {

    private AddonApplyDialog mapAdapter;
    private AddonManager itemListener;
    private String keyword;
    /**
     * Descriptions handed to every row on bind.
     */
    private Map<Long, String> descriptions = new HashMap<Long, String>();

    public ResourceListAdapter(Activity activity, WalletCallback w, boolean selectMode, String keyword, boolean showPublishTime) {
        this(activity, w, selectMode, keyword, showPublishTime, false);
    }

    public ResourceListAdapter(Activity activity, WalletCallback w, boolean selectMode, String keyword, boolean showPublishTime, boolean downloadEnabled) {
        this.activity = activity;
        this.walletState = w;
        this.keyword = keyword;
    }

    public ResourceListAdapter(Activity activity, WalletCallback w, boolean selectMode, String keyword, boolean showPublishTime, boolean downloadEnabled, boolean isExpertMode) {
        this(activity, w, selectMode, keyword, showPublishTime, downloadEnabled);
        // Expert mode makes rows selectable and uses the expert row layout.
        this.selectable = isExpertMode;
    }

    public void setMapAdapter(AddonApplyDialog mapAdapter) {
        this.mapAdapter = mapAdapter;
    }

    public void setItemListener(AddonManager itemListener) {
        this.itemListener = itemListener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setDescriptions(Map<Long, String> descriptions) {
        this.descriptions = descriptions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResourceItemView holder;
        if (convertView == null) {
            holder = new ResourceItemView();
            // Defaults are created on the first new row and then kept, so setItemListener or
            // setMapAdapter only reach rows created after the call.
            if (itemListener == null){
                itemListener = AddonHelper.getManager(activity);
            }
            holder.setAddonManager(itemListener);
            if (mapAdapter == null){
                mapAdapter = new AddonApplyDialog(activity);
            }
            holder.setMapAdapter(mapAdapter);
            // The layout is chosen when the view is created, so a recycled view keeps the layout
            // it was inflated with.
            convertView = LayoutInflater.from(activity).inflate(selectable ? R.layout.map_download_item_exp : R.layout.map_download_item, null);
            holder.initViews(convertView);
            holder.divider = convertView.findViewById(R.id.list_item_bottom_line);
            convertView.setTag(holder);
        } else {
            holder = (ResourceItemView)convertView.getTag();
        }

        ResourceDetailEntity item = getItemAt(position);
        // The current keyword is read on every bind, so setKeyword applies to rows as they are
        // rebound.
        holder.bindEntity(activity, walletState, false, item, this.descriptions, keyword, false);
        // The divider depends on position and item count, so it is worked out again on every bind.
        holder.setDividerVisibility(this.selectable, position, getCount());
        return convertView;
    }


}

package com.duowan.groundhog.mctools.activity.addon.adapter;

import android.app.Activity;

import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.model.entity.ResourceDetailEntity;

import java.util.List;

/**
 * ResourceListAdapter under the name the expansion pack page uses: the pack's add-ons, each row
 * bound through the add-on ResourceItemView.
 */
public class AddonResourceAdapter extends ResourceListAdapter {

    public AddonResourceAdapter(Activity activity, WalletCallback w, boolean selectMode, String keyword,
                                boolean showPublishTime, boolean downloadEnabled, boolean isExpertMode) {
        super(activity, w, selectMode, keyword, showPublishTime, downloadEnabled, isExpertMode);
    }

    public void setData(List<ResourceDetailEntity> items) {
        setResources(items);
    }
}

/*
 * Abstract base that handles list access for ResourceDetailEntity adapters, while subclasses
 * supply getView and use the shared wallet callback, activity and selectable flag. A null list
 * counts as zero rows, and setResources swaps the list without refreshing the view.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.model.entity.ResourceDetailEntity;

import java.util.List;

public abstract class ResourceAdapter extends BaseAdapter {
    protected List<ResourceDetailEntity> resources;
    protected WalletCallback walletState;
    protected Activity activity;
    protected boolean selectable;

    /**
     * Returns null only when no list is set; an out-of-range position throws.
     */
    public ResourceDetailEntity getItemAt(int position) {
        return resources == null ? null : resources.get(position);
    }


    public void setResources(List<ResourceDetailEntity> resources) {
        this.resources = resources;
    }

    @Override
    public int getCount() {
        return resources == null ? 0 : resources.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

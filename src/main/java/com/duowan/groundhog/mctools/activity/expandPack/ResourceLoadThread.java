/*
 * On a worker thread, loads the newest map records, the map reviews and the game worlds into the
 * fields of the given ExpandPackDetailFragment, then passes them to its add-on apply dialog on the
 * UI thread.
 */
package com.duowan.groundhog.mctools.activity.expandPack;

import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.pesdk.archive.WorldItem;

import java.util.ArrayList;

class ResourceLoadThread extends Thread {

    final ExpandPackDetailFragment parentFragment;

    ResourceLoadThread(ExpandPackDetailFragment fragment) {
        super();
        parentFragment = fragment;
    }

    @Override
    public void run() {
        parentFragment.mapResources =parentFragment.resourceStore.listByBaseTypeNewest(1);
        if (parentFragment.mapResources == null) {
            parentFragment.mapResources = new ArrayList<>();
        }
        parentFragment.reviews = parentFragment.reviewStore.listByBaseType(1);
        if (parentFragment.reviews == null) {
            parentFragment.reviews = new ArrayList<>();
        }
        parentFragment.worldItems =GameWorldManager.listWorldsByLevelTime(parentFragment.activity);
        if (parentFragment.worldItems == null) {
            parentFragment.worldItems = new ArrayList<WorldItem>();
        }
        if (parentFragment.activity != null) {
            parentFragment.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (parentFragment.addonApplyDialog != null) {
                        parentFragment.addonApplyDialog.setData(parentFragment.worldItems, parentFragment.mapResources, parentFragment.reviews,parentFragment. reviewStore);
                        parentFragment.addonApplyDialog.refresh();
                    }
                }
            });

        }
    }
}

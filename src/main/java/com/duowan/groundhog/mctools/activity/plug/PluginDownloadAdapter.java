/*
 * Fills list rows for downloadable plugin resources, reusing each row view through a
 * ResourceDetailPlugin holder kept in the view's tag. The constructors store the caller's state:
 * activity, wallet callback, search keyword, installed flag, names list, DAO and handler. For
 * every position, getView hands that state and the item's entity to the holder's init, which draws
 * the row. The longer constructor also sets selectable, which picks the expanded row layout and
 * affects divider visibility.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.persistence.McResourcesDao;

import java.util.ArrayList;

public class PluginDownloadAdapter extends ResourceAdapter {
    private String searchKeyword;
    /**
     * Holds the constructor's isUninstalled argument and is passed unchanged to every row's init
     * call.
     */
    private boolean flag;
    private ArrayList<String> names;
    private McResourcesDao store;
    private Handler handler;

    public PluginDownloadAdapter(Activity activity, WalletCallback walletState, String searchKeyword, boolean isUninstalled, boolean baset
            , boolean res, ArrayList<String> names, McResourcesDao store, Handler handler) {
        // The activity and walletState fields are inherited from ResourceAdapter, so the inherited
        // rendering code sees the same values as the rows.
        this.activity = activity;
        this.searchKeyword = searchKeyword;
        flag = isUninstalled;
        this.names = names;
        this.store = store;
        this.walletState = walletState;
        this.handler = handler;
    }

    public PluginDownloadAdapter(Activity activity, WalletCallback walletState, String searchKeyword, boolean isUninstalled, boolean baset
            , boolean res, ArrayList<String> names, McResourcesDao store, Handler handler, boolean selectable) {
        this(activity, walletState, searchKeyword, isUninstalled, baset, res, names, store, handler);
        // Assigned after delegating, so the shorter constructor leaves selectable at whatever
        // value ResourceAdapter gives it.
        this.selectable = selectable;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ResourceDetailPlugin holder = null;
        // The layout is chosen only when a row is first inflated, so a recycled row keeps the
        // layout it was created with even if selectable changes later.
        if (convertView == null) {
            int layoutId = R.layout.plugin_download_item;
            if (selectable) {
                layoutId = R.layout.plugin_download_item_exp;
            }
            convertView = LayoutInflater.from(activity).inflate(layoutId, null);
            holder = new ResourceDetailPlugin();
            holder.initViews(convertView);
            // These three views are looked up here rather than in initViews, and the holder keeps
            // them for every later bind of this row.
            holder.statusImage = (ImageView) convertView.findViewById(R.id.check_icon);
            holder.typeText = (TextView) convertView.findViewById(R.id.modtxt);
            holder.divider = convertView.findViewById(R.id.list_item_bottom_line);
            convertView.setTag(holder);
        } else {
            holder = (ResourceDetailPlugin) convertView.getTag();
        }
        // If fetching or binding the item throws, the trace is printed and the row is still
        // returned, either freshly inflated or as it was last bound.
        try {
            ResourceDetailEntity resource = getItemAt(pos);
            // Passing position and total count lets the holder decide per row, for example
            // treating the row at getCount() - 1 as the last one.
            holder.setDividerVisibility(selectable, pos, getCount());
            holder.init(activity, walletState, false, resource, searchKeyword, flag, names, store, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}

/*
 * Binds AppInfo entries to rows showing an icon and a name, and reuses recycled rows through a
 * holder kept in the view's tag. A null list shows as zero rows, and getItem delegates to
 * getAppAt.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.AppInfo;

import java.util.List;

public class AppInfoAdapter extends BaseAdapter {

    private Activity activity;

    private List<AppInfo> apps;

    public AppInfoAdapter(Activity activity, List<AppInfo> apps) {
        this.apps = apps;
        this.activity = activity;
    }

    /**
     * Returns null only when the list itself is null; an out-of-range position still throws from
     * List.get.
     */
    public AppInfo getAppAt(int position) {
        return apps == null ? null : apps.get(position);
    }

    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    public Object getItem(int position) {
        return getAppAt(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * On first use it inflates app_item with no parent and caches both child views in a new
     * holder; a recycled view supplies its holder from the tag instead.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        AppViewHolder holder = null;
        if (convertView == null) {
            holder = new AppViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.app_item, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }
        AppInfo appInfo = getAppAt(position);
        if (appInfo != null) {
            // Any exception while binding is printed and the row is returned with whatever it
            // already showed.
            try {
                holder.nameView.setText(appInfo.getAppName());
                int sdkVersion = Build.VERSION.SDK_INT;
                // The icon drawable is set as the view's background, not as its image content.
                holder.iconView.setBackground(appInfo.getAppIcon());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Cached child views for one row, stored in the row's tag so findViewById runs only at
     * inflation.
     */
    private class AppViewHolder {
        private ImageView iconView;
        private TextView nameView;
    }
}

/*
 * Lists VersionItem entries as rows with a name and a check icon that shows when the item's
 * checked flag is set. The selection lives on the items themselves, so the caller changes the
 * flags and refreshes the list.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.item.VersionItem;

import java.util.ArrayList;

public class VersionAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Held by reference, so changes to checked flags appear when rows are rebound.
     */
    private ArrayList<VersionItem> versions;

    public VersionAdapter(Context context, ArrayList<VersionItem> versions) {
        inflater = LayoutInflater.from(context);
        this.versions = versions;
    }

    @Override
    public int getCount() {
        return versions.size();
    }

    @Override
    public Object getItem(int position) {
        return versions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VersionItem item = versions.get(position);
        VersionViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_version_choose, null);
            holder = new VersionViewHolder((TextView) convertView.findViewById(R.id.version_name),
                    (ImageView) convertView.findViewById(R.id.check_iv));
            convertView.setTag(holder);
        } else {
            holder = (VersionViewHolder) convertView.getTag();
        }
        holder.nameText.setText(item.name);
        // INVISIBLE keeps the icon's space, so rows keep the same layout whether or not they are
        // checked.
        if (item.checked) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Built once per inflated row and then reused through the view's tag.
     */
    class VersionViewHolder {
        protected TextView nameText;
        protected ImageView checkIcon;

        public VersionViewHolder(TextView nameText, ImageView checkIcon) {
            this.nameText = nameText;
            this.checkIcon = checkIcon;
        }
    }
}

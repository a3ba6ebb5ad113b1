/*
 * Feeds a list view with one row per ModVersionDataItem, showing its attributeName and a check
 * icon that is visible only when the item's checked flag is set. The adapter holds the caller's
 * list itself rather than a copy, and rows are recycled through a ViewHolder kept in each row's
 * tag.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.ModVersionDataItem;

import java.util.ArrayList;

public class MapTypeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<ModVersionDataItem> items;

    public MapTypeAdapter(Context context, ArrayList<ModVersionDataItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id, so ids stay stable only while the list order is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        final ModVersionDataItem item = items.get(i);
        if (view == null) {
            // The holder goes into the row's tag so that recycled rows skip the findViewById
            // lookups.
            view = inflater.inflate(R.layout.contribute_map_type_item, null);
            holder = new ViewHolder((TextView) view.findViewById(R.id.type_name), (ImageView) view.findViewById(R.id.check_iv));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.nameText.setText(item.attributeName);
        // INVISIBLE rather than GONE keeps the icon's space reserved in unchecked rows.
        holder.checkIcon.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    class ViewHolder {

        protected TextView nameText;
        protected ImageView checkIcon;

        public ViewHolder(TextView nameText, ImageView checkIcon) {
            this.nameText = nameText;
            this.checkIcon = checkIcon;
        }
    }

}

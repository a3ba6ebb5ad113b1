/*
 * Lists colour choices, each row showing a swatch in the item's colour, its name and a checkbox.
 * Only the row at selectedPosition is checked. setSelectedPosition only stores the position, so
 * the change shows when rows are next bound.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.item.ColorItem;

import java.util.List;

public class DyeingAdapter extends BaseAdapter {
    private Context context;
    private List<ColorItem> items;
    /**
     * -1 matches no row, so nothing is checked until a position is set.
     */
    private int selectedPosition = -1;

    /**
     * Keeps the caller's list by reference, so later changes to that list appear on the next
     * refresh.
     */
    public DyeingAdapter(Context context, List<ColorItem> items) {
        this.items = items;
        this.context = context;
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row and its holder only when there is no recycled view, and otherwise reuses the
     * holder stored in the view's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DyeingViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dyeing_item, null);
            holder = new DyeingViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.dyeing_item_imagview);
            holder.text = (TextView) convertView.findViewById(R.id.dyeing_item_textView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.dyeing_item_box);
            convertView.setTag(holder);
        } else {
            holder = (DyeingViewHolder) convertView.getTag();
        }
        final ColorItem item = items.get(position);
        if (item != null) {
            holder.image.setBackgroundColor(item.getColor());
            holder.text.setText(item.getName());
            // Set on every bind so a recycled row does not keep the check of the row it showed
            // before.
            holder.checkBox.setChecked(selectedPosition == position);
        }
        return convertView;
    }

    private class DyeingViewHolder {
        private ImageView image;
        private TextView text;
        private CheckBox checkBox;
    }
}

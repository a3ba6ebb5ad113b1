/*
 * Offers a player count between 2 and 10. Each row shows the count with a "人" suffix, 5 is
 * labelled as the default, and the check icon appears only on the row whose count equals
 * selectedCount. getCountAt maps a row index to its count, for example index 3 gives 5.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

public class PlayerCountAdapter extends BaseAdapter {
    private Context context;

    /**
     * Holder of the row being bound; it is replaced on every getView call, so it is only
     * meaningful during that call.
     */
    private CountViewHolder holder;

    private int selectedCount;

    /**
     * Fixed choices; row index i shows count i + 2.
     */
    private int[] counts = new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    public PlayerCountAdapter(Context context, int selectedCount) {
        this.context = context;
        this.selectedCount = selectedCount;
    }

    public Integer getCountAt(int index) {
        return this.counts[index];
    }

    @Override
    public int getCount() {
        return this.counts.length;
    }

    @Override
    public Object getItem(int position) {
        return getCountAt(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.max_server_connection_item, null);
            holder = new CountViewHolder();
            holder.countText = (TextView) convertView.findViewById(R.id.count);
            holder.checkButton = (ImageButton) convertView.findViewById(R.id.choice_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (CountViewHolder) convertView.getTag();
        }

        // Hidden first and shown again only for the selected count, so recycled rows never keep a
        // stale check.
        holder.checkButton.setVisibility(View.GONE);
        // Tags the button with its count as a string, for example "7".
        holder.checkButton.setTag(String.valueOf(getCountAt(index)));
        // Count 5 gets the extra "默认" (default) label.
        if (getCountAt(index) == 5) {
            holder.countText.setText(getCountAt(index) + "人(默认)");
        } else {
            holder.countText.setText(getCountAt(index) + "人");
        }

        if (this.selectedCount == getCountAt(index)) {
            holder.checkButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class CountViewHolder {
        private TextView countText;
        private ImageButton checkButton;
    }
}

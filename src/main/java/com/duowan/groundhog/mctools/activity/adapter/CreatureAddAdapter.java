/*
 * Lists AnimalDataItem rows for ModifyCreatureActivity, each with a name and a check box, so
 * several rows can be picked. The selection is kept as row positions in selectedIds, not item ids.
 * getSelectedIds hands out that live list. Tapping a row toggles both the check box and the list.
 * Each bind restores the check box from the list, so recycled views show the right state.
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
import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.duowan.groundhog.mctools.activity.modify.ModifyCreatureActivity;

import java.util.ArrayList;
import java.util.List;

public class CreatureAddAdapter extends BaseAdapter {

    private ModifyCreatureActivity activity;
    private List<AnimalDataItem> items;
    private Integer creatureId;
    private int selectedPosition = -1;// 选中的位置
    private List<Integer> selectedIds = null;// 存选择的id
    /**
     * When true, every bound row appears unchecked; selectedIds itself is not changed.
     */
    private boolean clearChecked;

    public CreatureAddAdapter(ModifyCreatureActivity activity, List<AnimalDataItem> items, Integer creatureId) {
        this.activity = activity;
        this.items = items;
        this.creatureId = creatureId;
        selectedIds = new ArrayList<Integer>();
    }

    // 选择项
    private void select(int position) {
        // A linear scan keeps positions unique; for example, select(3) called twice leaves a
        // single 3 in the list.
        boolean flag = false;
        for (int i = 0; i < selectedIds.size(); i++) {
            if (selectedIds.get(i).equals(position)) {
                flag = true;
            }
        }
        if (!flag)
            selectedIds.add(position);

    }

    // 取消选择
    private void deselect(int position) {
        // Boxing the position makes this call remove(Object) and delete the value. remove(2) on
        // the int would instead drop the third element.
        selectedIds.remove(Integer.valueOf(position));
    }

    // 选中ids
    public List<Integer> getSelectedIds() {
        // This is the adapter's own list, so callers see later toggles, and any change they make
        // alters the selection.
        return selectedIds;
    }

    public int getCount() {

        // Assumes items is not null.
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        CreatureViewHolder holder = null;
        View view = convertView;

        if (convertView == null) {
            holder = new CreatureViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.creature_add_item, null);
            holder.iconView = (ImageView) view.findViewById(R.id.creature_add_item_imageView);
            holder.nameView = (TextView) view.findViewById(R.id.creature_add_item_textView);
            holder.checkBox = (CheckBox) view.findViewById(R.id.creature_add_item_box);
            view.setTag(holder);
        } else {
            holder = (CreatureViewHolder) view.getTag();
        }
        final AnimalDataItem item = items.get(position);

        holder.nameView.setText(item.getName());
        // The check state is rebuilt on each bind because a recycled view still carries the
        // previous row's check box state.
        if (clearChecked)
            holder.checkBox.setChecked(false);
        else
            holder.checkBox.setChecked(selectedIds.contains(position));
        final CreatureAddAdapter adapter = this;
        // The listener is on the whole row, so v is the row view and its tag is this row's holder.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CreatureViewHolder holder = (CreatureViewHolder) v.getTag();
                // The toggle follows the check box's current state, and the list is updated to
                // match before the box is flipped.
                if (holder.checkBox.isChecked()) {
                    adapter.deselect(position);
                    holder.checkBox.setChecked(false);
                } else {
                    adapter.select(position);
                    holder.checkBox.setChecked(true);
                }

            }
        });

        return view;
    }

    private class CreatureViewHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;
    }
}

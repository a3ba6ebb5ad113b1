/*
 * Lets the user tick installed addons and passes the chosen ones on for export. The AddonItem list
 * arrives in the "addonItemList" extra, and ExportItemAdapter shows each item as a title with a
 * checkbox. Row clicks toggle the item in selectedItems. The confirm button hands that list as the
 * "addonList" extra to AddonExportAndImportActivity, which treats a present list as export mode.
 * selectedItems is the only record of checked state; the adapter just reads it.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.model.persistence.AddonItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddonExportActivity extends BaseActionBarActivity {
    private ListView listView;
    private ExportItemAdapter adapter;
    private List<AddonItem> addonItems;
    private Context context;
    private TextView descView;
    private Button confirmButton;
    /**
     * Order follows the order of taps, not list position. Membership uses List.contains, so it
     * depends on AddonItem.equals.
     */
    private List<AddonItem> selectedItems = new ArrayList<AddonItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.world_map_select);
        context = this;
        confirmButton = (Button) findViewById(R.id.oper_map_button);
        descView = (TextView) findViewById(R.id.oper_map_descn);
        setTitleText(getResources().getString(R.string.addon_export));
        descView.setText(getResources().getString(R.string.addon_choose_export));
        confirmButton.setText(getResources().getString(R.string.confirm));
        final AddonExportActivity activity = this;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.exportSelected();
            }
        });


        listView = (ListView) getWindow().findViewById(R.id.worlds_list);
        adapter = new ExportItemAdapter();
        // The adapter is attached before addonItems is read from the intent; getCount treats the
        // null list as empty until then.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap removes an already selected item and appends any other, then the list
                // redraws so the checkboxes match.
                if (activity.selectedItems.contains(activity.addonItems.get(i))) {
                    activity.selectedItems.remove(activity.addonItems.get(i));
                } else {
                    activity.selectedItems.add(activity.addonItems.get(i));
                }
                activity.adapter.notifyDataSetChanged();
            }

        });
        // A missing extra leaves addonItems null, which shows an empty list, so no row click can
        // reach the listener's get calls.
        addonItems = (List<AddonItem>) getIntent().getSerializableExtra("addonItemList");
        adapter.notifyDataSetChanged();
    }

    private void exportSelected() {
        // Export needs at least one ticked item; otherwise a toast asks for one and nothing
        // starts.
        if (selectedItems.size() == 0) {
            Toast.makeText(context, getResources().getString(R.string.texture_choose_export_one), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddonExportAndImportActivity.class);
        // The cast holds because selectedItems is an ArrayList.
        intent.putExtra("addonList", (Serializable) selectedItems);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    class ExportItemAdapter extends BaseAdapter {
        ExportItemAdapter() {
            super();
        }

        public AddonItem getItemAt(int pos) {
            // Returns null while no list is loaded; the list only asks for positions below
            // getCount.
            return addonItems == null ? null : addonItems.get(pos);
        }


        @Override
        public int getCount() {
            return addonItems == null ? 0 : addonItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder;
            // Rows are recycled. A fresh view is inflated and its holder filled once, and later
            // calls reuse the holder stored in the view tag.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listview_item_layout, null, false);
                viewHolder = new ViewHolder();
                viewHolder.dateView = (TextView) view.findViewById(R.id.dateTimeInfo);
                viewHolder.sizeView = (TextView) view.findViewById(R.id.softSize);
                viewHolder.sizeView.setVisibility(View.VISIBLE);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.itemImg);
                viewHolder.titleView = (TextView) view.findViewById(R.id.tvTitle);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.cbCheckBox);
                // The checkbox is not clickable, so taps fall through to the row's item listener,
                // which keeps selectedItems the only record.
                viewHolder.checkBox.setClickable(false);
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.dateView.setVisibility(View.VISIBLE);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            final AddonItem item = getItemAt(position);
            viewHolder.titleView.setText(item.getName());
            viewHolder.checkBox.setTag(position + "");
            // The checked state is recomputed from selectedItems on every bind, so a recycled row
            // never shows a stale tick.
            viewHolder.checkBox.setChecked(selectedItems.contains(item));
            return view;

        }

        public class ViewHolder {
            public TextView titleView = null;
            public CheckBox checkBox = null;
            TextView sizeView;
            ImageView iconView;
            public Object tag = null;

            TextView dateView = null;
        }
    }
}

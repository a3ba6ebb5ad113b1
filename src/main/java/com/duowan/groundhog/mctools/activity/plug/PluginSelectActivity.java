/*
 * Lists the locally stored scripts so the user can pick several to export. loadResources reads
 * every JsItem and keeps those whose encrypt type is below 2. It converts them to McResources,
 * sorts them newest first and copies them into resourceList, which the inner adapter reads
 * directly. Tapping a row toggles its position in the adapter's selection map. Confirm sends that
 * map as the "jsItem" extra to PluginImportActivity, together with every extra of the intent that
 * opened this screen.
 */
package com.duowan.groundhog.mctools.activity.plug;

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
import com.selbezo.model.persistence.JsItem;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.JsItemDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginSelectActivity extends BaseActionBarActivity {
    private Button confirmButton;
    private TextView descView;
    private Context context;
    private ListView listView;
    PluginListAdapter adapter;
    /**
     * Never reassigned, only cleared and refilled, so the adapter keeps seeing the same list
     * object.
     */
    List<McResources> resourceList = new ArrayList<McResources>();

    JsItemDao database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.world_map_select);
        context = this;
        confirmButton = (Button) findViewById(R.id.oper_map_button);
        descView = (TextView) findViewById(R.id.oper_map_descn);
        setTitleText(getResources().getString(R.string.plugin_export));
        descView.setText(getResources().getString(R.string.plugin_export_choose_tip));
        confirmButton.setText(getResources().getString(R.string.confirm));
        final PluginSelectActivity activity = this;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.exportSelected();
            }
        });
        listView = (ListView) getWindow().findViewById(R.id.worlds_list);
        adapter = new PluginListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is keyed by row position, so it refers to positions in resourceList as
                // loaded.
                if (activity.adapter.getSelectedMap().containsKey(position)) {
                    activity.adapter.getSelectedMap().remove(position);
                } else if (activity.resourceList != null && activity.resourceList.size() > position) {
                    activity.adapter.getSelectedMap().put(position, activity.resourceList.get(position));
                }
                // Redraws the rows so each checkbox reflects the updated map.
                activity.adapter.notifyDataSetChanged();
            }
        });

        database = new JsItemDao(context);
        loadResources();

    }

    private void startWithExtras(Intent intent) {
        Intent fromIntent = getIntent();
        // The copy runs after exportSelected has added "jsItem", so an incoming extra with the
        // same key would replace the selection.
        intent.putExtras(fromIntent);
        startActivity(intent);
    }

    private void exportSelected() {
        if (adapter.getSelectedMap().size() == 0) {
            Toast.makeText(context, getResources().getString(R.string.plugin_export_choose_one_tip), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, PluginImportActivity.class);
            Map<Integer, McResources> selectMapList = adapter.getSelectedMap();
            // The map is the adapter's HashMap, which is Serializable, so it can travel as one
            // extra keyed by position.
            intent.putExtra("jsItem", (Serializable) selectMapList);
            startWithExtras(intent);
        }
    }


    public void loadResources() {
        List<McResources> mcResourceses = new ArrayList<McResources>();
        List<JsItem> jsitems = database.getAll();
        if (jsitems != null) {
            for (JsItem jsitem : jsitems) {
                // Items with encrypt type 2 or higher are left out of the export list.
                if (jsitem.getEncryptType() < 2)
                    mcResourceses.add(jsitem.toMCResources());
            }
        }
        Collections.sort(mcResourceses, new Comparator<McResources>() {
            @Override
            public int compare(McResources lhs, McResources rhs) {
                // The right side is compared against the left, so the order is descending: an item
                // saved at time 200 sorts before one saved at 100.
                return rhs.getDatabaseTime().compareTo(lhs.getDatabaseTime());
            }
        });
        // When no script qualifies, resourceList is left as it was, which is empty on the first
        // load.
        if (mcResourceses.size() > 0) {
            resourceList.clear();
            resourceList.addAll(mcResourceses);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on resume redraws checkbox states from the selection map.
        adapter.notifyDataSetChanged();
    }

    class PluginListAdapter extends BaseAdapter {

        public McResources getResource(int pos) {
            // A position outside the list still throws from get; only a null list is guarded.
            return (resourceList == null) ? null : resourceList.get(pos);
        }

        @Override
        public int getCount() {
            return resourceList == null ? 0 : resourceList.size();
        }

        @Override
        public Object getItem(int position) {

            return getResource(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, matching the position keys used for selection.
            return position;
        }

        /**
         * Maps row position to the chosen resource; the keys set the checkbox state and the values
         * are what gets exported.
         */
        Map<Integer, McResources> selectedItems = new HashMap<Integer, McResources>();

        public Map<Integer, McResources> getSelectedMap() {
            return selectedItems;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_layout, null, false);
                holder = new ItemViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.dateTimeInfo);
                holder.sizeView = (TextView) convertView.findViewById(R.id.softSize);
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.imageView = (ImageView) convertView.findViewById(R.id.itemImg);
                holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbCheckBox);
                // The checkbox ignores taps, so the row's click listener is the only place
                // selection changes.
                holder.checkBox.setClickable(false);
                holder.imageView.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            McResources resource = getResource(position);
            holder.titleView.setText(resource.getTitle());
            holder.checkBox.setTag(position + "");
            // Checked state is recomputed on every bind, so a recycled row never keeps another
            // position's check.
            if (selectedItems != null && selectedItems.containsKey(position)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }

        public class ItemViewHolder {
            public TextView titleView = null;
            ImageView imageView;
            public CheckBox checkBox = null;
            public Object tag = null;
            TextView dateView = null;

            TextView sizeView;
        }

    }

}

/*
 * Lets the user pick texture packs to export and passes the picks to TextureImportActivity.
 * loadResources merges base-type-4 records from McResourcesDao with converted LocalTexture
 * records, keeps those with encrypt type below 2, sorts them newest first and fills the shared
 * resources list. Row clicks toggle a position-keyed selection map in the adapter, and the
 * checkbox only mirrors it. The confirm button sends that map together with the incoming intent's
 * extras, or shows a toast when nothing is chosen.
 */
package com.duowan.groundhog.mctools.activity.texture;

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
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.LocalTextureDao;
import com.selbezo.persistence.McResourcesDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextureSelectActivity extends BaseActionBarActivity {
    
    private TextView descriptionView;

    Context context;
    McResourcesDao resourceStore;
    LocalTextureDao localTextureStore;
    /**
     * Shared by the adapter and the click handler; only a non-empty load replaces it, so an empty
     * load keeps the earlier rows.
     */
    List<McResources> resources = new ArrayList<McResources>();
    
    private ListView listView;
    private Button confirmButton;
    
    TextureSelectAdapter adapter;
    
    class TextureSelectAdapter extends BaseAdapter {
        public class ItemViewHolder {
            public TextView titleView = null;
            public CheckBox checkBox = null;
            public Object tag = null;
            TextView dateView = null;
            TextView sizeView;
            ImageView iconView;
        }

        /**
         * Keys are list positions, so each pick refers to whatever resource sits at that index in
         * resources.
         */
        private Map<Integer,McResources> selectedItems = new HashMap<Integer,McResources>();

        public McResources getResource(int position){
            // Returns null only when the list is null; an index out of range throws from List.get.
            return resources == null ? null : resources.get(position);
        }

        TextureSelectAdapter() {
        }

        /**
         * 获取已选择的
         * 
         * @return
         */
        public Map<Integer,McResources> getSelectedItems() {
            return selectedItems;
        }

        @Override
        public int getCount() {
            return resources == null ? 0 : resources.size();
        }

        @Override
        public Object getItem(int position) {
            return getResource(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_layout, null, false);
                itemViewHolder = new ItemViewHolder();
                itemViewHolder.dateView = (TextView) convertView.findViewById(R.id.dateTimeInfo);
                itemViewHolder.sizeView = (TextView) convertView.findViewById(R.id.softSize);
                itemViewHolder.sizeView.setVisibility(View.VISIBLE);
                itemViewHolder.iconView = (ImageView) convertView.findViewById(R.id.itemImg);
                itemViewHolder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                itemViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cbCheckBox);
                // The checkbox ignores taps, so only the row click listener changes the selection.
                itemViewHolder.checkBox.setClickable(false);
                itemViewHolder.iconView.setVisibility(View.GONE);
                itemViewHolder.dateView.setVisibility(View.VISIBLE);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            final McResources item = getResource(position);
            String totalNumStr = item.getTitle();
            itemViewHolder.titleView.setText(totalNumStr);
            itemViewHolder.checkBox.setTag("" + position);
            // Checked state is rebuilt from the selection map on every bind, which keeps recycled
            // rows correct.
            itemViewHolder.checkBox.setChecked(selectedItems == null ? false : selectedItems.containsKey(position));
            return convertView;
        }
    }

    private void startWithExtras(Intent intent){
        // Copies every extra from the intent that opened this screen onto the outgoing one;
        // because this runs after textureItem is put, an incoming extra with that same key would
        // replace it.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    private void exportSelected() {
        Map<Integer,McResources> selectedItems = adapter.getSelectedItems();
        // With an empty selection, only a toast is shown and no activity starts.
        if (selectedItems.size() == 0) {
            Toast.makeText(context, getResources().getString(R.string.texture_choose_export_one), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this,TextureImportActivity.class);
            // The HashMap is passed as Serializable under textureItem, and its Integer keys are
            // positions in this screen's list.
            intent.putExtra("textureItem", (Serializable) selectedItems);
            startWithExtras(intent);
        }
    }
    
    public void loadResources(){
        List<McResources> list = new ArrayList<McResources>();

        List<McResources> mcResources = resourceStore.listByBaseType(4);
        if(mcResources!=null) {
            for(McResources item: mcResources) {
                    // Only encrypt types below 2 are offered, e.g. 0 and 1 pass while 2 is left
                    // out; getEncryptType must not be null here, or intValue throws.
                    if(item.getEncryptType().intValue()<2) {
                        list.add(item);
                    }
            }
        }
        List<LocalTexture> tests = localTextureStore.findAllNewestFirst();
        if(tests!=null) {
            for (LocalTexture item : tests) {
                if(item.getEncryptType().intValue()<2) {
                    list.add(item.toMCResources());
                }
            }
        }
		// Comparing rhs to lhs sorts in descending order, so times 9 and 5 come out as 9 then 5
		// across both sources.
		Collections.sort(list,new Comparator<McResources>(){
			@Override
			public int compare(McResources lhs, McResources rhs) {
		        return rhs.getDatabaseTime().compareTo(lhs.getDatabaseTime());
			}
		});
        if (list.size() > 0){
            resources.clear();
            resources.addAll(list);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.world_map_select);
        context = this;
        
        confirmButton = (Button) findViewById(R.id.oper_map_button);
        descriptionView = (TextView) findViewById(R.id.oper_map_descn);

        setTitleText(getResources().getString(R.string.texture_export));
        descriptionView.setText(getResources().getString(R.string.texture_choose_export));
        confirmButton.setText(getResources().getString(R.string.confirm));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportSelected();
            }
        });
        
        listView = (ListView) getWindow().findViewById(R.id.worlds_list);
        // The adapter is built before loadResources, which calls notifyDataSetChanged on it.
        adapter = new TextureSelectAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Clicking a selected position deselects it; otherwise the resource at that
                // position is added, but only if the index is in range.
                if (adapter.getSelectedItems().containsKey(position)) {
                    adapter.getSelectedItems().remove(position);
                } else {
                    if (resources != null && resources.size() > position) {
                        adapter.getSelectedItems().put(position, resources.get(position));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        
        // The DAOs are created from the context after it is set and before loadResources reads
        // them.
        resourceStore = new McResourcesDao(context);
        localTextureStore = new LocalTextureDao(context);
        loadResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return, so the checkboxes reflect the current selection map.
        adapter.notifyDataSetChanged();
    }

}

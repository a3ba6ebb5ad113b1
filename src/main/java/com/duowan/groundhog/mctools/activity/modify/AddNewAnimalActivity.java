/*
 * Shows a grid of creature types passed in by the caller under "animalList" and lets the user tick
 * any number of them. The add button returns the ticked ones as a name-keyed map under "addAnimal"
 * with RESULT_OK. The activity owns the selection map, and its inner adapter both reads and
 * toggles it. The adapter redraws the grid after each change so the tick images follow the map.
 * Leaving any other way keeps the result code set in onCreate.
 */
package com.duowan.groundhog.mctools.activity.modify;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddNewAnimalActivity extends BaseActionBarActivity {
    GridView gridView ;
    Button addButton;

    AddNewAnimalActivity activity;
    List<AnimalDataItem> animals;
    AnimalPickAdapter adapter;
    /**
     * Keyed by display name, so entries with the same name share one slot, and toggling the same
     * name twice removes it again.
     */
    Map<String, AnimalDataItem> selectedAnimals = new HashMap<String,AnimalDataItem>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_animal_activity);
        setTitleText(getResources().getString(R.string.add_new_biology));
        // Set before anything else so that backing out without pressing add reports a code other
        // than RESULT_OK, which the caller treats as nothing chosen.
        setResult(520);
        final AddNewAnimalActivity host = this;
        gridView = (GridView) findViewById(R.id.animal_list);
        addButton = (Button) findViewById(R.id.add_new);
        activity= this;
        // May be null if the extra is absent; the adapter then reports zero items and getAnimal
        // returns null.
        animals = (List<AnimalDataItem>)getIntent().getSerializableExtra("animalList");

        adapter = new AnimalPickAdapter();
        gridView.setAdapter(adapter);

        addButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty selection shows a hint toast and keeps the screen open instead of
                // returning an empty map.
                if( selectedAnimals.isEmpty() ){                         
                    ToastUtil.showToast(host.getApplicationContext(), R.string.animal_add);
                }else{
                    Intent data = new Intent();
                    // HashMap is Serializable, which is what lets the selection travel back as an
                    // intent extra.
                    data.putExtra("addAnimal", (Serializable)selectedAnimals);
                    host.setResult(RESULT_OK, data);
                    host.finish();
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); 
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the selection each time the screen comes to the front, including right after
        // onCreate, so ticks do not carry over a pause.
        selectedAnimals.clear();
        MobclickAgent.onResume(this);
    }

    class AnimalPickAdapter extends BaseAdapter{
        final AddNewAnimalActivity activity;
        AnimalPickHolder holder = null;

        public AnimalDataItem getAnimal(int index){
            if( activity.animals == null ){
                return null;
            }
            return activity.animals.get(index);
        }

        AnimalPickAdapter(){
            activity = AddNewAnimalActivity.this;
        }

        /**
         * Adds the item under tag if it is absent and removes it if it is present, then redraws so
         * getView picks the matching tick image from the map.
         */
        public void toggleSelection(String tag,AnimalDataItem dataItem)
        {
            if(activity.selectedAnimals.containsKey(tag)){
                activity.selectedAnimals.remove(tag);
            }else{
                activity.selectedAnimals.put(tag,dataItem);
            }
            AnimalPickAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if( activity.animals == null ){
                return 0;
            }
            return activity.animals.size();
        }

        @Override
        public Object getItem(int position) {
            return getAnimal(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if( convertView == null){
                // New cells get a holder cached in the view tag, and recycled cells reuse it, so
                // the findViewById lookups run once per cell view.
                convertView = LayoutInflater.from(activity.activity).inflate(R.layout.item_id_list_item, null);
                holder = new AnimalPickHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_id_icon);
                holder.title = (TextView) convertView.findViewById(R.id.item_id_main_text);
                holder.selectBox = (ImageView)convertView.findViewById(R.id.bag_item_select);
                convertView.setTag(holder);
            }else{
                holder = (AnimalPickHolder)convertView.getTag();
            }
            final AnimalDataItem dataItem = getAnimal(position);
            if( dataItem != null ) {
                holder.title.setText(dataItem.getName());
                // The name is the same key toggleSelection uses, so this lookup decides which tick
                // image is shown.
                if (activity.selectedAnimals.containsKey(dataItem.getName())) {
                    holder.selectBox.setBackgroundResource(R.drawable.gou_select);
                }else{
                    holder.selectBox.setBackgroundResource(R.drawable.gou_over);
                }

                // Icons are looked up by "animal" plus the type id, so id 10 gives "animal10". A
                // null result falls back to the plain item background.
                Drawable dr = GameWorldManager.loadDrawable(activity.activity, "animal" + dataItem.getAnimalType().getId());
                if (dr != null) {
                    holder.icon.setBackgroundDrawable(dr);
                }
                else {
                    holder.icon.setBackgroundResource(R.drawable.item_imgbg);
                }
                holder.selectBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(dataItem.getName(), dataItem);
                    }
                });
            }
            // Both the whole cell and the tick box toggle the same entry, so a tap anywhere in the
            // cell selects or deselects it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(dataItem.getName(), dataItem);
                }
            });
            return convertView;
        }


        class AnimalPickHolder{
            ImageView icon;
            TextView title ;
            ImageView selectBox;
        }
    }

}

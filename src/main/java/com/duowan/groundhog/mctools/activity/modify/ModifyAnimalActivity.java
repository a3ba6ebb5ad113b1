/*
 * Lists the non-hidden creature types in the current world with their counts, and lets the user
 * add, delete or edit them before writing the entity list back through LevelManager.saveEntities.
 * onCreate builds the views and then, on the Engine executor, loads the world's entities, counts
 * them per type into entityCounts and rebuilds dataItems from those counts. It also builds
 * animalItems from the known types not yet present. The add button hands animalItems to
 * AddNewAnimalActivity; its result spawns addCount entities of each chosen type at the player's
 * location, moves those types from animalItems into dataItems and saves. The delete button toggles
 * a mode in which ticked types collect in selectedTypes; the second press removes every entity of
 * those types, returns the types to animalItems and saves. Tapping a row outside delete mode opens
 * ModifyChangeAnimalActivity, whose result replaces that row.
 */
package com.duowan.groundhog.mctools.activity.modify;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.duowan.groundhog.mctools.activity.item.DataItem;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.entity.Entity;
import com.selbezo.pesdk.archive.entity.EntityType;
import com.selbezo.pesdk.archive.entity.EntityTypeLocalization;
import com.selbezo.pesdk.archive.entity.LivingEntity;
import com.selbezo.pesdk.archive.io.EntityDataConverter;
import com.selbezo.pesdk.archive.util.Vector3f;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyAnimalActivity extends BaseActionBarActivity {


    /**
     * Request codes that tell the two child screens apart in onActivityResult.
     */
    private static int changeRequestCode = 3344;
    private static int addRequestCode = 5566;
    /**
     * Number of entities spawned per chosen type, so choosing two types adds 20 entities.
     */
    private static int addCount = 10;
    private ModifyAnimalActivity activity;
    private List<Entity> entities;
    GridView gridView;
    Button deleteButton;
    Button addButton;
    ProgressBar loadingBar;
    LinearLayout dataLayout;
    AnimalListAdapter adapter;
    LoadingDialog loadingDialog;
    /**
     * EnumMap iterates in the declaration order of EntityType, which fixes the order of the rows
     * built from it.
     */
    private Map<EntityType, Integer> entityCounts = new EnumMap<EntityType, Integer>(EntityType.class);
    /**
     * One row per displayed type, in grid order. A row's position is also the "choice" index sent
     * to and returned by the edit screen.
     */
    private List<DataItem> dataItems = new ArrayList<DataItem>();
    /**
     * Types the user may still add: those that are known, not hidden and not present in the world.
     */
    List<AnimalDataItem> animalItems = new ArrayList<AnimalDataItem>();

    /**
     * Types ticked while in delete mode; cleared each time delete mode is entered.
     */
    Set<EntityType> selectedTypes = new HashSet<>();
    private boolean deleteMode;
    int selectedIndex = -1;
    /**
     * 过虑显示在ui上的entity,把本来就不用显示的entity去掉,比方说玩家...
     *
     * @param entities
     * @return
     */
    private List<Entity> filterEntities(List<Entity> entities) {
        // Builds a new list and leaves the input unchanged, so the level keeps its hidden entities
        // such as the player.
        List<Entity> res = new ArrayList<Entity>();
        for (Entity entity : entities) {
            EntityType tp = entity.getEntityType();
            if (!isHiddenType(tp)) {
                res.add(entity);
            }
        }
        return res;
    }

    /**
     * 添加或修改次类型entity个数
     *
     * @param tp
     * @param count
     */
    private void addDataItem(EntityType tp, Integer count) {
        // Types without a localized name id get no row; such a type may be counted but is never
        // shown.
        Integer id = EntityTypeLocalization.namesMap.get(tp);
        if (id == null) {
            return;
        }

        // Reuses the row already built for this type if there is one, sets its name, tag, count
        // and type, and appends it to dataItems.
        DataItem dataItem = findDataItem(tp);
        if (dataItem == null) {
            dataItem = new DataItem();
        }

        dataItem.setName(activity.getResources().getText(id));
        dataItem.setTag(id);
        dataItem.setCount(count);
        dataItem.setEntityType(tp);
        dataItems.add(dataItem);
    }

    /**
     * 重建dataItems
     *
     */
    private void rebuildDataItems(Map<EntityType, Integer> entityMap) {
        // Starts from an empty list so the rows mirror the given counts, with one row per entry
        // that has a name id.
        dataItems.clear();
        Iterator<Map.Entry<EntityType, Integer>> it = entityMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<EntityType, Integer> entry = it.next();
            EntityType entityType = entry.getKey();
            Integer count = entry.getValue();
            addDataItem(entityType, count);
        }
    }

    /**
     * 判断是不是应隐藏而不在listview中展示的对象
     * @param type
     * @return
     */
    private boolean isHiddenType(EntityType type) {
        // A null type counts as hidden, so entities without a type never reach the grid or the
        // counts.
        if (type == null) {
            return true;
        }

        if (type.equals(EntityType.UNKNOWN)
                || type.equals(EntityType.PLAYER)
                || type.equals(EntityType.FALLING_BLOCK)
                || type.equals(EntityType.PRIMED_TNT)
                || type.equals(EntityType.PAINTING)
                || type.equals(EntityType.SNOWBALL)
                || type.equals(EntityType.ARROW)
                || type.equals(EntityType.ITEM)
                || type.equals(EntityType.EGG)
                ) {
            return true;
        }

        return false;
    }

    /**
     * 删除对应的entity数据
     * @param type
     */
    private void removeDataItems(EntityType type) {
        List<DataItem> list = dataItems;
        // Walks from the end so that removing by index does not shift elements still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            DataItem item =  list.get(i);
            if (item.getEntityType() != null) {
                if (item.getEntityType().equals(type)) {
                    list.remove(i);
                }
            }
        }
    }


    private DataItem findDataItem(EntityType tp) {
        if (dataItems == null) {
            return null;
        }
        for (DataItem item : dataItems) {
            if (item.getEntityType().equals(tp)) {
                return item;
            }
        }

        return null;
    }

    /**
     * 生成可添加的生物列表
     * @return
     */
    private List<AnimalDataItem> loadAnimalItems(){
        try {
            // The names map is built the first time it is found empty, and every type in it is a
            // candidate.
            if (animalItems == null) {
                animalItems = new ArrayList<AnimalDataItem>();
            }
            if (EntityTypeLocalization.namesMap == null || EntityTypeLocalization.namesMap.size() == 0){
                EntityTypeLocalization.initNamesMap();
            }
            Iterator<Map.Entry<EntityType, Integer>> it = EntityTypeLocalization.namesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<EntityType, Integer> et = it.next();
                EntityType entityType = et.getKey();
                Integer ids = et.getValue();
                // Skips types already counted in entityCounts, so this must run after
                // loadEntities; run first, it would offer types already in the world.
                if (entityType == null || ids == null || isHiddenType(entityType) || entityCounts.containsKey(entityType)){
                    continue;
                }
                AnimalDataItem dataItem = new AnimalDataItem();
                CharSequence name;
                try {
                    // If getText throws, getString is tried with the same id. Any other failure is
                    // printed and the list built so far is returned. It appends to the existing
                    // list rather than replacing it.
                    name = activity.getResources().getText(ids);
                }catch (Exception e){
                    name = activity.getResources().getString(ids);
                }
                dataItem.setName(name.toString());
                dataItem.setAnimalType(entityType);
                animalItems.add(dataItem);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return animalItems;
    }
    /**
     * load entities.
     *
     */
    private void loadEntities() {
        try {
            // Reads the world's entity data again and installs it into the shared level, so later
            // edits and saves work on LevelManager.level's own lists.
            EntityDataConverter.EntityData data = GameWorldManager.loadEntityData(LevelManager.getWorldItem());
            // When no data is read, the entities the level already holds are used as they are.
            if (data != null && LevelManager.level != null) {
                LevelManager.level.setEntities(data.entities);
                LevelManager.level.setTileEntities(data.tileEntities);
            }
            // If the level is absent or reading fails, the exception is only printed.
            entities = filterEntities(LevelManager.level.getEntities());
            countEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计次类别entity个数
     *
     */
    private void countEntities() {

        if (entityCounts == null) {
            entityCounts = new EnumMap<EntityType, Integer>(EntityType.class);
        }
        // Counting restarts from zero. For example, two entities of one type and one of another
        // give counts 2 and 1, which become two rows.
        entityCounts.clear();
        if (entities != null) {
            for (Entity entity : entities) {
                EntityType type = entity.getEntityType();

                Integer count = entityCounts.get(type);
                if (count != null) {
                    entityCounts.put(type, ++count);
                } else {
                    entityCounts.put(type, 1);
                }
            }
        }
        rebuildDataItems(entityCounts);
    }

    public void initViews(){
        // The loading bar stays visible and the data area hidden until the background load started
        // in onCreate finishes.
        setContentView(R.layout.animal_activity);

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBar.setVisibility(ProgressBar.VISIBLE);
        dataLayout = (LinearLayout) findViewById(R.id.data_list);
        dataLayout.setVisibility(LinearLayout.GONE);

        gridView = (GridView)findViewById(R.id.animal_list);
        adapter = new AnimalListAdapter();
        gridView.setAdapter(adapter);

        deleteButton = (Button)findViewById(R.id.delet);
        deleteButton.setOnClickListener(clickListener);

        addButton = (Button)findViewById(R.id.add_new);
        addButton.setOnClickListener(clickListener);

        final ModifyAnimalActivity host = this;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside delete mode a tap opens the edit screen with the row and its position.
                // In delete mode the tap flips the row's check box, whose listener updates
                // selectedTypes.
                if(!deleteMode){
                    DataItem animalItem = adapter.getDataItem(position);
                    if (animalItem != null) {
                        Intent intent = new Intent(host.activity, ModifyChangeAnimalActivity.class);
                        intent.putExtra("animalItem", (Serializable) animalItem);
                        intent.putExtra("choice", position);
                        startActivityForResult(intent, changeRequestCode);
                    }
                }else{
                    CheckBox cb = (CheckBox)view.findViewById(R.id.bag_item_select);
                    if( cb != null){
                        cb.setChecked(!cb.isChecked());

                    }
                }
            }
        });
    }

    /**
     * 移除添加过的animal item
     */
    public void removeAnimalItems(EntityType type) {
        List<AnimalDataItem> list = getAnimalItems();
        // Backward walk as in removeDataItems. The list is the one held in animalItems, so the
        // removal is seen by the next add request.
        for (int i = list.size() - 1; i >= 0; i--) {
            AnimalDataItem item =  list.get(i);
            if (item.getAnimalType() != null) {
                if (item.getAnimalType().equals(type)) {
                    list.remove(i);
                }
            }
        }
        animalItems = list;
    }
    /**
     * 批量生成某个类型的生物
     * @param entityType
     * @param location
     * @param count
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public void spawnEntities(EntityType entityType, Vector3f location, int count)
            throws IllegalAccessException, InstantiationException {
        List<Entity> entities = LevelManager.level.getEntities();
        for (int i = 0; i < count; i++) {

            // Each entity is created by reflection from the type's class, so that class needs an
            // accessible no-argument constructor. Reflection exceptions pass to the caller.
            Entity entity = (Entity) entityType.getEntityClass().newInstance();
            entity.setEntityTypeId(entityType.getId());
            // Every one of the count entities is placed at the given location.
            entity.setLocation(location);
            if (entity instanceof LivingEntity) {
                LivingEntity livingEntity = (LivingEntity) entity;
                // Living entities start at their full health.
                livingEntity.setHealth((short) livingEntity.getMaxHealth());
            }
            // Added straight into the level's own list, which saveEntities later writes.
            entities.add(entity);
        }
    }
    public void showLoading(String message){
        // One dialog is created on first use and reused for each later save.
        if (loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.showMessage(message);

    }

    public List<AnimalDataItem> getAnimalItems() {
        if (animalItems == null) {
            animalItems = new ArrayList<AnimalDataItem>();
        }
        return animalItems;
    }

    public void deleteSelected(){
        // An empty selection means nothing is removed, no dialog is shown and nothing is saved.
        if( selectedTypes==null || selectedTypes.size()==0){
            return;
        }
        List<Entity> entities = LevelManager.level.getEntities();
        for(EntityType type:selectedTypes){
            // Walks backward so removals by index skip nothing; every entity of the type is
            // removed, not only the first.
            for (int i = entities.size() - 1; i >= 0; i--) {
                Entity entity = entities.get(i);
                EntityType et = entity.getEntityType();
                if (type.equals(et)) {
                    entities.remove(i);
                }
            }
            // Types without a name id are removed from the world but are not offered again for
            // adding.
            Integer id = EntityTypeLocalization.namesMap.get(type);
            if (id == null) {
                continue;
            }
            AnimalDataItem beremoved = new AnimalDataItem();
            CharSequence typeName = activity.getResources().getText(id);
            beremoved.setName(typeName.toString());
            beremoved.setAnimalType(type);
            // Puts the type back among the addable types so it can be spawned again later.
            animalItems.add(beremoved);

        }
        showLoading(getResources().getString(R.string.waitting_for_save));

        // The save reports back through handler, which closes the dialog.
        LevelManager.saveEntities(LevelManager.level,LevelManager.getWorldItem(),activity,handler);
    }

    /**
     * Built on the main thread's looper because activities are constructed there, so
     * dismissLoading runs on the UI thread even when the save starts from the executor.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissLoading();
        }
    };

    public void dismissLoading(){
        try{
            if (loadingDialog != null){
                loadingDialog.dismissDialog();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_new:
                    Intent intent = new Intent(activity, AddNewAnimalActivity.class);
                    intent.putExtra("animalList",(Serializable)getAnimalItems());
                    startActivityForResult(intent, addRequestCode);
                    break;
                case R.id.delet:
                    // The first press enters delete mode with an empty selection and relabels the
                    // button. The second press leaves the mode and deletes whatever is ticked.
                    if( !deleteMode ){
                        if( selectedTypes == null ){
                            selectedTypes = new HashSet<>();
                        }
                        selectedTypes.clear();
                        deleteButton.setText(getResources().getString(R.string.delete_all_selected));
                        deleteMode = true;
                    } else{
                        deleteButton.setText(getResources().getString(R.string.delete_biology));
                        deleteMode = false;
                        try {
                            // deleteSelected removes the entities and starts the save, and the
                            // rows of the same types are then dropped from dataItems. A failure is
                            // only logged, and delete mode stays off.
                            deleteSelected();
                            if( selectedTypes.size() > 0 ){
                                for(EntityType type:selectedTypes){
                                    removeDataItems(type);
                                }
                            }
                        } catch (Exception e) {
                            Log.i("ModifyAnimalActivity", "fail to remove chosen entities!");
                        }
                    }
                    // Redraws so the check boxes appear or vanish with the mode and deleted rows
                    // disappear.
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing, including AddNewAnimalActivity left without
        // its add button.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == addRequestCode) {
            // Spawning and saving run on the Engine executor, while row additions, dialog display
            // and grid refresh are posted back with runOnUiThread.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if( data == null ){
                            return;
                        }
                        Map<String, AnimalDataItem> addAnimal = (Map<String, AnimalDataItem>)data.getSerializableExtra("addAnimal");
                        Log.d("ModifyAnimalActivity","Before adding new animals , dataItemList size : " + dataItems.size());
                        if( addAnimal != null ){
                            for( String animalName: addAnimal.keySet()){
                                final AnimalDataItem dateItem = addAnimal.get(animalName);
                                if( dateItem != null ){
                                    try {
                                        // Every chosen type is spawned at the player's current
                                        // location.
                                        Vector3f location = LevelManager.level.getPlayer().getLocation();
                                        //更新EntityCount
                                        spawnEntities(dateItem.getAnimalType(),location,addCount);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Posted so the new row, with count addCount, is
                                                // appended on the UI thread, which is also where the
                                                // adapter reads dataItems.
                                                addDataItem(dateItem.getAnimalType(),addCount);
                                            }
                                        });
                                        // Once spawned, the type is no longer offered by the add
                                        // screen.
                                        removeAnimalItems(dateItem.getAnimalType());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Log.d("ModifyAnimalActivity","After adding new animals , current size : " + dataItems.size());

                            // 更新entity
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(getResources().getString(R.string.waitting_for_save));
                                }
                            });
                            // Runs after the loop, so one save covers every chosen type; the
                            // handler then closes the dialog.
                            LevelManager.saveEntities(LevelManager.level,LevelManager.getWorldItem(),activity,handler);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (requestCode == changeRequestCode){
            // "item" is the edited row and "choice" its position as sent from onItemClick.
            DataItem newDataItem = (DataItem) data.getSerializableExtra("item");
            int choice = data.getIntExtra("choice", -1);
            // A valid item whose index is still inside dataItems replaces that row in place; for
            // example, choice 2 with five rows swaps row 2.
            if (newDataItem != null && choice != -1 && dataItems.size() > choice) {
                dataItems.remove(choice);
                dataItems.add(choice, newDataItem);
                adapter.notifyDataSetChanged();
            } else {
                // Otherwise the rows are rebuilt by recounting the level's current entities.
                entities = filterEntities(LevelManager.level.getEntities());
                countEntities();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.animal_activity);
        setTitleText("\u751f\u7269\u4fe1\u606f");
        activity = this;
        // initViews sets up the grid, adapter and listeners before the background load notifies
        // the adapter.
        initViews();
        // 后台加载entity数据,完成后刷新列表
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // loadEntities must come first because loadAnimalItems skips types found in
                // entityCounts.
                loadEntities();
                loadAnimalItems();
                Log.d("ModifyAnimalActivity", "dataItemList size : " + dataItems.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The grid is shown only once the data has loaded.
                        dataLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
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
        // Returning to this screen drops out of delete mode without deleting. selectedTypes keeps
        // its contents until delete mode is entered again.
        if (deleteMode) {
            deleteMode = false;
            deleteButton.setText(getResources().getString(R.string.delete_biology));
            adapter.notifyDataSetChanged();
        }
        MobclickAgent.onResume(this);
    }

    class AnimalListAdapter extends BaseAdapter{
        final ModifyAnimalActivity activity;
        public DataItem getDataItem(int index){
            // An empty list gives null, which getView and onItemClick both check for.
            if (activity.dataItems == null || activity.dataItems.size() == 0){
                return null;
            }
            return activity.dataItems.get(index);
        }

        AnimalListAdapter(){
            activity = ModifyAnimalActivity.this;
        }
        @Override
        public int getCount() {
            return activity.dataItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getDataItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AnimalListHolder holder;
            if(convertView == null){
                // New cells cache their views in a holder stored in the tag, and recycled cells
                // reuse it.
                convertView = LayoutInflater.from(activity.activity).inflate(R.layout.animal_item_layout, null,true);
                holder = new AnimalListHolder();
                holder.icon = (ImageView )convertView.findViewById(R.id.slot_item_img);
                holder.title = (TextView)convertView.findViewById(R.id.bag_item_title);
                holder.countText = (TextView)convertView.findViewById(R.id.bag_item_count);
                holder.selectBox = (CheckBox)convertView.findViewById(R.id.bag_item_select);
                convertView.setTag(holder);
            }else{
                holder = (AnimalListHolder)convertView.getTag();
            }

            DataItem dataItem = getDataItem(position);
            if (dataItem != null) {
                holder.title.setText(dataItem.getName());
                // Shows the count label resource followed by the number, so a count of 10 shows
                // the label and then "10".
                holder.countText.setText(activity.getResources().getString(R.string.count_txt)+dataItem.getCount().toString());
                // Icons are looked up as "animal" plus the type id, and a missing drawable falls
                // back to the plain item background.
                Drawable dr = GameWorldManager.loadDrawable(activity.activity, "animal" + dataItem.getEntityType().getId());
                if (dr != null) {
                    holder.icon.setBackgroundDrawable(dr);
                }
                else {
                    holder.icon.setBackgroundResource(R.drawable.item_imgbg);
                }

                // Drops the listener a recycled cell kept from an earlier row, so setting its
                // checked state here does not add or remove that other row's type.
                holder.selectBox.setOnCheckedChangeListener(null);
                if( deleteMode ){
                    holder.selectBox.setVisibility(View.VISIBLE);
                    holder.selectBox.setChecked(activity.selectedTypes.contains(dataItem.getEntityType()));
                }else{
                    holder.selectBox.setVisibility(View.GONE);
                }

                holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Clamps the position to the last row, so position 5 with four
                                // rows reads row 3. A checked box then adds that row's type to
                                // selectedTypes, and an unchecked one removes it.
                                int idx = Math.min(position, activity.dataItems.size() - 1);

                                DataItem dataItem = activity.dataItems.get(idx);
                                if (dataItem == null || dataItem.getEntityType() == null) {
                                    return;
                                }
                                EntityType entityType = dataItem.getEntityType();
                                if (isChecked) {
                                    if(entityType!=null)
                                        activity.selectedTypes.add(entityType);
                                } else {
                                    activity.selectedTypes.remove(entityType);
                                }
                            }
                        });

            }

            return convertView;
        }

        class AnimalListHolder{
            ImageView icon;
            TextView title;
            CheckBox selectBox;
            TextView countText;
        }
    }
}

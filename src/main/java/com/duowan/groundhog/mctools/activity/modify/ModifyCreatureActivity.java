/*
 * Loads the creature entities of the current world in the background, then shows one expandable
 * row per entity type with its count. Each row has a count seek bar and an action row that can
 * delete, set age or dye, and the screen also offers a dialog to add new types. Every action edits
 * the entity list held by LevelManager.level in place and then calls LevelManager.saveEntities
 * with the shared handler, which closes the wait dialog. After each change recountEntities
 * rebuilds the per-type counts and dataItems, and the adapter is refreshed.
 */
package com.duowan.groundhog.mctools.activity.modify;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.CreatureAddAdapter;
import com.duowan.groundhog.mctools.activity.adapter.DyeingAdapter;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.duowan.groundhog.mctools.activity.item.ColorItem;
import com.duowan.groundhog.mctools.activity.item.DataItem;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.entity.Animal;
import com.selbezo.pesdk.archive.entity.DataConstants;
import com.selbezo.pesdk.archive.entity.Entity;
import com.selbezo.pesdk.archive.entity.EntityType;
import com.selbezo.pesdk.archive.entity.EntityTypeLocalization;
import com.selbezo.pesdk.archive.entity.LivingEntity;
import com.selbezo.pesdk.archive.entity.Sheep;
import com.selbezo.pesdk.archive.io.EntityDataConverter;
import com.selbezo.pesdk.archive.util.Vector3f;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModifyCreatureActivity extends BaseActionBarActivity {
    private ExpandableListView creatureListView;
    private Button addButton;
    private CreatureListAdapter adapter = null;
    private ModifyCreatureActivity activity;
    /**
     * The list taken from LevelManager.level.getEntities() during loading; recountEntities counts
     * this reference, and it stays null if loading throws before it is set.
     */
    private List<Entity> entities;
    /**
     * Per-type counts from the last recountEntities call; buildAnimalItems reads it to hide types
     * that already exist, so a recount has to run first.
     */
    private Map<EntityType, Integer> entityCounts;

    /**
     * Maximum creature count shown on the count seek bar
     */
    public final Integer maxCount = 100;

    /**
     * Backs CreatureListAdapter, one item per entity type; refreshEntityList clears and refills it
     * in the map's iteration order.
     */
    private List<DataItem> dataItems = new ArrayList<DataItem>();

    ProgressBar loadingBar;
    LinearLayout dataList;

    /**
     * Runs on the engine executor so world loading stays off the UI thread, then moves to the UI
     * thread for the view changes. loadEntities catches its own exceptions, so the list is shown
     * even if loading failed.
     */
    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            loadEntities();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataList.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    // dataItems was refilled on the background thread; this call makes the list
                    // view read it again.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main thread's looper. Any message it receives closes the wait dialog; it is handed to
     * every saveEntities call.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissWaitDialog();
        }
    };


    /**
     * Turns the type-to-count map into list items. An EnumMap from recountEntities is iterated in
     * enum declaration order, so the groups keep that order.
     */
    private void refreshEntityList(Map<EntityType, Integer> entityCounts) {
        dataItems.clear();
        for (Map.Entry<EntityType, Integer> entry : entityCounts.entrySet()) {
            // Types that have no localized name are shown with the generic unknown-entity string,
            // so the item never has a null name.
            Integer strId = EntityTypeLocalization.namesMap.get(entry.getKey());

            if (strId == null) {
                strId = R.string.entity_unknown;
            }
            DataItem dataItem = new DataItem();
            dataItem.setName(activity.getResources().getText(strId));
            // The tag holds the string resource id, not the text.
            dataItem.setTag(strId);
            dataItem.setCount(entry.getValue());
            dataItem.setEntityType(entry.getKey());
            dataItems.add(dataItem);
        }
    }

    /**
     * If the converter returns null, the level keeps the entities it already had and only the
     * cache and counts are refreshed. Any exception is printed and ignored, which leaves entities
     * and entityCounts as they were.
     */
    private void loadEntities() {
        try {
            EntityDataConverter.EntityData entityData = GameWorldManager.loadEntityData(LevelManager.getWorldItem());
            if (entityData != null) {
                LevelManager.level.setEntities(entityData.entities);
                LevelManager.level.setTileEntities(entityData.tileEntities);
            }
            entities = LevelManager.level.getEntities();
            recountEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the picker of creature types to add; count is how many of each selected type are
     * spawned when the confirm button is pressed.
     */
    private void showAddDialog(ModifyCreatureActivity activity, final int count) {
        final Dialog dialog;
        try {
            dialog = new Dialog(activity);
            dialog.setTitle(getResources().getString(R.string.select_biology_to_add));
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.creature_add, null);
            dialog.setContentView(view);
            final Button addButton = view.findViewById(R.id.creature_add_confirm);
            final GridView addGridView = view.findViewById(R.id.creature_add_gridView);
            final List<AnimalDataItem> animals = buildAnimalItems();
            final CreatureAddAdapter creatureAddAdapter = new CreatureAddAdapter(activity, animals, count);
            addGridView.setAdapter(creatureAddAdapter);
            dialog.show();

            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            int w = wm.getDefaultDisplay().getWidth();
            int h = wm.getDefaultDisplay().getHeight();
            // The dialog gets the screen width less 40 pixels and 70 percent of the height: on a
            // 1080 by 1920 display that is 1040 by 1344. setLayout is called after show, once the
            // dialog window has been created.
            int lh = (int) (h * 0.7);
            dialog.getWindow().setLayout(w - 40, lh);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getSelectedIds returns positions in the animals list, which addAnimals uses
                    // to index it.
                    addAnimals(animals, creatureAddAdapter.getSelectedIds(), count);
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            // the dialog is simply not shown when it cannot be built
        }

    }

    /**
     * Lists the addable types: every localized type except the non-creature kinds excluded below
     * and any type already counted in the world.
     */
    private List<AnimalDataItem> buildAnimalItems() {
        List<AnimalDataItem> list = new ArrayList<AnimalDataItem>();
        Map<EntityType, Integer> map = EntityTypeLocalization.namesMap;
        Iterator<Map.Entry<EntityType, Integer>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<EntityType, Integer> entry = iter.next();
            EntityType key = entry.getKey();
            Integer val = entry.getValue();
            // Because of the entityCounts check the dialog offers only types with no instances
            // yet; more of an existing type are added with its seek bar.
            if (!key.equals(EntityType.UNKNOWN) && !key.equals(EntityType.PLAYER) && !key.equals(EntityType.FALLING_BLOCK)
                    && !key.equals(EntityType.PRIMED_TNT) && !key.equals(EntityType.PAINTING) && !key.equals(EntityType.SNOWBALL)
                    && !key.equals(EntityType.ARROW) && !entityCounts.containsKey(key)) {
                AnimalDataItem animalDataItem = new AnimalDataItem();
                if (val == null) {
                    val = R.string.entity_unknown;
                }
                animalDataItem.setName(activity.getResources().getText(val).toString());
                animalDataItem.setAnimalType(key);
                list.add(animalDataItem);
            }
        }
        return list;
    }

    /**
     * For each selected position, spawns count entities of that type at the player. A failure for
     * one type is printed and the loop goes on. A null ids does nothing, not even a save.
     */
    public void addAnimals(List<AnimalDataItem> animals, List<Integer> ids, int count) {
        if (ids != null) {
            for (Integer id : ids) {
                AnimalDataItem animal = animals.get(id);
                // Read again on each pass, so every spawned entity is placed at the player's
                // current location.
                Vector3f playerLocation = LevelManager.level.getPlayer().getLocation();
                try {
                    spawnEntities(animal.getAnimalType(), playerLocation, count);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // One save covers all the selected types. The recount and refresh below run at once
            // rather than waiting for the save, since only the wait dialog is tied to the handler.
            showWaitDialog(getResources().getString(R.string.waitting_for_save));
            LevelManager.saveEntities(LevelManager.level, LevelManager.getWorldItem(), activity, handler);
            recountEntities();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates one LoadingDialog lazily and reuses it for every later save message.
     */
    public void showWaitDialog(String msg) {
        if (waitDialog == null) {
            waitDialog = new LoadingDialog(ModifyCreatureActivity.this);
        }
        waitDialog.showMessage(msg);
    }

    /**
     * Safe to call before any wait dialog exists; exceptions from dismissing are printed and
     * swallowed.
     */
    public void dismissWaitDialog() {
        try {
            if (waitDialog != null)
                waitDialog.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    LoadingDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creature);
        setTitleText(getResources().getString(R.string.biology_mesg));
        activity = this;
        initViews();
        // Loading starts only after initViews, because loadRunnable uses the adapter and the views
        // that initViews sets up.
        Engine.getInstance().getExecutor().execute(loadRunnable);
    }

    public void initViews() {
        setContentView(R.layout.activity_creature);
        loadingBar = findViewById(R.id.loading);
        dataList = findViewById(R.id.data_list);
        dataList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        creatureListView = findViewById(R.id.creature_listView);
        addButton = findViewById(R.id.creature_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button always spawns 10 of each type picked in the dialog.
                showAddDialog(activity, 10);
            }
        });
        adapter = new CreatureListAdapter(activity);
        creatureListView.setAdapter(adapter);
        creatureListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // keep only one group expanded at a time
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (i != groupPosition && creatureListView.isGroupExpanded(groupPosition)) {
                        creatureListView.collapseGroup(i);
                    }

                }
            }
        });
    }

    /**
     * Presents dataItems: each group is one entity type with its name, count and seek bar, and its
     * only child is the row of action buttons.
     */
    class CreatureListAdapter extends BaseExpandableListAdapter {
        private ModifyCreatureActivity activity;

        public CreatureListAdapter(ModifyCreatureActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which stay stable only until a recount reorders or removes
            // groups.
            return true;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // There is no separate child data; the action row is bound to its group's DataItem.
            final DataItem dataItem = (DataItem) getGroup(groupPosition);
            ChildViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.creature_view_list_item_action, null);
                holder = new ChildViewHolder();
                holder.fastGrowthButton = convertView.findViewById(R.id.creature_item_fastgrowthBtn);
                holder.rejuvenationButton = convertView.findViewById(R.id.creature_item_rejuvenationBtn);
                holder.dyeingButton = convertView.findViewById(R.id.creature_item_dyeingBtn);
                holder.deleteButton = convertView.findViewById(R.id.creature_item_deleteBtn);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            if (dataItem.getEntityType().equals(EntityType.SHEEP)) {
                holder.dyeingButton.setVisibility(View.VISIBLE);
            }
            // Listeners are created again on every bind, so a recycled view always acts on the
            // group it currently shows.
            holder.deleteButton.setOnClickListener(new CreatureActionListener(activity, groupPosition, dataItems, adapter));
            // Recycled views keep their old visibility, so both branches set all three
            // type-specific buttons. Growth and rejuvenation appear for Animal subclasses, and
            // dyeing only when the type is SHEEP.
            if (Animal.class.isAssignableFrom(dataItem.getEntityType().getEntityClass())) {
                holder.fastGrowthButton.setOnClickListener(new CreatureActionListener(activity, groupPosition, dataItems, adapter));
                holder.fastGrowthButton.setVisibility(View.VISIBLE);
                holder.rejuvenationButton.setOnClickListener(new CreatureActionListener(activity, groupPosition, dataItems, adapter));
                holder.rejuvenationButton.setVisibility(View.VISIBLE);
                holder.dyeingButton.setOnClickListener(new CreatureActionListener(activity, groupPosition, dataItems, adapter));
                holder.dyeingButton.setVisibility(dataItem.getEntityType().equals(EntityType.SHEEP) ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.fastGrowthButton.setVisibility(View.INVISIBLE);
                holder.rejuvenationButton.setVisibility(View.INVISIBLE);
                holder.dyeingButton.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Returns the age of the first entity of this type in the level, or -1 when there is none;
         * the group label shows it for Animal types.
         */
        public int getAgeOf(EntityType entityType) {
            List<Entity> entities = LevelManager.level.getEntities();
            for (Entity entity : entities) {
                if (entity.getEntityType() == entityType) {
                    Animal animal = (Animal) entity;
                    return animal.getAge();
                }
            }
            return -1;
        }

        @Override
        public int getGroupCount() {
            return dataItems.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group has exactly one child, the action row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return dataItems.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return dataItems.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final DataItem dataItem = (DataItem) getGroup(groupPosition);
            GroupViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.creature_view_list_item, null);
                holder = new GroupViewHolder();
                holder.nameView = convertView.findViewById(R.id.creature_item_name);
                holder.countView = convertView.findViewById(R.id.creature_item_count);
                holder.countSeekBar = convertView.findViewById(R.id.creature_item_count_seekbar);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            if (Animal.class.isAssignableFrom(dataItem.getEntityType().getEntityClass())) {
                holder.nameView.setText(dataItem.getName() + getResources().getString(R.string.age) + getAgeOf(dataItem.getEntityType()));
            } else {
                holder.nameView.setText(dataItem.getName());
            }
            holder.countView.setText(getResources().getString(R.string.count_txt) + dataItem.getCount().toString());
            holder.countSeekBar.setMax(maxCount);
            // With maxCount at 100, count * 100 / maxCount is the count itself: 37 creatures put
            // the bar at 37. Counts above 100 are clamped by SeekBar and show a full bar.
            holder.countSeekBar.setProgress(dataItem.getCount() * 100 / maxCount);
            holder.countSeekBar.setOnSeekBarChangeListener(new CountSeekBarListener(activity, groupPosition, dataItems, adapter));
            return convertView;
        }

        class GroupViewHolder {
            TextView nameView;
            TextView countView;
            SeekBar countSeekBar;
        }

        class ChildViewHolder {
            Button fastGrowthButton;
            Button rejuvenationButton;
            Button dyeingButton;
            Button deleteButton;
        }
    }

    /**
     * Handles the four action buttons for one group. It finds the entity type by position at click
     * time, changes every matching entity in the level, then saves and recounts.
     */
    class CreatureActionListener implements View.OnClickListener {

        final ModifyCreatureActivity owner = ModifyCreatureActivity.this;
        private ModifyCreatureActivity activity;
        private final Integer groupPosition;
        private List<DataItem> dataItems;
        private CreatureListAdapter adapter;

        public CreatureActionListener(ModifyCreatureActivity activity, Integer groupPosition, List<DataItem> dataItems, CreatureListAdapter adapter) {
            this.activity = activity;
            this.groupPosition = groupPosition;
            this.dataItems = dataItems;
            this.adapter = adapter;
        }

        public int removeEntities(EntityType entityType) {
            int removedEntityCount = 0;
            List<Entity> entities = LevelManager.level.getEntities();
            // Walks from the end so removing at index i does not shift the elements still to be
            // visited. With types [A, B, A], removing A at index 2 and then at index 0 leaves [B].
            for (int i = entities.size() - 1; i >= 0; i--) {
                Entity entity = entities.get(i);
                if (entity.getEntityType().equals(entityType)) {
                    entities.remove(i);
                    removedEntityCount++;
                }
            }
            return removedEntityCount;
        }

        public void setAnimalAge(EntityType entityType, int age) {
            List<Entity> entities = LevelManager.level.getEntities();
            for (Iterator<Entity> it = entities.iterator(); it.hasNext(); ) {

                Entity entity = it.next();
                if (entity.getEntityType() == entityType) {
                    Animal animal = (Animal) entity;
                    animal.setAge(age);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The type is read by position at click time, so it depends on dataItems matching what
            // the adapter last showed.
            EntityType entityType = dataItems.get(groupPosition).getEntityType();
            switch (v.getId()) {
                case R.id.creature_item_deleteBtn:
                    removeEntities(entityType);
                    // Deleting a type removes its group after the recount, so expanded positions
                    // would otherwise point at other types.
                    collapseAllGroups();
                    break;
                case R.id.creature_item_fastgrowthBtn:
                    // Sets the age of every entity of this type to 10; rejuvenation below sets it
                    // to 0.
                    setAnimalAge(entityType, 10);
                    break;
                case R.id.creature_item_rejuvenationBtn:
                    setAnimalAge(entityType, 0);
                    break;
                case R.id.creature_item_dyeingBtn:
                    showDyeDialog(activity);
                    break;
                default:
                    break;
            }
            // The dyeing button only opens the color dialog, which saves by itself when a color is
            // picked, so no save starts here.
            if (R.id.creature_item_dyeingBtn != v.getId()) {
                showWaitDialog(getResources().getString(R.string.waitting_for_save));
                LevelManager.saveEntities(LevelManager.level, LevelManager.getWorldItem(), activity, handler);
            }
            // Runs for every button, dyeing included, so the counts and age labels follow the
            // in-memory level at once.
            recountEntities();
            adapter.notifyDataSetChanged();
        }

        /**
         * Applies the color to every Sheep in the level, whichever group opened the dialog.
         */
        public void setSheepColor(byte color) {
            List<Entity> entities = LevelManager.level.getEntities();
            for (Iterator<Entity> it = entities.iterator(); it.hasNext(); ) {
                Entity entity = it.next();
                if (entity instanceof Sheep) {
                    Sheep animal = (Sheep) entity;
                    animal.setColor(color);
                }
            }
        }

        /**
         * One unchecked item per ColorDataItem constant, in declaration order, so grid positions
         * match that order.
         */
        private List<ColorItem> buildColorItems() {
            List<ColorItem> list = new ArrayList<ColorItem>();
            for (DataConstants.ColorDataItem colorDataItem : DataConstants.ColorDataItem.values()) {
                ColorItem colorItem = new ColorItem();
                colorItem.setColorName(colorDataItem.getColorName());
                colorItem.setId(colorDataItem.getId());
                colorItem.setColorId(colorDataItem.getColorId());
                colorItem.setChecked(false);
                list.add(colorItem);
            }
            return list;
        }

        /**
         * Shows a color grid for sheep. A tap applies and saves at once, and the button only
         * closes the dialog.
         */
        public void showDyeDialog(Context context) {
            final Dialog dialog = new Dialog(context);
            dialog.setTitle(owner.getResources().getString(R.string.select_color));
            dialog.show();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dyeing, null);
            dialog.setContentView(view);

            Button button = view.findViewById(R.id.creature_sheep_btn);
            final GridView gridView = view.findViewById(R.id.creature_sheep_dyeing);
            final List<ColorItem> colorItems = buildColorItems();

            DyeingAdapter dyeingAdapter = new DyeingAdapter(context, colorItems);
            gridView.setAdapter(dyeingAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps a single checked color: the tapped position is checked in both model
                    // and checkbox, all others are cleared.
                    for (int i = 0; i < gridView.getCount(); i++) {
                        ColorItem colorItem = colorItems.get(i);
                        View childView = gridView.getChildAt(i);
                        CheckBox checkBox = childView.findViewById(R.id.dyeing_item_box);
                        if (i != position) {
                            colorItem.setChecked(false);
                            checkBox.setChecked(false);
                        } else {
                            colorItem.setChecked(true);
                            checkBox.setChecked(true);
                        }
                    }
                    ColorItem colorItem = colorItems.get(position);
                    colorItem.setChecked(true);
                    Integer colorCode = colorItem.getColorValue();
                    // The color value goes through its decimal string into a byte; Byte.valueOf
                    // throws NumberFormatException for values outside -128 to 127.
                    byte color = Byte.valueOf(colorCode.toString()).byteValue();
                    setSheepColor(color);
                    Toast.makeText(context, owner.getResources().getString(R.string.has_selected) + colorItems.get(position).getColorName() +
                            " \uff0c" + owner.getResources().getString(R.string.saving), Toast.LENGTH_SHORT).show();
                    owner.showWaitDialog(owner.getResources().getString(R.string.waitting_for_save));
                    // The cast assumes the dialog's context is this activity, as showDyeDialog is
                    // only called with it.
                    LevelManager.saveEntities(LevelManager.level, LevelManager.getWorldItem(), (ModifyCreatureActivity) context, handler);
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Turns a released seek bar into a target count for one type, spawning or removing entities to
     * reach it before saving.
     */
    class CountSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final ModifyCreatureActivity owner = ModifyCreatureActivity.this;
        private ModifyCreatureActivity activity;
        private final Integer groupPosition;
        private int progress = 0;
        private List<DataItem> dataItems;
        private CreatureListAdapter adapter;
        /**
         * Set while a change is being applied, so a second release that arrives meanwhile is
         * ignored.
         */
        private boolean busy = false;

        public CountSeekBarListener(ModifyCreatureActivity activity, Integer groupPosition, List<DataItem> dataItems, CreatureListAdapter adapter) {
            this.activity = activity;
            this.groupPosition = groupPosition;
            this.dataItems = dataItems;
            this.adapter = adapter;
        }

        /**
         * Removes at most count entities of the type, scanning from the end of the list, so the
         * newest-added ones go first. Asking for 3 when only 2 exist removes those 2.
         */
        public void removeEntitiesUpTo(EntityType entityType, int count) {
            int removedEntityCount = 0;
            List<Entity> entities = LevelManager.level.getEntities();
            for (int i = entities.size() - 1; i >= 0 && removedEntityCount < count; i--) {
                Entity entity = entities.get(i);
                if (entity.getEntityType().equals(entityType)) {
                    entities.remove(i);
                    removedEntityCount++;
                }
                if (removedEntityCount >= count) {
                    break;
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the latest value is stored; the work is done on release in onStopTrackingTouch.
            this.progress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                if (busy)
                    return;
                busy = true;
                DataItem dataItem = dataItems.get(groupPosition);
                // With maxCount at 100 this is the progress itself. From 37 creatures, releasing
                // at 60 spawns 23, and releasing at 20 removes 17.
                Integer towardsCount = progress * maxCount / 100;
                // The bar cannot empty a type: releasing at 0 leaves one entity, and the delete
                // button is the way to remove all of them.
                if (towardsCount <= 0) {
                    towardsCount = 1;
                }
                if (towardsCount > dataItem.getCount()) {
                    Vector3f playerLocation = LevelManager.level.getPlayer().getLocation();
                    try {
                        owner.spawnEntities(dataItem.getEntityType(), playerLocation, towardsCount - dataItem.getCount());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    removeEntitiesUpTo(dataItem.getEntityType(), dataItem.getCount() - towardsCount);
                }
                // Stored before recountEntities rebuilds dataItems from the level, which replaces
                // this item anyway.
                dataItem.setCount(towardsCount);
                owner.showWaitDialog(owner.getResources().getString(R.string.waitting_for_save));
                LevelManager.saveEntities(LevelManager.level, LevelManager.getWorldItem(), activity, handler);
                recountEntities();
                adapter.notifyDataSetChanged();
                busy = false;
            } catch (Exception e) {
                // Any failure only resets the flag, so the bar stays usable; nothing is saved and
                // the list is not refreshed.
                busy = false;
            }
        }
    }

    /**
     * Appends count new entities of the type to the level list at the given location; a count of
     * zero or less adds nothing. A reflection failure is thrown to the caller and leaves the
     * entities made before it in place.
     */
    public void spawnEntities(EntityType entityType, Vector3f playerLocation, int count) throws IllegalAccessException, InstantiationException {
        List<Entity> entities = LevelManager.level.getEntities();
        for (int i = 0; i < count; i++) {
            // Needs an accessible no-argument constructor on the entity class, or newInstance
            // throws InstantiationException or IllegalAccessException.
            Entity entity = (Entity) entityType.getEntityClass().newInstance();
            entity.setEntityTypeId(entityType.getId());
            entity.setLocation(playerLocation);
            if (entity instanceof LivingEntity) {
                LivingEntity le = (LivingEntity) entity;
                // Living entities start at their maximum health, narrowed to short for setHealth.
                le.setHealth((short) le.getMaxHealth());
            }
            entities.add(entity);
        }
    }

    /**
     * Builds a fresh EnumMap, adding 1 per entity to its type's count, then rebuilds dataItems
     * from it. A null entities list gives an empty map and an empty screen.
     */
    protected void recountEntities() {
        entityCounts = new EnumMap<EntityType, Integer>(EntityType.class);
        if (entities != null)
            for (Entity entity : entities) {
                EntityType type = entity.getEntityType();
                Integer count = entityCounts.get(type);
                if (count != null) {
                    count += 1;
                } else {
                    count = 1;
                }
                entityCounts.put(type, count);
            }
        refreshEntityList(entityCounts);
    }

    /**
     * Goes through every group the adapter reports and collapses each one that is expanded.
     */
    private void collapseAllGroups() {
        Integer gCount = adapter.getGroupCount();
        for (int i = 0; i < Integer.valueOf(gCount); i++) {
            if (creatureListView.isGroupExpanded(i)) {
                creatureListView.collapseGroup(i);
            }
        }
    }
}

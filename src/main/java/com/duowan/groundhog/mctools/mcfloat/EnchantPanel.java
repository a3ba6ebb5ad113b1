package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.persistence.ItemCollect;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtEnchant;
import com.selbezo.pesdk.mcfloat.model.EnchantItem;
import com.selbezo.pesdk.util.LauncherMcVersion;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.persistence.CollectDatabase;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 魔咒面板
 *
 */
public class EnchantPanel {

    public Button makeButton, collectButton;
    public ImageView itemIcon;
    private Context context;
    public GridView gridView;
    public ListView listView;
    private View rootView;
    public EnchantGridAdapter gridAdapter;
    public EnchantListAdapter listAdapter;
    public ToggleButton levelToggle;
    public boolean levelMode;
    public boolean expanded;
    public int selectedIndex;
    public List<EnchantItem> enchantItems;
    /**
     * Levels per enchant id when level mode is off; the range is 0 up to the item's own level, in
     * steps of 1.
     */
    public Map<Short, Short> baseLevels = new HashMap<Short, Short>();
    /**
     * Levels per enchant id when level mode is on; they start at 100 and move in steps of 10
     * within 10 to 100.
     */
    public Map<Short, Short> maxLevels = new HashMap<Short, Short>();
    /**
     * Ids of the checked enchants in the list. Collect and make act only on these.
     */
    public Set<Short> selectedIds = new HashSet<Short>();
    private CollectDatabase collectDatabase;
    private BagState collectState;
    private LauncherRuntime launcherRuntime;

    /**
     * The views are not looked up here, so bindViews must run before any other method.
     */
    public EnchantPanel(Context context, View rootView, BagState collectState, LauncherRuntime launcherRuntime) {
        this.context = context;
        this.rootView = rootView;
        collectDatabase = new CollectDatabase(context);
        this.collectState = collectState;
        this.launcherRuntime = launcherRuntime;
    }

    public void bindViews() {
        itemIcon = (ImageView) rootView.findViewById(R.id.item_icon);
        makeButton = (Button) rootView.findViewById(R.id.make_btn);
        collectButton = (Button) rootView.findViewById(R.id.collect_btn);
        levelToggle = (ToggleButton) rootView.findViewById(R.id.tb_level);
        gridView = (GridView) rootView.findViewById(R.id.item_gridview);
        listView = (ListView) rootView.findViewById(R.id.item_listview);

        gridAdapter = new EnchantGridAdapter();
        gridView.setAdapter(gridAdapter);
        listAdapter = new EnchantListAdapter();
        listView.setAdapter(listAdapter);

        final EnchantPanel panel = this;
        levelMode = false;
        levelToggle.setChecked(levelMode);
        // Consumes every touch on the panel so it does not fall through to whatever lies below it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Turning level mode on checks every enchant of the current item. Turning it off clears
        // the selection.
        levelToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    panel.selectedIds.clear();
                } else if (panel.enchantItems != null) {
                    for (EnchantItem item : panel.enchantItems) {
                        panel.selectedIds.add(item.id);
                    }
                }
                panel.levelMode = isChecked;
                panel.listAdapter.notifyDataSetChanged();
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (panel.selectedIds.size() == 0) {
                        ToastUtil.showToast(panel.context,
                                panel.context.getResources().getString(R.string.mcfloat_enchant_collect_item));
                        return;
                    }
                    // selectedIndex is a position in DtEnchant.enchantList (the grid), not in
                    // enchantItems (the list).
                    EnchantItem item = DtEnchant.enchantList.get(panel.selectedIndex);
                    if (item == null) {
                        ToastUtil.showToast(panel.context,
                                panel.context.getResources().getString(R.string.mcfloat_enchant_collect_item));
                        return;
                    }
                    // Holds flat id, level pairs. Ids with no stored level are left out.
                    List<Integer> exts = new ArrayList<Integer>();
                    for (Short id : panel.selectedIds) {
                        Short level = panel.levelMode ? panel.maxLevels.get(id) : panel.baseLevels.get(id);
                        if (level != null) {
                            exts.add((int) id);
                            exts.add((int) level);
                        }
                    }
                    // List.toString joins with ", ", so id 1 at level 3 and id 2 at level 5 become
                    // "1, 3, 2, 5". The pair order follows HashSet iteration.
                    String ext1 = exts.toString().replace("[", "").replace("]", "");
                    ItemCollect itemCollect = new ItemCollect();
                    itemCollect.setCreateTime(System.currentTimeMillis());
                    itemCollect.setItemId(item.id);
                    itemCollect.setName(item.name);
                    itemCollect.setExt1(ext1);
                    panel.collectDatabase.saveItemCollect(itemCollect);
                    // The shared collect list is created on first use.
                    if (panel.collectState.collectList == null) {
                        panel.collectState.collectList = new ArrayList<ItemCollect>();
                    }
                    panel.collectState.collectList.add(itemCollect);
                    ToastUtil.showToast(panel.context,
                            panel.context.getResources().getString(R.string.mcfloat_enchant_collect_success));
                    panel.listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        itemIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                refreshView();
            }
        });

        makeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Game mode 1 is refused before anything else is checked.
                if (launcherRuntime.getGameMode() == 1) {
                    ToastUtil.showToastById(context.getApplicationContext(), R.string.mcfloat_cannt_add_goods);
                    return;
                }
                LauncherMcVersion mcVersion = McInstallInfoUtil.mcv;
                // Versions 0.12 beta 6 to beta 8 are refused with a prompt to update.
                if (mcVersion.getMajor() == 0 && mcVersion.getMinor() == 12 && mcVersion.getBeta() >= 6
                        && mcVersion.getBeta() <= 8) {
                    ToastUtil.showToast(context.getApplicationContext(),
                            context.getResources().getString(R.string.mcfloat_enchant_update_mc_version));
                    return;
                }
                if (panel.selectedIds.size() == 0) {
                    ToastUtil.showToast(context.getApplicationContext(),
                            context.getResources().getString(R.string.mcfloat_enchant_choose_item));
                    return;
                }
                short itemId = DtEnchant.enchantList.get(panel.selectedIndex).id;
                List<Integer> exts = new ArrayList<Integer>();
                for (Short id : panel.selectedIds) {
                    Short level = panel.levelMode ? panel.maxLevels.get(id) : panel.baseLevels.get(id);

                    if (level != null) {
                        exts.add((int) id);
                        exts.add((int) level);
                    }
                }
                if (exts.size() > 0) {
                    int[] extItems = new int[exts.size()];
                    for (int i = 0; i < exts.size(); i++) {
                        extItems[i] = exts.get(i);
                    }

                    // This local shadows the field. The inventory call uses the runtime from
                    // LauncherManager and is skipped if that is null.
                    LauncherRuntime launcherRuntime = LauncherManager.getInstance().getLauncherRuntime();
                    if (launcherRuntime != null) {
                        launcherRuntime.addEnchantItemInventory(itemId, 0, extItems);
                    }
                }
                // After a make, the panel returns to normal mode with nothing selected and a grey
                // make button.
                resetLevelMode();
                ToastUtil.showToast(panel.context, context.getResources().getString(R.string.mcfloat_enchant_success));
                panel.selectedIds.clear();
                panel.makeButton.setBackgroundColor(panel.context.getResources().getColor(R.color.float_btn_grey));
                panel.listAdapter.notifyDataSetChanged();
            }
        });

        // loadAll must run before the maps are filled. Every enchant gets a base level from its
        // data and a level-mode level of 100, so the list never finds a missing entry.
        DtEnchant.loadAll(context);
        baseLevels.clear();
        maxLevels.clear();
        for (EnchantItem item : DtEnchant.enchantItems.values()) {
            baseLevels.put(item.id, item.level);
            maxLevels.put(item.id, (short) 100);
        }
        // Needs a non-empty enchantList, because selectedIndex starts at 0.
        refreshView();
    }

    /**
     * 更新选中物品
     */
    public void refreshView() {
        // selectedIndex must be a valid position in DtEnchant.enchantList.
        MaterialIcon icon = MaterialIcon.icons.get(new MaterialKey(DtEnchant.enchantList.get(selectedIndex).id,
                (short) 0));
        if (icon != null) {
            // Dither, anti-alias and filtering are off, so the scaled icon keeps hard pixel edges.
            BitmapDrawable drawable = new BitmapDrawable(icon.bitmap);
            drawable.setDither(false);
            drawable.setAntiAlias(false);
            drawable.setFilterBitmap(false);
            itemIcon.setImageDrawable(drawable);
        }
        if (expanded) {
            gridView.setVisibility(View.VISIBLE);
            itemIcon.setBackgroundResource(R.drawable.float_menu_select);
            gridAdapter.notifyDataSetChanged();
        } else {
            gridView.setVisibility(View.GONE);
            itemIcon.setBackgroundResource(R.drawable.float_menu);
        }
        // Every refresh drops the selection, even one caused only by expanding or collapsing the
        // grid.
        selectedIds.clear();
        // The list is rebuilt from the enchants that apply to the selected item.
        enchantItems = DtEnchant.getEnchantDataByItemId(DtEnchant.enchantList.get(selectedIndex).id);
        if (levelMode) {
            for (EnchantItem item : enchantItems)
                selectedIds.add(item.id);
        } else {
            selectedIds.clear();
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * setChecked fires the toggle listener only if the state actually changes. In that case the
     * selection is cleared.
     */
    public void resetLevelMode() {
        levelMode = false;
        if (levelToggle != null) {
            levelToggle.setChecked(levelMode);
        }
    }

    class EnchantGridAdapter extends BaseAdapter {

        EnchantGridAdapter() {
        }

        /**
         * Grid positions map one-to-one onto DtEnchant.enchantList.
         */
        public Short getEnchantId(int index) {
            return DtEnchant.enchantList.get(index).id;
        }

        public int getCount() {
            return DtEnchant.enchantList.size();
        }

        public Object getItem(int position) {
            return getEnchantId(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            ImageView icon = null;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.float_enchant_gridview_item, null);
                icon = (ImageView) view.findViewById(R.id.item_icon);
                view.setTag(icon);
            } else
                icon = (ImageView) view.getTag();
            if (getEnchantId(position) == null)
                return view;
            MaterialIcon itemIcon = MaterialIcon.icons.get(new MaterialKey(getEnchantId(position), (short) 0));
            if (itemIcon != null) {
                BitmapDrawable drawable = new BitmapDrawable(itemIcon.bitmap);
                drawable.setDither(false);
                drawable.setAntiAlias(false);
                drawable.setFilterBitmap(false);

                icon.setImageDrawable(drawable);
            }
            // Only the cell at selectedIndex gets the highlighted frame.
            icon.setBackgroundResource(selectedIndex == position ? R.drawable.float_kuang_choice : R.drawable.float_kuang);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the item already selected does nothing. Picking another item
                    // collapses the grid and reloads the list.
                    if (selectedIndex != position) {
                        selectedIndex = position;
                        expanded = false;
                        refreshView();
                    }
                }
            });

            return view;
        }

    }

    class EnchantListAdapter extends BaseAdapter {

        class EnchantItemHolder {
            View background;
            CheckBox checkBox;
            TextView titleView, countView;
            Button plusButton, minusButton;
        }

        /**
         * This is shared across getView calls. Each row keeps its own copy in holderTmp for its
         * listeners.
         */
        EnchantItemHolder holder = null;

        EnchantListAdapter() {
        }

        public EnchantItem getItemAt(int index) {
            return enchantItems.get(index);
        }

        /**
         * The lower bound is 10 when the upper bound is 100 (level mode) and 1 otherwise. A button
         * greys out at its bound.
         */
        public void updateButtons(Button plusButton, Button minusButton, Short value, Short maxValue) {
            short min = (maxValue == 100) ? (short) 10 : (short) 1;
            minusButton.setBackgroundResource(R.drawable.float_minus);
            plusButton.setBackgroundResource(R.drawable.float_plus);
            if (value == min)
                minusButton.setBackgroundResource(R.drawable.float_minus_grey);
            // Both operands are Short objects, so == compares references. It matches equal values
            // here only because levels stay within the Short.valueOf cache of -128 to 127.
            if (maxValue == value || maxValue == min)
                plusButton.setBackgroundResource(R.drawable.float_plus_grey);
        }

        /**
         * A null stored level starts from the upper bound. For example, in level mode 100 plus one
         * click (+10) gives 110, which is refused with a toast, and nothing is stored.
         */
        public void changeLevel(EnchantItem item, short delta) {
            short minLevel = 0, maxLevel = item.level;

            Short level = baseLevels.get(item.id);
            if (levelMode) {
                maxLevel = 100;
                minLevel = 10;
                level = maxLevels.get(item.id);
                // In level mode one click moves the level by 10.
                delta *= 10;
            }
            if (level == null)
                level = maxLevel;
            level = (short) (level + delta);
            if (level < minLevel || level > maxLevel) {
                ToastUtil.showToast(context, "不能大于" + maxLevel + "和小于" + minLevel + "级");
                return;
            }
            if (levelMode)
                maxLevels.put(item.id, level);
            else
                baseLevels.put(item.id, level);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // enchantItems is null until the first refreshView, so the list is empty until then.
            return enchantItems == null ? 0 : enchantItems.size();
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
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                holder = new EnchantItemHolder();
                view = LayoutInflater.from(context).inflate(R.layout.float_enchant_listview_item, null);
                holder.background = view.findViewById(R.id.bg);
                holder.checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.countView = (TextView) view.findViewById(R.id.count);
                holder.plusButton = (Button) view.findViewById(R.id.plus_btn);
                holder.minusButton = (Button) view.findViewById(R.id.minus_btn);
                view.setTag(holder);
            } else
                holder = (EnchantItemHolder) view.getTag();

            final EnchantItem item = getItemAt((short) position);
            if (item == null)
                return view;
            final EnchantItemHolder holderTmp = holder;
            final EnchantListAdapter adapter = this;

            // The checkbox id carries the enchant id, so the shared check listener can tell which
            // enchant changed.
            holder.checkBox.setId(item.id);
            holder.titleView.setText(item.chName);

            short level = item.level, addMax = level;
            Short addLevel;
            if (levelMode) {
                addMax = 100;
                addLevel = maxLevels.get(item.id);
            } else
                addLevel = baseLevels.get(item.id);
            // Assumes every enchant of the item has an entry in the active map. bindViews fills
            // both maps for all enchants.
            holder.countView.setText(addLevel.toString());
            updateButtons(holder.plusButton, holder.minusButton, addLevel, addMax);

            // On a recycled row this may fire the previous listener. That listener reads the id
            // just set above, so it only re-applies what selectedIds already holds.
            if (selectedIds.contains(item.id))
                holderTmp.checkBox.setChecked(true);
            else
                holderTmp.checkBox.setChecked(false);
            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expects the checkbox to be the first child of the row background.
                    CheckBox checkBox = (CheckBox) ((ViewGroup) view).getChildAt(0);
                    if (checkBox != null)
                        checkBox.performClick();
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Short id = (short) compoundButton.getId();
                    if (isChecked)
                        selectedIds.add(id);
                    else
                        selectedIds.remove(id);
                    // Make and collect turn green only while at least one enchant is checked.
                    makeButton.setBackgroundColor(selectedIds.size() > 0 ? context.getResources().getColor(
                            R.color.float_btn_green) : context.getResources().getColor(R.color.float_btn_grey));
                    collectButton.setBackgroundColor(context.getResources().getColor(
                            selectedIds.size() > 0 ? R.color.float_btn_green : R.color.float_btn_grey));
                }
            });
            holder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.changeLevel(item, (short) 1);
                }
            });
            holder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.changeLevel(item, (short) -1);
                }
            });

            return view;
        }

    }

}

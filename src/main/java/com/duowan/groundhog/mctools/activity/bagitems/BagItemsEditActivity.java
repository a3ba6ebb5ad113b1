/*
 * Shows the player's bag slots (slot numbers above 8 whose item resolves to a named material) from
 * the loaded level in a grid. Tapping a slot opens an edit screen, the delete button toggles check
 * boxes that remove a slot, and the add button opens a browse screen whose picks become new slots.
 * Loading runs on a background executor and hands the list to bagSlots on the UI thread, so
 * bagSlots is null until then and the grid stays empty. Each change edits the level's player
 * inventory and calls saveLevelAsync, and screen results return through onActivityResult under
 * request codes 5346 (edit) and 5566 (browse).
 */
package com.duowan.groundhog.mctools.activity.bagitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.base.Engine;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.InventorySlot;
import com.selbezo.pesdk.archive.ItemStack;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BagItemsEditActivity extends BaseActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private Activity activity;
    private Button backButton;
    private Button deleteButton;
    private Button addButton;
    private GridView gridView;
    /**
     * Set by the delete button to show the check boxes; cleared again in onResume.
     */
    private boolean editMode = false;
    private SlotAdapter adapter;
    private Level level;
    /**
     * Full player inventory as read during loading, hotbar slots included; addItemsFromResult
     * rebuilds the inventory from it.
     */
    private List<InventorySlot> inventory;
    /**
     * Filtered list the grid shows. It stays null until loading finishes, and also stays null if
     * no level was loaded, which makes adding fail.
     */
    private List<InventorySlot> bagSlots;

    /**
     * Looks up the material by type id and durability, then falls back to durability 0. For
     * example, a stack of type 35 with damage 4 missing from the map is retried as (35, 0).
     * Returns null for a null slot or an unknown type.
     */
    private Material findMaterial(InventorySlot slot) {
        if (slot == null)
            return null;
        ItemStack stack = slot.getContents();
        Material material = Material.materialMap.get(new MaterialKey(stack
                .getTypeId(), stack.getDurability()));
        if (material == null) {
            material = Material.materialMap.get(new MaterialKey(stack
                    .getTypeId(), (short) 0));
        }
        return material;
    }

    private void initViews() {
        setContentView(R.layout.backpack_item_edit);
        activity = this;
        setTitleText(getResources().getString(R.string.bag_good));

        gridView = (GridView) findViewById(R.id.backPackItemList);
        gridView.setOnItemClickListener(this);

        deleteButton = (Button) findViewById(R.id.delete_stack_items);
        deleteButton.setOnClickListener(this);

        addButton = (Button) findViewById(R.id.add_stack_items);
        addButton.setOnClickListener(this);

        adapter = new SlotAdapter();
        gridView.setAdapter(adapter);
        // Reading the inventory is kept off the UI thread; only the final assignment to bagSlots
        // runs on it.
        Engine.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    level = LevelManager.level;
                    List<InventorySlot> loaded = null;
                    if (level != null) {
                        inventory = level.getPlayer().getInventory();
                        if (inventory != null) {
                            // Capacity guess: inventory size minus the 9 hotbar slots plus one,
                            // floored at 0, so 12 slots give 4.
                            int guesscount = inventory.size() - 8;
                            guesscount = guesscount >= 0 ? guesscount : 0;
                            loaded = new ArrayList<InventorySlot>(guesscount);
                            for (InventorySlot slot : inventory) {
                                // Slots 0 to 8 are left out, and so are bag slots without a named
                                // material; these stay in the inventory but are never listed.
                                if (slot.getSlot() > 8) {
                                    Material material = findMaterial(slot);
                                    if (material != null && material.getName() != null) {
                                        loaded.add(slot);
                                    }
                                }
                            }
                        } else {
                            // A missing inventory gives an empty list, so adding still works; a
                            // missing level leaves loaded null.
                            loaded = new ArrayList<InventorySlot>(0);
                        }

                    }
                    final List<InventorySlot> loadedSlots = loaded;
                    // The list is built off the UI thread, then handed to bagSlots and the
                    // adapter is refreshed on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            bagSlots = loadedSlots;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    // A failure only prints the trace, leaving bagSlots null and the grid empty.
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Reads bagSlots of the outer activity directly, so notifyDataSetChanged must follow every
     * change to that list.
     */
    private class SlotAdapter extends BaseAdapter {

        public InventorySlot getSlotAt(int position) {
            if (bagSlots == null)
                return null;
            return bagSlots.get(position);
        }

        @Override
        public int getCount() {
            if (bagSlots == null)
                return 0;
            return bagSlots.size();
        }

        @Override
        public Object getItem(int position) {
            return getSlotAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            SlotViewHolder holder = null;
            // The first use inflates the cell and caches its views in a holder; recycled cells
            // reuse the holder from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.bag_single_item_layout, null, true);
                holder = new SlotViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.slot_item_img);
                holder.title = (TextView) convertView.findViewById(R.id.bag_item_title);
                holder.countText = (TextView) convertView.findViewById(R.id.bag_item_count);
                holder.selectBox = (CheckBox) convertView.findViewById(R.id.bag_item_select);
                convertView.setTag(holder);

            } else {
                holder = (SlotViewHolder) convertView.getTag();
            }
            final InventorySlot slot = getSlotAt(position);
            if (slot != null) {
                ItemStack stack = slot.getContents();
                Material material = Material.materialMap.get(new MaterialKey(stack
                        .getTypeId(), stack.getDurability()));
                if (material == null) {
                    material = Material.materialMap.get(new MaterialKey(stack
                            .getTypeId(), (short) 0));
                }
                // The icon lookup uses the same fallback to durability 0 as the material lookup,
                // and is skipped when no icon map is loaded.
                MaterialIcon icon = null;
                if (MaterialIcon.icons != null) {
                    icon = MaterialIcon.icons.get(new MaterialKey(stack
                            .getTypeId(), stack.getDurability()));
                    if (icon == null) {
                        icon = MaterialIcon.icons.get(new MaterialKey(stack
                                .getTypeId(), (short) 0));
                    }
                }
                if (icon != null) {
                    holder.icon.setImageBitmap(icon.bitmap);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's space, so cells with and without icons line up.
                    holder.icon.setVisibility(View.INVISIBLE);
                }

                String name = null;
                if (material != null && material.getName() != null) {
                    name = material.getName();
                } else {
                    // Slots without a named material show the unknown label instead of a name.
                    name = activity.getResources().getString(R.string.unknow);
                }

                holder.title.setText(name);
                holder.countText.setText(activity.getResources().getString(R.string.count_txt)
                        + String.valueOf(stack.getAmount()));
                // Unchecking before the new listener is attached means only the old listener of a
                // recycled cell sees this change, and it ignores unchecked states, so nothing is
                // removed.
                holder.selectBox.setChecked(false);
                holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking a box removes the slot at once with no confirmation; unchecking
                        // does nothing.
                        if (isChecked) {
                            removeSlot(slot, position);
                        }
                    }
                });
                // Check boxes are shown only in edit mode, and each redraw resets them to
                // unchecked.
                if (editMode) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                    holder.selectBox.setChecked(false);
                } else {
                    holder.selectBox.setVisibility(View.GONE);
                }

            }
            return convertView;

        }

        private class SlotViewHolder {
            private ImageView icon;
            private TextView title;
            private TextView countText;
            private CheckBox selectBox;
        }
    }

    /**
     * Passes the stack's type id, damage, count, slot number, list index and material name to the
     * edit screen. The name is empty when no material matches. Request code 5346 sends the result
     * to applyEditedSlot.
     */
    private void editSlot(final int index, InventorySlot slot) {
        Intent intent = new Intent(activity, EditInventorySlotActivity.class);
        ItemStack stack = slot.getContents();
        Material material = Material.materialMap.get(new MaterialKey(stack
                .getTypeId(), stack.getDurability()));
        if (material == null) {
            material = Material.materialMap.get(new MaterialKey(stack
                    .getTypeId(), (short) 0));
        }
        intent.putExtra("TypeId", stack.getTypeId());
        intent.putExtra("Damage", stack.getDurability());

        intent.putExtra("Count", stack.getAmount());
        intent.putExtra("Slot", slot.getSlot());
        intent.putExtra("Index", index);
        intent.putExtra("name", material == null ? "" : material.getName());
        activity.startActivityForResult(intent, 5346);
    }

    private void applyEditedSlot(Intent intent) {
        // The index is the position in bagSlots, and -1 means the extra was missing.
        int index = intent.getIntExtra("Index", -1);
        if (index < 0) {
            System.err.println("wrong slot index");
            return;
        }
        InventorySlot slot = bagSlots.get(index);
        ItemStack stack = slot.getContents();

        // Only the count and type id are copied back to the stack; it is changed in place, so the
        // level's inventory holds the new values before the save.
        stack.setAmount(intent.getIntExtra("Count", 0));
        stack.setTypeId(intent.getShortExtra("TypeId", (short) 0));

        LevelManager.saveLevelAsync(BagItemsEditActivity.this);
        adapter.notifyDataSetChanged();
    }

    /**
     * The slot is removed by identity from the level's inventory and by position from bagSlots,
     * because the two are separate lists. Remaining slots keep their numbers here; renumberSlots
     * runs only when adding.
     */
    private void removeSlot(InventorySlot slot, int pos) {
        if (slot != null && level != null && bagSlots != null) {
            level.getPlayer().getInventory().remove(slot);
            LevelManager.saveLevelAsync(BagItemsEditActivity.this);
            bagSlots.remove(pos);
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            }
            
        }
    }

    private void openBrowse() {
        Intent intent = new Intent(activity, BrowseItemsActivity.class);
        // Request code 5566 sends the picked items to addItemsFromResult.
        activity.startActivityForResult(intent, 5566);
    }

    private void addItemsFromResult(Intent data) {
        try {
            if (bagSlots == null) {
                Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // Adding is refused once the list holds more than 35 slots; the same limit is checked
            // in onClick.
            if (bagSlots.size() > 35) {
                Toast.makeText(activity, R.string.more_than_add_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Material> dataMap = (HashMap<String, Material>) data.getSerializableExtra("newItem");
            if (dataMap == null || dataMap.size() == 0) {
                Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // keep the slots below 9 and the hidden bag slots; the bag list holds the rest
            List<InventorySlot> allInventorySlot = new ArrayList<InventorySlot>(inventory == null ? 0 : inventory.size());
            // Bag slots left out of the list, because they have no named material, are kept here
            // so they survive the inventory rebuild.
            List<InventorySlot> hiddenSlots = new ArrayList<InventorySlot>();
            for (int i = 0; inventory != null && i < inventory.size(); i++) {
                if (inventory.get(i).getSlot() < 9) {
                    allInventorySlot.add(inventory.get(i));
                } else {
                    Material hidden = findMaterial(inventory.get(i));
                    if (hidden == null || hidden.getName() == null) {
                        hiddenSlots.add(inventory.get(i));
                    }
                }
            }
            
            if(dataMap!=null&&!dataMap.isEmpty()){
                
                Iterator<String> iter = dataMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Material material = dataMap.get(key);
                    // Listed and hidden slots together may not go past 36. With 35 listed and none
                    // hidden, one more item is added and the rest are skipped.
                    if (material != null && bagSlots.size() + hiddenSlots.size() <= 35) {
                        // Each new slot holds one item of the chosen type and damage. Its number
                        // is the list size plus 9, so with 2 listed slots the next one gets 11.
                        InventorySlot bagSlot = new InventorySlot((byte) (bagSlots.size() + 9), new ItemStack((short) 0,
                                (short) 0, 1));
                        ItemStack itemStack = bagSlot.getContents();
                        itemStack.setAmount(1);
                        itemStack.setDurability(material.getDamage());
                        itemStack.setTypeId(material.getId());
                        bagSlots.add(bagSlot);
                       
                    }
                }
            }
            // Renumbering closes gaps left by removals, so list position i always holds slot i + 9
            // before the inventory is rebuilt.
            renumberSlots();
            adapter.notifyDataSetChanged();
            // The new inventory is the hotbar slots (below 9) followed by every listed bag slot.
            // Bag slots hidden for having no named material are carried over after them.
            allInventorySlot.addAll(bagSlots);
            for (int i = 0; i < hiddenSlots.size(); i++) {
                // Hidden slots are numbered after the listed ones. With 5 listed and 2 hidden,
                // they become 14 and 15.
                hiddenSlots.get(i).setSlot((byte) (bagSlots.size() + 9 + i));
            }
            allInventorySlot.addAll(hiddenSlots);
            // Replaces the player's inventory with the rebuilt list. A missing level throws here
            // and is caught below, so nothing is saved.
            LevelManager.level.getPlayer().setInventory(allInventorySlot);

            LevelManager.saveLevelAsync(BagItemsEditActivity.this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // bag slots are numbered from 9 upwards, in list order
    private void renumberSlots() {
        // Numbers are cast to byte; with at most 36 listed slots they run from 9 to 44 and fit.
        byte slotnum;
        for (int i = 0; i < bagSlots.size(); i++) {
            slotnum = (byte) (i + 9);
            bagSlots.get(i).setSlot(slotnum);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Edit results are applied only with RESULT_OK, a loaded level and a loaded list;
        // otherwise they are dropped.
        if (requestCode == 5346) {
            if (resultCode == RESULT_OK) {
                if (LevelManager.level != null) {
                    if (bagSlots == null) {
                        return;
                    }
                    applyEditedSlot(data);
                }
            }
        } else if (requestCode == 5566) {
            if (resultCode == RESULT_OK) {
                addItemsFromResult(data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            // The button toggles edit mode and its label, and then redraws so check boxes appear
            // or disappear.
            if (editMode) {
                deleteButton.setText(getResources().getString(R.string.delete_good));
                editMode = false;

            } else {
                deleteButton.setText(getResources().getString(R.string.dialog_check_cancel));
                editMode = true;
            }
            adapter.notifyDataSetChanged();

        } else if (v == backButton) {
            finish();
        } else if (v == addButton) {
            try {
                if (bagSlots == null) {
                    Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Uses the same size limit as addItemsFromResult, so a full bag is reported before
                // the browse screen opens.
                if (bagSlots.size() > 35) {
                    Toast.makeText(activity, R.string.bag_has_full, Toast.LENGTH_SHORT).show();
                    return;
                }
                openBrowse();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        try {
            // Taps open the editor only outside edit mode and only for positions inside the list;
            // other taps are ignored.
            if (!editMode && bagSlots != null && bagSlots.size() > position) {
                editSlot(position, bagSlots.get(position));
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen, for example after the browse or edit screen, always leaves
        // edit mode and restores the delete label.
        if (editMode) {
            editMode = false;
            deleteButton.setText(getResources().getString(R.string.delete_good));
            adapter.notifyDataSetChanged();
        }
    }

}

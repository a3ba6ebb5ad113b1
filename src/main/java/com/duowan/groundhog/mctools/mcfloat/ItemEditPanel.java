/*
 * Drives an item editor overlay in which the player renames one checked bag item, adds a color
 * code to its name, sets its count and chooses enchantment levels. loadItem reads the checked
 * entry from the shared BagState into the form and the enchant state, and saveItem writes the form
 * back into BagState.userBag and passes the bag to the launcher runtime. Enchant choices are held
 * in selectedIds and enchantLevels; EnchantAdapter and its repeat thread change them, and loadItem
 * and saveItem convert them to and from flat id/level arrays. initViews must run before loadItem
 * or switchPanel, because they use the views it looks up.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtEnchant;
import com.selbezo.pesdk.mcfloat.model.BagItem;
import com.selbezo.pesdk.mcfloat.model.EnchantItem;
import com.selbezo.pesdk.mcfloat.model.PluginItem;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemEditPanel implements SeekBar.OnSeekBarChangeListener {

    private BagState bagState;
    private View rootView;
    private Context context;
    private LauncherRuntime launcherRuntime;

    private View goodsLayout;
    private View myBagLayout;

    private Button cancelButton;
    private Button saveButton;
    private Button normalButton;
    private Button enchantButton;

    private TextView enchantLine;
    private TextView normalLine;
    private ScrollView normalScroll;
    private ScrollView enchantScroll;
    private LinearLayout normalLayout;
    private ListView enchantListView;
    private EnchantAdapter enchantAdapter;
    private List<EnchantItem> enchantItems;
    private Handler handler;
    private BagItem selectedItem;
    private int selectedIndex;
    private EditText nameEdit;
    private TextView countText;
    private SeekBar countSeekBar;
    private TextView colorButton;
    private GridView colorGrid;
    private ColorCodeAdapter colorAdapter;
    private LauncherRuntime runtime;
    /**
     * Enchantment id to chosen level; an id with no entry is treated as level 1 by the adapter and
     * the repeat steps.
     */
    private Map<Short, Short> enchantLevels = new HashMap<Short, Short>();
    public static final Integer resetMessage = 1;
    /**
     * Ids of the enchantments whose checkbox is ticked; only these are written back by saveItem,
     * even if enchantLevels holds more ids.
     */
    private Set<Short> selectedIds = new HashSet<Short>();
    private ColorCodeAdapter.OnColorSelectedListener colorListener;
    /**
     * Color code that saveItem puts in front of the edited name; empty means no color.
     */
    private String colorPrefix = "";

    public ItemEditPanel(View view, Context context, LauncherRuntime launcherRuntime, Handler handler, BagState bagState) {
        rootView = view;
        this.context = context;
        this.launcherRuntime = launcherRuntime;
        this.handler = handler;
        this.bagState = bagState;
    }

    /**
     * Linear search of the plugin list by id; returns null when the list is null or no entry
     * matches.
     */
    public PluginItem findPluginItem(int dataId) {
        if (bagState.pluginList != null) {
            for (PluginItem item : bagState.pluginList) {
                if (item.id == dataId) {
                    return item;
                }
            }
        }
        return null;
    }

    public void initViews() {
        goodsLayout = rootView.findViewById(R.id.goods_ly);
        myBagLayout = rootView.findViewById(R.id.mybag_ly);

        normalLine = (TextView) rootView.findViewById(R.id.normal_line);
        enchantLine = (TextView) rootView.findViewById(R.id.enchant_line);

        normalScroll = (ScrollView) rootView.findViewById(R.id.scrollview);
        enchantScroll = (ScrollView) rootView.findViewById(R.id.enchant_scrollview);

        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        saveButton = (Button) rootView.findViewById(R.id.save);

        normalLayout = (LinearLayout) rootView.findViewById(R.id.normal_change_ly);
        enchantListView = (ListView) rootView.findViewById(R.id.enchant_listview);

        nameEdit = (EditText) rootView.findViewById(R.id.name_ed);
        colorButton = (TextView) rootView.findViewById(R.id.color_btn);
        colorGrid = (GridView) rootView.findViewById(R.id.color_gv);
        countSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_count);
        countText = (TextView) rootView.findViewById(R.id.count_txt);

        normalButton = (Button) rootView.findViewById(R.id.normal_btn);
        enchantButton = (Button) rootView.findViewById(R.id.enchant_btn);

        runtime = LauncherManager.getInstance().getLauncherRuntime();

        // The code equal to the sentinel string clears the prefix and shows that string on the
        // button; any other code becomes the prefix and the button shows only its color.
        colorListener = new ColorCodeAdapter.OnColorSelectedListener() {

            @Override
            public void onColorSelected(ColorCodeAdapter.ColorItem colorItem) {
                if (colorItem.code.equals("无")) {
                    colorButton.setText(colorItem.code);
                    colorPrefix = "";
                } else {
                    colorButton.setText("");
                    colorPrefix = colorItem.code;
                }
                colorButton.setBackgroundResource(colorItem.drawableRes);
                colorGrid.setVisibility(View.GONE);
                nameEdit.setTextColor(Color.parseColor(colorItem.colorHex));
            }
        };

        colorAdapter = new ColorCodeAdapter(context, colorListener);
        colorGrid.setAdapter(colorAdapter);
        enchantAdapter = new EnchantAdapter();
        enchantListView.setAdapter(enchantAdapter);

        cancelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        normalButton.setOnClickListener(clickListener);
        enchantButton.setOnClickListener(clickListener);
        colorButton.setOnClickListener(clickListener);

        // Returning true consumes every touch on the editor, so taps do not fall through to views
        // behind it.
        myBagLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    class EnchantAdapter extends BaseAdapter {
        private RepeatTask plusThread;
        private RepeatTask minusThread;
        private ViewHolder holder;
        /**
         * Enchantment id of the plus or minus button currently pressed, read from the button tag,
         * or -1 when none; RepeatTask copies it when it is constructed.
         */
        private int pressedIndex = -1;
        class ViewHolder {

            TextView titleText;
            CheckBox checkBox;
            TextView countText;
            Button plusButton;
            Button minusButton;
            View background;
        }

        public EnchantItem getEnchantItem(int position) {
            return enchantItems.get(position);
        }

        /**
         * Only the minus icon changes, greyed at level 1 because adjustLevel never goes below 1;
         * the plus icon has no upper limit to show.
         */
        public void updateButtonState(Button plusButton, Button minusButton, Short value) {
            minusButton.setBackgroundResource(R.drawable.float_minus);
            plusButton.setBackgroundResource(R.drawable.float_plus);

            if (value==1) {
                minusButton.setBackgroundResource(R.drawable.float_minus_grey);
            }
        }

        /**
         * On press this starts a RepeatTask that keeps stepping the level; MOVE is ignored so
         * sliding a finger keeps the repeat going, and any other action, such as UP or CANCEL,
         * clears the held flag so the thread's loop ends. Returning false leaves the event to the
         * button's normal handling.
         */
        View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int viewId = v.getId();
                int action = event.getAction();
                System.out.println("action=" + action);
                if (viewId == R.id.plus_btn) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        // The tag is the Short enchantment id set in getView, parsed back through
                        // its string form.
                        pressedIndex = Integer.valueOf(v.getTag().toString());
                        plusThread = new RepeatTask();
                        plusHeld = true;
                        plusThread.start();
                    } else if (action != MotionEvent.ACTION_MOVE) {
                        pressedIndex = -1;
                        if (null != plusThread) {
                            plusHeld = false;
                            plusThread = null;
                        }
                    }
                } else if (viewId == R.id.minus_btn) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        pressedIndex = Integer.valueOf(v.getTag().toString());
                        minusThread = new RepeatTask();
                        minusHeld = true;
                        minusThread.start();
                    } else if (action != MotionEvent.ACTION_MOVE) {
                        pressedIndex = -1;
                        if (null != minusThread) {
                            minusHeld = false;
                            minusThread = null;
                        }
                    }
                }
                return false;
            }
        };

        /**
         * Runs adjustLevel on the thread that created the adapter, so the list is updated from
         * messages rather than from RepeatTask; what carries the step (+1 or -1) and arg1 the
         * enchantment id.
         */
        Handler repeatHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int action = msg.what;
                adjustLevel((short) msg.arg1, (short) action);
            }
        };

        /**
         * Adds the step to the current level, counting a missing entry as 1, and clamps the result
         * to at least 1. For example, a missing entry plus -1 gives 0, which is raised to 1, and
         * level 3 plus 1 gives 4. Then it redraws the list.
         */
        public void adjustLevel(short enchantId, short v) {
            Short value = enchantLevels.get(enchantId);
            if (value == null) {
                value = 1;
            }

            value = (short) (value + v);
            if (value < 1) {
                value = 1;
            }

            enchantLevels.put(enchantId, value);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return enchantItems == null ? 0 : enchantItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getEnchantItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled with a ViewHolder in the view tag; each call rebinds the title, level,
         * button icons, check state, listeners and tags from the shared maps, so no state is kept
         * in the row views.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.float_enchant_listview_item, null);
                holder.background = convertView.findViewById(R.id.bg);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.countText = (TextView) convertView.findViewById(R.id.count);
                holder.plusButton = (Button) convertView.findViewById(R.id.plus_btn);
                holder.minusButton = (Button) convertView.findViewById(R.id.minus_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EnchantItem item = getEnchantItem((short) position);
            if (null != item) {
                // The checkbox's view id is set to the enchantment id, and the check listener
                // below reads it back from there.
                holder.checkBox.setId(item.id);
                holder.titleText.setText(item.chName);

                // With no stored level a row shows 1, matching the default that adjustLevel and
                // the check listener use.
                Short value = (short) 1;
                if (enchantLevels.get(item.id) != null) {
                    value = enchantLevels.get(item.id);
                }
                holder.countText.setText(value.toString());
                updateButtonState(holder.plusButton, holder.minusButton, value);

                if (selectedIds.contains(item.id)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                // Tapping the row background forwards the click to its first child, which the cast
                // requires to be the checkbox in the row layout.
                holder.background.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewGroup group = (ViewGroup) v;
                        CheckBox childAt = (CheckBox) group.getChildAt(0);
                        if (null != childAt) {
                            childAt.performClick();
                        }
                    }
                });

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // When ticked, the id is added and its level set to 1 if none is stored,
                        // so saveItem always finds a level for it. Unticking keeps the stored
                        // level, so ticking again restores it.
                        Short enchantId = (short) buttonView.getId();
                        if (isChecked) {
                            selectedIds.add(enchantId);
                            if (enchantLevels.get(enchantId) == null) {
                                enchantLevels.put(enchantId, (short) 1);
                            }
                        } else {
                            selectedIds.remove(enchantId);
                        }
                    }
                });
                holder.plusButton.setTag(item.id);
                holder.minusButton.setTag(item.id);

                holder.plusButton.setOnTouchListener(touchListener);
                holder.minusButton.setOnTouchListener(touchListener);
            }
            return convertView;
        }

        // Keeps stepping the level while a plus or minus button is held down.
        class RepeatTask extends Thread {
            private final int enchantId = pressedIndex;

            @Override
            public void run() {
                try {
                    while (minusHeld || plusHeld) {
                        if (minusHeld) {
                            repeatHandler.obtainMessage(-1, enchantId, 0).sendToTarget();
                        } else {
                            repeatHandler.obtainMessage(1, enchantId, 0).sendToTarget();
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Written by the touch listener on the UI thread and polled by RepeatTask; the flags are
     * shared by every row, not kept per enchantment.
     */
    private boolean plusHeld;
    private boolean minusHeld;

    /**
     * Shows either the normal form or the enchant list, with the matching tab underline. The list
     * is refreshed when shown, so levels changed elsewhere, such as by loadItem, appear.
     */
    public void switchPanel(boolean isNormal) {
        if (isNormal) {
            normalLine.setVisibility(View.VISIBLE);
            enchantLine.setVisibility(View.INVISIBLE);
            normalLayout.setVisibility(View.VISIBLE);
            enchantListView.setVisibility(View.GONE);
        } else {
            normalLine.setVisibility(View.INVISIBLE);
            enchantLine.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            enchantListView.setVisibility(View.VISIBLE);
            enchantAdapter.notifyDataSetChanged();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == colorButton) {
                if (colorGrid.getVisibility() == View.VISIBLE) {
                    colorGrid.setVisibility(View.GONE);
                } else {
                    colorGrid.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the grid has been made visible and
                    // laid out; scrolling to the view's own height takes the scroll view to the
                    // bottom, where the grid sits.
                    normalScroll.post(new Runnable() {

                        @Override
                        public void run() {
                            normalScroll.smoothScrollTo(0, normalScroll.getHeight());
                        }
                    });
                }
            } else if (v == normalButton) {
                switchPanel(true);
            } else if (v == enchantButton) {
                switchPanel(false);
            } else if (v == saveButton) {
                // The editor closes even when saveItem returns early, for example on a blank name.
                saveItem();
                setEditorVisible(false);
            } else if (v == cancelButton) {
                setEditorVisible(false);
            }
        }
    };

    /**
     * Expects pairs of enchantment id and level; for example {16, 3, 34, 1} ticks ids 16 and 34
     * with levels 3 and 1. An odd length makes the last datas[i+1] read go out of bounds, which
     * ends in loadItem's catch.
     */
    public void loadEnchants(int[] datas) {
        for(int i=0;i<datas.length;i+=2){
            selectedIds.add((short) datas[i]);
            enchantLevels.put((short) datas[i], (short) datas[i+1]);
        }

    }

    /**
     * Takes the first section-sign character in the item name plus the one character after it and
     * matches that two-character code against the adapter's colors. A match sets the prefix, the
     * button color and the edit text color, while a name without the sign resets to the sentinel
     * text in white. A sign at the end of the name makes substring throw, and the catch then
     * leaves the button as it was.
     */
    public void updateColorButton() {
        try {
            String name = selectedItem.name;
            if (name != null && name.indexOf("§") > -1) {
                int start = name.indexOf("§");
                name = name.substring(start, start + 2);

                for (ColorCodeAdapter.ColorItem colorItem : colorAdapter.colors) {
                    if (colorItem.code.equals(name)) {
                        colorPrefix = colorItem.code;
                        colorButton.setText("");
                        nameEdit.setTextColor(Color.parseColor(colorItem.colorHex));
                        colorButton.setBackgroundResource(colorItem.drawableRes);
                        break;
                    }
                }
            }else{
                colorButton.setBackgroundResource(R.drawable.white_circular_button);
                colorButton.setText("无");
                nameEdit.setTextColor(context.getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hiding clears the checked indexes and sends resetMessage to the outer handler, so the bag
     * view can drop its selection; showing only swaps the two layouts.
     */
    public void setEditorVisible(boolean visible) {
        if (null != myBagLayout) {
            if (visible) {
                goodsLayout.setVisibility(View.GONE);
                myBagLayout.setVisibility(View.VISIBLE);
            } else {
                bagState.checkedIndexes.clear();
                handler.sendEmptyMessage(resetMessage);
                goodsLayout.setVisibility(View.VISIBLE);
                myBagLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the checked item into the form and the enchant state; any failure is printed and
     * leaves the form partly filled.
     */
    public void loadItem() {
        try {
            colorPrefix="";
            int size = bagState.userBag.size();
            Iterator<Integer> iterator = bagState.checkedIndexes.iterator();
            // Each checked index is visited, so with several checked the last one wins;
            // selectedIndex takes every index, even one past the bag size, which saveItem later
            // tests against the list size.
            while (iterator.hasNext()) {
                Integer i = iterator.next();
                selectedIndex = i;
                if (i < size) {
                    selectedItem = bagState.userBag.get(i);
                }
            }

            if (selectedItem == null) {
                return;
            }

            // The enchantment table is loaded once, on first use, when the shared list is still
            // empty.
            if (DtEnchant.enchantDataList.size() == 0) {
                DtEnchant.loadAll(context);
            }

            enchantItems = DtEnchant.enchantDataList;
            // Enchant state is cleared before loadEnchants so choices from the previously edited
            // item do not carry over.
            selectedIds.clear();
            enchantLevels.clear();

            normalLayout.setVisibility(View.VISIBLE);
            enchantListView.setVisibility(View.GONE);
            PluginItem pluginItem = findPluginItem(selectedItem.getId());
            if (pluginItem != null) {
                nameEdit.setText(pluginItem.name);
            }
            countText.setText(String.valueOf(selectedItem.getCount()));
            // The material is looked up by id and data value, falling back to data 0 when that
            // exact variant is missing.
            MaterialKey key = new MaterialKey((short) selectedItem.getId(), (short)selectedItem.getData());
            Material material = Material.materialMap.get(key);
            if (material==null){
                key = new MaterialKey((short) selectedItem.getId(), (short)0);
                material = Material.materialMap.get(key);
            }
            // Name priority is the item's show name, then the material name, then the plugin name
            // set above; if none exists the field keeps its earlier text.
            if(selectedItem.getShowName()!=null) {
                nameEdit.setText(selectedItem.getShowName());
            }else if(material!=null&&material.getName()!=null){
                nameEdit.setText(material.getName());
            }
            if (selectedItem.getEnchantData() != null) {
                loadEnchants(selectedItem.getEnchantData());
            }
            countSeekBar.setProgress(selectedItem.getCount());
            // The listener is attached after setProgress, so setting the initial progress here
            // does not overwrite countText through onProgressChanged.
            countSeekBar.setOnSeekBarChangeListener(this);

            updateColorButton();
            switchPanel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the form and replaces the entry at selectedIndex in userBag. A blank name returns
     * without saving or a message, and a blank count defaults to 1.
     */
    public void saveItem() {
        String name = nameEdit.getText().toString();
        String count = countText.getText().toString();
        int counti = 1;

        if (!StringUtil.isBlank(count)) {
            counti = Integer.valueOf(count);
        }

        if (StringUtil.isBlank(name)) {
            return;
        }

        // The color code goes in front of the name, so a name whose code updateColorButton
        // detected on load keeps that code and also gains the prefix.
        name = colorPrefix + name;
        int[] enchatData = null;
        // Ticked ids are flattened into the same id/level pair layout that loadEnchants reads.
        // HashSet order means the pairs come out in no fixed order, and ids without a stored level
        // are skipped.
        if (selectedIds.size() > 0) {
            List<Integer> list = new ArrayList<Integer>();
            for (Short se : selectedIds) {
                Short value = enchantLevels.get(se);

                if (value != null) {
                    list.add(Integer.valueOf(se));
                    list.add(Integer.valueOf(value));
                }
            }

            if (list.size() > 0) {
                enchatData = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    enchatData[i] = list.get(i);
                }
            }
        }
        // The edit is done on a copy, then userBag is cleared and refilled, so every holder of
        // that list instance sees the new contents.
        List<BagItem> list = new ArrayList<BagItem>();
        list.addAll(bagState.userBag);

        if (null != selectedItem && list.size() > selectedIndex) {
            selectedItem.setName(name);
            selectedItem.setCount(counti);
            // Enchant data is set only when at least one enchantment is ticked; otherwise the item
            // keeps the enchant data it already had.
            if (enchatData != null) {
                selectedItem.setEnchantData(enchatData);
            }
            list.remove(selectedIndex);
            list.add(selectedIndex, selectedItem);

            bagState.userBag.clear();
            bagState.userBag.addAll(list);
            bagState.checkedIndexes.clear();
            launcherRuntime.refreshUserBag(bagState.userBag);
        } else {
            ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_change_faild);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A seek position of 0 is shown as count 1, so saveItem never reads a count of 0 from this
        // bar.
        if (progress == 0) {
            progress = 1;
        }
        countText.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

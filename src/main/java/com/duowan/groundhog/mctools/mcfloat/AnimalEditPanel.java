/*
 * Lets the user edit and spawn one creature type from a floating panel. bindAnimal loads the
 * creature, clears earlier choices and shows only the option rows that type supports. Tapping a
 * slot image opens a grid popup of items read from an XML resource, and tapping an enchant button
 * opens a list popup where enchantments are ticked and given levels for that slot. save turns the
 * per-slot choices into flat int arrays and hides the panel, then spawnAnimal passes everything to
 * LauncherRuntime on a background executor once per requested count. The constructor runs
 * bindViews, and bindAnimal must run before save because spawning reads animalData.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.selbezo.base.Engine;
import com.selbezo.pesdk.archive.entity.EntityType;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtEnchant;
import com.selbezo.pesdk.mcfloat.model.EnchantItem;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class AnimalEditPanel implements SeekBar.OnSeekBarChangeListener {
    private View rootView;
    private Context context;
    private LinearLayout topLayout;
    private RelativeLayout weaponsLayout;//武器
    private RelativeLayout equipLayout;//盔甲
    private RelativeLayout animalLayout;
    private LinearLayout animalChangeView;
    private ScrollView normalScroll;
    private ScrollView superScroll;
    /**
     * Slot numbers 0 to 3 are the armor slots and index enchantData, and 4 is the weapon slot.
     * They are stored as view tags so that handlers can read the slot back with getTag.
     */
    private final int SLOT_EQUIP = 4;
    private final int SLOT_HEAD = 0;
    private final int SLOT_BODY = 1;
    private final int SLOT_LEG = 2;
    private final int SLOT_SHOES = 3;
    /**
     * An item entry whose decimal id equals this value stands for "no item". The grid shows it
     * with the none drawable, and setSlotIcon clears the slot when it is picked.
     */
    private final int NONE_ID = 111;
    /**
     * Health value put in place when the typed health is too long or cannot be parsed.
     */
    private final int MAX_HEALTH = 999999;
    /**
     * Character count above which the health field is reset to MAX_HEALTH when Enter or Back is
     * pressed.
     */
    private final int MAX_HEALTH_LENGTH = 7;
    /**
     * Scroll offset used when the color grid opens. It is four times the measured height of the
     * name field.
     */
    private int scrollTarget;
    //普通编辑
    private Button normalBtn;
    private Button superBtn;
    private ImageView headImg;
    private ImageView bodyImg;
    private ImageView legImg;
    private ImageView shoesImg;
    private ImageView equipImg;
    private Button headEnchantBtn;//头盔附魔
    private Button bodyEnchantBtn;//身体附魔
    private Button legEnchantBtn;//腿附魔
    private Button shoesEnchantBtn;//鞋附魔
    private Button equipEnchantBtn;//装备附魔
    private TextView headEnchantTxt;
    private TextView bodyEnchantTxt;
    private TextView legEnchantTxt;
    private TextView shoesEnchantTxt;
    private TextView equipEnchantTxt;
    /**
     * Built by save as pairs of (armor slot index, item id). It stays null until then, and
     * bindAnimal sets it back to null.
     */
    private int[] armorEnchants;
    /**
     * Built by save as {item id, 1, 0} when a weapon is chosen. It is null otherwise, until
     * bindAnimal resets it.
     */
    private int[] weaponEnchant;
    private EditText nameEdit;
    private EditText healthEdit;
    private TextView colorBtn;
    private TextView countTxt;
    private SeekBar countSeekBar;
    private Button panelSaveBtn;
    private Button panelCancelBtn;
    private GridView colorGrid;
    private ToggleButton poweredToggle;
    private ToggleButton witherToggle;
    private ToggleButton tamedToggle;
    private RelativeLayout poweredLayout;
    private RelativeLayout witherLayout;
    private RelativeLayout tamedLayout;
    private EnchantListAdapter enchantAdapter;
    /**
     * Weapon-slot enchantments stored as flat pairs (enchant id, level). It is null when none are
     * stored.
     */
    private int[] equipEnchants;
    /**
     * One entry per armor slot 0 to 3. Each entry is either null or an int[] of (enchant id,
     * level) pairs, kept as Object.
     */
    private Object[] enchantData = new Object[4];
    /**
     * Enchantments that apply to the item whose list popup is open. applyEnchant fetches them and
     * EnchantListAdapter reads them.
     */
    private List<EnchantItem> enchantItems;
    private AnimalDataItem animalData;
    private TextView normalLine;
    private TextView superLine;
    private Handler handler;

    private ItemIconAdapter itemAdapter;
    private LauncherRuntime runtime;
    /**
     * Label shown on the color button when no color code is chosen. It is also compared with the
     * picked code to detect the "none" choice.
     */
    private String noneText = "无";
    /**
     * Color code put in front of the typed name when the creature is spawned. It is empty when no
     * color is chosen.
     */
    private String namePrefix = "";
    /**
     * Maps the integer key of each XML group (the slot) to its items. loadEquipXml fills it once.
     */
    private Map<Integer, List<ItemEntry>> itemsByGroup = new HashMap<Integer, List<ItemEntry>>();
    /**
     * Maps a slot to a "first:second" string. The first part is the item id that save uses and
     * setSlotIcon checks. The second part is the key applyEnchant uses to look up enchantments.
     */
    private Map<Integer, String> selectedEnchants = new HashMap<Integer, String>();//记录道具图片选择
    private PopupWindow gridPopup = null;
    private PopupWindow listPopup = null;
    /**
     * Working levels for the normal mode of the open list popup, keyed by enchant id.
     */
    private Map<Short, Short> levelMap = new HashMap<Short, Short>();
    /**
     * When true, the list popup edits levels from 10 to 100 in steps of 10 instead of from 1 to
     * the item's own maximum.
     */
    private boolean maxLevelMode;//最大等级模式
    private ToggleButton levelToggle;
    private Button saveBtn;
    private Button cancelBtn;
    /**
     * Remembers the max-level toggle for each slot, so that reopening a slot's list popup restores
     * its mode.
     */
    private Map<Integer, Boolean> enchantEnabled = new HashMap<Integer, Boolean>();//记录状态 1最大值 0默认值
    /**
     * Working levels for max mode of the open list popup, keyed by enchant id.
     */
    private Map<Short, Short> maxLevelMap = new HashMap<Short, Short>();
    /**
     * Enchant ids ticked in the open list popup. It is refilled by applyEnchant and emptied when
     * the popup is dismissed.
     */
    private Set<Short> checkedIds = new HashSet<Short>();

    /**
     * Binds all views right away, so the view fields are set before any other method runs.
     */
    public AnimalEditPanel(View view, Context context, Handler handler, LauncherRuntime runtimeInstance) {
        this.rootView = view;
        this.context = context;
        this.runtime = runtimeInstance;
        this.handler = handler;
        bindViews();
    }

    /**
     * Message code sent to the handler when the panel is saved or cancelled.
     */
    public final static Integer REFRESH_MSG = 2;

    /**
     * Looks up the views, tags the slot views with their slot numbers and routes their clicks
     * through the shared clickListener. The enchant buttons are shown and wired, and the enchant
     * data is loaded, only when McInstallInfoUtil.isNewerThan14 returns true.
     */
    public void bindViews() {
        this.weaponsLayout = rootView.findViewById(R.id.weaponsly);
        this.equipLayout = rootView.findViewById(R.id.equiply);

        topLayout = rootView.findViewById(R.id.toply);
        animalLayout = rootView.findViewById(R.id.animalrl);
        animalChangeView = rootView.findViewById(R.id.animalchang_view);
        normalScroll = rootView.findViewById(R.id.nomal_scrollview);
        superScroll = rootView.findViewById(R.id.super_scrollview);
        normalBtn = rootView.findViewById(R.id.normal_btn);
        superBtn = rootView.findViewById(R.id.super_btn);
        normalLine = rootView.findViewById(R.id.nomal_line);
        superLine = rootView.findViewById(R.id.super_line);
        nameEdit = rootView.findViewById(R.id.name_ed);
        healthEdit = rootView.findViewById(R.id.boold_ed);
        colorBtn = rootView.findViewById(R.id.color_btn);
        countTxt = rootView.findViewById(R.id.count_txt);
        countSeekBar = rootView.findViewById(R.id.seekbar_count);
        panelSaveBtn = rootView.findViewById(R.id.save);
        panelCancelBtn = rootView.findViewById(R.id.cancel);
        colorGrid = rootView.findViewById(R.id.color_gv);
        poweredToggle = rootView.findViewById(R.id.tBtn_powered);
        witherToggle = rootView.findViewById(R.id.tBtn_wither);
        tamedToggle = rootView.findViewById(R.id.tBtn_tamed);
        poweredLayout = rootView.findViewById(R.id.powered_rl);
        witherLayout = rootView.findViewById(R.id.wither_rl);
        tamedLayout = rootView.findViewById(R.id.tamed_rl);

        headImg = rootView.findViewById(R.id.head_img);
        bodyImg = rootView.findViewById(R.id.body_img);//身体
        legImg = rootView.findViewById(R.id.leg_img);//腿
        shoesImg = rootView.findViewById(R.id.shoes_img);//鞋
        equipImg = rootView.findViewById(R.id.equip_img);//装备

        headEnchantBtn = rootView.findViewById(R.id.head_enchant);//头盔附魔
        bodyEnchantBtn = rootView.findViewById(R.id.body_enchant);//身体附魔
        legEnchantBtn = rootView.findViewById(R.id.leg_enchant);//腿附魔
        shoesEnchantBtn = rootView.findViewById(R.id.shoes_enchant);//鞋附魔
        equipEnchantBtn = rootView.findViewById(R.id.equip_enchant);//装备附魔
        headEnchantTxt = rootView.findViewById(R.id.head_enchant_txt);
        bodyEnchantTxt = rootView.findViewById(R.id.body_enchant_txt);
        legEnchantTxt = rootView.findViewById(R.id.leg_enchant_txt);
        shoesEnchantTxt = rootView.findViewById(R.id.shoes_enchant_txt);
        equipEnchantTxt = rootView.findViewById(R.id.equip_enchant_txt);
        // These tags let showGridPopup and ItemIconAdapter work out which slot a tapped view
        // belongs to.
        equipImg.setTag(SLOT_EQUIP);
        headImg.setTag(SLOT_HEAD);
        bodyImg.setTag(SLOT_BODY);
        legImg.setTag(SLOT_LEG);
        shoesImg.setTag(SLOT_SHOES);
        // The field is measured here because it may not be laid out yet, so scrollTarget has a
        // height to work from.
        nameEdit.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scrollTarget = nameEdit.getMeasuredHeight() * 4;
        panelSaveBtn.setOnClickListener(clickListener);
        panelCancelBtn.setOnClickListener(clickListener);
        colorBtn.setOnClickListener(clickListener);
        normalBtn.setOnClickListener(clickListener);
        superBtn.setOnClickListener(clickListener);
        headImg.setOnClickListener(clickListener);
        bodyImg.setOnClickListener(clickListener);
        legImg.setOnClickListener(clickListener);
        shoesImg.setOnClickListener(clickListener);
        equipImg.setOnClickListener(clickListener);
        countSeekBar.setOnSeekBarChangeListener(this);

        //设置全屏模态，遮盖住底部
        animalChangeView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Picking "none" shows the label and clears the prefix. Any other color blanks the label
        // and keeps the code as the name prefix. Both cases set the swatch background, close the
        // grid and color the name text.
        colorListener = new ColorCodeAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(ColorCodeAdapter.ColorItem item) {
                if (item.code.equals(noneText)) {
                    colorBtn.setText(item.code);
                    namePrefix = "";
                } else {
                    colorBtn.setText("");
                    namePrefix = item.code;
                }

                colorBtn.setBackgroundResource(item.drawableRes);
                colorGrid.setVisibility(View.GONE);
                nameEdit.setTextColor(Color.parseColor(item.colorHex));
            }
        };
        this.colorAdapter = new ColorCodeAdapter(context, colorListener);
        colorGrid.setAdapter(colorAdapter);
        // On Enter or Back, a health text longer than MAX_HEALTH_LENGTH characters is replaced
        // with MAX_HEALTH and a toast is shown. For example, "12345678" (8 characters) becomes
        // "999999", while "1234567" is kept. Returning false lets the key go on to its normal
        // handling.
        healthEdit.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode==KeyEvent.KEYCODE_BACK)){
                    int length=0;
                    try {
                        String healthStr= healthEdit.getText().toString();
                        if(!StringUtil.isBlank(healthStr)){
                            length=  healthStr.length();
                        }
                        if(length>MAX_HEALTH_LENGTH){
                            ToastUtil.show(context.getApplicationContext(), R.string.mcfloat_animal_health_max);
                            healthEdit.setText(String.valueOf(MAX_HEALTH));
                        }
                    } catch (Exception e) {
                        if(length>MAX_HEALTH_LENGTH){
                            ToastUtil.show(context.getApplicationContext(), R.string.mcfloat_animal_health_max);
                            healthEdit.setText(String.valueOf(MAX_HEALTH));
                        }
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        // When this check fails, the enchant buttons keep their layout visibility, get no
        // listener, and no enchant data is loaded.
        if(McInstallInfoUtil.isNewerThan14()){
            this.headEnchantBtn.setVisibility(View.VISIBLE);
            this.bodyEnchantBtn.setVisibility(View.VISIBLE);
            this.legEnchantBtn.setVisibility(View.VISIBLE);
            this.shoesEnchantBtn.setVisibility(View.VISIBLE);
            this.equipEnchantBtn.setVisibility(View.VISIBLE);
            this.headEnchantBtn.setTag(SLOT_HEAD);
            this.bodyEnchantBtn.setTag(SLOT_BODY);
            this.legEnchantBtn.setTag(SLOT_LEG);
            this.shoesEnchantBtn.setTag(SLOT_SHOES);
            this.equipEnchantBtn.setTag(SLOT_EQUIP);
            this.headEnchantBtn.setOnClickListener(clickListener);
            this.bodyEnchantBtn.setOnClickListener(clickListener);
            this.legEnchantBtn.setOnClickListener(clickListener);
            this.shoesEnchantBtn.setOnClickListener(clickListener);
            this.equipEnchantBtn.setOnClickListener(clickListener);
            loadEnchantData();
        }
    }

    /**
     * Spawns count copies of the creature on the engine executor. A name equal to the creature's
     * default name is sent as an empty string, so an unchanged name adds no custom name.
     */
    public void spawnAnimal(final int count, final int health) {
        Engine.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {

                String aName = namePrefix + nameEdit.getText().toString();
                if (animalData.getName().equals(aName)) {
                    aName = "";
                }
                // The argument array is built once and reused for every spawn in the loop.
                Object[] spawnEntityArgs = buildSpawnArgs(aName, health);
                for (int i = 0; i < count; i++) {
                    // The newer path passes the packed arguments together with the per-slot
                    // enchant arrays. The older path passes the type id, name, health and the
                    // three toggles as 0 or 1.
                    if(McInstallInfoUtil.isNewerThan14()){
                        runtime.setspawnEntityWithEnchantProperties(health, spawnEntityArgs, armorEnchants, enchantData, weaponEnchant, equipEnchants);
                    }else{
                        runtime.setspawnEntityWithProperties(animalData.getAnimalType().getId(), null, aName, health, armorEnchants, weaponEnchant, poweredToggle.isChecked() ? 1 : 0, witherToggle.isChecked() ? 1 : 0, tamedToggle.isChecked() ? 1 : 0);
                    }
                }
            }
        });
    }

    /**
     * One item read from the XML. decimalId picks the icon and is checked against NONE_ID, and
     * hexId becomes the first part of an armor selection.
     */
    class ItemEntry {
        public short decimalId;
        public int hexId;
        public String name;
    }

    /**
     * Gathers every ticked enchant id that has a level in the active map (max or normal) into a
     * flat array [id, level, id, level, ...]. For example, ids 5 and 7 at levels 3 and 1 give [5,
     * 3, 7, 1]. Ticked ids with no level are dropped, and an empty result stores null.
     */
    public void storeEnchant(final int slot, final Short itemId) {
        Short level;
        List<Integer> result = new ArrayList<Integer>();
        for (Short id : checkedIds) {
            if (maxLevelMode)
                level = maxLevelMap.get(id);
            else
                level = levelMap.get(id);
            if (level != null) {
                result.add(id.intValue());
                result.add(level.intValue());
            }
        }
        int[] enchantIds = null;
        if (result.size() > 0) {
            enchantIds = new int[result.size()];
            for (int j = 0; j < result.size(); j++)
                enchantIds[j] = result.get(j);
        }
        // Slots 0 to 3 are stored in enchantData, and the weapon slot 4 is stored in
        // equipEnchants.
        if (slot < 4)
            enchantData[slot] = enchantIds;
        else
            equipEnchants = enchantIds;
    }

    /**
     * Reads the slot from the view's tag, highlights the view and shows the item grid for that
     * slot just below it. The popup and its adapter are made on first use and reused after that. A
     * slot with no XML group gets a null list, which the adapter shows as empty.
     */
    public void showGridPopup(final View view) {
        Integer slot = Integer.valueOf(view.getTag().toString());
        int popHeight = view.getMeasuredHeight();
        int[] xY = new int[2];
        view.getLocationOnScreen(xY);
        int xPos = xY[0];
        int yPos = xY[1] + popHeight;
        view.setBackgroundResource(R.drawable.float_menu_select);
        if (gridPopup == null) {
            View layout = LayoutInflater.from(context).inflate(R.layout.mcfloat_pop_gridview, null);
            gridPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            // A background drawable, together with outside-touchable, lets a tap outside the popup
            // dismiss it.
            gridPopup.setBackgroundDrawable(new BitmapDrawable());
            gridPopup.setOutsideTouchable(true);
            GridView gridView = (GridView) layout.findViewById(R.id.item_gridview);
            itemAdapter = new ItemIconAdapter();
            gridView.setAdapter(itemAdapter);
            // Dismissing the popup, whether by a pick or an outside tap, removes the highlight
            // from every slot.
            gridPopup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    resetSlotBackgrounds();
                }
            });

        }
        itemAdapter.setItems(itemsByGroup.get(slot), slot);
        itemAdapter.notifyDataSetChanged();
        gridPopup.showAtLocation(view, Gravity.TOP, xPos, yPos);
    }

    /**
     * Shows the enchant list for one slot below the tapped button. The popup is created once, but
     * every call sets a new toggle tag and new listeners, so save and cancel act on this call's
     * slot and text view.
     */
    public void showLevelPopup(final View view, final Short id, final int slot, final TextView decTxt) {
        int popHeight = view.getMeasuredHeight();
        int[] xY = new int[2];
        view.getLocationOnScreen(xY);
        int xPos = xY[0];
        int yPos = xY[1] + popHeight;
        if (listPopup == null) {
            View langview = LayoutInflater.from(context).inflate(R.layout.mcfloat_pop_listview, null);
            listPopup = new PopupWindow(langview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            listPopup.setBackgroundDrawable(new BitmapDrawable());
            listPopup.setOutsideTouchable(true);
            enchantAdapter = new EnchantListAdapter();
            ListView enchantList = langview.findViewById(R.id.item_listview);
            enchantList.setAdapter(enchantAdapter);
            levelToggle = langview.findViewById(R.id.tb_level);
            saveBtn = langview.findViewById(R.id.save);
            cancelBtn = langview.findViewById(R.id.cancel);
        }
        // The toggle's tag holds the slot. Because it is set before setChecked, any listener that
        // fires records the mode under this slot.
        levelToggle.setTag(String.valueOf(slot));
        // With no remembered mode, maxLevelMode keeps the false value that applyEnchant set.
        if (enchantEnabled.get(slot) != null) {
            maxLevelMode = enchantEnabled.get(slot);
        }
        levelToggle.setChecked(maxLevelMode);
        levelToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching mode refreshes the list. getView then fills in default levels for the
                // new mode.
                maxLevelMode = isChecked;
                enchantEnabled.put(Integer.valueOf(buttonView.getTag().toString()), maxLevelMode);
                enchantAdapter.notifyDataSetChanged();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The slot's enchant text is shown only if at least one enchantment is ticked.
                // storeEnchant must run before dismiss, because the dismiss listener clears the
                // ticked ids and both level maps.
                decTxt.setVisibility(checkedIds.size() > 0 ? View.VISIBLE : View.GONE);
                storeEnchant(slot, id);
                listPopup.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listPopup.dismiss();
            }
        });
        // Every way of closing the popup (save, cancel or an outside tap) clears the working
        // state, so the next applyEnchant starts from stored data only.
        listPopup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                checkedIds.clear();
                maxLevelMap.clear();
                levelMap.clear();
            }
        });
        enchantAdapter.notifyDataSetChanged();
        listPopup.showAtLocation(view, Gravity.TOP, xPos, yPos);
    }

    /**
     * Dispatches clicks by view identity. Save sends the refresh message and then calls save.
     * Cancel hides the edit view and then sends the refresh message. The color button toggles the
     * grid. Slot images open the item grid, and enchant buttons pass their slot's selection (null
     * if none) to applyEnchant.
     */
    OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            if (view.equals(panelSaveBtn)) {
                handler.sendEmptyMessage(REFRESH_MSG);
                save();

            } else if (view.equals(panelCancelBtn)) {
                showChangePanel(false);
                handler.sendEmptyMessage(REFRESH_MSG);
            } else if (view.equals(colorBtn)) {
                if (colorGrid.getVisibility() == View.VISIBLE) {
                    colorGrid.setVisibility(View.GONE);
                } else {
                    colorGrid.setVisibility(View.VISIBLE);
                    // Posting the scroll lets it run after the newly visible grid has been laid
                    // out.
                    normalScroll.post(new Runnable() {
                        public void run() {
                            normalScroll.smoothScrollTo(0, scrollTarget);
                        }
                    });
                }
            } else if (view.equals(normalBtn)) {
                switchTab(true);
            } else if (view.equals(superBtn)) {
                switchTab(false);
            } else if (view.equals(headImg)) {
                showGridPopup(headImg);
            } else if (view.equals(bodyImg)) {
                showGridPopup(bodyImg);
            } else if (view.equals(legImg)) {
                showGridPopup(legImg);
            } else if (view.equals(shoesImg)) {
                showGridPopup(shoesImg);
            } else if (view.equals(equipImg)) {
                showGridPopup(equipImg);
            } else if (view.equals(headEnchantBtn)) {
                applyEnchant(selectedEnchants.get(0), view, headEnchantTxt);
            } else if (view.equals(bodyEnchantBtn)) {
                applyEnchant(selectedEnchants.get(1), view, bodyEnchantTxt);
            } else if (view.equals(legEnchantBtn)) {
                applyEnchant(selectedEnchants.get(2), view, legEnchantTxt);
            } else if (view.equals(shoesEnchantBtn)) {
                applyEnchant(selectedEnchants.get(3), view, shoesEnchantTxt);
            } else if (view.equals(equipEnchantBtn)) {
                applyEnchant(selectedEnchants.get(4), view, equipEnchantTxt);
            }
        }
    };

    private ColorCodeAdapter colorAdapter;
    private ColorCodeAdapter.OnColorSelectedListener colorListener;

    /**
     * Grid adapter for one slot's items. setItems must be called before each refresh so that the
     * list and the slot match the view that was tapped.
     */
    class ItemIconAdapter extends BaseAdapter {
        final AnimalEditPanel panel = AnimalEditPanel.this;
        private List<ItemEntry> items = null;
        private Integer slot;

        public ItemIconAdapter() {
        }

        public ItemEntry getItemAt(int position) {
            return items.get(position);
        }

        public void setItems(List<ItemEntry> newList, Integer newSlot) {
            items = newList;
            slot = newSlot;
        }

        public int getCount() {
            // A null list, as for a slot with no XML group, shows as an empty grid.
            return items == null ? 0 : items.size();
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
        public View getView(int i, View view, ViewGroup parent) {
            ImageView imageView;
            // A recycled cell keeps its ImageView in the tag, so it is not looked up again.
            if (view == null) {
                view = LayoutInflater.from(panel.context).inflate(R.layout.float_enchant_gridview_item, null);
                imageView = view.findViewById(R.id.item_icon);
                view.setTag(imageView);
            } else {
                imageView = (ImageView) view.getTag();
            }
            final ItemEntry entry = getItemAt(i);
            Short id = entry.decimalId;
            // The Short id is unboxed and compared with NONE_ID as a number.
            if (id == NONE_ID) {
                imageView.setImageResource(R.drawable.mcfloat_none);
            } else {
                Map<MaterialKey, MaterialIcon> materialIcons = MaterialIcon.icons;
                // Icons are keyed by item id with data value 0. If no icon is found, no image is
                // set on the cell.
                MaterialKey materialKey = new MaterialKey((short) id, (short) 0);
                MaterialIcon icon = materialIcons.get(materialKey);
                if (icon != null) {
                    BitmapDrawable drawable = new BitmapDrawable(icon.bitmap);
                    // With dithering, anti-aliasing and filtering turned off, small bitmaps scale
                    // with hard pixel edges.
                    drawable.setDither(false); // Disable dithering
                    drawable.setAntiAlias(false);
                    drawable.setFilterBitmap(false);
                    imageView.setImageDrawable(drawable);
                }
            }

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String enchant = "";
                    // The weapon slot stores its decimal id twice, as "dec:dec", while armor slots
                    // store "hex:dec". For example, hexId 7 and decimalId 9 give "7:9". The first
                    // part later becomes the item id in save.
                    if (slot == SLOT_EQUIP) {
                        enchant = entry.decimalId + ":" + entry.decimalId;
                        selectedEnchants.put(slot, enchant);
                    } else {
                        enchant = entry.hexId + ":" + entry.decimalId;
                        selectedEnchants.put(slot, enchant);
                    }
                    // The selection is stored first because setSlotIcon reads it back to check for
                    // NONE_ID.
                    setSlotIcon(slot, imageView.getDrawable());
                    if (gridPopup != null) {
                        gridPopup.dismiss();
                    }
                }
            });

            return view;
        }
    }

    /**
     * Updates a slot after an item is picked. If the item id is NONE_ID, it restores the default
     * slot image, greys the enchant button, hides the enchant text and removes the selection,
     * stored enchantments and remembered mode, so save skips the slot and applyEnchant shows its
     * toast. Any other item shows its icon and turns the button green.
     */
    public void setSlotIcon(Integer slot, Drawable drawable) {
        String data = selectedEnchants.get(slot);
        Integer itemId = Integer.valueOf(data.split(":")[0]);
        if (slot == SLOT_EQUIP) {
            if(itemId == NONE_ID){
                equipImg.setImageResource(R.drawable.mcfloat_jian);
                selectedEnchants.remove(SLOT_EQUIP);
                equipEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
                equipEnchantTxt.setVisibility(View.GONE);
                equipEnchants = null;
                enchantEnabled.remove(slot);
                return;
            }
            equipImg.setImageDrawable(drawable);
            equipEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
        } else if (slot == SLOT_HEAD) {
            if(itemId == NONE_ID){
                selectedEnchants.remove(SLOT_HEAD);
                headImg.setImageResource(R.drawable.mcfloat_tou);
                headEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
                headEnchantTxt.setVisibility(View.GONE);
                enchantData[slot] = null;
                enchantEnabled.remove(slot);
                return;
            }
            headImg.setImageDrawable(drawable);
            headEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
        } else if (slot == SLOT_BODY) {
            if(itemId == NONE_ID){
                selectedEnchants.remove(SLOT_BODY);
                bodyImg.setImageResource(R.drawable.mcfloat_xiong);
                bodyEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
                bodyEnchantTxt.setVisibility(View.GONE);
                enchantData[slot] = null;
                enchantEnabled.remove(slot);
                return;
            }
            bodyImg.setImageDrawable(drawable);
            bodyEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
        } else if (slot == SLOT_LEG) {
            if(itemId == NONE_ID){
                selectedEnchants.remove(SLOT_LEG);
                legImg.setImageResource(R.drawable.mcfloat_tui);
                legEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
                legEnchantTxt.setVisibility(View.GONE);
                enchantData[slot] = null;
                enchantEnabled.remove(slot);
                return;
            }
            legImg.setImageDrawable(drawable);
            legEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
        } else if (slot == SLOT_SHOES) {
            if(itemId == NONE_ID){
                selectedEnchants.remove(SLOT_SHOES);
                shoesImg.setImageResource(R.drawable.mcfloat_xie);
                shoesEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
                shoesEnchantTxt.setVisibility(View.GONE);
                enchantData[slot] = null;
                enchantEnabled.remove(slot);
                return;
            }
            shoesImg.setImageDrawable(drawable);
            shoesEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
        }

    }

    /**
     * Opens the enchant list for a slot, reloading what was stored for it before. A null
     * selection, or one without ":", only shows a toast. The second part of the selection is
     * passed to DtEnchant to look up enchantments, and the first part is passed on as the item id.
     */
    public void applyEnchant(String selected, View view, TextView txt) {
        StatisticsUtil.onEvent(context, "mcfloat_animal_enchant", (String) null);
        if (selected == null || selected.indexOf(":") <= -1) {
            ToastUtil.show(context.getApplicationContext(), "请选择要附魔的盔甲或武器");
            return;
        }
        Short id = Short.valueOf(selected.split(":")[1]);
        Short itemId = Short.valueOf(selected.split(":")[0]);
        enchantItems = DtEnchant.getEnchantDataByItemId(id);
        int slot = Integer.valueOf(view.getTag().toString());
        // Starts in normal mode unless this slot remembers max mode, so one slot's mode does not
        // carry over to another.
        maxLevelMode = false;
        if (enchantEnabled.get(slot) != null) {
            maxLevelMode = enchantEnabled.get(slot);
        }

        levelMap.clear();
        maxLevelMap.clear();
        if (slot < SLOT_EQUIP) {
            if (enchantData[slot] != null) {
                int[] svedEnchant = (int[]) enchantData[slot];
                // Stored pairs alternate id and level. For example, [5, 3, 7, 1] ticks ids 5 and 7
                // at levels 3 and 1. Only the map for the current mode is filled, and getView
                // supplies defaults for the other mode.
                for (int i = 0; i < svedEnchant.length; i += 2) {
                    Short count = Short.valueOf("" + svedEnchant[i]);
                    if (maxLevelMode)
                        maxLevelMap.put(count, Short.valueOf(svedEnchant[i + 1] + ""));
                    else
                        levelMap.put(count, Short.valueOf(svedEnchant[i + 1] + ""));
                    checkedIds.add(count);
                }
            }
        } else {
            if (equipEnchants != null) {
                for (int i = 0; i < equipEnchants.length; i += 2) {
                    Short count = Short.valueOf("" + equipEnchants[i]);
                    checkedIds.add(count);
                    if (maxLevelMode)
                        maxLevelMap.put(count, Short.valueOf(equipEnchants[i + 1] + ""));
                    else
                        levelMap.put(count, Short.valueOf(equipEnchants[i + 1] + ""));
                }
            }
        }
        showLevelPopup(view, itemId, slot, txt);
    }

    /**
     * List adapter over panel.enchantItems. It shows each enchantment with a tick box and plus and
     * minus buttons that edit the active level map.
     */
    class EnchantListAdapter extends BaseAdapter {
        final AnimalEditPanel panel = AnimalEditPanel.this;
        EnchantViewHolder holder = null;

        public EnchantItem getEnchantItem(int index) {
            return panel.enchantItems.size() == 0 ? null : panel.enchantItems.get(index);
        }

        /**
         * The lower bound is 10 when levelMax is 100 (max mode) and 1 otherwise. Minus is greyed
         * at the lower bound, and plus is greyed at the maximum or when the maximum equals the
         * lower bound. For example, an item whose level is 1 has both buttons greyed in normal
         * mode.
         */
        public void updateButtons(Button plusBtn, Button minusBtn, Short level, Short levelMax) {
            short minLevel = 1;
            if (levelMax == 100) {
                minLevel = 10;
            }
            minusBtn.setBackgroundResource(R.drawable.float_minus);
            plusBtn.setBackgroundResource(R.drawable.float_plus);
            if (level == minLevel)
                minusBtn.setBackgroundResource(R.drawable.float_minus_grey);
            if (levelMax == level || levelMax == minLevel)
                plusBtn.setBackgroundResource(R.drawable.float_plus_grey);
        }

        /**
         * Steps a level from its stored value, or from the maximum if none is stored. In max mode
         * the step is multiplied by 10 and the range is 10 to 100. For example, in max mode 100
         * minus one gives 90, while 100 plus one gives 110, which is out of range, so a toast is
         * shown and the map is left unchanged.
         */
        public void changeLevel(EnchantItem item, short value) {
            short levelMax = item.level;
            short minLevel = 1;
            short level = 0;
            Short tmp = levelMap.get(item.id);
            if (maxLevelMode) {
                tmp = maxLevelMap.get(item.id);
                value *= 10;
                levelMax = 100;
                minLevel = 10;
            }
            if (tmp == null)
                tmp = levelMax;
            level = (short) (tmp + value);
            if (level >= minLevel && level <= levelMax) {
                if (maxLevelMode)
                    maxLevelMap.put(item.id, level);
                else
                    levelMap.put(item.id, level);
                notifyDataSetChanged();
            } else {
                ToastUtil.showText(context, "不能大于" + levelMax + "和小于" + minLevel + "级");
            }
        }

        @Override
        public int getCount() {
            return panel.enchantItems == null ? 0 : panel.enchantItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getEnchantItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View v, ViewGroup vGroup) {
            if (v == null) {
                holder = new EnchantViewHolder();
                v = LayoutInflater.from(panel.context).inflate(R.layout.float_enchant_listview_item, null);
                holder.bgView = v.findViewById(R.id.bg);
                holder.checkBox = v.findViewById(R.id.item_checkbox);
                holder.titleTxt = v.findViewById(R.id.title);
                holder.countTxt = v.findViewById(R.id.count);
                holder.plusBtn = v.findViewById(R.id.plus_btn);
                holder.minusBtn = v.findViewById(R.id.minus_btn);
                v.setTag(holder);
            } else {
                holder = (EnchantViewHolder) v.getTag();
            }
            Short index = (short) i;
            try {
                final EnchantItem item = getEnchantItem(index);
                if (item != null) {
                    // The tick box's id is set to the enchant id, so its change listener can
                    // recover the enchant id from getId.
                    holder.checkBox.setId(item.id);
                    holder.titleTxt.setText(item.chName);
                    Short level = item.level;
                    Short levelMax = item.level;

                    // Missing levels default to 100 in max mode and to the item's level in normal
                    // mode. They are written back so storeEnchant finds a level for every ticked
                    // id.
                    if (maxLevelMode) {
                        level = maxLevelMap.get(item.id);
                        if (level == null) {
                            level = 100;
                            maxLevelMap.put(item.id, level);
                        }
                        levelMax = 100;
                    } else {
                        level = levelMap.get(item.id);
                        if (level == null) {
                            level = item.level;
                            levelMap.put(item.id, level);
                        }
                    }

                    if (level != null) {
                        holder.countTxt.setText(level.toString());
                        updateButtons(holder.plusBtn, holder.minusBtn, level, levelMax);
                    }
                    // The id was set at the top of this method, so if a recycled listener fires
                    // here it applies the same state that checkedIds already holds.
                    if (checkedIds.contains(item.id)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    // Tapping the row background clicks its first child, which is cast to a
                    // CheckBox, so the whole row toggles the tick.
                    holder.bgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox childAt = (CheckBox) ((ViewGroup) v).getChildAt(0);
                            if (childAt != null) {
                                childAt.performClick();
                            }
                        }
                    });

                    holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Short id = (short) buttonView.getId();
                            if (isChecked) {
                                checkedIds.add(id);
                            } else {
                                checkedIds.remove(id);
                            }
                        }
                    });

                    holder.plusBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            changeLevel(item, (short) 1);
                        }
                    });
                    holder.minusBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            changeLevel(item, (short) -1);
                        }
                    });
                }

            } catch (Exception e) {
                // A failure while filling a row is only logged, and the row is returned as it is.
                e.printStackTrace();
            }

            return v;
        }

        class EnchantViewHolder {
            CheckBox checkBox;

            View bgView;
            TextView titleTxt;
            TextView countTxt;
            Button plusBtn;
            Button minusBtn;
        }
    }


    /**
     * Switches between the edit view and the creature list view. Exactly one of the two is
     * visible.
     */
    public void showChangePanel(boolean show) {
        if (show) {
            animalChangeView.setVisibility(View.VISIBLE);
            animalLayout.setVisibility(View.GONE);
        } else {
            animalChangeView.setVisibility(View.GONE);
            animalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Packs the spawn arguments as [float[] {x, y, z}, null, name, int[] {type id, health,
     * powered, wither, tamed}]. The position comes from getPlayerLoc with indexes 0, 1 and 2, and
     * the toggles are 1 when checked and 0 otherwise.
     */
    public Object[] buildSpawnArgs(String aName, int bloodVal) {
        float mainPlayerX = runtime.getPlayerLoc(0);
        float mainPlayerY = runtime.getPlayerLoc(1);
        float mainPlayerZ = runtime.getPlayerLoc(2);
        float[] playerXYLocation = new float[]{mainPlayerX, mainPlayerY, mainPlayerZ};
        int animalId = animalData.getAnimalType().getId();
        int powered = poweredToggle.isChecked() ? 1 : 0;
        int wither = witherToggle.isChecked() ? 1 : 0;
        int tamed = tamedToggle.isChecked() ? 1 : 0;
        return new Object[]{playerXYLocation, null, aName, new int[]{animalId, bloodVal, powered, wither, tamed}};
    }

    /**
     * Reads health and count, builds the weapon and armor arrays from selectedEnchants, hides the
     * edit view and starts the spawn. Blank health gives 0. Text that does not parse as an int,
     * such as digits past the int range, shows a toast and uses MAX_HEALTH instead.
     */
    public void save() {
        int bloodVal = 0;
        String blood = healthEdit.getText().toString();
        try {
            bloodVal = !StringUtil.isBlank(blood) ? Integer.valueOf(blood) : 0;
        } catch (Exception e) {
            ToastUtil.show(context.getApplicationContext(), R.string.mcfloat_animal_health_max);
            bloodVal = MAX_HEALTH;
        }

        int count = 1;
        String countStr = countTxt.getText().toString();
        // The count comes from the label that onProgressChanged keeps up to date, and a blank
        // label counts as 1.
        count = !StringUtil.isBlank(countStr) ? Integer.valueOf(countStr) : 1;

        // When nothing is selected, armorEnchants and weaponEnchant are left as they were, and
        // only bindAnimal sets them back to null.
        int mapSize = selectedEnchants.size();
        if (mapSize > 0) {
            if (selectedEnchants.containsKey(SLOT_EQUIP)) {
                mapSize--;
                // The weapon array is {item id, 1, 0}, and the weapon is taken out of the count so
                // that mapSize counts armor slots only.
                weaponEnchant = new int[3];
                weaponEnchant[0] = Integer.valueOf(selectedEnchants.get(SLOT_EQUIP).split(":")[0]);
                weaponEnchant[1] = 1;
                weaponEnchant[2] = 0;
            }

            if (mapSize > 0) {
                // Each armor slot gets a pair (slot index, item id), in head, body, leg, shoes
                // order. For example, with head and shoes chosen, mapSize is 2 and the array is
                // [0, headId, 3, shoesId].
                armorEnchants = new int[mapSize * 2];

                int size = 0;
                if (selectedEnchants.containsKey(SLOT_HEAD)) {
                    armorEnchants[size] = 0;
                    String data = selectedEnchants.get(SLOT_HEAD);
                    armorEnchants[size + 1] = Integer.valueOf(data.split(":")[0]);
                    size += 2;
                }
                if (selectedEnchants.containsKey(SLOT_BODY)) {
                    armorEnchants[size] = 1;
                    String data = selectedEnchants.get(SLOT_BODY);
                    armorEnchants[size + 1] = Integer.valueOf(data.split(":")[0]);
                    size += 2;
                }
                if (selectedEnchants.containsKey(SLOT_LEG)) {
                    armorEnchants[size] = 2;
                    String data = selectedEnchants.get(SLOT_LEG);
                    armorEnchants[size + 1] = Integer.valueOf(data.split(":")[0]);
                    size += 2;
                }
                if (selectedEnchants.containsKey(SLOT_SHOES)) {
                    armorEnchants[size] = 3;
                    String data = selectedEnchants.get(SLOT_SHOES);
                    armorEnchants[size + 1] = Integer.valueOf(data.split(":")[0]);
                }
            }
        }
        showChangePanel(false);
        spawnAnimal(count, bloodVal);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A progress of 0 is shown as 1, so at least one creature is spawned.
        countTxt.setText(String.valueOf(progress == 0 ? 1 : progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Shows the normal tab's scroll view and underline, or the other tab's. The inactive underline
     * stays INVISIBLE so the tab layout does not move.
     */
    public void switchTab(boolean isNormal) {
        if (isNormal) {
            normalLine.setVisibility(View.VISIBLE);
            superLine.setVisibility(View.INVISIBLE);
            normalScroll.setVisibility(View.VISIBLE);
            superScroll.setVisibility(View.GONE);
        } else {
            normalLine.setVisibility(View.INVISIBLE);
            superLine.setVisibility(View.VISIBLE);
            normalScroll.setVisibility(View.GONE);
            superScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears every slot selection, stored enchantment, remembered mode and ticked id, and puts
     * back the default slot images and grey enchant buttons. levelMap is not cleared here, because
     * applyEnchant and the list popup's dismiss listener clear it.
     */
    public void resetSlots() {
        enchantData[0] = null;
        enchantData[1] = null;
        enchantData[2] = null;
        enchantData[3] = null;
        equipEnchants = null;
        selectedEnchants.clear();
        checkedIds.clear();
        enchantEnabled.clear();
        maxLevelMap.clear();

        headImg.setImageResource(R.drawable.mcfloat_tou);
        bodyImg.setImageResource(R.drawable.mcfloat_xiong);
        legImg.setImageResource(R.drawable.mcfloat_tui);
        shoesImg.setImageResource(R.drawable.mcfloat_xie);
        equipImg.setImageResource(R.drawable.mcfloat_jian);

        headEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
        bodyEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
        legEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
        shoesEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
        equipEnchantBtn.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
        headEnchantTxt.setVisibility(View.GONE);
        bodyEnchantTxt.setVisibility(View.GONE);
        legEnchantTxt.setVisibility(View.GONE);
        shoesEnchantTxt.setVisibility(View.GONE);
        equipEnchantTxt.setVisibility(View.GONE);

    }

    /**
     * Loads a creature into the panel. It resets the name, color, health, toggles and count, and
     * hides every optional row. It then shows the equipment rows for zombie types and skeletons,
     * the wither row for skeletons, the tamed row for wolves and ocelots, and the powered row for
     * creepers.
     */
    public void bindAnimal(AnimalDataItem item) {
        animalData = item;
        nameEdit.setText(item.getName());
        nameEdit.setTextColor(Color.WHITE);
        healthEdit.setText("");
        colorBtn.setText(noneText);
        namePrefix = "";
        armorEnchants = null;
        weaponEnchant = null;
        switchTab(true);
        poweredToggle.setChecked(false);
        witherToggle.setChecked(false);
        tamedToggle.setChecked(false);
        poweredLayout.setVisibility(View.GONE);
        witherLayout.setVisibility(View.GONE);
        tamedLayout.setVisibility(View.GONE);

        topLayout.setVisibility(View.GONE);
        weaponsLayout.setVisibility(View.GONE);
        equipLayout.setVisibility(View.GONE);

        // The seek bar starts at 1, so one creature is spawned unless the user changes it.
        countSeekBar.setProgress(1);
        colorBtn.setBackgroundResource(R.drawable.white_circular_button);
        int animalId = item.getAnimalType().getId();
        //僵尸族
        if (animalId == EntityType.ZOMBIE.getId()
                || animalId == EntityType.ZOMBIE_VILLAGER.getId()
                || animalId == EntityType.PIG_ZOMBIE.getId()) {
            topLayout.setVisibility(View.VISIBLE);
            weaponsLayout.setVisibility(View.VISIBLE);
            equipLayout.setVisibility(View.VISIBLE);
            //骷髅族
        } else if (animalId == EntityType.SKELETON.getId()) {
            topLayout.setVisibility(View.VISIBLE);
            weaponsLayout.setVisibility(View.VISIBLE);
            equipLayout.setVisibility(View.VISIBLE);
            witherLayout.setVisibility(View.VISIBLE);

            //狼族
        } else if (animalId == EntityType.WOLF.getId() || animalId == EntityType.OCELOT.getId()) {
            tamedLayout.setVisibility(View.VISIBLE);
            //爬行者
        } else if (animalId == EntityType.CREEPER.getId()) {
            poweredLayout.setVisibility(View.VISIBLE);
        }

        // The item XML is read only on the first bind, because the map is never cleared
        // afterwards.
        if (itemsByGroup.size() == 0) {
            loadEquipXml();
        }
        resetSlots();
    }

    /**
     * Reads the equipment XML with a pull parser. An "items" start tag opens a group keyed by its
     * "key" attribute, and each "item" start tag adds an entry built from its "dec", "name" and
     * "hex" attributes. An "items" end tag copies the group into itemsByGroup under its integer
     * key. For example, a group with key 0 holding two items maps 0 to two entries.
     */
    public void loadEquipXml() {
        try {
            XmlPullParser xmlResourceParser = context.getResources().getXml(R.xml.item_animal_equip);
            List<ItemEntry> currentGroup = null;
            String currentKey = null;
            do {
                int eventType = xmlResourceParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return;
                }
                String tagName = xmlResourceParser.getName();
                // Every event except an "items" end tag goes into this branch, and only start tags
                // are acted on.
                if (xmlResourceParser.getEventType() != XmlPullParser.END_TAG || tagName == null || !tagName.equals("items")) {
                    if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                        if (tagName != null && tagName.equals("items")) {
                            currentKey = xmlResourceParser.getAttributeValue(null, "key");
                            currentGroup = new ArrayList<ItemEntry>();
                        } else if (tagName != null && tagName.equals("item")) {
                            int attriCount = xmlResourceParser.getAttributeCount();
                            ItemEntry entry = new ItemEntry();
                            for (int i = 0; i < attriCount; i++) {
                                String attriName = xmlResourceParser.getAttributeName(i);
                                String attriValue = xmlResourceParser.getAttributeValue(i);
                                if (attriName == null) {
                                    continue;
                                }
                                if (attriName.equals("dec")) {
                                    entry.decimalId = Short.parseShort(attriValue);
                                } else if (attriName.equals("name")) {
                                    entry.name = attriValue;
                                } else if (attriName.equals("hex")) {
                                    entry.hexId = Short.parseShort(attriValue);
                                }
                            }

                            // An "item" that appears outside an open group is dropped.
                            if (currentGroup != null) {
                                currentGroup.add(entry);
                            }
                        }
                    }
                } else if (tagName != null) {
                    if (currentKey != null && currentGroup != null) {
                        List<ItemEntry> items = new ArrayList<ItemEntry>();
                        items.addAll(currentGroup);
                        // The key must parse as an integer. If it does not, the exception ends the
                        // load, and groups stored before it are kept.
                        itemsByGroup.put(Integer.valueOf(currentKey), items);
                        currentGroup.clear();
                        // a finished group starts over with no key and no list
                        currentKey = null;
                        currentGroup = null;
                    }
                }
            } while (true);
        } catch (Exception ex) {
            // Any parse failure is logged and stops the load, and itemsByGroup keeps whatever
            // groups were complete.
            ex.printStackTrace();
        }
    }

    /**
     * Loads all enchantment data through DtEnchant on the engine executor and then clears
     * levelMap, so applyEnchant can look enchantments up later.
     */
    public void loadEnchantData() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
                DtEnchant.loadAll(context);
                levelMap.clear();
            }
        });
    }

    /**
     * Called when the grid popup is dismissed. It removes the highlight that showGridPopup puts on
     * the tapped slot.
     */
    public void resetSlotBackgrounds() {
        headImg.setBackgroundResource(R.drawable.float_menu);
        bodyImg.setBackgroundResource(R.drawable.float_menu);
        legImg.setBackgroundResource(R.drawable.float_menu);
        shoesImg.setBackgroundResource(R.drawable.float_menu);
        equipImg.setBackgroundResource(R.drawable.float_menu);
    }

}

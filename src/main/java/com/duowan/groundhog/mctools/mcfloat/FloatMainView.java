/*
 * Runs the in-game floating overlay: a full-screen window added through WindowManager whose
 * right-hand radio group switches among player, goods, enchant, screenshot and friend panels. The
 * goods panel is a ViewPager of grid pages built in a fixed order (a plugin page unless V1, then
 * the user bag, the collects and one page per material type), addressed by the 1-based page number
 * held in the static currentPage. Grid taps toggle entries in selection containers inherited from
 * BagState. The add, collect, remove and delete buttons then push those picks to LauncherRuntime
 * or CollectDatabase and refresh the adapters through refreshPage. init() builds the panels that
 * show() and refreshPage read, and the launcher callbacks reset game toggles and picks when maps
 * load or are freed.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.PagerSlidingTabStrip;
import com.selbezo.core.crash.CrashHandler;
import com.selbezo.model.persistence.ItemCollect;
import com.selbezo.persistence.CollectDatabase;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialType;
import com.selbezo.pesdk.launcher.LauncherEventListener;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtEnchant;
import com.selbezo.pesdk.mcfloat.func.DtPlugin;
import com.selbezo.pesdk.mcfloat.model.PluginItem;
import com.selbezo.pesdk.util.LauncherMcVersion;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FloatMainView extends BagState implements FloatActions.ModeCallback,
        LauncherEventListener {
    /**
     * Static, so it outlives any one instance. It is -1 until the goods tab is first checked,
     * which sets it to 1. addItems and removeItems do nothing while it is -1, and the value 2
     * sends refreshPage to the biology adapter.
     */
    private static int currentLayout = -1;
    /**
     * Guards the WindowManager calls so the root view is added and removed at most once per show
     * and hide cycle.
     */
    private boolean showing = false;
    /**
     * True only after a search found results. closeSearch then clears picks and refreshes every
     * page; openSearch resets it.
     */
    private boolean searchActive = false;
    private LinearLayout searchLayout;
    private String searchText;
    /**
     * Shows one right-hand panel per checked radio button by first hiding all five. Every branch
     * but friend ends with a statistics event. The friend branch refreshes its list and returns
     * before that, and unknown ids return without one.
     */
    RadioGroup.OnCheckedChangeListener rightCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String eventKey;
            switch (checkedId) {
                case R.id.rb_player:
                    hideRightPanels();
                    playerPanel.setVisibility(View.VISIBLE);
                    eventKey = "mcfloat_player";
                    break;
                case R.id.rb_thing:
                    // Layout 1 enables addItems. Entering goods always clears material and collect
                    // picks. It also moves to the bag page, reloading the bag from the runtime,
                    // unless that page is already current.
                    currentLayout = 1;
                    hideRightPanels();
                    goodsPanel.setVisibility(View.VISIBLE);
                    clearSelection();
                    if (currentPage != bagPage) {
                        currentPage = bagPage;
                        loadUserBag();
                        // Pager positions are 0-based while page numbers are 1-based, hence
                        // bagPage - 1.
                        pager.setCurrentItem(bagPage - 1);
                    }
                    // isSingle is false, so every page adapter is notified and the page number
                    // passed is ignored.
                    refreshPage(false, extraPages + 1);
                    eventKey = "mcfloat_goods";
                    break;
                case R.id.rb_enchant:
                    hideRightPanels();
                    enchantPanel.setVisibility(View.VISIBLE);
                    eventKey = "mcfloat_enchant";
                    break;
                case R.id.rb_screen:
                    hideRightPanels();
                    screenPanel.setVisibility(View.VISIBLE);
                    eventKey = "mcfloat_screenshots";
                    break;
                case R.id.rb_friend:
                    hideRightPanels();
                    friendPanel.setVisibility(View.VISIBLE);
                    friendView.refreshList();
                    return;
                default:
                    return;
            }
            StatisticsUtil.onEvent((Context) activity, eventKey, (String) null);
        }
    };
    private Activity activity = null;
    private WindowManager windowManager = null;
    private View rootView = null;
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Routes every button in the goods panel. bio_add_btn and goods_add_btn both call addItems,
     * which picks its path from currentLayout.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bio_add_btn:
                case R.id.goods_add_btn:
                    addItems();
                    break;
                case R.id.bio_del_btn:
                    removeItems();
                    break;
                case R.id.sel_bagall_btn:
                    selectAllBag();
                    break;
                case R.id.del_bagitem_btn:
                    deleteSelected();
                    break;
                case R.id.goods_collect_btn:
                    collectItems();
                    break;
                case R.id.search_switch_item:
                    openSearch();
                    break;
                case R.id.item_search_layout:
                    // Tapping the search bar runs the same search as the keyboard's search action.
                    searchText = searchEdit.getText().toString();
                    if (searchText != null) {
                        search(searchText);
                    }
                    break;
                case R.id.search_cancel_btn:
                    // searching is cleared before closeSearch so grid taps go back to the page's
                    // own material list.
                    searching = false;
                    closeSearch();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Number of non-material pages ahead of the material type pages: 2 on V1 (bag, collect) and 3
     * otherwise (plugin, bag, collect). getPageTitle subtracts it to find a page's type key.
     */
    private int extraPages = 2;
    private RelativeLayout goodsPanel, playerPanel, screenPanel, enchantPanel;
    private LinearLayout friendPanel;
    private RadioGroup rightGroup;
    private FloatJumpButton loadingView = null;
    private ItemEditPanel goodsView;
    private EnchantPanel enchantView;
    private FloatPanelController playerView;
    private ScreenShortView screenRecordView;
    private FriendListPanel friendView;
    /**
     * 1-based number of the page shown in the goods pager. It is -1 until setupGoodsPage sets it
     * to 1, and is static, so all instances share it.
     */
    public static int currentPage = -1;

    /**
     * Crash log file that onLoadMap appends to when a map load fails.
     */
    private String logFileName = "startGame.txt";
    /**
     * addTab fills pageViews and pageAdapters in step, so index page - 1 in either list belongs to
     * the same page.
     */
    private List<View> pageViews;
    private List<FloatGridAdapter> pageAdapters;
    private FloatGridAdapter biologyAdapter;
    private PagerSlidingTabStrip tabStrip;
    private DisplayMetrics metrics;
    private ViewPager pager;
    private RelativeLayout goodsAddLayout;
    private LinearLayout goodsSearchLayout;
    private SeekBar seekBar;
    private TextView countText;
    private int addCount;
    private Button collectButton;
    private Button addButton;
    private Button delButton;
    private Button selectAllButton;
    private LinearLayout bagLayout;
    private LinearLayout itemLayout;
    private BagItemComposedTableView composedTable;
    /**
     * Maps seek bar progress to an item count through stepFor. The main bar sets addCount and the
     * biology bar sets bioCount.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            int id = bar.getId();
            if (id == R.id.seek_bar) {
                // the collect page only allows adding one item when nothing is collected
                if (currentPage == collectPage
                        && (collectList == null || collectList.size() == 0)) {
                    // Resetting the progress to 1 pins the bar, so the count cannot grow while
                    // there is nothing to add.
                    addCount = 1;
                    countText.setText(String.valueOf(addCount));
                    seekBar.setProgress(1);
                    return;
                }
                // For example, progress 10 gives 3 and progress 55 gives 32.
                addCount = stepFor(progress);
                countText.setText(String.valueOf(addCount));
            } else if (id == R.id.bio_seek_bar) {
                bioCount = stepFor(progress);
                bioCountText.setText(String.valueOf(bioCount));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };
    private LinearLayout bottomLayout;
    private ImageButton searchSwitch;
    private EditText searchEdit;
    /**
     * Back on the focused root view closes the overlay after 200 ms and notifies the external
     * listener with the root view. Returning true keeps the key from going further.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                        externalClickListener.onClick(rootView);
                    }
                }, 200L);
                return true;
            }
            return false;
        }
    };
    /**
     * Only touches that no child consumes reach the root view, so tapping empty overlay space
     * hides the window and notifies the external listener. Returning true only for ACTION_DOWN
     * claims the gesture, so its later events also arrive here.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.equals(rootView)) {
                Log.d("mydebug", "view.getId():" + v.getId());
                if (v.getId() != R.id.mybag_bottom_layout) {
                    hide();
                    externalClickListener.onClick(rootView);
                }
            }
            return event.getAction() == MotionEvent.ACTION_DOWN;
        }
    };
    /**
     * Opened in setupGoodsPage only when no collect list is loaded yet; collectItems reads and
     * writes collects through it.
     */
    private CollectDatabase persistence;
    private View.OnClickListener externalClickListener = null;
    private LauncherRuntime launcherRuntime = null;
    /**
     * Number of grid pages, extraPages plus the material type count. It stays 0 until
     * setupGoodsPage builds the tabs.
     */
    private int pageCount;
    private TextView searchCancelText;
    private Class<R.drawable> drawableClass = R.drawable.class;
    /**
     * Biology entries indexed by grid position, replaced from FloatGridAdapter.loadAnimalItems
     * during initViews.
     */
    private List<AnimalDataItem> animalItems = new ArrayList<AnimalDataItem>();

    /**
     * Builds the root view and window parameters but shows nothing. The panels are found only in
     * init(), and show() adds the window. The selection containers inherited from BagState are
     * created fresh here, and currentPage is reset because it is static.
     */
    public FloatMainView(Activity activity, View.OnClickListener onClickListener) {
        this.activity = activity;
        externalClickListener = onClickListener;
        this.windowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(this.activity).inflate(
                R.layout.mcfloat_main, null);
        rootView.setTag(Integer.valueOf(124));
        rootView.setOnKeyListener(keyListener);
        rootView.setOnTouchListener(touchListener);
        // Touch-mode focus lets the root view hold key focus, which the back-key listener needs.
        // The flags below leave FLAG_NOT_FOCUSABLE unset, so the window can take keys.
        rootView.setFocusableInTouchMode(true);
        // The default constructor gives a MATCH_PARENT application window; only gravity, pixel
        // format and flags are changed.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        animalSelection = new HashMap<Integer, AnimalDataItem>();
        materialSelection = new HashMap<Integer, Material>();
        searchResults = new ArrayList<Material>();
        pendingItems = new ArrayList<Material>();
        collectSelection = new HashMap<Integer, ItemCollect>();
        currentPage = -1;
        loadingView = new FloatJumpButton(activity);
        launcherRuntime = LauncherManager.getInstance().getLauncherRuntime();

    }

    /**
     * Needs metrics, which setupGoodsPage sets before calling this. Sizes are given in dp and sp
     * and converted to pixels: at density 2.0 the 54 dp underline becomes 108 px and the 4 dp
     * indicator 8 px. The fully transparent colour hides dividers and tab backgrounds.
     */
    private void styleTabs(PagerSlidingTabStrip tabStrip) {
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColor(Color.parseColor("#00000000"));
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 54, metrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, metrics));
        tabStrip.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 15, metrics));
        tabStrip.setIndicatorColor(Color.parseColor("#27a377"));
        tabStrip.setSelectedTextColor(Color.parseColor("#ffffff"));
        tabStrip.setTabBackground(Color.parseColor("#00000000"));
    }

    /**
     * Click handler that addTab attaches to each grid page. It toggles the tapped entry in the
     * selection container matching the page type, then refreshes the current page. selectItem
     * repeats the same rules for taps reported through onItemTap.
     */
    class GridItemClickListener implements AdapterView.OnItemClickListener {
        int tabIndex = 1;

        int tabType;
        List<Material> typeMaterials;
        List<Material> materials;

        public GridItemClickListener(int type) {
            this.tabType = type;
            // Types below 10 look up their material list once here. For the special types 100,
            // 12345 and 67890, typeMaterials stays null.
            if (tabType < 10) {
                typeMaterials = Material.materialTypeDataMaps.get(type);
            }

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            Material material;
            AnimalDataItem item;
            if (tabType == 0) {// 生物
                item = animalItems.get(position);
                if (item == null) {
                    return;
                }
                // Animals are keyed by type id, so tapping the same type twice removes it.
                int key = item.getAnimalType().getId();
                if (!animalSelection.containsKey(key)) {

                    animalSelection.put(key, item);
                } else {
                    animalSelection.remove(key);
                }
            } else if (tabType >= 10) {
                if (tabType == 100) {

                    // Bag picks are grid positions. The select-all button is live only while
                    // exactly one position is checked, since selectAllBag edits a single entry.
                    if (checkedIndexes.contains(position)) {
                        checkedIndexes.remove(position);
                    } else {
                        checkedIndexes.add(position);
                    }
                    if (checkedIndexes.size() == 1) {
                        selectAllButton.setOnClickListener(clickListener);
                        selectAllButton
                                .setBackgroundResource(R.color.much_green);
                    } else {
                        selectAllButton.setOnClickListener(null);
                        selectAllButton.setBackgroundResource(R.color.desc_grey);
                    }
                } else if (tabType == 12345) {
                    // Collect picks are keyed by collect id. A newly picked entry with ext1 data
                    // shows the enchant name that DtEnchant gives for it, when that name is not
                    // blank.
                    if (collectList != null) {
                        ItemCollect itemCollect = collectList.get(position);
                        if (!collectSelection.containsKey(itemCollect.getId())) {
                            collectSelection.put(itemCollect.getId(),
                                    itemCollect);
                            if (!StringUtil.isBlank(itemCollect.getExt1())) {
                                String levelStr = DtEnchant
                                        .getEnchantItemName(itemCollect
                                                .getExt1());
                                if (!StringUtil.isBlank(levelStr)) {
                                    ToastUtil.showToast(activity
                                            .getApplicationContext(), levelStr);
                                }
                            }

                        } else {
                            collectSelection.remove(itemCollect.getId());
                        }
                    }
                } else if (tabType == 67890) {
                    // Plugin picks are keyed by plugin id, so a second tap on the same plugin
                    // removes it.
                    PluginItem pluginItem = pluginList.get(position);
                    if (!pluginSelection.containsKey(pluginItem.id)) {
                        pluginSelection.put(pluginItem.id, pluginItem);
                    } else {
                        pluginSelection.remove(pluginItem.id);
                    }
                }

            } else {
                // While a search is active, every material page shows searchResults, so position
                // indexes that list instead of the page's own type list.
                if (!searching) {
                    materials = typeMaterials;
                } else {
                    materials = searchResults;
                }
                material = materials.get(position);
                if (material == null) {
                    return;
                }
                // Packs id and damage into one key: id 5 with damage 2 gives 5 * 65536 + 2 =
                // 327682. Items that differ only in damage therefore get separate entries, as long
                // as damage stays below 65536.
                int key = (material.getId() << 16) + material.getDamage();
                if (!materialSelection.containsKey(key)) {
                    materialSelection.put(key, material);
                } else {
                    materialSelection.remove(key);
                }
            }
            refreshPage(true, currentPage);
        }



    }

    // type 12345 is the collect page, 67890 the plugin page
    private void addTab(Integer type) {
        // Inflates one grid page and appends its view and adapter, so call order fixes page
        // numbers. Only the first collect and plugin pages keep their tip views. The plugin
        // adapter also gets pluginLoader so it can request icon loading.
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View pageView = layoutInflater.inflate(
                R.layout.float_right_gridview_normal, null);
        FloatGridAdapter adapter = null;
        GridView gridView = (GridView) pageView.findViewById(R.id.gridview);

        if (type == 12345) {

            if (emptyTipGoods == null) {
                emptyTipGoods = (TextView) pageView.findViewById(R.id.tip);
            }
        }
        if (type == 67890) {
            if (emptyTipPlugin == null) {
                emptyTipPlugin = (TextView) pageView.findViewById(R.id.tip);
            }
            adapter = new FloatGridAdapter(activity, type, pluginLoader, this);
        }
        if (adapter == null) {
            adapter = new FloatGridAdapter(activity, type, this);
        }
        gridView.setAdapter(adapter);
        AdapterView.OnItemClickListener onItemClickListener = new GridItemClickListener(type);
        gridView.setOnItemClickListener(onItemClickListener);

        pageAdapters.add(adapter);
        pageViews.add(pageView);
    }

    /**
     * Static and fixed at 1. On V1 no plugin page exists and page 1 is the bag, which is why
     * getPageTitle checks the version before using it.
     */
    public static int pluginPage = 1;

    /**
     * Turns seek bar progress into an item count. Below 32 it is progress / 3 with a floor of 1;
     * 32 to 48 gives 16, 49 to 61 gives 32, and 62 or more gives 64. Examples: 0 and 2 give 1, 31
     * gives 10, 40 gives 16, 70 gives 64.
     */
    private int stepFor(int type) {
        if (type == 0 || type < 32)
            return type / 3 == 0 ? 1 : type / 3;
        if (type <= 48)
            return 16;
        return type < 62 ? 32 : 64;
    }


    /**
     * Tip views from the collect and plugin pages, kept by addTab and shown or hidden by
     * updateTabButtons.
     */
    private TextView emptyTipGoods;
    private TextView emptyTipPlugin;

    /**
     * Greys the add and collect buttons and shows the page's tip when the current page is the
     * collect or plugin page and its list is empty. Every other page gets green buttons and both
     * tips hidden. Any exception is printed and swallowed, so a styling failure never reaches the
     * caller.
     */
    private void updateTabButtons() {
        try {
            if (currentPage == collectPage
                    && (collectList == null || collectList.size() == 0)) {
                if (emptyTipGoods != null) {
                    emptyTipGoods.setVisibility(View.VISIBLE);
                    emptyTipGoods.setText(activity
                            .getString(R.string.items_collect_tip));
                }
                addButton.setBackgroundColor(activity.getResources().getColor(
                        R.color.float_btn_grey));
                collectButton.setBackgroundColor(activity.getResources()
                        .getColor(R.color.float_btn_grey));
                addButton.setTextColor(activity.getResources().getColor(
                        R.color.white));
                collectButton.setTextColor(activity.getResources().getColor(
                        R.color.white));
            }else if (currentPage == pluginPage	&& (pluginList == null || pluginList.size() == 0)) {
                if (emptyTipPlugin != null) {
                    emptyTipPlugin.setVisibility(View.VISIBLE);
                    emptyTipPlugin.setText(activity
                            .getString(R.string.items_plugin_tip));
                }
                addButton.setBackgroundColor(activity.getResources().getColor(
                        R.color.float_btn_grey));
                collectButton.setBackgroundColor(activity.getResources()
                        .getColor(R.color.float_btn_grey));
                addButton.setTextColor(activity.getResources().getColor(
                        R.color.white));
                collectButton.setTextColor(activity.getResources().getColor(
                        R.color.white));

            } else {
                if (emptyTipPlugin != null) {
                    emptyTipPlugin.setVisibility(View.GONE);
                }
                if (emptyTipGoods != null) {
                    emptyTipGoods.setVisibility(View.GONE);
                }
                addButton.setBackgroundColor(activity.getResources().getColor(
                        R.color.float_btn_green));
                collectButton.setBackgroundColor(activity.getResources()
                        .getColor(R.color.float_btn_green));
                addButton.setTextColor(activity.getResources().getColor(
                        R.color.float_btn_txt));
                collectButton.setTextColor(activity.getResources().getColor(
                        R.color.float_btn_txt));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does double duty. On the collect page the button reads remove and deletes the picked
     * collects; on other pages it stores each picked material as a new collect.
     */
    private void collectItems() {
        if (currentPage == collectPage) {
            Set<Integer> removeCollects = collectSelection.keySet();
            if (removeCollects.size() > 0) {
                // The key set is a live view of collectSelection, so the selection is cleared only
                // after the database call has used it.
                persistence.removeCollects(removeCollects);
            }
            if (collectList != null) {
                collectList.clear();
                collectList = null;
            }
            // Reloading from the database, rather than editing the list in place, keeps the grid
            // in step with what was stored.
            collectList = persistence.loadCollects();
            refreshPage(true, currentPage);
            updateTabButtons();
            collectSelection.clear();
            return;
        }
        // With no material picked nothing happens, not even a toast.
        if (materialSelection.size() > 0) {
            Boolean isNew = false;
            // isNew records that the list started empty. In that case the pager jumps to the
            // collect page instead of only refreshing the current one.
            if (collectList == null || collectList.size() == 0) {
                isNew = true;
                collectList = new ArrayList<ItemCollect>();
            }
            Iterator<Map.Entry<Integer, Material>> it = materialSelection
                    .entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Material> entry = it.next();
                Material material = entry.getValue();
                ItemCollect itemCollect = new ItemCollect();
                itemCollect.setCreateTime(System.currentTimeMillis());
                itemCollect.setItemId(material.getId());
                itemCollect.setDamage(material.getDamage());
                itemCollect.setName(material.getName());
                // Whether an entry counts as already collected depends on ItemCollect's equals.
                // Such entries get a toast and are not stored again.
                if (!collectList.contains(itemCollect)) {
                    persistence.addCollect(itemCollect);
                    collectList.add(itemCollect);
                } else {
                    ToastUtil.showMessage(
                            activity,
                            material.getName()
                                    + activity.getResources().getString(
                                    R.string.has_collected));
                }
            }
            if (isNew) {
                // setCurrentItem takes a 0-based position, so collectPage - 1 opens the collect
                // page.
                pager.setCurrentItem(collectPage - 1);
            } else {
                refreshPage(true, currentPage);
            }
            materialSelection.clear();
            updateTabButtons();
            Toast.makeText(activity, R.string.collection_finish,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the current picks to the player through LauncherRuntime. The source is chosen by
     * currentLayout and, for goods, by currentPage: collects, plugins or plain materials. Goods
     * are added with addCount and animals with bioCount. Game mode 1 refuses the add, empties the
     * picks and refreshes the page.
     */
    private void addItems() {
        if (currentLayout == -1) {
            return;
        }
        if (currentLayout == 2) {
            // No return here. The emptied selection makes the next check return, and its toast is
            // skipped in mode 1.
            if (launcherRuntime.getGameMode() == 1) {// 创造模式
                Toast.makeText(activity,
                        R.string.create_model_not_add_biology_tip,
                        Toast.LENGTH_SHORT).show();
                animalSelection.clear();
                refreshPage(true, currentPage);
            }
            if (animalSelection == null || animalSelection.size() == 0) {
                if (launcherRuntime.getGameMode() != 1) {// 非创造模式
                    Toast.makeText(activity, R.string.select_biology_to_add,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (launcherRuntime.getGameMode() != 1) {// 非创造模式
                Toast.makeText(activity, R.string.wait_adding,
                        Toast.LENGTH_SHORT).show();
            }
            Iterator<Map.Entry<Integer, AnimalDataItem>> it = animalSelection
                    .entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, AnimalDataItem> entry = it.next();
                AnimalDataItem item = entry.getValue();

                // The first argument is 1 for animals and 0 for items in every call in this class.
                launcherRuntime.addItemInventory(1, item
                        .getAnimalType().getId(), bioCount, 0);
            }
            animalSelection.clear();
            refreshPage(true, currentPage);
            if (launcherRuntime.getGameMode() == 1) {
                return;
            }
            Toast.makeText(activity, R.string.add_finish, Toast.LENGTH_SHORT)
                    .show();
        } else if (currentLayout == 1) {
            if (launcherRuntime.getGameMode() == 1) {// 创造模式
                Toast.makeText(activity, R.string.mcfloat_cannt_add_goods,
                        Toast.LENGTH_SHORT).show();
                materialSelection.clear();
                collectSelection.clear();
                pluginSelection.clear();
                refreshPage(true, currentPage);
                return;
            }
            if (currentPage == collectPage) {// 收藏页
                // An empty collect list returns without a toast; updateTabButtons has already
                // greyed the buttons in that state.
                if (collectList == null || collectList.size() == 0) {
                    return;
                }
                if (collectSelection == null || collectSelection.size() == 0) {
                    Toast.makeText(activity, R.string.select_good_add,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (launcherRuntime.getGameMode() != 1) {// 非创造模式
                    Toast.makeText(activity, R.string.wait_adding,
                            Toast.LENGTH_SHORT).show();
                }
                Iterator<Map.Entry<Integer, ItemCollect>> it = collectSelection
                        .entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, ItemCollect> entry = it.next();
                    ItemCollect item = entry.getValue();
                    if (!StringUtil.isBlank(item.getExt1())) {
                        LauncherMcVersion mcv = McInstallInfoUtil.mcv;
                        // Adding enchanted items is refused on game version 0.12 betas 6 to 8. The
                        // return happens inside the loop, so entries handled earlier in it are
                        // already added and no selection is cleared.
                        if (mcv.getMajor() == 0 && mcv.getMinor() == 12
                                && mcv.getBeta() >= 6 && mcv.getBeta() <= 8) {
                            ToastUtil
                                    .showMessage(
                                            activity,
                                            activity.getResources()
                                                    .getString(
                                                            R.string.mcfloat_enchant_update_mc_version));
                            return;
                        }
                        // ext1 holds comma-separated integers, with spaces allowed: "1, 3" becomes
                        // {1, 3}. A piece that is not an integer throws NumberFormatException out
                        // of addItems.
                        String enchantStr[] = item.getExt1().split(",");
                        int[] enchantInt = new int[enchantStr.length];
                        for (int i = 0; i < enchantStr.length; i++) {
                            enchantInt[i] = Integer.parseInt(enchantStr[i]
                                    .trim());
                        }
                        launcherRuntime.addEnchantItemInventory(
                                item.getItemId(), 0, enchantInt, addCount);
                    } else {
                        launcherRuntime.addItemInventory(
                                0, item.getItemId(),
                                addCount, item.getDamage());
                    }
                }
            } else if (currentPage == pluginPage) {// 预设方块
                if (pluginSelection == null || pluginSelection.size() == 0) {
                    Toast.makeText(activity, R.string.select_good_add,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(activity, R.string.wait_adding,
                        Toast.LENGTH_SHORT).show();
                Iterator<Map.Entry<Integer, PluginItem>> it = pluginSelection
                        .entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, PluginItem> entry = it.next();
                    PluginItem item = entry.getValue();
                    launcherRuntime.addItemInventory(
                            0, item.id,
                            addCount, 0);
                }
            } else {
                if (materialSelection == null || materialSelection.size() == 0) {
                    if (launcherRuntime.getGameMode() != 1) {// 非创造模式
                        Toast.makeText(activity, R.string.select_good_add,
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (launcherRuntime.getGameMode() != 1) {// 非创造模式
                    Toast.makeText(activity, R.string.wait_adding,
                            Toast.LENGTH_SHORT).show();
                }
                Iterator<Map.Entry<Integer, Material>> it = materialSelection
                        .entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Material> entry = it.next();
                    Material item = entry.getValue();
                    Log.d("mydebug", "add_listerner add:" + item.getId()
                            + "  seek_num:" + addCount);

                    launcherRuntime.addItemInventory(
                            0, item.getId(),
                            addCount, item.getDamage());

                }

            }

            // All three goods selections are cleared, whichever page supplied the items.
            pluginSelection.clear();
            collectSelection.clear();
            materialSelection.clear();
            refreshPage(true, currentPage);
            if (launcherRuntime.getGameMode() == 1) {
                return;
            }
            Toast.makeText(activity, R.string.add_finish, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Only the biology layout (2) has a remove action: it removes every entity of each picked
     * animal type. In mode 1 the picks are cleared with a toast, and the emptied selection then
     * returns at the next check.
     */
    private void removeItems() {
        if (currentLayout == -1) {
            return;
        }
        if (currentLayout == 2) {
            if (launcherRuntime.getGameMode() == 1) {// 创造模式
                Toast.makeText(activity,
                        R.string.create_model_not_remove_biology_tip,
                        Toast.LENGTH_SHORT).show();
                animalSelection.clear();
                refreshPage(true, currentPage);
            }
            if (animalSelection == null || animalSelection.size() == 0) {
                if (launcherRuntime.getGameMode() != 1) {// 非创造模式
                    Toast.makeText(activity, R.string.select_biology_to_add,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Iterator<Map.Entry<Integer, AnimalDataItem>> it = animalSelection
                    .entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, AnimalDataItem> entry = it.next();
                AnimalDataItem item = entry.getValue();
                launcherRuntime.removeEntityTypeItems(item.getAnimalType()
                        .getId());
            }
            animalSelection.clear();
            refreshPage(true, currentPage);
        }

    }

    /**
     * Leaves animal, plugin and bag picks alone. It runs when the goods tab is entered, when a
     * search that found results is closed, and when a map is freed.
     */
    private void clearSelection() {
        materialSelection.clear();
        collectSelection.clear();
    }

    /**
     * Order matters here. The panels are looked up before the listener is attached and rb_player
     * is checked, because the listener hides all five panels; checking fires it and shows the
     * player panel. setupRightTabs and setupGoodsPage both rely on rightGroup and goodsPanel being
     * found first.
     */
    private void initViews() {
        if (rootView == null) {
            return;
        }
        playerPanel = (RelativeLayout) rootView.findViewById(R.id.right_player);
        goodsPanel = (RelativeLayout) rootView.findViewById(R.id.right_goods);
        screenPanel = (RelativeLayout) rootView
                .findViewById(R.id.right_screen);
        enchantPanel = (RelativeLayout) rootView
                .findViewById(R.id.right_enchant);
        friendPanel = (LinearLayout) rootView.findViewById(R.id.right_friend);
        rightGroup = (RadioGroup) rootView
                .findViewById(R.id.radiogroup_right);
        rightGroup.setOnCheckedChangeListener(rightCheckListener);
        rightGroup.check(R.id.rb_player);
        enchantView = new EnchantPanel(activity, enchantPanel, this,
                launcherRuntime);
        screenRecordView = new ScreenShortView(activity, screenPanel, this);
        playerView = new FloatPanelController(activity, playerPanel,
                loadingView);
        friendView = new FriendListPanel(activity, friendPanel, false,
                launcherRuntime);
        int sdkInt = Build.VERSION.SDK_INT;
        setupRightTabs();
        animalItems = FloatGridAdapter.loadAnimalItems(activity);
        setupGoodsPage();
        playerView.initViews();
        enchantView.bindViews();
        screenRecordView.bindViews();
        hideRightButtons();
    }

    /**
     * These radio buttons and their divider lines are hidden on every version, after the
     * version-specific tabs are set up.
     */
    private void hideRightButtons() {
        rootView.findViewById(R.id.rb_normal).setVisibility(View.GONE);
        rootView.findViewById(R.id.rb_portion).setVisibility(View.GONE);
        rootView.findViewById(R.id.rb_go).setVisibility(View.GONE);
        rootView.findViewById(R.id.rb_biological).setVisibility(View.GONE);
        rootView.findViewById(R.id.normal_line).setVisibility(View.GONE);
        rootView.findViewById(R.id.portion_line).setVisibility(View.GONE);
        rootView.findViewById(R.id.go_line).setVisibility(View.GONE);
        rootView.findViewById(R.id.biological_line).setVisibility(View.GONE);
    }

    /**
     * Shows extra right-hand tabs by game version, and the first matching check wins. V3 gets only
     * the enchant tab, and V4 adds the friend tab. V5, V6 and versions newer than 16 also build
     * the composed-table view used by onInput and onResumeView. Other versions keep the layout's
     * defaults. The V3 branch stops if the enchant button is missing; later branches just skip it.
     */
    private void setupRightTabs() {
        if (McInstallInfoUtil.isV3()) {
            RadioButton enchantRadio = (RadioButton) rightGroup
                    .findViewById(R.id.rb_enchant);
            if (enchantRadio == null) {
                return;
            }
            enchantRadio.setVisibility(View.VISIBLE);
            rightGroup.findViewById(R.id.enchant_line)
                    .setVisibility(View.VISIBLE);
        } else if (McInstallInfoUtil.isV4()) {
            RadioButton enchantRadio = (RadioButton) rightGroup
                    .findViewById(R.id.rb_enchant);
            if (enchantRadio != null) {
                enchantRadio.setVisibility(View.VISIBLE);
                rightGroup.findViewById(R.id.enchant_line).setVisibility(
                        View.VISIBLE);
            }
            rightGroup.findViewById(R.id.rb_friend).setVisibility(View.VISIBLE);
            rightGroup.findViewById(R.id.friend_line).setVisibility(
                    View.VISIBLE);
        } else if (McInstallInfoUtil.isV5()) {
            RadioButton enchantRadio = (RadioButton) rightGroup
                    .findViewById(R.id.rb_enchant);
            if (enchantRadio != null) {
                enchantRadio.setVisibility(View.VISIBLE);
                rightGroup.findViewById(R.id.enchant_line).setVisibility(
                        View.VISIBLE);
            }
            rightGroup.findViewById(R.id.rb_friend).setVisibility(View.VISIBLE);
            rightGroup.findViewById(R.id.friend_line).setVisibility(
                    View.VISIBLE);
            composedTable = new BagItemComposedTableView(activity, rootView, launcherRuntime);
        } else if (McInstallInfoUtil.isV6()) {
            RadioButton enchantRadio = (RadioButton) rightGroup
                    .findViewById(R.id.rb_enchant);
            if (enchantRadio != null) {
                enchantRadio.setVisibility(View.VISIBLE);
                rightGroup.findViewById(R.id.enchant_line).setVisibility(
                        View.VISIBLE);
            }
            rightGroup.findViewById(R.id.rb_friend).setVisibility(View.VISIBLE);
            rightGroup.findViewById(R.id.friend_line).setVisibility(
                    View.VISIBLE);
            composedTable = new BagItemComposedTableView(activity, rootView, launcherRuntime);
        } else if (McInstallInfoUtil.isNewerThan16()) {
            RadioButton enchantRadio = (RadioButton) rightGroup
                    .findViewById(R.id.rb_enchant);
            if (enchantRadio != null) {
                enchantRadio.setVisibility(View.VISIBLE);
                rightGroup.findViewById(R.id.enchant_line).setVisibility(
                        View.VISIBLE);
            }
            rightGroup.findViewById(R.id.rb_friend).setVisibility(View.VISIBLE);
            rightGroup.findViewById(R.id.friend_line).setVisibility(
                    View.VISIBLE);
            composedTable = new BagItemComposedTableView(activity, rootView, launcherRuntime);
        }

    }

    /**
     * Runs on every show, so each opening starts with no animal or material picks and no search
     * results. Collect and plugin picks are not touched here.
     */
    private void resetSelection() {
        animalSelection.clear();
        materialSelection.clear();
        searchResults.clear();
        searching = false;
    }

    /**
     * Builds the goods pager and wires the goods panel's bottom bar, search box and tab strip. The
     * collect list and database are created only if no list exists yet.
     */
    private void setupGoodsPage() {
        if (collectList == null) {
            persistence = new CollectDatabase(activity);
            collectList = persistence.loadCollects();
        }

        GameUtils.loadMaterialData(activity);
        boolean isV1 = McInstallInfoUtil.isV1();
        DtPlugin dtPlugin = launcherRuntime.getDtPlugin();
        if(!isV1 && dtPlugin.getPluginList()!=null){
        	pluginList = dtPlugin.getPluginList();
        }
        Map<Integer, MaterialType> materialTypeList = Material.materialTypeMaps;
        pageViews = new ArrayList<View>();
        pageAdapters = new ArrayList<FloatGridAdapter>();

        // With no material type map, no tab is added and pageCount stays 0, so refreshPage
        // notifies no adapter.
        if (materialTypeList != null) {
            // V1 has no plugin page, so bag and collect move to pages 1 and 2 and extraPages stays
            // 2. Otherwise the plugin tab is page 1 (pluginPage), bag is 2 and collect is 3.
            if (!isV1) {
                addTab(67890);
                extraPages = 3;
            } else {
                collectPage = 2;
                bagPage = 1;
            }
            addTab(100);
            addTab(12345);
            // Material pages are built for type keys 1 through the map size. With 10 types on a
            // non-V1 install, pageCount is 13 and type 1 lands on page 4.
            int pageHighestIndex = materialTypeList.size();
            pageCount = extraPages + pageHighestIndex;
            for (int i = 1; i <= pageHighestIndex; i++) {
                addTab(new Integer(i));
            }
        }

        // Page 1 counts as current until the first tab change reports otherwise.
        currentPage = 1;
        goodsView = new ItemEditPanel(goodsPanel, activity, launcherRuntime,
                switchHandler, this);
        goodsView.initViews();

        goodsAddLayout = (RelativeLayout) goodsPanel
                .findViewById(R.id.goods_add_layout);
        goodsSearchLayout = (LinearLayout) goodsPanel
                .findViewById(R.id.goods_search_layout);
        bagLayout = (LinearLayout) goodsPanel.findViewById(R.id.mybagly);
        itemLayout = (LinearLayout) goodsPanel.findViewById(R.id.itemly);
        bottomLayout = (LinearLayout) goodsPanel
                .findViewById(R.id.goods_bottom_layout);
        // Consuming every touch here stops taps on the bottom bar from falling through to the root
        // view's listener, which would close the overlay.
        bottomLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // addCount starts at 1, which matches stepFor(1), so the bar and the count label agree.
        addCount = 1;
        collectButton = (Button) goodsPanel.findViewById(R.id.goods_collect_btn);
        collectButton.setOnClickListener(clickListener);
        addButton = (Button) goodsPanel.findViewById(R.id.goods_add_btn);
        addButton.setOnClickListener(clickListener);
        delButton = (Button) goodsPanel.findViewById(R.id.del_bagitem_btn);
        delButton.setOnClickListener(clickListener);
        selectAllButton = (Button) goodsPanel.findViewById(R.id.sel_bagall_btn);
        selectAllButton.setOnClickListener(clickListener);
        seekBar = (SeekBar) goodsPanel.findViewById(R.id.seek_bar);
        seekBar.setProgress(addCount);
        countText = (TextView) goodsPanel.findViewById(R.id.count);
        countText.setText(String.valueOf(addCount));
        searchCancelText = (TextView) goodsPanel.findViewById(R.id.search_cancel_btn);
        searchCancelText.setOnClickListener(clickListener);
        searchSwitch = (ImageButton) goodsPanel.findViewById(R.id.search_switch_item);
        searchSwitch.setOnClickListener(clickListener);
        searchEdit = (EditText) goodsPanel.findViewById(R.id.float_search_etxt);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Any editor action, search or not, hands focus back to the root view so the back
                // key reaches its listener. Returning false lets the editor also handle the
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = searchEdit.getText().toString();
                    if (searchText != null) {
                        search(searchText);
                    }
                }
                rootView.requestFocus();
                return false;
            }

        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back in the search box only moves focus to the root view; returning false leaves
                // the key unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    rootView.requestFocus();
                }
                return false;
            }
        });
        searchLayout = (LinearLayout) goodsPanel
                .findViewById(R.id.item_search_layout);
        searchLayout.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        metrics = activity.getResources().getDisplayMetrics();
        pager = (ViewPager) goodsPanel.findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) goodsPanel.findViewById(R.id.tabs);
        // Keeps currentPage and the bottom bar in step with the selected tab. The collect page
        // gets the item bar with a remove label. The bag page gets the bag bar and reloads the bag
        // outside mode 1. Other pages get the collect label. Select-all shows on the bag page only
        // for V3, V4 and versions newer than 14.
        tabStrip.setOnTabPageChangeListener(new PagerSlidingTabStrip.OnTabPageChangeListener() {
            @Override
            public boolean onTabPageChanged(int position) {
                currentPage = position + 1;
                if (currentPage == collectPage) {
                    itemLayout.setVisibility(View.VISIBLE);
                    bagLayout.setVisibility(View.GONE);
                    collectButton.setText(activity.getResources().getString(
                            R.string.remove));
                    refreshPage(true, collectPage);
                } else if (currentPage == bagPage) {
                    // In mode 1 the bag is emptied rather than loaded, and no refresh is
                    // requested.
                    if (launcherRuntime.getGameMode() == 1) {
                        userBag.clear();
                    } else {
                        loadUserBag();
                        refreshPage(true, bagPage);
                    }
                    itemLayout.setVisibility(View.GONE);
                    bagLayout.setVisibility(View.VISIBLE);
                    if (McInstallInfoUtil.isV3() || McInstallInfoUtil.isV4()
                            || McInstallInfoUtil.isNewerThan14()) {
                        selectAllButton.setVisibility(View.VISIBLE);
                    } else {
                        selectAllButton.setVisibility(View.GONE);
                    }
                } else {
                    itemLayout.setVisibility(View.VISIBLE);
                    bagLayout.setVisibility(View.GONE);
                    String collectStr = activity.getResources().getString(
                            R.string.collect);
                    collectButton.setText(collectStr);
                }
                updateTabButtons();
                return true;
            }
        });

        // The tab strip reads titles and the count from the pager's adapter, so the adapter is set
        // first.
        pager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(pager);
        styleTabs(tabStrip);

    }

    /**
     * Count used for each animal added, set from the biology seek bar through stepFor.
     */
    private int bioCount;
    private TextView bioCountText;

    /**
     * Hides all five right-hand panels so that each radio branch can show just its own.
     */
    private void hideRightPanels() {
        goodsPanel.setVisibility(View.GONE);
        screenPanel.setVisibility(View.GONE);
        enchantPanel.setVisibility(View.GONE);
        playerPanel.setVisibility(View.GONE);
        friendPanel.setVisibility(View.GONE);
    }

    /**
     * Must run once before show(): it finds the panels and builds the pager that show() and
     * refreshPage use.
     */
    public void init() {
        initViews();
    }

    /**
     * 1-based numbers of the collect and bag pages on non-V1 installs; setupGoodsPage changes them
     * to 2 and 1 on V1.
     */
    public int collectPage = 3;
    public int bagPage = 2;

    /**
     * Set by selectItem for the latest tap and cleared at the start of the next one.
     */
    private List<Material> currentMaterials;
    private List<Material> materialList;
    private Material selectedMaterial;
    private AnimalDataItem selectedAnimal;
    private int selectedType;

    // type 0: biology, 100: user bag, 12345: collect, 67890: plugin, below 10: material types
    public void selectItem(int curLayout, View selectedView, int position) {
        // Applies the same toggle rules as GridItemClickListener, but with the page type passed in
        // from onItemTap. For material pages the type list is looked up on each tap.
        currentMaterials = null;
        materialList = null;
        selectedMaterial = null;
        selectedAnimal = null;
        selectedType = curLayout;
        Material material;
        AnimalDataItem item;

        if (selectedType == 0) {
            item = animalItems.get(position);
            if (item == null) {
                return;
            }
            int itemId = item.getAnimalType().getId();
            if (!animalSelection.containsKey(itemId)) {

                animalSelection.put(itemId, item);
            } else {
                animalSelection.remove(itemId);
            }
        } else if (selectedType >= 10) {
            if (selectedType == 100) {
                // Bag picks are positions. Exactly one check enables the select-all button, and
                // any other count disables it.
                if (checkedIndexes.contains(position)) {
                    checkedIndexes.remove(position);
                } else {
                    checkedIndexes.add(position);
                }
                if (checkedIndexes.size() == 1) {
                    selectAllButton.setOnClickListener(clickListener);
                    selectAllButton.setBackgroundResource(R.color.much_green);
                } else {
                    selectAllButton.setOnClickListener(null);
                    selectAllButton.setBackgroundResource(R.color.desc_grey);
                }
            } else if (selectedType == 12345) {// 收藏类型
                if (collectList != null) {
                    ItemCollect itemCollect = collectList.get(position);
                    if (!collectSelection.containsKey(itemCollect.getId())) {
                        collectSelection.put(itemCollect.getId(), itemCollect);
                        if (!StringUtil.isBlank(itemCollect.getExt1())) {
                            String levelStr = DtEnchant
                                    .getEnchantItemName(itemCollect.getExt1());
                            if (!StringUtil.isBlank(levelStr)) {
                                ToastUtil.showToast(activity
                                        .getApplicationContext(), levelStr);
                            }
                        }
                    } else {
                        collectSelection.remove(itemCollect.getId());
                    }
                }

            } else if (selectedType == 67890) {// 插件类型
                PluginItem pluginItem = pluginList.get(position);
                if (!pluginSelection.containsKey(pluginItem.id)) {
                    pluginSelection.put(pluginItem.id, pluginItem);
                } else {
                    pluginSelection.remove(pluginItem.id);
                }

            }
        }

        else {
            materialList = Material.materialTypeDataMaps.get(selectedType);
            if (!searching) {
                currentMaterials = materialList;
            } else {
                currentMaterials = searchResults;
            }
            material = currentMaterials.get(position);
            if (material == null) {
                return;
            }
            // Same id and damage packing as the grid listener: id 5 with damage 2 gives 327682.
            int key = (material.getId() << 16) + material.getDamage();
            if (!materialSelection.containsKey(key)) {
                materialSelection.put(key, material);
            } else {
                materialSelection.remove(key);
            }
        }
        refreshPage(true, currentPage);
    }

    public static boolean autoLoad = false;

    /**
     * Does nothing before the pager exists, that is while currentPage is -1. Otherwise it puts the
     * grids into search mode. Only on the goods layout does it gather every material whose name
     * contains the text, matched case-sensitively, across all types in map order.
     */
    void search(String search) {
        if (search == null) {
            return;
        }

        Log.d("mydebug", "doSearch:" + currentPage);
        Log.d("mydebug", "currentLayout:" + currentLayout);
        if (currentPage == -1) {
            return;
        }
        // searching is set and old results are cleared even when the layout is not goods.
        searching = true;
        searchResults.clear();
        if (currentLayout == 1) {
            Map<Integer, MaterialType> materialTypeList = Material.materialTypeMaps;
            if (materialTypeList != null) {
                Iterator<Integer> materialTypeIds = materialTypeList
                        .keySet().iterator();
                while (materialTypeIds.hasNext()) {
                    Integer typeId = materialTypeIds.next();
                    List<Material> myMaterialList = Material.materialTypeDataMaps
                            .get(typeId);
                    Iterator<Material> it = myMaterialList.iterator();
                    while (it.hasNext()) {
                        Material material = it.next();
                        String matarialName = material.getName();
                        if (matarialName != null) {
                            if (matarialName.contains(search)) {
                                searchResults.add(material);
                            }
                        }
                    }
                }

            }
            Log.d("mydebug", "mItemStackSearchList.size():" + searchResults.size());
            if (searchResults.size() > 0) {
                searchActive = true;
                // Position collectPage is the page after collect, the first material type page:
                // position 3, page 4, on a non-V1 install. That page's grid reads searchResults
                // while searching, so currentPage is set to match and only that page is refreshed.
                // With no match the pager stays put and searchActive stays false.
                pager.setCurrentItem(collectPage);
                currentPage = collectPage + 1;
                refreshPage(true, currentPage);
            }
        }

    }

    /**
     * Passes the recipe to the composed-table view only while that view exists and is hidden. It
     * is built only on V5, V6 and versions newer than 16.
     */
    @Override
    public void onInput(short id, short data, Integer birth, Integer amount) {
        super.onInput(id, data, birth, amount);
        if (composedTable != null && !composedTable.isVisible()) {
            composedTable.setRecipe(id, data, birth, amount);
        }
    }

    /**
     * n is a 1-based page number. With isSingle false, every adapter up to pageCount is notified
     * and n is only logged. With isSingle true only page n is notified: n = 3 notifies
     * pageAdapters index 2, and an n outside 1 to pageCount, such as -1, is ignored. Layout 2
     * notifies the biology adapter instead.
     */
    public void refreshPage(boolean isSingle, int n) {
        FloatGridAdapter adapter = null;
        if (currentLayout == 2) {
            adapter = biologyAdapter;
            adapter.notifyDataSetChanged();
        } else {
            if (!isSingle) {
                Log.d("mydebug", "allPage:" + n);
                for (int i = 1; i <= pageCount; i++) {
                    adapter = pageAdapters.get((i - 1));
                    adapter.notifyDataSetChanged();
                }
            } else {
                Log.d("mydebug", "singelPage:" + n);
                if (n >= 1 && n <= pageCount) {
                    adapter = pageAdapters.get((n - 1));
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Clears animal and material picks and the search on every call, and adds the window only if
     * it is not already showing. It refreshes all goods pages when the goods or biology layout was
     * in use, and reloads the friend list on V4 to V6 when that panel is open.
     */
    public void show() {
        resetSelection();
        if (!showing) {
            windowManager.addView(rootView, layoutParams);
            showing = true;
        }
        if (currentLayout == 1
                || currentLayout == 2) {
            // isSingle is false, so the 2 is ignored.
            refreshPage(false, 2);
        }

        if ((McInstallInfoUtil.isV4() || McInstallInfoUtil.isV5()
                || McInstallInfoUtil.isV6())
                && friendPanel.getVisibility() == View.VISIBLE) {
            friendView.refreshList();
        }
    }

    /**
     * BagState's handling runs first, then the tap is applied to the selection containers.
     */
    @Override
    public void onItemTap(int pageType, View view, int position) {
        super.onItemTap(pageType, view, position);
        selectItem(pageType, view, position);
    }

    /**
     * Calls after the first do nothing until show adds the window again. Unlike destroy, it leaves
     * the loading view alone.
     */
    public void hide() {
        if (!showing) {
            return;
        }

        windowManager.removeView(rootView);
        showing = false;
    }

    /**
     * Removes the window and hides the loading view if shown.
     */
    public void destroy() {
        if (showing) {
            windowManager.removeView(rootView);
            loadingView.hideIfShown();
            showing = false;
        }
    }

    /**
     * Opens the item editor on the single checked bag entry. An empty bag, or any other number of
     * checks, shows a toast instead.
     */
    void selectAllBag() {
        if (userBag.size() == 0) {
            Toast.makeText(activity, R.string.no_good, Toast.LENGTH_SHORT)
                    .show();
        } else if (checkedIndexes.size() == 1) {
            if (goodsView != null) {
                goodsView.setEditorVisible(true);
                goodsView.loadItem();
            }

        } else {
            Toast.makeText(activity, R.string.good_one, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Deletes the checked bag positions from a copy of the bag, then writes the copy back to
     * userBag and to LauncherRuntime.
     */
    void deleteSelected() {
        if (checkedIndexes.size() == 0) {
            Toast.makeText(activity, R.string.no_good, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        List list = new ArrayList();
        Log.d("mydebug", "before del:" + userBag.size());
        list.addAll(userBag);
        boolean hasDel = false;
        int index = 0;
        // index counts every visited entry, removed or not, so checked positions refer to the bag
        // before deletion: bag [A, B, C] with 0 and 2 checked leaves [B].
        for (Iterator iterator = list.iterator(); iterator
                .hasNext(); ) {
            iterator.next();
            if (checkedIndexes.contains(index)) {
                iterator.remove();
            }
            index++;
            // hasDel turns true as soon as any entry is visited, so the toast branch runs only
            // when the bag was empty.
            hasDel = true;
        }
        userBag.clear();
        userBag.addAll(list);
        // Checked positions and pending items refer to the old bag order, so both are cleared.
        pendingItems.clear();
        checkedIndexes.clear();
        Log.d("mydebug", "after del:" + userBag.size());
        if (hasDel) {
            launcherRuntime.refreshUserBag(userBag);
            refreshPage(true, currentPage);
        } else {
            Toast.makeText(activity, R.string.select_good_delete,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Swaps the add bar for the search bar with an empty box. The searching flag itself is left as
     * it was.
     */
    void openSearch() {
        searchResults.clear();
        searchActive = false;
        searchEdit.setText("");
        goodsAddLayout.setVisibility(View.GONE);
        goodsSearchLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Restores the add bar. Only a search that found results has changed the grids, so only then
     * are picks cleared and all pages refreshed.
     */
    void closeSearch() {
        goodsAddLayout.setVisibility(View.VISIBLE);
        goodsSearchLayout.setVisibility(View.GONE);
        if (searchActive) {
            clearSelection();
            refreshPage(false, currentPage);
        }

    }

    /**
     * Replaces the bag with the runtime's copy and drops the checks, which are positions in the
     * old list.
     */
    void loadUserBag() {
        userBag.clear();
        userBag.addAll(launcherRuntime.getUserBag());
        checkedIndexes.clear();
    }

    /**
     * A game mode change resets the player panel's toggles.
     */
    @Override
    public void onModeChanged() {
        playerView.resetToggles();
    }

    /**
     * After BagState's handling, hides the composed-table view if it was built and is showing.
     */
    @Override
    public void onResumeView() {
        super.onResumeView();
        if (composedTable != null && composedTable.isVisible()) {
            composedTable.hide();
        }
    }

    @Override
    public void onDestory() {

    }

    /**
     * Closes the overlay and notifies the external listener as the back key does, but without the
     * delay.
     */
    @Override
    public void onExit() {
        super.onExit();
        hide();
        externalClickListener.onClick(rootView);
    }

    /**
     * Stops a screen recording that may be running; the view is null until init.
     */
    @Override
    public void onStop() {
        if (screenRecordView != null) {
            screenRecordView.abortRecording();
        }

    }

    /**
     * Only screenshots whose url equals the fixed marker string here are shown; others, and null
     * bitmaps, are ignored.
     */
    @Override
    public void onScreenShotSucceed(Bitmap bitmap, String url) {
        if (bitmap != null && url != null
                && url.equals("duowan_mctools")) {

            screenRecordView.showScreenshot(bitmap);
        }

    }

    /**
     * Handed to ItemEditPanel, and any message it receives refreshes the bag page. Built with the
     * no-argument constructor, so its messages run on the thread that created this view.
     */
    Handler switchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshPage(true, bagPage);
        }

    };

    /**
     * Serves the prebuilt page views. instantiateItem attaches the view at a position and returns
     * it as the key, and destroyItem detaches it. Views are never rebuilt, so grids and adapters
     * survive paging.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The plugin title applies only when a plugin page exists; on V1, position 0 is the
            // bag page.
            if (!McInstallInfoUtil.isV1() && position + 1 == pluginPage) {
                return activity.getResources().getString(R.string.mcfloat_plugin);
            }
            int page = position + 1;
            if (page == collectPage) {
                return activity.getResources().getString(R.string.collect);
            }
            if (page == bagPage) {
                return activity.getResources().getString(R.string.my_bag);
            }
            // Other positions are material pages: on non-V1, position 3 gives type key 3 - 3 + 1 =
            // 1, matching addTab's first material type.
            return Material.materialTypeMaps.get(Integer.valueOf(position - extraPages + 1)).getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is only logged.
        Log.d("FloatMainRemoteView", "onActivityResult, requestCode:"
                + requestCode + ", resultCode:" + resultCode);
        // Request code 1000 starts recording and 10010 takes the screenshot; the result code and
        // intent are passed on.
        if (requestCode == 1000) {
            Log.d("FloatMainRemoteView",
                    "onActivityResult, mScreenRecordView.startRecording");
            screenRecordView.startRecording(resultCode, data);
        } else if (requestCode == 10010) {
            screenRecordView.handleScreenshotResult(resultCode, data);
        }

    }



    @Override
    public void onStartGame() {


    }
    @Override
    public void onCloseGame() {

    }





    /**
     * Given to the plugin page adapter in addTab. Invoking it shows a loading toast and starts
     * plugin icon loading, which reports back through pluginHandler.
     */
    Callback pluginLoader = new Callback() {
        @Override
        public void invoke(Object... objs) {
            ToastUtil.showToast(activity.getApplicationContext(),
                    R.string.toast_loading_js);
            launcherRuntime.getDtPlugin().loadPluginDrw(pluginHandler);
        }

    };
    /**
     * Any message marks plugin icons ready in the BagState flag and refreshes only the plugin
     * page.
     */
    Handler pluginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BagState.pluginIconsReady = true;
            refreshPage(true, pluginPage);

        }
    };

    /**
     * Each loaded map starts from fixed toggles: minimap, player invincibility and both sprint
     * modes are turned off, while enableDeathNoDrop, enableShowBlood and enablePotionAttack are
     * set true. The player panel then rereads them, and the bag copy is emptied. pathName is not
     * read. A failure is appended to the logFileName crash log and printed, not rethrown.
     */
    @Override
    public void onLoadMap(String pathName) {
        try {
            loadingView.hide();
            launcherRuntime.enableMiniMap(false);
            launcherRuntime.enablePlayerInvincible(false);
            launcherRuntime.enableSprintRunInternal(false);
            launcherRuntime.enableSprintRunDoubleClick(false);
            launcherRuntime.enableDeathNoDrop(true);
            launcherRuntime.enableShowBlood(true);
            launcherRuntime.enablePotionAttack(true);
            if (playerView != null) {
                playerView.refreshState();
            }

            userBag.clear();

        } catch (Exception e) {
            CrashHandler.getInstance().appendLogFile(
                    "加载地图异常:" + e.getMessage(), logFileName);
            e.printStackTrace();
        }
    }

    /**
     * Only LAN worlds get the same reset as a local map load.
     */
    @Override
    public void onLoadNetMap() {
        if (launcherRuntime.isLanWorld()) {
            onLoadMap(null);
        }
    }

    /**
     * When a map is freed, the loading view is hidden and enchant level mode and flying are reset.
     * Material and collect picks are dropped, and the screen and player panels turn off their fast
     * modes and location popup; those two calls are skipped while the views are null.
     */
    @Override
    public void onFreeMap(String mapName) {
        loadingView.hide();
        enchantView.resetLevelMode();
        launcherRuntime.enableCanFly(false);
        clearSelection();
        if (screenRecordView != null) {
            screenRecordView.disableFastModes();
        }
        if (playerView != null) {
            playerView.hideLocationPopup();
        }
    }

    @Override
    public void onNetConnect() {

    }

}

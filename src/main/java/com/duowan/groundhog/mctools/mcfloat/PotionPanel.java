/*
 * Builds and drives the floating panel's potion page. init calls DtPotion.loadDtPotionList, wires
 * the add and remove buttons, and builds the three pager pages through initPages. It then links
 * the tab strip and fills default items unless McInstallInfoUtil.isV1(). The add button reads the
 * checked rows of the current list tab. It either applies each effect to the player, or, in attack
 * mode, registers it as an attack potion and mirrors it in the grid adapter. The toggles and seek
 * bar on the grid page set the state that the add path and the runtime read. reset clears
 * selections and switches both toggles off.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.PagerSlidingTabStrip;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtPotion;
import com.selbezo.pesdk.mcfloat.model.PotionItem;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds three pages: two potion lists at indices 0 (gain) and 1 (negative), and the advanced grid
 * at index 2. currentTab indexes listPanels.
 */
public class PotionPanel {
    private Context context;

    private View rootView;

    // 分页控件
    private ViewPager pager = null;

    private PotionPagerAdapter pagerAdapter = null;

    // 分页列表
    private List<PotionListAdapter> listPanels = new ArrayList<PotionListAdapter>();

    private List<View> pageViews = new ArrayList<View>();

    /**
     * Set only by the tab listener, and only for positions below listPanels.size(), so after
     * initPages it is 0 or 1.
     */
    private Integer currentTab = 0;

    /**
     * Created in initPages, so it is null until then; the clear helpers check for that.
     */
    private PotionGridAdapter advanceAdapter;

    /**
     * When true, the add path reads maxLevelCounts, which populateDefaults sets to 100, instead of
     * levelCounts.
     */
    private boolean useLevel; // 是否使用最高等级
    private ToggleButton levelToggle;
    /**
     * Switches both the add path and the remove buttons between the player's own effects and the
     * runtime's attack potion lists.
     */
    private boolean attackEnabled = false; // 是否使用攻击情况药水效果
    private ToggleButton attackToggle;
    /**
     * Keeps the attack tip toast to the first time the toggle is switched on for this panel
     * instance.
     */
    private boolean attackTipShown = false;
    private DisplayMetrics displayMetrics;

    /**
     * Passed to every addPlayerEffect call; this class never changes it.
     */
    private boolean showParticles = true;

    /**
     * Fetched once when the panel is created and shared by every listener.
     */
    private LauncherRuntime launcherRuntime = LauncherManager.getInstance().getLauncherRuntime();

    public PotionPanel(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        // 获取屏幕密度
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    private void styleTabStrip(PagerSlidingTabStrip tabs) {

        tabs.setShouldExpand(true);
        tabs.setDividerColor(Color.parseColor("#00000000"));// 分隔线颜色
        // applyDimension returns a float that the cast truncates. At a density of 1.5, 54dp gives
        // 81px, the 4dp indicator gives 6px, and 15sp gives 22.5, so 22px.
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, displayMetrics));
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));// 指示器高度
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, displayMetrics));// 文字大小
        tabs.setIndicatorColor(Color.parseColor("#27a377"));
        tabs.setSelectedTextColor(Color.parseColor("#ffffff"));// 选择效果
        tabs.setTabBackground(Color.parseColor("#00000000"));// 背景颜色
    }

    /**
     * The grid lives on the third page. Before initPages has built it, this does nothing.
     */
    private void setAdvanceVisible(boolean show) {
        // Index 2 exists only after initPages has added the grid page as the last of three.
        if (pageViews.size() < 3) {
            return;
        }
        View view = pageViews.get(2);
        GridView gridView = (GridView) view.findViewById(R.id.item_gridview);
        gridView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void removeAllEffects() {
        // In attack mode only the attack potion list and the grid are cleared, not the player's
        // current effects.
        if (!attackEnabled) {
            // Outside attack mode, the effects already on the player are removed through the
            // runtime.
            launcherRuntime.removePlayerAllEffect();
        } else {
            clearAttackPotions();
        }
        Toast.makeText(context, "已解除所有药水效果", Toast.LENGTH_SHORT).show();
    }

    private void removeAllNegativeEffects() {
        if (!attackEnabled) {
            launcherRuntime.removePlayerAllNegativeEffect();
        } else {
            clearNegativeAttackPotions();
        }
        Toast.makeText(context, "已解除所有负面药水效果", Toast.LENGTH_SHORT).show();
    }

    private void clearAttackPotions() {
        // The runtime list, the grid's ids and the grid's visibility are all reset, so the grid
        // does not keep showing potions the runtime has dropped.
        launcherRuntime.clearAllAttackPotions();
        if (advanceAdapter != null) {
            advanceAdapter.clearAll();
            advanceAdapter.notifyDataSetChanged();
        }
        setAdvanceVisible(false);
    }

    private void clearNegativeAttackPotions() {
        launcherRuntime.clearAllAttackNegativePotions();
        if (advanceAdapter != null) {
            advanceAdapter.clearNegative();
            advanceAdapter.notifyDataSetChanged();
            // Gain entries may remain after the negative ones are cleared, so the grid stays
            // visible while any entry is left.
            setAdvanceVisible(advanceAdapter.getCount() > 0);
        }
    }

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Guards against clicks before initPages has built both list adapters.
            if (listPanels.size() < 2)
                return;

            // 获取请求Id
            Set<Integer> reqIds = listPanels.get(currentTab).checkedIds;
            if (reqIds.size() == 0) {
                Toast.makeText(context, R.string.mcfloat_potion_choose, Toast.LENGTH_SHORT).show();
                return;
            }
            List<PotionItem> potionList = null;

            int potionType = 0;
            if (currentTab == 0) {
                potionType = 1;
                potionList = DtPotion.gainList;
            } else if (currentTab == 1) {
                potionType = 2;
                potionList = DtPotion.negativeList;
            } else {
                // 高级设置
                return;
            }

            if (potionList != null && potionList.size() > 0) {
                if (!attackEnabled) {
                    // 非攻击情况
                    for (Integer reqId : reqIds) {
                        // This relies on the tab showing that same list, as populateDefaults sets
                        // it with setItems.
                        PotionItem item = potionList.get(reqId);
                        // The effect id is resolved from the item's key, and items whose key is
                        // unknown to the runtime are skipped.
                        Integer enchantId = launcherRuntime.getEffectIdByName(item.key);
                        if (enchantId == null)
                            continue;
                        // Both level maps must hold an entry for every listed item, because the
                        // value is unboxed to int. populateDefaults fills them.
                        int level = useLevel ?
                                listPanels.get(currentTab).maxLevelCounts.get(item.id) :
                                listPanels.get(currentTab).levelCounts.get(item.id);

                        // 1000000 is the same duration that the seek bar's longest stop passes for
                        // attack potions.
                        launcherRuntime.addPlayerEffect(enchantId, 1000000, level, showParticles);
                    }
                } else {
                    // 攻击情况，显示高级设置
                    for (Integer reqId : reqIds) {
                        PotionItem item = potionList.get(reqId);
                        Integer enchantId = launcherRuntime.getEffectIdByName(item.key);
                        if (enchantId == null)
                            continue;
                        int level = useLevel ?
                                listPanels.get(currentTab).maxLevelCounts.get(item.id) :
                                listPanels.get(currentTab).levelCounts.get(item.id);

                        // The grid stores the effect id, not the list position, so it can look the
                        // potion up again.
                        launcherRuntime.addAttackPotion(potionType, enchantId, level);

                        // addPotion may also drop id 7 or 21 from the opposite list, because of
                        // the exclusion in PotionGridAdapter.removeOpposite.
                        advanceAdapter.addPotion(potionType, enchantId);
                    }
                    advanceAdapter.notifyDataSetChanged();
                    // Moves to the grid page so the entries just added are visible there.
                    pager.setCurrentItem(2); // 跳转到高级页面
                    setAdvanceVisible(true);
                }

                // Selections are dropped after applying, so the next add starts from an empty set.
                listPanels.get(currentTab).checkedIds.clear();
                listPanels.get(currentTab).notifyDataSetChanged();
            }
        }
    };

    View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both remove buttons and dispatches on the clicked view's id.
            int id = v.getId();
            if (id == R.id.btn_potion_remove) {
                removeAllEffects();
            } else if (id == R.id.btn_potion_remove_negative) {
                removeAllNegativeEffects();
            }
        }
    };

    public void init() {
        // Runs before populateDefaults reads DtPotion.gainList and negativeList at the end of
        // init.
        DtPotion.loadDtPotionList(context);

        // 增加点击事件
        Button addBtn = (Button) rootView.findViewById(R.id.btn_potion_add);
        addBtn.setOnClickListener(addClickListener);

        // 移除药水
        Button removeBtn = (Button) rootView.findViewById(R.id.btn_potion_remove);
        removeBtn.setOnClickListener(removeClickListener);

        // 移除负面
        Button removeNegativeBtn = (Button) rootView.findViewById(R.id.btn_potion_remove_negative);
        removeNegativeBtn.setOnClickListener(removeClickListener);

        // 对根View 拦截事件
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root view, so touches on the panel's
                // empty areas are not passed on to its parent views.
                return true;
            }
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        tabs.setOnTabPageChangeListener(new PagerSlidingTabStrip.OnTabPageChangeListener() {
            @Override
            public boolean onTabPageChanged(int position) {
                // Only list tabs update currentTab. The listener returns true for every tab.
                if (listPanels.size() > position) {
                    currentTab = position;
                    listPanels.get(position).notifyDataSetChanged();
                }
                return true;
            }
        });

        // 创建分页内容
        initPages();

        // 创建分页
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pagerAdapter = new PotionPagerAdapter(pageViews, context);

        pager.setAdapter(pagerAdapter);

        // 分页缓存2页数据
        pager.setOffscreenPageLimit(2);
        //设置pager第一次设置界面
        pager.setCurrentItem(0);
        //tabs中设置分页关联
        tabs.setViewPager(pager);
        //设置tabs样式
        styleTabStrip(tabs);

        // 非 V1 版本时填充默认数据
        if (!McInstallInfoUtil.isV1())
            populateDefaults();
    }

    public void initPages() {
        // Both lists are cleared so a repeat call rebuilds exactly three pages.
        listPanels.clear();
        pageViews.clear();

        LayoutInflater mInflater = LayoutInflater.from(context);
        // 前两页为List
        for (int i = 0; i < 2; i++) {
            // Page 0 becomes the gain list and page 1 the negative list, matching the order in
            // which populateDefaults and the add path index listPanels.
            View view = mInflater.inflate(R.layout.float_right_potion_listview, null);
            ListView listView = (ListView) view.findViewById(R.id.listview);
            PotionListAdapter listAdapter = new PotionListAdapter(context);
            listView.setAdapter(listAdapter);

            listPanels.add(listAdapter);
            pageViews.add(view);
        }

        // 末尾一页为Grid
        View view = mInflater.inflate(R.layout.float_right_potion_advance, null);
        GridView gridView = (GridView) view.findViewById(R.id.item_gridview);
        advanceAdapter = new PotionGridAdapter(context);
        gridView.setAdapter(advanceAdapter);

        // 使用最高等级
        levelToggle = (ToggleButton) view.findViewById(R.id.tBtn_level);
        levelToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The field drives the level lookup in the add path, and both adapters switch
                // their display to match.
                useLevel = isChecked;
                // 切换最高级
                if (listPanels.size() >= 2) {
                    listPanels.get(0).setMaxLevelMode(isChecked);
                    listPanels.get(1).setMaxLevelMode(isChecked);

                    listPanels.get(0).notifyDataSetChanged();
                    listPanels.get(1).notifyDataSetChanged();
                }
            }
        });


        // 攻击情况药水
        attackToggle = (ToggleButton) view.findViewById(R.id.tBtn_attackPotion);
        attackToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                attackEnabled = isChecked;
                // 切换攻击药效果
                if (!isChecked) {
                    // 关闭攻击情况 清空所有攻击药水效果
                    clearAttackPotions();
                } else {
                    if (!attackTipShown) {
                        Toast.makeText(context, R.string.mcfloat_potion_advance_tips, Toast.LENGTH_SHORT).show();
                        attackTipShown = true;
                    }
                }
            }
        });

        SeekBar durationSeekBar = (SeekBar) view.findViewById(R.id.seekBar_attack_potion_duration);
        durationSeekBar.setOnSeekBarChangeListener(null); // 先移除侦听事件，再恢复
        durationSeekBar.setProgress(0);//设置参考刻度位置
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The thumb snaps to one of three stops. For example, a release at 45 snaps to 50
                // and passes 60 * 60 = 3600. A release at 30 or below snaps to 0 with 5 * 60 =
                // 300.
                int value = seekBar.getProgress();
                // pageViews.get(2) is this same grid page view, because it is added at the end of
                // this method.
                TextView durationLabel = (TextView) pageViews.get(2).findViewById(R.id.tv_attack_potion_duration);
                if (value <= 30) {
                    seekBar.setProgress(0);
                    launcherRuntime.changeAttackPotionDuration(5 * 60);
                    durationLabel.setText(context.getResources().getString(R.string.mcfloat_potion_attack_duration_s));
                } else if (value > 30 && value <= 70) {
                    seekBar.setProgress(50);
                    launcherRuntime.changeAttackPotionDuration(60 * 60);
                    durationLabel.setText(context.getResources().getString(R.string.mcfloat_potion_attack_duration_m));
                } else if (value > 70) {
                    seekBar.setProgress(100);
                    launcherRuntime.changeAttackPotionDuration(1000000);
                    durationLabel.setText(context.getResources().getString(R.string.mcfloat_potion_attack_duration_l));
                }
            }
        });

        // Added last so that it sits at index 2, where setAdvanceVisible and the seek bar listener
        // look for it.
        pageViews.add(view);
    }

    /**
     * 填充默认药水效果
     */
    public void populateDefaults() {
        // get throws if initPages has not run, so this must follow it.
        if (listPanels.get(0) != null) {
            listPanels.get(0).setItems(DtPotion.gainList);
            listPanels.get(0).notifyDataSetChanged();
        }

        if (listPanels.get(1) != null) {
            listPanels.get(1).setItems(DtPotion.negativeList);
            listPanels.get(1).notifyDataSetChanged();
        }
        // 设置默认等级
        for (PotionItem listItem : DtPotion.gainList) {
            // Both maps are keyed by item.id, the same key the add path uses, and the default
            // level comes from each item's own level.
            listPanels.get(0).levelCounts.put(listItem.id, listItem.level);
            // Every item gets a maximum level of 100, used when useLevel is on.
            listPanels.get(0).maxLevelCounts.put(listItem.id, 100);
        }
        // 设置默认等级
        for (PotionItem listItem : DtPotion.negativeList) {
            // The negative list gets the same defaults in listPanels.get(1).
            listPanels.get(1).levelCounts.put(listItem.id, listItem.level);
            listPanels.get(1).maxLevelCounts.put(listItem.id, 100);
        }
    }

    public void clearSelections() {
        // Does nothing unless exactly two list panels exist.
        if (listPanels == null || listPanels.size() != 2)
            return;
        listPanels.get(0).checkedIds.clear();
        listPanels.get(1).checkedIds.clear();
        listPanels.get(0).notifyDataSetChanged();
        listPanels.get(1).notifyDataSetChanged();
    }


    /**
     * On V1, populateDefaults is never called from init, so there are no filled lists or levels to
     * reset.
     */
    public void reset() {
        // V1 版本时不做处理
        if (McInstallInfoUtil.isV1())
            return;

        // 清除所有选择
        clearSelections();

        // 重置基本参数
        // 使用最高等级
        useLevel = false;
        // setChecked fires the toggle listeners only when the state actually changes. Switching
        // attack off this way also clears the attack potions.
        if (levelToggle != null)
            levelToggle.setChecked(useLevel);

        // If attack mode was on, setChecked(false) also clears the attack potions and hides the
        // grid through the toggle's listener.
        attackEnabled = false;
        if (attackToggle != null)
            attackToggle.setChecked(attackEnabled);
    }
}

/*
 * Hosts the "my resources" screen: a four-page pager (map, texture, skin, add-on), a top tab bar
 * bound to it, and a bottom menu whose buttons act on whichever page is current. Each page's
 * fragment is created by the inner pager adapter and stored in this activity's fields, so menu
 * clicks, page changes, resume and back presses reach them through those fields. onResume starts
 * loadData on a background executor, which fills three shared lists exposed through getters and
 * then refreshes a fragment. The pager gets its adapter only when the application reports a
 * matching task state. Nearly every entry point catches Throwable and routes it to logCrash.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.map.local.MapFolderSelectActivity;
import com.duowan.groundhog.mctools.activity.map.local.MapSelectActivity;
import com.duowan.groundhog.mctools.activity.user.download.UserDownloadActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.base.BaseApp;
import com.selbezo.base.Engine;
import com.selbezo.model.Constant;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的资源页，包含地图、材质、皮肤、插件四个子页
 */
public class MyResourceActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, BaseApp.TaskStateListener{
    /**
     * Written on the executor thread by loadData and handed out by the getters near the end of the
     * class; each list is either null or non-null after a load, except reviewList, which the
     * China-install branch never sets.
     */
    private List<McResources> resourceList;
    private List<TBReview> reviewList;
    private List<WorldItem> worldList;
    /**
     * Becomes true once loadData has finished; onPageSelected checks it so it only asks the map or
     * add-on page to refresh after data exists.
     */
    private boolean dataLoaded = false;
    /**
     * Filled in by the pager adapter's getItem or by the setters below; any of them may be null,
     * so every use checks first, except importCurrent and exportCurrent.
     */
    SkinTabFragment skinFragment;
    MyAddonFragment addonFragment;
    MyResourceMapFragment mapFragment;
    SideFragment sideFragment;
    MyResourceTextureFragment textureFragment;
    /**
     * Menu layouts kept as fields because page changes and onResume change their visibility later;
     * the delete and tutorial views are only needed inside onCreate.
     */
    View importLayout;
    private MyHorizontalScrollView topBar;
    /**
     * Index of the visible page, matching the order of tabTitles and getItem: 0 map, 1 texture, 2
     * skin, 3 add-on. It starts at 0, the pager's first page, and is updated only in
     * onPageSelected.
     */
    private int currentTab = 0;
    private String[] tabTitles;
    private McResourcesDao resourceStore;
    MyResourcePagerAdapter pagerAdapter;
    private View bottomBar;
    private ReviewDao reviewStore;
    private View exportLayout;
    private View backupLayout;
    private View mapBackLayout;
    /**
     * Packer channel read once in onCreate; updateExportVisibility compares it against a fixed
     * channel name.
     */
    private String channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the base class setup fails, the activity logs, finishes and returns at once rather
        // than inflating views on a half-built activity.
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable e) {
            try { logCrash("super.onCreate", e); } catch (Throwable ignore) {}
            try { finish(); } catch (Throwable ignore) {}
            return;
        }
        // Any failure while building the layout or wiring listeners finishes the activity, so a
        // screen with missing views is never shown.
        try {
            // 给整个Activity进行布局
            setContentView(R.layout.my_resource_main_layout);
            // 下载记录按钮，未登录时先跳转登录
            showReflashPanel("下载记录", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who are not logged in are sent to login and go no further; the
                    // download list needs the logged-in user's id, passed below.
                    if(!MyApplication.getInstance().isLoggedIn()){
                        UiUtil.startLoginActivity(MyResourceActivity.this, MyResourceActivity.this.getResources().getString(R.string.comment_need_login_tips),"本地资源");
                        return;
                    }
                    Intent intent = new Intent(MyResourceActivity.this,UserDownloadActivity.class);
                    intent.putExtra("userId",MyApplication.getInstance().getLoginUserId());
                    intent.putExtra("userName","");
                    // Passes the current page index so the download screen can open on the same
                    // resource kind.
                    intent.putExtra("index",currentTab);
                    startActivity(intent);
                }
            });
            // 初始化标题
            setTitleText(getResources().getString(R.string.res_myres));
            // 四个子页的标题
            tabTitles = new String[] { getResources().getString(R.string.label_map), getResources().getString(R.string.label_texture), getResources().getString(R.string.label_skin), getResources().getString(R.string.label_addon) };
            // Must be read before updateExportVisibility runs near the end of this method, or the
            // export button would use a null channel and stay hidden.
            channel = SettingsStore.getPackerChannel(this);
            // 底部菜单，包括删除、备份、导入、导出、教程、地图备份
            bottomBar = findViewById(R.id.bottom_bar);
            View delBtn = findViewById(R.id.my_res_menu_del_btn);
            View delLayout = findViewById(R.id.my_res_menu_del_layout);
            delBtn.setOnClickListener(this);
            delLayout.setOnClickListener(this);
            View bkBtn = findViewById(R.id.my_res_menu_bk_btn);
            backupLayout = findViewById(R.id.my_res_menu_bk_layout);
            bkBtn.setOnClickListener(this);
            backupLayout.setOnClickListener(this);
            // The backup entry starts hidden even though its click handler is wired.
            backupLayout.setVisibility(View.GONE);
            View importBtn = findViewById(R.id.my_res_menu_import_btn);
            importLayout = findViewById(R.id.my_res_menu_import_layout);
            importBtn.setOnClickListener(this);
            importLayout.setOnClickListener(this);
            View exportBtn = findViewById(R.id.my_res_menu_export_btn);
            exportLayout = findViewById(R.id.my_res_menu_export_layout);
            exportBtn.setOnClickListener(this);
            exportLayout.setOnClickListener(this);
            View courseBtn = findViewById(R.id.my_res_menu_course_btn);
            View courseLayout = findViewById(R.id.my_res_menu_course_layout);
            courseBtn.setOnClickListener(this);
            courseLayout.setOnClickListener(this);
            View mapBackBtn = findViewById(R.id.my_res_menu_mapback_btn);
            mapBackLayout = findViewById(R.id.my_res_menu_mapback_layout);
            mapBackBtn.setOnClickListener(this);
            mapBackLayout.setOnClickListener(this);
            // page适配器和ViewPager的初始化
            pagerAdapter = new MyResourcePagerAdapter(getSupportFragmentManager());
            // The adapter is created here but not attached; onTaskStateChanged calls setAdapter,
            // so the pages stay empty until that callback fires.
            CustomViewPager pager = (CustomViewPager) findViewById(R.id.pager);
            topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
            // The tab count of 4 must agree with the adapter's getCount and with tabTitles.
            topBar.setup(this, 4, tabTitles, pager);
            resourceStore = new McResourcesDao(this);
            reviewStore = new ReviewDao(this);
            pager.setOnPageChangeListener(this);
            // A limit of 4 keeps every page's fragment alive while the user swipes, so the
            // fragment fields keep pointing at live instances.
            pager.setOffscreenPageLimit(4);
            pager.setCanScroll(true);
            // 统计相关
            StatisticsUtil.onEvent(this, "resources_myresources", null);
            updateExportVisibility();
            reportMapStats();
            // Registered here and removed in onDestroy; without the removal the application would
            // keep calling back into a destroyed activity.
            MyApplication.getInstance().addStateListener(this);
        } catch (Throwable e) {
            logCrash("onCreate", e);
            try { finish(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Attaches the adapter only when the application reports that state code 0 matches this code,
     * then opens the page given by the intent's "type" extra, defaulting to the map page. The
     * pager and adapter null checks cover a callback that arrives after onCreate failed partway.
     */
    @Override
    public void onTaskStateChanged(int code, int state, int curCount) {
        try {
            if (!MyApplication.getInstance().matchesTaskState(0, code)) return;
            CustomViewPager pager = (CustomViewPager) findViewById(R.id.pager);
            if (pager == null || pagerAdapter == null) return;
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(getIntent().getIntExtra("type", 0));
        } catch (Throwable e) {
            logCrash("onLoginStateChanged", e);
        }
    }

    /**
     * 统计地图目录的总大小和文件数量
     */
    public void reportMapStats() {
        // Runs on the engine executor because sizing the whole worlds folder is disk work. It
        // sends one size-bucket event, skipped when the size is 0, and always sends one file-count
        // event.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File mapDir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
                    int fileCount = 0;
                    // The count is the number of direct entries in the worlds folder, not a
                    // recursive count; it stays 0 when the folder does not exist.
                    if (mapDir.isDirectory()) {
                        fileCount = mapDir.listFiles().length;
                    }
                    long size = FileUtil.getFolderSize(mapDir);
                    if (size > 0) {
                        float sizeM = size;
                        String unit = "B";
                        // The unit steps up when the value exceeds 900, not 1024. For example
                        // 3,000,000 bytes becomes 2929.7 KB and then 2.86 MB, while 950 bytes
                        // becomes 0.93 KB.
                        if (sizeM > 900) {
                            unit = "KB";
                            sizeM = sizeM / 1024;
                        }
                        if (sizeM > 900) {
                            sizeM = sizeM / 1024;
                            unit = "MB";
                        }

                        // Any total below the MB unit goes into bucket 1. In MB the cut points are
                        // 50, 100, 200 and 500, so 120 MB reports bucket 3 and 600 MB bucket 5;
                        // the attached label is the float value plus its unit.
                        if (!unit.equals("MB")) {
                            // 小于1MB，归为第一档
                            StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_total_size/1", sizeM + unit);
                        } else {
                            if (sizeM < 50) {
                                StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_total_size/1", sizeM + unit);
                            } else if (sizeM < 100) {
                                StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_total_size/2", sizeM + unit);
                            } else if (sizeM < 200) {
                                StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_total_size/3", sizeM + unit);
                            } else if (sizeM < 500) {
                                StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_total_size/4", sizeM + unit);
                            } else {
                                StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_total_size/5", sizeM + unit);
                            }
                        }
                    }
                    // File-count buckets: below 5 is 1, below 10 is 2, below 20 is 3, below 50 is
                    // 4, anything else 5; for example 12 worlds reports bucket 3.
                    if (fileCount < 5) {
                        StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_file_count/1", null);
                    } else if (fileCount < 10) {
                        StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_file_count/2", null);
                    } else if (fileCount < 20) {
                        StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_file_count/3", null);
                    } else if (fileCount < 50) {
                        StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_file_count/4", null);
                    } else {
                        StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_file_count/5", null);
                    }
                } catch (Throwable t) {
                    // A failure while listing or sizing reports bucket 0 for both metrics, so an
                    // error is recorded as well as logged.
                    StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_total_size/0", null);
                    StatisticsUtil.onEvent(MyResourceActivity.this, "resource_map_file_count/0", null);
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * 仅测试渠道显示导出按钮
     */
    public void updateExportVisibility(){
        // Called from onCreate before the field may be set when layout inflation failed, and later
        // on tab changes; with no view there is nothing to update.
        if(exportLayout==null){
            return;
        }
        if(channel!=null && channel.equals("yytest2")){
            exportLayout.setVisibility(View.VISIBLE);
        }else{
            exportLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the tab bar, the current index and the bottom menu in step with the pager. Only the
     * map page shows map-backup. Export is shown for the texture page, depends on the channel for
     * the map page, and is hidden for skin and add-on. The page being entered leaves edit mode,
     * and map or add-on also refresh once loadData has run.
     */
    @Override
    public void onPageSelected(int param) {
        try {
            if (topBar != null) {
                topBar.setCurrentItem(param);
            }
            this.currentTab = param;
            if (mapBackLayout != null) {
                if (currentTab == 0) {
                    mapBackLayout.setVisibility(View.VISIBLE);
                } else {
                    mapBackLayout.setVisibility(View.GONE);
                }
            }
            if (exportLayout != null) {
                if (currentTab == 0) {
                    updateExportVisibility();
                } else if (currentTab == 1) {
                    exportLayout.setVisibility(View.VISIBLE);
                } else {
                    exportLayout.setVisibility(View.GONE);
                }
            }
            switch (param) {
                case 0:
                    if (mapFragment != null) {
                        mapFragment.cancelEditMode();
                        if (dataLoaded) {
                            mapFragment.refresh();
                        }
                    }
                    break;
                case 1:
                    if (textureFragment != null) {
                        textureFragment.exitEditMode();
                    }
                    break;
                case 2:
                    if (skinFragment != null) {
                        skinFragment.exitEditMode();
                    }
                    break;
                case 3:
                    if (addonFragment != null) {
                        addonFragment.exitEditMode();
                        if (dataLoaded) {
                            addonFragment.refresh();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Shows the bottom bar again, which deleteCurrentItem hid when it started edit mode.
            updateBottomBar();
        } catch (Throwable e) {
            logCrash("onPageSelected", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Each action has both a button and its surrounding layout as targets, so each pair of
            // ids shares one branch.
            switch (v.getId()) {
                case R.id.my_res_menu_del_layout:
                case R.id.my_res_menu_del_btn:
                    deleteCurrentItem();
                    break;
                case R.id.my_res_menu_bk_layout:
                case R.id.my_res_menu_bk_btn:
                    Intent backupIntent = new Intent(this, MapSelectActivity.class);
                    backupIntent.putExtra("operType", 0);
                    startActivity(backupIntent);
                    break;
                case R.id.my_res_menu_mapback_layout:
                case R.id.my_res_menu_mapback_btn:
                    StatisticsUtil.onEvent(this, "resources_map_save_click", null);
                    // An inner catch lets a failed launch show a toast to the user instead of only
                    // reaching the outer log.
                    try {
                        String bkUrl = Constant.MAP_BACKUP_URL;
                        Intent intent = new Intent(this, WebNormalActivity.class);
                        intent.putExtra("url", bkUrl);
                        intent.putExtra("title", "备份管理");
                        startActivity(intent);
                    } catch (Throwable e) {
                        logCrash("mapbackup", e);
                        ToastUtil.show(getApplicationContext(), "打开备份管理失败");
                    }
                    break;
                case R.id.my_res_menu_import_layout:
                case R.id.my_res_menu_import_btn:
                    importCurrent();
                    break;
                case R.id.my_res_menu_export_layout:
                case R.id.my_res_menu_export_btn:
                    exportCurrent();
                    break;
                case R.id.my_res_menu_course_layout:
                case R.id.my_res_menu_course_btn:
                    openTutorial();
                    break;
            }
        } catch (Throwable e) {
            logCrash("onClick", e);
        }
    }

    /**
     * Deleting works by putting the current page into its own edit mode. The bottom bar is hidden
     * first so it does not overlap that mode, and it comes back through updateBottomBar on the
     * next page change or resume.
     */
    private void deleteCurrentItem() {
        bottomBar.setVisibility(View.GONE);
        switch (currentTab) {
            case 0:
                if (mapFragment != null) {
                    mapFragment.enterEditMode();
                }
                break;
            case 1:
                if (textureFragment != null) {
                    textureFragment.enterEditMode();
                }
                break;
            case 2:
                if (skinFragment != null) {
                    skinFragment.enterEditMode();
                }
                break;
            case 3:
                if (addonFragment != null) {
                    addonFragment.enterEditMode();
                }
                break;
        }
    }

    /**
     * Declared to throw so that a null fragment or failed launch goes up to onClick's catch and is
     * logged. The statistics event is sent only after the page-specific action returns normally.
     */
    private void importCurrent() throws Throwable {
        String name = "";
        switch (currentTab) {
            case 0:
                name = "map";
                Intent importIntent = new Intent(this, MapFolderSelectActivity.class);
                importIntent.putExtras(getIntent());
                // Request code 0 has no branch in onActivityResult, so the map list picks up
                // imports through the loadData run in onResume.
                this.startActivityForResult(importIntent, 0);
                break;
            case 1:
                name = "texture";
                textureFragment.openImport();
                break;
            case 2:
                name = "skin";
                skinFragment.importSkin();
                break;
            case 3:
                name = "addon";
                addonFragment.importAddons();
                break;
        }
        // The event name is built from the page kind, for example "resources_skin_import_click";
        // if currentTab were outside 0 to 3 the empty name would give "resources__import_click".
        StatisticsUtil.onEvent(this, "resources_" + name + "_import_click", null);
    }

    /**
     * Works like importCurrent but for export: the map page opens the map picker with operType 1,
     * while the backup entry uses operType 0, and the other pages start their own selection.
     */
    private void exportCurrent() throws Throwable {
        String name = "";
        switch (currentTab) {
            case 0:
                name = "map";
                Intent exportIntent = new Intent(this, MapSelectActivity.class);
                exportIntent.putExtra("operType", 1);
                exportIntent.putExtras(getIntent());
                startActivity(exportIntent);
                break;
            case 1:
                name = "texture";
                textureFragment.openSelect();
                break;
            case 2:
                name = "skin";
                skinFragment.selectSkin();
                break;
            case 3:
                name = "addon";
                addonFragment.exportSelected();
                break;
        }
        StatisticsUtil.onEvent(this, "resources_" + name + "_export_click", null);
    }

    /**
     * Opens the in-app web page for the tutorial with a fixed title and address.
     */
    public void openTutorial() {
        Intent intent = new Intent(this, WebNormalActivity.class);
        intent.putExtra("title", "教程");
        intent.putExtra("url", "https://tutorial.example/images/html/jc.html");
        startActivity(intent);
    }

    /**
     * These setters assign the same fields that the adapter's getItem fills, so whichever runs
     * last decides which instance the menu acts on.
     */
    public void setMapFragment(MyResourceMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public void setSideFragment(SideFragment sideFragment) {
        this.sideFragment = sideFragment;
    }

    public void setTextureFragment(MyResourceTextureFragment textureFragment) {
        this.textureFragment = textureFragment;
    }

    public void setSkinFragment(SkinTabFragment skinFragment) {
        this.skinFragment = skinFragment;
    }

    /**
     * Despite its name, this only stores the add-on page fragment used for tab 3.
     */
    public void setResourceToggleListener(MyAddonFragment listener) {
        this.addonFragment = listener;
    }

    /**
     * The switch cases fall through, so leaving from tab 0 resets all four pages, and leaving from
     * tab 2 resets skin and add-on. Only after that does the default back handling run; if
     * anything throws, back handling is still attempted once.
     */
    @Override
    public void onBackPressed() {
        try {
            switch (currentTab) {
                case 0:
                    if (mapFragment != null) {
                        mapFragment.cancelEditMode();
                    }
                case 1:
                    if (textureFragment != null) {
                        textureFragment.exitEditMode();
                    }
                case 2:
                    if (skinFragment != null) {
                        skinFragment.exitEditMode();
                    }
                case 3:
                    if (addonFragment != null) {
                        addonFragment.exitEditMode();
                    }
                    break;
            }
            super.onBackPressed();
        } catch (Throwable e) {
            logCrash("onBackPressed", e);
            try { super.onBackPressed(); } catch (Throwable ignore) {}
        }
    }
    /**
     * Only shows the bar and never hides it, and never for the China install type.
     */
    public void updateBottomBar() {
        if (bottomBar != null) {
            if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reloads the shared lists off the main thread, then marks data as loaded and refreshes one
     * page. It is started from every onResume, so data is re-read each time the screen returns.
     */
    public void loadData() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the work if the activity is already closing by the time the executor
                    // runs the task.
                    if (isFinishing()) {
                        return;
                    }
                    // Non-China installs read resources and reviews of base type 1 from the local
                    // stores and worlds ordered by level time. Each null result becomes an empty
                    // list so readers of the getters need not check for null.
                    if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                        resourceList = resourceStore.listByBaseType(1);
                        if (resourceList == null) {
                            resourceList = new ArrayList<McResources>();
                        }
                        worldList = GameWorldManager.listWorldsByLevelTime(MyResourceActivity.this);
                        if (worldList == null) {
                            worldList = new ArrayList<WorldItem>();
                        }
                        reviewList = reviewStore.listByBaseType(1);
                        if (reviewList == null) {
                            reviewList = new ArrayList<TBReview>();
                        }
                    } else {
                        // China installs have no world listing here, so worldList is rebuilt from
                        // resource records. It is cleared first so repeated loads do not duplicate
                        // entries, and resourceList itself may stay null on this branch.
                        resourceList = resourceStore.listByBaseTypeFromSource(1);
                        if (worldList == null) {
                            worldList = new ArrayList<WorldItem>();
                        }
                        worldList.clear();
                        if (resourceList != null && resourceList.size() > 0) {
                            for (McResources resources : resourceList) {
                                // Entries with no id are skipped because the id is copied into the
                                // world item. The size text is built from the stored object size,
                                // read as a byte count.
                                if (resources == null || resources.getId() == null) {
                                    continue;
                                }
                                WorldItem item = new WorldItem();
                                item.setId(resources.getId());
                                item.setShowName(resources.getTitle());
                                item.setSize(LauncherMiscUtil.getFileSizeWithByte(MyResourceActivity.this, String.valueOf(resources.getObjectSize())));
                                worldList.add(item);
                            }
                        }
                    }
                    dataLoaded = true;
                    // Only one page is refreshed: the map page if it exists, otherwise the add-on
                    // page; texture and skin are not refreshed here.
                    if (mapFragment != null) {
                        mapFragment.refresh();
                    } else if (addonFragment != null) {
                        addonFragment.refresh();
                    }
                } catch (Throwable e) {
                    MyResourceActivity.this.logCrash("loadData", e);
                }
            }
        });
    }

    /**
     * Builds the four pages on demand and records each new instance in the activity's field. The
     * framework calls getItem only when the fragment manager has no fragment for that position
     * yet, so restored fragments do not pass through here.
     */
    class MyResourcePagerAdapter extends FragmentPagerAdapter {

        public MyResourcePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                if (position == 0) {
                    mapFragment = new MyResourceMapFragment();
                    return mapFragment;
                } else if (position == 1) {
                    textureFragment = new MyResourceTextureFragment();
                    return textureFragment;
                } else if (position == 2) {
                    skinFragment = new SkinTabFragment();
                    return skinFragment;
                } else if (position == 3) {
                    addonFragment = new MyAddonFragment();
                    return addonFragment;
                }
            } catch (Throwable e) {
                logCrash("pageFactory[" + position + "]", e);
                // If building a page throws, a blank Fragment stands in so the pager still has a
                // page; the matching field then keeps its earlier value.
                try { return new Fragment(); } catch (Throwable ignore) {}
            }
            // Reached only for positions outside 0 to 3, which getCount of 4 keeps the pager from
            // asking for.
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Each known page is resumed and taken out of edit mode before the base onResume. The menu
     * visibility then matches onPageSelected for the current tab, the bottom bar is shown, and a
     * fresh loadData starts.
     */
    @Override
    protected void onResume() {
        try {
            if (mapFragment != null) {
                mapFragment.onResume();
                mapFragment.cancelEditMode();
            }
            if (skinFragment != null) {
                skinFragment.onResume();
                skinFragment.exitEditMode();
            }
            if (textureFragment != null) {
                textureFragment.onResume();
                textureFragment.exitEditMode();
            }
            if (sideFragment != null) {
                sideFragment.onResume();
                sideFragment.exitEditMode();
            }
            if (addonFragment != null) {
                addonFragment.onResume();
                addonFragment.exitEditMode();
            }
            super.onResume();
            if (currentTab == 0) {
                updateExportVisibility();
                // No null check here; if the layout was never found the exception is caught below,
                // and the bottom bar and data load for this resume are skipped.
                mapBackLayout.setVisibility(View.VISIBLE);
            } else if (currentTab == 2 || currentTab == 3) {
                mapBackLayout.setVisibility(View.GONE);
                exportLayout.setVisibility(View.GONE);
            } else {
                mapBackLayout.setVisibility(View.GONE);
                exportLayout.setVisibility(View.VISIBLE);
            }
            updateBottomBar();
            loadData();
        } catch (Throwable e) {
            logCrash("onResume", e);
        }
    }

    /**
     * The base class is destroyed first in its own try, so a failure there still lets the lists be
     * cleared and the state listener removed.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable e) {
            logCrash("onDestroy.super", e);
        }
        try {
            if (resourceList != null) resourceList.clear();
            if (reviewList != null) reviewList.clear();
            if (worldList != null) worldList.clear();
            MyApplication.getInstance().removeStateListener(this);
        } catch (Throwable e) {
            logCrash("onDestroy", e);
        }
    }

    /**
     * Request code 1 reloads the skin page and 2 the texture page; results are passed on to the
     * base class afterwards so its own handling still runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 1:
                    if (skinFragment != null) {
                        skinFragment.loadResources();
                    }
                    break;
                case 2:
                    if (textureFragment != null) {
                        textureFragment.loadResources();
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            logCrash("onActivityResult[" + requestCode + "]", e);
        }
    }

    /**
     * The shared lists are returned as they are, so callers see the object loadData last assigned,
     * which may be null before the first load.
     */
    public List<McResources> getResourceList() { return resourceList; }
    public List<TBReview> getReviewList() { return reviewList; }
    public List<WorldItem> getWorldList() { return worldList; }

    /**
     * The logging call is wrapped so that logCrash itself never throws out of the catch blocks
     * that call it.
     */
    public void logCrash(String where, Throwable t) {
        try { Log.e("READW_MYRES", where + " -> " + Log.getStackTraceString(t)); } catch (Throwable ignore) {}
    }
}

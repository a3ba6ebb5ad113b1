/*
 * Runs the script resource manager as a tabbed screen whose tab titles map to fragments through
 * createFragment. onCreate builds the top bar and tabs, then starts two requests. One fills the
 * public static scriptItems list with version items; the other fills classifyEntities with
 * top-level categories. Both lists are readable from other classes while this activity lives.
 * onDestroy clears and nulls them so the next instance fetches them again. onResume also warms the
 * shared script-names cache in PluginVersionManager.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragment;
import com.duowan.groundhog.mctools.activity.fragment.ResourceSubjectFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceManagerActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.McResourceClassifyEntity;
import com.selbezo.model.entity.McResourceClassifyList;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.enums.McResourceParentTypeEnums;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;

public class PluginManagerActivity extends ResourceManagerActivity {

    /**
     * createFragment matches these titles by exact string, so each title here needs a branch
     * there; the count of six matches loadTabs(6).
     */
    private static final String[] tabTitles4 = new String[]{"精品", "推荐", "排行", "分类", "专题", "拓展包"};
    /**
     * Filled asynchronously by loadClassifyTypes, so readers may see it empty until the response
     * arrives.
     */
    public static List<McResourceClassifyEntity> classifyEntities = null;
    public static List<VersionItemsEntity> scriptItems = null;

    @Override
    public int getBaseTypeId() {
        return McResourceBaseTypeEnums.Script.getCode();
    }

    @Override
    public Fragment createFragment(String title) {

        // These three tabs share one fragment class, and the title passed in decides which content
        // it loads.
        if (title.equals("精品") || title.equals("推荐") || title.equals("拓展包")) {
            return new PluginResourceFragment(title, fragmentListener);
        } else if (title.equals("分类")) {
            return new ResourceClassifyFragment(McResourceBaseTypeEnums.Script.getCode(), fragmentListener);
        } else if (title.equals("排行")) {
            // The rank tab reuses the search-detail fragment with the dl code as its type id and a
            // "rank" argument set to true.
            int defaultVerisonId = McResourceBaseStartEnums.dl.getCode();
            String typeId = defaultVerisonId + "";
            MapSearchDetailFragment fragment = new MapSearchDetailFragment("", "", "", "", typeId, fragmentListener);
            Bundle bundle = new Bundle();
            bundle.putBoolean("rank", true);
            fragment.setArguments(bundle);
            return fragment;
        } else if (title.equals("专题")) {
            return new ResourceSubjectFragment(McResourceBaseTypeEnums.Script.getCode(), 2, fragmentListener);
        } else {
            // Any title without a branch, including a misspelt one, yields no fragment.
            return null;
        }
    }

    private void loadScriptItems() {
        // A list that is null or empty triggers a request, so a previous empty response is fetched
        // again on the next call.
        if (scriptItems != null && scriptItems.size() > 0) {
            return;
        }
        final PluginManagerActivity activity = this;
        ApiClient.getResourceApi().getVersionItems(String.valueOf(McResourceBaseTypeEnums.Script.getCode())
                , String.valueOf(McResourceParentTypeEnums.Script.getCode()), new ApiCallback2<VersionItems>() {
                    @Override
                    public boolean isCanceled() {
                        // Reporting cancellation once the activity is finishing lets the API
                        // client drop the callback for a closed screen.
                        return activity.isFinishing();
                    }

                    @Override
                    public void onApiFailure(int errorCode, String msg) {
                    }

                    @Override
                    public void onApiSuccess(VersionItems response) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Failures and null payloads leave scriptItems unchanged, which is null
                        // after a previous onDestroy.
                        if (response != null && response.getItems() != null) {
                            scriptItems = response.getItems();
                        }

                    }
                });
    }

    private void loadClassifyTypes() {
        if (classifyEntities != null && classifyEntities.size() > 0) {
            return;
        }
        // Replaced with an empty list before the request, so the callback has a list to add to.
        classifyEntities = new ArrayList<McResourceClassifyEntity>();
        final PluginManagerActivity activity = this;
        ApiClient.getClassifyApi().getClassifyList(McResourceBaseTypeEnums.Script.getCode(), new ApiCallback2<McResourceClassifyList>() {
            @Override
            public boolean isCanceled() {
                return activity.isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String msg) {


            }

            @Override
            public void onApiSuccess(McResourceClassifyList response) {
                if (activity.isFinishing()) {
                    return;
                }
                if (response == null || response.getTypes() == null) {
                    return;
                }
                for (McResourceClassifyEntity mcResourceClassifyEntity : response.getTypes()) {
                    // Only categories with parent type id 0 are kept. The null check covers
                    // onDestroy clearing the field before the response arrives.
                    if (mcResourceClassifyEntity.getParentTypeId() == 0 && classifyEntities != null) {
                        classifyEntities.add(mcResourceClassifyEntity);
                    }
                }

            }
        });

    }

    @Override
    public String[] getTabNames() {
        return tabTitles4;
    }

    @Override
    public void refreshData() {
        // Rebuilds the tabs from the same three views onCreate's layout provides, so it must run
        // after setContentView.
        MyHorizontalScrollView topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        ViewPager viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        ImageButton imageButton = (ImageButton) findViewById(R.id.navTabbtn);
        setupTabs(topBar, viewPager, imageButton);
    }

    /**
     * Each menu entry hides the menu, collapses the resource panel and then switches to another
     * manager. The separator line under the second entry is hidden.
     */
    @Override
    public void initTopMenu(final View menuView) {
        final PluginManagerActivity activity = this;
        findViewById(R.id.edit_list_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuView.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openMapManager();
            }
        });

        findViewById(R.id.edit_list_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuView.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openSkinManager();
            }
        });

        findViewById(R.id.edit_list_3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuView.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openTextureManager();
            }
        });


        findViewById(R.id.edit_list_2_line).setVisibility(View.GONE);
        findViewById(R.id.edit_list_6).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuView.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openAddonManager();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because setupTopBar and loadTabs look up views inside it.
        setContentView(R.layout.tool_resource_main_activity);
        setupTopBar(getResources().getString(R.string.res_plugin), findViewById(R.id.edit_list));
        loadTabs(6);
        loadScriptItems();
        loadClassifyTypes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing before nulling also empties the list for any other holder of the same
        // reference.
        if (classifyEntities != null) {
            classifyEntities.clear();
            classifyEntities = null;
        }

        if (scriptItems != null) {
            scriptItems.clear();
            scriptItems = null;
        }//释放资源
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Only the "专题" and "工作室" titles send a statistics event; every other title returns early
        // and a null title sends nothing.
        String title = getTabTitle(position);
        if (title != null) {
            String id = null;
            if (title.equals("专题")) {
                id = "resource_plugin_project_click";
            } else if (title.equals("工作室")) {
                id = "resource_plugin_workroom_click";
            } else {
                return;
            }
            StatisticsUtil.onEvent(PluginManagerActivity.this, id,  null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideHeader();
        collapseResources();
        // The returned names are discarded; the call only loads the cache from the database when
        // it is blank.
        PluginVersionManager.getInstance().getNames();
    }

}

/*
 * Runs the map section of the resource browser by giving the inherited tab machinery a base type,
 * seven tab titles and a fragment for each title, and by logging an analytics event when the
 * subject tab is shown. onCreate sets the layout, builds the top bar, calls loadTabs(77) and then
 * requests version items, whose result is cached in the static mapItems list for any code that
 * reads that field. The top menu hides its first entry and sends the other three to the skin,
 * texture and add-on managers, each first hiding the menu and collapsing resources.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragment;
import com.duowan.groundhog.mctools.activity.fragment.ResourceSubjectFragment;
import com.duowan.groundhog.mctools.activity.map.resource.MapReadHistory;
import com.duowan.groundhog.mctools.activity.resource.ResourceManagerActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.enums.McResourceParentTypeEnums;
import com.selbezo.util.StatisticsUtil;

import java.util.List;

public class MapManagerActivity extends ResourceManagerActivity {
    /**
     * The order here is the tab order returned by getTabNames, and createFragment matches these
     * exact strings, so a renamed title must change in both places.
     */
    private final static String[] tabTitles3 = new String[]{"精品", "推荐", "最新", "排行", "分类", "专题", "拓展包"};
    /**
     * Static, so the cached list outlives this activity instance; it stays null until a load
     * succeeds.
     */
    public static List<VersionItemsEntity> mapItems = null;

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // getTabTitle may return null, which is checked before any string comparison.
        String title = getTabTitle(position);
        if (title != null) {
            if (title.equals("专题")) {
                StatisticsUtil.logEvent((Context) this, "resource_map_project_click", (String) null);
            } else if (title.equals("工作室")) {
                StatisticsUtil.logEvent((Context) this, "resource_map_workroom_click", (String) null);
            }
        }
    }

    @Override
    public int getBaseTypeId() {
        return McResourceBaseTypeEnums.Map.getCode();
    }

    @Override
    public Fragment createFragment(String tabName) {
        // Three tabs share one fragment class, which receives the tab name itself; any title not
        // matched below gets null.
        if (tabName.equals("精品") || tabName.equals("推荐") || tabName.equals("拓展包")) {
            return new MapReflashDownloadFragment(tabName, this.fragmentListener);
        } else if (tabName.equals("最新")) {
            return new MapResourceFragment(McResourceBaseTypeEnums.Map.getCode(), this.fragmentListener);
        } else if (tabName.equals("排行")) {
            // Passes empty strings for the first four arguments and the dl code of
            // McResourceBaseStartEnums as the fifth.
            return new MapResourceFragment("", "", "", "", String.valueOf(McResourceBaseStartEnums.dl.getCode()), this.fragmentListener);
        } else if (tabName.equals("分类")) {
            return new ResourceClassifyFragment(McResourceBaseTypeEnums.Map.getCode(), this.fragmentListener);
        } else if (tabName.equals("专题")) {
            return new ResourceSubjectFragment(McResourceBaseTypeEnums.Map.getCode(), 2, this.fragmentListener);
        } else {
            return null;
        }
    }

    @Override
    public String[] getTabNames() {
        return tabTitles3;
    }

    @Override
    public void refreshData() {
        // Rebuilds the tabs from the same three views of the layout set in onCreate, so it only
        // works after setContentView has run.
        setupTabs((MyHorizontalScrollView) findViewById(R.id.top_bar),
                (ViewPager) findViewById(R.id.detail_viewpager),
                (ImageButton) findViewById(R.id.navTabbtn));
    }

    @Override
    public void initTopMenu(final View topMenu) {
        findViewById(R.id.edit_list_1).setVisibility(View.GONE);
        findViewById(R.id.edit_list_1_line).setVisibility(View.GONE);
        // Captured so the anonymous listeners below can call the activity's own methods.
        final MapManagerActivity activity = this;
        findViewById(R.id.edit_list_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openSkinManager();
            }
        });
        findViewById(R.id.edit_list_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openTextureManager();
            }
        });
        findViewById(R.id.edit_list_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openAddonManager();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        setupTopBar(getResources().getString(R.string.map_download_title), findViewById(R.id.edit_list));
        loadTabs(77);

        loadMapItems();

    }

    // Caches the map version items in mapItems.
    private void loadMapItems() {
        // The callback checks isFinishing both when asked whether to cancel and on success, so a
        // closing activity never writes the cache; a failed request is ignored and leaves mapItems
        // as it was.
        final MapManagerActivity activity = this;
        ApiClient.getInstance().loadVersionItems(String.valueOf(McResourceBaseTypeEnums.Map.getCode()),
                String.valueOf(McResourceParentTypeEnums.Map.getCode()), new ApiCallback2<VersionItems>() {

                    @Override
                    public void onRequestFailed(int errorNo, String msg) {

                    }

                    @Override
                    public void onSuccess(VersionItems t) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        // A null response or null item list keeps the previous cache rather than
                        // clearing it.
                        if (t != null && t.getItems() != null) {
                            mapItems = t.getItems();
                        }
                    }

                    @Override
                    public boolean isRequestCancelled() {
                        return activity.isFinishing();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every return to the screen the header is hidden and resources collapsed again,
        // undoing what the menu or other screens may have opened.
        hideHeader();
        collapseResources();
        MapReadHistory.getInstance().getRecords();
        GameUtils.restoreFloatWindow(this);
    }
}

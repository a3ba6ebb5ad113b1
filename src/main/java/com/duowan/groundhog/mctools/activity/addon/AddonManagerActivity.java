/*
 * Builds the addon section of the resource manager as a set of tabs. Each tab title is turned into
 * a fragment by createFragment, with list fragments told through their arguments whether to show
 * newest or ranked items. The top menu switches to the map, skin or texture managers, and resuming
 * hides the header and collapses resources.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceManagerActivity;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

public class AddonManagerActivity extends ResourceManagerActivity {

    /**
     * createFragment matches these exact strings, so changing a title here without changing it
     * there leaves that tab with a null fragment.
     */
    private static final String[] tabTitles = new String[]{"精品", "推荐", "最新", "排行", "分类","拓展包"};

    @Override
    public Fragment createFragment(String name) {
        Fragment fragment = null;
        // These three titles share one fragment class, which receives the title to decide its
        // content.
        if (name.equals("精品") || name.equals("推荐") || name.equals("拓展包")) {
            fragment = new AddonResourceFragment(name, fragmentListener);
        } else if (name.equals("最新")) {
            fragment = new AddonListFragment(McResourceBaseTypeEnums.Addon.getCode(), fragmentListener);
            Bundle data = new Bundle();
            data.putBoolean("newest", true);
            fragment.setArguments(data);
        } else if (name.equals("排行")) {
            // The ranked list is filtered by the dl start code, passed as a string in the last
            // filter slot.
            int typeId = McResourceBaseStartEnums.dl.getCode();
            fragment = new AddonListFragment("", "", "", "", "" + typeId, fragmentListener);
            Bundle data = new Bundle();
            data.putBoolean("rank", true);
            fragment.setArguments(data);
        } else if (name.equals("分类")) {
            fragment = new ResourceClassifyFragment(McResourceBaseTypeEnums.Addon.getCode(), fragmentListener);

        }
        // Null when the name matches no known title.
        return fragment;
    }

    @Override
    public String[] getTabNames() {
        return tabTitles;
    }

    /**
     * Rebuilds the tabs against the current top bar, pager and nav button.
     */
    @Override
    public void refreshData() {
        MyHorizontalScrollView top_bar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        ViewPager detail_viewpager = (ViewPager) findViewById(R.id.detail_viewpager);
        ImageButton navTabBtn = (ImageButton) findViewById(R.id.navTabbtn);
        setupTabs(top_bar, detail_viewpager, navTabBtn);
    }

    /**
     * Each menu item hides the menu layout and collapses resources before opening its manager.
     */
    @Override
    public void initTopMenu(final View layout) {
        final AddonManagerActivity activity = this;
        findViewById(R.id.edit_list_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openMapManager();
            }
        });

        findViewById(R.id.edit_list_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openSkinManager();

            }
        });

        findViewById(R.id.edit_list_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openTextureManager();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addon_resource_main);
        // The content view must be set first so the edit_list view can be found for the top bar.
        setupTopBar(getResources().getString(R.string.addon_bar_title), findViewById(R.id.edit_list));
        loadTabs(77);
    }

    @Override
    public int getBaseTypeId() {
        return McResourceBaseTypeEnums.Addon.getCode();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the header is hidden and resources collapsed
        // again.
        super.onResume();
        hideHeader();
        collapseResources();
    }
}

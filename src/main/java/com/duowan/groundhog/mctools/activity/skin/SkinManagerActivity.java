/*
 * Supplies the skin-specific parts of a tabbed resource screen whose tab and pager handling lives
 * in ResourceManagerActivity. It defines eight tab titles and a factory that maps each title to a
 * fragment. It also wires the top menu to the map, texture and addon managers and logs analytics
 * when certain tabs are selected. onCreate sets the layout before anything looks up views. The
 * strings in tabTitles5 are the keys that createFragment compares against, so the two must be
 * changed together.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragment;
import com.duowan.groundhog.mctools.activity.fragment.ResourceSubjectFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceManagerActivity;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.StatisticsUtil;

public class SkinManagerActivity extends ResourceManagerActivity {


    /**
     * createFragment compares titles with equals, so each entry must match a branch there
     * character for character.
     */
    private static final String tabTitles5[] = new String[]{
            "精品",
            "推荐",
            "会员",
            "最新",
            "排行",
            "分类",
            "专题",
            "拓展包"
    };

    @Override
    public int getBaseTypeId() {
        return McResourceBaseTypeEnums.Skin.getCode();
    }

    @Override
    public Fragment createFragment(String title) {
        // These three titles share one fragment class. It receives the title itself, so it can
        // tell them apart.
        if (title.equals("精品") || title.equals("推荐") || title.equals("拓展包")) {
            return new SkinGroupListFragment(title, fragmentListener);
        } else if (title.equals("会员")) {
            // The member and newest tabs use the same constructor and the same skin type code.
            // They differ only in the boolean argument key, "vip" or "newest".
            Fragment fragment = new SkinResourceFragment(McResourceBaseTypeEnums.Skin.getCode(), fragmentListener);
            Bundle bundle = new Bundle();
            bundle.putBoolean("vip", true);
            fragment.setArguments(bundle);
            return fragment;
        } else if (title.equals("最新")) {
            Fragment fragment = new SkinResourceFragment(McResourceBaseTypeEnums.Skin.getCode(), fragmentListener);
            Bundle bundle = new Bundle();
            bundle.putBoolean("newest", true);
            fragment.setArguments(bundle);
            return fragment;
        } else if (title.equals("排行")) {
            // The ranking tab uses the six-argument constructor. It passes four empty strings and
            // the download-count code turned into a string by concatenation with "".
            int downloadNumCode = McResourceBaseStartEnums.dl.getCode();
            Fragment fragment = new SkinResourceFragment("", "", "", "", downloadNumCode + "", fragmentListener);
            Bundle bundle = new Bundle();
            bundle.putBoolean("rank", true);
            fragment.setArguments(bundle);
            return fragment;
        } else if (title.equals("分类")) {
            return new ResourceClassifyFragment(McResourceBaseTypeEnums.Skin.getCode(), fragmentListener);
        } else if (title.equals("专题")) {
            return new ResourceSubjectFragment(McResourceBaseTypeEnums.Skin.getCode(), 2, fragmentListener);
        } else {
            // A title with no branch gives null, so any title added to tabTitles5 needs a matching
            // branch here.
            return null;
        }
    }

    @Override
    public String[] getTabNames() {
        return tabTitles5;
    }

    @Override
    public void refreshData() {

        // These lookups depend on tool_resource_main_activity having been set by onCreate, because
        // findViewById returns null before setContentView.
        MyHorizontalScrollView topLinearLayout = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        ViewPager viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        final ImageButton navTabbtn = (ImageButton) findViewById(R.id.navTabbtn);
        setupTabs(topLinearLayout, viewPager, navTabbtn);

    }

    @Override
    public void initTopMenu(final View menu) {

        // This holds the activity in a local so the anonymous listeners below can call its
        // methods.
        final SkinManagerActivity activity = this;
        View item = findViewById(R.id.edit_list_1);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each menu entry hides the menu and collapses resources before it opens the other
                // manager screen.
                menu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openMapManager();
            }
        });
        // The second entry and the skin_below_line view are hidden here rather than given a
        // listener.
        item = findViewById(R.id.edit_list_2);
        item.setVisibility(View.GONE);
        item = findViewById(R.id.skin_below_line);
        item.setVisibility(View.GONE);
        item = findViewById(R.id.edit_list_3);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openTextureManager();
            }
        });
        item = findViewById(R.id.edit_list_6);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openAddonManager();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getResources().getString(R.string.skin_actionbar_title));
        setContentView(R.layout.tool_resource_main_activity);
        // This must follow setContentView because the view it passes is looked up in the layout
        // that was just set.
        setupTopBar(getResources().getString(R.string.skin_actionbar_title),findViewById(R.id.edit_list));
        loadTabs(2);
    }

    @Override
    public void onPageSelected(int switchPageIndex) {
        super.onPageSelected(switchPageIndex);
        // The title can be null here. Only the two titles checked below produce an event, and
        // every other title returns without logging.
        String title = getTabTitle(switchPageIndex);
        if (title != null) {
            String event;
            if (title.equals("专题")) {
                event = "resource_skin_project_click";
            } else if (title.equals("工作室")) {
                event = "resource_skin_workroom_click";
            } else {
                return;
            }
            StatisticsUtil.logEvent(this, event, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the header is hidden and the resources are collapsed again.
        hideHeader();
        collapseResources();
    }
}

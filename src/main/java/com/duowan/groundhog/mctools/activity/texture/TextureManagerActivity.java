/*
 * Provides the texture version of the resource manager: the texture base type, six tab titles, a
 * fragment for each title, and top-menu shortcuts to other managers. On creation it also fetches
 * version and clarity attribute lists through ApiClient into static lists shared by every
 * instance. Each fetch is skipped when its list already has entries, so after one success the data
 * is not fetched again in the same process. Selecting a page sends an analytics event for two
 * specific titles and nothing for the others.
 */
package com.duowan.groundhog.mctools.activity.texture;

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
import com.selbezo.model.entity.VersionItems;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.enums.McResourceParentTypeEnums;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;

public class TextureManagerActivity extends ResourceManagerActivity {

    @Override
    public int getBaseTypeId() {
        return McResourceBaseTypeEnums.Texture.getCode();
    }

    @Override
    public Fragment createFragment(String title) {
        if (title.equals("精品") || (title.equals("推荐") || title.equals("拓展包"))) {
            return new TextureResourceFragment(title, fragmentListener);
        } else if (title.equals("排行")) {
            int pageType = McResourceBaseStartEnums.dl.getCode();
            // Every filter is empty except the page type, which is the dl start code passed as a
            // string.
            Fragment fragment = new TextureListFragment("", "", "", "", "" + pageType, fragmentListener);
            Bundle bundle = new Bundle();
            bundle.putBoolean("rank", true);
            fragment.setArguments(bundle);
            return fragment;
        } else if (title.equals("分类")) {
            return new ResourceClassifyFragment(McResourceBaseTypeEnums.Texture.getCode(), fragmentListener);
        } else if (title.equals("专题")) {
            return new ResourceSubjectFragment(McResourceBaseTypeEnums.Texture.getCode(), 2, fragmentListener);
        }
        return null;
    }

    /**
     * Static and shared across instances; it stays null until a version fetch succeeds.
     */
    public static List<VersionItemsEntity> versionItems;
    /**
     * Starts empty and is only appended to by loadClarityItems.
     */
    public static List<VersionItemsEntity> clarityItems = new ArrayList<VersionItemsEntity>();

    @Override
    public void initTopMenu(final View menu) {
        final TextureManagerActivity activity = this;
        findViewById(R.id.edit_list_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openMapManager();
            }
        });
        findViewById(R.id.edit_list_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
                activity.collapseResources();
                activity.openSkinManager();
            }
        });
        findViewById(R.id.edit_list_6).setOnClickListener(new View.OnClickListener() {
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
        setContentView(R.layout.texture_manager_activity);
        View topMenuView = findViewById(R.id.edit_list);
        this.setupTopBar(getResources().getString(R.string.texture_bar_title), topMenuView);
        this.loadTabs(4);
        loadVersionItems();
        loadClarityItems();//加载分辨率
    }

    /**
     * The tabs appear in this order, and createFragment and onPageSelected compare against these
     * exact strings.
     */
    private static final String[] tabTitles6 = {"精品", "推荐", "排行", "分类", "专题", "拓展包"};

    @Override
    public String[] getTabNames() {
        return tabTitles6;
    }

    /**
     * 加载版本
     */
    private void loadVersionItems() {
        // The request is skipped when versions are already loaded. Failures are ignored, so the
        // next onCreate tries again.
        if (!(versionItems != null && versionItems.size() > 0)) {
            final TextureManagerActivity activity = this;
            ApiClient.getInstance()
                    .getVersionItems(String.valueOf(McResourceBaseTypeEnums.Texture.getCode()), String.valueOf(McResourceParentTypeEnums.Texture.getCode()), new ApiCallback2<VersionItems>() {
                        @Override
                        public void onApiFailure(int errorNo, String errorMsg) {
                        }

                        @Override
                        public void onApiSuccess(VersionItems t) {
                            if (t == null || t.getItems() == null) {
                                return;
                            }
                            // Replaces the shared list as a whole with the fetched items.
                            versionItems = t.getItems();
                        }

                        @Override
                        public boolean isCanceled() {
                            // The request reports itself cancelled once this activity is
                            // finishing.
                            return activity.isFinishing();
                        }

                    });
        }
    }

    private void loadClarityItems() {
        // Unlike the version list, the clarity items are appended to the existing list rather than
        // replacing it.
        if (clarityItems != null && clarityItems.size() > 0) {
            return;
        }
        final TextureManagerActivity activity = this;
        ApiClient.getInstance()
                .getAttributeItems(String.valueOf(McResourceBaseTypeEnums.Texture.getCode()), String.valueOf(McResourceParentTypeEnums.TextureClarity.getCode()), new ApiCallback2<VersionItems>() {
                    @Override
                    public void onApiFailure(int errorNo, String errorMsg) {
                    }

                    @Override
                    public void onApiSuccess(VersionItems t) {
                        if (t == null || t.getItems() == null) {
                            return;
                        }
                        List<VersionItemsEntity> items = t.getItems();
                        if (items != null) {
                            for (VersionItemsEntity item : items) {
                                // Only the entry named exactly "16x" has a suffix added to its
                                // label; all other entries are added unchanged.
                                if (item.getAttributeName().equals("16x")) {
                                    item.setAttributeName("16x(流畅)");
                                }
                                clarityItems.add(item);
                            }
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return activity.isFinishing();
                    }

                });
    }


    @Override
    public void refreshData() {
        // Rebinds the tab strip, the pager and the navigation button found in this activity's
        // layout.
        setupTabs((MyHorizontalScrollView) findViewById(R.id.top_bar), (ViewPager) findViewById(R.id.detail_viewpager), (ImageButton) findViewById(R.id.navTabbtn));
    }

    @Override
    public void onPageSelected(int tab) {
        super.onPageSelected(tab);

        String title = getTabTitle(tab);
        if (title != null) {
            // Only two titles map to an event ID; any other title returns before anything is sent.
            String eventID = null;
            if (title.equals("专题")) {
                eventID = "resource_texture_project_click";
            } else if (title.equals("工作室")) {
                eventID = "resource_texture_workroom_click";
            } else {
                return;
            }
            StatisticsUtil.onEvent(this, eventID, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, the header is hidden and the resources
        // are collapsed.
        this.hideHeader();
        this.collapseResources();
    }
}

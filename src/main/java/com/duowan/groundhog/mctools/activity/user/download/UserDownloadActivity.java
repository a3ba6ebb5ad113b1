/*
 * Shows one user's download history as four swipeable tabs: map, texture, skin and addon. Each tab
 * is a UserDownloadFragment for the same user, filtered by one resource base type. onCreate reads
 * the user id, user name and starting tab index from the intent, sets the title, and links the tab
 * bar and the pager. Swipes reach the tab bar through onPageSelected so its highlight follows the
 * page.
 */
package com.duowan.groundhog.mctools.activity.user.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.StringUtil;

public class UserDownloadActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {
    private CustomViewPager pager;
    private MyHorizontalScrollView tabBar;
    private Long userId = null;
    private String[] tabTitles = null;
    private DownloadPagerAdapter pagerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these titles sets the tab order, and getItem must map positions in the same
        // order.
        tabTitles = new String[]{getResources().getString(R.string.label_map),
                getResources().getString(R.string.label_texture),
                getResources().getString(R.string.label_skin),
                getResources().getString(R.string.label_addon)};
        setContentView(R.layout.tool_resource_main_activity);
        // If the extra is missing, -1 becomes the user id and is passed unchanged to every tab.
        userId = this.getIntent().getLongExtra("userId",-1);
        String userName = getIntent().getStringExtra("userName");
        // A blank user name falls back to a fixed title. Otherwise the name is placed into the
        // userdownload_title format.
        setTitleText(StringUtil.isBlank(userName) ? "下载记录" : String.format(getString(R.string.userdownload_title), userName));

        tabBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        tabBar.setVisibility(View.VISIBLE);
        pager = (CustomViewPager) findViewById(R.id.detail_viewpager);
        tabBar.setup(this, tabTitles.length, tabTitles, pager);
        pagerAdapter = new DownloadPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // The starting tab defaults to 0, the map tab.
        pager.setCurrentItem(getIntent().getIntExtra("index",0));
        // An offscreen limit equal to the tab count keeps all four fragments alive, so a tab does
        // not reload each time it is swiped back into view.
        pager.setOffscreenPageLimit(tabTitles.length);
        pager.setCanScroll(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        tabBar.setCurrentItem(position);
    }

    class DownloadPagerAdapter extends FragmentPagerAdapter {
        public DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        /**
         * Maps a pager position to a type code in the same order as tabTitles. A position outside
         * 0 to 3 would leave the code at 0.
         */
        @Override
        public Fragment getItem(int position) {

            int baseTypeId = 0;
            switch (position) {
                case 0:
                    baseTypeId = McResourceBaseTypeEnums.Map.getCode();
                    break;
                case 1:
                    baseTypeId = McResourceBaseTypeEnums.Texture.getCode();
                    break;
                case 2:
                    baseTypeId = McResourceBaseTypeEnums.Skin.getCode();
                    break;
                case 3:
                    baseTypeId = McResourceBaseTypeEnums.Addon.getCode();
                    break;
            }
            // Each page gets a new fragment for the same user and its own type.
            return new UserDownloadFragment(userId,baseTypeId);
        }
    }
}

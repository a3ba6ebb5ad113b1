/*
 * Hosts one user's favorites as swipeable tabs. The userId extra, which defaults to the logged-in
 * user, sets the title and is passed to every page fragment. FavoritePagerAdapter holds the tab
 * titles and creates one fragment per position in the same order. Its title array also feeds the
 * horizontal tab strip. Page changes update currentPage and the strip's selection, and the nav
 * button moves one page forward from currentPage.
 */
package com.duowan.groundhog.mctools.activity.myfavorite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

public class MyFavoriteActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private long userId;
    private MyHorizontalScrollView tabScrollView;
    /**
     * Margin subtracted from the screen width through dip2px when sizing the tab strip, and also
     * passed to the strip's setup.
     */
    private int sideMargin = 30;
    private int currentPage = 0;
    /**
     * Number of tabs, read from the adapter in onCreate.
     */
    private int pageCount;
    private DisplayMetrics metrics;
    private ImageButton navButton;

    @Override
    public void onClick(View v) {

    }

    class FavoritePagerAdapter extends FragmentPagerAdapter{
        /**
         * Tab titles indexed like getItem: 0 posts, 1 articles, 2 to 7 resource types, 8 seeds.
         * Any reordering here needs the same change in getItem.
         */
        private final String[] titles;

        public FavoritePagerAdapter(FragmentManager fm) {
            super(fm);
            titles = new String[]{
                    getResources().getString(R.string.post),getResources().getString(R.string.article), McResourceBaseTypeEnums.Map.getName(),McResourceBaseTypeEnums.Script.getName(),
                    McResourceBaseTypeEnums.Texture.getName(),McResourceBaseTypeEnums.Skin.getName(),
                    McResourceBaseTypeEnums.Addon.getName(),McResourceBaseTypeEnums.ExpandPackage.getName(),getResources().getString(R.string.res_seed_name)
            };
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {

            if(position==0){
                return new MyFavoritePostFragment(userId);
            }else if(position==1){
                return new ArticalFavoriteFragment(userId);
            }else if(position==2){
                return new FavoriteResFragment(McResourceBaseTypeEnums.Map.getCode(),userId);
            }else if(position==3){
                return new FavoriteResFragment(McResourceBaseTypeEnums.Script.getCode(),userId);
            }else if(position==4){
                return new FavoriteResFragment(McResourceBaseTypeEnums.Texture.getCode(),userId);
            }else if(position==5){
                return new FavoriteResFragment(McResourceBaseTypeEnums.Skin.getCode(),userId);
            }else if(position==8){//种子
                return new FavoriteResFragment(McResourceBaseTypeEnums.Seed.getCode(),userId);
            }else if(position==6){
                return new FavoriteResFragment(McResourceBaseTypeEnums.Addon.getCode(),userId);
            }
            else if(position==7){
                return new FavoriteResFragment(McResourceBaseTypeEnums.ExpandPackage.getCode(),userId);
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_favorite_main_layout);
        setRightIconBackground(R.drawable.ic_more);
        userId = getIntent().getLongExtra("userId", MyApplication.getInstance().getLoginUserId());
        if (userId == MyApplication.getInstance().getLoginUserId()) {
            ((TextView) this.findViewById(R.id.title)).setText(getResources().getString(R.string.my_fav));
        } else {
            String userName = getIntent().getStringExtra("userName");
            if (userName == null) {
                userName = "Ta的收藏";
            } else {
                userName += "的收藏";
            }
            ((TextView) this.findViewById(R.id.title)).setText(userName);
        }
        metrics = getResources().getDisplayMetrics();
        FavoritePagerAdapter pagerAdapter = new FavoritePagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        tabScrollView = (MyHorizontalScrollView) findViewById(R.id.tabs);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        pageCount = pagerAdapter.getCount();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // The tab strip is as wide as the screen in pixels minus the pixel value dip2px returns
        // for sideMargin, and it fills the parent's height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mDisplayMetrics.widthPixels - DensityUtil.dip2px(this, sideMargin), FrameLayout.LayoutParams.MATCH_PARENT);
        tabScrollView.setLayoutParams(lp);
        String strings[] = pagerAdapter.titles;
        final ViewPager mPager = pager;
        // The strip receives the pager's own title array and the pager, so its labels match the
        // pages one for one.
        this.tabScrollView.setup(this, 5, strings, null, mPager, null, sideMargin);

        navButton = (ImageButton) findViewById(R.id.navTabbtn);
        navButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves forward from currentPage, which onPageSelected keeps in step with the
                // pager.
                if (currentPage < pageCount) {
                    mPager.setCurrentItem(currentPage + 1);
                }
            }

        });
        navButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        tabScrollView.setCurrentItem(currentPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

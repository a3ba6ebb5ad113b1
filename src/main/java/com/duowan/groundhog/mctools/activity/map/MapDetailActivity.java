package com.duowan.groundhog.mctools.activity.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.util.StatisticsUtil;

/**
 * Two pages: map details at index 0 and comments at index 1.
 */
public class MapDetailActivity extends ResourceDetailActivity implements ViewPager.OnPageChangeListener
{

    private ViewPager viewPager;
    private ScrollTabpage tabBar;
    private MapPagerAdapter pagerAdapter;
    private CommentFragment commentFragment;

   
    class MapPagerAdapter extends FragmentPagerAdapter
    {

        public MapPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos)
        {
            BaseLoadingFragment frag = null;
            switch (pos)
            {
                case 0:
                    frag = new MapDetailFragment(personalWorkId, resourceId);
                    break;
                case 1:
                    // Comments are keyed by resourceId when it is positive, else by
                    // personalWorkId. Example: resourceId 0 and personalWorkId 57 give "57".
                    commentFragment = new CommentFragment((resourceId > 0 ? resourceId + "" : personalWorkId + ""), 2, false);
                    frag = commentFragment;
                    break;
                default:
                    break;
            }
            return frag;
        }

        @Override
        public int getCount()
        {

            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // FragmentPagerAdapter can reuse a fragment already held by the FragmentManager
            // without calling getItem, so the comment fragment is captured here as well.
            Object f = super.instantiateItem(container, position);
            if (f instanceof CommentFragment)
            {
                commentFragment = (CommentFragment) f;
            }
            return f;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_fragment_map);
        viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        pagerAdapter = new MapPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // Keeps both pages alive, so commentFragment stays valid while the details page is shown.
        viewPager.setOffscreenPageLimit(2);
        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setVisibility(View.GONE);
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(ScrollTabpage tabView, int index)
            {
                viewPager.setCurrentItem(index);
            }
        });
        // The tab count must match getCount, which is 2.
        tabBar.populateTabs(new String[] { "详情介绍", "玩家评论" }, 2);
        tabBar.setVisibility(View.VISIBLE);
        StatisticsUtil.logEvent(context, "map_detail", (String) null);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int pos)
    {
        tabBar.setCurrentItemIndex(pos);
    }

    @Override
    protected void onResume()
    {
        super.onResume(); 
        GameUtils.restoreFloatWindow(context);
    }

	public void setTagLayoutVisible(boolean isActivity) {

		findViewById(R.id.tag_layout).setVisibility(isActivity ? View.VISIBLE : View.GONE);

	}

	/**
	 * Does nothing until the comment page has been created. The same holds for loadRewardInfo.
	 */
	public void setCommentCount(int commentCount) {

		if(commentFragment != null){		
			commentFragment.setLockState(commentCount);
		}		
	}
	
	public void loadRewardInfo(long userId){

		if(commentFragment != null){
			commentFragment.setUserId(userId);
		}		
	}
	
	@Override
	protected void onRewardFinished() {
		// Skipped while finishing. Otherwise it switches to the comments page before starting the
		// rating submit.
		if(!isFinishing()){
			if(viewPager != null){
				viewPager.setCurrentItem(1);
			}
			if(commentFragment != null){
				commentFragment.startRatingSubmit();
			}
		}
	}
	
	
}

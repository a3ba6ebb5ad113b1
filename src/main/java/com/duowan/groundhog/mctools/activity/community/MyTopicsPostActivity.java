/*
 * Shows one user's own posts and replies in two swipeable tabs. onCreate reads the target userId,
 * falling back to the signed-in user, and sets the title. initPager then builds the pager, whose
 * adapter creates each tab's fragment from that userId. The tab bar and the pager are linked
 * through setup, and onPageSelected keeps the tab highlight in step with swipes. One comparison of
 * userId with the login id picks first-person or third-person wording for both the title and the
 * tab labels.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.MyHorizontalScrollView;

/**
 * 我或他人的主题帖
 */
public class MyTopicsPostActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {
    private PostsPagerAdapter pagerAdapter;

    private MyHorizontalScrollView tabBar;

    /**
     * Position 0 holds the user's posts and position 1 their replies. Both are the same fragment
     * class and differ only in content type.
     */
    class PostsPagerAdapter extends FragmentPagerAdapter {

        public PostsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Builds a new fragment on each call. FragmentPagerAdapter asks again only when its
         * FragmentManager holds no fragment for that position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new MyPostReplyFragment(MyPostReplyFragment.ContentType.Post, userId);
                    break;
                case 1:
                    fragment = new MyPostReplyFragment(MyPostReplyFragment.ContentType.Reply, userId);
                    break;
                // Unreachable while getCount returns 2. Any other position would give a null
                // fragment.
                default:
                    break;
            }

            return fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_my_topics_post);
        setTitleText(getResources().getString(R.string.community_my_topics_post));
        // Defaults to the signed-in user, so an intent without userId shows the caller's own
        // posts. The same comparison picks the title and the tab labels.
        userId = getIntent().getLongExtra("userId", MyApplication.getInstance().getLoginUserId());
        if (userId == MyApplication.getInstance().getLoginUserId()) {
            ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.community_my_topics_post));
        } else {
            // Read only when viewing someone else. A missing name falls back to a generic
            // third-person title instead of showing null.
            String userName = getIntent().getStringExtra("userName");
            if (userName == null) {
                ((TextView) findViewById(R.id.title)).setText("Ta的主题帖");
            } else {
                ((TextView) findViewById(R.id.title)).setText(userName + "的主题帖");
            }
        }
        // This must run after userId is set, because getItem reads it.
        initPager();
    }

    private void initPager() {
        pagerAdapter = new PostsPagerAdapter(this.getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(0);
        tabBar = (MyHorizontalScrollView) findViewById(R.id.tab_bar);
        // The login id is read again here instead of reused from onCreate. It should match,
        // because both reads happen in the same onCreate call.
        long currUserId = MyApplication.getInstance().getLoginUserId();
        if (userId == currUserId) {
            this.tabBar.setup(this, 2, new String[]{"我发表的", "我的回帖"}, pager);
        } else {
            this.tabBar.setup(this, 2, new String[]{"Ta发表的", "Ta的回帖"}, pager);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set in onCreate before the pager is built.
     */
    private long userId;

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes from swipes arrive here, so the tab bar's highlight follows the pager.
        tabBar.setCurrentItem(position);
    }

}

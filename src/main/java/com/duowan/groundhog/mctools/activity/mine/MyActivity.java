/*
 * Shows a user's follow lists in a paged view whose page count and first-page arguments depend on
 * the chosen list type. onCreate reads the user id, nickname, type and last-attended time from the
 * intent, falling back to the logged-in user and to SettingsStore. It then builds the pager and
 * calls reload, which sets the title, the page count and the top bar. For the logged-in user,
 * three tab clicks change type and tabCount and call refreshPages, which rebuilds the pager and
 * makes the cached first fragment reload with the new type. Fragments are cached in a map keyed by
 * position so refreshPages can reach the live first page.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.edit.WorkEditListener;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.core.channel.SettingsStore;

import java.util.HashMap;
import java.util.Map;

public class MyActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener,WorkEditListener{
    private MyHorizontalScrollView topBar;
    private CustomViewPager pageView;
    private FragmentPagerAdapter pagerAdapter;
    private View editList;
    private long userId;
    private String nickname;
    /**
     * Selects the list: 0 gives two pages, while 1 and 6 give one page. It is passed to the first
     * fragment and rewritten by the tab listeners.
     */
    private int type = 0;
    private long lastAttendedTime;

    /**
     * Gates the tab listeners, the search panel and the title branch in reload.
     */
    private boolean isCurrentUser() {
        return userId == MyApplication.getInstance().getLoginUserId();
    }

    /**
     * Both getItem and instantiateItem write to this map, so it holds the fragment the pager
     * really uses at each position, including fragments restored by the FragmentManager.
     */
    private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();


    private void initPager() {
        pageView = (CustomViewPager) findViewById(R.id.pageview);
        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        pageView.setOnPageChangeListener(this);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pageView.setAdapter(pagerAdapter);
        // The top bar gets two titles and the pager, so tab taps move the pager; onPageSelected
        // keeps the bar in step when the user swipes.
        topBar.setup(this, 2, tabTitles, pageView);

        pageView.setCanScroll(true);
        pagerAdapter.notifyDataSetChanged();

    }
    /**
     * Read by getCount. It is set to 2 for type 0 and to 1 otherwise, and updateTopBarVisibility
     * hides the bar when it is 1.
     */
    private int tabCount = 2;
    private String[] tabTitles = new String[] { "", "" };

    class TabPagerAdapter extends FragmentPagerAdapter {



        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Reuse a cached fragment so that the arguments for each position are built only once.
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                // first page lists the attentions, the second one the workroom attentions
                if(position==0){
                    fragment = new MyAttentionFragment();
                    Bundle b = new Bundle();
                    b.putLong("user_id", userId);
                    b.putString("user_nickname", nickname);
                    b.putInt("my_type",type);
                    b.putLong("last_attended_time_for_id_",lastAttendedTime);
                    fragment.setArguments(b);
                }else{
                    fragment = new WorkRoomAttentionFragment();
                    Bundle b = new Bundle();
                    b.putLong("user_id", userId);
                    fragment.setArguments(b);
                }
            }

            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can return a fragment restored from saved state without calling
            // getItem, so the map is refreshed here as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_activity_layout);
        // Without a user_id extra, the activity shows the logged-in user.
        userId = getIntent().getLongExtra("user_id", MyApplication.getInstance().getLoginUserId());
        nickname = getIntent().getStringExtra("user_nickname");
        type = getIntent().getIntExtra("my_type",0);
        lastAttendedTime = getIntent().getLongExtra("last_attended_time_for_id_",0);
        // Zero means the intent carried no time, so the value stored for this user is used
        // instead.
        if(lastAttendedTime==0){
            lastAttendedTime = SettingsStore.getLastAttendedTime(this,userId);
        }
        if(isCurrentUser()){
            showReflashPanel("", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MyActivity.this, UserMixtureSearchActivity.class));
                }
            });
            // Only the logged-in user's view gets the list-type switches and the resource toggle
            // callback.
            initTabListeners();
            setResourceToggleListener(this);
        }

        // initPager must run before reload, because reload uses pageView, pagerAdapter and topBar.
        initPager();
        reload();

    }

    @Override
    public void hideEditList() {
        editList.setVisibility(View.GONE);
    }

    @Override
    public void showEditList() {
        editList.setVisibility(View.VISIBLE);
    }

    private void initTabListeners() {
        if (editList == null) {
            editList = findViewById(R.id.edit_list);
        }
        // Each tab listener hides the edit list, sets type and tabCount, then calls refreshPages
        // to rebuild the pager. Type 0 keeps two pages, and types 1 and 6 keep one.
        findViewById(R.id.my_attentions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editList.setVisibility(View.GONE);
                collapseResources();
                type = 0;
                setTitleText("");
                tabCount = 2;
                refreshPages();
            }
        });
        findViewById(R.id.my_fans).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editList.setVisibility(View.GONE);
                collapseResources();
                type = 1;
                setTitleText("");

                tabCount = 1;
                refreshPages();

            }
        });

        findViewById(R.id.my_friends).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editList.setVisibility(View.GONE);
                collapseResources();
                type = 6;
                setTitleText("");

                tabCount = 1;
                refreshPages();
            }
        });
    }

    public void reload(){
        // Default to one page; only type 0 raises it to two. For example, type 1 leaves tabCount
        // at 1, so updateTopBarVisibility hides the bar.
        tabCount = 1;
        if(isCurrentUser()){
            if(type==0){
                setTitleText("");
                tabCount = 2;
            }else if(1==type){
                setTitleText("");
            }else if(6==type) {
                setTitleText("");
            }
            collapseEditList();
            collapseResources();
        } else{
            if(type==0){
                setTitleText(nickname + "");
                tabCount = 2;
            }else if(1==type){
                setTitleText(nickname + "" + "");
            }else if(6==type) {
                setTitleText(nickname + "" + "");
            }
        }
        // Returning to page 0 matters when tabCount drops to 1 and page 1 no longer exists.
        pageView.setCurrentItem(0);
        pagerAdapter.notifyDataSetChanged();
        updateTopBarVisibility();
    }

    public void updateTopBarVisibility() {
        topBar.setVisibility(tabCount==1?View.GONE:View.VISIBLE);
    }

    public void refreshPages() {
        // Notifies the adapter around the move to page 0, then gives the new type to the cached
        // first fragment and has it clear and reload its list. Any exception, such as a missing
        // fragment at position 0, is only printed.
        try {
            pagerAdapter.notifyDataSetChanged();
            pageView.setCurrentItem(0);
            pagerAdapter.notifyDataSetChanged();
            updateTopBarVisibility();
            MyAttentionFragment fragment = (MyAttentionFragment) fragments.get(0);
            fragment.resetList();
            fragment.setType(type);
            fragment.updateFriendTip();
            fragment.loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the top bar's highlighted tab on the page the user reached by swiping.
        topBar.setCurrentItem(position);

    }


    /**
     * reload calls this only for the logged-in user's view.
     */
    public void collapseEditList(){
        editList.setVisibility(View.GONE);
        collapseResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Builds the online hall screen as a view pager whose adapter reports a single page, the friend
 * game list. On creation it starts a one-time fetch of game type names into a static map, which
 * OnlineFriendFragment reads when it labels rows. It also registers a download-complete receiver
 * for the activity's lifetime, removes it in onDestroy, and records a statistics event.
 */
package com.duowan.groundhog.mctools.activity.online.net;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.brocast.DownloadCompleteReceiver;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.McOnlineServerEntityRespone;
import com.selbezo.model.entity.McOnlineServerTagEntity;
import com.selbezo.util.StatisticsUtil;

import java.util.HashMap;

public class NetHallActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {
    private String hallUrl;
    private CustomViewPager viewPager;
    private int currentPage = 0;
    private NetHallActivity hallActivity;
    private HallPagerAdapter pagerAdapter;
    private String[] tags;
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * Fragment pager adapter that maps each page position to a new fragment.
     */
    class HallPagerAdapter extends FragmentPagerAdapter {

        public HallPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Because the count is 1, the pager only ever asks for position 0. Position 1 would
            // give a ServerListFragment, and any higher position gives null.
            return 1;
        }

        @Override
        public Fragment getItem(int i) {
            if (i == 0)
                return new OnlineFriendFragment();
            if (i == 1)
                return new ServerListFragment();

            return null;
        }

    }

    // Game type id -> display name, filled once from the server
    public static HashMap<String, String> gameTypeNames;

    /**
     * Skips the call once the map has entries. Otherwise it puts in a new empty map before the
     * request, so readers see an empty map until the response arrives. After a failure the map
     * stays empty, and the next call tries again.
     */
    public void loadGameTypes() {
        if (NetHallActivity.gameTypeNames != null && NetHallActivity.gameTypeNames.size() > 0)
            return;
        gameTypeNames = new HashMap<>();
        ApiClient.getInstance().loadServerTags(new ApiCallback2<McOnlineServerEntityRespone>() {
            @Override
            public void onLoadFailed(int status, String errorMsg) {

            }

            @Override
            public void onServersLoaded(McOnlineServerEntityRespone result) {
                if (result != null)
                    if (result.data != null) {
                        for (McOnlineServerTagEntity server : result.data) {
                            // The id is stored as a string because friend rows look it up with
                            // their gameMode string.
                            gameTypeNames.put(String.valueOf(server.id), server.name);
                        }
                    }

            }

            @Override
            public boolean isCanceled() {
                // Returning false never cancels the request, so the static map is filled even if
                // the activity has already closed.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        setTitleText(getResources().getString(R.string.online_hall_title));
        // The t query value is the current time in milliseconds, so each onCreate builds a
        // different address.
        hallUrl = "http://www.gamebox.example/box/article/app/70837.html?t=" + System.currentTimeMillis();
        hallActivity = this;
        // The comma-separated string resource is split into an array of page titles.
        tags = getResources().getString(R.string.online_hall_tag).split(",");
        findViewById(R.id.top_bar_frame).setVisibility(View.GONE);

        viewPager = (CustomViewPager) this.findViewById(R.id.detail_viewpager);

        pagerAdapter = new HallPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);

        // Keeps up to two pages on each side of the current one alive while the user swipes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCanScroll(true);
        loadGameTypes();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        // Registered against the download manager's completion broadcast. The receiver field is
        // what onDestroy checks before it unregisters.
        hallActivity.registerReceiver(downloadReceiver, filter);
        StatisticsUtil.onEvent((Context) hallActivity, "online_detail", (String) null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null)
            hallActivity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // Records the selected index. The other two page callbacks ignore their events.
        currentPage = index;
    }
}

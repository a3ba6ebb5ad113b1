/*
 * Hosts a two-page swipeable screen: page 0 shows VideoListFragment and page 1 shows
 * VideoRecordFragment, with the top scroll bar and the pager kept in step through onPageSelected.
 * On creation it also finds the storage volume chosen by the video-storage preference and shows
 * that volume's total and free bytes plus a capacity bar. refreshStorageInfo is public and can be
 * called again to redraw those labels.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.util.StorageUtils.StorageVolume;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.StatisticsUtil;

import java.util.List;

public class VideoManagerActivity extends BaseActionBarActivity  implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private Activity       activity;
    private MyHorizontalScrollView topBar;
    private CustomViewPager   viewPager;
    private VideoPagerAdapter    pagerAdapter;

    private TextView availableSizeView;
    private TextView totalSizeView;
    private ProgressBar capacityBar;

    @Override
    public void onClick(View v)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_manager);
        activity = this;
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(getResources().getString(R.string.my_video));
        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);

        availableSizeView = (TextView) findViewById(R.id.tv_available_size);
        totalSizeView = (TextView) findViewById(R.id.tv_total_size);
        capacityBar =(ProgressBar) findViewById(R.id.pb_capacity);

        pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // With only two pages, a limit of 2 keeps both fragments attached, so swiping never
        // destroys and recreates either page.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCanScroll(true);
        viewPager.setOnPageChangeListener(this);
        // The tab count 2 must match VideoPagerAdapter.getCount; the pager is passed in so the bar
        // is tied to the same pages.
        topBar.setup(activity, 2, new String[] {
                "", "" }, null, viewPager, null);

        refreshStorageInfo();
    }

    public void refreshStorageInfo() {
        boolean videoSd = AppPreferences.VideoDefinitionPrefs.isVideoStoreSd(this, true);
        //      在sd卡不可用 的情况下 不使用sd卡，只用内置卡
        if(!StorageUtils.hasWritableVolume(VideoManagerActivity.this)){
            videoSd = false;
        }
        List<StorageVolume> storageVolumes = StorageUtils.getStorageVolumes(this);
        long total = 0, available = 0;
        if (storageVolumes != null && storageVolumes.size() > 0) {
            // Takes the first mounted removable volume when SD storage is chosen, otherwise the
            // first mounted non-removable one; if none matches, total and available stay 0.
            if(videoSd){
                for (StorageVolume sv : storageVolumes) {
                    if (sv.isMounted() && sv.isRemovable()) {
                        total = sv.getTotalBytes();
                        available = sv.getAvailableBytes();
                        break;
                    }
                }
            } else {
                for (StorageVolume sv : storageVolumes) {
                    if (sv.isMounted() && !sv.isRemovable()) {
                        total = sv.getTotalBytes();
                        available = sv.getAvailableBytes();
                        break;
                    }
                }
            }
        }
        totalSizeView.setText(getResources().getString(R.string.video_download_internal_total,
                Formatter.formatFileSize(this, total)));
        availableSizeView.setText(getResources().getString(R.string.video_download_internal_available,
                Formatter.formatFileSize(this,available)));
        // no matching volume leaves the total at zero
        int progress = total > 0 ? Integer.valueOf("" + available * 100 / total) : 0;
        // progress is the free share in whole percent, so the bar shows used space: 32 GB total
        // with 8 GB free gives 8*100/32 = 25 and a bar of 75. Integer division truncates, and a
        // zero total gives progress 0 and a full bar.
        capacityBar.setProgress(100 - progress);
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
    public void onPageSelected(int position)
    {
        // Keeps the tab highlight in step when the page changes by swipe as well as by tab.
        topBar.setCurrentItem(position);
        // The statistics event fires only for the recordings page.
        if (position == 1) {
            StatisticsUtil.onEvent(activity, "mine_record", null);
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment for that position is already held
     * by the manager, so each call builds a fresh instance.
     */
    class VideoPagerAdapter extends FragmentPagerAdapter
    {
        public VideoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public Fragment getItem(int position)
        {
            if (position == 0) {
                return new VideoListFragment();
            } else if (position == 1) {
                return new VideoRecordFragment();
            }
            // Not reached while getCount returns 2.
            return null;
        }
    }

}

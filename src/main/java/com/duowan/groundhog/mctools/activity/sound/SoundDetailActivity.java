/*
 * Shows a sound resource's detail screen as a two-page ViewPager, with a detail page and a comment
 * page, kept in step with a scrolling tab bar. onCreate reads the item id and the download flag
 * from the launching intent into fields that the page adapter passes to each page fragment. The
 * top bar gets a share icon that opens the share screen only once a ShareEntity has been stored
 * through setShareEntity. Each time the screen resumes with a logged-in user, the favorite state
 * is fetched again and the favorite icon is updated from the callback.
 */
package com.duowan.groundhog.mctools.activity.sound;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.map.CommentFragment;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.util.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class SoundDetailActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private DetailPagerAdapter pagerAdapter;
    ShareEntity shareEntity;
    private ImageView favoriteView;
    private boolean isDownload = false;
    public boolean isLoaded = false;
    private String detailId;
    private Context context;
    private InputMethodManager inputMethodManager;
    private boolean favorited;


    public ShareEntity getShareEntity() {
        return shareEntity;
    }

    public void setShareEntity(ShareEntity shareEntity) {
        this.shareEntity = shareEntity;
    }

    private ScrollTabpage tabBar;

    /**
     * Uses GONE rather than INVISIBLE when hiding, so the tag layout gives up its space in the
     * layout.
     */
    public void setTagLayoutVisible(boolean isVisible) {
        findViewById(R.id.tag_layout).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.detail_fragment_map);
        context=this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        favoriteView = (ImageView) findViewById(R.id.favorite_view);
        // favoriteClickListener is a field initialized when the activity is constructed, so it is
        // already non-null here even though it is declared further down.
        showFavoriteButton(favoriteClickListener);

        viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        pagerAdapter = new DetailPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // A limit of 2 covers both pages, so neither fragment is destroyed while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);

        getIntent().getStringExtra("title");
        setTitleText("");

        isDownload=getIntent().getBooleanExtra("isDownload",false);
        detailId = getIntent().getStringExtra("detailId");

        // A missing "statue" extra defaults to 0, so the refresh point is hidden unless the caller
        // passes a nonzero value.
        if ( getIntent().getIntExtra("statue",0)==0){
            hideReflashPoint();
        }

        setRightIconBackground(R.drawable.share_icon);
        showRightIcon(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing until setShareEntity has stored a non-null entity.
                if (getShareEntity() != null) {
                    Intent intent = new Intent(SoundDetailActivity.this, SharePlaformActivity.class);
                    intent.putExtra("ShareEntity", getShareEntity());
                    startActivity(intent);
                }
            }
        });

        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setVisibility(View.GONE);
        // Tab selection moves the pager, and onPageSelected moves the tab back, so both stay on
        // the same index whichever one the user touches.
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            @Override
            public void onTabSelected(ScrollTabpage tabpage, int newSelectedIndex) {
                viewPager.setCurrentItem(newSelectedIndex);
            }
        });
        // The two labels match the adapter's two positions in order: the detail page first, then
        // comments.
        tabBar.populateTabs(new String[]{"详情介绍", "玩家评论"}, 2);
        tabBar.setVisibility(View.VISIBLE);

    }



    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tabBar.setCurrentItemIndex(position);
    }

    /**
     * Position 0 builds the sound detail fragment and position 1 builds the comment fragment, both
     * for the same detailId. getCount fixes the count at 2, so the null fallback in getItem is
     * never reached by the pager.
     */
    class DetailPagerAdapter extends FragmentPagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frament = null;
            if (position == 0) {
                // isDownload comes from the intent extra and defaults to false when the caller
                // leaves it out.
                frament = new SoundDetailFragment(detailId, isDownload);
            } else if (position == 1) {
                frament = new CommentFragment(detailId, 2, false);
            }

            return frament;
        }

    }
    /**
     * Sends a favorite-check request and sets the icon from the outcome. Error code 201 marks the
     * item favorited with the pressed icon, success shows the plain icon with favorited false, and
     * any other failure leaves both unchanged.
     */
    private void addFavorite( String bigObjectId, String bigObjectType) {

        Map<String, String> headerMap = ((MyApplication) context.getApplicationContext()).getHeaderMap();
        String sessionKey = ((MyApplication) context.getApplicationContext()).getSessionKey();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().checkFavorite(headerMap, sessionKey, userId, bigObjectId, bigObjectType,
                new ApiCallback2<JSONObject>() {
                    @Override
                    public void onRequestFailed(int errorCode, String message) {
                        if (errorCode == 201) {
                            favorited=true;
                            favoriteView.setImageResource(R.drawable.ic_fav_press);
                        }


                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        favoriteView.setImageResource(R.drawable.ic_fav);
                        favorited=false;
                    }
                    @Override
                    public boolean isCancelled() {
                        // Reports the request as cancelled once the activity is finishing.
                        return isFinishing();
                    }
                });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Guests skip the check entirely, so the icon keeps whatever image the layout gives it.
        if (  ((MyApplication)context.getApplicationContext()).isLoggedIn()){

            // The resource type is sent as the decimal string of the enum's code.
            addFavorite(detailId, String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()));
        }


    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, so the keyboard closes at the start of a touch that reaches
        // the activity. The event is then passed on unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Both checks are needed because hideSoftInputFromWindow needs the window token of a
            // focused view, and either can be null.
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only clicks from favorite_layout react, showing a toast that sound effects cannot be
            // favorited. Clicks from any other view id fall through silently.
            switch (v.getId()) {
                case R.id.favorite_layout:
                        ToastUtil.showToast(context,"音效不能收藏哦");


            }
        }
    };
}

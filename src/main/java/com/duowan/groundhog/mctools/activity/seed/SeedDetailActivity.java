/*
 * Shows one seed resource on a two-page ViewPager, with a detail fragment on the first page and a
 * comment fragment on the second. Both pages are keyed by detailId, read from the "detailId"
 * intent extra or, when that is blank, from the "resourceId" query parameter of the intent's data
 * URI. A ScrollTabpage is kept in step with the pager in both directions: a selected tab sets the
 * page and a selected page sets the tab index. Favorite state lives in the favorited flag and the
 * favorite icon. checkFavorite refreshes it on every onResume, and favoriteClickListener either
 * adds or cancels the favorite based on that flag, or asks a logged-out user to log in. The share
 * icon opens the share screen only after a ShareEntity has been supplied through setShareEntity.
 */
package com.duowan.groundhog.mctools.activity.seed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.map.CommentFragment;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class SeedDetailActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private SeedPagerAdapter pagerAdapter;

    private String detailId;
    /**
     * Null until setShareEntity is called, and while it is null the share icon does nothing.
     */
    ShareEntity shareEntity;

    /**
     * Holds the comment fragment only; getItem assigns it when page 1 is created, and before that
     * setMapId has no effect.
     */
    private CommentFragment mapFragment;

    private Context context;

    private InputMethodManager inputMethodManager;

    /**
     * Chooses whether a tap adds or cancels the favorite; only the API callbacks change it, always
     * together with the icon.
     */
    private boolean favorited;
    private ImageView favoriteView;

    private final String TAG = "SeedDetailActivity";
    private ScrollTabpage tabBar;

    public ShareEntity getShareEntity() {
        return shareEntity;
    }

    /**
     * Forwards the id to the comment fragment's setUserId.
     */
    public void setMapId(long id) {
        if (mapFragment != null) {
            mapFragment.setUserId(id);
        }
    }

    public void setShareEntity(ShareEntity shareEntity) {
        this.shareEntity = shareEntity;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden tag layout takes up no space.
     */
    public void setTagLayoutVisible(boolean isVisible) {
        findViewById(R.id.tag_layout).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_fragment_map);
        context = this;

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        favoriteView = (ImageView) findViewById(R.id.favorite_view);
        // The listener acts only on a view whose id is favorite_layout.
        showFavoriteButton(favoriteClickListener);

        viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        pagerAdapter = new SeedPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The activity receives page changes so onPageSelected can move the tab highlight.
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // The app has only two pages, so once both fragments are created neither is torn down
        // while off-screen.
        viewPager.setOffscreenPageLimit(2);
        // An explicit extra takes priority; if neither source gives a value, detailId stays null
        // or blank.
        detailId = getIntent().getStringExtra("detailId");
        if (StringUtil.isBlank(detailId)) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                detailId = uri.getQueryParameter("resourceId");
            }
        }

        setTitleText("");
        setRightIconBackground(R.drawable.share_icon);
        showRightIcon(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is shared until a ShareEntity has been set.
                if (getShareEntity() != null) {
                    Intent intent = new Intent(SeedDetailActivity.this, SharePlaformActivity.class);
                    intent.putExtra("ShareEntity", getShareEntity());
                    startActivity(intent);
                }
            }
        });

        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setVisibility(View.GONE);
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {

            @Override
            public void onTabSelected(ScrollTabpage scrollTabpage, int previousIndex) {
                // The parameter named previousIndex is used as the index of the page to show.
                viewPager.setCurrentItem(previousIndex);
            }
        });
        String[] tabTitles = new String[] { "详情介绍", "玩家评论" };
        // Tab titles follow page order, with index 0 for details and index 1 for comments.
        tabBar.populateTabs(tabTitles, 2);
        tabBar.setVisibility(View.VISIBLE);

        // Reports the seed_detail statistics event once for each creation of the activity.
        StatisticsUtil.reportEvent(context, "seed_detail", null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight matched to the page when the user swipes.
        tabBar.setCurrentItemIndex(position);
    }

    /**
     * Adapter of viewpager.
     */
    class SeedPagerAdapter extends FragmentPagerAdapter {

        public SeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two, so getItem only ever sees positions 0 and 1.
            return 2;
        }

        @Override
        public Fragment getItem(int pos) {
            BaseLoadingFragment fragment = null;
            if (pos == 0) {
                // Reads detailId at the moment the fragment is created.
                fragment = new SeedDetailFragment(detailId);
            } else if (pos == 1) {
                // Kept in mapFragment so setMapId can reach it later.
                mapFragment = new CommentFragment(detailId, 2, false);
                fragment = mapFragment;
            }
            return fragment;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a favorite change made elsewhere shows when the user
        // returns.
        checkFavorite(detailId, String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()));
    }

    /**
     * The header map, login token and user id all come from the application object, as in
     * addFavorite and cancelFavorite.
     */
    private void checkFavorite(String resourceId, String resourceType) {
        Map<String, String> headMap = ((MyApplication) context.getApplicationContext()).getHeadMap();
        String loginToken = ((MyApplication) context.getApplicationContext()).getLoginToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        ApiClient.getFavoriteApi().checkFavorite(headMap, loginToken, userId, resourceId, resourceType,
                new ApiCallback2<JSONObject>() {

                    @Override
                    public void onApiSuccess(JSONObject result) {
                        // Success here means the resource is not yet a favorite, so the outline
                        // icon is shown and the flag is cleared.
                        favoriteView.setImageResource(R.drawable.ic_fav);
                        favorited = false;
                    }

                    // Any error code other than 201 leaves the flag and the icon unchanged.
                    @Override
                    public void onApiFailure(int errorCode, String errorMessage) {
                        // 201: already favorited
                        if (errorCode == 201) {
                            favorited = true;
                            favoriteView.setImageResource(R.drawable.ic_fav_press);
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        // Marks the request as canceled once the activity is finishing.
                        return isFinishing();
                    }
                });
    }

    /**
     * Checks login first; a logged-in user's tap is routed by favorited to cancelFavorite when
     * true or addFavorite when false.
     */
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.favorite_layout:
                boolean isLogin = (((MyApplication) context.getApplicationContext())).isLogin();
                if (isLogin) {
                    if (favorited) {
                        cancelFavorite(detailId,
                                String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()));
                    } else {
                        addFavorite(detailId,
                                String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()));
                    }
                } else {
                    showLoginTips();
                }
                break;
            }

        }
    };

    /**
     * Sends the resource type plus the Seed base-type code. On success it shows a toast, switches
     * to the filled icon and sets favorited; on failure it shows the server's message and changes
     * nothing.
     */
    private void addFavorite(String resourceId, String resourceType) {
        Map<String, String> headMap = ((MyApplication) context.getApplicationContext()).getHeadMap();
        String loginToken = ((MyApplication) context.getApplicationContext()).getLoginToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        ApiClient
                .getFavoriteApi()
                .addFavorite(headMap, loginToken, userId, resourceId, resourceType,
                        String.valueOf(McResourceBaseTypeEnums.Seed.getCode()),
                        new ApiCallback2<JSONObject>() {

                            @Override
                            public void onApiSuccess(JSONObject result) {
                                ToastUtil.showToast(
                                        context,
                                        context.getResources().getString(
                                                R.string.favorite_success_toast));
                                favoriteView.setImageResource(R.drawable.ic_fav_press);
                                favorited = true;
                            }

                            @Override
                            public void onApiFailure(int errorCode, String errorMessage) {
                                ToastUtil.showToast(context, errorMessage);
                            }

                            @Override
                            public boolean isCanceled() {
                                return isFinishing();
                            }
                        });
    }

    /**
     * Mirrors addFavorite: on success it shows a toast, switches to the outline icon and clears
     * favorited; on failure it only shows the message.
     */
    private void cancelFavorite(String resourceId, String resourceType) {
        Map<String, String> headMap = ((MyApplication) context.getApplicationContext()).getHeadMap();
        String loginToken = ((MyApplication) context.getApplicationContext()).getLoginToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        ApiClient.getFavoriteApi().cancelFavorite(headMap, loginToken, userId, resourceId, resourceType,
                new ApiCallback2<JSONObject>() {

                    @Override
                    public void onApiSuccess(JSONObject result) {
                        ToastUtil.showToast(
                                context,
                                context.getResources().getString(
                                        R.string.favorite_cancel_success_toast));
                        favoriteView.setImageResource(R.drawable.ic_fav);
                        favorited = false;
                    }

                    @Override
                    public void onApiFailure(int errorCode, String errorMessage) {
                        ToastUtil.showToast(context, errorMessage);
                    }

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }
                });
    }

    private void showLoginTips() {
        // Opens the login screen with the login-needed tip and a source label.
        UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips),"资源详情页");
    }

    /**
     * On ACTION_DOWN, hides the soft keyboard when a focused view has a window token; the event
     * always goes on to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                this.inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

}

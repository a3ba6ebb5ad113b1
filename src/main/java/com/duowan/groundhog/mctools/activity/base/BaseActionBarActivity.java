/*
 * Builds a custom action bar from the action_bar_title layout in onCreate, stores its child views
 * in fields, and offers methods that subclasses call to show, hide or wire optional controls such
 * as report, favorite, comment, video, settings, menu, link and extra icon buttons. The control
 * methods read views cached in onCreate, so they can only be called after super.onCreate has run.
 * The show methods that take a listener store it in the shared clickListener field, which
 * therefore holds whichever listener was set last. The class also tracks a collapsible resources
 * arrow, can finish on Back, reports pause and resume to MobclickAgent, and shows a spinning
 * loading view found in the activity's content.
 */
package com.duowan.groundhog.mctools.activity.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.permission.BasePermissionActivity;
import com.duowan.groundhog.mctools.activity.listener.EditListVisibility;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseActionBarActivity extends BasePermissionActivity {
    /**
     * The inflated custom view; its children are found through it, and subclasses can look up
     * further children here.
     */
    protected View actionBarView;
    ActionBar actionBar;
    TextView titleView;
    View reflashLayout;
    /**
     * Overwritten by every show method that takes a listener; each view keeps its own listener
     * reference, so replacing this field does not change views wired earlier.
     */
    View.OnClickListener clickListener;
    Button rightIcon;
    LinearLayout rightIconLayout;
    /**
     * Flipped by the title tap listener and reset by collapseResources; it starts false, so the
     * first tap expands.
     */
    boolean resourcesExpanded;//资源列表是否展开了
    /**
     * When true, onKeyDown finishes the activity on Back instead of passing the key on; false by
     * default.
     */
    boolean backKeyEnabled;

    ImageView arrowImage;
    View titleLayout;
    View videoLayout;
    /**
     * Receives the buttons appended by addIconButtonWithPadding, in call order.
     */
    private LinearLayout buttonContainer;

    /**
     * index counts from the right end: with 3 children, index 0 addresses child 2 and index 2
     * addresses child 0. An index at or above the child count changes no child, but the layout is
     * still made visible.
     */
    public void setRightIconAt(int index, int resId, OnClickListener listener) {
        rightIconLayout.setVisibility(View.VISIBLE);
        int count = rightIconLayout.getChildCount();
        if (index < count) {
            View view = rightIconLayout.getChildAt(count - 1 - index);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundResource(resId);
            view.setOnClickListener(listener);
        }

    }

    /**
     * 添加一个ImageView的button
     *
     * @param resId    图片资源
     * @param listener 事件
     */
    public void addIconButton(int resId, OnClickListener listener) {
        // Zero padding lets the image fill the whole button square.
        addIconButtonWithPadding(resId, 0, listener);
    }

    public void setBackClickListener(OnClickListener onClickListener) {
        actionBarView.findViewById(R.id.back).setOnClickListener(onClickListener);
    }

    /**
     * Unlike most show methods, this one has no null check on the listener, so the link layout
     * becomes visible even without one.
     */
    public void showLinkLayout(OnClickListener onClickListener, String text) {
        this.clickListener = onClickListener;
        View linkLayout = actionBarView.findViewById(R.id.link_layout);
        TextView link = (TextView) actionBarView.findViewById(R.id.bt_text);
        link.setText(text);
        linkLayout.setVisibility(View.VISIBLE);
        linkLayout.setOnClickListener(clickListener);
    }

    /**
     * A null argument leaves the title untouched and the arrow hidden. Otherwise each tap on the
     * title flips resourcesExpanded, swaps the arrow image and calls onShow or onHide; only the
     * expanding tap records the statistics event.
     */
    public void setResourceToggleListener(final EditListVisibility visibility) {
        if (visibility == null) {
            return;
        }
        arrowImage.setVisibility(View.VISIBLE);
        // Kept so the anonymous listener can pass the activity as the statistics context.
        final BaseActionBarActivity activity = this;
        titleLayout.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (resourcesExpanded) {
                    resourcesExpanded = false;
                    arrowImage.setImageResource(R.drawable.res_top_arrow_down);
                    visibility.onHide();
                } else {
                    resourcesExpanded = true;
                    arrowImage.setImageResource(R.drawable.res_top_arrow_up);
                    visibility.onShow();
                    StatisticsUtil.onEvent(activity, "resources_switch_click", null);
                }
            }
        });
    }

    /**
     * Does nothing when the listener is null; a null or empty text keeps the label the layout
     * already has.
     */
    public void showReflashPanel(String text, OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (clickListener != null) {
            TextView txtView = (TextView) reflashLayout.findViewById(R.id.reflash_text);
            if (txtView != null && text != null && text.length() > 0) {
                txtView.setText(text);
            }
            reflashLayout.setVisibility(View.VISIBLE);
            reflashLayout.setOnClickListener(clickListener);
        }
    }

    public void setRightIconBackground(int resId) {
        rightIcon.setBackgroundResource(resId);
    }

    /**
     * 添加一个ImageView的button
     *
     * @param resId         图片资源
     * @param paddingPixels padding
     * @param listener      事件
     */
    public void addIconButtonWithPadding(int resId, int paddingPixels, OnClickListener listener) {
        // Each button is a 30dp square with 5dp margins on both sides, centred vertically, and is
        // appended after any earlier ones.
        ImageView view = new ImageView(this);
        int left = DensityUtil.dip2px(this, 5);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 30), DensityUtil.dip2px(this, 30));
        layoutParams.rightMargin = left;
        layoutParams.leftMargin = left;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(layoutParams);
        // Padding is given in raw pixels, not dp, and shrinks the drawn image inside the fixed
        // square.
        view.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setOnClickListener(listener);
        buttonContainer.addView(view);
    }

    /**
     * The whole right-icon layout becomes the click target, not the rightIcon button alone.
     */
    public void showRightIcon(OnClickListener listener) {
        rightIcon.setVisibility(View.VISIBLE);
        rightIconLayout.setVisibility(View.VISIBLE);
        rightIconLayout.setOnClickListener(listener);
    }

    /**
     * Clears the platform title so only the custom titleView shows the text.
     */
    public void setTitleText(String title) {
        actionBar.setTitle("");
        titleView.setText(title);
    }

    /**
     * Same pattern as showReflashPanel: a null listener leaves the comment layout hidden, and null
     * or empty text keeps its label.
     */
    public void showCommentButton(String text, OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (clickListener != null) {
            TextView txtView = (TextView) commentLayout.findViewById(R.id.comment_text);
            if (txtView != null && text != null && text.length() > 0) {
                txtView.setText(text);
            }

            commentLayout.setVisibility(View.VISIBLE);
            commentLayout.setOnClickListener(clickListener);
        }
    }

    public void setBackKeyEnabled(boolean enable) {
        this.backKeyEnabled = enable;
    }

    public void showReportButton(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (clickListener != null) {
            reportLayout.setVisibility(View.VISIBLE);
            reportLayout.setOnClickListener(clickListener);
        }
    }

    public void showFavoriteButton(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (clickListener != null) {
            favoriteLayout.setVisibility(View.VISIBLE);
            favoriteLayout.setOnClickListener(clickListener);
        }
    }

    public void showVideoButton(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (clickListener != null) {
            videoLayout.setVisibility(View.VISIBLE);
            videoLayout.setOnClickListener(clickListener);
        }
    }

    public void showActionBar() {
        actionBar.show();
    }

    public void showChatUserLayout(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        View chatUserLayout = actionBarView.findViewById(R.id.chat_user_layout);
        chatUserLayout.setVisibility(View.VISIBLE);
        chatUserLayout.setOnClickListener(clickListener);
    }

    public void showSettingsButton(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (clickListener != null) {
            settingsLayout.setVisibility(View.VISIBLE);
            settingsLayout.setOnClickListener(clickListener);
        }
    }

    private View reportLayout;
    private View favoriteLayout;
    private View commentLayout;
    private View msgView; /// 消息

    private View settingsLayout;// 设置按钮

    private TextView titleBlowView;

    private View menuLayout;

    /**
     * 侧滑弹出菜单 菜单按钮
     *
     * @param listener
     */
    public void showMenuButton(OnClickListener listener) {
        // A null listener leaves the menu button hidden.
        if (listener != null) {
            menuLayout.setVisibility(View.VISIBLE);
            menuLayout.setOnClickListener(listener);
        }
    }

    public void hideActionBar() {
        actionBar.hide();
    }

    /**
     * Only resets the flag and the arrow; unlike a tap on the title, it does not call onHide.
     */
    public void collapseResources() {
        if (resourcesExpanded) {
            resourcesExpanded = false;
            arrowImage.setImageResource(R.drawable.res_top_arrow_down);
        }
    }

    /**
     * Undoes showRightIcon; changes that setRightIconAt made to individual children remain for a
     * later show.
     */
    public void hideRightIcons() {
        rightIconLayout.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
    }

    public void hideReflashPoint() {
        // Searches through the activity's window with findViewById rather than through the cached
        // actionBarView.
        findViewById(R.id.reflash_point).setVisibility(View.GONE);
    }

    public void hideFavoriteButton() {
        favoriteLayout.setVisibility(View.GONE);
    }

    public void hideMsgView() {
        msgView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must supply a support action bar, since every later action-bar call uses this
        // result directly.
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_btn_style));
        // Inflated without a parent; the ActionBar.LayoutParams below give it its size once it is
        // set as the custom view.
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title, null);
        actionBarView = view;
        titleView = (TextView) view.findViewById(R.id.title);
        reflashLayout = view.findViewById(R.id.reflash);
        rightIcon = (Button) view.findViewById(R.id.right_icon);
        rightIconLayout = (LinearLayout) view.findViewById(R.id.right_icon_linearlayout);
        arrowImage = (ImageView) view.findViewById(R.id.actionbar_arrow);
        titleLayout = view.findViewById(R.id.actionbar_title_layout);
        videoLayout = view.findViewById(R.id.video_layout);
        buttonContainer = (LinearLayout) view.findViewById(R.id.right_buttons_container);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Default back behaviour; setBackClickListener replaces this listener.
        view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(view, layout);
        // Turns off the up, title and home slots so only the custom view is drawn.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        reportLayout = view.findViewById(R.id.report_layout);
        favoriteLayout = view.findViewById(R.id.favorite_layout);
        commentLayout = view.findViewById(R.id.comment_layout);
        msgView = view.findViewById(R.id.msg);

        settingsLayout = view.findViewById(R.id.settings_layout);
        titleBlowView = (TextView) view.findViewById(R.id.title_blow);

        menuLayout = view.findViewById(R.id.menu_layout);//侧滑弹出菜单-菜单按钮
        // PushAgent is started from every activity built on this base.
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is intercepted, and only while enabled; all other keys, and Back while
        // disabled, go to the default handler.
        if (backKeyEnabled && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The platform home item closes the activity, like the back view.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the analytics agent sees each pause and resume of this activity.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    //针对消息
    public void showMsgPoint() {
        actionBarView.findViewById(R.id.msg_point).setVisibility(View.VISIBLE);
    }

    public void hideMsgPoint() {
        actionBarView.findViewById(R.id.msg_point).setVisibility(View.GONE);
    }

    private View loadingView;
    private ImageView loadingImage;

    /**
     * The views with ids loading and img are looked up in the activity on the first call and
     * cached; if no loading view exists, nothing is shown and the lookup repeats on the next call.
     * Each call restarts the rotation with a linear interpolator so it spins at constant speed.
     */
    public void showLoading() {
        try {
            if (loadingView == null) {
                loadingView = findViewById(R.id.loading);
                loadingImage = (ImageView) findViewById(R.id.img);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                loadingImage.startAnimation(operatingAnim);
            }
        } catch (Exception e) {
            // Any exception while showing is printed and swallowed, so the caller carries on.
            e.printStackTrace();
        }
    }
    public boolean isLoading(){
        // False before the loading view has been found by showLoading.
        return loadingView!=null&&loadingView.getVisibility()==View.VISIBLE;
    }

    public void hideLoading() {
        // Does nothing before showLoading has found the loading view.
        if (loadingView != null) {
            try {
                loadingView.setVisibility(View.GONE);
                loadingImage.clearAnimation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断网络是否可用
     */
    protected boolean checkNetworkAvailable() {
        // Shows the no_wifi toast itself when offline, so callers only need to stop on false.
        if (NetToolUtil.isNetworkAvailable(this)) {
            return true;
        } else {
            ToastUtil.showToast(this, R.string.no_wifi);
            return false;
        }
    }

}

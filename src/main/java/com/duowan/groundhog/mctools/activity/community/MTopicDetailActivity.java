/*
 * Shows one topic's header above two tabbed post lists in a ViewPager, lets a logged-in user start
 * a post, and slides the header with vertical drags. topicId comes from the intent, and each page
 * is a TopicFragment built with it. The header is filled and posting is enabled only after
 * showTopic receives a topic. Posting chains checkCanPost and then getForumInfo before opening
 * WritePostActivity for a result. A successful result jumps to tab 0 and refreshes it.
 * dispatchTouchEvent passes vertical drag distances to scrollHeader, which moves the header by
 * changing topContainer's top padding.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.MTopic;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostType;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 话题详情页
 */
public class MTopicDetailActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private Activity activity;
    private MTopic topic;
    private long topicId;

    private ImageView writePostButton;
    private TextView postCountView;
    private TextView replyCountView;
    private TextView checkCountView;

    private ImageView iconView;
    private TextView introView;
    private TextView hostView;
    private LinearLayout topContainer;
    private LinearLayout topBar;
    private ImageView authImageView;

    /**
     * Set while checkCanPost is in flight so repeated taps send no second request. Both callbacks
     * clear it unless the activity is finishing.
     */
    private boolean commentSubmitting = false;

    /**
     * Passed to startActivityForResult in openWritePost and matched in onActivityResult.
     */
    public final int REQUEST_WRITE_POST = 77;

    private DetailPagerAdapter pagerAdapter;

    private MyHorizontalScrollView tabBar;


    /**
     * Page positions in the ViewPager. currentTab follows onPageSelected and tells scrollHeader
     * which fragment's list to inspect.
     */
    public final int TAB_NEW = 0;
    public final int TAB_RECOMMEND = 1;
    private int currentTab = 0;
    private CustomViewPager viewPager;
    /**
     * Filled lazily by DetailPagerAdapter.getItem and keyed by page position. scrollHeader and
     * onActivityResult read fragments from here.
     */
    private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();

    /**
     * 响应发帖按钮
     */
    private void onWritePostClick() {
        StatisticsUtil.onEvent(activity, "m_mTopic_detail_writePost_onclick", null);
        if(commentSubmitting){
            return;
        }
        if (MyApplication.getInstance().isLoggedIn()) {
            if (!NetToolUtil.isNetworkAvailable(MTopicDetailActivity.this)) {
                ToastUtil.showNetToast(this, getString(R.string.connect_net));
                return;
            }
            // topic stays null until showTopic supplies it, so a tap before then does nothing.
            if (topic == null) {
                return;
            }
            commentSubmitting = true;
            ApiClient.getInstance().checkCanPost(topic.tiebaId, 0L, new ApiCallback2<PostCanComment>() {

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (isFinishing()) {
                        return;
                    }
                    commentSubmitting = false;
                    ToastUtil.showNetToast(activity, errorMsg);
                }

                @Override
                public void onSuccess(PostCanComment postCanComment) {
                    if (isFinishing()) {
                        return;
                    }
                    commentSubmitting = false;
                    if (postCanComment != null) {
                        // Only code 1 goes on to open the writer. Any other code shows
                        // canSubmitMsg when the server sent one.
                        if (postCanComment.canSubmitCode == 1) {
                            // Forum info only supplies the post types, so a failure still opens
                            // the writer, just without them.
                            ApiClient.getInstance().getForumInfo(1, topic.tiebaId, new ApiCallback2<Forum>() {

                                @Override
                                public boolean isCanceled() {
                                    return isFinishing();
                                }

                                @Override
                                public void onFailure(int errorCode, String errorMsg) {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    openWritePost(topic.tiebaId, topic, null);
                                }

                                @Override
                                public void onSuccess(Forum forum) {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    openWritePost(topic.tiebaId, topic, forum != null ? forum.tieTypes : null);
                                }
                            });
                        } else {
                            if (postCanComment.canSubmitMsg != null) {
                                ToastUtil.showNetToast(activity, postCanComment.canSubmitMsg);
                            }
                        }
                    }
                }
            });

        } else {
            // To login;
            UiUtil.startLoginActivity(MTopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "M社-话题-发帖");
        }
    }

    /**
     * postTypes is attached only when it is non-empty. The cast means the list passed in must be
     * Serializable at runtime or putExtra's argument cast fails.
     */
    private void openWritePost(long forumId, MTopic topic, List<PostType> postTypes) {
        Intent intent = new Intent(activity, WritePostActivity.class);
        intent.putExtra("forumId", forumId);
        if (postTypes != null && postTypes.size() > 0) {
            intent.putExtra("postTypes", (Serializable) postTypes);
        }
        intent.putExtra("topic", topic);
        startActivityForResult(intent, REQUEST_WRITE_POST);
    }

    /**
     * The previous touch position, updated on every down, move and up event so each move yields
     * the distance since the last event.
     */
    float lastTouchX;
    float lastTouchY;

    /**
     * space is a vertical pixel delta, negative when the finger moves up. The method returns true
     * only when it changed the header padding, which tells dispatchTouchEvent to consume the
     * event. A missing or mistyped fragment throws into the catch and returns false.
     */
    private boolean scrollHeader(int space) {
        try {
            if (space == 0 || this.topContainer.getVisibility() != View.VISIBLE) {
                return false;
            }
            PullToRefreshListView listView = ((TopicFragment) fragments.get(currentTab)).getPullListView();
            if (listView == null) {
                return false;
            }

            // The header moves only while the pull-to-refresh view itself has no scroll offset.
            if (listView.getScrollY() == 0) {
                // Padding is clamped to [-tabBar.getTop(), 0], so the header can slide up until
                // the tab bar reaches the top. With the tab bar at 300 px, padding at -100 and
                // space at -250, the sum -350 clamps to -300.
                int hide = -tabBar.getTop();
                int newPadding = this.topContainer.getPaddingTop() + space;
                newPadding = newPadding < hide ? hide : newPadding > 0 ? 0 : newPadding;
                // Dragging up collapses the header whatever the list position. Dragging down
                // expands it only when the list shows its first item flush at the top, so the list
                // scrolls back before the header reappears.
                if (space < 0) {
                    // At a clamp bound the padding does not change, so false is returned and the
                    // move goes on to the list.
                    if (newPadding != this.topContainer.getPaddingTop()) {
                        this.topContainer.setPadding(0, newPadding, 0, 0);
                        return true;
                    }
                } else {
                    ListView inner = ((TopicFragment) fragments.get(currentTab)).getListView();
                    if (inner != null) {
                        View v = inner.getChildAt(0);
                        if (inner.getFirstVisiblePosition() == 0
                                && v != null
                                && v.getTop() == 0) {
                            if (newPadding != this.topContainer.getPaddingTop()) {
                                this.topContainer.setPadding(0, newPadding, 0, 0);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * A null topic is ignored. The stored topic is what onWritePostClick needs, and the top bar
     * and post button become visible only here.
     */
    public void showTopic(MTopic topic) {
        if (topic != null) {
            this.topic = topic;
            setTitleText(topic.title);
            topBar.setVisibility(View.VISIBLE);
            writePostButton.setVisibility(View.VISIBLE);
            // Without a non-blank avatar URL the icon keeps whatever the layout shows.
            if (null != topic.userSimple && !StringUtil.isBlank(topic.userSimple.getAvatarUrl())) {
                ImageLoader.displayAvatar(activity, topic.userSimple.getAvatarUrl(), iconView);
            }
            hostView.setText("主持人:" + topic.authorName);
            introView.setText(topic.introduction);

            if (topic.userSimple != null && topic.userSimple.authTypeImgUrl != null) {
                authImageView.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(activity, topic.userSimple.authTypeImgUrl, authImageView);
            } else {
                authImageView.setVisibility(View.GONE);
            }
            checkCountView.setText(GameUtils.formatLongCount(topic.pv, "%1$s"));
            replyCountView.setText(GameUtils.formatLongCount(topic.comment, "%1$s"));
            postCountView.setText(GameUtils.formatNumber(topic.total, "%1$s"));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Example: a move from (100,500) to (110,460) gives deltaX 10 and deltaY -40. That is
        // mostly vertical, so scrollHeader(-40) collapses the header by 40 px if it is not already
        // at its bound. A consumed event skips super, so child views never see it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = ev.getX();
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
            int deltaX = (int) (ev.getX() - lastTouchX);
            int deltaY = (int) (ev.getY() - lastTouchY);
            lastTouchX = ev.getX();
            lastTouchY = ev.getY();
            if (Math.abs(deltaY) > Math.abs(deltaX)) {
                if (scrollHeader(deltaY)) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Has two pages, whose fragments are created on first request and cached in fragments.
     * TAB_RECOMMEND is built with 1 and TAB_NEW with 2, each for topicId.
     */
    class DetailPagerAdapter extends FragmentPagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                if (position == TAB_RECOMMEND) {
                    fragment = new TopicFragment(1, topicId);
                } else if (position == TAB_NEW) {
                    fragment = new TopicFragment(2, topicId);
                }
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_WRITE_POST: {
                    try {
                        // Switches to tab 0 and refreshes its fragment if one was created.
                        // Failures are only logged.
                        viewPager.setCurrentItem(0);
                        TopicFragment fragemnt = (TopicFragment) fragments.get(TAB_NEW);
                        if (fragemnt != null) {
                            fragemnt.refresh();
                        }
                        StatisticsUtil.onEvent(activity, "m_mTopic_detail_writePost_success", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(writePostButton)) {
            onWritePostClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        activity = this;

        // getLongExtra falls back to its default when the extra was stored as an int, so 0
        // triggers a second read as int. If neither is present, topicId stays 0.
        topicId = getIntent().getLongExtra("articleGroupId", 0);
        if (topicId == 0) {
            topicId = getIntent().getIntExtra("articleGroupId", 0);
        }
        iconView = (ImageView) findViewById(R.id.icon);
        introView = (TextView) findViewById(R.id.tv_introduce);
        hostView = (TextView) findViewById(R.id.tv_title);
        writePostButton = (ImageView) findViewById(R.id.post_write);
        topContainer = (LinearLayout) findViewById(R.id.lr_view);
        topBar = (LinearLayout) findViewById(R.id.rl_top);
        authImageView = (ImageView) findViewById(R.id.auth_type_image);
        postCountView = (TextView) findViewById(R.id.tv_post);
        replyCountView = (TextView) findViewById(R.id.tv_reply);
        checkCountView = (TextView) findViewById(R.id.tv_check);

        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        tabBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);

        // Links a two-tab bar to the pager so tapping a tab can switch pages, and onPageSelected
        // keeps the bar in step the other way.
        this.tabBar.setup(this, 2, new String[]{"最新", "推荐"}, this.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Keeps both pages loaded, so each fragment's list view exists when scrollHeader looks it
        // up.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCanScroll(true);
        viewPager.setOnPageChangeListener(this);
        writePostButton.setOnClickListener(this);
        StatisticsUtil.onEvent(activity, "m_mTopic_detail_list_onclick", null);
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
        // scrollHeader reads this to pick the list whose position governs header expansion.
        currentTab = position;
        if(position==TAB_RECOMMEND) {
            StatisticsUtil.onEvent(activity, "m_mTopic_detail_list_recommdTab_onclick", null);
        }
    }
}

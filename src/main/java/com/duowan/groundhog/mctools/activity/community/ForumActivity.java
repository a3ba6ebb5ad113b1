/*
 * Shows the posts of one forum: a collapsible header with the forum's icon and counts, a row of
 * tabs (an all-posts tab plus one per post type, sorted by orderNum), and a ViewPager holding one
 * ForumPostListFragment per tab. The forum arrives either as a whole object in the intent or as an
 * id that is fetched first. Tab selection is kept in step both ways between ScrollTabpage and the
 * ViewPager. The chosen sort/filter status is shared by every cached fragment, and vertical drags
 * are caught in dispatchTouchEvent to collapse or expand the header by changing the content view's
 * top padding.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.community.ForumPostListFragment.PostStatus;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostType;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 贴吧帖子列表页
 */
public class ForumActivity extends BaseActionBarActivity {

    /**
     * Used only when the intent carries no Forum object; -1 when the "forumId" extra is also
     * absent.
     */
    private int forumId;
    private ViewGroup forumHeader;
    private ImageView iconView;
    private TextView postNumText;
    private TextView replyNumText;
    private TextView descText;
    private ScrollTabpage tabPage;
    private View tabLayout;
    private Button moreTabButton;
    private ViewPager postViewPager;
    private View forumContentView;
    private View connectView;

    /**
     * Null until loaded when the activity was opened with an id only; many methods dereference it,
     * so they must run after it is set.
     */
    private Forum forum;
    private PostPagerAdapter pagerAdapter;
    /**
     * Position of the previous touch event, so each MOVE/UP gets the step since the last event
     * rather than since the finger went down.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * True while a checkCanPost request is in flight, so repeated taps on the write button start
     * no second request.
     */
    boolean submitting = false;
    /**
     * Fragments by pager position; filled by both getItem and instantiateItem so that status
     * changes and refreshes reach the fragment the pager is really showing.
     */
    private Map<Integer, ForumPostListFragment> fragments = new HashMap<Integer, ForumPostListFragment>();

    /**
     * Sort/filter applied to every list; each fragment gets it when the adapter hands it out, and
     * setPostStatus pushes later changes.
     */
    private ForumPostListFragment.PostStatus postStatus = ForumPostListFragment.PostStatus.NewestReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_layout);
        Intent intent = getIntent();
        forum = (Forum) intent.getSerializableExtra("forum");

        if (forum != null) {
            setTitleText(forum.name);

            initViews();
            updateHeader();
            refreshForum();
        } else {
            // 只传入吧ID时，从网络加载吧信息
            forumId = intent.getIntExtra("forumId", -1);
            loadForum();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the running activity when it is opened again, moving to the tab of the requested
        // post type.
        selectPostType(intent.getIntExtra("postType", -1));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int dx;
        int dy;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            // Deltas are per event: for example, a previous Y of 300 and a current Y of 280 give
            // dy = -20, an upward drag that can collapse the header.
            dx = (int) (event.getX() - lastTouchX);
            dy = (int) (event.getY() - lastTouchY);
            lastTouchX = event.getX();
            lastTouchY = event.getY();

            // 竖直方向滑动距离大于水平方向时，尝试滚动头部
            if (Math.abs(dy) > Math.abs(dx)) {
                if (scrollHeaderBy(dy)) {
                    // Consumed events never reach the child views, so the list does not also
                    // scroll by the same step.
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from WritePostActivity (request code 0) means a new post exists: the
        // count goes up by one locally and every cached list reloads from the top.
        if (resultCode == RESULT_OK) {
            forum.tieCounts = forum.tieCounts + 1;
            postNumText.setText("帖子:" + forum.tieCounts);
            for (Entry<Integer, ForumPostListFragment> entry : fragments.entrySet()) {
                entry.getValue().refreshAndScrollToTop();
            }
        }
    }

    /**
     * Pager position 0 is the all-posts tab; position k shows the post type at tieTypes[k-1]. The
     * page count comes from the tab strip, so setupTabs must run before the adapter is set or
     * notified.
     */
    private class PostPagerAdapter extends FragmentPagerAdapter {

        public PostPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private int getTypeId(int position) {
            // For example, with sorted types [id 7, id 9], position 2 gives 9, while position 0 or
            // any position past the list gives -1, the all-posts list.
            if (position < 1 || forum.tieTypes == null || position > forum.tieTypes.size()) {
                return -1;
            }
            return forum.tieTypes.get(position - 1).id;
        }

        public Fragment getItem(int position) {
            // Fragments are created once per position and cached, so the status is reapplied on
            // each call to keep older fragments current.
            ForumPostListFragment fragment = fragments.get(position);
            if (fragment == null) {
                fragment = new ForumPostListFragment(forum.id, getTypeId(position));
                fragments.put(position, fragment);
            }
            fragment.setPostStatus(postStatus);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment the FragmentManager already holds
            // instead of calling getItem, so the map is refreshed here to point at the live
            // instance.
            ForumPostListFragment fragment = (ForumPostListFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabPage.getTabCount();
        }

    }

    /**
     * Sorts in place by ascending orderNum so that tab order and getTypeId's index lookup agree.
     */
    private void sortTieTypes() {
        if (forum.tieTypes == null || forum.tieTypes.size() <= 0) {
            return;
        }
        Collections.sort(forum.tieTypes, new Comparator<PostType>() {
            public int compare(PostType left, PostType right) {
                return left.orderNum - right.orderNum;
            }
        });
    }

    /**
     * Binds views and listeners; runs once, from onCreate when the forum is known, or from
     * loadForum after it has been fetched.
     */
    public void initViews() {
        connectView = findViewById(R.id.connect);
        connectView.findViewById(R.id.btn_connect).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                retryConnect();
            }
        });

        forumContentView = findViewById(R.id.forum);
        forumHeader = (ViewGroup) findViewById(R.id.forum_header);// 吧信息
        iconView = (ImageView) forumHeader.findViewById(R.id.img_icon);
        postNumText = (TextView) forumHeader.findViewById(R.id.txt_post_num);
        replyNumText = (TextView) forumHeader.findViewById(R.id.txt_reply_num);
        descText = (TextView) forumHeader.findViewById(R.id.txt_desc);

        forumHeader.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 传入吧信息，有数据时附带管理团队列表和规则描述
                Intent i = new Intent(ForumActivity.this, ForumOwnerActivity.class);
                i.putExtra("forum", forum);

                if (forum != null) {
                    i.putExtra("owner_list", (Serializable) forum.apiTiebaRoleUserList);// 管理团队列表
                    i.putExtra("rule_desc", forum.tiebaManagerRule);// 规则描述
                }

                startActivity(i);
            }
        });

        tabLayout = forumHeader.findViewById(R.id.tab_layout);
        moreTabButton = (Button) forumHeader.findViewById(R.id.tab_more_btn);
        // The button's label always shows the current post status and is updated by setPostStatus.
        moreTabButton.setText(postStatus.getName());
        moreTabButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showStatusDialog();
            }

        });
        tabPage = (ScrollTabpage) forumHeader.findViewById(R.id.scr_tabs);
        // Tabs are built before the adapter is created because getCount reads the tab count.
        setupTabs();
        tabPage.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {

            @Override
            public void onTabSelected(ScrollTabpage tabPage, int selectedTabIndex) {
                postViewPager.setCurrentItem(selectedTabIndex);
            }

        });

        postViewPager = (ViewPager) findViewById(R.id.post_viewpager);
        pagerAdapter = new PostPagerAdapter(getSupportFragmentManager());
        postViewPager.setAdapter(pagerAdapter);
        postViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                // Keeps the tab strip in step when the user swipes pages; tab 0 (all posts) is not
                // reported to statistics.
                tabPage.setCurrentItemIndex(index);
                if (index > 0) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("tag", tabPage.getTabText(index));
                    StatisticsUtil.onEvent(ForumActivity.this, "click_forum_tag_tab", map);
                }
            }

        });
        findViewById(R.id.post_write).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                writePost();// 写帖子
            }
        });

        showRightIcon(new OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsUtil.onEvent(ForumActivity.this, "click_forum_search", "M社_搜索点击");
                openSearch(); // 搜索
            }
        });
        // Without a network at setup the content is swapped for a retry view; retryConnect swaps
        // it back.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            showOfflineView();
        }
    }

    /**
     * Fills the header from forum, or blanks the texts when forum is null.
     */
    public void updateHeader() {
        // 图标
        if (forum != null) {
            if (!StringUtil.isBlank(forum.iconUrl)) {
                // An icon path starting with "/" is treated as relative and prefixed with a fixed
                // image host; any other value is used as given.
                if (forum.iconUrl.startsWith("/")) {
                    ImageLoader.displayImage(this, "http://img.example" + forum.iconUrl, iconView);
                } else {
                    ImageLoader.displayImage(this, forum.iconUrl, iconView);
                }
            }

            postNumText.setText("帖子:" + forum.tieCounts);
            // Reply text is hidden entirely when there are no replies, rather than showing zero.
            replyNumText.setText(forum.replyCounts > 0 ? "回帖:" + forum.replyCounts : "");
            descText.setText(forum.brief);
        } else {
            postNumText.setText("");
            replyNumText.setText("");
            descText.setText("");
        }
    }

    /**
     * Rebuilds the tab strip from forum.tieTypes: one fixed all-posts tab followed by the sorted
     * type names.
     */
    public void setupTabs() {
        DisplayMetrics metrix = getResources().getDisplayMetrics();
        sortTieTypes();

        int screenW = metrix.widthPixels;
        int columnPerPage = 4;

        // Columns visible at once depend on screen width: under 480px gives 2, under 720px gives
        // 3, otherwise 4; for example, 600px gives 3.
        if (screenW < 480) {
            columnPerPage = 2;
        } else if (screenW < 720) {
            columnPerPage = 3;
        }
        ArrayList<String> tabs = new ArrayList<String>();

        tabs.add("帖子");
        if (forum.tieTypes != null && forum.tieTypes.size() > 0) {
            for (PostType type : forum.tieTypes) {
                tabs.add(type.name);
            }
        }
        String[] tabsArray = tabs.toArray(new String[tabs.size()]);
        tabPage.populateTabs(tabsArray, columnPerPage);
    }

    // 根据竖直滑动距离调整内容区的顶部内边距，实现头部的收起与展开
    private boolean scrollHeaderBy(int dy) {
        // Padding acts as the header offset: 0 shows the whole header, and -headerHeight hides
        // everything above the tab row.
        try {
            if (dy == 0 || forumContentView.getVisibility() != View.VISIBLE) {
                return false;
            }
            // Only acts on the list of the current tab, and only when its fragment is cached.
            int currentTag = tabPage.getCurrentItemIndex();
            if (currentTag >= 0 && currentTag < fragments.size() && fragments.get(currentTag) != null) {
                PullToRefreshListView listView = fragments.get(currentTag).getPullToRefreshListView();
                if (listView != null && listView.getScrollY() == 0) {
                    // The distance from the header's top to the tab row is how far the header may
                    // slide, so the tabs stay visible when it is collapsed.
                    int headerHeight = tabLayout.getTop(); // tabLayout 在头部中的顶部位置
                    int paddingTop = forumContentView.getPaddingTop();
                    int paddingTopNew = paddingTop + dy;
                    // Clamps the padding to [-headerHeight, 0]; for example, with headerHeight
                    // 200, padding -50 and dy -180, the sum of -230 becomes -200.
                    if (paddingTopNew < -headerHeight) {
                        paddingTopNew = -headerHeight;
                    } else if (paddingTopNew > 0) {
                        paddingTopNew = 0;
                    }
                    // Upward drags collapse the header whenever the padding can still change; once
                    // it is clamped the event goes on to the list.
                    if (dy < 0) {
                        if (paddingTopNew != forumContentView.getPaddingTop()) {
                            forumContentView.setPadding(0, paddingTopNew, 0, 0);
                            return true;
                        }
                    } // 向下拉时只有列表处于最顶端才展开头部
                    else {
                        // 第一个可见项为0且其顶部为0，说明列表在最顶端
                        ListView child = fragments.get(currentTag).getListView();
                        if (child != null) {
                            View view = child.getChildAt(0);
                            // Downward drags expand the header only when the list's first row sits
                            // flush at the top, so pulling down inside a scrolled list scrolls the
                            // list first.
                            if (child.getFirstVisiblePosition() == 0 && view != null && view.getTop() == 0) {
                                if (paddingTopNew != forumContentView.getPaddingTop()) {
                                    forumContentView.setPadding(0, paddingTopNew, 0, 0);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and treated as not consumed, so the touch still reaches the
            // views.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the forum when only an id was passed; with no network nothing happens and the screen
     * stays without views.
     */
    private void loadForum() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            ApiClient.getInstance().getForumInfo(1, forumId, new ApiCallback2<Forum>() {

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(Forum data) {
                    // The response can arrive after the activity has started closing, when
                    // touching views is pointless.
                    if (isFinishing()) {
                        return;
                    }
                    if (data != null) {
                        forum = data;
                        // initViews was skipped in onCreate for this path, so views are bound only
                        // now that forum exists.
                        initViews();
                        updateHeader();
                        setupTabs();
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        // The post type can only be selected after the tabs exist.
                        selectPostType(getIntent().getIntExtra("postType", -1));
                    }
                }

                @Override
                public void onApiFailure(int code, String message) {
                }

            });
        }
    }

    /**
     * Reloads a forum passed in the intent so the header and post types reflect the server's
     * current data.
     */
    private void refreshForum() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            ApiClient.getInstance().getForumInfo(1, forum.id, new ApiCallback2<Forum>() {

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(Forum data) {
                    if (isFinishing()) {
                        return;
                    }
                    if (data != null) {
                        forum = data;
                        updateHeader();
                        setupTabs();
                        // Tabs were rebuilt, so the pager must recount its pages.
                        pagerAdapter.notifyDataSetChanged();
                        selectPostType(getIntent().getIntExtra("postType", -1));
                    }
                }

                @Override
                public void onApiFailure(int code, String message) {
                }
            });
        }
    }

    /**
     * 选中帖子类型
     * 
     * @param typeId 帖子类型ID
     */
    public void selectPostType(int typeId) {
        // A negative id, a forum not loaded yet, or a forum with no types, leaves the current tab
        // selected.
        if (typeId < 0 || forum == null || forum.tieTypes == null || forum.tieTypes.size() <= 0) {
            return;
        }
        int index = 1; // 未找到对应类型时选中第一个分类
        for (int i = 0; i < forum.tieTypes.size(); i++) {
            if (forum.tieTypes.get(i).id == typeId) {
                // Pager index is list index plus one because index 0 is the all-posts tab; for
                // example, typeId 9 found at i = 1 selects page 2.
                index = i + 1;
                break;
            }
        }
        // Both widgets are set directly so the tab strip matches even if the pager was already on
        // that page.
        postViewPager.setCurrentItem(index);
        tabPage.setCurrentItemIndex(index);
    }

    private void showOfflineView() {
        forumContentView.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
    }

    private void showContentView() {
        connectView.setVisibility(View.GONE);
        forumContentView.setVisibility(View.VISIBLE);
    }

    /**
     * Only switches the content view back into sight; it does not reload the forum.
     */
    public void retryConnect() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            showContentView();
        } else {
            ToastUtil.show(getApplicationContext(), R.string.connect_net);
        }
    }

    public void openSearch() {
        Intent intent = new Intent(this, PostSearchActivity.class);
        intent.putExtra("forum", forum);
        startActivity(intent);
    }

    public void writePost() {
        // Ignores taps while an earlier permission check is still pending.
        if (submitting) {
            return;
        }
        StatisticsUtil.onEvent(this, "write_post", (String) null);
        if (MyApplication.getInstance().isLoggedIn()) {
            if (!NetToolUtil.isNetworkAvailable(this)) {
                ToastUtil.show(this, getString(R.string.connect_net));
                return;
            }

            // Cleared in both callbacks, unless the activity is finishing.
            submitting = true;
            ApiClient.getInstance().checkCanPost(forum.id, 0L, new ApiCallback2<PostCanComment>() {

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(PostCanComment data) {
                    if (isFinishing()) {
                        return;
                    }
                    submitting = false;
                    if (data != null) {
                        // Only code 1 allows posting; any other code shows the server's message
                        // when one is given.
                        if (data.canSubmitCode == 1) {
                            // 跳转到发帖页
                            Intent i = new Intent(ForumActivity.this, WritePostActivity.class);
                            i.putExtra("forumId", forum.id);
                            i.putExtra("postTypes", (Serializable) forum.tieTypes);
                            i.putExtra("forumName", (Serializable) forum.name);
                            i.putExtra("canChangeForum", true);
                            // The result comes back to onActivityResult, which updates the count
                            // and refreshes the lists.
                            startActivityForResult(i, 0);
                        } else {
                            if (data.canSubmitMsg != null) {
                                ToastUtil.show(ForumActivity.this, data.canSubmitMsg);
                            }
                        }
                    }
                }

                @Override
                public void onApiFailure(int code, String message) {
                    if (isFinishing()) {
                        return;
                    }
                    submitting = false;
                    ToastUtil.show(ForumActivity.this, message);
                }
            });
        } else {
            // Logged-out users are sent to log in first; no request is made.
            UiUtil.startLoginActivity(ForumActivity.this, getResources().getString(R.string.comment_need_login_tips),
                    "M社-板块-发帖");
        }
    }

    // 更多帖子列表过滤页
    public void showStatusDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_post_status, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_full);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The dialog takes 75% of the screen width; for example, 1080px gives 810px.
        layoutParams.width = (int) (DensityUtil.getScreenWidth(this) * 0.75f);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCanceledOnTouchOutside(true);

        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.radio_group);
        // Pre-checks the radio button that matches the current status.
        if (postStatus == PostStatus.NewestReply) {
            group.check(R.id.radio_newest_reply);
        } else if (postStatus == PostStatus.NewestPublish) {
            group.check(R.id.radio_newest_publish);
        } else if (postStatus == PostStatus.Best) {
            group.check(R.id.radio_best);
        } else if (postStatus == PostStatus.Recommend) {
            group.check(R.id.radio_recommend);
        } else if (postStatus == PostStatus.Hot) {
            group.check(R.id.radio_hot);
        }
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.radio_newest_reply:
                        setPostStatus(PostStatus.NewestReply);
                        StatisticsUtil.onEvent(ForumActivity.this, "click_forum_newest_reply", (String) null);
                        break;

                    case R.id.radio_newest_publish:
                        setPostStatus(PostStatus.NewestPublish);
                        StatisticsUtil.onEvent(ForumActivity.this, "click_forum_newest_post", (String) null);
                        break;

                    case R.id.radio_best:
                        setPostStatus(PostStatus.Best);
                        StatisticsUtil.onEvent(ForumActivity.this, "click_forum_best_post", (String) null);
                        break;

                    case R.id.radio_recommend:
                        setPostStatus(PostStatus.Recommend);
                        StatisticsUtil.onEvent(ForumActivity.this, "click_forum_recommend_post", (String) null);
                        break;

                    case R.id.radio_hot:
                        setPostStatus(PostStatus.Hot);
                        StatisticsUtil.onEvent(ForumActivity.this, "click_forum_week_hotest", (String) null);
                        break;

                }
                // Any tap on a radio button applies its status and closes the dialog at once.
                dialog.dismiss();
            }

        };
        dialogView.findViewById(R.id.radio_newest_reply).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.radio_newest_publish).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.radio_best).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.radio_recommend).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.radio_hot).setOnClickListener(onClickListener);

    }

    /**
     * Updates the shared status, the button label and every cached fragment; fragments created
     * later get it from getItem.
     */
    public void setPostStatus(PostStatus status) {
        postStatus = status;
        moreTabButton.setText(postStatus.getName());
        for (Entry<Integer, ForumPostListFragment> entry : fragments.entrySet()) {
            ForumPostListFragment fragment = entry.getValue();
            if (fragment != null) {
                fragment.setPostStatus(status);
            }
        }
    }
}

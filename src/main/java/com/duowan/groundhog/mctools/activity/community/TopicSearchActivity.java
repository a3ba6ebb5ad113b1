/*
 * Lets the user pick a topic of one forum, by browsing the forum's topics page by page or by
 * searching them by keyword, and hands the chosen topic back to the caller as the activity result.
 * Browse results and search results live in separate lists, each with its own page counter and
 * has-more flag, and the showingBrowse flag picks which list the adapter shows and which request
 * loadTopics sends. onCreate starts a browse load, search() resets search paging and switches
 * mode, and the list's load-more callback calls loadTopics again for the next page. Tapping a row
 * returns that topic and closes the screen.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.MTopic;
import com.selbezo.model.entity.community.MTopicResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class TopicSearchActivity extends AppCompatActivity implements LoadMoreListview.OnLoadMoreListener {
    /**
     * Error panel with a retry button, shown in place of the list when the network check fails.
     */
    private View connectLayout;
    private LoadMoreListview listView;
    private TopicAdapter topicAdapter;
    private EditText searchInput;
    private View loadingView;
    private View loadingImage;

    /**
     * Stays null until the first browse reply arrives; the adapter treats null as an empty list.
     */
    private List<MTopic> browseTopics;
    private List<MTopic> searchTopics;
    /**
     * Read from the launching intent, -1 when the extra is absent, and sent with both the browse
     * and the search request.
     */
    private long forumId;
    /**
     * Chooses which list the adapter reads and which request loadTopics and onLoadMore use.
     */
    private boolean showingBrowse;

    /**
     * Next page to request, counted from 1; it only advances when a reply brings items, so while
     * it is 1 the next reply replaces the list instead of appending.
     */
    private int browsePage = 1;
    /**
     * True while the last reply held a full page of 20 items; it starts true so the first
     * load-more is allowed.
     */
    private boolean browseHasMore = true;
    private int searchPage = 1;
    private boolean searchHasMore = true;
    /**
     * Key of the latest search request; a search reply for any other key is ignored.
     */
    private String searchKey;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that no child view consumed hides the soft keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        forumId = getIntent().getLongExtra("forumId", -1L);
        setContentView(R.layout.topic_search_layout);
        // setupActionBar also looks up the list, loading and error views from the content layout,
        // so it has to run after setContentView and before loadTopics uses those views.
        setupActionBar();
        showingBrowse = true;
        loadTopics();
        PushAgent.getInstance(this).onAppStart();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        // The inflated search bar replaces the title and fills the whole action bar.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Any Throwable while copying the background or tinting the status bar is swallowed so the
        // rest of the bar setup still runs; the status bar color is only set on API 21 and later.
        try {
            if (view.getBackground() != null) {
                actionBar.setBackgroundDrawable(view.getBackground());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.setStatusBarColor(this.getResources().getColor(R.color.green));
            }
        } catch (Throwable t) {
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        view.findViewById(R.id.search_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        view.findViewById(R.id.spinner_parent_layout).setVisibility(View.GONE);
        view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicSearchActivity.this.finish();
            }
        });
        searchInput = (EditText) view.findViewById(R.id.search_txt);
        searchInput.setHint(R.string.search_topic_hint);
        searchInput.requestFocus();
        // The keyboard's search action runs search(); every editor action returns true, so all of
        // them count as handled.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                } else {
                    search();
                }
                return true;
            }
        });
        searchInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }

        });

        connectLayout = findViewById(R.id.connect);
        connectLayout.findViewById(R.id.btn_connect).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the search when there is text to search for, else the browse load.
                if (NetToolUtil.isNetworkAvailable(TopicSearchActivity.this)) {
                    if (!StringUtil.isBlank(searchInput.getText().toString())) {
                        search();
                    } else {
                        showingBrowse = true;
                        topicAdapter.notifyDataSetChanged();
                        loadTopics();
                    }
                    return;
                }
            }
        });

        loadingView = findViewById(R.id.loading);
        loadingImage = loadingView.findViewById(R.id.img);

        // The list stays hidden until a reply or showTopicListOnly reveals it.
        listView = (LoadMoreListview) findViewById(R.id.topic_list);
        topicAdapter = new TopicAdapter();
        listView.setAdapter(topicAdapter);
        listView.setOnLoadMoreListener(this);
        listView.setVisibility(View.GONE);
        // Touching the list hides the keyboard; returning false leaves the touch to the list so
        // scrolling and row clicks still work.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

    }

    public void hideKeyboard() {
        // Only acts when some view holds focus and that view is attached to a window, since the
        // token is needed to close the keyboard.
        if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) TopicSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Error state: stops the spinner and shows the retry panel instead of the list.
     */
    private void showConnectError() {
        loadingView.setVisibility(View.GONE);
        loadingImage.clearAnimation();
        connectLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Loading state for a first page: hides list and error panel and spins the image with a linear
     * interpolator for an even rotation.
     */
    private void showLoading() {
        connectLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(rotateAnimation);
    }

    /**
     * Leaves the error panel as it is; it is reached after showTopicListOnly has hidden it.
     */
    public void showList() {
        listView.setVisibility(View.VISIBLE);
        loadingImage.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    private void showTopicListOnly() {
        connectLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads whichever list showingBrowse selects, so flipping the flag and calling
     * notifyDataSetChanged swaps the shown results without copying data.
     */
    private class TopicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            List<MTopic> topics;
            if (showingBrowse) {
                topics = browseTopics;
            } else {
                topics = searchTopics;
            }
            if (topics == null) {
                return 0;
            }
            return topics.size();
        }

        @Override
        public Object getItem(int position) {
            List<MTopic> topics;
            if (showingBrowse) {
                topics = browseTopics;
            } else {
                topics = searchTopics;
            }
            // Out-of-range positions and a null list give null, which getView shows as an empty
            // title.
            if (topics == null || position < 0 || position >= topics.size()) {
                return null;
            }
            return topics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MTopic topic = (MTopic) getItem(position);
            ViewHolder holder;
            // A recycled row is reused only when it carries a ViewHolder tag; otherwise a new row
            // is inflated and tagged.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.topic_search_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
                convertView.setTag(holder);
            }
            // Titles are wrapped in hash signs, so a topic titled abc shows as #abc#; a null topic
            // or title shows nothing.
            holder.titleView.setText((topic == null || topic.title == null) ? "" : "#" + topic.title + "#");
            // The listener is set on every bind because a recycled row may last have shown a
            // different topic.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTopic(topic);
                }
            });
            return convertView;
        }
    }

    private class ViewHolder {
        TextView titleView;
    }

    /**
     * Blank input just switches back to the browse list already held, with no request; otherwise
     * search paging restarts at page 1 before the mode switches to search.
     */
    public void search() {
        if (StringUtil.isBlank(searchInput.getText().toString())) {
            showingBrowse = true;
            topicAdapter.notifyDataSetChanged();
            return;
        } else {
            searchPage = 1;
            searchHasMore = true;
            hideKeyboard();
            showingBrowse = false;
            loadTopics();
        }
    }


    /**
     * Dispatches to the browse or search request for the current mode; in search mode blank input
     * ends the load-more state and shows a toast instead. The full-screen loading state is used
     * only for page 1, so later pages keep the current list visible.
     */
    private void loadTopics() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (!showingBrowse) {
                if (StringUtil.isBlank(searchInput.getText().toString())) {
                    listView.finishLoading();
                    ToastUtil.showToast(this, "请输入搜索内容");
                    return;
                }
            }
            showTopicListOnly();
            if (showingBrowse) {
                if (browsePage == 1) {
                    showLoading();
                }
                // loadBrowseTopics repeats the network check and the page-1 loading state, so
                // calling it directly behaves the same.
                loadBrowseTopics();
            } else {
                if (searchPage == 1) {
                    showLoading();
                }
                searchTopicsRemote();
            }

        } else {
            listView.finishLoading();
            showConnectError();
            ToastUtil.showToast(this, getString(R.string.connect_net));
        }
    }

    private void loadBrowseTopics() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            showTopicListOnly();
            if (browsePage == 1) {
                showLoading();
            }
            // Pages are requested 20 topics at a time; the callback skips work once the activity
            // is finishing.
            ApiClient.getInstance().getForumTopics(browsePage, 20, forumId, new ApiCallback2<ApiResponse<MTopicResult>>() {
                @Override
                public boolean isCanceled() {
                    return TopicSearchActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<MTopicResult> response) {
                    if (TopicSearchActivity.this.isFinishing()) {
                        return;
                    }
                    if (browseTopics == null) {
                        browseTopics = new ArrayList<MTopic>();
                    }
                    // A page-1 reply replaces the held topics, so a fresh browse load does not
                    // append to old results.
                    if (browsePage == 1) {
                        browseTopics.clear();
                    }
                    MTopicResult result = response.getResult();
                    // A full page means there may be more: 20 items gives true, 13 items or a null
                    // result gives false.
                    browseHasMore = result != null && result.items != null && result.items.size() >= 20;
                    if (result != null && result.items != null && result.items.size() > 0) {
                        browseTopics.addAll(result.items);
                        // An empty reply leaves the page unchanged, so the next load asks for the
                        // same page again.
                        browsePage++;
                    }
                    showingBrowse = true;
                    topicAdapter.notifyDataSetChanged();
                    // browsePage equals 2 only right after the first page arrived, e.g. page 1
                    // returns 20 items, browsePage becomes 2, and the list scrolls to the top.
                    if (browsePage == 2 && browseTopics.size() > 0) {
                        listView.setSelection(0);
                    }
                    showList();
                    listView.finishLoading();
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (TopicSearchActivity.this.isFinishing()) {
                        return;
                    }
                    showList();
                    listView.finishLoading();
                    ToastUtil.showToast(TopicSearchActivity.this, msg);
                }
            });
        } else {
            listView.finishLoading();
            showConnectError();
            ToastUtil.showToast(this, getString(R.string.connect_net));
        }
    }

    /**
     * Sends one page of the search for the current input; the key and page number at send time are
     * kept so a stale reply can be told apart.
     */
    private void searchTopicsRemote() {
        String key = searchInput.getText().toString();
        if (StringUtil.isBlank(key)) {
            ToastUtil.showToast(this, "请输入搜索内容");
            return;
        }
        if (NetToolUtil.isNetworkAvailable(this)) {
            showTopicListOnly();
            if (searchPage == 1) {
                showLoading();
            }
            // Recorded before the request so a reply for an older key fails the check in
            // onApiSuccess.
            searchKey = key;
            // Captured per request: if two requests for page 1 are in flight and the first reply
            // advances searchPage to 2, the second reply no longer matches and is dropped.
            final int page = searchPage;
            ApiClient.getInstance().searchForumTopics(searchPage, 20, key, forumId, new ApiCallback2<ApiResponse<MTopicResult>>() {
                @Override
                public boolean isCanceled() {
                    return TopicSearchActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<MTopicResult> response) {
                    // A reply to an earlier search or page than the last one asked is dropped.
                    if (TopicSearchActivity.this.isFinishing() || !key.equals(searchKey) || page != searchPage) {
                        return;
                    }
                    if (searchTopics == null) {
                        searchTopics = new ArrayList<MTopic>();
                    }
                    // A page-1 reply starts the result list over, so a new keyword never mixes
                    // with the previous one's topics.
                    if (searchPage == 1) {
                        searchTopics.clear();
                    }
                    MTopicResult result = response.getResult();
                    // Same full-page rule as browsing: fewer than 20 items or a null result ends
                    // paging for this key.
                    searchHasMore = !(result == null || result.items == null || result.items.size() < 20);
                    if (result != null && result.items != null && result.items.size() > 0) {
                        searchTopics.addAll(result.items);
                        searchPage++;
                    }
                    showingBrowse = false;
                    topicAdapter.notifyDataSetChanged();
                    // After the first page of a new search arrives the list jumps back to the top.
                    if (searchPage == 2 && searchTopics.size() > 0) {
                        listView.setSelection(0);
                    }
                    showList();
                    listView.finishLoading();
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (TopicSearchActivity.this.isFinishing()) {
                        return;
                    }
                    showList();
                    listView.finishLoading();
                    ToastUtil.showToast(TopicSearchActivity.this, msg);
                }
            });
        } else {
            listView.finishLoading();
            showConnectError();
            ToastUtil.showToast(this, getString(R.string.connect_net));
        }
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (showingBrowse) {
                if (browseHasMore) {
                    loadTopics();
                } else {
                    listView.finishLoading();
                    ToastUtil.showToast(this, "没有更多了");
                }
            } else {
                if (searchHasMore) {
                    loadTopics();
                } else {
                    listView.finishLoading();
                    ToastUtil.showToast(this, "没有更多了");
                }
            }
        } else {
            // Without network the list keeps its rows and only a toast is shown; the error panel
            // is not used here.
            listView.finishLoading();
            ToastUtil.showToast(this, getString(R.string.connect_net));
        }
    }

    /**
     * Returns the tapped topic under the extra "selectedTopic" with RESULT_OK and closes the
     * screen, so the caller gets it in onActivityResult.
     */
    public void selectTopic(MTopic topic) {
        Intent data = new Intent();
        data.putExtra("selectedTopic", topic);
        setResult(RESULT_OK, data);
        finish();
    }
}

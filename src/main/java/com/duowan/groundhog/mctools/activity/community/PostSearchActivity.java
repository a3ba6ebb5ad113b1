/*
 * Searches community posts and shows the results in a paged list under a custom search bar in the
 * action bar. Before any search, a panel shows saved search history and up to three rows of
 * hot-word chips. A query can start from the search box, a history row, a hot-word chip, the retry
 * button or a forum chosen in the filter dialog; each path resets paging and calls doSearch.
 * doSearch records the query, requests one page of 20 for the current forum, and its callback
 * either replaces or extends posts and sets the next page from the server's page info. Load-more
 * at the end of the list reuses doSearch with that page, and searchSeq makes callbacks from a
 * superseded first-page search do nothing.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.google.gson.Gson;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.app.widget.SimpleListAdapter;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HotWordItem;
import com.selbezo.model.entity.HotWordResult;
import com.selbezo.model.entity.HotWordSub;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.ForumList;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the list's load-more listener, so reaching the end of the result list calls
 * onLoadMore, which decides whether another page is fetched.
 */
public class PostSearchActivity extends AppCompatActivity implements LoadMoreListview.OnLoadMoreListener {
    private TextView forumText;
    private EditText searchEdit;
    private LoadMoreListview postList;
    private View connectView;
    private View loadingView;
    private View loadingImage;
    private View historyLayout;
    private View resultLayout;
    private TextView postNumText;

    private PostAdapter postAdapter;
    /**
     * Backs PostAdapter and the list's item-click lookup. It is null until the first successful
     * search callback creates it, so readers check for null; a page-1 response clears it and later
     * pages append.
     */
    private List<Post> posts;
    /**
     * Page number sent with the next request. Each new query resets it to 1, and each successful
     * response sets it to the server's pageIndex plus one; the value 1 also tells the callback to
     * replace rather than append.
     */
    private int page = 1;
    /**
     * Bumped once per page-1 request, and each callback compares its captured copy with the
     * current value. Example: searching "a" sets it to 1, then "b" before the reply sets it to 2;
     * the late reply for "a" carries 1 and is dropped. Load-more requests do not bump it, so their
     * replies still count.
     */
    private int searchSeq = 0;
    /**
     * Checked by onLoadMore; false makes it show a no-more toast instead of requesting.
     */
    private boolean hasMore = true;
    /**
     * Forum list cached for the filter dialog, with the id -1 entry at index 0. Only a successful
     * fetch fills it, so after a failed fetch it stays null and the next dialog opening fetches
     * again.
     */
    private List<Forum> forums;
    private ListView historyList;
    private SimpleListAdapter historyAdapter = null;
    /**
     * Newest query first, capped at ten entries by doSearch. The history adapter holds this same
     * list, so every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<String> searchHistory = new ArrayList<String>();
    private View hotWordLayout;
    private LinearLayout hotWordLine1, hotWordLine2, hotWordLine3;
    /**
     * Written on the UI thread with the cache task's result and by the network callback;
     * showHotWords reads it on the UI thread.
     */
    List<HotWordItem> hotWords = new ArrayList<HotWordItem>();
    /**
     * Current forum filter, first read from the "forum" intent extra and replaced by the dialog.
     * Null and an entry with id -1 both make doSearch send forum id -1.
     */
    private Forum forum;
    /**
     * Read from the "barType" extra, defaulting to 1; the value 2 hides the forum filter and opens
     * posts in a different detail screen.
     */
    int barType = 1;

    /**
     * Needs setContentView to have run, since every view is looked up here. The hot-word rows are
     * found before loadHotWords because its callbacks call showHotWords, which uses them; the
     * method ends on the history panel.
     */
    private void initViews() {
        hotWordLayout = findViewById(R.id.hot_word_layout);
        hotWordLine1 = (LinearLayout) findViewById(R.id.hot_word_line1);
        hotWordLine2 = (LinearLayout) findViewById(R.id.hot_word_line2);
        hotWordLine3 = (LinearLayout) findViewById(R.id.hot_word_line3);
        loadHotWords();
        final PostSearchActivity activity = this;
        ActionBar actionBar = getSupportActionBar();
        // The inflated search bar becomes the action bar's custom view at full width and height;
        // title, home and up are turned off so only this view shows.
        View searchBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        actionBar.setCustomView(searchBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        searchBarView.findViewById(R.id.search_action).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.submitSearch();
            }
        });
        searchBarView.findViewById(R.id.spinner_parent_layout).setVisibility(View.GONE);
        searchBarView.findViewById(R.id.back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        searchEdit = (EditText) searchBarView.findViewById(R.id.search_txt);
        searchEdit.setHint(R.string.search_post_hint);
        searchEdit.requestFocus();
        // Returns true for every editor action, so the key event is consumed either way; only the
        // search action starts a query.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    activity.submitSearch();
                }
                return true;
            }
        });
        // Tapping the search box swaps the results back out for the history panel.
        searchEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showSearchHistory();
            }
        });

        connectView = findViewById(R.id.connect);
        // Retry button: does nothing while offline; with a blank box it returns to history,
        // otherwise it resubmits the query from page 1.
        connectView.findViewById(R.id.btn_connect).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetToolUtil.isNetworkAvailable(activity)) {
                    if (StringUtil.isBlank(activity.searchEdit.getText().toString())) {
                        activity.showSearchHistory();
                    } else {
                        activity.submitSearch();
                    }
                }
            }
        });
        loadingView = findViewById(R.id.loading);
        loadingImage = loadingView.findViewById(R.id.img);

        historyLayout = findViewById(R.id.search_history_layout);
        findViewById(R.id.search_clear).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showClearHistoryDialog();
            }
        });
        historyList = (ListView) findViewById(R.id.search_history_list);
        // The history is read with key 111, the same key doSearch saves under and the clear dialog
        // clears.
        searchHistory.addAll(AppUtil.getSearchHistory(111));
        historyAdapter = new SimpleListAdapter<String>(PostSearchActivity.this,
                R.layout.search_history_item, searchHistory);
        historyList.setItemsCanFocus(true);
        // A history row resets paging itself and calls doSearch directly; the text is already in
        // the history, so doSearch does not add it again.
        historyList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.hideKeyboard();
                activity.page = 1;
                activity.hasMore = true;
                activity.searchEdit.setText(activity.searchHistory.get(position));
                activity.doSearch();
            }
        });
        historyList.setAdapter(historyAdapter);
        resultLayout = findViewById(R.id.search_result_layout);
        forumText = (TextView) findViewById(R.id.txt_forum);
        // With barType 2 the forum label is hidden, so the forum dialog cannot be opened.
        if(barType == 2){
            forumText.setVisibility(View.GONE);
        }
        if (forum != null) {
            forumText.setText(forum.name);
        }
        forumText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showForumDialog();
            }
        });
        postNumText = (TextView) findViewById(R.id.txt_post_num);
        postNumText.setText("");
        // The list stays hidden until hideLoading makes it visible after the first response.
        postList = (LoadMoreListview) findViewById(R.id.post_list);
        postAdapter = new PostAdapter();
        postList.setAdapter(postAdapter);
        postList.setOnLoadMoreListener(this);
        postList.setVisibility(View.GONE);
        postList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as an index into posts.
                Post p = posts.get(position);
                if (p != null) {
                    activity.openPost(p);
                }
            }
        });

        // Returning false hides the keyboard but leaves scrolling and clicks to the list.
        postList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.hideKeyboard();
                return false;
            }
        });
        showSearchHistory();
    }

    /**
     * With barType 2 only the post id is passed. Otherwise the post needs a forum (tieba), because
     * that forum's id goes into the intent; posts without one are ignored. The post is marked read
     * before launch, so later getView calls draw it in read colors.
     */
    private void openPost(Post p) {
        if (p != null) {
            Intent intent = null;
            if(barType == 2){
                intent = new Intent(this, VFansTopicDetailActivity.class);
                intent.putExtra("postId", String.valueOf(p.id));
            }else{
                if (p.tieba == null) {
                    return;
                } else {
                    StatisticsUtil.onEvent(this, "m_all_view_post", (Map) null);
                    ReadPostManager.getInstance().markRead(p);
                    intent = new Intent(this, TopicDetailActivity.class);
                    intent.putExtra("postId", String.valueOf(p.id));
                    intent.putExtra("forumId", p.tieba.id);
                }
            }

            startActivity(intent);
        }
    }

    /**
     * Fills hotWords from two sources that race: a cached response read on the engine's executor,
     * and a network request whose reply overwrites the cache. Whichever arrives first fills the
     * rows; a later network reply only updates the cache for the next launch.
     */
    private void loadHotWords() {
        final String cachePath = getFilesDir().getPath() + File.separator
                + "key_words_community";
        Engine.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                String json = null;
                // Both runnables lock the same captured string object, so this read cannot overlap
                // the cache write in onSuccess.
                synchronized (cachePath) {
                    json = FileUtil.readFile(new File(cachePath));
                }

                // Every sub-group's items are flattened into one list in server order; a blank or
                // missing cache skips this step.
                if (!StringUtil.isBlank(json)) {
                    Type type = new com.google.gson.reflect.TypeToken<ApiResponse<HotWordResult>>() {
                    }.getType();
                    Gson gson = new Gson();
                    ApiResponse<HotWordResult> response = gson.fromJson(json, type);
                    if (response.isSuccess() && response.getResult() != null) {
                        final List<HotWordItem> words = new ArrayList<HotWordItem>();
                        List<HotWordSub> subList = response.getResult().hotSearchKeyword;
                        if (subList != null && subList.size() > 0) {
                            for (HotWordSub sub : subList) {
                                if (sub.items != null && sub.items.size() > 0) {
                                    words.addAll(sub.items);
                                }
                            }
                            // The rows are only updated when the cached response has at least one
                            // sub-group.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hotWords.clear();
                                    hotWords.addAll(words);
                                    showHotWords();
                                }
                            });
                        }

                    }
                }
            }
        });
        // The raw JSON string is requested with the argument 602 so it can be written to the cache
        // unchanged.
        ApiClient.getInstance().requestHotWords(602, new ApiCallback2<String>() {

            @Override
            public void onSuccess(String json) {
                if (PostSearchActivity.this.isFinishing()) {
                    return;
                }
                if (json != null) {
                    // The reply is written to the cache whether or not it is shown below.
                    synchronized (cachePath) {
                        FileUtil.writeFile(cachePath, json, false);
                    }
                    // Parsed for display only when the cache has not already filled the list.
                    if (hotWords == null || hotWords.size() == 0) {
                        Type type = new com.google.gson.reflect.TypeToken<ApiResponse<HotWordResult>>() {
                        }.getType();
                        Gson gson = new Gson();
                        ApiResponse<HotWordResult> response = gson.fromJson(json, type);
                        if (response.isSuccess() && response.getResult() != null) {
                            hotWords.clear();
                            List<HotWordSub> subList = response.getResult().hotSearchKeyword;
                            if (subList != null && subList.size() > 0) {
                                for (HotWordSub sub : subList) {
                                    if (sub.items != null && sub.items.size() > 0) {
                                        hotWords.addAll(sub.items);
                                    }
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        showHotWords();
                                    }
                                });
                            }

                        }
                    }

                }
            }

            // Errors are ignored; any words loaded from the cache stay on screen.
            @Override
            public void onError(int statusCode, String error) {

            }

            @Override
            public boolean isFinishing() {
                return PostSearchActivity.this.isFinishing();
            }
        });

    }

    /**
     * Lays chips out left to right within the screen width minus 32dp, wrapping into at most three
     * rows and returning once a chip would need a fourth. Each chip is its measured text width
     * plus 20dp and a 5dp right margin. Example at density 3 on a 1080px screen: the budget is
     * 984px, and a 120px word makes a 180px chip using 195px with its margin, so five fit (975px).
     * The sixth (975+180+15 > 984) starts row two, where the running width restarts at 180.
     */
    final void showHotWords() {
        // The rows are emptied first, so calling this again rebuilds the layout rather than adding
        // duplicates.
        hotWordLine1.removeAllViews();
        hotWordLine2.removeAllViews();
        hotWordLine3.removeAllViews();
        if (hotWords != null && hotWords.size() > 0) {
            int maxScreenWidth = DensityUtil
                    .getScreenWidth(PostSearchActivity.this)
                    - DensityUtil.dpToPx(PostSearchActivity.this, 32);
            int paddingRight = DensityUtil.dpToPx(PostSearchActivity.this, 5);
            int paddingLeft = DensityUtil.dpToPx(PostSearchActivity.this, 5);
            DensityUtil.dpToPx(PostSearchActivity.this, 3);
            int height = DensityUtil.dpToPx(PostSearchActivity.this, 25);
            int extraWidth = DensityUtil.dpToPx(PostSearchActivity.this, 10);
            float currentWidth = 0;
            int lineNum = 0;
            for (final HotWordItem item : hotWords) {
                // Words with an empty keyword get no chip and take up no width.
                if (!StringUtils.isEmpty(item.keyword)) {
                    TextView tv = new TextView(PostSearchActivity.this);
                    tv.setTextColor(0xFFB28850);
                    tv.setText(item.keyword);
                    tv.setSingleLine();
                    tv.setBackgroundResource(R.drawable.hot_search_bg);
                    tv.setGravity(Gravity.CENTER);
                    tv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The chip plays its scale animation and fills the search box now. The
                            // search runs 500 ms later, reading whatever text the box holds at
                            // that moment.
                            v.startAnimation(AnimationUtils.loadAnimation(PostSearchActivity.this,
                                    R.anim.hot_word_scale_out));
                            searchEdit.setText(item.keyword);
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    page = 1;
                                    hasMore = true;
                                    doSearch();
                                }
                            }, 500);
                            // The keyboard is hidden and focus cleared at once, without waiting
                            // for the delayed search.
                            if (getWindow().peekDecorView() != null) {
                                InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                inputmanger.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                                searchEdit.clearFocus();
                            }

                        }
                    });
                    float width = UiUtil.measureTextWidth(tv, item.keyword)
                            + paddingLeft + paddingLeft + extraWidth;
                    android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(
                            (int) width, height);
                    param.rightMargin = paddingRight;
                    if (currentWidth + width + paddingRight > maxScreenWidth) {
                        if (lineNum >= 2) {
                            return;
                        } else {
                            lineNum++;
                            currentWidth = width;
                        }
                    } else {
                        currentWidth += width;
                        currentWidth += paddingRight;
                    }
                    switch (lineNum) {
                        case 0:
                            if (hotWordLine1.getVisibility() != View.VISIBLE) {
                                hotWordLine1.setVisibility(View.VISIBLE);
                            }
                            hotWordLine1.addView(tv, param);
                            break;
                        case 1:
                            if (hotWordLine2.getVisibility() != View.VISIBLE) {
                                hotWordLine2.setVisibility(View.VISIBLE);
                            }
                            hotWordLine2.addView(tv, param);
                            break;
                        case 2:
                            if (hotWordLine3.getVisibility() != View.VISIBLE) {
                                hotWordLine3.setVisibility(View.VISIBLE);
                            }
                            hotWordLine3.addView(tv, param);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        hotWordLine1.invalidate();
        hotWordLine2.invalidate();
        hotWordLine3.invalidate();
    }

    private void hideKeyboard() {
        // Nothing happens unless some view has focus and is attached to a window that has a token.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Leaves only the retry view showing: history and results are hidden and the loading spinner
     * is stopped.
     */
    private void showNetworkError() {
        loadingView.setVisibility(View.GONE);
        loadingImage.clearAnimation();
        connectView.setVisibility(View.VISIBLE);
        historyLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * The old list is hidden while the spinner runs; the linear interpolator keeps the rotation at
     * a constant speed.
     */
    private void showLoading() {
        connectView.setVisibility(View.GONE);
        postList.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loadingImage.startAnimation(operatingAnim);
    }

    /**
     * Called after both success and error, so the list comes back even when a request fails.
     */
    private void hideLoading() {
        postList.setVisibility(View.VISIBLE);
        loadingImage.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * History and results are shown one at a time, and the retry view is hidden in both cases.
     */
    private void showSearchHistory() {
        connectView.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
    }

    private void showSearchResult() {
        connectView.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a left-side dialog, 60% of the screen width and full height, listing forums to filter
     * by. The list is fetched on the first opening and then reused from forums. Picking an entry
     * sets the filter and, if the box holds text, runs the search again from page 1.
     */
    private void showForumDialog() {
        final Dialog dialog = new Dialog(this, R.style.version_dialog);
        dialog.setContentView(R.layout.dialog_forum_select);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        final PostSearchActivity activity = this;
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 显示在左边
        lp.gravity = Gravity.LEFT;
        // 设置宽度占屏幕的60%
        lp.width = (int) (DensityUtil.getScreenWidthValue(activity) * 0.6); // 宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度

        lp.windowAnimations = R.style.res_version_dialog; // 动画
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        dialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView listView = (ListView) dialog.findViewById(R.id.listview);
        final ForumAdapter adapter = new ForumAdapter();
        listView.setAdapter(adapter);
        final View loadingLayout = dialog.findViewById(R.id.loading);
        final View loadingImg = dialog.findViewById(R.id.img);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's own list is read because its getItem always returns null; the
                // chosen forum also moves the check mark, since ForumAdapter compares ids with
                // this field.
                Forum f = adapter.forums.get(position);
                if (f != null) {
                    activity.forum = f;
                    activity.forumText.setText(f.name);
                    if (!StringUtil.isBlank(activity.searchEdit.getText().toString())) {
                        activity.submitSearch();
                    }
                }
                dialog.dismiss();
            }
        });
        if (forums == null) {
            loadingLayout.setVisibility(View.VISIBLE);
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            loadingImg.startAnimation(operatingAnim);
            // A spinner runs inside the dialog until either callback fires.
            ApiClient.getApi().getForumList(1, 100, new ApiCallback2<ForumList>() {

                @Override
                public void onSuccess(ForumList result) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    loadingImg.clearAnimation();
                    loadingLayout.setVisibility(View.GONE);
                    if (result != null) {
                        activity.forums = result.items;
                    }
                    if (activity.forums == null) {
                        activity.forums = new ArrayList<Forum>();
                    }
                    // The id -1 entry at index 0 means no filter. With forum still null,
                    // ForumAdapter compares -1 with -1, so this entry carries the check mark;
                    // choosing it sends -1, the same as a null forum.
                    Forum f = new Forum();
                    f.id = -1;
                    f.name = "全部社区";
                    activity.forums.add(0, f);
                    adapter.forums = activity.forums;
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int statusCode, String error) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    loadingImg.clearAnimation();
                    loadingLayout.setVisibility(View.GONE);
                    // A failed fetch shows only the id -1 entry and leaves forums null, so the
                    // next opening tries again.
                    List<Forum> tmp = new ArrayList<Forum>();
                    Forum f = new Forum();
                    f.id = -1;
                    f.name = "全部社区";
                    tmp.add(0, f);
                    adapter.forums = tmp;
                    adapter.notifyDataSetChanged();
                }

                @Override
                public boolean isFinishing() {
                    return activity.isFinishing();
                }
            });
        } else {
            adapter.forums = forums;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the positive button clears history, both the stored list under key 111 and the
     * in-memory list the adapter shows; the negative button has no listener and just closes the
     * dialog.
     */
    private void showClearHistoryDialog() {
        final PostSearchActivity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否确认清空?");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.clearSearchHistory(111);
                activity.searchHistory.clear();
                if (activity.historyAdapter != null) {
                    activity.historyAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.show();
    }

    /**
     * Entry point for a new query: a blank box gets a toast and no request; otherwise paging is
     * reset to page 1 with more assumed, and the keyboard is hidden before doSearch.
     */
    private void submitSearch() {
        String content = searchEdit.getText().toString();
        if (StringUtil.isBlank(content)) {
            ToastUtil.showToast(PostSearchActivity.this, "请输入搜索内容");
        } else {
            page = 1;
            hasMore = true;
            hideKeyboard();
            doSearch();
        }

    }

    /**
     * Serves both new queries and load-more; the page field decides which. It reads the query from
     * the box each time, records it in history, then either requests the page or shows the offline
     * state.
     */
    private void doSearch() {
        String content = searchEdit.getText().toString();
        if (StringUtil.isBlank(content)) {
            ToastUtil.showToast(this, "请输入搜索内容");
            postList.finishLoading();
        } else {
            // Exact duplicates are not re-added or moved. With ten entries the one at index 9 is
            // dropped before the insert, so the list stays at ten; the updated list is saved at
            // once.
            if (!searchHistory.contains(content)) {
                if (searchHistory.size() > 9) {
                    searchHistory.remove(9);
                }
                searchHistory.add(0, content);
                historyAdapter.notifyDataSetChanged();
                AppUtil.saveSearchHistory(searchHistory, 111);
            }

            if (NetToolUtil.isNetworkAvailable(this)) {
                showSearchResult();
                // Only a first page shows the full-screen spinner, clears the result count and
                // starts a new search sequence; load-more keeps the current results on screen.
                if (page == 1) {
                    showLoading();
                    postNumText.setText("");
                    searchSeq++;
                }
                final int seq = searchSeq;
                // No forum selected is sent as forum id -1, the same id the dialog's no-filter
                // entry uses.
                long forumId = forum == null ? -1 : forum.id;
                final PostSearchActivity activity = this;
                // The page size 20 must match the 20 in the hasMore calculation below.
                ApiClient.getApi().searchPosts(page, 20, content, forumId,
                        new ApiCallback2<ApiResponse<PostList>>() {

                            @Override
                            public void onSuccess(ApiResponse<PostList> response) {
                                // Replies for a finishing activity or an older search are dropped
                                // without touching the list.
                                if (activity.isFinishing() || seq != activity.searchSeq) {
                                    return;
                                }
                                if (activity.posts == null) {
                                    activity.posts = new ArrayList<Post>();
                                }
                                // The page field still holds the requested page here, because only
                                // this callback and a new search change it, and a new search's
                                // reply fails the sequence check.
                                if (activity.page == 1) {
                                    activity.posts.clear();
                                }

                                PostList pageList = response.getResult();
                                if (pageList != null && pageList.items != null
                                        && pageList.items.size() > 0) {
                                    activity.posts.addAll(pageList.items);
                                }
                                activity.postAdapter.notifyDataSetChanged();
                                // A new result set scrolls back to the top.
                                if (activity.page == 1 && activity.posts.size() > 0) {
                                    activity.postList.setSelection(0);
                                }
                                // The next page comes from the server's pageIndex, not a local
                                // counter. hasMore stays true while pageIndex pages of 20 hold
                                // fewer than getCount results, and getCount is also shown as the
                                // result total.
                                if (response != null && response.getPage() != null) {
                                    activity.page = response.getPage().getPageIndex() + 1;
                                    // Example: pageIndex 2 with count 45 gives page 3 and hasMore
                                    // true (40 < 45); at pageIndex 3, 60 < 45 fails and load-more
                                    // stops.
                                    activity.hasMore = response.getPage().getPageIndex() * 20 < response
                                            .getPage().getCount();
                                    activity.postNumText.setText(String.format("共有%d条结果", response
                                            .getPage().getCount()));
                                } else {
                                    // Without page info the count is cleared, while page and
                                    // hasMore keep their earlier values.
                                    activity.postNumText.setText("");
                                }
                                // Both the first-page spinner and the list's load-more footer are
                                // ended for either kind of request.
                                activity.hideLoading();
                                activity.postList.finishLoading();
                            }

                            @Override
                            public void onError(int statusCode, String error) {
                                // On error, posts, page and hasMore are unchanged, so the next
                                // load-more asks for the same page again.
                                if (activity.isFinishing() || seq != activity.searchSeq) {
                                    return;
                                }
                                activity.hideLoading();
                                activity.postList.finishLoading();
                                ToastUtil.showToast(activity, error);
                            }

                            @Override
                            public boolean isFinishing() {
                                return activity.isFinishing();
                            }
                        });
            } else {
                // Offline: the list's loading state is ended here, because no callback will end
                // it.
                this.postList.finishLoading();
                showNetworkError();
                ToastUtil.showToast(this, this.getString(R.string.connect_net));
            }
        }
    }

    /**
     * Called by the list at its end. Each branch ends the list's loading state, either here or
     * from the callback of the request it starts.
     */
    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (hasMore) {
                doSearch();
            } else {
                this.postList.finishLoading();
                ToastUtil.showToast(this, "没有更多了");
            }
        } else {
            this.postList.finishLoading();
            ToastUtil.showToast(this, this.getString(R.string.connect_net));
        }
    }

    class ForumHolder {
        protected TextView nameText;
        protected ImageView checkIcon;
    }

    /**
     * Extras are read before setContentView and initViews, since initViews uses forum and barType
     * to set up the forum label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        forum = (Forum) intent.getSerializableExtra("forum");
        barType = intent.getIntExtra("barType", 1);

        setContentView(R.layout.post_search_layout);
        initViews();
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }

    /**
     * Touches that no child view consumes reach the activity here; a press hides the keyboard and
     * the event still goes to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Holds the list the dialog code assigns directly. getItem and getItemId return fixed values,
     * so item clicks index the forums field instead.
     */
    private class ForumAdapter extends BaseAdapter {
        private List<Forum> forums;

        @Override
        public int getCount() {
            return forums == null ? 0 : forums.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ForumHolder holder = null;
            // A recycled view is reused only when it carries a ForumHolder tag; anything else gets
            // a fresh row.
            if (convertView != null && convertView.getTag() != null
                    && convertView.getTag() instanceof ForumHolder) {
                holder = (ForumHolder) convertView.getTag();
            }
            if (holder == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_version_choose, null);
                holder = new ForumHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.version_name);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.check_iv);
                convertView.setTag(holder);
            }
            // The check mark shows on the row whose id equals the current filter, with -1 used
            // when no forum is set.
            long fid = PostSearchActivity.this.forum == null ? -1 : PostSearchActivity.this.forum.id;
            Forum t = forums.get(position);
            holder.nameText.setText(t.name);
            holder.checkIcon.setVisibility(fid == t.id ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /**
     * Reads the activity's posts list directly, so any change to posts must be followed by
     * notifyDataSetChanged.
     */
    private class PostAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return posts == null ? 0 : posts.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions or a null list give null instead of throwing.
            if (posts == null || position < 0 || position >= posts.size()) {
                return null;
            }
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Post p = (Post) getItem(position);
            PostHolder holder = null;
            if (convertView != null && convertView.getTag() instanceof PostHolder) {
                holder = (PostHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.post_item, null);
                holder = new PostHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
                holder.contentText = (TextView) convertView.findViewById(R.id.txt_content);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.replyNumText = (TextView) convertView.findViewById(R.id.txt_reply_num);
                holder.timeText = (TextView) convertView.findViewById(R.id.txt_time);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
                convertView.setTag(holder);
            }
            // The hot badge flag is passed only when the post is not also marked best.
            ForumPostListFragment.setTitleText(PostSearchActivity.this, holder.titleText, p.title, false,
                    p.best == 1, p.recommend == 1,
                    p.image == 1,
                    p.hotest == 1 && p.best != 1,
                    p.referenceResourceFlag == 1);
            TopicSpans.appendTopics(PostSearchActivity.this, holder.titleText, p.topics);
            final TextView titleView = holder.titleText;
            final TextView contentView = holder.contentText;
            // The title's line count is known only after layout, so it is checked in a posted
            // runnable: a two-line title leaves one line for the content, otherwise two, so title
            // and content together stay at three or fewer lines when the title fits in two.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    if (titleView.getLineCount() == 2) {
                        contentView.setMaxLines(1);
                    } else {
                        contentView.setMaxLines(2);
                    }
                }
            });
            holder.contentText.setText(p.blankContent);
            // The emoticon spannable replaces the plain text only when it is non-empty; its last
            // flag uses the same permItemCodeStr test as the name color below.
            SpannableString ss = EmoticonManager.getInstance().buildScaledEmoticonSpannable(PostSearchActivity.this,
                    p.blankContent,
                    null != p.user && !TextUtils.isEmpty(p.user.permItemCodeStr));
            if (ss != null && ss.length() > 0) {
                holder.contentText.setText(ss);
            }
            // Read state comes from ReadPostManager, which openPost updates before leaving this
            // screen.
            if (ReadPostManager.getInstance().isRead(p)) {
                holder.titleText.setTextColor(getResources().getColor(
                        R.color.post_title_color_read));
                holder.contentText.setTextColor(getResources().getColor(
                        R.color.post_brief_color_read));
            } else {
                holder.titleText
                        .setTextColor(getResources().getColor(R.color.post_title_color));
                holder.contentText.setTextColor(getResources().getColor(R.color.post_brief_color));
            }
            // The cover uses the first image's small URL, falls back to its full URL, and is
            // hidden when both are blank or the post has no images.
            if (p.imageList != null && p.imageList.size() > 0) {
                holder.coverImage.setVisibility(View.VISIBLE);
                if (!StringUtil.isBlank(p.imageList.get(0).smallImageUrl)) {
                    ImageLoader.loadImage(PostSearchActivity.this, p.imageList.get(0).smallImageUrl,
                            holder.coverImage, true);
                } else {
                    if (StringUtil.isBlank(p.imageList.get(0).imageUrl)) {
                        holder.coverImage.setVisibility(View.GONE);
                    } else {
                        ImageLoader.loadImage(PostSearchActivity.this, p.imageList.get(0).imageUrl,
                                holder.coverImage, true);
                    }
                }

            } else {
                holder.coverImage.setVisibility(View.GONE);
            }
            // A publish time of zero or less shows an empty time.
            holder.timeText.setText(p.publishTime > 0 ? DateUtil.formatFriendlyTime(p.publishTime)
                    : "");
            if (p.user == null) {
                holder.nameText.setVisibility(View.GONE);
            } else {
                holder.nameText.setText(p.user.getNickName());
                holder.nameText.setVisibility(View.VISIBLE);
            }
            // The name color is set on every bind, because a recycled row may still carry the
            // other color.
            if (null != p.user && !TextUtils.isEmpty(p.user.permItemCodeStr)) {
                holder.nameText.setTextColor(0xFFF63D18);
            } else {
                holder.nameText.setTextColor(0xFFDDC4A2);
            }
            holder.replyNumText.setText(GameUtils.formatNumber(p.replyCounts, "%s"));
            // The listener is set again on every bind, so a recycled row opens the post it now
            // shows.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPost(p);
                }
            });
            return convertView;
        }

    }

    /**
     * Caches the row's views in the row tag so getView looks them up only once per inflated row.
     */
    private class PostHolder {
        TextView titleText;
        TextView contentText;
        TextView nameText;
        TextView replyNumText;
        TextView timeText;
        ImageView coverImage;
    }
}

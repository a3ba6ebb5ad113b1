/*
 * Lets the user search map or skin resources by keyword, showing paged results with approval
 * counts, a saved search history and tappable hot keywords. The action-bar spinner sets resType,
 * which picks both the hot-word group and the type code sent with each search. Search button,
 * keyboard action, history taps and hot-word taps reset paging and funnel into doSearch, while
 * onLoadMore calls doSearch with the page index the last response left. Hot words come from a
 * cache file parsed on the shared executor by HotWordCacheLoader and refreshed from the network,
 * then laid out by fillHotWords on the UI thread. Opening a result keeps it in selectedEntity so
 * onActivityResult can apply the verdict the detail screen returns.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.util.DensityUtil;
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
import com.selbezo.model.entity.resource.ResourceReviewEntity;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ScreenUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnLoadMoreListener so reaching the end of the result list calls onLoadMore.
 */
public class ReviewSearchActivity extends AppCompatActivity implements LoadMoreListview.OnLoadMoreListener {
    private ListView historyList;
    private SimpleListAdapter historyAdapter = null;


    //    搜索历史
    private ArrayList<String> historyWords = new ArrayList<String>();
    private EditText searchEdit;
    private View historyLayout;//搜索历史
    private View connectLayout;//网络链接失败
    private View loadingLayout;//加载过程
    private View loadingImage;//加载动画
    private View resultLayout;//搜索结果页
    private TextView reviewNumView;
    private LoadMoreListview postList;
    private ResultAdapter resultAdapter;
    /**
     * Rows shown by ResultAdapter: null before the first page arrives and set back to null by
     * every page-1 search, then replaced by the first page's list and appended to for later pages.
     */
    private List<ResourceReviewEntity> reviewList;
    /**
     * Type in effect before the latest spinner change; compared with resType so hot words reload
     * only when the type really changes.
     */
    private McResourceBaseTypeEnums lastResType;
    private McResourceBaseTypeEnums resType;
    /**
     * Page to request next: reset to 1 for a new search and set to the returned page index plus
     * one after each response.
     */
    private int pageIndex = 1;
    /**
     * Becomes false once the returned pages cover the server's total count; onLoadMore then stops
     * requesting.
     */
    private boolean hasMore = true;
    /**
     * Result whose detail screen was opened last; onActivityResult updates it in place.
     */
    private ResourceReviewEntity selectedEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews; initViews reads the extra again and falls back to Map when it is
        // absent.
        resType = (McResourceBaseTypeEnums) getIntent().getSerializableExtra("resType");
        setContentView(R.layout.review_search_layout);
        initViews();
    }

    private void initViews() {
        hotWordLayout = findViewById(R.id.hot_word_layout);
        hotWordLine1 = (LinearLayout) findViewById(R.id.hot_word_line1);
        hotWordLine2 = (LinearLayout) findViewById(R.id.hot_word_line2);
        hotWordLine3 = (LinearLayout) findViewById(R.id.hot_word_line3);
        // Starts the cache read and network fetch for hot words; the rows are filled later from
        // background results.
        loadHotWords();
        final ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(ReviewSearchActivity.this);
        View actionBarView = inflater.inflate(R.layout.action_bar_search, null);

        ActionBar.LayoutParams p = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        actionBar.setCustomView(actionBarView, p);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        actionBarView.findViewById(R.id.spinner_parent_layout).setVisibility(View.VISIBLE);
        Spinner spinner = (Spinner) actionBarView.findViewById(R.id.action_bar_spinner);
        // Entry order matters: the listener below maps position 0 to Map and any other position to
        // Skin.
        List<String> spinnerList = new ArrayList<String>();
        spinnerList.add(McResourceBaseTypeEnums.Map.getName());
        spinnerList.add(McResourceBaseTypeEnums.Skin.getName());
        SimpleListAdapter spinnerAdapter = new SimpleListAdapter<String>(
                ReviewSearchActivity.this, R.layout.search_spinner_layout, spinnerList);
        spinnerAdapter.setDropDownLayout(R.layout.search_spinner_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the previous type so reselecting the same entry does not reload hot words.
                lastResType = resType;
                resType = (position == 0 ? McResourceBaseTypeEnums.Map : McResourceBaseTypeEnums.Skin);
                if (lastResType != null && resType != null && lastResType != resType) {
                    loadHotWords();

                }
                // A non-blank query is rerun against the new type; startSearch restarts paging at
                // page 1.
                if (!StringUtil.isBlank(searchEdit.getText().toString())) {
                    startSearch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setAdapter(spinnerAdapter);
        // The extra is read again here; a missing value defaults to Map and the spinner is moved
        // to the matching entry.
        resType = (McResourceBaseTypeEnums) getIntent().getSerializableExtra("resType");
        if (resType == null) {
            resType = McResourceBaseTypeEnums.Map;
        }
        if (resType == McResourceBaseTypeEnums.Map) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }

        actionBarView.findViewById(R.id.search_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        actionBarView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchEdit = (EditText) actionBarView.findViewById(R.id.search_txt);
        searchEdit.requestFocus();
        // Only the keyboard's search action starts a search, but returning true consumes every
        // editor action.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                }
                return true;
            }
        });
        // Tapping the field brings the history panel back over the results.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });

        connectLayout = findViewById(R.id.connect);
        // Retry does nothing while the network is still down; otherwise it shows history for an
        // empty field or repeats the search.
        connectLayout.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetToolUtil.isNetworkAvailable(ReviewSearchActivity.this)) {
                    if (StringUtil.isBlank(searchEdit.getText().toString()))
                        showHistory();
                    else
                        startSearch();
                }
            }
        });
        loadingLayout = findViewById(R.id.loading);
        loadingImage = loadingLayout.findViewById(R.id.img);


        historyLayout = findViewById(R.id.search_history_layout);
        findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearHistory();
            }
        });
        historyList = (ListView) findViewById(R.id.search_history_list);
        // History is loaded, saved and cleared under the same key 112.
        historyWords.addAll(AppUtil.getSearchHistory(112));
        historyAdapter = new SimpleListAdapter<String>(ReviewSearchActivity.this, R.layout.search_history_item, historyWords);
        historyList.setItemsCanFocus(true);
        // A history tap bypasses startSearch, so it resets paging itself before searching that
        // word.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                pageIndex = 1;
                hasMore = true;
                searchEdit.setText(historyWords.get(position));
                doSearch();
            }
        });
        historyList.setAdapter(historyAdapter);

        resultLayout = findViewById(R.id.search_result_layout);
        reviewNumView = (TextView) findViewById(R.id.txt_review_num);
        reviewNumView.setText("");
        postList = (LoadMoreListview) findViewById(R.id.post_list);
        resultAdapter = new ResultAdapter();
        postList.setAdapter(resultAdapter);
        postList.setOnLoadMoreListener(this);
        postList.setVisibility(View.GONE);

        // The title takes the read color at once, the same color getView gives entries that
        // openDetail marks read.
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResourceReviewEntity entity = reviewList.get(position);
                if (entity != null) {
//                    点击后改变标题颜色
                    TextView titleView = (TextView) view.findViewById(R.id.txt_title);
                    if (titleView != null) {
                        titleView.setTextColor(getResources().getColor(R.color.commend_text));
                    }
                    openDetail(entity);
                }
            }
        });
        // Returning false hides the keyboard on any touch without consuming it, so scrolling and
        // item clicks still work.
        postList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        showHistory();
    }

    /**
     * Keeps the entity for onActivityResult, marks it read for the current type and opens the map
     * or skin detail screen with request code 0, the code onActivityResult checks.
     */
    private void openDetail(ResourceReviewEntity entity) {
        selectedEntity = entity;
//        记录此资源已经被读过
        ReviewStateManager.getInstance().markRead(entity, resType);
        Intent intent;
        if (resType == McResourceBaseTypeEnums.Map) {
            intent = new Intent(ReviewSearchActivity.this, MapDetailActivity.class);
        } else {
            intent = new Intent(ReviewSearchActivity.this, SkinDetailActivity.class);
        }
        intent.putExtra("detailId", String.valueOf(entity.id));
        startActivityForResult(intent, 0);
    }

    /*******************
     * 热词搜索
     *************/
    HotWordResult hotWordResult;
    /**
     * Three rows of hot-word chips, filled by renderHotWordLines.
     */
    private LinearLayout hotWordLine1;
    private LinearLayout hotWordLine2;
    private LinearLayout hotWordLine3;
    private View hotWordLayout;
    /**
     * Items of the hot-word group matching resType, rebuilt by fillHotWords.
     */
    private List<HotWordItem> hotWords = new ArrayList<>();

    /**
     * Reuses hot words already in memory when they hold at least one group, for example after a
     * spinner switch, since fillHotWords filters by resType. Otherwise it starts two sources at
     * once: HotWordCacheLoader parses the cache file, and a network fetch rewrites that file.
     * After writing, the loader runs again only if no result is in memory yet, so fresh data
     * arriving after the cache was parsed is only stored for a later load.
     */
    private void loadHotWords() {
        if (hotWordResult != null && hotWordResult.hotSearchKeyword != null && hotWordResult.hotSearchKeyword.size() > 0) {
            fillHotWords();
        } else {
            // Cache file in the app's private files directory; the same string object is the lock
            // for both read and write.
            final String cachePath = this.getFilesDir().getPath() + File.separator + "key_words_review_res";
            Engine.getInstance().getExecutor().execute(new HotWordCacheLoader(this, cachePath));
            ApiClient.getInstance().fetchHotWords(700, new ApiCallback2<String>() {
                // A failed fetch leaves whatever the cache provided.
                @Override
                public void onFailure(int errCode, String msg) {
                }

                @Override
                public void onSuccess(String result) {
                    // Skips writing once the activity is finishing.
                    if (isFinishing()) return;
                    if (result != null) {
                        // Locks the object the loader reads under, so this write and a concurrent
                        // read of the path do not overlap.
                        synchronized (cachePath) {
                            FileUtil.writeFile(cachePath, result, false);
                        }
                        if (hotWordResult == null) {
                            Engine.getInstance().getExecutor().execute(new HotWordCacheLoader(ReviewSearchActivity.this, cachePath));
                        }
                    }
                }

                @Override
                public boolean shouldCancel() {
                    return ReviewSearchActivity.this.isFinishing();
                }
            });
        }
    }

    /**
     * Called on the UI thread by HotWordCacheLoader and by loadHotWords. Copies the items of the
     * first keyword group whose subType equals the current resType code into hotWords, then
     * redraws. The loop stops at the first match even when that group has no items, which leaves
     * hotWords empty and the rows cleared. With no groups at all it returns after clearing
     * hotWords but before redrawing, so rows already shown stay.
     */
    final void fillHotWords() {
        if (hotWordResult == null) return;
        hotWords.clear();
        List<HotWordSub> subs = hotWordResult.hotSearchKeyword;
        if (subs == null || subs.size() <= 0) return;

        for (HotWordSub hotWordSub : subs) {
            if (hotWordSub.subType != resType.getCode()) continue;
            if (hotWordSub.items != null && hotWordSub.items.size() > 0) {
                hotWords.addAll(hotWordSub.items);
            }
            break;
        }
        renderHotWordLines();
    }

    /**
     * Lays keyword chips out left to right in up to three rows that fit the screen width minus 32
     * dp. A chip is its text width plus 5 dp padding on each side plus 10 dp, and each chip also
     * counts a 5 dp gap. Example at 3 px per dp on a 1080 px screen: 984 px are available and a
     * 100 px word makes a 160 px chip, so five chips total 875 px and the sixth (875 + 175 > 984)
     * starts row two with its total reset to 160.
     */
    private void renderHotWordLines() {
        hotWordLine1.removeAllViews();
        hotWordLine2.removeAllViews();
        hotWordLine3.removeAllViews();
        if (hotWords != null && hotWords.size() > 0) {
            int nScreenWidth = ScreenUtil.getScreenWidth(this);
            int nBound = ScreenUtil.dpToPx(this, 32);
            int nIntervalWidth = ScreenUtil.dpToPx(this, 5);
            int nLineHeight = ScreenUtil.dpToPx(this, 25);
            int nPadding = ScreenUtil.dpToPx(this, 5);
            ScreenUtil.dpToPx(this, 3);
            int nExtra = ScreenUtil.dpToPx(this, 10);
            float fxTotal = 0;
            int nLineCount = 0;
            for (final HotWordItem item : hotWords) {
                // Blank keywords get no chip.
                if (StringUtils.isBlank(item.keyword)) continue;
                TextView txt = new TextView(this);
                {
                    txt.setTextColor(0xffb28850);
                    txt.setText(item.keyword);
                    txt.setSingleLine();
                    txt.setBackgroundResource(R.drawable.hot_search_bg);
                    txt.setGravity(Gravity.CENTER);
                }
                // The keyboard is hidden and the field unfocused at once, when the window has a
                // decor view, while the search itself runs 500 ms after the tap with paging reset.
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Animation animation = AnimationUtils
                                .loadAnimation(ReviewSearchActivity.this,
                                        R.anim.hot_word_scale_out);
                        view.startAnimation(animation);
                        searchEdit.setText(item.keyword);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageIndex = 1;
                                hasMore = true;
                                doSearch();
                            }
                        }, 500);
                        if (getWindow().peekDecorView() != null) {
                            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputmanger.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                            searchEdit.clearFocus();
                        }
                    }
                });
                // The layout params use this width, a fixed 25 dp height and a 5 dp right margin
                // as the gap.
                float fxItem = UiUtil.measureTextWidth(txt, item.keyword) + nPadding * 2 + nExtra;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) fxItem, nLineHeight);
                lp.rightMargin = nIntervalWidth;
                // Wrapping moves to the next row; a fourth row is never drawn, and returning here
                // also skips the invalidate calls at the end.
                if (fxTotal + fxItem + nIntervalWidth > nScreenWidth - nBound) {
                    nLineCount++;
                    if (nLineCount >= 3) return;
                    // Rows after the first start with this chip's width alone, without the gap the
                    // first chip of row one counted.
                    fxTotal = fxItem;
                } else {
                    fxTotal += fxItem + nIntervalWidth;
                }
                // A row is made visible when its first chip is added.
                switch (nLineCount) {
                    case 0:
                        if (hotWordLine1.getVisibility() != View.VISIBLE)
                            hotWordLine1.setVisibility(View.VISIBLE);
                        hotWordLine1.addView(txt, lp);
                        break;
                    case 1:
                        if (hotWordLine2.getVisibility() != View.VISIBLE)
                            hotWordLine2.setVisibility(View.VISIBLE);
                        hotWordLine2.addView(txt, lp);
                        break;
                    case 2:
                        if (hotWordLine3.getVisibility() != View.VISIBLE)
                            hotWordLine3.setVisibility(View.VISIBLE);
                        hotWordLine3.addView(txt, lp);
                        break;
                }
            }
        }
        hotWordLine1.invalidate();
        hotWordLine2.invalidate();
        hotWordLine3.invalidate();
    }

    /**
     * Hides the soft keyboard for whichever view has focus; does nothing when no view is focused
     * or it has no window token.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
//            隐藏输入法
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows only the network-failure panel and stops the loading animation.
     */
    private void showConnectLayout() {
        loadingLayout.setVisibility(View.GONE);
        loadingImage.clearAnimation();
        connectLayout.setVisibility(View.VISIBLE);
        historyLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the result list and spins the loading image; LinearInterpolator keeps the rotation
     * speed constant. hideLoading reverses both.
     */
    private void showLoading() {
        connectLayout.setVisibility(View.GONE);
        postList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);
        loadingImage.startAnimation(rotateAnimation);
    }

    private void hideLoading() {
        postList.setVisibility(View.VISIBLE);
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
    }


    /**
     * Only switches panels; the loading panel and the result list's own visibility are left as
     * they are.
     */
    private void showHistory() {
        connectLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);

    }

    private void showResults() {
        connectLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
    }

    private void confirmClearHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReviewSearchActivity.this);
        builder.setTitle("提示");
        builder.setMessage("是否确认清空?");
        builder.setNegativeButton("取消", null);
        // Confirming clears the stored history and the in-memory list, then refreshes the list
        // view; cancel does nothing.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.clearSearchHistory(112);
                historyWords.clear();
                if (historyAdapter != null)
                    historyAdapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * Handles the search button, keyboard action, spinner change and retry: a blank field only
     * shows a toast; otherwise paging restarts at page 1.
     */
    private void startSearch() {
        if (StringUtil.isBlank(searchEdit.getText().toString())) {
            ToastUtil.showToast(this, "请输入搜索内容");
        } else {
            pageIndex = 1;
            hasMore = true;
            hideKeyboard();
            doSearch();
        }
    }

    /**
     * Sends one page request for the field's text at the current pageIndex. Callers reset
     * pageIndex and hasMore for a new search, while onLoadMore leaves them as the last response
     * set them. It first records the keyword in history, then either sends the request or shows
     * the network-failure panel.
     */
    private void doSearch() {
        String keyword = searchEdit.getText().toString();
        if (StringUtil.isBlank(keyword)) {
            postList.finishLoading();
            ToastUtil.showToast(this, "请输入搜索内容");
            return;
        }
        // New keywords go to the front and history keeps at most 10: with 10 words, the one at
        // index 9 is dropped before the insert. A repeated keyword keeps its old position.
        if (!historyWords.contains(keyword)) {
            if (historyWords.size() > 9) {
                historyWords.remove(9);
            }
            historyWords.add(0, keyword);
            historyAdapter.notifyDataSetChanged();
            AppUtil.saveSearchHistory(historyWords, 112);
        }
        if (NetToolUtil.isNetworkAvailable(ReviewSearchActivity.this)) {
            showResults();
            // Page 1 starts a fresh result set: loading panel, empty count and a null list, so the
            // first response replaces the list instead of appending.
            if (pageIndex == 1) {
                showLoading();
                reviewNumView.setText("");
                reviewList = null;
                resultAdapter.notifyDataSetChanged();
            }
            final ReviewSearchActivity activity = this;
            // Asks for 20 results per page; the hasMore check in onSuccess uses the same 20.
            ApiClient.getInstance().searchResources(keyword, resType.getCode(), 20, pageIndex, new ApiCallback2<ApiResponse<ResourceReviewListEntity>>() {
                @Override
                public void onFailure(int errCode, String msg) {
                    // Ends both the loading panel and the list's load-more state, then shows the
                    // server message.
                    if (isFinishing()) return;
                    hideLoading();
                    postList.finishLoading();
                    ToastUtil.showToast(ReviewSearchActivity.this, msg);

                }

                @Override
                public void onSuccess(ApiResponse<ResourceReviewListEntity> response) {
                    if (isFinishing()) return;

                    hideLoading();
                    postList.finishLoading();
                    if (response != null && response.getPage() != null) {
                        // The next request asks for the page after the one returned. hasMore stays
                        // true while the returned pages of 20 hold fewer than getCount() results.
                        pageIndex = response.getPage().getPageIndex() + 1;
                        // Example: page 2 of 45 results gives 40 < 45, so hasMore is true and
                        // pageIndex becomes 3; page 3 gives 60 < 45, so hasMore turns false.
                        hasMore = response.getPage().getPageIndex() * 20 < response.getPage().getCount();
                        reviewNumView.setText(String.format("共有%d条结果", response.getPage().getCount()));
                    } else {
                        reviewNumView.setText("");
                    }
                    // An empty page leaves the list and adapter as they were; otherwise the first
                    // page's list becomes reviewList and later pages are appended to it.
                    ResourceReviewListEntity result = response.getResult();
                    if (result != null && result.dataItems != null && result.dataItems.size() > 0) {
                        if (reviewList == null) {
                            reviewList = result.dataItems;
                        } else {
                            reviewList.addAll(result.dataItems);
                        }
                        resultAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public boolean shouldCancel() {
                    return activity.isFinishing();
                }
            });
        } else {
//            无网络
            postList.finishLoading();
            showConnectLayout();
            ToastUtil.showToast(this, this.getString(R.string.connect_net));
        }
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(ReviewSearchActivity.this)) {
            if (hasMore) {
                doSearch();
            } else {
                postList.finishLoading();
                ToastUtil.showToast(this, "没有更多了");
            }
        } else {
//            无网络
            postList.finishLoading();
            ToastUtil.showToast(this, this.getString(R.string.connect_net));
        }
    }

    /**
     * Reads reviewList at call time, so a replaced or appended list shows after
     * notifyDataSetChanged.
     */
    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reviewList != null ? reviewList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and getView then leaves that row's contents
            // unchanged.
            if (reviewList != null && position >= 0 && position < reviewList.size()) {
                return reviewList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row is reused only when its tag is a ViewHolder; any other view is
            // replaced by a newly inflated row.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.review_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.type = (TextView) convertView.findViewById(R.id.txt_type);
                holder.review = (TextView) convertView.findViewById(R.id.txt_review);
                holder.size = (TextView) convertView.findViewById(R.id.txt_size);
                holder.pass = (TextView) convertView.findViewById(R.id.txt_pass);
                holder.nopass = (TextView) convertView.findViewById(R.id.txt_nopass);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Icon size follows the current type: maps 110 × 65 dp, skins 70 × 70 dp; the params
            // object is changed and set back on the view.
            RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
            parms.width = resType == McResourceBaseTypeEnums.Map ? DensityUtil
                    .dpToPx(ReviewSearchActivity.this, 110) : DensityUtil
                    .dpToPx(ReviewSearchActivity.this, 70);
            parms.height = resType == McResourceBaseTypeEnums.Map ? DensityUtil
                    .dpToPx(ReviewSearchActivity.this, 65) : DensityUtil
                    .dpToPx(ReviewSearchActivity.this, 70);
            holder.icon.setLayoutParams(parms);
            ResourceReviewEntity item = (ResourceReviewEntity) getItem(position);
            if (item != null) {
                if (!StringUtil.isBlank(item.coverImage)) {
                    // Cover paths beginning with / are prefixed with a fixed image host and other
                    // values are used as they are; a blank cover shows the type's placeholder
                    // drawable.
                    ImageLoader.display(ReviewSearchActivity.this, item.coverImage.startsWith("/") ? "http://img.resource-host.example" + item.coverImage : item.coverImage, holder.icon);
                } else {
                    holder.icon.setImageResource(resType == McResourceBaseTypeEnums.Map ? R.drawable.review_resource_map : R.drawable.review_resource_skin);
                }
                holder.title.setText(item.title);

                // Entries marked read by openDetail show the read color; all others are black.
                if (ReviewStateManager.getInstance().isRead(item, resType)) {
                    holder.title.setTextColor(getResources().getColor(R.color.commend_text));
                } else {
                    holder.title.setTextColor(getResources().getColor(R.color.black));
                }

                // The review label shows only for verify values 0 or 1; null or any other value
                // hides it.
                if (item.verify != null && (item.verify == 0 || item.verify == 1)) {
                    holder.review.setVisibility(View.VISIBLE);
                } else {
                    holder.review.setVisibility(View.GONE);
                }
                holder.type.setText(item.mcType == null ? "" : item.mcType.getTypeName());
                holder.size.setText(FileSizeUtil.formatFileSize(ReviewSearchActivity.this, item.objectSize));
                holder.pass.setText(GameUtils.formatNumber(item.approvedCounts, "%s"));
                holder.nopass.setText(GameUtils.formatNumber(item.unapprovedCounts, "%s"));
            }
            return convertView;
        }
    }

    /**
     * Called for touches no child view consumed; a press hides the keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
//        隐藏输入法
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Caches a row's views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView type;
        TextView review;
        TextView size;
        TextView pass;
        TextView nopass;
    }

    /**
     * Applies the detail screen's verdict to selectedEntity: a true verify extra sets verify to 1
     * and adds one approval, false sets 0 and adds one rejection. The entity is the object taken
     * from reviewList, so notifying the adapter redraws that row with the new counts. Results that
     * are not RESULT_OK or lack the extra change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("verify")) {
            int verify = data.getBooleanExtra("verify", false) ? 1 : 0;
            if (selectedEntity != null) {
                selectedEntity.verify = verify;
                if (verify != 0) {
                    selectedEntity.approvedCounts++;
                } else {
                    selectedEntity.unapprovedCounts++;
                }

                resultAdapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * A user search screen: the action bar's search box and a list of saved past keywords both feed
 * one keyword into search(), which asks ApiClient for one page of matching users and hands the
 * reply to handleSearchResult. The fields pageIndex, hasMore, users and searchKeyword are shared
 * between that first request and later onLoadMore calls, so each new search resets them before
 * calling search(). The keyword history is read, saved and cleared through AppUtil under the same
 * key 110. The screen switches between a history view and a result view by toggling visibility on
 * views that onCreate must look up before any of these methods run. A gift confirmation dialog and
 * a per-user relation lookup on resume also use the results list.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.app.widget.SimpleListAdapter;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.Page;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserRelative;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserResult;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class UserSearchActivity extends AppCompatActivity implements LoadMoreListview.OnLoadMoreListener {
    TextView tipText;
    TextView clearButton;
    private ListView historyList;
    SimpleListAdapter historyAdapter = null;
    /**
     * Most recent keyword first; it backs historyAdapter, so every change to it is followed by
     * notifyDataSetChanged.
     */
    ArrayList<String> searchHistory = new ArrayList<String>();
    private ArrayList<String> tempHistory = new ArrayList<String>();
    /**
     * Next page to request, starting at 1; handleSearchResult advances it only when the server
     * reports further pages.
     */
    int pageIndex = 1;
    List<UserItem> users = new ArrayList<UserItem>();
    /**
     * Read by onLoadMore to decide between requesting the next page and reporting that nothing is
     * left.
     */
    boolean hasMore = false;
    boolean initialized = true;
    ClickThrottle loadMoreHelper;
    String searchKeyword;
    /**
     * Stays at 0 unless assigned elsewhere, and fetchUserRelation does nothing while it is not
     * positive.
     */
    long targetUserId;
    /**
     * Defaults to -1 when the launching intent carries no giftId extra.
     */
    long giftId = -1;
    String giftName;
    String giftIconUrl;
    private ActionBar actionBar;
    private EditText searchInput;
    private View searchAction;
    private View searchFragmentView;
    private LoadMoreListview resultList;
    /**
     * Total match count from the server's Page, shown in the result header text.
     */
    private int resultCount = 0;
    private View loadingView;
    private ImageView loadingImage;
    private LinearLayout connectLayout;
    private TextView connectDesc;

    /**
     * Merges one page of results into users: a reply for page 1 replaces the list, and later pages
     * append to it. A null result is ignored, leaving the list and the visible view unchanged.
     */
    private void handleSearchResult(UserResult result){
        if (result != null) {
            if (pageIndex == 1) {
                users.clear();
            }
            Page page = result.page;
            // If page is null, hasMore and pageIndex keep their old values, so load-more behaves
            // as it did before this reply.
            if (page != null) {
                resultCount = page.getCount();
                // With pageCount 3 and page index 1, hasMore becomes true and pageIndex goes from
                // 1 to 2, so the next onLoadMore asks for page 2; at page index 3 hasMore becomes
                // false.
                if (page.getPageCount() > page.getPageIndex()) {
                    hasMore = true;
                    pageIndex ++;
                }else{
                    hasMore = false;
                }
            }

            List<UserItem> temp = result.items;
            if (temp != null && temp.size() > 0) {
                users.addAll(temp);
            }
            // The header is switched first, then the adapter is told users has changed so the list
            // redraws with the merged items.
            showResults();
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * loadingView is null until onCreate or showLoading finds it, so this is a no-op before then.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    /**
     * Also hides the offline panel, so tapping the search box after a failed search goes back to
     * the history view.
     */
    private void showHistory(){
        connectLayout.setVisibility(View.GONE);
        tipText.setText(R.string.search_history);
        clearButton.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.VISIBLE);
        searchFragmentView.setVisibility(View.GONE);
    }

    /**
     * Mirrors showHistory: hides history and the clear button and shows the result container with
     * the count header.
     */
    private void showResults() {
        connectLayout.setVisibility(View.GONE);
        tipText.setText(getResources().getString(R.string.search_result_count, resultCount));
        clearButton.setVisibility(View.GONE);
        historyList.setVisibility(View.GONE);
        searchFragmentView.setVisibility(View.VISIBLE);
    }
    /**
     * Loads the current user's relation to targetUserId and attaches it to the matching entry in
     * users. It makes no request when offline or when targetUserId is not positive.
     */
    private void fetchUserRelation() {
        final UserSearchActivity activity = this;
        if (NetToolUtil.isNetworkAvailable(this) && targetUserId > 0) {
            ApiClient.getInstance().getUserRelation(targetUserId, new ApiCallback2<ApiResponse<UserRelativeResult>>() {
                @Override
                public boolean isCanceled() {
                    return activity.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<UserRelativeResult> response) {
                    // Replies that arrive after the activity starts finishing are dropped,
                    // matching isCanceled above.
                    if(activity.isFinishing())
                        return;
                    if (response.isSuccess()) {
                        UserRelativeResult result = response.getResult();
                        if (result == null || result.userRelaWrap == null || result.userRelaWrap.userRela == null) {
                            return;
                        }
                        UserRelative userRelative = result.userRelaWrap.userRela;
                        // Only the first entry whose user id equals targetUserId is updated; if no
                        // result matches, the relation is discarded.
                        for (UserItem item : activity.users) {
                            if (item.user.getUserId() == targetUserId) {
                                item.userRela = userRelative;
                                resultAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }

                // Failures are ignored, so the list keeps whatever relation it already showed.
                @Override
                public void onApiFailure(int errorCode, String msg) {
                }
            });

        }
    }
    /**
     * Requests page pageIndex for searchKeyword. Callers set it, pageIndex and hasMore first:
     * submitSearch and history taps reset to page 1, and onLoadMore keeps the advanced index.
     */
    private void search() {
        String searchStr = searchKeyword;
        // A blank keyword shows a toast and sends no request; this path is reached from the retry
        // button and from load-more.
        if (StringUtil.isBlank(searchStr)) {
            Toast.makeText(getApplicationContext(), "请输入盒子ID或昵称", Toast.LENGTH_SHORT).show();
            return;
        } else {
            historyList.setVisibility(View.GONE);
            // A keyword already in the history is neither added nor moved to the front.
            if (!searchHistory.contains(searchKeyword)) {
                // With 10 entries, removing index 9 leaves 9, and inserting at the front brings
                // the list back to 10 before it is saved.
                if (searchHistory.size() > 9) {
                    searchHistory.remove(9);
                }
                searchHistory.add(0, searchKeyword);
                historyAdapter.notifyDataSetChanged();
                AppUtil.saveSearchHistory(searchHistory, 110);
            }
            // The keyword is saved to history before this check, so it is recorded even when the
            // device is offline.
            if (NetToolUtil.isNetworkAvailable(this)) {
                final UserSearchActivity activity = this;
                // The full-screen spinner appears only for a first page; later pages rely on the
                // load-more footer that finishLoading closes.
                if (pageIndex == 1) {
                    showLoading();
                }
                ApiClient.getInstance().searchUser(999999, searchStr, pageIndex , new ApiCallback2<ApiResponse<UserResult>>() {
                    @Override
                    public boolean isCanceled() {
                        return activity.isFinishing();
                    }

                    @Override
                    public void onApiSuccess(ApiResponse<UserResult> response) {
                        // Both the spinner and the load-more footer are cleared before the reply
                        // is examined, so they close on success and on server-side errors alike.
                        if (activity.isFinishing())
                            return;
                        hideLoading();
                        resultList.finishLoading();
                        if (response.isSuccess()) {
                            if (response.getResult() != null) {
                                handleSearchResult(response.getResult());
                            }
                        }else{
                            // Shows the server's message when it has one, otherwise a fixed
                            // fallback text.
                            Toast toast = StringUtil.isBlank(response.getMsg())?Toast.makeText(getApplicationContext(), "数据请求失败", Toast
                                    .LENGTH_SHORT):Toast.makeText(getApplicationContext(), response.getMsg(), Toast
                                    .LENGTH_SHORT);
                            toast.show();
                        }

                    }

                    @Override
                    public void onApiFailure(int errorCode, String msg) {
                        if (activity.isFinishing())
                            return;
                        hideLoading();
                        resultList.finishLoading();
                        Toast.makeText(getApplicationContext(), msg, Toast
                                .LENGTH_SHORT).show();
                    }


                });
            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT)
                     .show();
                // The offline panel is shown only when there are no results yet; otherwise the
                // earlier results stay visible and only the toast appears.
                if(users == null || users.size() < 1){
                    searchFragmentView.setVisibility(View.VISIBLE);
                    connectLayout.setVisibility(View.VISIBLE);
                    if(connectDesc != null){
                        connectDesc.setText(getResources().getString(R.string.no_wifi_map));
                    }
                }
            }
        }
    }


    /**
     * 展示加载动画
     */
    public void showLoading() {
        searchFragmentView.setVisibility(View.VISIBLE);
        // Looks the views up again if they were not found yet; if the layout has no loading view
        // the method only reveals the result container.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView)findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // A fresh animation with a linear interpolator is loaded on each call and replaces any
            // animation already on the image.
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            anim.setInterpolator(lin);
            loadingImage.startAnimation(anim);
        }
    }

    /**
     * Shows a confirmation dialog naming giftName and the recipient's nickname, and runs callback
     * only when the user confirms.
     */
    public void showGiftConfirmDialog(UserInfo data, final Callback callback){
        // Returns without showing anything when either argument is null.
        if(data==null || callback ==null) return;
        View view = LayoutInflater.from(this).inflate(R.layout.give_gift_confirm_dialog,null);
        final Dialog dlg = new Dialog(this,R.style.loading_dialog);
        ImageView iconImage = (ImageView) view.findViewById(R.id.card_icon);
        TextView confirmText = (TextView) view.findViewById(R.id.confirm_txt);
        confirmText.setText(getString(R.string.give_gift_confirm,giftName,data.nickName));

        view.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the dialog is dismissed; cancelling, tapping outside or
                // pressing back only dismisses it.
                if(callback != null){
                    callback.invoke();
                }
                dlg.dismiss();
            }
        });
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);
        dlg.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        dlg.show();
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (hasMore) {
                search();
            } else {
                resultList.finishLoading();
                // The "no more" toast is skipped whenever loadMoreHelper.isThrottled() returns
                // true, so repeated scrolling at the end does not show it over and over.
                if(loadMoreHelper.isThrottled()){
                    return;
                }
                Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
            }
        } else {
            //加载出错
            resultList.finishLoading();
            Toast.makeText(this, getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化actionbar
     **/
    public void initActionBar() {
        // Replaces the standard title with the custom search view and stores references to its
        // input and search button for submitSearch.
        actionBar = getSupportActionBar();
        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);

        android.support.v7.app.ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        searchInput = (EditText) v.findViewById(R.id.search_txt);
        searchAction = v.findViewById(R.id.search_action);
        actionBar.setCustomView(v, layoutParams);

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // The spinner area in this shared layout is hidden because this screen has nothing to
        // pick.
        v.findViewById(R.id.spinner_parent_layout).setVisibility(View.GONE);
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserSearchActivity.this.finish();
            }
        });

        searchAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSearch();
            }
        });

        searchInput.setHint(R.string.search_user_hint);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits, but returning true for every action
                // means the editor never runs its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                }
                return true;
            }
        });

        // Tapping the input switches back to the history list without clearing the current
        // results.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();

            }
        });
        searchInput.requestFocus();
    }

    /**
     * Created during field initialization, before onCreate, so it already exists when onCreate
     * attaches it to resultList.
     */
    private BaseAdapter resultAdapter = new UserSearchResultAdapter(this);

    /**
     * Starts a new search from the text typed in the action bar, always from page 1.
     */
    public void submitSearch() {
        pageIndex = 1;
        hasMore = true;
        String searchStr = searchInput.getText().toString();

        // Whitespace-only input counts as empty; focus returns to the input so the user can type
        // again.
        if (searchStr == null || searchStr.trim().length() == 0) {
            ToastUtil.showTextRes(getApplicationContext(), R.string.label_search_null);
            searchInput.requestFocus();
            return;
        }

        // Hides the keyboard and clears focus before the request so the results are not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
        searchKeyword = searchStr;
        search();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_search_layout);
        Intent intent = getIntent();
        if(intent != null){
            giftId = intent.getLongExtra("giftId", -1);
            giftName = intent.getStringExtra("giftName");
            giftIconUrl = intent.getStringExtra("giftIconUrl");
        }
        // Created before any listener can fire, because onLoadMore calls isThrottled on it without
        // a null check.
        loadMoreHelper = new ClickThrottle();
        loadingView = findViewById(R.id.loading);
        loadingImage = (ImageView)findViewById(R.id.img);
        // Must run before any search path, since submitSearch and the history click read
        // searchInput, which is assigned here.
        initActionBar();
        tipText = (TextView) findViewById(R.id.search_tip);
        clearButton = (TextView) findViewById(R.id.search_clear);
        clearButton.setClickable(true);
        final UserSearchActivity activity = this;
        // The retry button on the offline panel repeats search() with the current keyword and page
        // without resetting them.
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("提示");
                builder.setMessage("是否确认清空?");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // The saved copy is cleared first, then the in-memory list, and the
                        // adapter is refreshed so the list empties at once.
                        AppUtil.clearSearchHistory(110);
                        searchHistory.clear();
                        if (historyAdapter != null) {
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                }).show();
            }
        });
        historyList = (ListView) findViewById(R.id.search_history_list);

        searchFragmentView = findViewById(R.id.search_fragment_view);
        // Restores saved keywords into the list that historyAdapter wraps; the adapter must be
        // given this same list so later changes to searchHistory show up.
        searchHistory.addAll(AppUtil.getSearchHistory(110));
        historyAdapter = new SimpleListAdapter<String>(
                this,
                R.layout.search_history_item,
                searchHistory);
        historyList.setItemsCanFocus(true);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only touches the keyboard once the window has a decor view.
                if (getWindow().peekDecorView() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    searchInput.clearFocus();
                }
                // Resets paging like submitSearch, and copies the chosen keyword into the input so
                // a later submit repeats it.
                pageIndex = 1;
                hasMore = true;
                searchKeyword = searchHistory.get(position);
                searchInput.setText(searchKeyword);
                search();
            }
        });
        historyList.setAdapter(historyAdapter);

        resultList = (LoadMoreListview) findViewById(R.id.map_list);
        resultList.setOnLoadMoreListener(this);
        resultList.setAdapter(resultAdapter);

        connectLayout = (LinearLayout)findViewById(R.id.connect);
        connectDesc = (TextView)findViewById(R.id.connnet_desc);
        // Runs after connectLayout is assigned, because showHistory hides it and would fail on a
        // null view.
        showHistory();
        PushAgent.getInstance(activity).onAppStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the relation on every resume, so a change made on another screen shows up when
        // the user comes back.
        if(targetUserId >0){
            fetchUserRelation();
        }
    }
    /**
     * Caches one result row's views and tracks whether that row's action spinner is running.
     */
    class ResultViewHolder {
        ImageView profileImage;
        ImageView authImage;
        ImageView loadingImage;
        TextView nameText;
        TextView signatureText;
        TextView myselfText;
        TextView attendText;

        View actionView;
        ImageView attendIcon;
        View relationStatusView;

        /**
         * True only between startLoading and stopLoading, and only when the row has a
         * loadingImage.
         */
        boolean loading;

        public ResultViewHolder(ImageView profileImage,ImageView authImage, TextView nameText, TextView signatureText,
                                View actionView, View relationStatusView,
                                ImageView attendIcon, TextView attendText, ImageView loadingImage, TextView myselfText) {
            this.profileImage = profileImage;
            this.authImage = authImage;
            this.nameText = nameText;
            this.signatureText = signatureText;
            this.actionView = actionView;
            this.relationStatusView = relationStatusView;
            this.attendIcon = attendIcon;
            this.attendText = attendText;
            this.loadingImage = loadingImage;
            this.myselfText = myselfText;
        }

        /**
         * Swaps the row's action view for a spinning image; without a loadingImage it only hides
         * the action view and leaves loading false.
         */
        public void startLoading(){
            if(actionView != null){
                actionView.setVisibility(View.GONE);
            }
            if(loadingImage != null){
                loadingImage.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(UserSearchActivity.this, R.anim.round_loading);
                LinearInterpolator lin = new LinearInterpolator();
                anim.setInterpolator(lin);
                loadingImage.startAnimation(anim);
                loading = true;
            }
        }

        /**
         * Reverses startLoading and always sets loading to false, even if no spinner was running.
         */
        public void stopLoading(){
            if(actionView != null){
                actionView.setVisibility(View.VISIBLE);
            }
            if(loadingImage != null){
                loadingImage.setVisibility(View.GONE);
                loadingImage.clearAnimation();
            }
            loading = false;
        }
    }
}

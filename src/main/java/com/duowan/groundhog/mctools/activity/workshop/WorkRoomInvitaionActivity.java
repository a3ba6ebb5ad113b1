/*
 * Lets the user invite other users to the studio whose id arrives in the intent. One list view and
 * one adapter show either the paged list of invitable users or paged search results, depending on
 * isSearching. loadMoreData runs at creation and on each load-more callback, and fetches the next
 * page of whichever source is active. A search starts from the action-bar button or the keyboard's
 * search action. Clearing the text returns to the invitable list, whose loaded pages are kept.
 * Successful invitations are stored in invitedUserIds, so rows show as invited and further taps
 * only raise a toast.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserInfoItems;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserResult;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkRoomInvitaionActivity extends BaseActionBarActivity implements  LoadMoreListview.OnLoadMoreListener {

    private LoadMoreListview listView;
    private InvitationAdapter adapter;
    /**
     * Read from the "studioId" intent extra, defaulting to 0, and sent with every invitable-user
     * request and every invitation.
     */
    private Long studioId;
    private int memberType;

    private boolean isSearching; //是否处在搜索状态
    private EditText searchEditText;

    /**
     * Accumulates every page of invitable users loaded so far; search results are kept apart in
     * searchResultList so leaving search mode restores this list unchanged.
     */
    private List<UserInfo> userList = new ArrayList<>();
    private List<UserItem> searchResultList = new ArrayList<>();
    private TextView noDataView;

    /**
     * Both page indices start at 1 and advance only after a page returns at least one item, so an
     * empty page is asked for again if paging resumes.
     */
    private int pageIndex = 1;
    private int searchPageIndex = 1;
    /**
     * Last keyword sent to searchUsers; a different keyword restarts search paging at page 1.
     */
    private String searchKeyword;
    /**
     * Cleared when a page comes back empty (or, for the list, on error); loadMoreData then shows a
     * no-more-data toast instead of sending a request.
     */
    private boolean hasMoreList = true;
    private boolean hasMoreSearch = true;
    private Activity hostActivity;
    private LoadingDialog progressDialog;

    /**
     * Ids of users invited successfully while this activity lives; the adapter reads it to label
     * buttons and to block repeat invitations.
     */
    private Set<Long> invitedUserIds = new HashSet<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_room_invitaion);
        hostActivity = this;
        studioId = getIntent().getLongExtra("studioId", 0l);
        memberType = getIntent().getIntExtra("memberType", -1);
        listView = (LoadMoreListview) findViewById(R.id.list);
        noDataView = (TextView) findViewById(R.id.tv_nodata);
        adapter = new InvitationAdapter();
        listView.setAdapter(adapter);
        initSearchBar();
        // isSearching starts false, so this first call loads page 1 of the invitable list.
        showLoading();
        loadMoreData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard when the screen loses the foreground so it does not stay open over
        // the next screen.
        hideKeyboard();
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus, so both checks come before the
        // window token is used.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    class InvitationAdapter extends BaseAdapter{

        /**
         * In search mode each UserItem is unwrapped to its user field, so both modes give the row
         * binder a UserInfo.
         */
        public UserInfo getItemUser(int position){
            return isSearching ?searchResultList.get(position).user:userList.get(position);
        }

        @Override
        public int getCount() {
            return isSearching?searchResultList.size():userList.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemUser(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across a switch between list
            // and search mode.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InvitationViewHolder invitationViewHolder;
            // Inflates and caches the child views only for a new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null){
                convertView = LayoutInflater.from(hostActivity).inflate(R.layout.activity_work_room_invitaion_item, null);
                invitationViewHolder = new InvitationViewHolder();
                invitationViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.iv_icon);
                invitationViewHolder.authView = (ImageView) convertView.findViewById(R.id.iv_auth);
                invitationViewHolder.sexView = (ImageView) convertView.findViewById(R.id.iv_sex);
                invitationViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                invitationViewHolder.descView = (TextView) convertView.findViewById(R.id.desc);
                invitationViewHolder.inviteButton = (Button) convertView.findViewById(R.id.btn_invitaion);
                convertView.setTag(invitationViewHolder);
            }else{
                invitationViewHolder = (InvitationViewHolder) convertView.getTag();
            }

            if (userList!=null){
                final UserInfo user = getItemUser(position);
                if (user == null){
                    return convertView;
                }
                // Recycled rows may still carry the previous user's visibility, so the auth badge
                // and signature are hidden first and shown again only when this user has that
                // data.
                invitationViewHolder.authView.setVisibility(View.GONE);
                invitationViewHolder.descView.setVisibility(View.GONE);
                if(!StringUtil.isBlank(user.getAvatarUrl())){
                    String imgUrl = user.getAvatarUrl();
                    ImageLoader.display(hostActivity, imgUrl, invitationViewHolder.avatarView);
                }

                if(!StringUtil.isBlank(user.authTypeImgUrl)){
                    invitationViewHolder.authView.setVisibility(View.VISIBLE);
                    ImageLoader.displayAuth(hostActivity, user.authTypeImgUrl, invitationViewHolder.authView, true);
                }
                invitationViewHolder.titleView.setText(user.getNickName());
                // A sex value of 1 selects the boy icon; any other value, including unknown,
                // selects the girl icon.
                invitationViewHolder.sexView.setImageResource(user.getSex()==1?R.drawable.boy:R.drawable.girl);
                if(!StringUtil.isBlank(user.getSignature())){
                    invitationViewHolder.descView.setVisibility(View.VISIBLE);
                    invitationViewHolder.descView.setText(user.getSignature());
                }

                // The button state is recomputed on each bind, so notifyDataSetChanged after a
                // successful invite flips it to the invited label and yellow style.
                if(invitedUserIds.contains(user.getUserId())){
                    invitationViewHolder.inviteButton.setText("已邀请");
                    invitationViewHolder.inviteButton.setBackgroundResource(R.drawable.yellow_btn_radius_style);

                }else{
                    invitationViewHolder.inviteButton.setText("邀请");
                    invitationViewHolder.inviteButton.setBackgroundResource(R.drawable.green_btn_radius_style);
                }

                // The listener is set again on every bind so it captures this row's user and not
                // the user a recycled row showed before.
                invitationViewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked again at click time because the invitation may have succeeded
                        // after this row was bound.
                        if(invitedUserIds.contains(user.getUserId())){
                            ToastUtil.show(hostActivity.getApplicationContext(), "已邀请过该用户");
                            return ;
                        }
                        inviteUser(user.getUserId());
                    }
                });
            }
            return convertView;
        }

        class InvitationViewHolder {
            ImageView avatarView;
            ImageView authView;
            ImageView sexView;
            TextView titleView;
            TextView descView;
            Button inviteButton;
        }
    }

    @Override
    public void onLoadMore() {
        loadMoreData();
    }

    /**
     * 加载更多数据，根据isSearching加载搜索数据或者加载列表数据
     */
    public void loadMoreData(){
        if(isSearching){
            if(hasMoreSearch){
                // In search mode, the next page comes from searchUsers, which reuses the current
                // text and searchPageIndex.
                searchUsers();
            }else{
                ToastUtil.show(getApplicationContext(), R.string.no_more_data);
            }
        }else{
            // Restores list visibility in case an earlier search left the no-data view showing.
            listView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            if(hasMoreList){
                // Requests page pageIndex; after two non-empty pages, for example, it asks for
                // page 3.
                ApiClient.getInstance().getInvitableUsers(studioId, pageIndex,new ApiCallback2<UserInfoItems>() {
                    @Override
                    public void onError(int errorCode, String msg) {
                        listView.finishLoading();
                        hideLoading();
                        // After an error no further list pages are requested; later calls only
                        // show the no-more-data toast.
                        hasMoreList = false;
                        if (!StringUtil.isBlank(msg)) {
                            ToastUtil.show(hostActivity.getApplicationContext(), msg);
                        }
                    }

                    @Override
                    public void onSuccess(UserInfoItems data) {
                        listView.finishLoading();
                        hideLoading();
                        if (data != null ) {
                            // Paging stops unless this page had items; a null response changes
                            // neither the flag nor the page index.
                            hasMoreList = false;
                            if(data.items != null && data.items.size()>0){
                                userList.addAll(data.items);
                                pageIndex++;
                                hasMoreList = true;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public boolean isActivityFinishing() {
                        return WorkRoomInvitaionActivity.this.isFinishing();
                    }
                });
            }else{
                ToastUtil.show(getApplicationContext(), R.string.no_more_data);
            }
        }
    }

    /**
     * 邀请某用户加入工作室
     */
    public void inviteUser(final long userId){
        // The progress dialog is dismissed in both the error and success callbacks.
        showProgress("邀请中...");
        ApiClient.getInstance().inviteMember(studioId, userId,new ApiCallback2<BaseRespone>() {
            @Override
            public void onError(int errorCode, String msg) {
                dismissProgress();
                if (!StringUtil.isBlank(msg)) {
                    ToastUtil.show(hostActivity.getApplicationContext(), msg);
                }
            }

            @Override
            public void onSuccess(BaseRespone data) {
                dismissProgress();
                if (data != null ) {
                    // The server's message is shown for any response, but only code 200 records
                    // the user as invited and refreshes the rows.
                    ToastUtil.show(hostActivity.getApplicationContext(), data.getMsg());
                    if(data.getCode() == 200){
                        invitedUserIds.add(userId);
                        adapter.notifyDataSetChanged();
                    }

                }
            }

            @Override
            public boolean isActivityFinishing() {
                return WorkRoomInvitaionActivity.this.isFinishing();
            }
        });
    }



    public void showProgress(String message){
        // Created once on first use and reused for later invitations.
        if(progressDialog == null){
            progressDialog = new LoadingDialog(hostActivity);
        }
        progressDialog.showMessage(message);

    }
    public void dismissProgress(){
        // Guards against a call made before any dialog has been shown.
        if(progressDialog != null){
            progressDialog.dismissDialog();
        }

    }

    /**
     * 初始化搜索bar
     */
    public void initSearchBar(){
        // Replaces the action bar's title and home button with a custom search layout that fills
        // the bar.
        ActionBar actionBar = getSupportActionBar();
        View customNav = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        searchEditText = (EditText) customNav.findViewById(R.id.search_txt);
        searchEditText.setHint("盒子用户ID或名称");
        View searchAction = customNav.findViewById(R.id.search_action);
        actionBar.setCustomView(customNav, layoutParams);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        customNav.findViewById(R.id.spinner_parent_layout).setVisibility(View.GONE);
        // In search mode, back clears the text; afterTextChanged then leaves search mode.
        // Otherwise it closes the screen.
        customNav.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isSearching){
                    searchEditText.setText("");
                }else{
                    finish();
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A blank query resets search paging and results and switches the adapter back to
                // userList, which is left untouched.
                if (StringUtil.isBlank(searchEditText.getText().toString())) {
                    searchPageIndex = 1;
                    searchResultList.clear();
                    isSearching = false;
                    listView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        searchAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUsers();
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUsers();
                }
                // Returning true consumes every editor action, not only the search action.
                return true;
            }
        });
    }

    /**
     * 搜索用户
     */
    public void searchUsers() {
        // The keyword is read from the field each time, so a load-more in search mode uses
        // whatever text is currently typed.
        String keyword = searchEditText.getText().toString();
        if (StringUtil.isBlank(keyword)) {
            ToastUtil.show(hostActivity.getApplicationContext(), "搜索条件不能为空");
            return;
        }
        hideKeyboard();
        // With an unchanged keyword, searchPageIndex is kept, so the request fetches the next
        // page. Searching "abc" succeeds and moves the index to 2, and a load-more then asks for
        // page 2. Changing the text to "abcd" resets it to 1.
        if (!keyword.equals(searchKeyword)) {
            searchKeyword = keyword;
            searchPageIndex = 1;
        }
        // Captured so onSuccess knows whether this response was a first page, even if
        // searchPageIndex changes before it returns.
        final int requestedPage = searchPageIndex;
        ApiClient.getInstance().searchUsers(keyword, searchPageIndex,new ApiCallback2<UserResult>() {

            @Override
            public void onError(int errorCode, String msg) {
                // On error the adapter falls back to userList, and the no-data view appears only
                // if that list is empty.
                isSearching = false;
                hasMoreSearch = false;
                listView.finishLoading();
                ToastUtil.show(hostActivity.getApplicationContext(), msg);
                adapter.notifyDataSetChanged();
                if (userList.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(UserResult data) {
                listView.finishLoading();
                // The adapter switches to search results only once a search response arrives, not
                // when the request is sent.
                isSearching = true;
                if (requestedPage == 1) {
                    searchResultList.clear();
                }

                // A first page replaces the results and later pages are appended. searchPageIndex
                // advances only when the page had items.
                hasMoreSearch = false;
                if (data != null && data.items != null
                        && data.items.size() > 0) {
                    hasMoreSearch = true;
                    searchPageIndex++;
                    searchResultList.addAll(data.items);
                }
                adapter.notifyDataSetChanged();
                // An empty result set, such as a first page with no items, shows the no-data view.
                if (searchResultList.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }

            }

            @Override
            public boolean isActivityFinishing() {
                return WorkRoomInvitaionActivity.this.isFinishing();
            }
        });
    }
}

/*
 * Shows a paged list of users tied to a given user, either follows, fans or friends according to
 * type, and keeps that list in step with the row adapter. onActivityCreated reads the arguments,
 * builds the views and fetches page 1. onLoadMore fetches later pages while hasNextPage holds, and
 * applyResult merges each page into items, which AttentionAdapter reads directly. Without a
 * network the list is swapped for a connect panel whose button restarts from page 1. After a row
 * opens a user's home page, onResume queries that user's relation again and patches the matching
 * item.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.Page;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserRelative;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MyAttentionFragment extends BaseLoadingFragment implements LoadMoreListview.OnLoadMoreListener{
    /**
     * Set to the host activity in onActivityCreated; the adapter uses it to inflate rows and show
     * toasts.
     */
    Context context;

    private LoadMoreListview listView;
    /**
     * The next page to request, starting at 1; applyResult advances it only when the server
     * reports more pages.
     */
    private int page = 1;
    private boolean hasNextPage = true;
    List<UserItem> items = new ArrayList<UserItem>();
    /**
     * Created by the field initializer, so it exists before the views do; it reads items directly.
     */
    BaseAdapter adapter = new AttentionAdapter(this);
    /**
     * The user whose list is shown; when the argument is absent it defaults to the logged-in user.
     */
    private long userId;
    private String userNickname;

    /**
     * 已收到的关注/粉丝的最后时间
     */
    long lastAttendedTime;
    int type = 0;//0:关注:1:粉丝,6:好友
    private LinearLayout connectLayout;
    private TextView connectDescView;
    private TextView emptyView;
    private ClickThrottle loadingHelper;
    /**
     * Id of the user whose home page was last opened from a row. 0 means none, and onResume
     * queries only when it is positive.
     */
    long pendingUserId;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_attention_fragment_layout, null);
    }



    /**
     * True when the list belongs to the logged-in user. loadData passes it to the server, and the
     * adapter highlights new fans only in this case.
     */
    final boolean isSelf(){
        return userId == MyApplication.getInstance().getLoginUserId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        loadingHelper = new ClickThrottle();
        // Missing arguments fall back: user_id to the logged-in user and type to 0. A
        // last-attended time of 0 is replaced by the stored value for this user, and fans newer
        // than it are highlighted.
        userId = getArguments().getLong("user_id", MyApplication.getInstance().getLoginUserId());
        userNickname = getArguments().getString("user_nickname");
        lastAttendedTime = getArguments().getLong("last_attended_time_for_id_",0l);
        type = getArguments().getInt("my_type",0);
        if(lastAttendedTime==0){
            lastAttendedTime = SettingsStore.getLastAttendedTime(context, userId);
        }
        initViews();
        loadData();
    }

    private void initViews() {
        updateFriendTip();
        listView = (LoadMoreListview)this.getView().findViewById(R.id.list);
        listView.setOnLoadMoreListener(this);
        listView.setAdapter(adapter);
        connectLayout = (LinearLayout)this.getView().findViewById(R.id.connect);
        connectDescView = (TextView)this.getView().findViewById(R.id.connnet_desc);
        final MyAttentionFragment fragment = this;
        this.getView().findViewById(R.id.btn_conect).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry resets paging to the first page, so the reloaded result replaces
                        // the shown list instead of being appended to it.
                        fragment.page = 1;
                        fragment.hasNextPage = true;
                        fragment.loadData();
                    }
                });
        emptyView = (TextView) getView().findViewById(R.id.empty_data_tips);
    }

    /**
     * Clears the list and restarts paging; nothing is fetched until loadData is called.
     */
    void resetList(){
        page = 1;
        hasNextPage = true;
        items.clear();
        adapter.notifyDataSetChanged();
    }

    private void showEmptyTip() {
        if (emptyView != null) {
            if (type==0) {
                emptyView.setText("暂无关注");
            }else if(1==type){
                emptyView.setText("暂无粉丝");
            }else if(6==type){
                emptyView.setText("暂无好友");
            }
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyTip() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Only stores the type; the views and the list are not refreshed here.
     */
    public void setType(int type){
        this.type = type;
    }

    @Override
    public void onLoadMore() {
        // With a network and more pages, the next page is fetched. At the end the footer is closed
        // and a "no more" toast naming follows, fans or friends appears, unless the click throttle
        // suppresses it. Without a network the footer closes and a connect notice is shown.
        if (NetToolUtil.isNetworkAvailable(context)){
            if(hasNextPage){
                loadData();
            }else{
                listView.finishLoading();
                if(!loadingHelper.isThrottled()){
                    StringBuilder bd = new StringBuilder("没有更多");
                    if(type==0){
                        bd.append("关注了");
                    }else if(1==type){
                        bd.append("粉丝了");
                    }else if(6==type){
                        bd.append("好友了");
                    }
                    ToastUtil.show(context.getApplicationContext(), bd.toString() );
                }
            }
        }else{
            listView.finishLoading();
            ToastUtil.show(context.getApplicationContext(), R.string.connect_net);
        }
    }

    public void loadData(){
        if(NetToolUtil.isNetworkAvailable(context)){
            // The full-screen loading state appears only for the first page; later pages use the
            // list footer instead.
            if(page==1){
                showLoading();
            }
            final MyAttentionFragment fragment = this;
            // The type at request time is captured so that a response for a type changed through
            // setType in the meantime is dropped. The server is asked for list kind type+1, so
            // fans (1) are requested as 2.
            final int requestType = type;
            ApiClient.getUserApi().getUserList(type+1, isSelf() ,userId,page, new ApiCallback2<ApiResponse<UserResult>>() {
                @Override
                public boolean isCanceled() {
                    return !fragment.isAdded();
                }

                @Override
                public void onApiSuccess(ApiResponse<UserResult> apiResponse) {
                    if(!fragment.isAdded()||fragment.type!=requestType){
                        return;
                    }
                    hideLoading();
                    connectLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.finishLoading();
                    if(apiResponse!=null&&apiResponse.isSuccess()){
                        UserResult result = apiResponse.getResult();
                        applyResult(result);
                    }else{
                        Toast.makeText(MyApplication.getInstance(), apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onApiFailure(int i, String msg) {
                    if(!fragment.isAdded()){
                        return;
                    }
                    hideLoading();
                    connectLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.finishLoading();
                    Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }else {
            // Without a network the list is replaced by the connect panel and its retry button,
            // and the empty tip is hidden so the two do not overlap.
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            this.getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(this.getResources().getString(R.string.no_wifi_map));
            }
            hideEmptyTip();
        }

    }

    /**
     * Page 1 replaces the list and later pages append to it. Paging goes on while pageCount
     * exceeds pageIndex: with pageCount 3 and pageIndex 1, hasNextPage stays true and page becomes
     * 2, while at pageIndex 3 it turns false. A response without page info leaves both unchanged,
     * and a null result changes nothing.
     */
    private void applyResult(UserResult result){
        if(result!=null){
            if(page==1){
                items.clear();
            }
            Page p = result.page;
            if(p!=null){
                if(p.getPageCount() > p.getPageIndex()){
                    hasNextPage = true;
                    page ++;
                }else{
                    hasNextPage =false;
                }
            }
            List<UserItem> newItems = result.items;
            if(newItems!=null&&newItems.size()>0){
                items.addAll(newItems);
            }
            adapter.notifyDataSetChanged();
            // The empty tip depends on the whole list, not on the last page, so an empty later
            // page does not show it.
            if (items.size() == 0) {
                showEmptyTip();
            } else {
                hideEmptyTip();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pendingUserId>0){
            queryRelation();
        }
    }

    /**
     * Fetches the relation with the pending user and copies it into the first item that has that
     * id, so a follow change made on the home page shows on return. Failures are ignored and the
     * old state stays.
     */
    private void queryRelation() {
        if(NetToolUtil.isNetworkAvailable(context)&&pendingUserId>0){
            final MyAttentionFragment fragment = this;
            ApiClient.getUserApi().getUserRelation(pendingUserId, new ApiCallback2<ApiResponse<UserRelativeResult>>() {
                @Override
                public boolean isCanceled() {
                    return !fragment.isAdded();
                }

                @Override
                public void onApiFailure(int i, String msg) {

                }

                @Override
                public void onApiSuccess(ApiResponse<UserRelativeResult> apiResponse) {
                    if(!fragment.isAdded()){
                        return;
                    }
                    if(apiResponse.isSuccess()){
                        UserRelativeResult result = apiResponse.getResult();
                        if(result!=null){
                            if(result.userRelaWrap!=null&&result.userRelaWrap.userRela!=null){
                                UserRelative rela = result.userRelaWrap.userRela;
                                for(UserItem item:items){
                                    if(item.user.getUserId()== pendingUserId){
                                        item.userRela = rela;
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                }

                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * The friend tip shows only for type 6; it is set once, in initViews.
     */
    void updateFriendTip(){
        if(6==type){
            getView().findViewById(R.id.friend_tip).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.friend_tip).setVisibility(View.GONE);
        }
    }



}

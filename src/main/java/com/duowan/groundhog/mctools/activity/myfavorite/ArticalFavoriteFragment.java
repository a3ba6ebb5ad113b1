/*
 * Shows one user's favorited articles as a paged list, with a multi-select delete mode when the
 * list belongs to the logged-in user. onActivityCreated binds the views and starts the first load.
 * loadArticals asks the API for the page after lastId, and its callback either appends results to
 * the shared items list and advances lastId and hasMore, or replaces the list with a message
 * panel. onLoadMore asks for further pages only while hasMore holds. In delete mode the adapter
 * records tapped rows in selectedPositions, and deleteSelected sends one delete request per
 * selected row; each success removes the matching entry from items by article id.
 */
package com.duowan.groundhog.mctools.activity.myfavorite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.video.VideoDetailActivity;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.model.entity.FavoriteArtical;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.enums.McResourceHeadlineTypeEnums;
import com.selbezo.model.result.FavoriteArticalResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ArticalFavoriteFragment extends BaseLoadingFragment implements View.OnClickListener, LoadMoreListview.OnLoadMoreListener {
    /**
     * Rows in display order, shared by the adapter, the load callback and deleteSelected; cleared
     * on setup and whenever a response arrives for a request that started from lastId 0.
     */
    private List<FavoriteArticalResult.StoreArtical> items = new ArrayList<FavoriteArticalResult.StoreArtical>();
    private ArticalAdapter adapter;
    private LoadMoreListview listView;
    /**
     * True from the end of onActivityCreated until a successful response arrives. Afterwards
     * onResume may restart from the first page.
     */
    private boolean loaded;
    private LinearLayout connectLayout;
    /**
     * Taken from the last response's page flag, where 1 means more pages; onLoadMore only requests
     * again while this is true.
     */
    private boolean hasMore = false;
    /**
     * Paging cursor sent with each request. 0 asks for the first page and makes the success
     * callback clear items before appending.
     */
    private int lastId;
    private Button deleteButton;
    /**
     * When true every row shows its delete toggle; it is switched only in onClick.
     */
    private boolean deleteMode;
    private Button actionButton;
    private Button goButton;

    /**
     * Adapter positions marked for deletion in delete mode; emptied on cancel and at the end of
     * deleteSelected.
     */
    private ArrayList<Integer> selectedPositions=new ArrayList<Integer>();
    private TextView descText;
    private View actionLayout;
    private long userId;
    /**
     * True when userId is the logged-in user; it decides whether the delete controls appear and
     * which empty-list message is shown.
     */
    private boolean isMine;
    private MyFavoriteActivity activity;

    public void onDestroy() {
        super.onDestroy();
    }

    public ArticalFavoriteFragment() {
    }

    /**
     * Binds the fragment to a user and fixes isMine by comparing against the logged-in id. Both
     * values are written to the saved state, because a restored fragment is recreated through the
     * no-argument constructor and gets them back in onActivityCreated.
     */
    public ArticalFavoriteFragment(long userId) {
        super();
        this.userId = userId;
        this.isMine = userId == MyApplication.getInstance().getLoginUserId();
    }


    class ArticalAdapter extends BaseAdapter {

        /**
         * Returns the row at position from items; a position outside the list throws, which
         * getView's try block catches.
         */
        public FavoriteArticalResult.StoreArtical getStoreArtical(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return getStoreArtical(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ArticalViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.favorite_artical_list_item, null);
                holder = new ArticalViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.type = (ImageView) convertView.findViewById(R.id.type);
                holder.commend = (TextView) convertView.findViewById(R.id.commend);
                holder.read = (TextView) convertView.findViewById(R.id.read);
                holder.delete =  (ImageView)convertView.findViewById(R.id.del);
                holder.spreadAction = convertView.findViewById(R.id.sprend_action);
                convertView.setTag(holder);
            } else {
                holder = (ArticalViewHolder) convertView.getTag();
            }

            if(deleteMode){
                holder.delete.setVisibility(View.VISIBLE);
            }else{
                holder.delete.setVisibility(View.GONE);
            }
            try {
                FavoriteArticalResult.StoreArtical item = getStoreArtical(position);
                final FavoriteArtical artical = getStoreArtical(position).getArtical();
                if(artical!=null){
                    ImageLoader.loadImage(activity,artical.getCoverImage(), holder.icon, true);
                    holder.title.setText(artical.getTitle());
                    holder.commend.setText(artical.getDescription());
                    String friendlyTime = DateUtil.formatFriendlyTime(item.getStore().getCreateTime());
                    // The video marker shows when either the video flag is 1 or the headline type
                    // equals the video type code.
                    if (artical.getVideoFlag() == 1 || artical.getTypeId() == McResourceHeadlineTypeEnums.VideoType.getCode()) {
                        holder.type.setVisibility(View.VISIBLE);
                    } else {
                        holder.type.setVisibility(View.GONE);
                    }
                    // The bottom line joins the type name, the favoriting time from the store
                    // record in friendly format, and the collect label.
                    holder.read.setText(item.getArtical().getTypeName() + "    " + friendlyTime+getResources().getString(R.string.collect));

                    holder.spreadAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any non-zero video flag opens the video screen. Only a flag of 0
                            // opens the article web page, passing url, id and title extras.
                            if (artical.getVideoFlag() != 0) {
                                VideoDetailActivity.start(activity, artical.getId());
                            } else {

                                Intent intent = new Intent(activity, WebDirectionsActivity.class);
                                intent.putExtra("url", WebDirectionsActivity.buildArticleUrl(artical.getId()));
                                intent.putExtra("objectId", String.valueOf(artical.getId()));
                                intent.putExtra("title", artical.getTitle());
                                activity.startActivity(intent);
                            }
                        }
                    });
                }else {
                    // A favorite whose article no longer exists shows a placeholder. Any click
                    // listener left from a recycled row is removed.
                    holder.spreadAction.setOnClickListener(null);
                    holder.title.setText(getResources().getString(R.string.userhome_article_deleted));
                    holder.commend.setText(getResources().getString(R.string.userhome_article_deleted));
                    holder.type.setVisibility(View.GONE);
                    holder.read.setText("");
                }

                // Recycled rows must have their icon reset from selectedPositions here; otherwise
                // a reused view would keep the selection state of the row it last showed.
                if(selectedPositions.contains(position)){
                    holder.delete.setImageResource(R.drawable.close_select);
                }else{
                    holder.delete.setImageResource(R.drawable.close_normal);
                }
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Boxing position to Integer makes remove(Object) remove the value itself.
                        // An int argument would call remove(int index) instead.
                        Integer currentPosition = position;
                        ImageView deleteView = (ImageView)v;
                        if(selectedPositions.contains(currentPosition)){
                            selectedPositions.remove(currentPosition);
                            deleteView.setImageResource(R.drawable.close_normal);
                        }else {
                            selectedPositions.add(currentPosition);
                            deleteView.setImageResource(R.drawable.close_select);
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return convertView;
        }

        class ArticalViewHolder {
            ImageView icon;
            TextView title;
            ImageView type;
            TextView commend;
            TextView read;
            ImageView delete;
            View spreadAction;
        }
    }

    /**
     * Restores userId and isMine from the saved state, resets paging and binds views and
     * listeners. The delete controls are shown only to the owner. With a network the first page
     * loads at once; without one the list is hidden and a no-network message with a retry button
     * is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            isMine = savedInstanceState.getBoolean("me");
        }
        lastId = 0;
        items.clear();
        activity = (MyFavoriteActivity) getActivity();
        listView = (LoadMoreListview) getView().findViewById(R.id.map_list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new ArticalAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        descText = (TextView)getView().findViewById(R.id.connnet_desc);
        actionLayout = getView().findViewById(R.id.action_layout);
        deleteButton = (Button)getView().findViewById(R.id.del_bt);
        if(isMine){
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
            actionLayout.setVisibility(View.VISIBLE);
        }
        actionButton = (Button)getView().findViewById(R.id.action);
        goButton = (Button)getView().findViewById(R.id.action_go);
        actionButton.setOnClickListener(this);
        goButton.setOnClickListener(this);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only loads when the network is back. lastId is not reset here, so the
                // request continues from the current cursor.
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    showConnectNetToast();
                } else {
                    showLoading();
                    loadArticals();
                }
            }
        });

        if (NetToolUtil.isNetworkAvailable(activity)) {
            showLoading();
            loadArticals();
        } else {
            actionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if(descText!=null){
                descText.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        }
        // Marks the first load as started so the onResume that follows does not request it again.
        loaded = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_artical_list_fragment, null);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the first page only when three things hold: no load has been started since
        // the last success, no loader is running, and the network is up.
        if (!loaded && !getLoaderManager().hasRunningLoaders() && NetToolUtil.isNetworkAvailable(activity)) {
            lastId = 0;
            loadArticals();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Requests userId's article favorites after lastId. Without a network it only ends the list's
     * loading footer and shows a toast.
     */
    private void loadArticals() {

        if (NetToolUtil.isNetworkAvailable(activity)) {

            ApiCallback3<FavoriteArticalResult> callback = new ApiCallback3<FavoriteArticalResult>() {

                @Override
                public void onApiSuccess(ApiResponse<FavoriteArticalResult> response) {
                    // Responses that arrive after the fragment is detached are dropped, because
                    // getResources and the views need an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    loaded = false;
                    hideLoading();
                    listView.finishLoading();
                    if (response != null) {
                        // Code 200 shows the list, replaces items for a first-page request or
                        // appends otherwise, then moves the cursor and hasMore forward. Example: a
                        // first page with 10 items and lastId 57 leaves 10 rows, and the next
                        // onLoadMore sends 57.
                        if (response.getCode() == 200) {
                            if(isMine){
                                actionLayout.setVisibility(View.VISIBLE);
                            }
                            listView.setVisibility(View.VISIBLE);
                            connectLayout.setVisibility(View.GONE);
                            if (lastId == 0) {
                                items.clear();
                            }
                            items.addAll(response.getResult().getItems());
                            adapter.notifyDataSetChanged();
                            lastId = response.getResult().getLastId();
                            hasMore = response.getResult().getHasPage().intValue() == 1 ? true : false;
                            return;
                        }else if(response.getCode() == 300){
                            actionLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            connectLayout.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                            descText.setText(getResources().getString(R.string.my_fav_login_tip));
                            return;
                        }
                    }
                    // A null response or any other code falls through to the empty state, with the
                    // message chosen by isMine.
                    actionLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                    if(isMine){
                        descText.setText(getResources().getString(R.string.my_fav_no_artical));
                    }else{
                        descText.setText(getResources().getString(R.string.other_fav_no_artical));
                    }

                }

                @Override
                public void onApiFailure(int errorCode, String errorMsg) {
                    try {
                        if(errorCode == 300){
                            actionLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            connectLayout.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                            descText.setText(getResources().getString(R.string.my_fav_login_tip));
                        }else if(errorCode==301){
                            actionLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            connectLayout.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                            if(isMine){
                                descText.setText(getResources().getString(R.string.my_fav_no_artical));
                            }else{
                                descText.setText(getResources().getString(R.string.other_fav_no_artical));
                            }
                        } else if (isAdded() && errorMsg != null) {
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                        }

                        hideLoading();
                        listView.finishLoading();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }
            };
            // The article object type code selects the favorites category, and lastId is the
            // paging cursor.
            ApiClient.getInstance().getFavoriteList(String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()), lastId, "", userId, callback);
        } else {
            listView.finishLoading();
            ToastUtil.show(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the identity values that onActivityCreated reads back.
        if (outState != null) {
            outState.putLong("userId", userId);
            outState.putBoolean("me", isMine);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore) {
                loadArticals();
            } else {
                listView.finishLoading();
                ToastUtil.show(activity, getResources().getString(R.string.contribute_no_more_data));
            }
        } else {
            listView.finishLoading();
            ToastUtil.show(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.del_bt:
                deleteButton.setVisibility(View.GONE);
                deleteMode = true;
                break;
            case R.id.action:
                deleteMode = false;
                selectedPositions.clear();
                deleteButton.setVisibility(View.VISIBLE);
                break;
            case R.id.action_go:
                deleteMode = false;
                deleteButton.setVisibility(View.VISIBLE);
                deleteSelected();
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends one delete request for each selected position that is in range and has an article;
     * items is not changed until a request succeeds. Rows can shift as earlier deletions complete,
     * so the success callback finds the entry again by article id instead of using the position.
     */
    private void deleteSelected(){
        for(Integer position:selectedPositions){
            if(position!=null){
                if(position < items.size()){
                    final FavoriteArticalResult.StoreArtical artical = items.get(position);
                    if(artical !=null && artical.getArtical()!=null){
                        MyApplication application = MyApplication.getInstance();
                        ApiClient.getInstance().deleteFavorite(application.getCookies(), application.getToken(), userId,  String.valueOf(artical.getArtical().getId()), String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()), new ApiCallback2<JSONObject>() {
                            @Override
                            public void onApiSuccess(JSONObject result) {
                                if (!isAdded()) {
                                    return;
                                }
                                FavoriteArticalResult.StoreArtical delete= null;
                                for(FavoriteArticalResult.StoreArtical storedArtical:items){
                                    if(storedArtical.getArtical()!=null){
                                        Integer id = storedArtical.getArtical().getId();
                                        Integer deletedId = artical.getArtical().getId();
                                        // Null-safe id comparison, in which two null ids also
                                        // count as a match.
                                        if(id == null ? deletedId == null : id.equals(deletedId)){
                                            delete = storedArtical;
                                            break;
                                        }
                                    }
                                }
                                if(delete!=null){
                                    items.remove(delete);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onApiFailure(int status, String errorString) {
                                ToastUtil.show(activity, errorString);
                            }

                            @Override
                            public boolean isCanceled() {
                                return !isAdded();
                            }
                        });
                    }
                }
            }
        }
        // Selections are cleared at once; each pending request already holds its own item
        // reference.
        selectedPositions.clear();
    }
}

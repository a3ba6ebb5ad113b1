/*
 * Shows a paged list of the articles a user has favorited, with a mode for removing favorites.
 * onActivityCreated binds the views and, when the network is up, requests the first page through
 * loadFavorites. The fragment itself is the ApiCallback3 that receives each page in onSuccess or
 * onFailure. The lastId cursor and the hasMore flag carry paging state between responses and
 * onLoadMore, and the loading and loaded flags decide whether onResume fetches again. The delete
 * buttons toggle deleteMode, which the adapter reads on every redraw, and deleteSelected sends one
 * remove request per selected row.
 */
package com.duowan.groundhog.mctools.activity.user.favorite;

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

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.model.entity.FavoriteArtical;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.enums.McResourceHeadlineTypeEnums;
import com.selbezo.model.result.FavoriteArticalResult;
import com.selbezo.model.result.FavoriteArticalResult.StoreArtical;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ArticalFavoriteFragment extends BaseLoadingFragment implements
        View.OnClickListener, LoadMoreListview.OnLoadMoreListener, ApiCallback3<FavoriteArticalResult> {

    private UserFavoriteActivity activity;
    private LoadMoreListview listView;
    private ArticleAdapter adapter;
    /**
     * Backing list for the adapter; a first-page response replaces its contents and later pages
     * append to it.
     */
    private List<StoreArtical> items = new ArrayList<StoreArtical>();
    private Button actionButton;
    /**
     * True from the moment a list request is sent until its success or failure callback runs;
     * onResume checks it so it does not start a second request alongside one still running.
     */
    private boolean loading = false;
    /**
     * Set true at the end of onActivityCreated and false by either list callback. onResume
     * therefore skips the fetch right after creation, but once any response has arrived it reloads
     * from the first page on each later resume.
     */
    private boolean loaded = false;
    /**
     * Copied from the last response's hasPage value, where 1 means true; onLoadMore only requests
     * another page while this is true.
     */
    private boolean hasMore = false;
    /**
     * Paging cursor sent with each list request. A value of 0 asks for the first page and makes
     * onSuccess replace the list; otherwise it is the lastId the server returned with the previous
     * page.
     */
    private int lastId = 0;
    /**
     * User whose favorites are listed; it stays 0 when the no-argument constructor is used.
     */
    private long userId = 0;

    private android.view.View actionLayout;
    private LinearLayout emptyLayout;
    private TextView connectDesc;
    /**
     * Read by the adapter on every getView to show or hide each row's delete icon.
     */
    private boolean deleteMode = false;
    /**
     * Adapter positions queued for removal; deleteSelected empties it once the requests are sent.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    public ArticalFavoriteFragment(){}

    public ArticalFavoriteFragment(long mUserId) {
        this.userId = mUserId;
    }

    /**
     * Called when the list is scrolled to its end. Every branch that sends no request calls
     * finishLoading itself, because otherwise only the list callbacks stop the footer.
     */
    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore) {
                loadFavorites();
            } else {
                listView.finishLoading();
                ToastUtil.showToast(activity.getApplicationContext(), R.string.contribute_no_more_data);
            }
        } else {
            listView.finishLoading();
            ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * Reads the fragment's items list directly, so notifyDataSetChanged picks up changes made in
     * place.
     */
    class ArticleAdapter extends BaseAdapter {

        public StoreArtical getStoreArtical(int location) {
            return (items == null ? null : items.get(location));
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getStoreArtical(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new view is inflated and its child views are cached in a
            // ViewHolder tag only once, and later binds reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.favorite_artical_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.type);
                viewHolder.description = (TextView) convertView.findViewById(R.id.commend);
                viewHolder.readCount = (TextView) convertView.findViewById(R.id.read);
                viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.del);
                viewHolder.spreadButton = convertView.findViewById(R.id.sprend_action);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Set on every bind because a recycled row may still carry the visibility from the
            // previous mode.
            if (deleteMode)
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.deleteIcon.setVisibility(View.GONE);
            try {
                StoreArtical item = getStoreArtical(position);
                final FavoriteArtical favoriteArtical = getStoreArtical(position).getArtical();
                // A null article gets placeholder text instead of content. The click listener a
                // recycled row may still hold is removed, so tapping the row opens nothing.
                if (favoriteArtical == null) {
                    viewHolder.title.setText(R.string.userhome_article_deleted);
                    viewHolder.description.setText(R.string.userhome_article_deleted);
                    viewHolder.typeIcon.setVisibility(View.GONE);
                    viewHolder.readCount.setText("");
                    viewHolder.spreadButton.setOnClickListener(null);
                    return convertView;
                }
                ImageLoader.loadImage(activity, favoriteArtical.getCoverImage(),
                        viewHolder.icon);
                viewHolder.title.setText(favoriteArtical.getTitle());
                viewHolder.description.setText(favoriteArtical.getDescription());
                String createTimeAgo = StringUtil.formatTimeAgo(String.valueOf(item.getStore().getCreateTime()));
                // The type icon is shown for video articles (flag 1) or for articles of the box
                // headline type.
                if (favoriteArtical.getVideoFlag().intValue() == 1 || favoriteArtical.getTypeId().intValue() == McResourceHeadlineTypeEnums.BoxType.getCode()){
                    viewHolder.typeIcon.setVisibility(View.VISIBLE);
                } else{
                    viewHolder.typeIcon.setVisibility(View.GONE);
                }
                if (favoriteArtical.getStatPv() != null) {
                    viewHolder.readCount.setText(GameUtils.formatNumber(favoriteArtical.getStatPv().getTotalCount(), activity.getResources().getString(R.string.read_count)));
                } else {
                    viewHolder.readCount.setText(String.format(activity.getResources().getString(R.string.userhome_article_read_empty), createTimeAgo));
                }
                // The listener captures this row's article, so it is set again on each bind to
                // match the recycled row's current position.
                viewHolder.spreadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,
                                WebDirectionsActivity.class);
                        intent.putExtra("url", WebDirectionsActivity.buildArticleUrl(favoriteArtical.getId().intValue()));
                        intent.putExtra("objectId", String.valueOf(favoriteArtical
                                .getId()));
                        intent.putExtra("title", favoriteArtical.getTitle());
                        activity.startActivity(intent);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView description;
            TextView readCount;
            TextView title;
            ImageView typeIcon;
            View spreadButton;
            ImageView deleteIcon;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must be a UserFavoriteActivity, otherwise this cast throws.
        activity = (UserFavoriteActivity) this.getActivity();

        listView = (LoadMoreListview) getView().findViewById(R.id.map_list);
        emptyLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new ArticleAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);

        actionLayout = getView().findViewById(R.id.action_layout);
        actionLayout.setVisibility(View.GONE);
        // Retry button in the empty layout; it fetches with the current lastId, which is still 0
        // if no page has loaded.
        getView().findViewById(R.id.btn_conect).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!NetToolUtil.isNetworkAvailable(activity)) {
                            showConnectNetToast();
                        } else {
                            showLoading();
                            loadFavorites();
                        }
                    }
                });
        // Without a network, the empty layout with its retry button and no-network text is shown
        // instead of sending a request.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            showLoading();
            loadFavorites();
        } else {
            actionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null) {
                connectDesc.setText(activity.getResources().getString(
                        R.string.no_wifi_map));
            }
        }
        loaded = true;
    }

    /**
     * Sends the article type code, the lastId cursor, an empty string and userId. The response
     * comes back to this fragment's onSuccess or onFailure.
     */
    private void loadFavorites() {
        ApiClient.getInstance().getFavoriteList(
                String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()), lastId, "", userId, this);
        loading = true;
    }

    /**
     * Rows whose article is null are skipped, since they have no id to send in a remove request.
     */
    private void deleteSelected() {
        for (Integer i : selectedPositions) {
            final StoreArtical val = items.get(i);
            if (val.getArtical() == null)
                continue;
            ApiClient.getInstance().removeFavorite(MyApplication.getInstance().getCookies(),
                    MyApplication.getInstance().getUserToken(),
                    MyApplication.getInstance().getLoginUserId(),
                    String.valueOf(val.getArtical().getId()),
                    String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()),
                    new ApiCallback2<JSONObject>() {

                        @Override
                        public boolean isCanceled() {
                            // Reports the request as canceled once the fragment is no longer
                            // attached.
                            return !ArticalFavoriteFragment.this.isAdded();
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            // The row is found again by article id rather than by the saved
                            // position, because earlier removals may have shifted positions by the
                            // time this response arrives.
                            StoreArtical itemToDelete = null;
                            for (StoreArtical i : items) {
                                if (i.getArtical() != null && i.getArtical().getId() == val.getArtical().getId()) {
                                    itemToDelete = i;
                                    break;
                                }
                            }
                            if (itemToDelete != null) {
                                items.remove(itemToDelete);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(int status, String errorMsg) {
                            ToastUtil.showToast(activity, errorMsg);
                        }
                    });
        }
        // Cleared as soon as the requests are sent, not when they finish. A failed removal shows
        // the server message and leaves its row in place.
        selectedPositions.clear();
    }

    /**
     * Handles the confirm (action_go), enter-delete (del_bt) and cancel (action) buttons, then
     * redraws so every row picks up the new deleteMode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_go:
                deleteMode = false;
                actionButton.setVisibility(View.VISIBLE);
                deleteSelected();
                break;
            case R.id.del_bt:
                actionButton.setVisibility(View.GONE);
                deleteMode = true;
                break;
            case R.id.action:
                deleteMode = false;
                selectedPositions.clear();
                actionButton.setVisibility(View.VISIBLE);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(ApiResponse<FavoriteArticalResult> result) {
        // Responses that arrive after the fragment is detached are ignored, because its views may
        // no longer be usable.
        if (!isAdded())
            return;
        loading = false;
        loaded = false;
        hideLoading();
        FavoriteArticalResult messResult = result.getResult();
        listView.finishLoading();

        actionLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        // Worked example: the first request sends lastId 0, so the list is cleared and filled with
        // page one. If the server then returns lastId 57 and hasPage 1, the next onLoadMore sends
        // 57 and appends its items.
        if (lastId == 0) {
            items.clear();
        }
        items.addAll(messResult.getItems());
        adapter.notifyDataSetChanged();
        lastId = messResult.getLastId();
        hasMore = messResult.getHasPage().intValue() == 1 ? true : false;
    }

    @Override
    public void onFailure(int status, String errorMsg) {
        if (!isAdded())
            return;
        loading = false;
        loaded = false;
        hideLoading();
        listView.finishLoading();
        // Only an empty list switches to the empty layout; a failed load-more keeps the rows
        // already shown. Here the retry button is hidden and the text reports that there are no
        // favorite articles.
        if (items == null || items.size() <= 0) {
            actionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
            connectDesc.setText(String.format(getText(R.string.userfav_empty).toString(), getText(R.string.article).toString()));
        }
    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        return inflater
                .inflate(R.layout.favorite_artical_list_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            // 首次加载尚未完成或正在加载时不重复请求
            if (!loading && NetToolUtil.isNetworkAvailable(activity)) {
                // Resetting the cursor makes onSuccess clear the list and show a fresh first page.
                lastId = 0;
                loadFavorites();
            }
        }
    }

}

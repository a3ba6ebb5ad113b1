/*
 * Shows a paged list of the resources one user has contributed, fetched through the user API and
 * drawn with the map_download_item row layout. onActivityCreated restores the user id, wires the
 * list and the empty panel, and starts the first page request when the network is up. The fragment
 * is its own request callback, so onSuccess and onError update items, page and hasMore and then
 * switch between the list and the empty panel. When the list reaches its end, onLoadMore asks for
 * the next page, but only while the previous page came back full. Tapping a row or its button
 * opens the resource detail screen.
 */
package com.duowan.groundhog.mctools.activity.user.contribute;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.UserContributeResult;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class UserContributeFragment extends BaseLoadingFragment implements PullToRefreshListView.LoadMoreListener, ApiCallback2<UserContributeResult> {
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private PullToRefreshListView pullListView;
    private PullToRefreshListView.MyListView listView;
    private ContributeAdapter adapter;
    /**
     * Rows from every page loaded so far. The adapter reads this list directly, so a change here
     * shows on screen only after notifyDataSetChanged.
     */
    private List<ResourceDetailEntity> items = new ArrayList<ResourceDetailEntity>();
    /**
     * Next page to request. It starts at 1 and goes up only after a response that carries data, so
     * a failed request is retried with the same page number. A value of 1 also tells onSuccess to
     * clear the old rows.
     */
    private int page = 1;
    private Activity activity;
    /**
     * True when the last page returned at least 20 rows. onLoadMore uses it to stop requesting
     * once a short page marks the end. The first load does not check it.
     */
    private boolean hasMore;
    /**
     * User whose contributions are requested. It is sent with each request and saved under
     * "userId" across recreation.
     */
    private long userId;

    public UserContributeFragment() {
    }

    /**
     * The user whose contributions are requested. The no-arg constructor leaves it at 0 until
     * onActivityCreated restores the saved one.
     */
    public UserContributeFragment(long userId) {
        this.userId = userId;
    }

    /**
     * Binds items to recycled map_download_item rows through a ViewHolder kept in each row's tag.
     * Each row shows the title, description, type, download count and cover, and both the row and
     * its button open the detail screen.
     */
    class ContributeAdapter extends BaseAdapter {
        ContributeAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ResourceDetailEntity getEntity(int index) {
            return items.get(index);
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they do not stay the same across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated only when no recycled view is passed in. The child lookups are
            // cached in the tag, so scrolling does not repeat findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item, null);
                viewHolder = new ViewHolder();
                viewHolder.actionLayout = (RelativeLayout) convertView
                        .findViewById(R.id.sprend_action);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.downloadButton = (Button) convertView.findViewById(R.id.download);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.typeLayout = (LinearLayout) convertView.findViewById(R.id.line_type);
                viewHolder.typeView = (TextView) convertView.findViewById(R.id.type);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.size);
                viewHolder.commendView = (TextView) convertView.findViewById(R.id.commend);
                viewHolder.versionView = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Any exception during binding is printed, and the row is returned as far as it was
            // filled, so one malformed entity does not stop the list from drawing.
            try {
                final ResourceDetailEntity entity = getEntity(position);
                String downloadUrl = entity.getAddress();
                if (entity == null) {
                    return convertView;
                }
                // An entity with no download address is returned before any field is set, so the
                // row keeps what it held before.
                if (downloadUrl == null) {
                    return convertView;
                }

                // Fields are reset before binding because the view may be recycled from another
                // item.
                viewHolder.sizeView.setText("");
                viewHolder.downloadButton.setText(R.string.btn_view);
                viewHolder.downloadButton.setBackgroundResource(R.drawable.blue_btn_radius_style);
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.typeLayout.setVisibility(View.VISIBLE);
                if(entity.getMcType()!=null)
                {
                    viewHolder.typeView.setText(entity.getMcType().getTypeName());
                }
                // Skins, and entities with no base type, are centred without stretching. Covers of
                // every other type are stretched to fill the icon bounds.
                if(entity.getBaseTypeId()==null||entity.getBaseTypeId()==McResourceBaseTypeEnums.Skin.getCode()) {
                    viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }else{
                    viewHolder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                // With no download stats the size line stays blank from the reset above. Otherwise
                // the total count is passed through GameUtils.formatDownloadCount and placed into
                // the all_download_count format.
                if (entity.getStatDl() != null) {
                    try {
                        int downloadCount = entity.getStatDl().getTotalCount();
                        viewHolder.sizeView.setText(String.format(
                                activity.getResources().getString(R.string.all_download_count),
                                GameUtils.formatDownloadCount(downloadCount)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                viewHolder.titleView.setText(entity.getTitle());
                viewHolder.commendView.setText(entity.getBriefDesc());
                // The cover is loaded only for a non-empty address. If it is empty, the icon keeps
                // its current image.
                if (!entity.getCoverImage().isEmpty()) {
                    ImageLoader
                            .loadImage(activity, entity.getCoverImage(), viewHolder.icon);
                }
                // Listeners are replaced on every bind, so a recycled row opens the entity it now
                // shows and not the one it showed before.
                viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openDetail(entity);
                    }
                });

                viewHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(entity);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            RelativeLayout actionLayout;
            ImageView icon;
            TextView titleView;
            TextView typeView;
            LinearLayout typeLayout;
            TextView sizeView;
            TextView commendView;
            TextView versionView;
            Button downloadButton;
        }
    }

    /**
     * Passes the entity's own base type and id, so each contribution opens with its own type even
     * when the list mixes types.
     */
    private void openDetail(ResourceDetailEntity entity) {
        ResourceDetailActivity.startDetailActivity(activity,entity.getBaseTypeId(),entity.getId());
    }

    /**
     * Requests the current page for userId with this fragment as the callback. The reply comes
     * back to onSuccess or onError, and only onSuccess advances page.
     */
    private void loadData() {
        ApiClient.getUserApi().getUserContributions(userId, page, this);
    }


    @Override
    public void onError(int code, String message) {
        // A detached fragment has no view to update, so late replies are dropped.
        if(!isAdded()){
            return;
        }
        // The load-more footer is reset so the list can trigger it again. With no rows yet, the
        // empty message is shown with the retry button hidden. With rows already present, they
        // stay visible.
        listView.resetLoadMore();
        if (items.size() == 0) {
            View view = getView();
            view.findViewById(R.id.btn_conect).setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.usercontribute_empty);
            pullListView.setVisibility(View.GONE);
        } else {
            pullListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSuccess(UserContributeResult result) {
        // A callback can arrive after the fragment is detached, when getView() and the activity
        // are no longer usable. isNotAdded reports the same state.
        if(!isAdded()){
            return;
        }
        listView.resetLoadMore();
        // A null result or a null list leaves items, page and hasMore unchanged, but the list or
        // empty panel below is still refreshed.
        if (result == null || result.getDataItems() == null) {
        } else {
            // Only the first page replaces earlier rows; later pages are appended.
            if (page == 1) {
                items.clear();
            }
            // 20 is treated as the full page size. For example, 20 rows means another page may
            // exist, and 7 rows means the end was reached.
            if (result.getDataItems().size() < 20) {
                hasMore = false;
            } else {
                hasMore = true;
            }
            items.addAll(result.getDataItems());
            page++;
        }
        // An empty list after a reply means the user has nothing to show, so the retry button is
        // hidden and the empty text is set.
        if (items.size() == 0) {
            View view = getView();
            view.findViewById(R.id.btn_conect).setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.usercontribute_empty);
            pullListView.setVisibility(View.GONE);
        } else {
            pullListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Answers the ApiCallback2 question of whether the fragment is detached; it is true whenever
     * isAdded is false.
     */
    @Override
    public boolean isNotAdded() {
        return !this.isAdded();
    }

    @Override
    public void onLoadMore() {
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            listView.resetLoadMore();
            ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
            return;
        }
        if (!hasMore) {
            listView.resetLoadMore();
            ToastUtil.showToast(activity.getApplicationContext(),
                    R.string.contribute_no_more_data);
            return;
        }
        loadData();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the no-arg constructor was used, so the user id comes from the value
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
        }
        activity = getActivity();
        // The views are looked up here because onCreateView has already inflated the layout that
        // holds them.
        pullListView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        listView = pullListView.getrefreshableView();
        emptyLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new ContributeAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        emptyText = (TextView) getView().findViewById(R.id.connnet_desc);

        // The retry button asks again for the current page. It is made visible only in the offline
        // branch below and is hidden by the empty-result branches.
        final UserContributeFragment fragment = this;
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
                    return;
                }
                fragment.loadData();
            }
        });
        // With no network the first request is skipped, and the offline message and retry button
        // are shown instead of the list.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            loadData();
        } else {
            pullListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (emptyText != null) {
                emptyText.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Reuses the map search layout, which supplies map_list, connect, connnet_desc and
        // btn_conect.
        return inflater.inflate(R.layout.map_search_detail_fragment, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onActivityCreated restore the user id when the fragment is rebuilt with the no-arg
        // constructor.
        outState.putLong("userId", userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

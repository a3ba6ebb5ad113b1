/*
 * Shows a paged list of one user's downloads of a single resource base type, fetched through the
 * download API. onActivityCreated restores the user and type, wires the list and the empty panel,
 * starts the first request and works out the icon widths. The fragment is its own callback, so
 * onSuccess and onError update items, page, lastId and hasMore and switch between the list and the
 * empty panel. onLoadMore asks for more only while the last page came back full. Each row shows
 * the resource and when it was downloaded, and tapping it opens the detail screen for the
 * fragment's type.
 */
package com.duowan.groundhog.mctools.activity.user.download;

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
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.UserDownloadItems;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.UserDownloadResult;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class UserDownloadFragment extends BaseLoadingFragment implements PullToRefreshListView.LoadMoreListener, ApiCallback2<UserDownloadResult> {
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private PullToRefreshListView pullListView;
    private PullToRefreshListView.MyListView listView;
    private DownloadAdapter adapter;
    /**
     * Download records across all loaded pages. Each one wraps the shown resource and, when
     * present, a userDl record with the download time.
     */
    private List<UserDownloadItems> items = new ArrayList<UserDownloadItems>();
    /**
     * Next page to request. It goes up only on a reply that carries items, and a value of 1 makes
     * onSuccess clear the old rows.
     */
    private int page = 1;
    private Activity activity;
    private boolean hasMore;
    /**
     * Cursor from the previous reply, sent with the next request alongside page. It starts at 0
     * and is replaced by each reply that carries items.
     */
    private long lastId;
    private long userId;
    /**
     * Base type that filters the request, is named in the empty message and is passed when opening
     * the detail screen. It is saved under "typeCode".
     */
    private int typeCode;
    /**
     * Icon widths in pixels from 66dp and 110dp, set at the end of onActivityCreated.
     */
    int skinIconWidth;
    int defaultIconWidth;

    public UserDownloadFragment() {
    }

    /**
     * User and type are fixed for the life of the fragment. The no-arg constructor leaves both at
     * 0 until onActivityCreated restores the saved ones.
     */
    public UserDownloadFragment(long userId, int typeCode) {
        this.userId = userId;
        this.typeCode = typeCode;
    }

    class DownloadAdapter extends BaseAdapter {
        DownloadAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * The list holds wrappers, so the row shows the wrapped download object and not the list
         * element itself.
         */
        public ResourceDetailEntity getEntity(int index) {
            UserDownloadItems cd = items.get(index);
            return cd.getDlObject();
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated only when none is recycled, and child lookups are cached in the
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item, null);
                viewHolder = new ViewHolder();
                viewHolder.actionLayout = (RelativeLayout) convertView
                        .findViewById(R.id.sprend_action);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.downloadButton = (Button) convertView.findViewById(R.id.download);
                viewHolder.enterView = (TextView) convertView.findViewById(R.id.enter);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.typeLayout = (LinearLayout) convertView.findViewById(R.id.line_type);
                viewHolder.typeView = (TextView) convertView.findViewById(R.id.type);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.size);
                viewHolder.commendView = (TextView) convertView.findViewById(R.id.commend);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // An exception while binding is printed and the partly bound row is returned, so one
            // bad record does not stop the list.
            try {
                final ResourceDetailEntity entity = getEntity(position);
                String downloadUrl = entity.getAddress();
                if (entity == null) {
                    return convertView;
                }
                // An entity with no address returns before any field is set.
                if (downloadUrl == null) {
                    return convertView;
                }
                // skin previews are drawn narrower than other resource covers
                RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) viewHolder.icon.getLayoutParams();
                // The width is set again on every bind because a recycled row may have been used
                // for another type.
                iconLayoutParams.width = entity.getBaseTypeId() == McResourceBaseTypeEnums.Skin.getCode() ? skinIconWidth : defaultIconWidth;
                viewHolder.icon.setLayoutParams(iconLayoutParams);
                viewHolder.sizeView.setText("");
                // Download rows hide the button and show the enter marker instead, which leaves
                // the row itself as the only tap target.
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.enterView.setVisibility(View.VISIBLE);
                viewHolder.typeLayout.setVisibility(View.VISIBLE);
                if(entity.getMcType()!=null)
                {
                    viewHolder.typeView.setText(entity.getMcType().getTypeName());
                }

                viewHolder.titleView.setText(entity.getTitle());
                // The description line shows a friendly download time when a userDl record exists.
                // Otherwise it is cleared so a recycled row does not keep an old time.
                if(items.get(position).userDl!=null)
                viewHolder.commendView.setText(String.format("%s下载", DateUtil.formatFriendlyTime(items.get(position).userDl.getCreateTime())));
                else
                    viewHolder.commendView.setText("");
                // The cover is loaded only when its address is non-empty.
                if (!entity.getCoverImage().isEmpty()) {
                    ImageLoader
                            .loadImage(activity, entity.getCoverImage(), viewHolder.icon);
                }

                // The listener is replaced on every bind so it points at the entity the row now
                // shows.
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
            TextView enterView;
            Button downloadButton;
        }
    }

    /**
     * Requests the current page of resource-type download records for userId and typeCode, passing
     * lastId from the previous reply. The reply comes back to this fragment.
     */
    private void loadData() {
        ApiClient.getDownloadApi().getUserDownloads(page, McResourceBaseObjectTypeEnums.resource.getCode(),
                userId, typeCode, lastId, this);

    }

    @Override
    public void onError(int code, String message) {
        if(!isAdded()){
            return;
        }
        // On failure page and lastId are left unchanged, so the next load-more repeats the same
        // request. With no rows, the empty text is followed by the type's name and the retry
        // button is hidden.
        listView.resetLoadMore();
        if (items.size() == 0) {
            View view = getView();
            view.findViewById(R.id.btn_conect).setVisibility(View.GONE);
            emptyText.setText(activity.getResources().getString(R.string.userdownload_empty) + McResourceBaseTypeEnums.getName(typeCode));
            pullListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            pullListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    public void openDetail(ResourceDetailEntity entity) {
        // Opens with the fragment's typeCode, not the entity's own base type.
        ResourceDetailActivity.startDetailActivity(activity,typeCode,entity.getId());
    }

    @Override
    public void onSuccess(UserDownloadResult result) {
        if(!isAdded()){
            return;
        }
        listView.resetLoadMore();
        // A null result or a null item list changes no paging state, but the list or empty panel
        // is still refreshed below.
        if (result == null || result.getItems() == null) {
        } else {
            // The new cursor is kept before the rows are added, so the next loadData continues
            // after this reply.
            lastId = result.getLastId();
            if (page == 1) {
                items.clear();
            }
            // With 20 as the page size, 20 items means more may follow, and 12 items means the end
            // was reached.
            if (result.getItems().size() < 20) {
                hasMore = false;
            } else {
                hasMore = true;
            }
            items.addAll(result.getItems());
            adapter.notifyDataSetChanged();
            page++;
        }
        // No rows after a reply means the user has no downloads of this type. The empty text names
        // the type, for example the userdownload_empty text followed by that type's name.
        if (items.size() == 0) {
            View view = getView();
            view.findViewById(R.id.btn_conect).setVisibility(View.GONE);
            emptyText.setText(activity.getResources().getString(R.string.userdownload_empty) + McResourceBaseTypeEnums.getName(typeCode));
            pullListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            pullListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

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
        // After recreation both the user and the type come from the values saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            typeCode = savedInstanceState.getInt("typeCode");
        }
        activity = getActivity();
        pullListView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        listView = pullListView.getrefreshableView();
        emptyLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        emptyText = (TextView) getView().findViewById(R.id.connnet_desc);

        final UserDownloadFragment fragment = this;
        // The retry button asks again for the current page. It is shown only by the offline branch
        // below.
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
        // are shown in place of the list.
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
        // Rows read these two widths when they bind, choosing the narrower one for skins.
        skinIconWidth = DensityUtil.dip2px(activity, 66);
        defaultIconWidth = DensityUtil.dip2px(activity, 110);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_search_detail_fragment, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are saved because a rebuilt fragment starts from the no-arg constructor,
        // with zeros.
        outState.putLong("userId", userId);
        outState.putInt("typeCode", typeCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}

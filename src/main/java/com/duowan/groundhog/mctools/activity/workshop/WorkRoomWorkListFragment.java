/*
 * Shows a ranked list of works fetched page by page from getWorkRoomWorkList. onActivityCreated
 * sets up the views and starts refreshing. onRefresh resets paging and calls loadData, and
 * onLoadMore calls loadData with the current page. A successful response advances pageIndex, fills
 * items and notifies the adapter, which binds rows from items and gives each row its own click
 * target. The request callbacks, the refresh and load-more handlers and the adapter all share
 * items, pageIndex and hasMore.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.entity.workshop.WorkRoomWorkListResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranked list of works, where a row's position is its rank. Paging works as in the work room list.
 */
public class WorkRoomWorkListFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {

    private PullToRefreshListView pullToRefreshView;
    private PullToRefreshListView.MyListView listView;
    private Context context;
    private WorkRoomWorkAdapter adapter;
    private View connectView;
    /**
     * Backing list for the adapter. It is cleared when the network is unavailable or when page 1
     * arrives, and each other successful page is appended to it.
     */
    private List<PersonalWorksSummary> items = new ArrayList<PersonalWorksSummary>();

    /**
     * Next page to request. It goes up by one after each successful response with a non-null item
     * list, so after pages 1 and 2 arrive it holds 3. onRefresh and the retry button set it back
     * to 1.
     */
    private int pageIndex = 1;
    /**
     * Becomes false once a page comes back empty. While it is false, loadData only shows a toast
     * until onRefresh or the retry button sets it to true again.
     */
    private boolean hasMore = true;

    /**
     * Uses getView(), so it can only run after onCreateView has returned the inflated layout.
     */
    private void initViews() {
    	connectView = getView().findViewById(R.id.connect_view);
    	connectView.findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Both pageIndex and hasMore are reset so the retry starts again from page 1.
            	hasMore = true;
                pageIndex = 1;
                pullToRefreshView.setRefreshing();
            }
        });

        pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.list);
        pullToRefreshView.setOnRefreshListener(this);
        listView = pullToRefreshView.getrefreshableView();
        pullToRefreshView.setOnRefreshListener(this);
        // Reaching the list's end calls onLoadMore, which requests the page held in pageIndex.
        listView.setOnLoadMoreListener(this);

        adapter = new WorkRoomWorkAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			// Nothing happens here, because each row sets its own click listener in getView.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
        	
        });

    }

    /**
     * View.setBackground needs API level 16 or later.
     */
    private void setItemBackground(TextView view,Drawable id){
        view.setBackground(id);
    }

    /**
     * Ends in one of three ways: a toast when no more data is expected, the retry panel when
     * offline, or an asynchronous request whose callback updates the list.
     */
    private void loadData() {
        
        // The load-more footer has to be reset here, or it keeps spinning after the toast.
        if (!hasMore) {
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            return;
        }

        connectView.setVisibility(View.GONE);
        if (!NetToolUtil.isNetworkAvailable(context)) {
        	connectView.setVisibility(View.VISIBLE);
            items.clear();
            adapter.notifyDataSetChanged();
            listView.resetLoadMore();
            pullToRefreshView.onRefreshComplete();
            showConnectNetToast();
            return;
        }

        // The page is captured so the callback can compare it with pageIndex when the response
        // arrives. For example, if page 3 is requested and a refresh then sets pageIndex to 1, the
        // page 3 response fails the check (3 != 1) and is dropped.
        final int requestedPage = pageIndex;
        ApiClient.getInstance().getWorkRoomWorkList(pageIndex, new ApiCallback2<WorkRoomWorkListResult>() {
            @Override
            public void onApiSuccess(WorkRoomWorkListResult result) {
                // Skip responses that arrive after the fragment is detached.
                if (!isAdded())
                    return;
                // Skip responses for a page that is no longer the one expected next.
                if (requestedPage != pageIndex) {
                    listView.resetLoadMore();
                    return;
                }
                // Both indicators are stopped because the request may have come from either a
                // pull-to-refresh or a load-more.
                listView.resetLoadMore();
                pullToRefreshView.onRefreshComplete();
                
                
                
                // A null result or item list leaves pageIndex and hasMore unchanged, so the next
                // load-more asks for the same page again.
                if (result != null && result.items != null) {
                    // An empty page is the only end signal. A full last page costs one extra
                    // request that returns empty.
                    hasMore = result.items.size() > 0 ? true : false;
                    // This must run before the check below. A value of 2 means page 1 just
                    // arrived.
                    pageIndex++;
                    // the first page replaces whatever was listed before
                    if (pageIndex == 2)
                        items.clear();
                    items.addAll(result.items);
                    adapter.notifyDataSetChanged();
                }
            }

            // pageIndex is not advanced and items are kept, so the next load-more or refresh asks
            // for the same page again.
            @Override
            public void onApiFailure(int errorCode, String message) {
                if (!isAdded())
                    return;
                ToastUtil.showMessage(context, message);
                pullToRefreshView.onRefreshComplete();
                listView.resetLoadMore();
            }

            // Tied to isAdded, so a request still running when the fragment is detached is
            // reported as cancelled.
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    @Override
    public void onLoadMore() {
        loadData();
    }

    @Override
    public void onRefresh() {
        // items is not cleared here. The old rows stay visible until the page 1 response clears
        // them in onApiSuccess.
        pageIndex = 1;
        hasMore = true;
        loadData();
    }

    class WorkRoomWorkAdapter extends BaseAdapter {

        /**
         * Callers pass positions below getCount. An out-of-range index throws from items.get,
         * which getView's catch absorbs.
         */
        public PersonalWorksSummary getItemAt(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids change when the list is refreshed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	WorkRoomWorkViewHolder viewHolder;
        	
            // A new row is inflated only when there is none to reuse. Its child views are stored
            // in a holder set as the tag, so a reused row skips the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_workroom_work_hot_list, null);
                
                viewHolder = new WorkRoomWorkViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.type = (TextView) convertView.findViewById(R.id.type);
                viewHolder.number = (TextView) convertView.findViewById(R.id.number);
                viewHolder.downloadNumber = (TextView) convertView.findViewById(R.id.download_number);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.commend = (TextView) convertView.findViewById(R.id.commend);
                convertView.setTag(viewHolder);
            } else {
            	viewHolder = (WorkRoomWorkViewHolder) convertView.getTag();
            }

            // Any exception while binding is printed, and the row is returned with whatever was
            // set before the failure.
            try {
                final PersonalWorksSummary item = getItemAt(position);
                if (item != null) {
                	
                    // skins get a square cover, other resources a wide one
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.icon.getLayoutParams();
                    // The layout params are changed in place on every bind, so a reused row
                    // switches between 70 by 70 dp for skins and 110 by 65 dp for other types,
                    // converted to pixels by dip2px.
                    if (item.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
                        layoutParams.width = DensityUtil.dip2px(getActivity(), 70.0F);
                        layoutParams.height = DensityUtil.dip2px(getActivity(), 70.0F);
                    } else {
                        layoutParams.width = DensityUtil.dip2px(getActivity(), 110.0F);
                        layoutParams.height = DensityUtil.dip2px(getActivity(), 65.0F);
                    }
                    
                	if (!StringUtil.isBlank(item.coverImage))
                        ImageLoader.loadImage(context, item.coverImage, viewHolder.icon, true);
                	
                	// The rank is taken from the row position, so it is correct only while items
                	// keeps the order the server returned.
                	viewHolder.title.setText(item.title);
                    // The rank is 1-based, so position 0 shows "1".
                    viewHolder.number.setText((position + 1) + "");

                    // the top three ranks get their own badge
                    switch (position) {
                        // Positions 0 to 2 get their own badge. The default case sets the normal
                        // badge again so that a reused row does not keep a top-three badge.
                        case 0:
                            setItemBackground(viewHolder.number, getResources().getDrawable(R.drawable.workroom_round1));
                            break;
                        case 1:
                            setItemBackground(viewHolder.number,getResources().getDrawable(R.drawable.workroom_round2));
                            break;
                        case 2:
                            setItemBackground(viewHolder.number,getResources().getDrawable(R.drawable.workroom_round3));
                            break;
                        default:
                            setItemBackground(viewHolder.number,getResources().getDrawable(R.drawable.workroom_roundnormal));
                            break;
                    }

                    // The listener is set again on every bind so a reused row opens the item it
                    // currently shows. It captures the final item.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The detail screen is started from this fragment with the work's base
                            // type, its id and its resource id.
                            ResourceDetailActivity.startDetailFromFragment(WorkRoomWorkListFragment.this
                                    , item.baseTypeId
                                    , item.id
                                    , item.resourcesId);
                        }
                    });

                    // The text is cleared when the type is absent, so a reused row does not show
                    // the previous item's type.
                    if (item.mcType != null)
                    	viewHolder.type.setText(item.mcType.getTypeName());
                    else
                    	viewHolder.type.setText("");
                    
                    // Without download stats the text is set to empty, so a reused row does not
                    // show the previous item's count.
                    viewHolder.downloadNumber.setText(item.statDl != null ? GameUtils.formatDownloadCount(item.statDl.getTotalCount()) : "");
                    viewHolder.commend.setText(item.briefDesc);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
        
        /**
         * Holds the child views of one inflated row, so getView looks them up only once per row.
         */
        class WorkRoomWorkViewHolder {
            TextView title;
            TextView type;
            TextView number;
            TextView downloadNumber;
            ImageView icon;
            TextView commend;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The context must be set before initViews, because loadData's network check, the toasts
        // and image loading in getView all use it.
        context = getActivity();
        // initViews must run before setRefreshing because it assigns pullToRefreshView.
        initViews();
        pullToRefreshView.setRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain the connect_view panel with its reflash button and the list
        // view, because initViews looks them up by id.
        return inflater.inflate(R.layout.fragment_workroom_work_hotsort_list, null);
    }
}

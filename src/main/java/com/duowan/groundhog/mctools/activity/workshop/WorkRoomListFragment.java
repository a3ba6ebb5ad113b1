/*
 * Shows a paged list of workshop rooms of one room type, fetched through ApiClient, with
 * pull-to-refresh and load-more. A refresh resets pageIndex to 1 and hasMore to true, then
 * loadData requests the current page. A successful response advances pageIndex, and the first page
 * clears the shared items list before appending. The adapter draws rows straight from that same
 * items list, and tapping a row opens the workshop home page with that room's id. When offline, a
 * reconnect view is shown, and its button starts a fresh refresh.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.workshop.WorkRoomListResult;
import com.selbezo.model.entity.workshop.WorkRoomSimpleItems;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkRoomListFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {

    private PullToRefreshListView pullToRefreshView;
    private PullToRefreshListView.MyListView listView;
    private Context context;
    private WorkRoomListAdapter adapter;
    private View connectView;
    /**
     * Backing list shared with the adapter; only loadData and its callback change it, so each
     * change is followed by notifyDataSetChanged.
     */
    private List<WorkRoomSimpleItems> items = new ArrayList<WorkRoomSimpleItems>();

    /**
     * One-based number of the next page to request; it advances after every successful response
     * that carries a non-null item list.
     */
    private int pageIndex = 1;
    /**
     * Turns false after an empty page; loadData then sends no request until onRefresh or the
     * reconnect button sets it back.
     */
    private boolean hasMore = true;
    /**
     * Room type sent with every list request; nothing here changes it.
     */
    private int roomType = 1;

    private void initViews() {
    	connectView = getView().findViewById(R.id.connect_view);
    	connectView.findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clears the no-more flag first so the refresh started next is not stopped by
            	// loadData's first check.
            	hasMore = true;
                pullToRefreshView.setRefreshing();
            }
        });

        pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.list);
        pullToRefreshView.setOnRefreshListener(this);
        listView = pullToRefreshView.getrefreshableView();
        pullToRefreshView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);

        adapter = new WorkRoomListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose item is not a WorkRoomSimpleItems open nothing.
				Object item = listView.getItemAtPosition(position);
				if(item != null && item instanceof WorkRoomSimpleItems){
					startActivity(new Intent(context, WorkshopHomePageActivity.class).putExtra("workshopId", ((WorkRoomSimpleItems)item).id));
				}
			}
        	
        });
    }
    
    private void loadData() {
        
        // After an empty page, load-more only shows a toast and resets its indicator; no request
        // is made.
        if (!hasMore) {
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            return;
        }

        connectView.setVisibility(View.GONE);
        // Offline: the list is emptied, both loading indicators are stopped and the reconnect view
        // shown, so the user must retry once a connection is back.
        if (!NetToolUtil.isNetworkAvailable(context)) {
        	connectView.setVisibility(View.VISIBLE);
            items.clear();
            adapter.notifyDataSetChanged();
            listView.resetLoadMore();
            pullToRefreshView.onRefreshComplete();
            showConnectNetToast();
            return;
        }

        // Remembers which page this request is for, so the callback can compare it with pageIndex
        // when the response arrives.
        final int requestedPage = pageIndex;
        ApiClient.getInstance().getWorkRoomList(roomType, pageIndex, new ApiCallback2<WorkRoomListResult>() {
            @Override
            public void onApiSuccess(WorkRoomListResult result) {
                // Responses arriving after the fragment is detached are dropped; isCanceled
                // reports the same condition to the client.
                if (!isAdded())
                    return;
                // Skip responses for a page that is no longer the one expected next.
                if (requestedPage != pageIndex) {
                    // Example: if page 3 is in flight and a refresh resets pageIndex to 1, the
                    // page-3 response finds 3 != 1 and is discarded without touching items.
                    listView.resetLoadMore();
                    return;
                }
                listView.resetLoadMore();
                pullToRefreshView.onRefreshComplete();
                if (result != null && result.items != null) {
                    // Any non-empty page keeps paging on; an empty one makes the next load-more
                    // show the no-more toast instead of requesting.
                    hasMore = result.items.size() > 0 ? true : false;
                    // Advances even for an empty page, so pageIndex is 2 right after the first
                    // page whether or not it had rows.
                    pageIndex++;
                    // the first page replaces whatever was listed before
                    if (pageIndex == 2)
                        items.clear();
                    items.addAll(result.items);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onApiFailure(int errorCode, String message) {
                if (!isAdded())
                    return;
                // On failure pageIndex and hasMore stay as they were, so the next load-more asks
                // for the same page again.
                ToastUtil.showMessage(context, message);
                pullToRefreshView.onRefreshComplete();
                listView.resetLoadMore();
            }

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
        pageIndex = 1;
        hasMore = true;
        loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        initViews();
        // Starts the first load once the views exist.
        pullToRefreshView.setRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_workroom_list, null);
    }
    
    /**
     * Reads the fragment's items list directly, so it reflects changes only after
     * notifyDataSetChanged.
     */
    class WorkRoomListAdapter extends BaseAdapter {

        public WorkRoomSimpleItems getItemAt(int position) {
            // items is assigned once at declaration, so the null branch is not reached here.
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
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	WorkRoomListViewHolder viewHolder;
        	
            // A holder is made once per inflated row and kept as its tag, so recycled rows skip
            // the findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_workroom_main_hot_list, null);
                
                viewHolder = new WorkRoomListViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.number = (TextView) convertView.findViewById(R.id.number);
                viewHolder.fansNum = (TextView) convertView.findViewById(R.id.fans_num);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.hotNum = (TextView) convertView.findViewById(R.id.hot_num);
                viewHolder.brief = (TextView) convertView.findViewById(R.id.brief);
                convertView.setTag(viewHolder);
            } else {
            	viewHolder = (WorkRoomListViewHolder) convertView.getTag();
            }

            // Any exception while binding is printed and the row is returned as it stands, which
            // may still show a recycled row's values.
            try {
                final WorkRoomSimpleItems item = getItemAt(position);
                if (item != null) {
                    // A blank icon URL clears the image so a recycled row does not keep the
                    // previous room's icon.
                    if (!StringUtil.isBlank(item.iconUrl))
                        ImageLoader.loadImage(context, ImageLoader.getImageUrl(item.iconUrl), viewHolder.icon, true);
                    else
                        viewHolder.icon.setImageDrawable(null);
                    
                    viewHolder.title.setText(item.name);
                    viewHolder.fansNum.setText(item.memberCounts + "");
                    // The download count is formatted by GameUtils.formatLongCount using the
                    // pattern "%1$s".
                    viewHolder.hotNum.setText(GameUtils.formatLongCount(item.dlCounts, "%1$s"));
                    viewHolder.brief.setText(item.brief);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
        
        class WorkRoomListViewHolder {
            TextView title;
            TextView number;
            TextView fansNum;
            ImageView icon;
            TextView hotNum;
            TextView brief;
        }
    }
}

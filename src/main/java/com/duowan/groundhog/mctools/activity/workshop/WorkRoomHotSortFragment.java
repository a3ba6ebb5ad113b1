/*
 * Shows a ranked, paged list of workshops fetched from ApiClient.getWorkRoomHotSortList, with a
 * header whose rank button opens a dialog for choosing one of three sort orders. page, hasMore and
 * sortType are shared between the refresh paths and loadData: refreshes reset page to 1 and
 * hasMore to true, loadData requests the current page, and each successful response advances page
 * and appends its items, clearing the old ones when it answered page 1. onActivityCreated has to
 * run initViews before the first refresh, because loadData uses the views and adapter created
 * there. Tapping a row opens WorkshopHomePageActivity with that workshop's id.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.VersionChooseDialog;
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

/**
 * 工坊
 */
public class WorkRoomHotSortFragment extends BaseLoadingFragment implements
		VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnRefreshListener,
		PullToRefreshListView.LoadMoreListener {

	/**
	 * 版本列表弹出框
	 */
	private VersionChooseDialog versionDialog;

	/**
	 * 总下载，月下载，周下载
	 */
	private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();

	private PullToRefreshListView refreshListView;
	private PullToRefreshListView.MyListView listView;

	private WorkRoomAdapter adapter;
	private List<WorkRoomSimpleItems> items = new ArrayList<WorkRoomSimpleItems>();
	/**
	 * Turns false when a page comes back empty; from then loadData only toasts and resets
	 * load-more until a refresh sets it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * Next page to request; a request made with 1 replaces the list instead of appending to it.
	 */
	private int page = 1;
	private Context context;
	/**
	 * Sort order sent to the API, 1 to 3, taken from the dialog index in onVersionSelected; 1
	 * matches the first dialog item, which starts checked.
	 */
	private int sortType = 1;

	private Button rankButton;
	private View connectView;

	private void initViews() {
		final WorkRoomHotSortFragment fragmentRef = this;

		connectView = getView().findViewById(R.id.connect_view);
		connectView.findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets paging before starting a refresh through the pull-to-refresh view, so the
				// retry loads from the first page.
				fragmentRef.hasMore = true;
				fragmentRef.page = 1;
				fragmentRef.refreshListView.setRefreshing();
			}
		});

		refreshListView = (PullToRefreshListView) getView()
				.findViewById(R.id.list);
		refreshListView.setOnRefreshListener(this);
		// The inner list takes the load-more listener and the header, while the wrapper takes the
		// refresh listener.
		listView = refreshListView.getrefreshableView();
		refreshListView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		// The header is added before setAdapter, which older ListView versions require.
		this.addHeaderView();

		adapter = new WorkRoomAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the list's own lookup because positions include the header row; the header
				// does not yield a WorkRoomSimpleItems, so the instanceof check ignores taps on
				// it.
				Object obj = fragmentRef.listView.getItemAtPosition(position);
				if (obj != null && obj instanceof WorkRoomSimpleItems) {
					fragmentRef.startActivity(new Intent(fragmentRef.context, WorkshopHomePageActivity.class)
							.putExtra("workshopId", ((WorkRoomSimpleItems) obj).id));
				}
			}
		});

	}

	private void setViewBackground(TextView view, Drawable background) {
		view.setBackground(background);
	}

	private void showVersionDialog(final ArrayList<VersionItem> items, int dialogType) {
		final WorkRoomHotSortFragment fragmentRef = this;
		versionDialog = new VersionChooseDialog(fragmentRef.context, R.style.version_dialog, items, dialogType);
		versionDialog.setOnVersionSelectedListener(fragmentRef);
		versionDialog.show();
	}

	private void loadData() {
		// Once a page has come back empty, a load-more only stops its indicator instead of sending
		// another request.
		if (!hasMore) {
			showToast(R.string.no_more_data);
			listView.resetLoadMore();
			return;
		}
		final WorkRoomHotSortFragment fragmentRef = this;
		connectView.setVisibility(View.GONE);
		// Offline, the retry view is shown, the list is emptied and the refresh indicator stopped,
		// so the user sees the retry view instead of stale rows.
		if (!NetToolUtil.isNetworkAvailable(context)) {
			connectView.setVisibility(View.VISIBLE);
			items.clear();
			adapter.notifyDataSetChanged();
			refreshListView.onRefreshComplete();
			showConnectNetToast();
		} else {
			ApiClient.getInstance().getWorkRoomHotSortList(sortType, page, new ApiCallback2<WorkRoomListResult>() {
				@Override
				public void onFailure(int code, String message) {
					// Callbacks can arrive after the fragment is detached; then they touch no
					// views.
					if (!fragmentRef.isAdded()) {
						return;
					}
					ToastUtil.show(fragmentRef.context, message);
					fragmentRef.refreshListView.onRefreshComplete();
					fragmentRef.listView.resetLoadMore();
				}

				@Override
				public void onSuccess(WorkRoomListResult result) {
					if (!fragmentRef.isAdded()) {
						return;
					}
					fragmentRef.listView.resetLoadMore();
					fragmentRef.refreshListView.onRefreshComplete();
					// A null result or item list leaves page and items as they were, so the same
					// page is asked for again next time.
					if (result != null && result.items != null) {
						// The rank header area becomes visible only after the first successful
						// response.
						View v = fragmentRef.getView().findViewById(R.id.rank_layout);
						v.setVisibility(View.VISIBLE);
						// Example: a refresh requests page 1, success moves page to 2 and the old
						// items are cleared and replaced; the next load-more requests page 2,
						// moves page to 3 and appends. An empty page sets hasMore to false.
						fragmentRef.hasMore = result.items.size() > 0;
						page++;
						if (page == 2) {
							fragmentRef.items.clear();
						}
						fragmentRef.items.addAll(result.items);
						fragmentRef.adapter.notifyDataSetChanged();
					}
				}

				@Override
				public boolean isCanceled() {
					// Lets the client drop the callback once the fragment is no longer added.
					return !fragmentRef.isAdded();
				}
			});
		}
	}

	private void addHeaderView() {
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_workroom_header_view,null);
		// Only the rank button in this header is used; the dialog is opened with type 2.
		header.findViewById(R.id.version_layout).setVisibility(View.GONE);
		rankButton = (Button) header.findViewById(R.id.check_rank);
		final WorkRoomHotSortFragment fragmentRef = this;
		rankButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentRef.showVersionDialog(versionItems, 2);
			}
		});
		initVersionItems();
		listView.addHeaderView(header);
	}

	private void initVersionItems() {
		// Builds three sort choices with the first checked; their order is what onVersionSelected
		// maps to sortType 1, 2 and 3.
		versionItems.clear();
		VersionItem total = new VersionItem("总下载", true);
		VersionItem month = new VersionItem("月下载", false);
		VersionItem week = new VersionItem("周下载", false);
		versionItems.add(total);
		versionItems.add(month);
		versionItems.add(week);
	}

	@Override
	public void onVersionSelected(int dialogType, int itemIndex, final String itemValue) {
		int size = versionItems.size();
		// Single choice: every item is unchecked, then only the chosen index is checked again.
		for (int i = 0; i < size; i++) {
			VersionItem item = versionItems.get(i);
			item.checked = false;
		}
		versionItems.get(itemIndex).checked = true;
		// Index 0, 1 and 2 give sortType 1, 2 and 3; any other index keeps the current sortType.
		switch (itemIndex) {
			case 0:
				sortType = 1;
				break;
			case 1:
				sortType = 2;
				break;
			case 2:
				sortType = 3;
				break;
			default:
				break;
		}
		// A new sort order starts again from page 1 with paging re-enabled.
		hasMore = true;
		page = 1;
		refreshListView.setRefreshing();
		versionDialog.dismiss();
	}

	@Override
	public void onLoadMore() {
		loadData();
	}

	@Override
	public void onRefresh() {
		// Resetting here means a pull always reloads page 1, even after hasMore had turned false.
		page = 1;
		hasMore = true;
		loadData();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		initViews();
		refreshListView.setRefreshing();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_workroom_hotsort_list, null);
	}

	class WorkRoomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the fragment's items directly, so changes only show after
			// notifyDataSetChanged.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		public WorkRoomSimpleItems getItemAt(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.item_workroom_hotsort_list, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.numberView = (TextView) convertView.findViewById(R.id.number);
				holder.fansNumView = (TextView) convertView.findViewById(R.id.fans_num);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.hotNumView = (TextView) convertView.findViewById(R.id.hot_num);
				holder.briefView = (TextView) convertView.findViewById(R.id.brief);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// Any exception while binding is printed, and the row is returned only partly filled.
			try {
				WorkRoomSimpleItems item = getItemAt(position);
				if (item != null) {
					if (!StringUtil.isBlank(item.iconUrl)) {
						String fullUrl = ImageLoader.getFullUrl(item.iconUrl);
						ImageLoader.displayImage(context, fullUrl, holder.iconView, true);
					}
					holder.titleView.setText(item.name);
					holder.fansNumView.setText(item.memberCounts + "");
					holder.hotNumView.setText(GameUtils.formatLongCount(item.dlCounts, "%1$s"));
					// Rank shown is adapter position plus one; adapter positions leave out the
					// header, so position 0 shows 1 with the first-place background.
					holder.numberView.setText((position + 1) + "");
					holder.briefView.setText(item.brief);
					// The top three ranks get their own backgrounds; the default branch resets
					// recycled rows that once held a top rank.
					switch (position) {
						case 0:
							setViewBackground(holder.numberView, getResources().getDrawable(
									R.drawable.workroom_round1));
							break;
						case 1:
							setViewBackground(holder.numberView, getResources().getDrawable(
									R.drawable.workroom_round2));
							break;
						case 2:
							setViewBackground(holder.numberView, getResources().getDrawable(
									R.drawable.workroom_round3));
							break;
						default:
							setViewBackground(holder.numberView, getResources().getDrawable(R.drawable.workroom_roundnormal));
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView fansNumView;
			TextView hotNumView;
			TextView numberView;
			TextView briefView;
			ImageView iconView;
		}
	}

}

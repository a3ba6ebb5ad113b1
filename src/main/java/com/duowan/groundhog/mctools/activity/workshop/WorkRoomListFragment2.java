/*
 * Shows a paged, pull-to-refresh list of workshop works that the user can filter by resource type.
 * A refresh sets pageIndex back to 1 and hasMore to true, then loadWorks requests that page for
 * the current type. On success the page counter moves forward: the first page replaces the rows in
 * `works` and later pages are appended. Picking an entry in the type dialog maps its index to a
 * type code, resets paging and starts a new refresh. The inner adapter draws `works`, the list
 * every path shares, and opens the detail screen when a row is tapped.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView.MyListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.entity.workshop.WorkRoomWorkListResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 工坊详细的列表界面
 */
public class WorkRoomListFragment2 extends BaseLoadingFragment implements VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {
	/**
	 * Set in onActivityCreated before initViews runs, because network checks, toasts, dialogs and
	 * image loading all use it.
	 */
	private Context context;

	private PullToRefreshListView refreshListView;
	private MyListView listView;
	private WorkRoomWorkAdapter adapter;
	/**
	 * Offline placeholder that loadWorks shows when there is no network; its reload button starts
	 * a refresh again.
	 */
	private View connect;

	private List<PersonalWorksSummary> works = new ArrayList<PersonalWorksSummary>();
	/**
	 * Next page to request, starting at 1; onSuccess increments it after every non-null result, so
	 * it is 2 once the first page has arrived.
	 */
	private int pageIndex = 1;
	/**
	 * Set to false when a page comes back empty; while false, loadWorks only shows a toast and
	 * sends no request.
	 */
	private boolean hasMore = true;
	/**
	 * Backs the type dialog; the position of each entry is the versionIndex that onVersionSelected
	 * turns into a type code.
	 */
	private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
	private VersionChooseDialog versionDialog;
	private Button typeButton;

	/** 资源类型编码，-1 表示全部 */
	private int type = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_workroom_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		initViews();
		// Starts the first load through the pull-to-refresh widget, which has this fragment
		// registered as its refresh listener.
		refreshListView.setRefreshing();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		connect = getView().findViewById(R.id.connect_view);
		connect.findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets hasMore so that a retry after the last page is not stopped by the guard
				// in loadWorks.
				hasMore = true;
				refreshListView.setRefreshing();
			}
		});
		refreshListView = (PullToRefreshListView) getView().findViewById(R.id.list);
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getrefreshableView();
		refreshListView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		// Runs before setAdapter below, because older ListView versions reject addHeaderView once
		// an adapter is set.
		initHeaderView();
		adapter = new WorkRoomWorkAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	private void showVersionDialog(ArrayList<VersionItem> items, int type) {
		versionDialog = new VersionChooseDialog(context, R.style.version_dialog, items, type);
		versionDialog.setOnVersionSelectedListener(this);
		versionDialog.show();
	}

	/** 初始化ListView的头部 */
	private void initHeaderView() {
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_workroom_header_view, null);
		// Hides the version row, so the header offers only the type button.
		headView.findViewById(R.id.version_layout).setVisibility(View.GONE);
		typeButton = (Button) headView.findViewById(R.id.type_rank);
		typeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the shared versionItems, so the dialog shows the check mark set by the
				// last onVersionSelected.
				showVersionDialog(versionItems, 7);
			}
		});
		initVersionItems();
		listView.addHeaderView(headView);
	}
	/** 初始化版本数据 */
	private void initVersionItems() {
		versionItems.clear();
		// The order must match the switch in onVersionSelected (0 all, 1 map, 2 skin, 3 Mod, 4
		// texture); "全部" starts checked to match type = -1.
		VersionItem version0 = new VersionItem("全部", true);
		VersionItem version1 = new VersionItem("地图", false);
		VersionItem version2 = new VersionItem("皮肤", false);
		VersionItem version3 = new VersionItem("Mod", false);
		VersionItem version4 = new VersionItem("材质", false);
		versionItems.add(version0);
		versionItems.add(version1);
		versionItems.add(version2);
		versionItems.add(version3);
		versionItems.add(version4);
	}

	/**
	 * 加载数据
	 */
	private void loadWorks() {
		if(!hasMore) {
			showToast(R.string.no_more_data);
			// Ends the load-more footer state even though no request is sent.
			listView.resetLoadMore();
			return;
		}
		connect.setVisibility(View.GONE);
		if(!NetToolUtil.isNetworkAvailable(context)) {
			connect.setVisibility(View.VISIBLE);
			// When offline, clears the rows instead of leaving stale ones and shows the connect
			// view.
			works.clear();
			adapter.notifyDataSetChanged();
			refreshListView.onRefreshComplete();
			showConnectNetToast();
			return;
		}
		ApiClient.getInstance().getWorkRoomWorkList(pageIndex, type, new ApiCallback2<WorkRoomWorkListResult>() {
			@Override
			public void onFailure(int reason, String failInfo) {
				// The response can arrive after the fragment is detached; returning early avoids
				// touching views or a null context.
				if (!isAdded()) {
					return;
				}
				ToastUtil.show(context, failInfo);
				refreshListView.onRefreshComplete();
				listView.resetLoadMore();
			}
			@Override
			public void onSuccess(WorkRoomWorkListResult t) {
				if (!isAdded()) {
					return;
				}
				listView.resetLoadMore();
				refreshListView.onRefreshComplete();
				// A null result stops the indicators but leaves pageIndex and hasMore as they
				// were, so the next load asks for the same page again.
				if (t == null || t.items == null) {
					return;
				}
				getView().findViewById(R.id.type_layout).setVisibility(View.VISIBLE);
				// Only an empty page stops further loading; a short, non-empty page still allows
				// one more request.
				hasMore = t.items.size() > 0;
				pageIndex += 1;
				// Example: a refresh sets pageIndex to 1 and success raises it to 2, so the old
				// rows are cleared before page 1 is added; the page 2 response raises it to 3 and
				// appends.
				if (pageIndex == 2) {
					works.clear();
				}
				works.addAll(t.items);
				adapter.notifyDataSetChanged();
			}
			@Override
			public boolean isRequestCancelled() {
				return !isAdded();
			}
		}); 
	}
	@Override
	public void onVersionSelected(int categoryIndex, int versionIndex,
			String versionName) {
		for(VersionItem item : versionItems) {
			item.checked = false;
		}
		// versionIndex has to fall within the five items; List.get throws for any other value.
		versionItems.get(versionIndex).checked = true;
		String name = "类型";
		switch(versionIndex) {
		case 0:
			type = -1;
			name = "全部";
			break;
		case 1:
			type = McResourceBaseTypeEnums.Map.getCode();
			name = "地图";
			break;
		case 2:
			type = McResourceBaseTypeEnums.Skin.getCode();
			name = "皮肤";
			break;
		case 3:
			type = McResourceBaseTypeEnums.Script.getCode();
			name = "Mod";
			break;
		case 4:
			type = McResourceBaseTypeEnums.Texture.getCode();
			name = "材质";
			break;
		}
		typeButton.setText(name);
		// Resets paging so the refresh fetches page 1 for the new type.
		hasMore = true;
		pageIndex = 1;
		refreshListView.setRefreshing();
		versionDialog.dismiss();
	}

	@Override
	public void onLoadMore() {
		// Leaves pageIndex alone because onSuccess has already moved it to the next page.
		loadWorks();
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		hasMore = true;
		loadWorks();
	}

	class WorkRoomWorkAdapter extends BaseAdapter {

		public PersonalWorksSummary getWork(int position) {
			return works == null ? null : works.get(position);
		}
		@Override
		public int getCount() {
			return works == null ? 0 : works.size();
		}

		@Override
		public Object getItem(int position) {
			return getWork(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			WorkViewHolder holder;
			// Inflates and builds a holder only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_workroom_work_newest_list, null);
				holder = new WorkViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.typeView = (TextView) convertView.findViewById(R.id.type);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.downloadView = (TextView) convertView.findViewById(R.id.download_number);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.commendView = (TextView) convertView.findViewById(R.id.commend);
				convertView.setTag(holder);
			} else {
				holder = (WorkViewHolder) convertView.getTag();
			}
			try {
				final PersonalWorksSummary work = getWork(position);
				if (work == null) {
					return convertView;
				}
				// 获取图片的尺寸，重设一下
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
				// 皮肤和其他类型的尺寸要区分开来
				if (work.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
					params.width = DensityUtil.dipToPx(getActivity(), 70);
					params.height = DensityUtil.dipToPx(getActivity(), 70);
				} else {
					params.width = DensityUtil.dipToPx(getActivity(), 110);
					params.height = DensityUtil.dipToPx(getActivity(), 65);
				}
				holder.iconView.setLayoutParams(params);
				if (!StringUtil.isBlank(work.coverImage)) {
					ImageLoader.loadImage(context, work.coverImage, holder.iconView, true);
				}
				holder.titleView.setText(work.title);
				holder.timeView.setText(DateUtil.monthDay.format(work.publishTime));
				
				// Sets the listener again on each bind so that a recycled row opens the work it
				// currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ResourceDetailActivity.startDetailFromFragment(WorkRoomListFragment2.this, work.baseTypeId, work.id, work.resourcesId);
					}
				});

				// 类型
				if (work.mcType != null) {
					holder.typeView.setText(work.mcType.getTypeName());
				} else {
					// Clears the text when mcType is null so a recycled row does not keep the
					// previous type.
					holder.typeView.setText("");
				}
				
				// 下载次数
				holder.downloadView.setText(work.statDl != null ? GameUtils.formatDownloadCount(work.statDl.getTotalCount()) : "");
				// Any exception while binding is caught below and logged, and the row comes back
				// partly filled.
				holder.commendView.setText(work.briefDesc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class WorkViewHolder {
			TextView titleView;
			TextView typeView;
			TextView timeView;
			TextView downloadView;
			ImageView iconView;
			TextView commendView;
		}
	}
}

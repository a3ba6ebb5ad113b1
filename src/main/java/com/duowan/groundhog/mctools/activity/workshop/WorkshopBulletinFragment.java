/*
 * Shows a paged list of bulletins for one workshop and can put a delete button on each row.
 * loadBulletins asks for page pageIndex with 20 items per page and uses the fragment as its API
 * callback. onSuccess replaces the list on page 1 and appends on later pages, while onFailure
 * undoes the page increment made by onLoadMore. workshopId and canDelete are kept across
 * recreation through the saved-instance Bundle. Tapping a row, its text or its read-more link
 * opens a dialog with the full bulletin, and deleting asks for confirmation before removing the
 * item locally.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.ConnectLoadingFragment;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.app.widget.ReadMoreTextView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.workshop.WorkshopBulletin;
import com.selbezo.model.entity.workshop.WorkshopBulletinResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkshopBulletinFragment extends ConnectLoadingFragment  implements LoadMoreListview.OnLoadMoreListener,ApiCallback2<WorkshopBulletinResult>{
	private Activity activity;
	private LoadMoreListview listView;
	private BulletinAdapter adapter;
	/**
	 * Starts false and is set only by onSuccess, so a load-more before the first response reports
	 * that there is nothing more.
	 */
	private boolean hasMore;
	/**
	 * Page number starting at 1; onLoadMore increments it before the request and onFailure
	 * decrements it again.
	 */
	private int pageIndex = 1;
	private List<WorkshopBulletin> bulletins = new ArrayList<WorkshopBulletin>();
	/**
	 * Comes from the constructor or the restored Bundle; the no-argument constructor leaves it at
	 * 0 until state is restored.
	 */
	private long workshopId;
	/**
	 * Controls whether the delete icon is visible; changed through setCanDelete or restored from
	 * saved state.
	 */
	private boolean canDelete;

	/**
	 * Android uses a public no-argument constructor when it recreates a fragment, which is why
	 * state is restored from the Bundle.
	 */
	public WorkshopBulletinFragment() {
		super();
	}

	public WorkshopBulletinFragment(long workshopId) {
		super();
		this.workshopId = workshopId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_workshop_bulletin, container,
				false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			this.workshopId = savedInstanceState.getLong("workshopId");
			this.canDelete = savedInstanceState.getBoolean("canDelete", false);
		}

		activity = getActivity();
		listView = (LoadMoreListview) getView().findViewById(R.id.list);

		View topbar = new View(activity);
		topbar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// Added before setAdapter, because older ListView versions reject headers once an adapter
		// is set.
		listView.addHeaderView(topbar);
		listView.setOnLoadMoreListener(this);
		adapter = new BulletinAdapter();
		listView.setAdapter(adapter);
		// 连接中, 读取中不要背景
		getView().findViewById(R.id.loading).setBackgroundColor(0);
		getView().findViewById(R.id.connect).setBackgroundColor(0);
		setConnectClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button checks the network again and stays on the connect view while
				// offline.
				if (!NetToolUtil.isNetworkAvailable(activity)) {
					showDefaultConnect();
					return;
				}
				hideConnect();
				showLoading();
				loadBulletins();
			}
		});
		if(NetToolUtil.isNetworkAvailable(activity)){
			showLoading();
			loadBulletins();
		}else{
			showDefaultConnect();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onActivityCreated reads back.
		outState.putLong("workshopId", workshopId);
		outState.putBoolean("canDelete", canDelete);
	};

	@Override
	public void onLoadMore() {
		if (!NetToolUtil.isNetworkAvailable(activity)) {
			listView.finishLoading();
			ToastUtil.showRes(activity.getApplicationContext(), R.string.connect_net);
			return;
		}
		if (hasMore) {
			// Increments before the request; if it fails, onFailure steps back so the next
			// load-more asks for the same page. Example: page 2 fails, pageIndex returns to 1, and
			// the next load-more asks for 2 again.
			pageIndex++;
			loadBulletins();
		} else {
			listView.finishLoading();
			ToastUtil.show(activity, "没有更多了");
		}
	}
	public void refreshBulletins() {
		// Does nothing while offline; hasMore is not reset here but is set again by onSuccess.
		if (NetToolUtil.isNetworkAvailable(activity)) {
			pageIndex = 1;
			loadBulletins();
		}
	}
	public void loadBulletins() {
		// The page size is fixed at 20, and responses come back to this fragment's onSuccess and
		// onFailure.
		ApiClient.getInstance().getWorkshopBulletins(workshopId, pageIndex, 20, this);
	}

	private class BulletinViewHolder {
		private TextView titleView;
		private TextView timeView;
		private ReadMoreTextView contentView;
		private ImageView deleteView;
	}

	private class BulletinAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bulletins.size();
		}

		@Override
		public Object getItem(int position) {
			return bulletins.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BulletinViewHolder vh;
			try {
				// Checks the tag type so that a recycled view without a holder, such as the
				// fallback view below, gets inflated afresh.
				if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof BulletinViewHolder) {
					vh = (BulletinViewHolder) convertView.getTag();
				} else {
					convertView = LayoutInflater.from(activity).inflate(R.layout.workshop_bulletin_list_item, null);
					vh = new BulletinViewHolder();
					vh.deleteView = (ImageView) convertView.findViewById(R.id.delete); 
					vh.titleView = (TextView) convertView.findViewById(R.id.title);
					vh.timeView = (TextView) convertView.findViewById(R.id.time);
					vh.contentView = (ReadMoreTextView) convertView.findViewById(R.id.content);
					convertView.setTag(vh);
				}
				final WorkshopBulletin bulletin = (WorkshopBulletin) this.getItem(position);
				// 删除
				if (bulletin != null) {
					// Visibility is set on every bind, which is why setCanDelete calls
					// notifyDataSetChanged.
					vh.deleteView.setVisibility(canDelete ? View.VISIBLE : View.GONE);
					vh.titleView.setText(bulletin.title);
					// topest == 1 shows the pin icon on the left, and 0 removes it so recycled
					// rows lose it.
					vh.titleView.setCompoundDrawablesWithIntrinsicBounds(bulletin.topest == 1 ? R.drawable.zhiding : 0, 0, 0, 0);
					vh.timeView.setText(DateUtil.formatWithFormat(bulletin.createTime, DateUtil.dashDateTime));
					vh.contentView.setText(bulletin.content);
					vh.contentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDescriptionDialog(bulletin);
						}
					});
					vh.contentView.setOnReadMoreClickListener(new ReadMoreTextView.OnReadMoreClickListener() {
						@Override
						public void onReadMoreClick(View v) {
							showDescriptionDialog(bulletin);
						}
					});
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDescriptionDialog(bulletin);
						}
					});
					vh.deleteView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDelete(bulletin);
						}
					});
				}
			} catch (Throwable e) {
				try {
					// Logs any binding failure; if no view exists yet, a bare view is created so
					// getView does not return null.
					Log.e("READW", "公告列表行异常: " + e, e);
				} catch (Throwable e2) {
				}
				if (convertView == null) {
					try {
						convertView = new TextView(activity);
					} catch (Throwable e2) {
						convertView = new View(activity);
					}
				}
			}
			return convertView;
		}
	}

	@Override
	public boolean isRequestCancelled() {
		return !isAdded();
	}

	@Override
	public void onSuccess(WorkshopBulletinResult t) {
		if (!isAdded()) {
			return;
		}
		// Clears only on page 1, so a refresh replaces the rows and load-more appends to them.
		if (pageIndex == 1) {
			bulletins.clear();
		}
		// Any non-empty page keeps hasMore true. Example: with 45 bulletins, pages 1 to 3 return
		// 20, 20 and 5 items, and only the empty page 4 sets it to false.
		if (t != null && t.items != null && t.items.size() > 0) {
			bulletins.addAll(t.items);
			hasMore = true;
		} else {
			hasMore = false;
		}
		listView.finishLoading();
		adapter.notifyDataSetChanged();
		hideLoading();
	}

	@Override
	public void onFailure(int reason, String failInfo) {
		if (!isAdded()) {
			return;
		}
		// Undoes the increment from onLoadMore; page 1 is never decremented.
		if (pageIndex > 1) {
			pageIndex--;
		}
		listView.finishLoading();
		hideLoading();
		ToastUtil.show(activity, failInfo);
	}
	public void showDescriptionDialog(WorkshopBulletin bulletin) {
		if (bulletin == null) {
			return;
		}
		LayoutInflater lif = LayoutInflater.from(activity);
		View dialogView = lif.inflate(R.layout.dialog_workshop_description,null);
		TextView titleView = (TextView) dialogView.findViewById(R.id.title);
		TextView messageView = (TextView) dialogView.findViewById(R.id.message);
		titleView.setText(bulletin.title);
		messageView.setText(bulletin.content);
		final Dialog d = new Dialog(activity, R.style.loading_dialog);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setCanceledOnTouchOutside(true);
		// The dialog is shown before setContentView so that its window attributes can be read and
		// the width set.
		d.show();
		WindowManager.LayoutParams params = d.getWindow().getAttributes();
		// The dialog takes 85% of the screen width; for example, a 1080 px screen gives 918 px.
		int w = (int) (DensityUtil.getScreenWidth(activity) * 0.85f);
		params.width = w;
		d.setContentView(dialogView, params);
		dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
	}
	public void confirmDelete(final WorkshopBulletin bulletin) {
		if (bulletin == null) {
			return;
		}
		DialogHelper.showSimpleConfirmDialog(activity, "删除本条公告?", new Callback() {
			@Override
			public void invoke(Object... objs) {
				// Goes ahead only when the first callback argument equals the Integer 1.
				if (objs != null && objs[0].equals(1)) {
					ApiClient.getInstance().deleteWorkshopBulletin(workshopId, bulletin.id, new ApiCallback2<ApiResponse>() {
						@Override
						public boolean isRequestCancelled() {
							return !isAdded();
						}
						@Override
						public void onSuccess(ApiResponse t) {
							if (!isAdded()) {
								return;
							}
							// When the response is not a success, shows its message if there is
							// one; otherwise the delete ends silently.
							if (t == null || !t.isSuccess()) {
								if (t == null || StringUtil.isBlank(t.getMsg())) {
									return;
								}
								ToastUtil.show(activity, t.getMsg());
								return;
							}
							// Removes the item by equals from the local list without reloading the
							// page.
							if (bulletins.contains(bulletin)) {
								bulletins.remove(bulletin);
							}
							adapter.notifyDataSetChanged();
							// Tells the host page to lower its bulletin count when it is a
							// WorkshopHomePageActivity.
							if (activity != null && activity instanceof WorkshopHomePageActivity) {
								((WorkshopHomePageActivity) activity).decrementNoticeCount(workshopId);
							}
						}
						@Override
						public void onFailure(int reason, String failInfo) {
							// Shows the failure text only when it is not blank.
							if (StringUtil.isBlank(failInfo)) {
								return;
							}
							ToastUtil.show(activity, failInfo);
						}  
					});
				}
			}
		});
	}
	/** 设置是否可删除公告 */
	public void setCanDelete(boolean can) {
		// Rebinds the rows only when the flag actually changes.
		if (can != this.canDelete) {
			this.canDelete = can;
			adapter.notifyDataSetChanged();
		}
	}
	public ListView getListView() {
		return listView;
	}
}

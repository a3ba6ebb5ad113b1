/*
 * Shows a paged, pull-to-refresh expandable list of addon resources grouped by timestamp, with
 * three header slots above it for an advert banner (auto-scrolling pager plus a grid of text
 * adverts), a recommended-items list and a further bottom header. The tab title, given to the
 * constructor or restored from saved state, goes through parseTabTitle and decides which API
 * endpoint and which advert positions are used. refreshList is the common entry for loading; the
 * fragment is its own ApiCallback2, so onSuccess and onFailure advance pageNumber, set hasMore,
 * merge a group split across pages and insert a fetched advert into the first group. A download
 * broadcast receiver feeds downloadHandler, which records names in downloadNames, a map shared
 * with both row adapters, while loadAsync gathers local data for the apply dialog off the UI
 * thread.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.adapter.MapResourceAdapter;
import com.duowan.groundhog.mctools.activity.addon.adapter.ResourceItemView;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.selbezo.util.DensityUtil;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.task.ResourceDownloadTask;
import com.selbezo.util.DisplayUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.GrapeListview;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Passing this to the resource API makes onSuccess, onFailure and isCanceled below the reply
 * handlers for the main list; isCanceled drops replies once the fragment is no longer added.
 */
public class AddonResourceFragment  extends MyWalletBuyableFragment implements ResourceCallback,PullToRefreshBase.OnLoadMoreListener, PullToRefreshBase.OnRefreshListener,ApiCallback2<MapReflashResourceRespones>{
	
	private AddonManagerActivity hostActivity;
	private PullToRefreshExpandableListView pullRefreshList;
	private PullToRefreshExpandableListView.MyExpandableListView expandableList;
	private List<MapReflashResource> dataList =  new ArrayList<MapReflashResource>();
	private MapResourceAdapter listAdapter;
	private TextView connectDescView;
	private LinearLayout connectLayout;
	
	/**
	 * hasMore false makes refreshList stop requesting; it is set true by onRefresh and the retry
	 * button and by any non-empty page.
	 */
	private boolean hasMore = true;
	/**
	 * Next page to request, starting at 1; only onSuccess increments it, and onRefresh and the
	 * retry button reset it.
	 */
	private int pageNumber = 1;
	
	private McResourcesDao resourceStore;
	private List<McResources> resources;
	private List<TBReview> reviews;
	
	private List<WorldItem> worldItems;
	
	/**
	 * Maps a resource id to a title or description; filled from the local store and from download
	 * broadcasts, and read by the list adapter and every recommended row.
	 */
	private Map<Long, String> downloadNames = new HashMap<Long, String>();
	
	private AddonApplyDialog itemCallback;
	private ResourceDownloadBrocast downloadReceiver;
	private McResourcesDao mapStore;
	private ReviewDao reviewStore;
	private ActivityCallback touchListener;
	private AddonManager addonManager;
	private AutoScrollViewPager bannerPager;
	private LinearLayout adDotLayout;
	private BannerPagerAdapter bannerAdapter;
	private GridView bannerGrid;
	private AdGridAdapter gridAdapter;
	
	/**
	 * Default advert positions; parseTabTitle overrides them for two tabs, and a value of zero or
	 * less skips that load entirely.
	 */
	private int topBannerPositionId=51;
	private int gridBannerPositionId=50;
	private int adSlotId=148;
	private View bannerView;
	private String searchKeyword=null;
	private String  tabTitle; 
	/**
	 * True for the two named tabs, which makes loadRecommendCategories return without a request.
	 */
	private boolean tabFixed;
 	
	/**
	 * Android recreates fragments through the no-argument constructor; in that case the tab title
	 * is restored in onActivityCreated.
	 */
	public AddonResourceFragment(){
		super();
	}
	
	public AddonResourceFragment(String tabTitle,ActivityCallback listener){
		super();
		this.tabTitle = tabTitle;
		this.touchListener = listener;
		
		// Runs before any load so the advert positions and tabFixed already match the tab.
		parseTabTitle();
	}
	
	/**
	 * msg.arg1 is the download result: -1 shows a failure toast, 0 does nothing, 1 records a
	 * success and any other code is turned into text by DownloadResultType.getName. For a success,
	 * msg.obj holds fields split on ";", so "42;Foo" puts 42 -> "Foo" into downloadNames.
	 */
	Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case -1:
				ToastUtil.showResToast(hostActivity.getApplicationContext(), R.string.toast_download_faild);
				break;
			case 0:
				break;
			case 1:
				String strDes = msg.obj != null ? msg.obj.toString() : "";
				String[] values = strDes.split(";");
				Long mapId = null;
				String des = null;
				if (values != null && values.length > 0) {
					// null is passed as the fallback, and a null mapId skips the put below, so
					// only the toast is shown.
					mapId = StringUtil.parseLongOrDefault(values[0], null);
					if (values.length > 1) {
						des = values[1];
					}
					if (values.length > 2) {
						String mapName = values[2];
					}
				}
				if (mapId != null) {
					downloadNames.put(mapId, des);
				}
				ToastUtil.showResToast(hostActivity.getApplicationContext(), R.string.toast_download_success);
				break;
			default:
				String error = ResourceDownloadTask.DownloadResultType.getName(msg.arg1);
				if (!StringUtil.isBlank(error)) {
					ToastUtil.showTextToast(hostActivity.getApplicationContext(), error);
				}
				break;
			}
			// Both adapters are notified after every branch so rows re-read downloadNames.
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			if(recommendAdapter!=null){
				recommendAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.resources_group_list_fragment,null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterDownloadReceiver nulls the field, so calling it here after onPause already ran
		// does nothing.
		unregisterDownloadReceiver();
	}
 
 
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		try {
			// Exit statistics are sent only for two tabs; any exception is printed and ignored so
			// view teardown continues.
			if (tabTitle == null || getActivity() == null) {
				return;
			}
			if (tabTitle.equals("精品")) {
				// pageNumber always points one past the last loaded page, so the value
				// minus one reports pages loaded. For example, after pages 1 and 2 it is 3 and reports 2.
				StatisticsUtil.onEventValue(getActivity(), "res_addon_end_page", "res_addon_boutique", String.valueOf(pageNumber - 1));
			} else if (tabTitle.equals("推荐")) {
				StatisticsUtil.onEventValue(getActivity(), "res_addon_end_page", "res_addon_recommend", String.valueOf(pageNumber - 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The receiver registered by loadLocalResources on resume is removed here, pairing one
		// registration with each resume.
		unregisterDownloadReceiver();
		try {
			bannerPager.stopAutoScroll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only a visible, attached fragment reloads local data, so tabs that are not shown skip
		// the database reads.
		if (getUserVisibleHint() && isAdded()) {
			loadLocalResources();
			loadAsync();
		}
		
		try {
			bannerPager.startAutoScroll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the same key that onActivityCreated reads back.
		outState.putString("mTabTitle", tabTitle);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The visibility event is logged only for the "推荐" tab.
		if(isVisibleToUser && this.tabTitle!=null && this.tabTitle.equals("推荐")){
			StatisticsUtil.onEventMap(getActivity(), "res_addon_recommend", null);
		}
	}
	
	/**
	 * The three header containers are added empty and in a fixed order, so banner, recommended
	 * list and bottom header keep their places whichever reply arrives first.
	 */
	private RelativeLayout bannerContainer;
	private RelativeLayout recommendContainer;
	private RelativeLayout bottomHeader;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A recreated fragment came through the no-argument constructor, so the title and its
		// advert settings are restored here.
		if(savedInstanceState!=null){
			tabTitle = savedInstanceState.getString("mTabTitle");
			parseTabTitle();
		}
		
		hostActivity = (AddonManagerActivity) getActivity();
		pullRefreshList = (PullToRefreshExpandableListView) getView().findViewById(R.id.item_list);

		connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
		listAdapter = new MapResourceAdapter(hostActivity,this);
		resourceStore = new McResourcesDao(hostActivity);
		expandableList = pullRefreshList.getrefreshableView();
		// Returning true consumes group clicks, so groups cannot be collapsed; expandAllGroups
		// keeps them open.
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				return true;
			}
		});
		pullRefreshList.setOnRefreshListener(this);
		expandableList.setOnLoadMoreListener(this);
		// Returning false lets the list still handle the touch; the callback is only notified.
		pullRefreshList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(touchListener!=null){
					touchListener.onCallback();
				}
				return false;
			}
		});
		// The retry button restarts paging from the first page.
		getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hasMore = true;
				pageNumber = 1;
				refreshList();
			}
		});
		// Must run before any load because it assigns bannerView, bannerPager, bannerGrid and both
		// advert adapters that later code uses directly.
		createBannerView();
		bannerContainer = new RelativeLayout(hostActivity);
		expandableList.addHeaderView(bannerContainer);

		recommendContainer=new RelativeLayout(hostActivity);
		expandableList.addHeaderView(recommendContainer);
		
		bottomHeader = new RelativeLayout(hostActivity);
		expandableList.addHeaderView(bottomHeader);
		
		
		// Headers are added before setAdapter, which older ListView versions require.
		expandableList.setAdapter(listAdapter);
		
		mapStore = new McResourcesDao(hostActivity);
		reviewStore = new ReviewDao(hostActivity);
		
		// The dialog gets its world, resource and review data later from loadAsync; the list
		// adapter uses the manager as item listener and the dialog as owner.
		itemCallback = new AddonApplyDialog(hostActivity);
		addonManager = AddonHelper.getManager(hostActivity);
		listAdapter.setItemListener(addonManager);
		listAdapter.setOwner(itemCallback);
	}
	
	
	/**
	 * "推荐" switches to other banner positions and keeps the inline advert slot; "拓展包" sets all
	 * three to zero so no banner or inline advert loads; both set tabFixed. Any other title keeps
	 * 51, 50 and 148 with tabFixed false.
	 */
	private void parseTabTitle(){
		if(tabTitle!=null && tabTitle.equals("推荐")){
			topBannerPositionId=130;
			gridBannerPositionId=133;
			tabFixed=true;
			adSlotId=148;
		}else if(tabTitle!=null && tabTitle.equals("拓展包")){
			topBannerPositionId=0;
			gridBannerPositionId=0;
			tabFixed=true;
			adSlotId=0;
		}
		
	}
	
	private RecommendAdapter recommendAdapter;
	private List<ResourceDetailEntity> recommendItems=new ArrayList<ResourceDetailEntity>();
	
	/**
	 * Builds a new adapter on each call and replaces recommendAdapter, so later notifications
	 * reach the list now in the header.
	 */
	private View createRecommendView(){
		View v = LayoutInflater.from(hostActivity).inflate(R.layout.map_resource_recommend_layout, null);
		GrapeListview itemList=(GrapeListview)v.findViewById(R.id.item_list);
		recommendAdapter=new RecommendAdapter();
		itemList.setAdapter(recommendAdapter);
		return v;
	}
	
	/**
	 * Reads the shared recommendItems list directly, so changes to that list become visible after
	 * notifyDataSetChanged.
	 */
	class  RecommendAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return recommendItems==null ? 0 : recommendItems.size();
		}
		public ResourceDetailEntity getEntity(int position){
			return recommendItems==null ? null : recommendItems.get(position);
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
			// Recycled rows reuse the holder stored in the view tag; new rows wire it to the addon
			// manager and apply dialog once.
			ResourceItemView holder=null;
			if(convertView==null){
				convertView = LayoutInflater.from(hostActivity).inflate(R.layout.map_resource_recommend_item, null);
				holder=new ResourceItemView();
				holder.setAddonManager(addonManager);
				holder.setMapAdapter(itemCallback);
				holder.initViews(convertView);
				holder.cornerIcon=(ImageView) convertView.findViewById(R.id.corner_icon);
				convertView.setTag(holder);
			}else{
				holder=(ResourceItemView)convertView.getTag();
			}
			  
			ResourceDetailEntity entity=getEntity(position);
			// Size is set on every bind because a recycled row may have shown the other kind:
			// skins get 70 x 70 dp, everything else 110 x 65 dp.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
			if(entity.getBaseTypeId()==McResourceBaseTypeEnums.Skin.getCode()){
				params.width = DisplayUtil.dp2px(getActivity(),70);
				params.height = DisplayUtil.dp2px(getActivity(),70);
				
			}else{
				params.width = DisplayUtil.dp2px(getActivity(),110);
				params.height = DisplayUtil.dp2px(getActivity(),65);
			}
			
			// A failing entity is printed and skipped so the rest of the list still renders.
			try {
				holder.bindEntity(hostActivity, AddonResourceFragment.this, false,entity, downloadNames,null,false,position,true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
	}
 
	/**
	 * The endpoint depends on the tab; every call sends the current pageNumber and this fragment
	 * as callback.
	 */
	private void fetchResources(){
		if(tabTitle!=null && tabTitle.equals("推荐")){
			ApiClient.getResourceApi().loadRecommendResources(McResourceBaseTypeEnums.Addon.getCode(), pageNumber, this);
		}else if(tabTitle!=null && tabTitle.equals("拓展包")){
			ApiClient.getResourceApi().loadExtensionPacks(McResourceBaseTypeEnums.Addon.getCode(), pageNumber, this);
		}else{
			ApiClient.getResourceApi().loadResources(pageNumber, McResourceBaseTypeEnums.Addon.getCode(), "",searchKeyword, this);
		}
	}
	
	/**
	 * Requests page 1 of hot recommendations unless the tab is fixed. A non-empty reply replaces
	 * the recommended header with a fresh view, adds the bottom header once when hasResources()
	 * holds, and refills recommendItems; failures are ignored and leave earlier content.
	 */
	public void loadRecommendCategories(){
	 
		if(tabFixed){
			return;
		}
		
		ApiClient.getResourceApi().loadHotRecommend(McResourceBaseTypeEnums.Addon.getCode(),1, new ApiCallback2<MapReflashResource>() {

			@Override
			public boolean isCanceled() {
				return !isAdded();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
			}

			@Override
			public void onSuccess(MapReflashResource result) {
				if(!isAdded()){
					return;
				}
			
				if(result!=null && result.getDataItems()!=null && result.getDataItems().size()>0){
					if(recommendContainer.getChildCount()>0){
						recommendContainer.removeAllViews();
					}
					recommendContainer.addView(createRecommendView());

					if(bottomHeader.getChildCount()==0 && hasResources()){
						bottomHeader.addView(createMoreHeader(),new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					// The list is refilled rather than replaced because the adapter reads this
					// same list object.
					recommendItems.clear();
					recommendItems.addAll(result.getDataItems());
					recommendAdapter.notifyDataSetChanged();
					
				}
			}
			
			
		});
	}
	
	/**
	 * Asks AdTaskLoader for an advert in the given slot, passing the first group's items; a result
	 * is stored in pendingAd and inserted at once. When several slots are loaded, each reply
	 * overwrites pendingAd.
	 */
	private void loadAdDetail(int slotId){
		
		new AdTaskLoader(1).loadResourceAd(this,slotId,listAdapter,dataList.get(0).getDataItems(),new AdTaskLoader.AdCallback() {
			@Override
			public void onAdReady(Object result) {
				if(!isAdded()){
					return;
				}
				pendingAd=(ResourceAdDetailEntity)result;
				insertAdIntoList();
			}
		});
	}
	
	/**
	 * The contains check keeps the advert from being added twice, since this runs after every
	 * page. It goes at pendingAd.position when the first group has more items than that index;
	 * otherwise it is appended only when more than one group exists, else it waits. Example:
	 * position 3 with 10 items inserts at index 3; with 2 items and a single group nothing happens
	 * until a later page.
	 */
	private void insertAdIntoList(){
		
		if(pendingAd!=null && dataList.size()>0){
			 
			if(dataList.get(0).getDataItems().contains(pendingAd)){
				return ;
			}
			
			if(dataList.get(0).getDataItems().size()>pendingAd.position){
				dataList.get(0).getDataItems().add(pendingAd.position,pendingAd);
			}else if(dataList.size()>1){
				dataList.get(0).getDataItems().add(pendingAd);
			}else{
				return;
			}
			
			listAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * All dots are reset to gray and the one at index turned orange; an index with no child gives
	 * a null view, and the resulting exception is caught.
	 */
	private void selectDot(int index) {
		try {
			if (adDotLayout != null) {
				int count = adDotLayout.getChildCount();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						ImageView img = (ImageView) adDotLayout.getChildAt(i);
						img.setImageResource(R.drawable.dot_gray);
					}
					ImageView img = (ImageView) adDotLayout.getChildAt(index);
					img.setImageResource(R.drawable.dot_orange);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One dot per advert, with the first orange; a single advert leaves the dot row empty after
	 * removeAllViews.
	 */
	private void showDots(List<AdInfo> infos) {
		if (adDotLayout != null && infos != null && infos.size() > 0) {
			adDotLayout.removeAllViews();
			if (infos.size() > 1) {
				for (int i = 0; i < infos.size(); i++) {
					ImageView img = new ImageView(hostActivity);
					if (i == 0) {
						img.setImageResource(R.drawable.dot_orange);
					} else {
						img.setImageResource(R.drawable.dot_gray);
					}
					img.setPadding(DensityUtil.dip2px(hostActivity, 4), 0, DensityUtil.dip2px(hostActivity, 4), 0);
					adDotLayout.addView(img);
				}
			}
		}
	}
	
	/**
	 * Receives the zero-based advert index from BannerPagerAdapter.onPageSelected and highlights
	 * that dot.
	 */
	class DotIndicatorListener implements Callback {
		@Override
		public void invoke(Object... args) {
			if (args != null) {
				Integer index = Integer.valueOf(args[0].toString());
				if (index != null) {
					selectDot(index);
				}
			}
		}
	}

	/**
	 * Skipped when the position is zero or less. Non-empty data attaches bannerView to its
	 * container once and shows the grid; empty data or an error hides only the grid.
	 */
	public void loadGridBanner() {
		
		if(gridBannerPositionId<=0){
			return;
		}
		
		ApiClient.getAdApi().loadAds(gridBannerPositionId, new ApiCallback<AdResult>() {
			@Override
			public void onApiResponse(ApiResponse<AdResult> response) {
				if (!isAdded()) {
					return;
				}

				if (response != null && response.getResult() != null && response.getResult().getData() != null && gridAdapter != null && response.getResult().getData().size() > 0) {
					if(bannerContainer.getChildCount()==0){
						bannerContainer.addView(bannerView);
					}
					bannerView.setVisibility(View.VISIBLE);
					bannerGrid.setVisibility(View.VISIBLE);
					gridAdapter.setAdInfos(response.getResult().getData());
					// One column per advert puts all of them in one row, e.g. 3 adverts give 3
					// columns.
					bannerGrid.setNumColumns(gridAdapter.getCount());
					gridAdapter.notifyDataSetChanged();
				} else {
					bannerGrid.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean isApiCanceled() {
				return !isAdded();
			}

			@Override
			public void onApiError(int errorCode, String errorMessage) {
				if (!isAdded()) {
					return;
				}
				bannerGrid.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Skipped when the position is zero or less. With data, the pager gets the adverts and the
	 * banner is attached and shown; without data, the whole banner is hidden only when the grid
	 * has nothing visible, otherwise just the pager layout is hidden.
	 */
	public void loadTopBanner() {
		
		if(topBannerPositionId<=0){
			return;
		}
		
		ApiClient.getAdApi().loadAds(topBannerPositionId, new ApiCallback<AdResult>() {
			@Override
			public void onApiResponse(ApiResponse<AdResult> response) {
				if (!isAdded()) {
					return;
				}

				if (response != null && response.getResult() != null && response.getResult().getData() != null) {
					bannerAdapter.setAdInfos(response.getResult().getData());
					if (bannerPager != null && response.getResult().getData() != null && response.getResult().getData().size() > 0) {
						if (response.getResult().getData().size() > 1) {
							// Page 0 is a copy of the last advert, so page 1 is the first real
							// one.
							bannerPager.setCurrentItem(1);
						}
						if(bannerContainer.getChildCount()==0){
							bannerContainer.addView(bannerView);
						}						
						bannerView.setVisibility(View.VISIBLE);
						bannerView.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
						showDots(response.getResult().getData());
					} else {
						// Keeps bannerView when the grid is already showing adverts.
						if (gridAdapter.getCount() == 0 || bannerGrid.getVisibility() != View.VISIBLE) {
							bannerView.setVisibility(View.GONE);
						}
						bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
					}
				} else {
					if (gridAdapter.getCount() == 0 || bannerGrid.getVisibility() != View.VISIBLE) {
						bannerView.setVisibility(View.GONE);
					}
					bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
				}
			}

			@Override
			public boolean isApiCanceled() {
				return !isAdded();
			}

			@Override
			public void onApiError(int errorCode, String errorMessage) {
				if (!isAdded()) {
					return;
				}
				if (gridAdapter.getCount() == 0 || bannerGrid.getVisibility() != View.VISIBLE) {
					bannerView.setVisibility(View.GONE);
				}
				bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
			}
		});
	}

	class GridViewHolder {
		ImageView tagImage;
		TextView titleView;
	}

	class AdGridAdapter extends BaseAdapter {
		private Activity hostActivity;
		private List<AdInfo> adInfos;
		public AdGridAdapter(Activity hostActivity) {
			this.hostActivity = hostActivity;
		}

		public void setAdInfos(List<AdInfo> infos) {
			this.adInfos = infos;
		}

		@Override
		public int getCount() {
			return (adInfos == null ? 0 : adInfos.size());
		}

		@Override
		public Object getItem(int position) {
			return (adInfos == null ? null : adInfos.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(hostActivity).inflate(R.layout.item_community_top_grid_view, null);
				holder = new GridViewHolder();
				holder.tagImage = (ImageView) convertView.findViewById(R.id.tag_image);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}
			try {
				AdInfo info = (AdInfo) getItem(position);
				if (info != null) {
					ImageLoader.displayImage(hostActivity, info.getImgUrl(), holder.tagImage);
					holder.titleView.setText(info.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	
	/**
	 * Circular pager: pageViews holds N+2 views, a copy of the last advert, all N adverts, then a
	 * copy of the first. For N=3 with adverts A, B, C the pages are C A B C A; landing on page 0
	 * jumps to 3 and landing on page 4 jumps to 1.
	 */
	class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private Activity hostActivity;
		private LinkedList<View> pageViews = new LinkedList<View>();
		private List<AdInfo> adInfos = new ArrayList<AdInfo>();
		private ViewPager viewPager;
		private Callback pageSelectListener;
		private String groupKey;

		public BannerPagerAdapter(Activity hostActivity, String groupKey, ViewPager viewPager, Callback pageSelectListener) {
			super();
			this.hostActivity = hostActivity;
			this.viewPager = viewPager;
			this.pageSelectListener = pageSelectListener;
			this.groupKey = groupKey;
			// The adapter listens to its own pager so it can make the wrap-around jumps.
			viewPager.setOnPageChangeListener(this);
		}

		/**
		 * Pages are rebuilt only for a non-empty list, but the pager is notified either way.
		 */
		private void rebuildPages() {
			if (adInfos.size() > 0) {
				pageViews.clear();
				addPageView(adInfos.get(adInfos.size() - 1));
				for (AdInfo info : adInfos) {
					addPageView(info);
				}
				addPageView(adInfos.get(0));
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * Page 0 maps to the last advert and page i to advert i-1; page N+1 gives index N, which
		 * throws inside the try and returns null.
		 */
		public  AdInfo  getAdInfo(int index){
			try {
				if(index==0){
					return (adInfos.get(adInfos.size() - 1));
				}else{
					return (adInfos.get(index-1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Each page is a full-size ImageView whose view id is the advert id, with the image loaded
		 * by ImageLoader.
		 */
		public void addPageView(AdInfo adInfo) {
			String url = adInfo.getImgUrl();
			int id = adInfo.getId();
			ImageView imageView = new ImageView(hostActivity);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setId(id);
			ImageLoader.displayImage(hostActivity, url, imageView);
			pageViews.add(imageView);
		}

		/**
		 * A null or empty list is ignored, so earlier pages stay.
		 */
		public void setAdInfos(List<AdInfo> infos) {
			if (infos != null && infos.size() > 0) {
				adInfos.clear();
				adInfos.addAll(infos);
				rebuildPages();
			}
		}

		/**
		 * Only the container loses the view; it stays in pageViews for instantiateItem to add
		 * back.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Prebuilt views are reused, and the click listener is set again each time so it
			// resolves the advert for this position.
			View view = pageViews.get(position);
					
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AdInfo info=getAdInfo(position);
							if( info!=null && !StringUtil.isBlank(info.getOrgUrl())){
								StatisticsUtil.onEvent(hostActivity, "addon_hot_list_ad_image_link/"+info.getName(), "addon_hot_list_ad_image_link");
								GameUtils.setMcResourceStart(hostActivity, 2, info.getId(), 300, 1);
								UiUtil.openUrl(hostActivity, info.getOrgUrl());
							}
						}
					});
					
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page matches only its own prebuilt view instance.
			return view.equals(object);
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int offset) {
		}

		/**
		 * The listener gets position - 1, the zero-based advert index, e.g. page 2 highlights dot
		 * 1; after a jump position already holds the real page.
		 */
		@Override
		public void onPageSelected(int position) {
			if (pageViews.size() > 1) {
				if (position < 1) {// 首位之前，跳到末尾（N）
					position = adInfos.size();
					viewPager.setCurrentItem(position, false);
				} else if (position > adInfos.size()) {// 末位之后，跳到首位（1）
					position = 1;
					viewPager.setCurrentItem(position, false);// false:不显示跳转过程的动画
				}
			}

			if (pageSelectListener != null && position >= 1) {
				pageSelectListener.invoke(position - 1);
			}
		}
	}
	
	/**
	 * Rebuilds downloadNames from the local store, registers the download receiver if none is
	 * held, and hands the map to the list adapter before redrawing both lists.
	 */
	public void loadLocalResources() {
		try {
			List<McResources> localResources = resourceStore.listByBaseType(77);
			downloadNames.clear();
			if (downloadNames != null) {
				for (McResources res : localResources) {
					downloadNames.put(res.getId(), res.getTitle());
				}
			}

			// Registering only while the field is null prevents a second registration;
			// unregisterDownloadReceiver clears it on pause and destroy.
			if (downloadReceiver == null) {
				downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
				hostActivity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_ADDON"));
			}

			listAdapter.setDescriptions(downloadNames);

			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			if(recommendAdapter!=null){
				recommendAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unregisterDownloadReceiver() {
		if (downloadReceiver != null) {
			hostActivity.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	/**
	 * Reads resources, reviews and worlds on the engine's executor, replacing any null result with
	 * an empty list, then passes them to the apply dialog on the UI thread.
	 */
	public void loadAsync() {
			Engine.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					resources = mapStore.listByBaseTypeNewest(1);
					if (resources == null) {
						resources = new ArrayList<McResources>();
					}
					reviews = reviewStore.listByBaseType(1);
					if (reviews == null) {
						reviews = new ArrayList<TBReview>();
					}
					worldItems = GameWorldManager.listWorldsByLevelTime(hostActivity);
					if (worldItems == null) {
						worldItems = new ArrayList<WorldItem>();
					}

					if (hostActivity != null) {
						hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (itemCallback != null) {
									itemCallback.setData(worldItems, resources, reviews, reviewStore);
									itemCallback.refresh();
								}
							}
						});
					}
				}
			});
	}

	/**
	 * Called after each page so new groups also open.
	 */
	public void expandAllGroups() {
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
				expandableList.expandGroup(i);
		}
	}

	/**
	 * With no more pages it only shows a toast and closes the footer. Offline, it empties the list
	 * and recommendations, shows the retry layout and hides the banner. Online, it requests the
	 * page and, on the first page only, also loads both banners and the recommendations.
	 */
	public void refreshList() {
        
		if (!hasMore) {
			showToast(R.string.no_more_data);
			expandableList.hideFooter();
			expandableList.finishLoadMore();
			return;
		}
		
		connectLayout.setVisibility(View.GONE);
		if(!NetToolUtil.isNetworkAvailable(hostActivity)){
			dataList.clear();
			listAdapter.notifyDataSetChanged();
			recommendItems.clear();
			if(recommendAdapter != null){
				recommendAdapter.notifyDataSetChanged();
			}
			pullRefreshList.onRefreshComplete();
			hideLoading();
			showConnectNetToast();
			connectLayout.setVisibility(View.VISIBLE);

			getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
			if(connectDescView != null){
				connectDescView.setText(hostActivity.getResources().getString(R.string.no_wifi_map));
			}
			bannerView.setVisibility(View.GONE);
			bannerGrid.setVisibility(View.GONE);
		}else{
			fetchResources();
			if(pageNumber==1){
				loadTopBanner();
				loadGridBanner();
				loadRecommendCategories();
				 
			}
		}
	}
	
	/**
	 * pendingAd is cleared so an advert from the old data is not inserted into the new first page.
	 */
	@Override
	public void onRefresh() {
		pageNumber = 1;
		pendingAd=null;
		hasMore = true;
		refreshList();
	}
	
	@Override
	public void onLoadMore() {
		refreshList();
	}

	/**
	 * pageNumber is incremented first, so pageNumber == 2 means the first page just arrived; old
	 * data is cleared only then, keeping the previous list visible while loading. An empty page
	 * sets hasMore false and a null result does the same.
	 */
	@Override
	public void onSuccess(MapReflashResourceRespones result) {
		if(!isAdded()){
			return;
		}
		hideLoading();
		if (result != null) {
			pageNumber++;
			if (pageNumber == 2) {
				dataList.clear();
				pullRefreshList.onRefreshComplete();
			}
			if (result.getAllData().size() > 0) {
				hasMore = true;
			} else {
				hasMore = false;
			}
			
			// Must run before addAll so a group split across two pages becomes one.
			mergeFirstGroup(result.getAllData());
			dataList.addAll(result.getAllData());
			listAdapter.setResources(dataList);
			// Inline adverts are requested only on the first page, only when adSlotId is positive,
			// and for two slots.
			if (pageNumber == 2 && dataList.size() > 0 && dataList.get(0) != null && dataList.get(0).getDataItems() != null) {
				if( adSlotId>0) {
					loadAdDetail(adSlotId);
					loadAdDetail(193);
				}
			}
			// Runs every page so an advert that did not fit earlier can be placed once more data
			// arrives.
			insertAdIntoList();
			listAdapter.notifyDataSetChanged();
			expandAllGroups();
		} else {
			hasMore = false;
		}
		expandableList.hideFooter();
		expandableList.finishLoadMore();
	}
	
	private ResourceAdDetailEntity pendingAd;
	
	/**
	 * hasMore false makes later load-more attempts show the no-more toast until a refresh or the
	 * retry button resets it.
	 */
	@Override
	public void onFailure(int errorCode, String errorMessage) {
		if(!isAdded()){
			return;
		}
		hideLoading();
		hasMore = false;
		expandableList.hideFooter();
		expandableList.finishLoadMore();
		pullRefreshList.onRefreshComplete();
	}

	/**
	 * A null array throws; otherwise the first element is cast to ActivityCallback, and a wrong
	 * type or empty array is printed and ignored.
	 */
	@Override
	public void setCallback(Object... callbacks) {
       if(callbacks == null){
           throw new RuntimeException("Invalid arguments!");
       }
       try {
           this.touchListener = (ActivityCallback) callbacks[0];
       } catch (Exception e) {
           e.printStackTrace();
       }	
	}

	@Override
	public boolean isCanceled() {
		return !isAdded();
	}

	// Starts a fresh load unless the data is already loaded.
	@Override
	public boolean onLoadHint(boolean loaded) {
		if (!loaded) {
			showLoading();
			refreshList();
		}
		// Returns true whether or not a load was started.
		return true;
	}

	/**
	 * Redraws both lists so rows reflect what the wallet controller changed.
	 */
	@Override
	public void onRefreshUi(MyWalletBuyController controller) {
		
	    if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
		}
	    if(recommendAdapter != null){
			recommendAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * When the last loaded group has the same timestamp as the new first group, their items are
	 * combined and the merged group replaces result[0], while the old last group leaves dataList.
	 * Example: dataList ends T5:{a,b}, result is T5:{c},T4:{d}; afterwards dataList lacks T5 and
	 * result is T5:{a,b,c},T4:{d}, which the caller appends. An empty result or null timestamp
	 * throws and is caught, leaving both lists as they were.
	 */
	public void mergeFirstGroup(List<MapReflashResource> result){
		 try {
			 if(dataList!=null && dataList.size()>0){
		    String  timestamp=dataList.get(dataList.size()-1).getTimestamp();
		    if(timestamp.equals(result.get(0).getTimestamp())){
		    List<ResourceDetailEntity> dataItems = dataList.get(dataList.size()-1).getDataItems();
		    dataItems.addAll(result.get(0).getDataItems());
		    result.remove(0);
		    dataList.remove(dataList.size()-1);
		    MapReflashResource resourceGroup = new MapReflashResource();
			resourceGroup.setTimestamp(timestamp);
			resourceGroup.setDataItems(dataItems);
			result.add(0, resourceGroup);
		  }
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates the banner view hidden, to be shown only when an advert load succeeds; the pager
	 * height is one sixth of the screen height, e.g. 1920 px gives 320 px.
	 */
	private View createBannerView() {
		
	       int height     = hostActivity.getResources().getDisplayMetrics().heightPixels/6;
 	       
		RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, height);
		bannerView = LayoutInflater.from(hostActivity).inflate(R.layout.community_top_banner_item_layout, null);
		bannerView.setVisibility(View.GONE);
		bannerPager = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);
		adDotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);
		bannerGrid = (GridView) bannerView.findViewById(R.id.bottom_flipper);
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		gridAdapter = new AdGridAdapter(hostActivity);
		bannerGrid.setAdapter(gridAdapter);
		
		// A grid click with a non-blank URL logs the event, records it through GameUtils and opens
		// the URL; other clicks do nothing.
		bannerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdInfo info = (AdInfo) gridAdapter.getItem(position);
				if (info != null && !StringUtil.isBlank(info.getOrgUrl())) {
					StatisticsUtil.onEvent(hostActivity, "addon_hot_list_ad_txt_link/" + info.getName(), "addon_hot_list_ad_txt_link");
					GameUtils.setMcResourceStart(hostActivity, 2, info.getId(), 300, 1);
					UiUtil.openUrl(hostActivity, info.getOrgUrl());
				}
			}
		});

		bannerAdapter = new BannerPagerAdapter(hostActivity, "", bannerPager, new DotIndicatorListener());
		
		bannerPager.setLayoutParams(linearLayoutParams);
		bannerPager.setAdapter(bannerAdapter);
		
		bannerPager.setInterval(4000);// 滚动间隔
		bannerPager.setCycle(true);// 能否循环滚动
		bannerPager.setBorderAnimation(true);// 到边缘自动滚动动画
		bannerPager.setStopScrollWhenTouch(true);// 当触摸时停止滚动
		bannerPager.setSlideBorderMode(1);
		
		return bannerView;
	}

 
}

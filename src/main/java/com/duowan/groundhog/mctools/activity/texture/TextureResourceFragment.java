/*
 * Shows a paged, pull-to-refresh expandable list of texture resources grouped by timestamp. Above
 * the list it can show an image ad banner, a text-ad grid, a recommendation strip and a
 * version/clarity filter header. Pages are requested through ApiClient using pageIndex, and each
 * response returns to onResourceLoaded, which joins a group split across a page boundary, appends
 * the groups and expands them all. loadNextPage is the single path for the first load, refresh,
 * load-more and retry. The tab title picks the request endpoint, the ad slot ids and whether the
 * filter header appears, so parseTabType must run before onActivityCreated builds the headers.
 * Download results arrive through a broadcast receiver registered on resume or when the tab
 * becomes visible and unregistered on pause and destroy; they feed uiHandler, which updates
 * downloadNames and redraws both adapters.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.app.Activity;
import android.content.Context;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.base.AdItemHolder;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.selbezo.util.ScreenUtil;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.texture.handler.TextureDetailPanel;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.util.ImageUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.GrapeListview;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own page callback: ApiCallback2 delivers each page to onResourceLoaded and
 * failures to onLoadFailed. The version dialog reports back through onVersionSelected, and the
 * pull-to-refresh listeners route pulls and list-end hints into loadNextPage.
 */
public class TextureResourceFragment extends MyWalletBuyableFragment implements ResourceCallback,VersionChooseDialog.VersionSelectListener,
	PullToRefreshBase.OnLoadMoreListener,PullToRefreshBase.OnRefreshListener,ApiCallback2<MapReflashResourceRespones>{

	Activity activity;

	/**
	 * Built in onActivityCreated. The handlers and refresh methods null-check it because download
	 * and UI-refresh events can arrive before the view exists.
	 */
	GroupAdapter groupAdapter;
	
	PullToRefreshExpandableListView refreshList;
	private PullToRefreshExpandableListView.MyExpandableListView listView;
	LinearLayout connectLayout;
	TextView connectDesc;
	
	ResourceDownloadBrocast downloadReceiver;
	McResourcesDao mcResourceStore;
	/**
	 * Each entry is one timestamped group shown as an expandable header. insertAdItem splices an
	 * ad entity into the first group's children, so that child list can mix resource and ad
	 * entities.
	 */
	List<MapReflashResource> resourceGroups = new ArrayList<MapReflashResource>();
	/**
	 * Set to false by an empty or null page or a failed load. loadNextPage then only shows the
	 * no-more-data toast until a refresh, filter change or retry sets it to true again.
	 */
	boolean hasMore = true;
	/**
	 * The next page to request. It starts at 1, is reset to 1 by refresh and filter changes, and
	 * is incremented once per non-null response, so a value of 2 inside onResourceLoaded marks the
	 * first page after a reset.
	 */
	int pageIndex = 1;
	
	/**
	 * Maps a resource id to its title for resources already stored locally or just downloaded.
	 * Every item panel receives this map.
	 */
	Map<Long, String> downloadNames = new HashMap<Long, String>();
	private TexturePackManager downloadManager;
	private LayoutInflater inflater;
	/**
	 * Mirrors setUserVisibleHint; uiHandler applies download-success messages only while this is
	 * true.
	 */
	private boolean userVisible;

	private View bannerView;
	private AutoScrollViewPager topPager;
	private LinearLayout dotLayout;

	private RelativeLayout topContainer;
	private RelativeLayout recommendContainer;
	private RelativeLayout adContainer;

	private BannerPagerAdapter bannerPagerAdapter;
	private GridView bottomGrid;

	private TopBannerAdapter topAdapter;

	private RecommendAdapter recommendAdapter;
	private String tabTitleKey;
	/**
	 * Handles messages from the download receiver: arg1 1 is a success carrying a payload, and -1
	 * is a failure. Both adapters are redrawn after any message.
	 */
	Handler uiHandler = new Handler(){
	    @Override
		public void handleMessage(Message msg) {

			switch(msg.arg1){
				case 1:{
					if(userVisible){
						// The payload is a semicolon-separated id;name;path string. For example,
						// "42;Pack;dir/pack.zip" gives id 42, name Pack and path dir/pack.zip, and
						// any missing trailing field stays null.
						String msgString=msg.obj!=null?msg.obj.toString():"";
						String[] matchString=msgString.split(";");
						Long matchId=null;
						String path=null,mapName=null;
						if(matchString!=null&&matchString.length>0){
							// A first field that is not a number leaves matchId null. This skips
							// both the apply call and the name update, but the success toast is
							// still shown.
							matchId=StringUtil.parseLongOrDefault(matchString[0], (Long) null);
							mapName=matchString.length>1?matchString[1]:null;
							path=matchString.length>2?matchString[2]:null;
						}
						// The pack is handed to downloadManager only when both the id and a file
						// path are present; a payload of just "42;Pack" only records the name.
						if(matchId!=null&&path!=null){
							downloadManager.applyIfCompatible(matchId,path);
						}
						if(matchId!=null&&mapName!=null){
							downloadNames.put(matchId, mapName);
						}
						ToastUtil.showShort(activity,getResources().getString(R.string.toast_download_success));
					}
					break;
				}
				case -1:{
					ToastUtil.showShort(activity,getResources().getString(R.string.toast_download_faild));
					break;
				}
			}
			// This redraw runs for every arg1 value, including ones with no case, so the panels
			// pick up any change to downloadNames.
			if(groupAdapter!=null){
				groupAdapter.notifyDataSetChanged();
			}
			if(recommendAdapter!=null){
				recommendAdapter.notifyDataSetChanged();
			}
		
		
		}};

	// Only refreshes the lists; handed to the item panels
	Handler refreshHandler = new Handler(){
	    @Override
		public void handleMessage(Message msg) {
			if(groupAdapter!=null){
				groupAdapter.notifyDataSetChanged();
			}
			if(recommendAdapter!=null){
				recommendAdapter.notifyDataSetChanged();
			}
		}};
		
		/**
		 * Backing list for RecommendAdapter. loadRecommendBanner fills it, and loadNextPage clears
		 * it when there is no network.
		 */
		private List<ResourceDetailEntity> recommendItems=new ArrayList<ResourceDetailEntity>();

		/**
		 * While positive, the first page of each load requests this in-list ad slot together with
		 * slot 184. parseTabType sets it to 0 for the "拓展包" tab, which disables both requests.
		 */
		private int recommendAdId = 94;

		/**
		 * Entries for the version dialog. Index 0 is always the checked "全部" entry, and entry i>0
		 * matches TextureManagerActivity.versionItems at i-1; onVersionSelected depends on that
		 * offset.
		 */
		private ArrayList<VersionItem> versionItems=new ArrayList<VersionItem>();

		/**
		 * Entries for the clarity dialog, with the same leading "全部" entry and i-1 offset against
		 * TextureManagerActivity.clarityItems.
		 */
		private ArrayList<VersionItem> clarityItems=new ArrayList<VersionItem>();
		private VersionChooseDialog versionDialog;
		/**
		 * Comma-joined attribute ids sent only with the generic resource request.
		 * onVersionSelected rebuilds it from versionId and clarityId, where 0 means no filter for
		 * that dimension.
		 */
		private String filterParam="";
		private int clarityId=0,versionId=0;
		
		
		
		
		/**
		 * Ad slot ids for the image banner pager and the text-ad grid. A value of 0 or less makes
		 * loadBannerAds or loadTopAds return without sending a request.
		 */
		private int bannerAdId=151;
		private int topAdId=160;
		/**
		 * True for the "推荐" and "拓展包" tabs. It makes loadRecommendBanner return at once, so those
		 * tabs never get the recommendation strip.
		 */
		private boolean recommendMode;

		private Button checkVersionButton;

		private Button clarityButton;

		String tabTitle;

		/**
		 * When true, onActivityCreated skips initHeaderView, so the filter buttons are never
		 * created.
		 */
		private boolean hideVersionFilter;

		/**
		 * Called on every touch of the list. It can be supplied by the constructor or replaced
		 * later through setCallback.
		 */
		ActivityCallback touchListener;

		/**
		 * The latest in-list ad from AdTaskLoader. It is kept so insertAdItem can place it once
		 * enough items exist, and it is cleared on refresh and on filter change so an old ad is
		 * not reinserted.
		 */
		private ResourceAdDetailEntity pendingAdDetail;
		/**
		 * Used when the system recreates the fragment. tabTitle is then restored from the saved
		 * bundle in onActivityCreated, and parseTabType runs again there.
		 */
		public TextureResourceFragment(){}
		
	/**
	 * Derives the tab's ad ids and flags immediately, so they are set before onActivityCreated
	 * decides which headers to build.
	 */
	public TextureResourceFragment(String title,ActivityCallback touchListener) {
		tabTitle=title;
		this.touchListener=touchListener;
		parseTabType();
	}

	/**
	 * Asks AdTaskLoader for the ad in slot adId, passing the adapter and the first group's child
	 * list. resourceGroups must hold at least one group because get(0) is read before the request
	 * is made. The result is ignored once the fragment is detached; otherwise it is stored and
	 * placed by insertAdItem.
	 */
	private void loadAdDetail(int adId){
		new AdTaskLoader(1).loadResourceAd(this, adId, groupAdapter, resourceGroups.get(0).getDataItems(), new AdTaskLoader.AdCallback() {
			
			@Override
			public void onAdReady(Object result) {
				if (!isAdded()) {
					return;
				}
				pendingAdDetail=(ResourceAdDetailEntity)result;
				insertAdItem();
			}
		});
	}

	/**
	 * from is 1 for the version dialog and 4 for the clarity dialog, and the same tag comes back
	 * in onVersionSelected. A list that holds only the "全部" entry is rebuilt in place first, so
	 * entries that arrived in TextureManagerActivity after the header was created still reach this
	 * dialog.
	 */
	private void showVersionDialog(ArrayList<VersionItem> list,int from){
		if(from==1&&versionItems.size()<2){
			loadVersionItems();
		}else if(from==4&&clarityItems.size()<2){
			loadClarityItems();
		}
		versionDialog=new VersionChooseDialog(activity, R.style.version_dialog, list,from);
		versionDialog.setOnVersionSelectedListener(this);
		versionDialog.show();
	}

 
	  /**
	   * Draws one dot per banner ad with the first dot highlighted. A null or empty list returns
	   * without touching the existing dots. A single ad clears the dots and draws none, because
	   * there is nothing to page through.
	   */
	  private void showBannerDots(List<AdInfo> data)
	    {
	      if ((this.dotLayout == null) || (data == null) || (data.size() <= 0)) {
	        return;
	      }	
	      this.dotLayout.removeAllViews();
	      if(data.size()<=1){
	    	  return;
	      }
	      for (int i = 0; i < data.size(); i++)
	      {
	        ImageView dot = new ImageView(this.activity);
	        int resId = i == 0 ? R.drawable.dot_orange : R.drawable.dot_gray;
	        dot.setImageResource(resId);
	        dot.setPadding(ScreenUtil.dip2px(this.activity, 4.0F),  0, ScreenUtil.dip2px(this.activity, 4.0F),  0);
	        this.dotLayout.addView(dot);
	      }
	    }

	    /**
	     * Grays every dot, then highlights the dot at curPage. If curPage has no matching child,
	     * the exception is caught and printed and every dot stays gray.
	     */
	    private void updateDotIndicator(int curPage)
	    {
	      try
	      {
	    	  if(this.dotLayout==null){
	    		  return;
	    	  }
	    	  int count = this.dotLayout.getChildCount();
	    	  if(count<=0){
	    		  return;
	    	  }
	        for (int i = 0; i < count; i++)
	        {
	          ImageView dot = (ImageView)this.dotLayout.getChildAt(i);
	          dot.setImageResource(R.drawable.dot_gray);
	        }
	        ImageView currentView = (ImageView)this.dotLayout.getChildAt(curPage);
	        currentView.setImageResource(R.drawable.dot_orange);
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	    

		/**
		 * Only the two named tabs change anything; any other title keeps the field defaults (ad
		 * ids 94, 151 and 160, filter header shown, recommendation strip enabled). The "推荐" branch
		 * keeps the default ad ids but turns on recommendMode and hides the filter. The "拓展包"
		 * branch also zeroes all three ad ids.
		 */
		private void parseTabType() {
			if(tabTitle!=null&&tabTitle.equals("推荐")){
				recommendAdId=94;
				recommendMode=true;
				hideVersionFilter=true;
				bannerAdId=151;
				topAdId=160;
			}else if(tabTitle!=null&&tabTitle.equals("拓展包")){
				recommendAdId=0;
				bannerAdId=0;
				topAdId=0;
				recommendMode=true;
				hideVersionFilter=true;
			}
		}

		/**
		 * Adds the filter header with the clarity control shown and the rank control hidden. It
		 * needs inflater and listView, so it can only run from onActivityCreated. Both dialog
		 * lists are filled here so the first tap already has entries.
		 */
		private void initHeaderView(){
			View headerView=inflater.inflate(R.layout.inflate_res_header_view, null);
			listView.addHeaderView(headerView);
			headerView.findViewById(R.id.clarity_layout).setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.rank_layout).setVisibility(View.GONE);
			clarityButton=(Button)headerView.findViewById(R.id.clarity_rank);
			clarityButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showVersionDialog(clarityItems,4);
				}
			});
			loadClarityItems();
			
			
			checkVersionButton=(Button)headerView.findViewById(R.id.check_version);
			checkVersionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showVersionDialog(versionItems,1);
				}
			});
			loadVersionItems();
		}
	    
	/**
	 * Chooses the endpoint from the tab title. All three branches send pageIndex and report back
	 * to this fragment. Only the generic branch sends filterParam, which matches the filter header
	 * being hidden on the two named tabs.
	 */
	private void requestResourceList() {
		if(tabTitle!=null&&tabTitle.equals("推荐")){
			ApiClient.getResourceApi().loadRecommendResources(McResourceBaseTypeEnums.Texture.getCode(), pageIndex, this);
		}else  if(tabTitle!=null&&tabTitle.equals("拓展包")){
			ApiClient.getResourceApi().loadExtensionResources(McResourceBaseTypeEnums.Texture.getCode(), pageIndex, this);
		}else{
			ApiClient.getResourceApi().loadResources(pageIndex, McResourceBaseTypeEnums.Texture.getCode(), "", filterParam, this);
		}
	}
	
	
	
	/**
	 * Builds a fresh strip each time and replaces recommendAdapter with a new adapter. Later
	 * notifyDataSetChanged calls reach the newest strip, and every adapter reads the shared
	 * recommendItems list.
	 */
	private View createRecommendView() {
		View view=LayoutInflater.from(activity).inflate(R.layout.map_resource_recommend_layout, null);
		GrapeListview gridListview=(GrapeListview)view.findViewById(R.id.item_list);
		recommendAdapter=new RecommendAdapter();
		gridListview.setAdapter(recommendAdapter);
		return view;
	}

	/**
	 * Does nothing without a pending ad or any groups, or when an equal object is already in the
	 * first group, so calling it after every page never adds a second copy. If the first group is
	 * longer than position, the ad goes at that index. Otherwise it is appended to the end of the
	 * first group, but only once a second group exists. For example, position 5 with 3 items and
	 * one group waits for a later page.
	 */
	private void insertAdItem() {
		if(pendingAdDetail==null){
			return;
		}
		if(resourceGroups.size()<=0){
			return;
		}
		if(resourceGroups.get(0).getDataItems().contains(pendingAdDetail)){
			return;
		}
		if(resourceGroups.get(0).getDataItems().size()>pendingAdDetail.position){
			resourceGroups.get(0).getDataItems().add(pendingAdDetail.position, pendingAdDetail);
		}else{
			if(resourceGroups.size()<=1){
				return;
			}
			resourceGroups.get(0).getDataItems().add(pendingAdDetail);
		}
		groupAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Rebuilds the clarity entries from scratch with only "全部" checked. A null source list leaves
	 * just that single entry, which is the condition showVersionDialog uses to retry.
	 */
	private void loadClarityItems(){
		clarityItems.clear();
		clarityItems.add(new VersionItem("全部", true));
		if(TextureManagerActivity.clarityItems!=null){
			Iterator<VersionItemsEntity> it=TextureManagerActivity.clarityItems.iterator();
			VersionItem version;
			while(it.hasNext()){
				version=new VersionItem(it.next().getAttributeName(), false);
				clarityItems.add(version);
			
			}
		}
		
	}
	
	
	/**
	 * Rebuilds the version entries in the same way from TextureManagerActivity.versionItems.
	 */
	private void loadVersionItems(){
		versionItems.clear();
		versionItems.add(new VersionItem("全部", true));
		if(TextureManagerActivity.versionItems!=null){
			Iterator<VersionItemsEntity> it=TextureManagerActivity.versionItems.iterator();
			VersionItem version;
			while(it.hasNext()){
				version=new VersionItem(it.next().getAttributeName(), false);
				versionItems.add(version);
			
			}
		}
		
	}
	
	/**
	 * Inflates the shared header for both ad kinds and hides it. loadBannerAds or loadTopAds
	 * attaches it to topContainer and shows it only when data arrives. The pager height is one
	 * sixth of the screen height (for example, 320 px on a 1920 px tall screen), and it
	 * auto-scrolls cyclically every 4000 ms and stops while touched.
	 */
	private View createBannerView() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				activity.getResources().getDisplayMetrics().heightPixels / 6);
		bannerView = LayoutInflater.from(activity).inflate(
				R.layout.community_top_banner_item_layout, null);
		bannerView.setVisibility(View.GONE);
		topPager = (AutoScrollViewPager) bannerView
				.findViewById(R.id.top_flipper);
		dotLayout = (LinearLayout) bannerView
		        .findViewById(R.id.ad_dot);
		bottomGrid = (GridView) bannerView.findViewById(R.id.bottom_flipper);
		topAdapter = new TopBannerAdapter(activity);
		bottomGrid.setAdapter(topAdapter);
		bottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            // A text ad with no target URL is ignored. Otherwise the tap is logged, reported with
            // the ad id, and the URL is opened.
            AdInfo adInfo = (AdInfo) TextureResourceFragment.this.topAdapter.getItem(position);
            if ((adInfo == null) || (StringUtil.isBlank(adInfo.getOrgUrl()))){
              return;
            }
          	StatisticsUtil.onEvent(activity, "map_hot_list_ad_txt_link/" + adInfo.getName(), "map_hot_list_ad_txt_link");
          	GameUtils.setMcResourceStart(activity, 2, adInfo.getId(), 300, 1);
          	UiUtil.openUrl((Context) activity, adInfo.getOrgUrl());	
          }
        });
		// The adapter registers itself as the pager's page listener and reports each settled page
		// to DotCallback as a zero-based ad index.
		bannerPagerAdapter = new BannerPagerAdapter(activity,tabTitleKey,topPager,new DotCallback());
		topPager.setLayoutParams(layoutParams);
		topPager.setAdapter(bannerPagerAdapter);
		topPager.setInterval(4000);
		topPager.setCycle(true);
		topPager.setBorderAnimation(true);
		topPager.setStopScrollWhenTouch(true);
		topPager.setSlideBorderMode(1);
		return bannerView;
	}

	/**
	 * Moves the checked flag to the chosen entry, updates the button label and the stored
	 * attribute id, rebuilds filterParam from both ids, and restarts loading from page 1.
	 */
	@Override
	public void onVersionSelected(int fromTag,int position, String ver) {
		filterParam="";
		if(fromTag==1){
			Iterator<VersionItem> it=versionItems.iterator();
			while(it.hasNext()){
				it.next().checked=false;
			}
			// Position 0 is the "全部" entry and clears this filter. Position p>0 reads
			// TextureManagerActivity entry p-1 because of that leading entry.
			versionItems.get(position).checked=true;
			if(position!=0){
				checkVersionButton.setText(ver);
				versionId=TextureManagerActivity.versionItems.get(position-1).getAttributeId();
			}else{
				versionId=0;
				checkVersionButton.setText("版本");
			}
		}else if(fromTag==4){
			Iterator<VersionItem> it=clarityItems.iterator();
			while(it.hasNext()){
				it.next().checked=false;
			}
			clarityItems.get(position).checked=true;
			if(position!=0){
			    // Any clarity label that contains "16x" appears on the button as exactly "16x";
			    // other labels are shown unchanged.
			    if(ver.indexOf("16x")>-1){
					clarityButton.setText("16x");
				}else{
					clarityButton.setText(ver);
				}
				clarityId=TextureManagerActivity.clarityItems.get(position-1).getAttributeId();
			}else{
				clarityId=0;
				clarityButton.setText("清晰度");
			}
		}
	
		// Version id comes first, then clarity id. For example, versionId 7 with clarityId 3 gives
		// "7,3", clarityId 3 alone gives "3", and both 0 leave an empty string, which means no
		// filter.
		if(versionId!=0){
			filterParam=String.valueOf(versionId);
		}
		if(clarityId!=0){
			if(!StringUtil.isBlank(filterParam)){
				filterParam+=","+String.valueOf(clarityId);
			}else{
				filterParam=String.valueOf(clarityId);
			}
		}
		
		
		// Resetting pageIndex to 1 makes the next response clear the old groups. Clearing
		// pendingAdDetail keeps an ad from the previous result out of the new list.
		pageIndex = 1;
		pendingAdDetail=null;
		hasMore = true;
		connectLayout.setVisibility(View.GONE);
        // Without a network the list is emptied and the retry panel is shown instead of sending a
        // request. The retry button then restarts from the reset pageIndex.
        if(!NetToolUtil.isNetworkAvailable(activity)){
    		resourceGroups.clear();
    		groupAdapter.notifyDataSetChanged();
    		hideLoading();
    		showConnectNetToast();
        	connectLayout.setVisibility(View.VISIBLE);
    		getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
    		if(connectDesc!=null){
    			connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
    		}
    	}else{
    		resourceGroups.clear();
    		groupAdapter.notifyDataSetChanged();
    		requestResourceList();
    		showLoading();
    	}
		versionDialog.dismiss();
	}

	/**
	 * A failed page shows the reason, stops both spinners and sets hasMore to false, so further
	 * load-more attempts only show the no-more-data toast until a refresh or retry.
	 */
	@Override
	public void onLoadFailed(int errorId, String reason) {
		if (!isAdded()) {
			return;
		}
		ToastUtil.show(activity.getApplicationContext(), reason);
		hideLoading();
		hasMore = false;
		listView.hideFooter();
		listView.finishLoadMore();
		refreshList.onRefreshComplete();
	}

	/**
	 * Redraws both lists whenever the wallet controller asks for a UI refresh, so the item panels
	 * rebind against current state.
	 */
	@Override
	public void onRefreshUi(MyWalletBuyController controller) {
		if (groupAdapter!= null) {
			groupAdapter.notifyDataSetChanged();
		}
		if(recommendAdapter!=null){
			recommendAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResourceLoaded(MapReflashResourceRespones response) {
		if (!isAdded()) {
			return;
		}
		hideLoading();
		if (response != null) {
			// pageIndex reaches 2 only for the first page after a reset. That is when the old
			// groups are dropped and the pull-to-refresh spinner is stopped; later pages append to
			// what is already shown.
			pageIndex++;
			if(pageIndex==2){
				resourceGroups.clear();
				refreshList.onRefreshComplete();
			}
			
			
			// An empty page marks the end of data, but it still runs the merge, ad and expand
			// steps below.
			if (response.getAllData().size() > 0) {
				hasMore = true;				
			} else {
				hasMore = false;
			}
			
			// Must run before addAll. It may remove the last loaded group and replace the first
			// incoming group with a joined one, which addAll then appends in its place.
			mergeResourceList(response.getAllData());
			resourceGroups.addAll(response.getAllData());
			// Both in-list ad slots are requested only on the first page of a load, and only when
			// the first group has a child list for AdTaskLoader to work on.
			if (pageIndex == 2 && resourceGroups.size() > 0
					&& resourceGroups.get(0) != null
					&& resourceGroups.get(0).getDataItems() != null) {

				if (recommendAdId > 0) {
					loadAdDetail(recommendAdId);
					loadAdDetail(184);

				}
				
			}
			// Runs after every page so that an ad whose position exceeded the first group's length
			// can be appended once a second group has arrived.
			insertAdItem();
			groupAdapter.notifyDataSetChanged();
			// Groups are expanded here because group clicks are consumed in onActivityCreated, so
			// users cannot open them.
			expandAllGroups();
			
		}else{
			// A null response ends paging but leaves the groups already on screen.
			hasMore=false;
		}
		listView.hideFooter();
		listView.finishLoadMore();
		
	}
	
	
	
	
	// Joins the first new group into the last loaded one when both share a timestamp
	public void mergeResourceList(List<MapReflashResource> list){
		// Example: the loaded groups end with timestamp T holding items a and b, and the new page
		// starts with T holding c. Afterwards resourceGroups has lost its last group, and list
		// starts with one T group holding a, b and c. If the incoming list is empty, get(0)
		// throws; the exception is caught and neither list changes.
		try {
			if(resourceGroups==null||resourceGroups.size()<=0){
				return;
			}
			String badTimestamp=resourceGroups.get(resourceGroups.size()-1).getTimestamp();
			String newTimestamp=list.get(0).getTimestamp();
			if(badTimestamp.equals(newTimestamp)){
				List<ResourceDetailEntity> badEntityList=resourceGroups.get(resourceGroups.size()-1).getDataItems();
				badEntityList.addAll(list.get(0).getDataItems());
				list.remove(0);
				resourceGroups.remove(resourceGroups.size()-1);
				MapReflashResource resource=new MapReflashResource();
				resource.setTimestamp(badTimestamp);
				resource.setDataItems(badEntityList);
				list.add(0, resource);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Takes the touch callback from the first argument. A null array throws, while an empty array
	 * or an argument of the wrong type is caught and printed, and the previous listener is kept.
	 */
	@Override
	public void setCallback(Object... params){

		if(params == null){
			throw new RuntimeException("Invalid arguments!");		
		}
		try {
			touchListener=(ActivityCallback)params[0];
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public boolean isDetachedFromUi() {
		return !isAdded();
	}

	/**
	 * When singleRow is false, shows the spinner and requests the next page; it returns true in
	 * both cases.
	 */
	@Override
	public boolean onLoadHint(boolean singleRow) {
		if (!singleRow) {
			showLoading();
			loadNextPage();
		}
		return true;
	}
	
	/**
	 * Shared path for the first load, pull-to-refresh, load-more and the retry button. Callers
	 * that restart a load reset pageIndex and hasMore before calling it.
	 */
	public void loadNextPage() {
		if (!hasMore) {
			showToast(R.string.no_more_data);
			listView.hideFooter();
			listView.finishLoadMore();
			return;
		}
		
		connectLayout.setVisibility(View.GONE);
		// Without a network, both the groups and the recommendation strip are emptied and the
		// retry panel is shown; no request is sent.
		if(!NetToolUtil.isNetworkAvailable(activity)){
			recommendItems.clear();
			if(recommendAdapter!=null){
				recommendAdapter.notifyDataSetChanged();
			}
    		resourceGroups.clear();
    		groupAdapter.notifyDataSetChanged();
    		refreshList.onRefreshComplete();
    		hideLoading();
    		showConnectNetToast();
        	connectLayout.setVisibility(View.VISIBLE);
    		getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
    		if(connectDesc!=null){
    			connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
    		}
    	}else{
    		requestResourceList();
    		// The header content is fetched only with the first page. Each of the three loaders
    		// returns early for tabs whose ad id is 0 or that are in recommendMode.
    		if (pageIndex == 1) {
    			loadRecommendBanner();
    			loadBannerAds();
    			loadTopAds();
    		}
    	}
		
	
	}
	
	/**
	 * Fetches page 1 of recommended items. A non-empty result replaces any earlier strip in
	 * recommendContainer with a new one, adds the more-header once when hasResources() allows it,
	 * and refills recommendItems. Failures are ignored, so any earlier strip stays.
	 */
	public void loadRecommendBanner() {
		if(recommendMode){
			return;
		}
		ApiClient.getResourceApi().loadRecommendItems(McResourceBaseTypeEnums.Texture.getCode(), 1, new ApiCallback2<MapReflashResource>() {
            @Override
            public void onResourceLoaded(MapReflashResource response){
            	if (!isAdded()) {
        			return;
        		}
            	if(response!=null&&response.getDataItems()!=null&&response.getDataItems().size()>0){
            		if(recommendContainer.getChildCount()>0){
            			recommendContainer.removeAllViews();
            		}
            		recommendContainer.addView(createRecommendView());
            		if(adContainer.getChildCount()==0&&hasResources()){
            			adContainer.addView(createMoreHeader(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            		}
            		recommendItems.clear();
            		recommendItems.addAll(response.getDataItems());
            		recommendAdapter.notifyDataSetChanged();        		
            	}
            }

            @Override
            public boolean isDetachedFromUi() {
                return !isAdded();
            }

            @Override
            public void onLoadFailed(int errorCode, String reason) {

            }
        });
	}
	
	/**
	 * Nulling the field lets refreshDownloadStatus register a new receiver later and turns a
	 * second call into a no-op.
	 */
	public void unregisterDownloadReceiver() {
		if(downloadReceiver!=null){
			activity.unregisterReceiver(downloadReceiver);
			downloadReceiver=null;
		}
	}
	

	/**
	 * Re-reads local resources of base type 4 into downloadNames. It registers the download
	 * receiver if none is active, reloads the enabled flag and redraws both lists. Any exception
	 * is printed and skips the remaining steps.
	 */
	public void refreshDownloadStatus() {
		try {
			downloadManager.init();
			downloadNames.clear();
			List<McResources> resources=null;
			// The store query depends on the install type: only the ChinaGame install code uses
			// listByBaseTypeFromSource.
			if(GameWorldManager.getInstallType()!=InstallGameTypeEnums.ChinaGame.getCode()){
				resources = mcResourceStore.listByBaseType(4);
			}else{
				resources =mcResourceStore.listByBaseTypeFromSource(4);
			}
			
			if (resources!= null) {
				for (McResources mcResources : resources) {
					downloadNames.put(mcResources.getId(), mcResources.getTitle());
				}
			}
			// Registered at most once at a time; it is paired with unregisterDownloadReceiver in
			// onPause and onDestroy, and its messages go to uiHandler.
			if (downloadReceiver == null) {
				downloadReceiver = new ResourceDownloadBrocast(uiHandler);
				activity.registerReceiver(downloadReceiver, new IntentFilter(
						"PROGRESS_DOWNLOAD_TEXTURE"));
			}
			downloadManager.loadEnabledFlag();
			
			if (groupAdapter != null) {
				groupAdapter.notifyDataSetChanged();
			}
			if(recommendAdapter!=null){
				recommendAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Expands every current group; it runs after each page so newly appended groups open too.
	 */
	public void expandAllGroups(){
		for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
			listView.expandGroup(i);
        }
	}
	/**
	 * Fetches text ads for topAdId. With data, it attaches the shared bannerView to topContainer
	 * if not yet attached, shows it, and sizes the grid to one column per ad, so 3 ads make one
	 * row of 3. Otherwise only the grid is hidden, and the image banner keeps whatever state
	 * loadBannerAds set.
	 */
	public void loadTopAds() {
		if (topAdId <= 0) {
			return;
		}
		ApiClient.getAdApi().loadAds(topAdId,new ApiCallback<AdResult>() {

			@Override
			public void onLoadFailed(int errorId, String reason) {
				if (!isAdded()) {
					return;
				}

				bottomGrid.setVisibility(View.GONE);

			}

			@Override
			public void onAdLoaded(ApiResponse<AdResult> response) {
				if (!isAdded()) {
					return;
				}

				if (response != null && response.getResult() != null
						&& response.getResult().getData() != null
						&& topAdapter != null
						&& response.getResult().getData().size() > 0) {

					if (topContainer.getChildCount() == 0) {
						topContainer.addView(bannerView);
					}
					bannerView.setVisibility(View.VISIBLE);
					bottomGrid.setVisibility(View.VISIBLE);
					topAdapter.setAds(response.getResult().getData());
					bottomGrid.setNumColumns(topAdapter.getCount());
					topAdapter.notifyDataSetChanged();
				} else {
					bottomGrid.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean isDetachedFromUi() {
				return !isAdded();
			}
		});
	}

	/**
	 * Fetches image ads for bannerAdId. With data, the pager gets its wrapped pages, the header is
	 * attached and shown, and the dots are drawn. When there is more than one ad, the pager starts
	 * at page 1, the first real ad, because page 0 holds the copy of the last ad. Failure or empty
	 * data hides both the header and the banner layout.
	 */
	public void loadBannerAds() {
		if (bannerAdId <= 0) {
			return;
		}
		ApiClient.getAdApi().loadAds(bannerAdId,new ApiCallback<AdResult>() {

			@Override
			public void onLoadFailed(int errorId, String reason) {
				if (!isAdded()) {
					return;
				}

				bannerView.setVisibility(View.GONE);
				bannerView.findViewById(R.id.bannar_layout).setVisibility(
						View.GONE);

			}

			@Override
			public void onAdLoaded(ApiResponse<AdResult> response) {
				if (!isAdded()) {
					return;
				}

				if (response != null && response.getResult() != null
						&& response.getResult().getData() != null) {

					bannerPagerAdapter.setAds(response.getResult().getData());
					if (topPager != null && response.getResult().getData()!=null&&response.getResult().getData().size()>0) {
						if (response.getResult().getData().size() > 1) {
							topPager.setCurrentItem(1);
						}
						if (topContainer.getChildCount() == 0) {
							topContainer.addView(bannerView);
						}
						bannerView.setVisibility(View.VISIBLE);
						bannerView.findViewById(R.id.bannar_layout)
								.setVisibility(View.VISIBLE);
						showBannerDots(response.getResult().getData());
					} else {
						bannerView.setVisibility(View.GONE);
						bannerView.findViewById(R.id.bannar_layout)
								.setVisibility(View.GONE);
					}

				} else {
					bannerView.setVisibility(View.GONE);
					bannerView.findViewById(R.id.bannar_layout).setVisibility(
							View.GONE);
				}
			}

			@Override
			public boolean isDetachedFromUi() {
				return !isAdded();
			}
		});
	}
	
	/**
	 * Restarts at page 1. The old groups stay on screen until the first response clears them in
	 * onResourceLoaded.
	 */
	@Override
	public void onRefresh() {
		pageIndex = 1;
		pendingAdDetail=null;
		hasMore = true;
		loadNextPage();
	}

	@Override
	public void onLoadMore(){
		loadNextPage();
	}
	
	/**
	 * Wires all views once the fragment's layout exists and must run before any load, because
	 * loadNextPage and the callbacks use connectLayout, listView and the containers. Header
	 * containers are added in order (ads, recommendations, in-list ad header, then the optional
	 * filter) and before setAdapter, so they appear in that order above the groups.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After recreation the no-argument constructor left the defaults, so the saved title is
		// restored and the tab's ad ids and flags are derived again.
		if(savedInstanceState!=null){
			tabTitle=savedInstanceState.getString("mTabTitle");
			parseTabType();
		}
		activity = getActivity();
		connectDesc=(TextView)getView().findViewById(R.id.connect_desc);
		connectLayout=(LinearLayout)getView().findViewById(R.id.connect);
		refreshList=(PullToRefreshExpandableListView)getView().findViewById(R.id.item_list);
		listView=refreshList.getrefreshableView();
		groupAdapter = new GroupAdapter();

		// Consumes group clicks so groups stay expanded as set by expandAllGroups.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		
		// Fires the touch callback on every event but returns false, so the list still receives
		// the touch for scrolling and pulling.
		refreshList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 if(touchListener!=null){
			      if(touchListener!=null){
			           touchListener.onCallback();
			      }
			    }
				return false;
			}
		});
		refreshList.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		// Retry sets hasMore so loadNextPage sends a request even after a failure; pageIndex is
		// left as it was.
		getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hasMore = true;
				loadNextPage();
			}
		});
		mcResourceStore = new McResourcesDao(activity);
		downloadManager = TexturePackManager.getInstance(getActivity());
		// Only builds bannerView; the ad loaders attach it to topContainer later, once data
		// arrives.
		createBannerView();
		topContainer = new RelativeLayout(activity);
		listView.addHeaderView(topContainer);
		recommendContainer = new RelativeLayout(activity);
		listView.addHeaderView(recommendContainer);		
		adContainer = new RelativeLayout(activity);
		listView.addHeaderView(adContainer);
		if(!hideVersionFilter){
			initHeaderView();
		}
		listView.setAdapter(groupAdapter);
	}
	
	
	/**
	 * Keeps the inflater for initHeaderView, which runs later from onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater=inflater;

		return inflater.inflate(R.layout.resources_group_list_fragment,null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters in case the fragment is destroyed while the receiver is still registered.
		unregisterDownloadReceiver();
	}

	/**
	 * For the "精品" and "推荐" tabs only, reports pageIndex minus one, which is the number of pages
	 * received since the last reset.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if(tabTitle==null||getActivity()==null){
				return;
			}
			if(tabTitle.equals("精品")){
				StatisticsUtil.onEventValue(getActivity(),"res_texture_end_page", "res_texture_boutique",String.valueOf(--pageIndex));
			}else if(tabTitle.equals("推荐")){
				StatisticsUtil.onEventValue(getActivity(),"res_texture_end_page", "res_texture_recommend",String.valueOf(--pageIndex));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * topPager exists only after createBannerView has run in onActivityCreated. The try block
	 * covers calls made while it is still missing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterDownloadReceiver();

		try {
			topPager.stopAutoScroll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Re-reads download state only when the tab is visible and attached, then resumes auto-scroll.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(getUserVisibleHint()&&isAdded()){
			refreshDownloadStatus();
		}
	
		try {
			topPager.startAutoScroll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Saves only the tab title; page, filters and loaded groups are not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("mTabTitle", tabTitle);
	}
	
	/**
	 * Can be called before onActivityCreated. The download refresh therefore waits until
	 * mcResourceStore and downloadManager exist, and onResume covers the first visible display.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
		if (isVisibleToUser && mcResourceStore != null
				&& downloadManager != null) {
			refreshDownloadStatus();
		}
		if(isVisibleToUser&&tabTitle!=null&&tabTitle.equals("推荐")){
			StatisticsUtil.onEventMap((Context) getActivity(),"res_texture_recommend", (Map) null);
		}
	}
	

	/**
	 * Exposes resourceGroups as groups and each group's data items as children. It reads the
	 * fragment's list directly, so every change must be followed by notifyDataSetChanged.
	 */
	class GroupAdapter extends BaseExpandableListAdapter{

		public MapReflashResource getGroupData(int groupPosition) {
			return resourceGroups == null ? null : resourceGroups.get(groupPosition);
		}
		
		public ResourceDetailEntity getChildData(int groupPosition, final int childPosition) {
			return resourceGroups.get(groupPosition).getDataItems().get(childPosition);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildData(groupPosition, childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		/**
		 * Ad children report their own showType, and every other child is type 2. With
		 * getChildTypeCount at 3, showType must stay within 0 to 2 for row recycling to work.
		 */
		@Override
		public int getChildType(int groupPosition, int childPosition) {
			if(getChildData(groupPosition, childPosition) instanceof ResourceAdDetailEntity){
				return ((ResourceAdDetailEntity)getChildData(groupPosition, childPosition)).showType;
			}
			return 2;
		}
		
		@Override
		public int getChildTypeCount() {
			return 3;
		}
		
		@Override
		public View getChildView(int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			// Type 0 rows use the ad banner view, type 1 rows use the text ad layout, and type 2
			// or any other value uses the texture item panel.
			switch (getChildType(groupPosition, childPosition)) {
			case 0:{
				final ResourceAdDetailEntity ad =(ResourceAdDetailEntity) getChildData(groupPosition, childPosition);			
				final AdBannerHolder adHolder;
				if (convertView==null) {
					adHolder=new AdBannerHolder();
					convertView= new RelativeLayout(activity);
					// The ad view is created only for a new row; a recycled row only gets the
					// image and click target rebound.
					adHolder.adView=AdViewFactory.createAdView(activity,(ViewGroup)convertView,85,10,10,10,10);
					convertView.setTag(adHolder);

				}else{
					adHolder=(AdBannerHolder)convertView.getTag();
				}
					adHolder.adView.loadAd(activity,ad.imgUrl,15.0F);
					adHolder.adView.setAdIvOnClickListener(new View.OnClickListener() {
							
						@Override
						public void onClick(View v) {
				              GameUtils.reportUserStat(activity, 2, ad.adCode,300, 1, null);
				              UiUtil.openUrl((Context) activity, ad.linkUrl);
						}
					});
					break;
				}
			case 1:{
				final AdItemHolder holder;
				final ResourceAdDetailEntity ad=(ResourceAdDetailEntity) getChildData(groupPosition, childPosition);				
				if(convertView==null){
					holder=new AdItemHolder();
					convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item_ad, null);
					holder.iconView=(ImageView)convertView.findViewById(R.id.icon);
					holder.titleView=(TextView)convertView.findViewById(R.id.title);
					holder.briefView=(TextView)convertView.findViewById(R.id.brief);
					holder.actionView=convertView.findViewById(R.id.sprend_action);
					convertView.setTag(holder);
				}else{
					holder=(AdItemHolder)convertView.getTag();
				}
				holder.titleView.setText(ad.getTitle());
				holder.briefView.setText(ad.brief);
				ImageUtil.loadIcon(activity,ad.imgUrl, holder.iconView, true);
				holder.actionView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			              GameUtils.reportUserStat(activity, 2, ad.adCode,
			          			          		300, 1, null);
			              UiUtil.openUrl((Context) activity, ad.linkUrl);
					}
				});
				break;
			}
			default:{
				// Resource rows pass refreshHandler so a panel can ask both lists to redraw, and
				// downloadNames with downloadManager so it can show each item's download and apply
				// state.
				TextureDetailPanel holder=null;
				if (convertView == null) {
					convertView = LayoutInflater.from(activity).inflate(R.layout.texture_download_item,null);
					holder = new TextureDetailPanel();
					holder.initViews(convertView);
					holder.descriptionView=(TextView)convertView.findViewById(R.id.label);
					holder.statusIcon=(ImageView)convertView.findViewById(R.id.check_icon);
					holder.cornerIcon=(ImageView)convertView.findViewById(R.id.corner_icon);
					convertView.setTag(holder);
				}else{
					holder=(TextureDetailPanel)convertView.getTag();
				}
				ResourceDetailEntity item=getChildData(groupPosition, childPosition);
				try {
					holder.bind(activity,TextureResourceFragment.this,false, item, downloadNames,downloadManager, refreshHandler,null,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}}
			return convertView;
		}
		
		/**
		 * Returns 0 for a null group or child list, and also when the lookup throws.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				if(getGroupData(groupPosition)==null||getGroupData(groupPosition).getDataItems()==null){
					return 0;
				}
				return getGroupData(groupPosition).getDataItems().size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return getGroupData(groupPosition);
		}
		@Override
		public int getGroupCount() {
			return resourceGroups == null ? 0 : resourceGroups.size();
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		/**
		 * The date text labels the group with its timestamp, and the checkbox only mirrors the
		 * expanded state.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.map_resource_list_item, null);
				holder = new GroupHolder();
				holder.dateText = (TextView) convertView.findViewById(R.id.date);
				holder.expandCheck=(CheckBox) convertView.findViewById(R.id.spread_group);
				convertView.setTag(holder);
			} else {
				holder=(GroupHolder) convertView.getTag();
			}
			MapReflashResource group = getGroupData(groupPosition);
			if (group != null) {
				holder.dateText.setText(group.getTimestamp());
				
			}
			holder.expandCheck.setChecked(isExpanded);
			return convertView;
		}
		
		/**
		 * Ids are plain positions that shift when an ad is inserted, so they are not declared
		 * stable.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);

		}
		
		class GroupHolder {
			TextView dateText;
			CheckBox expandCheck;
		}
	

	}


	/**
	 * Backs the text-ad grid. setAds keeps the given list reference and does not redraw, so
	 * callers follow it with notifyDataSetChanged, as loadTopAds does.
	 */
	class TopBannerAdapter extends BaseAdapter {
		private List<AdInfo> ads;
		private Activity activity;
		public TopBannerAdapter(Activity activity) {
			this.activity = activity;
		}
		public void setAds(List<AdInfo> ads) {
			this.ads = ads;
		}
		@Override
		public int getCount() {
			return ads == null ? 0 : ads.size();
		}
		@Override
		public Object getItem(int position) {
			return ads == null ? null : ads.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BannerViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.item_community_top_grid_view, null);
				holder = new BannerViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.tag_image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);

			} else {
				holder = (BannerViewHolder) convertView.getTag();
			}
			try {
				AdInfo ad = (AdInfo) getItem(position);
				if (ad != null) {
					ImageUtil.loadImage(activity, 
							ad.getImgUrl(), holder.image);
					holder.title.setText(ad.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class BannerViewHolder {
			ImageView image;
			TextView title;
		}
	}

	/**
	 * Holds one prebuilt ImageView per page, with a wrap copy at each end; ads A, B, C give pages
	 * C, A, B, C, A. It listens to its own pager so onPageSelected can jump from a copy to the
	 * matching real page.
	 */
	class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
		private List<AdInfo> ads = new ArrayList<AdInfo>();
		private LinkedList<View> pageViews = new LinkedList<View>();
		private ViewPager viewPager;
		private Activity activity;
		private Callback pageListener;
		private String tabTitle;

		public BannerPagerAdapter(Activity activity,String tabTitle,ViewPager viewPager,Callback pageListener){
			this.activity = activity;
			this.viewPager = viewPager;
			this.pageListener=pageListener;
			this.tabTitle=tabTitle;
			viewPager.setOnPageChangeListener(this);
		}
		// Pages are wrapped with a copy of the last ad in front and of the first ad at the end for cyclic scrolling
		private void rebuildPages(){
			if(ads.size()>0){
				pageViews.clear();
				addPageView(ads.get(ads.size()-1));
				for(AdInfo item:ads)
					addPageView(item);
				addPageView(ads.get(0));
			}
			notifyDataSetChanged();
		}
		/**
		 * Maps a page index to an ad index by subtracting the leading copy. For ads A, B, C, page
		 * 1 gives A and page 3 gives C; an index outside the list is caught and returns null.
		 */
		public AdInfo getAdAt(int index){
			try {
				if(index == 0)
					return ads.get(index);
				else
					return ads.get(index-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * The ad id becomes the view id, and the image is loaded into a view scaled to fill the
		 * page.
		 */
		public void addPageView(AdInfo ad){
		    String imgUrl = ad.getImgUrl();
		    int id = ad.getId();
			ImageView iv = new ImageView(activity);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setId(id);
			ImageUtil.loadImage(activity, imgUrl, iv);
			pageViews.add(iv);
		}
		/**
		 * A null or empty list is ignored, so the last non-empty set of pages stays in place.
		 */
		public void setAds(List<AdInfo> list){
			if(list != null && list.size() > 0){
				ads.clear();
				ads.addAll(list);
				rebuildPages();
			}
		}
		@Override
		 public void destroyItem(ViewGroup container, int position, Object object) { 
		    ((ViewPager) container).removeView((ImageView) object);
		 } 
		@Override
		public int getCount() {
			return pageViews.size();
		}
		/**
		 * Returns the prebuilt view for this page. The click handler resolves the ad through
		 * getAdAt only when tapped, and a missing URL ignores the tap.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final View iv = pageViews.get(position);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdInfo ad = getAdAt(position);
					if (ad == null || StringUtil.isBlank(ad.getOrgUrl())) {
						return;
					}
					StatisticsUtil.onEvent(activity, "map_hot_list_ad_image_link/"+ad.getName(), "map_hot_list_ad_image_link");
					GameUtils.setMcResourceStart(activity, 2, ad.getId(), 300, 1);
					UiUtil.openUrl((Context) activity, ad.getOrgUrl());	
				}
			});
			((ViewPager) container).addView(iv,0);
			return iv;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		
		@Override
		public void onPageScrollStateChanged(int position) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		/**
		 * Landing on a copy jumps, without animation, to the matching real page; with 3 ads, page
		 * 0 goes to 3 and page 4 goes to 1. The listener then gets the zero-based ad index
		 * position-1, so page 3 reports 2.
		 */
		@Override
		public void onPageSelected(int position) {
			if(pageViews.size() > 1){
				if (position < 1) {
					position = ads.size();
					viewPager.setCurrentItem(position,false);
				} else if (position > ads.size()) {
					position = 1;
					viewPager.setCurrentItem(position,false);
				}
			}
			 if (pageListener != null&&position>=1)
			    {
			    	pageListener.invoke(position-1);
			    }
		}
	}



	/**
	 * Turns the first argument into a page number through its string form and highlights that dot.
	 * A null argument array is ignored.
	 */
	class DotCallback implements Callback{

		@Override
		public void invoke(Object... data) {
			if (data != null)
			      {
			        Integer page = Integer.valueOf( data[0].toString());
			        if (page != null) {
			          TextureResourceFragment.this.updateDotIndicator(page);
			        }
			      }
			
		}
	}
	
	/**
	 * Feeds the recommendation strip from recommendItems and binds each row through a
	 * TextureDetailPanel with its list position.
	 */
	class RecommendAdapter extends BaseAdapter{

		public ResourceDetailEntity getEntity(int position){
			return recommendItems==null?null:recommendItems.get(position);
		}
		@Override
		public int getCount() {
			return recommendItems==null?0:recommendItems.size();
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
			TextureDetailPanel detailPanel;
			if  (convertView == null)  {
				convertView = LayoutInflater.from(activity).inflate(R.layout.texture_download_recommend_item, null);
				detailPanel= new TextureDetailPanel();
				detailPanel.initViews(convertView);
				detailPanel.descriptionView=(TextView)convertView.findViewById(R.id.label);
				detailPanel.statusIcon=(ImageView)convertView.findViewById(R.id.check_icon);
				detailPanel.cornerIcon=(ImageView)convertView.findViewById(R.id.corner_icon);
				convertView.setTag(detailPanel);
			}else{
				detailPanel=(TextureDetailPanel)convertView.getTag();
			}
			ResourceDetailEntity entity=getEntity(position);
			// Icon size depends on the base type: skin entries get a 70x70 dp square and all
			// others a 110x65 dp frame. Setting both every time keeps a recycled row from keeping
			// the previous entry's size.
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)detailPanel.iconView.getLayoutParams();
			if(entity.getBaseTypeId().intValue()==McResourceBaseTypeEnums.Skin.getCode()){
				params.width=DensityUtil.dip2px(getActivity(), 70.0F);
				params.height=DensityUtil.dip2px(getActivity(), 70.0F);
			}else{
				params.width=DensityUtil.dip2px(getActivity(), 110.0F);
				params.height=DensityUtil.dip2px(getActivity(), 65.0F);
			}
			// Unlike the main list, this binding also passes the row position and the extra option
			// flags; a bind failure is printed and the row is returned as it stands.
			try {
				detailPanel.bindWithOptions(activity,TextureResourceFragment.this, false, entity, downloadNames,
						downloadManager, refreshHandler, null, true,position, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		

	}

}

/*
 * Shows the detail page of one add-on, fetched either as a catalog resource or as a personal work,
 * and drives its download, settings and buy buttons. onActivityCreated binds the views and calls
 * loadContent, which fetches the catalog item when resourceId is positive and otherwise the
 * personal work when personalWorkId is positive. Both success callbacks store the result in the
 * shared resource field, then fill the ad, share data, detail views, relations and
 * recommendations, in that order. While resumed, a download broadcast receiver feeds the handler,
 * which shows toasts and calls updateActionButton; the button tag that method sets (0, 1 or 2)
 * decides what a click does. Installed worlds, resources and reviews are read on a background
 * executor and handed to the apply dialog on the UI thread.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter2;
import com.duowan.groundhog.mctools.activity.adapter.ResourceRelationAdapter;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.comment.DetailsScrollView;
import com.duowan.groundhog.mctools.activity.comment.RoundedCornerTransform;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.skin.ResourceDetailBigImageActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.ResourceDownloadTask.DownloadResultType;
import com.selbezo.util.DisplayUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.app.widget.TagImageSpan;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceRelationEntity;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.Callback;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 资源详情
 */
public class AddonDetailFragment extends MyWalletBuyableFragment {
	private View adLayout;
	private TextView detailInfo;
	private TextView createTime;
	private TextView recommendTitle;
	private TextView authorInfo;
	private HorizontalScrollView pagerLayout;
	private ImageView actionGo;
	private LinearLayout connectLayout;
	// 推荐
	private ScrollViewListView tagList; // 推荐标签的listView
	private ResourceAdapter2 tagAdapter;
	private View rootView;
	/**
	 * A positive resourceId selects the catalog request and takes priority over personalWorkId;
	 * both ids are saved in onSaveInstanceState and restored in onActivityCreated.
	 */
	private long resourceId;
	private long personalWorkId;
	private AddonDetailActivity activity;
	private ResourceDownloadBrocast downloadReceiver;
	/**
	 * Null until one of the two load callbacks succeeds; clickListener and bindDetailViews return
	 * early while it is still null.
	 */
	private ResourceDetailEntity resource;
	private List<McResources> resources; // 新资源
	private List<TBReview> reviews;
	private List<WorldItem> worlds;
	private McResourcesDao resourceDao;
	private ReviewDao reviewDao;
	private AddonApplyDialog addonDialog;
	private List<ResourceDetailEntity> recommendList;
	private List<ResourcesImages> resourceImages;
	private LinearLayout imgContainer;
	private TextView authorName;
	private Button actionButton;
	private View actionLayout;
	private ExpandableListView releationsList;
	private AddonManager addonItemHelper;
	/**
	 * Cached installed add-on for this resource; onResume clears it so the next button refresh
	 * looks it up again.
	 */
	private AddonItem addonItem;
	private String addonVersion;
	/**
	 * Format templates that updateActionButton fills with the current download percent, for
	 * example "45%".
	 */
	private String downloadingText;// 正在下载
	private String retryText;
	private ImageView adImage;
	private LinearLayout encryptLayout;
	private AdInfo adInfo;
	private TextView lockText;

	/**
	 * Shows the lock notice only when status equals 2 and hides the view for any other status; a
	 * null opinion is formatted as an empty reason. The text starts with two spaces, and the span
	 * over index 0 to 1 draws the tip drawable in place of the first space, so the icon sits in
	 * front of the message.
	 */
	public static void showLockTip(TextView lockText, int status, String statusOpinion) {
		if (status == 2) {
			SpannableString ss = new SpannableString(String.format("  该资源已被锁定,原因:%s",
					statusOpinion == null ? "" : statusOpinion));
			ss.setSpan(new TagImageSpan(lockText.getContext(), R.drawable.review_tips02), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			lockText.setText(ss);
			lockText.setVisibility(View.VISIBLE);
		} else {
			lockText.setVisibility(View.GONE);
		}
	}

	/**
	 * Public no-argument constructor lets the framework re-create the fragment; the ids are then
	 * restored from the saved state in onActivityCreated.
	 */
	public AddonDetailFragment() {

	}

	/**
	 * 播放视频
	 * @param url
	 */
	private void playVideo(String url, String videodefinition) {
		// The player gets the video id, title and the full list of definition items from
		// resource.resourcesVideos. This is only reached from the cover click in showImages, which
		// has already checked those fields.
		int videoDefinitionCode = VideoTypeUtils.getTypeCode(videodefinition);
		VideoPlayingActivity.launch(activity, resource.resourcesVideos.vid, url, resource.getTitle(), videoDefinitionCode, resource.resourcesVideos.items);
	}

	private void loadContent() {
		// Without a network the request is skipped: the action bar is hidden, the connect layout
		// shows the no-wifi text, and the activity's tag layout is hidden. If neither id is
		// positive, nothing is loaded and the scroll view stays hidden.
		if (!NetToolUtil.isNetworkAvailable(activity)) {
			showConnectNetToast();
			actionLayout.setVisibility(View.GONE);
			connectLayout.setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.connnet_desc)).setText(activity.getResources().getString(
					R.string.no_wifi));
			activity.setTagLayoutVisible(false);
			return;
		}
		if (resourceId > 0) {
			loadResourceDetail();
		} else if (personalWorkId > 0) {
			loadPersonalWork();
		}
	}

	/**
	 * Requests the catalog detail and, on success, stores it in resource before any view binding,
	 * because buildShareEntity, bindDetailViews and the later steps all read that field.
	 */
	private void loadResourceDetail() {
		showLoading();
		ApiClient.getResourceApi().getResourceDetail(resourceId + "",
				new ApiCallback2<ResourceDetailRespone>() {
					@Override
					public void onApiSuccess(ResourceDetailRespone value) {
						// The reply can arrive after the fragment is detached, when getView and
						// getString are unusable. isCanceled reports the same condition back to
						// the API client.
						if (!isAdded()) {
							return;
						}
						hideLoading();
						// A null reply or a reply without resources keeps the action bar hidden
						// and shows the connect layout, while the scroll view stays hidden.
						if (value == null || value.getResources() == null) {
							actionLayout.setVisibility(View.GONE);
							connectLayout.setVisibility(View.VISIBLE);
							return;
						}
						activity.setTagLayoutVisible(true);
						actionLayout.setVisibility(View.VISIBLE);
						scrollView.setVisibility(View.VISIBLE);
						resource = value.getResources();
						// Expansion packages take the recommendation slot: if any are returned,
						// the section title switches to the package title and lists them.
						// Otherwise it shows the hot recommendations.
						if (value.extPkgs != null && value.extPkgs.size() > 0
								) {
							recommendTitle.setText(getString(R.string.resource_details_expand_package_title));
							recommendList = value.extPkgs;
						} else {
							recommendTitle.setText(getString(R.string.texture_about_hot));
							recommendList = value.getRecommend();
						}
						// The ad must be stored before updateAd reads it. A received ad is
						// reported with first argument 1 here, and updateAd reports a click with
						// first argument 2.
						adInfo = value.ads;// 初始化广告参数
						if (adInfo != null) {
							GameUtils.reportUserStat(activity, 1, adInfo.getId(),
									300, 1, null);
						}
						updateAd();
						activity.buildShareEntity(resource);
						bindDetailViews();
						showRelations(value.getReleations());
						// The recommendation block is shown only for a non-empty list; a null or
						// empty list hides the whole relative layout.
						if (recommendList != null && recommendList.size() > 0) {
							getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
							tagAdapter.setItems(recommendList);
							tagAdapter.notifyDataSetChanged();
						} else {
							getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
						}
						// addonVersion is passed to checkGameInstalled when the action button is
						// clicked, so it has to be set after resource arrives.
						addonVersion = ResourceCache.formatVersions(resource.getVersions(), McResourceBaseTypeEnums.Addon.getCode());
						// The encryption notice is shown only when encryptType is positive.
						if(resource.getEncryptType()>0){
							encryptLayout.setVisibility(View.VISIBLE);
						}else{
							encryptLayout.setVisibility(View.GONE);
						}

						// Resets the position so freshly bound content starts at the top.
						scrollView.scrollTo(0, 0);
					}

					@Override
					public void onApiFailure(int type, String msg) {
						if (!isAdded()) {
							return;
						}
						hideLoading();
						ToastUtil.showMessage(activity.getApplicationContext(), msg);
					}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}

				});

	}

	private void loadPersonalWork() {
		showLoading();
		// Fetches a personal work by both ids. Its item is converted with toResourceDetail so the
		// rest of the fragment treats it like a catalog resource. This path never touches the
		// encryption layout or the recommendation title.
		ApiClient.getPersonalWorkApi().getPersonalWorkDetail(personalWorkId,
				resourceId, new ApiCallback2<PersonalWorksResult>() {
					@Override
					public void onApiSuccess(PersonalWorksResult value) {
						if (!isAdded()) {
							return;
						}
						hideLoading();
						if (value == null || value.items == null) {
							actionLayout.setVisibility(View.GONE);
							connectLayout.setVisibility(View.VISIBLE);
							return;
						}
						activity.setTagLayoutVisible(true);
						actionLayout.setVisibility(View.VISIBLE);
						scrollView.setVisibility(View.VISIBLE);
						resource = value.items.toResourceDetail();
						addonVersion = ResourceCache.formatVersions(resource.getVersions(), McResourceBaseTypeEnums.Addon.getCode());
						recommendList = value.recommend;
						adInfo = value.ads;// 初始化广告参数
						if (adInfo != null) {
							GameUtils.reportUserStat(activity, 1, adInfo.getId(),
									300, 1, null);
						}
						updateAd();
						// Deleting is offered only when the server allows it, the work's author id
						// equals the logged-in user id, and a user is logged in.
						activity.setDeletable((value.items.canDelete && (value.items.authorUserId == ((MyApplication) activity
								.getApplication()).getLoginUserId())) && ((MyApplication) activity.getApplication()).isLoggedIn());
						activity.buildShareEntity(resource);// 通知已获取资源详情
						bindDetailViews();
						showRelations(value.releations);
						if (recommendList != null && recommendList.size() > 0) {
							getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
							tagAdapter.setItems(recommendList);
							tagAdapter.notifyDataSetChanged();
						} else {
							getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
						}
						scrollView.scrollTo(0, 0);
					}

					@Override
					public void onApiFailure(int type, String msg) {
						if (!isAdded()) {
							return;
						}
						hideLoading();
						ToastUtil.showMessage(activity.getApplicationContext(), msg);
					}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}
				});

	}

	private DetailsScrollView scrollView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All lookups use getView, so they run here, after onCreateView has inflated the layout.
		imgContainer = (LinearLayout) getView().findViewById(R.id.img_container);
		pagerLayout = (HorizontalScrollView) getView().findViewById(R.id.pager_layout);
		detailInfo = (TextView) getView().findViewById(R.id.detail_info);
		createTime = (TextView) getView().findViewById(R.id.create_time);
		lockText = (TextView) getView().findViewById(R.id.txt_lock);
		tagList = (ScrollViewListView) getView().findViewById(R.id.tag_list);
		actionButton = (Button) getView().findViewById(R.id.action);
		actionLayout = getView().findViewById(R.id.action_layout);
		authorName = (TextView) getView().findViewById(R.id.author_name);
		authorInfo = (TextView) getView().findViewById(R.id.author_info);
		actionGo = (ImageView) getView().findViewById(R.id.action_go);
		releationsList = (ExpandableListView) getView().findViewById(R.id.releations_list);
		encryptLayout = (LinearLayout) getView().findViewById(R.id.ly_encrypt);
		recommendTitle = (TextView) getView().findViewById(R.id.tuijian);

		// The two buttons share clickListener, which tells them apart by view id.
		actionGo.setOnClickListener(clickListener);

		scrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);

		// Hidden until a load succeeds; the success callbacks make it visible again.
		scrollView.setVisibility(View.GONE);
		actionButton.setOnClickListener(clickListener);
		// 初始化推荐的列表
		activity = (AddonDetailActivity) getActivity();
		final AddonDetailFragment fragment = this;
		tagAdapter = new ResourceAdapter2(activity, R.layout.map_tag_list, 0,
				new ResourceAdapter2.ResourceClickCallback() {

					// Choosing a recommendation unregisters the download receiver and finishes the
					// current activity before logging the event.
					@Override
					public void onResourceClicked() {
						fragment.unregisterDownloadReceiver();
						fragment.activity.finish();
						StatisticsUtil.onEvent(fragment.activity, "mc_map_related_recommend", null);

					}
				});
		tagList.setAdapter(tagAdapter);

		resourceDao = new McResourcesDao(activity);
		reviewDao = new ReviewDao(activity);
		addonDialog = new AddonApplyDialog(activity);
		addonItemHelper = AddonHelper.getManager(activity);

		// Saved ids replace the constructor values, so a re-created fragment reloads the same
		// item.
		if (savedInstanceState != null) {
			personalWorkId = savedInstanceState.getLong("personalWorkId");
			resourceId = savedInstanceState.getLong("resourceId");
		}


		// The window root is used so that later lookups can reach views outside this fragment's
		// own layout, such as the top bar, the ad block and the property row.
		rootView = getView().getRootView();

		final RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.top);
		// Global layout fires on every layout pass. The zero check stores the first non-zero
		// height of the top bar once and passes it to the scroll view; while the height is still 0
		// it keeps retrying on later passes.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (topHeight == 0) {
					topHeight = layout.getHeight();
					scrollView.setTopHeight(topHeight);
				}
			}
		});
		downloadingText = activity.getResources().getString(R.string.btn_downloading);
		retryText = activity.getResources().getString(R.string.btn_retry);
		// Called last so that every view field, the adapter, the DAOs and the dialog exist before
		// any callback touches them.
		loadContent();
	}

	/**
	 * 0 means the top bar has not been measured yet.
	 */
	private int topHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the layout params declared on the root of the inflated XML are not
		// applied.
		return inflater.inflate(R.layout.resource_detail_activity, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also unregisters here; the null check inside unregisterDownloadReceiver makes a second
		// call after onPause do nothing.
		unregisterDownloadReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterDownloadReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers only when no receiver is held. Together with the unregister in onPause, this
		// gives one registration per resume and pause cycle, listening for add-on download
		// progress.
		if (downloadReceiver == null) {
			downloadReceiver = new ResourceDownloadBrocast(handler);
			activity.registerReceiver(downloadReceiver,
					new IntentFilter("PROGRESS_DOWNLOAD_ADDON"));
		}
		// Reloads local worlds, resources and reviews on every resume so the apply dialog reflects
		// changes made on other screens.
		loadLocalData();

		// Clearing the cached add-on makes refreshDownloadProgress look up the installed add-on
		// again, for example after it was installed or removed elsewhere.
		addonItem = null;
		refreshDownloadProgress();
	}

	/**
	 * Sets the two ids directly; they outlive re-creation only through onSaveInstanceState.
	 */
	public AddonDetailFragment(long personalWorkId, long resourceId) {
		super();
		this.personalWorkId = personalWorkId;
		this.resourceId = resourceId;
	}

	/**
	 * Used by bindDetailViews when the resource is locked, so the activity hides its favorite
	 * button.
	 */
	private void updateActivityState() {
		if (activity != null) {
			activity.hideFavoriteButton();//刷新游戏锁定状态
		}
	}

	/**
	 * Shows the outer ad block only when the loaded detail carried an ad. After the image loads,
	 * its height is scaled so the picture fills the screen width minus 20dp with its aspect ratio
	 * kept. Example: 1080 px screen at 3x density gives imageW 1020, and a 640x200 bitmap gives
	 * imageH 1020*200/640 = 318 after integer division.
	 */
	private void updateAd() {
		if (adInfo != null) {
			getView().findViewById(R.id.ad_out_layout).setVisibility(View.VISIBLE);
			adLayout = rootView.findViewById(R.id.ad_layout);
			adImage = (ImageView) rootView.findViewById(R.id.ad_image);
			adLayout.setVisibility(View.VISIBLE);
			String imageUrl = adInfo.getImgUrl();
			ImageLoader.load(activity, imageUrl, adImage, new ImageLoader.ImageLoadCallback(){
				@Override
				public void onError() {

				}

				@Override
				public void onSuccess() {
					// The success path relies on the loaded drawable being a BitmapDrawable for
					// this cast.
					Bitmap bitmap =((BitmapDrawable) adImage.getDrawable()).getBitmap();
					if(bitmap!=null){
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						DisplayMetrics metric = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
						int screenW = metric.widthPixels;
						int imageW = screenW - DensityUtil.dip2px(activity,20);
						int imageH = imageW * height / width;
						RelativeLayout.LayoutParams adImageLayoutParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
						adImageLayoutParams.height = imageH;
						adImage.requestLayout();
					}
				}
			});
			// A click reports the stat with first argument 2, then opens the ad's original URL.
			adImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					GameUtils.reportUserStat(activity, 2, adInfo.getId(),
							300, 1, null);
					UiUtil.openUrl(activity,adInfo.getOrgUrl());
				}
			});
		}else{
			getView().findViewById(R.id.ad_out_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads local data on the engine's executor. Local resources, reviews and worlds are read only
	 * when the install type is not ChinaGame; otherwise they keep their previous values, or become
	 * empty lists if they were null. The dialog update is posted back to the UI thread because the
	 * dialog is a view object.
	 */
	public void loadLocalData() {
		Engine.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
					resources = resourceDao.listByBaseType(1);
				}
				if (resources == null)
					resources = new ArrayList<McResources>();
				if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
					reviews = reviewDao.listByBaseType(1);
				}
				if (reviews == null)
					reviews = new ArrayList<TBReview>();
				if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
					worlds = GameWorldManager.listWorldsByLevelTime(activity);
				}
				if (worlds == null)
					worlds = new ArrayList<WorldItem>();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (addonDialog != null) {
								addonDialog.setData(worlds, resources, reviews, reviewDao);
								addonDialog.refresh();
							}
						}
					});
				}
			}
		});

	}

	/**
	 * Chooses the button state. If a progress entry exists for this resource id, the button shows
	 * the percent with the downloading template when resultCode is the downloading code and with
	 * the retry template otherwise, and gets tag 2. Without progress it shows settings with tag 1
	 * for an installed add-on, the lock text with tag 2 for status 2, or download plus the file
	 * size with tag 0. The buy button is refreshed afterwards. Any exception is caught and
	 * printed, so the button stays as far as it got.
	 */
	public void updateActionButton(int resultCode) {
		try {
			if (resource != null && ResourceCache.downloadProgress.containsKey(resource.getId())) {
				actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
				if (resultCode == DownloadResultType.downloading.getCode()) {
					actionButton.setText(String.format(downloadingText, ResourceCache.downloadProgress.get(resource.getId())
							+ "%"));
				} else {
					actionButton.setText(String.format(retryText, ResourceCache.downloadProgress.get(resource.getId()) + "%"));
				}
				actionButton.setTag(2);// 下载状态
			} else {
				// The installed add-on is looked up only until it is found. After that the cached
				// item is reused until the next resume.
				if (addonItem == null) {
					addonItem = addonItemHelper.findAddonById(resource.getId());
				}
				if (addonItem != null) {
					actionButton.setText(activity.getResources().getString(R.string.btn_settings));
					actionButton.setTag(1);// 设置
					actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
					activity.downloaded = true;
				} else if (resource.getStatus() == 2) {
					actionButton.setText(R.string.btn_lock_download);
					actionButton.setTag(2);//无法安装
					actionButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
				} else {
					actionButton.setText(activity.getResources().getString(R.string.btn_download) + "\t\t"
							+ FileSizeUtil.formatFileSizeText(activity, resource.getObjectSize().toString()));
					actionButton.setTag(0);// 下载
					actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
				}
			}

			// Runs after the tag and text are set, so the buy binding sees the final state of
			// actionButton.
			onRefreshUi(getPresenter());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles both buttons. Tag 2, used for both downloading and locked, matches neither branch,
	 * so such clicks do nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_go:
				activity.openMyResources();
				break;
			case R.id.action:
				// Clicks are ignored until a detail has loaded.
				if (resource == null) {
					return;
				}

				// The tag is read through toString, so updateActionButton must already have set
				// it; that happens in refreshDownloadProgress during onResume and bindDetailViews.
				int actionTag = Integer.valueOf(v.getTag().toString());
				if (actionTag == 0) {
					
					
					DialogHelper.checkGameInstalled(activity, 77, addonVersion, new Callback(){

						@Override
						public void invoke(Object... args) {
							// Continues only when the callback's first argument equals "1"; the
							// download also needs a network and otherwise shows the no-wifi toast.
							// The author id passed is -1 when the resource has no user.
							if(args!=null&&args[0].equals("1")){
								StatisticsUtil.onEvent(activity, "addon_detail_download_onclick", null);
								if (NetToolUtil.isNetworkAvailable(activity)) {
									// 下载扩展包
									UiUtil.downloadResource(resource, resource.getUserSimple() != null ? resource
											.getUserSimple().getUserId() : -1, "mctools/addon", activity);
								} else {
									ToastUtil.showToast(activity.getApplicationContext(), R.string.no_wifi);
								}
							}
							
						}});

				} else if (actionTag == 1) {
					
					DialogHelper.checkGameInstalled(activity, 77, addonVersion, new Callback(){

						@Override
						public void invoke(Object... args) {
							if(args!=null&&args[0].equals("1")){
								// Falls back to a lookup by the resource address when the id
								// lookup found nothing. The dialog is applied and shown only when
								// both the pack id and the pack version are present; otherwise an
								// error toast appears.
								if (addonItem == null) {
									addonItem = addonItemHelper.findAddonByName(resource.getAddress());
								}
								if (addonItem.getAddonPackId() == null || addonItem.getAddonPackVersion() == null) {
									ToastUtil.showMessage(activity.getApplicationContext(), R.string.addon_erron_tip);
								} else {
									addonDialog.applyAddon(addonItem);
									addonDialog.show();
								}
							
							}
							
						}});
					
					
				}

				break;
			}
		}
	};

	/**
	 * Does nothing for a null or empty list, which leaves any previous adapter in place.
	 */
	public void showRelations(List<ResourceRelationEntity> relations) {
		if (relations != null && relations.size() > 0) {
			// 初始化
			ResourceRelationAdapter adapter = new ResourceRelationAdapter(activity, relations);
			releationsList.setAdapter(adapter);


            //点击不可收起
            releationsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

				// Returning true consumes group clicks, so the groups, expanded below, can never
				// be collapsed.
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
					return true;
				}
			});

            //默认全部展开
            for(int i = 0 ;i < adapter.getGroupCount() ;i++){
                releationsList.expandGroup(i);
            }

		}
	}

	/**
	 * 注销广播
	 */
	public void unregisterDownloadReceiver() {
		if (downloadReceiver != null) {
			activity.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

	}

	/**
	 * Fills the header, description, images, counters, version tag and author block from resource,
	 * and returns at once while it is null.
	 */
	public void bindDetailViews() {
		if (resource == null) {
			return;
		}

		LinearLayout propLayout = (LinearLayout) rootView.findViewById(R.id.prop_layout);

		ImageView officialFlag = (ImageView) rootView.findViewById(R.id.official_flag);
		TextView titleMap = (TextView) rootView.findViewById(R.id.title_map);
		TextView commentView = (TextView) rootView.findViewById(R.id.comment);
		TextView sizeView = (TextView) rootView.findViewById(R.id.size);
		TextView sizeFavView = (TextView) rootView.findViewById(R.id.size_fav);
		// The official flag shows when verifyStatus is null or 8. A recommend value of "1" picks
		// the recommend drawable; any other value picks the record drawable.
		if (resource.verifyStatus == null
				|| resource.verifyStatus.intValue() == 8) {
			if ("1".equals(resource.recommend)) {
				officialFlag.setImageResource(R.drawable.res_new_recommend);
			} else {
				// 不推荐的资源也显示资源推荐标签
				officialFlag.setImageResource(R.drawable.res_new_record);
			}
			officialFlag.setVisibility(View.VISIBLE);

		} else {
			officialFlag.setVisibility(View.GONE);
		}

		ImageView cornerIcon = (ImageView) rootView.findViewById(R.id.corner_icon);
		// The corner icon comes only from the first special label, and only when that label has a
		// non-blank icon.
		if(resource.texingLabel != null && cornerIcon!=null && resource.texingLabel.size()>0 && !StringUtil.isBlank(resource.texingLabel.get(0).attributeIcon) ){
			cornerIcon.setVisibility(View.VISIBLE);
			ImageLoader.load(activity,resource.texingLabel.get(0).attributeIcon,cornerIcon);
		}else{
			cornerIcon.setVisibility(View.GONE);
		}
		titleMap.setText(resource.getTitle());
		if (resource.getMcType() != null) {
			commentView.setText(resource.getMcType().getTypeName());
		}
		// Status drives the lock notice and the activity's map index, and status 2 also hides the
		// favorite button.
		showLockTip(lockText, resource.getStatus(), resource.statusOpinion);
		activity.setMapIndex(resource.getStatus());
		if (resource.getStatus() == 2) {
			updateActivityState();
		}
		detailInfo.setText(resource.getDescription());
		createTime.setText(String.format("创建时间：%s",
				DateUtil.formatWithFormat(resource.getCreateTime(), DateUtil.slashDate)));

		showImages();

		sizeView.setVisibility(View.VISIBLE);
		if (resource.getStatDl() != null) {
			sizeView.setText(GameUtils.formatCount(resource.getStatDl().getTotalCount(), "%1$s"));
		}

		sizeFavView.setVisibility(View.VISIBLE);
		if (resource.getStatStore() != null) {
			sizeFavView.setText(GameUtils.formatCount(resource.getStatStore().getTotalCount(), "%1$s"));
		}
		// 更新地图版本
		TextView versionTag = new TextView(activity);
		versionTag.setTextColor(Color.parseColor("#ffffff"));
		versionTag.setTextSize(11);
		ResourceCache.showVersions(resource.getVersions(), resource.getBaseTypeId(), versionTag);

		if (versionTag.getVisibility() == View.GONE) {
			versionTag.setVisibility(View.INVISIBLE);
		}
		versionTag.setBackgroundResource(R.drawable.res_new_green_frame);
		versionTag.setPadding(DensityUtil.dip2px(activity, 5), DensityUtil.dip2px(activity, 1),
				DensityUtil.dip2px(activity, 5), 0);
		propLayout.addView(versionTag);
		// Refreshes the button here because resource has only just been set, so the download,
		// settings or lock state can now be worked out.
		refreshDownloadProgress();
		// With user data, the author block shows reward data, an optional studio, badges, avatar,
		// signature (or the default tip when blank), an auth icon, and a click through to the
		// user's home page. Without it, only the plain author name is shown and the head, arrow
		// and studio views are hidden.
		if (resource.getUserSimple() != null) {
			activity.setRewardData(resource.userSimple, resource);
			if (resource.getUserSimple().apiStudio != null) {
				getView().findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
				if (!StringUtil.isBlank(resource.getUserSimple().apiStudio.iconUrl)) {
					ImageLoader.loadIcon(activity, resource.getUserSimple().apiStudio.iconUrl,
							(ImageView) getView().findViewById(R.id.workroom_head));
				}
				((TextView) getView().findViewById(R.id.workroom_name))
						.setText(resource.getUserSimple().apiStudio.name);
			} else {
				getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
			}

			activity.loadRewardInfo(resource.getUserSimple().getUserId());
			UserBadgeRenderer.setNicknameWithBadges(activity, authorName, resource.getUserSimple(), resource
					.getUserSimple() != null && !TextUtils.isEmpty(resource.getUserSimple().permItemCodeStr), false, true,
					true, null);
			if (!StringUtil.isBlank(resource.getUserSimple().getAvatarUrl())) {
				activity.findViewById(R.id.head).setVisibility(View.VISIBLE);
				ImageLoader.load(activity, resource.getUserSimple().getAvatarUrl(),
						(ImageView) activity.findViewById(R.id.head), null,
						new RoundedCornerTransform(0), null, null);
			}
			authorName.setText(resource.getUserSimple().getNickName());
			authorInfo.setText(StringUtil.isBlank(resource.getUserSimple().getSignature()) ? getString(R.string.user_sign_default_tips)
					: resource.getUserSimple().getSignature());
			if (resource.getUserSimple().isAuthed()) {
				if (!StringUtil.isBlank(resource.getUserSimple().authTypeImgUrl)) {
					ImageView renzhenIcon = (ImageView) getView().findViewById(R.id.icon_renzhen);
					renzhenIcon.setVisibility(View.VISIBLE);
					ImageLoader.load(activity, resource.getUserSimple().authTypeImgUrl, renzhenIcon);
				}
			}

			activity.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, UserHomePageActivity.class);
					intent.putExtra("userId", resource.getUserSimple().getUserId());
					startActivity(intent);
				}
			});
		} else {

			authorName.setText(resource.getAuthorUserName());
			activity.findViewById(R.id.head).setVisibility(View.GONE);
			activity.findViewById(R.id.right_icon).setVisibility(View.GONE);
			getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Passes the downloading code, so a cached progress entry is shown with the downloading
	 * template rather than the retry one.
	 */
	public void refreshDownloadProgress() {
		updateActionButton(DownloadResultType.downloading.getCode());
	}

	/**
	 * Rebuilds the gallery from scratch: an optional video cover first, then one view per
	 * screenshot. The scroller is hidden when nothing was added.
	 */
	public void showImages() {
		imgContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (resource.resourcesVideos != null && !StringUtil.isBlank(resource.resourcesVideos.coverImage)) {
			View resourceView = inflater.inflate(R.layout.map_image, null);
			resourceView.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
			final ImageView imageView = (ImageView) resourceView.findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String image = resource.resourcesVideos.coverImage;
			String address = "";
			// A cover path not starting with "http" is treated as relative and gets the image host
			// prefix.
			if (image.startsWith("http")) {
				address = image;
			} else {
				address = "http://img.cdn.example" + image;
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Plays one URL picked at random from the first definition item. With 3 URLs,
					// Math.random()*3 falls in [0,3) and the cast gives index 0, 1 or 2. Off WiFi,
					// the user must confirm before playback starts.
					if (resource.resourcesVideos.items != null && resource.resourcesVideos.items.size() > 0) {
						JsToJavaResponse.ClearItem firstClearItem = resource.resourcesVideos.items.get(0);
						if (firstClearItem.getUrls() != null && firstClearItem.getUrls().size() > 0) {

							final String videoUrl = firstClearItem.getUrls().get((int) (Math.random() * firstClearItem.getUrls().size()));
							final String videodefinition = firstClearItem.getDefinition();
							if (!NetToolUtil.isWifiConnected(activity)) {
								new AlertDialog.Builder(activity).setTitle("提示").setMessage("你当前不是WiFi网络,是否要继续播放?").setNegativeButton("取消",
										null).setPositiveButton("播放", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										playVideo(videoUrl, videodefinition);
									}
								}).show();
							} else {
								playVideo(videoUrl, videodefinition);
							}
						}
					}
				}
			});
			try {
				ImageLoader.load(activity, address, imageView, DisplayUtil.dp2px(activity, 215.0F), 0, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			imgContainer.addView(resourceView);
		}
		resourceImages = resource.getResourcesImages();
		if (resourceImages != null && resourceImages.size() > 0) {
			for (int i = 0; i < resourceImages.size(); i++) {
				View resourceView = inflater.inflate(R.layout.map_image, null);
				final ImageView imageView = (ImageView) resourceView.findViewById(R.id.imageView);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String image = resourceImages.get(i).getSmallImageUrl();
				String address = image;
				// The index is stored in the tag so that the click opens the big-image screen at
				// this picture, passing the whole list, the title and a rotate value of 90.
				imageView.setTag(i);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ResourceDetailBigImageActivity.class);
						intent.putExtra("imageList", (Serializable) resourceImages);
						intent.putExtra("position", imageView.getTag().toString());
						intent.putExtra("title", resource.getTitle());
						intent.putExtra("rotate", 90);
						startActivity(intent);
					}
				});
				try {
					ImageLoader.load(activity, address, imageView, DisplayUtil.dp2px(activity, 215.0F), 0, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				imgContainer.addView(resourceView);
			}
		}
		if (imgContainer.getChildCount() == 0) {
			pagerLayout.setVisibility(View.GONE);
		} else {
			pagerLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives messages from the download receiver, with the result code in arg1. Code 10 shows no
	 * toast, 1 shows the success toast, 0 shows nothing, and other codes show the
	 * DownloadResultType name, or the generic failure toast when no name exists and the code is
	 * negative. The button is then refreshed with the same code once a detail is loaded.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			msg.obj.toString();
			if (result != 10) {
				if (result == 1) {
					ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_download_success);
				} else if (result == 0) {

				} else {
					String toastString = DownloadResultType.getName(result);

					if (!StringUtil.isBlank(toastString)) {
						ToastUtil.showMessage(activity.getApplicationContext(), toastString);
					} else {
						if (result < 0) {
							ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_download_faild);
						}
					}
				}
			}
			if (resource != null) {
				updateActionButton(result);
			}
		};
	};

	/**
	 * Stores both ids so a re-created fragment can reload the same item.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("personalWorkId", personalWorkId);
		outState.putLong("resourceId", resourceId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the buy controls to the loaded resource, the action button and the size view, but only
	 * when a presenter exists.
	 */
	@Override
	public void onRefreshUi(MyWalletBuyController buyController) {
		if(getPresenter()!=null){
			getPresenter().bindBuyButton( resource,actionButton, null,rootView.findViewById(R.id.size),false,getTicketEntityId(),getBuyListener());
		}

	}
}

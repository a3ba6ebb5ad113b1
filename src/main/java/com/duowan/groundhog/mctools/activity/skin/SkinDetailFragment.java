/*
 * Shows the detail page of one skin, fetched either as a published resource or as a personal work,
 * and lets the user download it, preview it in 3D and set it as the game skin. onActivityCreated
 * binds the views, restores the two ids and, when the network is up, starts the matching API call.
 * Its success callback fills resourceDetail, the recommendations, the ad and the relations, then
 * bindDetailViews renders them and starts downloadSkinFile, which caches the skin file and loads
 * it into the skin view. updateActionButton picks the button state from the download progress
 * cache, the skin manager, the local DAO and the downloaded flag, and stores it as the button tag
 * that clickListener later branches on. While the fragment is resumed, a download broadcast
 * receiver passes results to messageHandler, which applies the downloaded version and refreshes
 * the button.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter2;
import com.duowan.groundhog.mctools.activity.adapter.ResourceRelationAdapter;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.comment.DetailsScrollView;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.map.MapDetailFragment;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceRelationEntity;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.Callback;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Extends the wallet buyable fragment so that onRefreshUi can hand the action button to the buy
 * presenter each time the button state is rebuilt.
 */
public class SkinDetailFragment extends MyWalletBuyableFragment {
	/**
	 * When resourceId is not positive, this id selects the personal work API in loadResource and
	 * names the cached skin file.
	 */
	private long personalWorkId;
	ResourceDetailEntity resourceDetail;
	List<ResourceDetailEntity> recommendList;
	private SkinDetailActivity activity;
	private View rootView;
	/**
	 * Set by messageHandler after a successful download and kept across re-creation through
	 * onSaveInstanceState. updateActionButton reads it to offer setting or launching instead of
	 * downloading.
	 */
	boolean downloaded;
	/**
	 * Non-null only between onResume and onPause or onDestroy. Both of those unregister it and
	 * reset it to null, so it is never registered twice.
	 */
	ResourceDownloadBrocast downloadReceiver;
	LinearLayout imageContainer;
	TextView detailInfo;
	ScrollViewListView tagList;
	Button actionButton;
	View actionLayout;
	LinearLayout connectLayout;
	private ImageView coverImage;
	private ImageView adImage;
	private SkinCtrlView skinCtrlView;
	private TextView createTimeText;
	private TextView lockText;
	ResourceAdapter2 tagAdapter;
	/**
	 * Takes precedence over personalWorkId in loadResource and in the temp file name whenever it
	 * is greater than zero.
	 */
	private long resourceId;
	private TextView recommendTitle;
	private View adLayout;
	ImageView actionGoImage;
	DetailsScrollView detailsScrollView;
	/**
	 * Largest height seen so far for the top layout, passed on to the details scroll view.
	 */
	private int topHeight;
	TextView sizeText;
	private SkinManager skinDownloadManager;
	private McResourcesDao resourceDao;
	private TextView authorName;
	private TextView authorInfo;
	private LinearLayout encryptLayout;
	private ExpandableListView relationsList;
	private AdInfo ad;


	/**
	 * Used when the activity creates the fragment itself. The flag lets the button start in a
	 * downloaded state before any broadcast arrives.
	 */
	public SkinDetailFragment(long personalWorkId, long resourceId,boolean downloaded) {
		super();
		this.personalWorkId = personalWorkId;
		this.resourceId = resourceId;
		this.downloaded = downloaded;
	}

	/**
	 * The framework re-creates fragments through the no-argument constructor. In that case the ids
	 * and the flag come back from the saved state in onActivityCreated.
	 */
	public SkinDetailFragment() {
	};

	/**
	 * arg1 1 means the download succeeded and -1 means it failed. Any other value only refreshes
	 * the button. On success msg.obj is a semicolon-separated string: field 0 is the resource id
	 * and field 2 the version key. For example "123;a;v2" gives id 123 and key "v2", so
	 * applyVersionSkin(123, "v2") runs.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				downloaded = true;
				String dataStr = msg.obj == null ? "" : msg.obj.toString();
				String[] datas = dataStr != null ?dataStr.split(";"):null;
				Long reourceId=null;
				String versionKey = null;				
				if(datas != null && datas.length > 0 ){
					// A non-numeric first field yields null, which skips the version apply below.
					// The success toast is still shown.
					reourceId = StringUtil.parseLongOrDefault(datas[0],null);
					if(datas.length > 2)
						 versionKey = datas[2];
				}
				
				// Both parts are required. A message with only an id, such as "123", marks the
				// skin downloaded but applies no version.
				if (reourceId != null && versionKey != null) {
					skinDownloadManager.applyVersionSkin(reourceId,versionKey);
				}
				
				ToastUtil.showToast(activity, getResources().getString(R.string.toast_download_success));
				break;
			case -1:
				ToastUtil.showToast(activity, getResources().getString(R.string.toast_download_faild));
				break;
			}
			// Runs for every message, so the button switches from its downloading percentage to
			// the next state.
			updateActionButton();
		}
	};


	/**
	 * Caches the skin under external storage in mctools/skin_temp. The file is named after
	 * resourceId, or personalWorkId when resourceId is not positive, with .zip for zip skins and
	 * .png otherwise. For example resourceId 0, personalWorkId 88 and a png skin give 88.png. An
	 * existing file is reused without downloading. preview true opens the external 3D preview from
	 * the worker thread; false loads the file into skinCtrlView on the UI thread.
	 */
	private void downloadSkinFile(final boolean preview) {
		final File tmpFolder = new File(Environment.getExternalStorageDirectory(), "mctools/skin_temp");
		if (!tmpFolder.exists())
			tmpFolder.mkdirs();

		final File tmpFile;
        if(resourceDetail.isZipSkin()){
        	tmpFile = new File(tmpFolder,(resourceId > 0 ? resourceId : personalWorkId)+".zip");
        }else{
        	tmpFile = new File(tmpFolder,(resourceId > 0 ? resourceId : personalWorkId)+".png");
        }


		// 开始下载
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Only a missing file triggers a network fetch, so later calls for the same id
				// read the cached copy.
				if (!tmpFile.exists()) {
					//download
					NetToolUtil.DownloadResultType result;
					String downloadUrl = resourceDetail.isZipSkin()?resourceDetail.getSkinZipUrl():resourceDetail.getAddress();
					result = NetToolUtil.download(downloadUrl, tmpFile.getAbsolutePath(),null,null,activity);
					// retry on the mirror hosts
					if(!result.equals(NetToolUtil.DownloadResultType.sucess) && result.getReTry()){
						result = NetToolUtil.download(downloadUrl.replace("primary.cdn.example", "mirror1.cdn.example"), tmpFile.getAbsolutePath(),null,null,activity);
					}
					if(!result.equals(NetToolUtil.DownloadResultType.sucess) && result.getReTry()){
						result = NetToolUtil.download(downloadUrl.replace("primary.cdn.example", "mirror2.cdn.example"), tmpFile.getAbsolutePath(),null,null,activity);
					}
					// The failure name is shown on the UI thread because this block runs on the
					// executor thread.
					if (!result.equals(NetToolUtil.DownloadResultType.sucess)) {
						final String message = result.getName();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(activity,message);
							}
						});
					}
				}

				// openPreview is called directly on the worker thread. Any exception is reported
				// to statistics with its message appended to the event name, and a toast is posted
				// to the UI thread.
				if (preview) {
					try {
						SkinImageLoader.getInstance().openPreview(activity, tmpFile.getAbsolutePath(), null, R.drawable.cross,resourceDetail.getEncryptType());
						Log.d("SKIN", "SkinDetailFragment load3dPreview skin path:" + tmpFile.getAbsolutePath());
					} catch (Exception e) {
						StatisticsUtil.onEvent(activity, "skin_preview_exception"+"/" + e.getMessage(), null);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(activity, "加载皮肤预览插件失败.");
							}
						});
						e.printStackTrace();
					}
				} else {
					// The skin view is only touched on the UI thread. A loading failure shows a
					// toast instead of propagating.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								skinCtrlView.loadSkin(tmpFile.getAbsolutePath(), resourceDetail.getEncryptType());
							} catch (Exception e) {
								ToastUtil.showToast(activity, "加载皮肤预览插件失败.");
							}
						}
					});
				}
			}
		});

	}

	/**
	 * A published resource wins when both ids are set. If neither id is positive, no request is
	 * made.
	 */
	private void loadResource() {
		if (resourceId > 0) {
			loadResourceDetail();
		} else if (personalWorkId > 0) {
			loadPersonalWork();
		}
	}
	
	/**
	 * isCanceled drops the response once the fragment is no longer added. onApiSuccess checks
	 * again before touching views, because views and the activity may be gone.
	 */
	private void loadResourceDetail() {
		this.showLoading();
		final SkinDetailFragment fragment = this;
		ApiClient.getResourceApi().getResourceDetail(resourceId + "", new ApiCallback2<ResourceDetailRespone>() {

			@Override
			public boolean isCanceled() {
				return !fragment.isAdded();
			}
			@Override
			public void onApiSuccess(ResourceDetailRespone respone) {
				if (!fragment.isAdded()) {
					return;
				}
				hideLoading();
				if(respone!=null && respone.getResources()!=null){
					// The ad is reported with first code 1 when it is shown. The ad click listener
					// reports the same ad with code 2.
					ad = respone.ads;
					if(ad!=null){
						GameUtils.reportUserStat(activity,1,ad.getId(),300,1,null);
					}
					showAd();
					activity.setTagVisible(true);
					actionLayout.setVisibility(View.VISIBLE);
					detailsScrollView.setVisibility(View.VISIBLE);
					// resourceDetail must be assigned before buildShareEntity and bindDetailViews,
					// since both read it.
					resourceDetail = respone.getResources();
					// A non-empty list of extension packages replaces the hot recommendations, and
					// the section title switches to match.
					if(respone.extPkgs!=null && respone.extPkgs.size()>0){
						recommendTitle.setText(getString(R.string.resource_details_expand_package_title));
						recommendList = respone.extPkgs;
					}else {
						recommendTitle.setText(getString(R.string.texture_about_hot));
						recommendList = respone.getRecommend();
					}
					activity.buildShareEntity(resourceDetail);
					bindDetailViews();
					showRelations(respone.getReleations());
					// The recommendation section is hidden entirely when the chosen list is null
					// or empty.
					if (recommendList != null && recommendList.size() > 0) {
						getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
						tagAdapter.setItems(recommendList);
						tagAdapter.notifyDataSetChanged();
					} else {
						getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);

					}
					// The encryption notice appears only for an encrypt type above zero. The
					// personal work path never changes it.
					if(resourceDetail.getEncryptType()>0){
						encryptLayout.setVisibility(View.VISIBLE);
					}else {
						encryptLayout.setVisibility(View.GONE);
					}
					detailsScrollView.scrollTo(0, 0);
				}else {
					actionLayout.setVisibility(View.GONE);
					connectLayout.setVisibility(View.VISIBLE);
				}
			}

            @Override
            public void onApiFailure(int code, String msg) {
                if (!fragment.isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.showMessage(activity.getApplicationContext(), msg);
            }
		});
	}

	/**
	 * Sends both ids and fills the same fields as loadResourceDetail. It converts the work item
	 * into a ResourceDetailEntity, so all later binding code is shared.
	 */
	private void loadPersonalWork(){
        this.showLoading();
        final SkinDetailFragment fragment = this;
        ApiClient.getPersonalWorkApi().getPersonalWorkDetail(personalWorkId,resourceId,new ApiCallback2<PersonalWorksResult>(){

			@Override
			public boolean isCanceled() {
				return !fragment.isAdded();
			}
			
            @Override
            public void onApiSuccess(PersonalWorksResult resourceList){
				if (!fragment.isAdded()) {
					return;
				}
                hideLoading();
                if(resourceList!=null && resourceList.items!=null){
                	ad = resourceList.ads;
					if(ad != null){
						GameUtils.reportUserStat(activity,1,ad.getId(),300,1,null);
					}
					showAd();
					activity.setTagVisible(true);
					actionLayout.setVisibility(View.VISIBLE);
					detailsScrollView.setVisibility(View.VISIBLE);
					resourceDetail = resourceList.items.toResourceDetail();
					
					recommendList = resourceList.recommend;
					// Delete is offered only when the item allows deletion, its author id equals
					// the logged-in user id, and a user is logged in.
					activity.setDeletable((resourceList.items.canDelete && resourceList.items.authorUserId== ((MyApplication)(activity.getApplication())).getLoginUserId() && ((MyApplication)(activity.getApplication())).isUserLoggedIn() ));
					activity.buildShareEntity(resourceDetail);
					bindDetailViews();
                	showRelations(resourceList.releations);
					if (recommendList != null && recommendList.size() > 0) {
						getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
						tagAdapter.setItems(recommendList);
						tagAdapter.notifyDataSetChanged();
					} else {
						getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);

					}
					detailsScrollView.scrollTo(0, 0);
				}else {
					actionLayout.setVisibility(View.GONE);
					connectLayout.setVisibility(View.VISIBLE);
				}
            }

            @Override
            public void onApiFailure(int code, String msg) {
				if (!fragment.isAdded()) {
					return;
				}
                hideLoading();
                ToastUtil.showMessage(activity.getApplicationContext(), msg);
            }
        });
    }

	/**
	 * Called from bindDetailViews when the status is 2, the same status that shows the locked
	 * download button.
	 */
	private void refreshActivityState(){
		if (activity != null) {
			activity.hideFavoriteButton();
		}
	}

	/**
	 * With an ad, shows the ad block, loads its image and resizes it after loading. Without one,
	 * the whole outer ad layout is hidden.
	 */
	private void showAd() {
		if(ad != null){
			getView().findViewById(R.id.ad_out_layout).setVisibility(View.VISIBLE);
			adLayout = rootView.findViewById(R.id.ad_layout);
			adImage = (ImageView)rootView.findViewById(R.id.ad_image);
			adLayout.setVisibility(View.VISIBLE);
			ImageLoader.loadImageWithCallback(activity,ad.getImgUrl(), adImage, new ImageLoader.ImageLoadCallback() {
				@Override
				public void onSuccess() {
					// Assumes the image loader set a BitmapDrawable on the view.
					Bitmap tmpBitmap = ((BitmapDrawable)adImage.getDrawable()).getBitmap();
					if(tmpBitmap !=null){
						int w = tmpBitmap.getWidth();
						int h = tmpBitmap.getHeight();
						DisplayMetrics dm = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
						// Despite its name, width holds the image height that keeps the bitmap's
						// aspect ratio across the screen width minus 20dp. For example, a 1080px
						// screen with 20dp = 60px and a 600×200 bitmap gives (1080 - 60) × 200 /
						// 600 = 340px.
						int width =  (dm.widthPixels- DensityUtil.dip2px(activity, 20))* h/w;
						RelativeLayout.LayoutParams laylp = (RelativeLayout.LayoutParams)adImage.getLayoutParams();
						laylp.height = width;
						adImage.requestLayout();
					}
				}
				@Override
				public void onError() {}
			});
			adImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					GameUtils.reportUserStat(activity,2,ad.getId(),300,1,null);
					UiUtil.openUrl(activity,ad.getOrgUrl());
				}
			});
		}else {
			getView().findViewById(R.id.ad_out_layout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing until a response has set resourceDetail. Lookups through rootView search the
	 * whole window, because rootView comes from getRootView.
	 */
	public void bindDetailViews(){
		if(resourceDetail!=null){
			LinearLayout propLayout  = (LinearLayout) rootView.findViewById(R.id.prop_layout);
			ImageView flag  = (ImageView) rootView.findViewById(R.id.official_flag);
			TextView titleView  = (TextView) rootView.findViewById(R.id.title_map);
			TextView typeCommentView  	= (TextView) rootView.findViewById(R.id.comment);
			TextView sizeView  			= (TextView) rootView.findViewById(R.id.size);
			TextView sizeFavView  		= (TextView) rootView.findViewById(R.id.size_fav);
			ImageView cornerIcon  = (ImageView) rootView.findViewById(R.id.corner_icon);

			// Only the icon of the first label is shown, and only when it is not blank.
			if(resourceDetail.texingLabel!=null && cornerIcon!=null&&
					resourceDetail.texingLabel!=null && resourceDetail.texingLabel.size()>0 &&
					!StringUtil.isBlank(resourceDetail.texingLabel.get(0).attributeIcon)){
				cornerIcon.setVisibility(View.VISIBLE);
				ImageLoader.loadImage(activity,resourceDetail.texingLabel.get(0).attributeIcon,cornerIcon);
			}else {
				cornerIcon.setVisibility(View.GONE);
			}
			titleView.setText(resourceDetail.getTitle());
			
			typeCommentView.setText(resourceDetail.getMcType()==null?null:resourceDetail.getMcType().getTypeName());
			
			MapDetailFragment.showLockStatus(lockText, resourceDetail.getStatus(),resourceDetail.statusOpinion);
			activity.setMapType(resourceDetail.getStatus());
			if(resourceDetail.getStatus()==2){
				refreshActivityState();
			}
			detailInfo.setText(resourceDetail.getDescription());
			createTimeText.setText(String.format("创建时间：%s", DateUtil.formatWithFormat(resourceDetail.getCreateTime(),DateUtil.slashDate)));
			
			if(resourceDetail.getStatDl()!=null)sizeView.setText(GameUtils.formatCount(resourceDetail.getStatDl().getTotalCount(),"%1$s"));
			
			if(resourceDetail.getStatStore()!=null)sizeFavView.setText(GameUtils.formatCount(resourceDetail.getStatStore().getTotalCount(),"%1$s"));
			// The flag appears when verifyStatus is null or 8. recommend equal to "1" picks the
			// recommended drawable, and any other value picks the record drawable.
			if (resourceDetail.verifyStatus == null || resourceDetail.verifyStatus == 8) {
				flag.setImageResource("1".equals(resourceDetail.recommend)? R.drawable.res_new_recommend: R.drawable.res_new_record);
				flag.setVisibility(View.VISIBLE);
			} else {
				flag.setVisibility(View.GONE);
			}

			// A new green-framed text view holding getExt2 is appended on each call, and no
			// earlier one is removed here.
			TextView ptv = new TextView(activity);
			ptv.setTextColor(Color.parseColor("#ffffff"));
			ptv.setTextSize(11);
			ptv.setBackgroundResource(R.drawable.res_new_green_frame);
			ptv.setPadding(DensityUtil.dip2px(activity, 5),  DensityUtil.dip2px(activity, 1), DensityUtil.dip2px(activity, 5), 0);			
			ptv.setText(resourceDetail.getExt2());
			propLayout.addView(ptv);
			// Cover images go first, which also starts the skin download for the 3D view. The
			// button refresh follows.
			bindCoverImages();
			updateActionButton();
			// With a user record, the author block shows the studio row, badges, avatar, signature
			// and certification icon, and a tap opens the user's home page. Without one, it falls
			// back to the plain author name and hides the avatar, arrow and studio row.
			if(resourceDetail.getUserSimple()!=null)
			{
				activity.setRewardData(resourceDetail.userSimple, resourceDetail);
				if(resourceDetail.getUserSimple().apiStudio != null){
					getView().findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
					if(!StringUtil.isBlank(resourceDetail.getUserSimple().apiStudio.iconUrl)){
						ImageLoader.loadAvatar(activity,
								resourceDetail.getUserSimple().apiStudio.iconUrl,
								(ImageView) getView().findViewById(R.id.workroom_head));
					}
					((TextView) getView().findViewById(R.id.workroom_name)).setText(resourceDetail.getUserSimple().apiStudio.name);
				}else {
					getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
				}
				activity.loadRewardInfo(resourceDetail.getUserSimple().getUserId());
				UserBadgeRenderer.setNicknameWithBadges(activity,authorName,resourceDetail.getUserSimple(),
						(resourceDetail.userSimple == null || TextUtils.isEmpty(resourceDetail.userSimple.permItemCodeStr))?false:true,false, true, true,null);
				if(!StringUtil.isBlank(resourceDetail.getUserSimple().getAvatarUrl())){
					activity.findViewById(R.id.head).setVisibility(View.VISIBLE);
					ImageLoader.loadAvatar(activity, resourceDetail.getUserSimple().getAvatarUrl(), (ImageView)activity.findViewById(R.id.head));
				}
				authorName.setText(resourceDetail.getUserSimple().getNickName());
				// A blank signature is replaced by the default tip text.
				if(StringUtil.isBlank(resourceDetail.getUserSimple().getSignature())){
					authorInfo.setText(getString(R.string.user_sign_default_tips));
				}else {
					authorInfo.setText(resourceDetail.getUserSimple().getSignature());
				}
				if(resourceDetail.getUserSimple().isAuthed() && !StringUtil.isBlank(resourceDetail.getUserSimple().authTypeImgUrl)){
					ImageView iv = (ImageView) getView().findViewById(R.id.icon_renzhen);
					iv.setVisibility(View.VISIBLE);
					ImageLoader.loadImage(activity,resourceDetail.getUserSimple().authTypeImgUrl,iv);
				}
				activity.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(activity, UserHomePageActivity.class);
						intent.putExtra("userId", resourceDetail.getUserSimple().getUserId());
						startActivity(intent);
					}
				});
			}else {
				authorName.setText(resourceDetail.getAuthorUserName());
				activity.findViewById(R.id.head).setVisibility(View.GONE);
				activity.findViewById(R.id.right_icon).setVisibility(View.GONE);
				getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lets the buy presenter rebind the action button and the size view for this resource. Nothing
	 * happens when no presenter is attached.
	 */
	@Override
	public void onRefreshUi(MyWalletBuyController presenter) {
		if(getPresenter() != null){
			getPresenter().bindBuyButton(resourceDetail,actionButton,null,rootView.findViewById(R.id.size),false,getTicketEntityId(),getBuyListener());
		}
	}


	/**
	 * Each group is expanded once after the adapter is set. Null or empty relations leave the list
	 * as it was.
	 */
	public void showRelations(List<ResourceRelationEntity> relations){
		if(relations !=null && relations.size()>0){
			ResourceRelationAdapter adapter = new ResourceRelationAdapter(activity, relations);
			relationsList.setAdapter(adapter);
			relationsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					return true;//true 不能折叠 false可以折叠
				}
			});
			int count = adapter.getGroupCount();
			for (int i = 0; i < count; i++){
				relationsList.expandGroup(i);
			}
		}
	}

	/**
	 * The checks run in this order: active download, current enabled skin, China install type with
	 * downloaded set, local record or downloaded set, locked status 2, and plain download. The tag
	 * carries the state string for clickListener, while the text may carry extra detail. A
	 * download at 45 shows the downloading text for 45 plus "%". Its tag formats the same string
	 * with "", which matches no click branch.
	 */
	public void updateActionButton() {
		if (resourceDetail == null)
			return;
		if (ResourceCache.downloadProgress.containsKey(resourceDetail.getId())) {
			actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
			actionButton.setText(getResources().getString(R.string.btn_downloading, ResourceCache.downloadProgress.get(resourceDetail.getId())) + "%");
			actionButton.setTag(getResources().getString(R.string.btn_downloading, ""));
		} else {
			if(skinDownloadManager.isSkinEnabled() && skinDownloadManager.isCurrentSkin(resourceDetail.getId())){
				actionButton.setTag(getResources().getString(R.string.open_game));
				actionButton.setText(getResources().getString(R.string.open_game));
				actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
				// Mirrors the downloaded state onto the activity in every branch that treats the
				// skin as present.
				activity.downloaded = true;
			}else{
                McResources resource = resourceDao.findByIdWithStatus(resourceDetail.getId());
                int installType = GameWorldManager.getInstallType();
                // For this install type, a finished download offers launching the game directly
                // rather than setting the skin.
                if(installType == InstallGameTypeEnums.ChinaGame.getCode() && downloaded ){
                    actionButton.setTag(getResources().getString(R.string.open_game));
                    actionButton.setText(getResources().getString(R.string.open_game));
					actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
					activity.downloaded = true;

				}else if(resource != null || downloaded)
				{
					actionButton.setTag(getResources().getString(R.string.skin_set_current));
					actionButton.setText(getResources().getString(R.string.skin_set_current));
					actionButton.setBackgroundResource(R.drawable.bottom_btn_yellow);
					activity.downloaded = true;
				}else {
					if(resourceDetail.getStatus() == 2){
						actionButton.setText(R.string.btn_lock_download);
						actionButton.setTag(getResources().getString(R.string.btn_lock_download));
						actionButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
					}else{
						actionButton.setTag(getResources().getString(R.string.btn_download));
						// A null object size is formatted as "0", so the label still shows a size.
						String size = (resourceDetail.getObjectSize()==null?"0":resourceDetail.getObjectSize().toString());
						actionButton.setText(getResources().getString(R.string.btn_download)+"\t\t"+FileSizeUtil.formatSize(activity,size));
						actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
					}
				}
			}
		}
		// Runs last so the buy presenter can override whatever state was set above.
		onRefreshUi(getPresenter());
	}

	/**
	 * The first image's small URL becomes the cover, loaded at a height of 220dp. Tapping it opens
	 * the full image list at position 0. Without images the cover is hidden.
	 */
	public void bindCoverImages() {
		//预览图
		downloadSkinFile(false);
		//文稿图
		final List<ResourcesImages> images = resourceDetail.getResourcesImages();
		if (images != null && images.size() > 0) {
			coverImage.setVisibility(View.VISIBLE);
			String imgUrl = images.get(0).getSmallImageUrl();
			coverImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, ResourceDetailBigImageActivity.class);
					intent.putExtra("imageList", (Serializable) images);
					intent.putExtra("position", 0);
					intent.putExtra("title", resourceDetail.getTitle());
					intent.putExtra("rotate", 0);
					startActivity(intent);
				}
			});
			try {
				ImageLoader.loadImageSized(activity, imgUrl, coverImage, 0,  DensityUtil.dpToPx(activity, 220.0F), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			coverImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Views are looked up and the activity is cast before any loading starts. Saved state, when
	 * present, overrides the constructor values before loadResource picks an id.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		skinCtrlView = (SkinCtrlView) getView().findViewById(R.id.skin_cover);
		// Tapping the 3D skin view opens the full preview through the same cached file.
		skinCtrlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				downloadSkinFile(true);
			}
		});
		coverImage = (ImageView) getView().findViewById(R.id.cover_image);
		imageContainer  = (LinearLayout) getView().findViewById(R.id.img_container);
		detailInfo  = (TextView) getView().findViewById(R.id.detail_info);
		createTimeText = (TextView) getView().findViewById(R.id.create_time);
		lockText  = (TextView) getView().findViewById(R.id.txt_lock);
		tagList  = (ScrollViewListView) getView().findViewById(R.id.tag_list);
		actionButton  = (Button) getView().findViewById(R.id.action);
		sizeText  = (TextView) getView().findViewById(R.id.size);
		authorName  = (TextView) getView().findViewById(R.id.author_name);
		authorInfo  = (TextView) getView().findViewById(R.id.author_info);
		actionLayout =  getView().findViewById(R.id.action_layout);
		actionGoImage =  (ImageView)getView().findViewById(R.id.action_go);
		relationsList = (ExpandableListView) getView().findViewById(R.id.releations_list);
		encryptLayout  = (LinearLayout) getView().findViewById(R.id.ly_encrypt);
		
		actionGoImage.setOnClickListener(clickListener);
		
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
		detailsScrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);
		
		actionButton.setOnClickListener(this.clickListener);
		recommendTitle = (TextView) getView().findViewById(R.id.tuijian);
		
		activity = (SkinDetailActivity) getActivity();
		// Tapping a recommended item finishes this detail activity and records a statistics event.
		tagAdapter = new ResourceAdapter2(activity, R.layout.skin_tag_list, 4, new ResourceAdapter2.ResourceClickCallback() {
			@Override
			public void onResourceClicked() {
				activity.finish();
				StatisticsUtil.onEvent(activity, "mc_skin_related_recommend", null);
			}
		});
		tagList.setAdapter(tagAdapter);
		
		// These keys match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			personalWorkId = savedInstanceState.getLong("personalWorkId");
			resourceId = savedInstanceState.getLong("resourceId");
			downloaded =  savedInstanceState.getBoolean("isDownload");
		}
		// Offline, nothing is requested. The details, tags and action bar are hidden and the
		// connect layout shows the no-wifi text.
		boolean netType =  NetToolUtil.isNetworkAvailable(activity); 
		if(netType){
			detailsScrollView.setVisibility(View.VISIBLE);
			showLoading();
			loadResource();
		}
		else{
			detailsScrollView.setVisibility(View.GONE);
			activity.setTagVisible(false);
			actionLayout.setVisibility(View.GONE);
			connectLayout.setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.connnet_desc)).setText(activity.getResources().getString(R.string.no_wifi));
		}
		resourceDao 		=   new McResourcesDao(activity);
		skinDownloadManager = 	new SkinManager(getActivity());
        // Must run before updateActionButton queries the current skin.
        skinDownloadManager.init();
		rootView =  getView().getRootView();
		
		final RelativeLayout layout = (RelativeLayout)   rootView.findViewById(R.id.top); 
		// The listener is never removed and only grows topHeight. A first height of 300 is stored,
		// and a later 280 is ignored because 300 is neither zero nor smaller than 280.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (topHeight == 0 || topHeight < layout.getHeight()) {
					topHeight = layout.getHeight();
					detailsScrollView.setTopHeight(topHeight);	
				
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without a parent, so the layout's root layout parameters are not applied from a
		// container.
		return inflater.inflate(R.layout.skin_detail_fragment, null);
	}

	/**
	 * Unregisters the receiver only if onPause has not already done so, then frees the skin view.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(downloadReceiver != null){
			activity.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(skinCtrlView != null) 
			skinCtrlView.release();
	}

	/**
	 * Unregistering here means download broadcasts are only handled while the fragment is resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(skinCtrlView != null) 
			skinCtrlView.pause();
		
		if(downloadReceiver != null){
			activity.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	/**
	 * Registers for the skin download progress action. On API 33 and later the not-exported flag
	 * is passed, as runtime receivers there must declare it. Preferences are then reloaded and the
	 * button rebuilt, since the current skin may have changed while paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(skinCtrlView != null) 
			skinCtrlView.resume();
		
		if(downloadReceiver == null){
			downloadReceiver = new ResourceDownloadBrocast(messageHandler);
			IntentFilter downloadFilter = new IntentFilter("PROGRESS_DOWNLOAD_SKIN");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(downloadReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(downloadReceiver, downloadFilter);
			}
		}
		
		skinDownloadManager.loadPreferences();
		updateActionButton();
	}

	/**
	 * Saves both ids and the downloaded flag under the keys read back in onActivityCreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putLong("personalWorkId", personalWorkId);
		
		outState.putLong("resourceId", resourceId);
		
		outState.putBoolean("isDownload", downloaded);
		
		super.onSaveInstanceState(outState);
	}
    
	
    /**
     * Tapping the action button branches on its tag string, which updateActionButton wrote. The
     * other button opens the user's own resources.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

	    	@Override
		    public void onClick(View v) {
			    try{
				    int id = v.getId();
				    
				    switch (id) {
				    case R.id.action:
				    	// A missing tag becomes "", which matches no branch.
				    	String state  = actionButton.getTag()==null?"":actionButton.getTag().toString();
				        if(state.equals(getResources().getString(R.string.btn_download))){
				        		// The uploader's user id is sent when known, and -1 otherwise.
				        		// Files go to mctools/skin.
				        		UiUtil.downloadResource(resourceDetail,resourceDetail.getUserSimple()!=null? resourceDetail.getUserSimple().getUserId():-1L,"mctools/skin",activity);
				        		StatisticsUtil.onEvent(activity, "skin_detail_download_onclick", null);
                    }else if(state.equals(getResources().getString(R.string.open_game))){
                        GameUtils.startGame(activity, Constant.startMcWithPlug);
                    }
                    else if(state.equals(getResources().getString(R.string.skin_set_current))){
						// The callback continues only when its first argument reads "1". A missing
						// skin file puts the button back to download. Other non-applied results
						// return silently, except a checksum failure, which shows the damaged
						// resource toast. A successful apply switches the button to launching the
						// game.
						DialogHelper.checkGameInstalled(activity,2,ResourceCache.formatVersions(resourceDetail.getVersions(),resourceDetail.getBaseTypeId()),new Callback() {
							@Override
							public void invoke(Object... args) {
								if (args != null && args[0].toString().equals("1")) {
									Integer status = skinDownloadManager.applySkin(resourceDetail.getId(),resourceDetail.getEncryptType(),resourceDetail);
									if (status == SkinManager.STATUS_MISSING) {
										ToastUtil.showToast(activity,activity.getResources().getString(R.string.skin_tips_not_exist));
										actionButton.setText(getResources().getString(R.string.btn_download));
										actionButton.setTag(getResources().getString(R.string.btn_download));
										return;
									}
									if (status != SkinManager.STATUS_APPLIED) {
										if (status == SkinManager.STATUS_CHECKSUM_FAILED) {
											ToastUtil.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.resource_damage));
										}
										return;
									}
									rootView.invalidate();
									actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
									actionButton.setText(getResources().getString(R.string.open_game));
									actionButton.setTag(getResources().getString(R.string.open_game));
								}
							}
						});
					}
			         break;
				    case R.id.action_go:
					     activity.openMyResources();
				         break;
				         
			         default:
				         break;
					}
			    }catch (NullPointerException ex) {
				    ex.printStackTrace();
			    }
		    }
	};
}

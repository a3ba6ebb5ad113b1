/*
 * Shows the detail page of one texture pack inside its hosting detail activity and drives its
 * action button through download, apply and game launch. When the activity is created, the
 * fragment binds its views and then fetches either a resource detail or a personal work. The
 * success callback fills the shared resource field and binds text, images, the ad, relations and
 * recommendations. refreshDownloadButton recomputes the button from the pack manager, the local
 * store and the resource status, and the button's tag, not its visible text, decides what a click
 * does. Download broadcasts go through a receiver held only between onResume and onPause, which
 * passes them to the handler.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.app.AlertDialog;
import com.selbezo.model.Constant;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.map.MapDetailFragment;
import com.duowan.groundhog.mctools.activity.skin.ResourceDetailBigImageActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.selbezo.app.api.ApiClient;
import com.selbezo.util.DisplayUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceRelationEntity;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.persistence.TextureDao;
import com.selbezo.pesdk.util.McInstallInfoUtil;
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

public class TextureDetailFragment extends MyWalletBuyableFragment {
	/**
	 * Detail being shown; null until a load succeeds. bindResource, refreshDownloadButton and the
	 * click handlers all read it, so refreshDownloadButton returns early while it is null.
	 */
	ResourceDetailEntity resource;
	private TexturePackManager downloadManager;
	TextView sizeText;
	private TextView recommendTitle;
	ResourceAdapter2 tagAdapter;
	Button actionButton;
	ScrollViewListView tagList;
	/**
	 * Broadcast receiver for texture download progress; non-null only between onResume and
	 * onPause, and the null checks keep it from being registered or unregistered twice.
	 */
	ResourceDownloadBrocast downloadReceiver;
	/**
	 * Set when a download finishes and carried across recreation through the saved instance state.
	 */
	boolean isDownload;
	LinearLayout imgContainer;
	HorizontalScrollView pagerLayout;
	private TextView authorName, authorInfo;
	DetailsScrollView scrollView;
	LinearLayout connectLayout;
	/**
	 * Local record of downloaded packs. A found entry switches the button to the set-as-current
	 * action.
	 */
	private TextureDao localStore;

	private TextView lockText;
	View actionLayout;
	private ExpandableListView releationsList;
	TextView detailInfo;
	/**
	 * Shared listener for the action button and the share icon. It is built in the constructor and
	 * attached in onActivityCreated.
	 */
	View.OnClickListener clickListener;
	private LinearLayout encryptLayout;
	private View rootView;
	private TextView createTimeText;

	private View adLayout;
	private ImageView adImage;
	/**
	 * Ad returned with the last successful load; null hides the ad area in showAd.
	 */
	private AdInfo ad;

	/**
	 * Packs listed under the recommendation title: expansion packs when the detail response has
	 * any, otherwise the recommended list.
	 */
	List<ResourceDetailEntity> extPkgs;
	/**
	 * Largest height seen so far for the top layout, passed to the scroll view; zero until the
	 * first layout pass.
	 */
	private int topHeight;
	private TextureDetailActivity activity;
	ImageView actionGoButton;
	/**
	 * Which load runs depends on these two ids. A positive resourceId always takes the resource
	 * path, even when personalWorkId is also set.
	 */
	private long personalWorkId;
	private long resourceId;

	/**
	 * Delegates to the no-arg constructor first so the handler and click listener exist before the
	 * ids are stored.
	 */
	public TextureDetailFragment(long personalWorkId, long resourceID, boolean isDownload) {
		this();
		this.personalWorkId = personalWorkId;
		this.resourceId = resourceID;
		this.isDownload = isDownload;
	}

	/**
	 * Builds the download handler and the click listener. The no-arg form is also what the system
	 * uses on recreation, with the ids then restored from the saved state.
	 */
	public TextureDetailFragment() {
		super();
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					// arg1 is 1 for a finished download and -1 for a failure. Any other value
					// falls through the switch and only redraws the button, which is how progress
					// updates reach its label.
					switch (msg.arg1) {
						case 1:
							// The message object is split on semicolons: the first field is the
							// pack id and the third is its file path. For "42;x;/sdcard/p.zip", id
							// becomes 42 and path becomes "/sdcard/p.zip". With fewer than three
							// fields, path stays null and the apply step is skipped.
							String[] fileInfo = (msg.obj != null ? msg.obj.toString() : "").split(";");
							Long id = null;
							String path = null;
							if (fileInfo != null && fileInfo.length > 0) {
								id = StringUtil.parseLongOrDefault(fileInfo[0], null);
								if (fileInfo.length > 2)
									path = fileInfo[2];
							}
							if ((id != null) && (path != null)) {
								// Applies the freshly downloaded pack only when both the id and
								// the path were parsed.
								downloadManager.applyIfCompatible(id, path);
							}
							isDownload = true;
							ToastUtil.showToast(activity, getResources().getString(R.string.toast_download_success));
							break;
						case -1:
							ToastUtil.showToast(activity, getResources().getString(R.string.toast_download_faild));
							break;
					}
					// Runs after every message, including unknown arg1 values, so the button
					// always reflects the current download state.
					refreshDownloadButton();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					switch (v.getId()) {
						case R.id.action:
							// The tag holds the label set by refreshDownloadButton or by the apply
							// branch below. A null tag becomes an empty string, which matches no
							// branch, so the click does nothing.
							String txt = (actionButton.getTag() == null ? "" : actionButton.getTag().toString());
							// These branches compare the tag with fixed literal texts. A branch
							// runs only when the resource string stored in the tag has exactly the
							// same text. The first starts a download, the second launches the
							// game, and the third applies the pack.
							if (txt.equals("下载")) {
								downloadManager.downloadPack(activity, resource);
								StatisticsUtil.onEvent(activity, "texture_detail_download_onclick", null);
							} else if (txt.equals("打开游戏")) {
								GameUtils.startGame(activity, Constant.startMcWithPlug);
							} else if (txt.equals("设为当前材质")) {
								// Checks the installed game against the pack's formatted version
								// list before applying. The callback continues only when its first
								// argument reads "1".
								DialogHelper.checkGameInstalled(activity, 4, ResourceCache.formatVersions(resource.getVersions(), resource.getBaseTypeId()), new Callback() {
									@Override
									public void invoke(Object... args) {
										if (args == null) return;
										if (args[0].toString().equals("1")) {
											// A pack can only be added while the manager is
											// enabled, so it is switched on first if needed.
											if (!downloadManager.isEnabled()) {
												downloadManager.enable();
											}
											String fileName = com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(resource);
											File file = null;
											// On V6 installs the pack is looked up in the resource
											// pack directory under its name without ".zip", so
											// "abc.zip" becomes "abc". Otherwise the full zip name
											// is used in the texture directory. String.replace
											// strips every ".zip" occurrence, not just the suffix.
											if (McInstallInfoUtil.isV6()) {
												file = new File(com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir(), fileName.replace(".zip", ""));
											} else {
												file = new File(com.selbezo.core.texture.TexturePackManager.getInstance().getTextureDir(), fileName);
											}
											scrollView.scrollTo(0, 0);
											if (file.exists()) {
												// If adding fails, the method returns and the button
												// keeps its previous label and action.
												if (!downloadManager.addPack(file.getAbsolutePath(), false)) {
													return;
												}
												rootView.invalidate();
												actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
												actionButton.setText(getResources().getString(R.string.open_game));
												actionButton.setTag(getResources().getString(R.string.open_game));
											} else {
												ToastUtil.showToast(activity, getResources().getString(R.string.texture_has_del_toast));
												actionButton.setText(getResources().getString(R.string.btn_download));
												actionButton.setTag(getResources().getString(R.string.btn_download));
											}
										}
									}
								});
							}
							break;
						case R.id.action_go:
							activity.openShareMenu();
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Maps the chosen definition to a player type code and opens the player with the resource's
	 * video id and its full list of video items.
	 */
	private void playVideo(String url,String definition) {
		int type = VideoTypeUtils.getTypeCode(definition);
		VideoPlayingActivity.launch(activity, resource.resourcesVideos.vid, url, resource.getTitle(), type,resource.resourcesVideos.items);
	}

	/**
	 * When neither id is positive, no request is made.
	 */
	private void loadResource() {
		if (resourceId > 0) {
			loadDetail();
		} else if (personalWorkId > 0) {
			loadPersonalWork();
		}
	}

	/**
	 * Requests the resource detail by id. Both callbacks return at once once the fragment is
	 * detached, and isCanceled reports the same condition.
	 */
	private void loadDetail() {
		showLoading();
		ApiClient.resourceApi().getResourceDetail(resourceId + "", new ApiCallback2<ResourceDetailRespone>() {

					@Override
					public void onApiFailure(int errorId, String errorString) {
						if (!isAdded()) { return; }
						hideLoading();
						ToastUtil.showMessage(activity.getApplicationContext(), errorString);
					}

					@Override
					public void onApiSuccess(ResourceDetailRespone respone) {
						if (!isAdded()) { return; }
						hideLoading();
						// A missing body or resource hides the action bar and shows the connection
						// layout instead of the content.
						if ((respone == null) || (respone.getResources() == null)) {
							actionLayout.setVisibility(View.GONE);
							connectLayout.setVisibility(View.VISIBLE);
							return;
						} else {
							ad = respone.ads;
							if (ad != null) {
								// Reports an ad impression before showAd renders it. The click in
								// showAd reports the same ad id with event type 2.
								GameUtils.reportUserStat(activity, 1, ad.getId(), 300, 1, null);
							}
							showAd();
							activity.setTagLayoutVisible(true);
						}
						actionLayout.setVisibility(View.VISIBLE);
						scrollView.setVisibility(View.VISIBLE);
						resource = respone.getResources();
						// Expansion packs take priority over recommendations, and the section
						// title switches to match.
						if ((respone.extPkgs != null) && (respone.extPkgs.size() > 0)) {
							recommendTitle.setText(getString(R.string.resource_details_expand_package_title));
							extPkgs = respone.extPkgs;
						} else {
							recommendTitle.setText(getString(R.string.texture_about_hot));
							extPkgs = respone.getRecommend();
						}
						// The share entity is built before binding, so the share menu has data as
						// soon as the page appears.
						activity.buildShareEntity(resource);

						bindResource();
						bindRelations(respone.getReleations());
						if ((extPkgs != null) && (extPkgs.size() > 0)) {
							getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
							tagAdapter.setItems(extPkgs);
							tagAdapter.notifyDataSetChanged();
						} else {
							getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
						}
						// A positive encrypt type shows the encryption notice.
						if (resource.getEncryptType() > 0) {
							encryptLayout.setVisibility(View.VISIBLE);
						} else {
							encryptLayout.setVisibility(View.GONE);
						}
						scrollView.scrollTo(0, 0);
					}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}
				});

	}

	/**
	 * Same flow as loadDetail but for a personal work. The response item is converted into a
	 * ResourceDetailEntity so that the binding code is shared.
	 */
	private void loadPersonalWork() {
		showLoading();
		ApiClient.personalWorksApi().getPersonalWork(personalWorkId, resourceId, new ApiCallback2<PersonalWorksResult>() {

			@Override
			public void onApiFailure(int errorId, String errorString) {
				if (!isAdded()) {
					return;
				}
				hideLoading();
				ToastUtil.showMessage(activity.getApplicationContext(), errorString);
			}

			@Override
			public void onApiSuccess(PersonalWorksResult respone) {
				if (!isAdded()) {
					return;
				}
				hideLoading();
				if ((respone == null) || (respone.items == null)) {
					actionLayout.setVisibility(View.GONE);
					connectLayout.setVisibility(View.VISIBLE);
					return;
				} else {
					ad = respone.ads;
					if (ad != null) {
						GameUtils.reportUserStat(activity, 1, ad.getId(), 300, 1, null);
					}
					showAd();
					activity.setTagLayoutVisible(true);
				}
				actionLayout.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.VISIBLE);
				resource = respone.items.toResourceDetail();
				extPkgs = respone.recommend;
				// Deletion is offered only when the server allows it, the work's author id equals
				// the logged-in user id, and a user is logged in.
				boolean canDelete = respone.items.canDelete && (respone.items.authorUserId == ((MyApplication) activity.getApplication()).getLoginUserId()) && (((MyApplication) activity.getApplication()).isLogin());
				activity.setDeletable(canDelete);
				activity.buildShareEntity(resource);
				bindResource();

				bindRelations(respone.releations);

				if ((extPkgs != null) && (extPkgs.size() > 0)) {
					getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
					tagAdapter.setItems(extPkgs);
					tagAdapter.notifyDataSetChanged();
				} else {
					getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
				}
				scrollView.scrollTo(0, 0);
			}

			@Override
			public boolean isCanceled() {
				return !isAdded();
			}
		});
	}

	/**
	 * Used when a resource has status 2. It triggers the hosting activity's share-click handling
	 * when an activity is attached.
	 */
	private void refreshActivityState() {
		if (null != activity) activity.onShareClick();
	}

	/**
	 * Shows the ad banner when the last load returned an ad; otherwise the outer ad container is
	 * hidden.
	 */
	private void showAd() {
		if (ad != null) {
			adLayout = rootView.findViewById(R.id.ad_layout);
			adImage = (ImageView) rootView.findViewById(R.id.ad_image);
			adLayout.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.ad_out_layout).setVisibility(View.VISIBLE);
			String imgUrl = ad.getImgUrl();
			ImageLoader.load(activity, imgUrl, adImage, new ImageLoader.ImageLoadCallback() {
				@Override
				public void onSuccess() {
					// Once loaded, the banner height is scaled to the bitmap's aspect ratio across
					// the screen width minus 20dp. With a 1080px screen, 20dp as 60px and a
					// 600x300 bitmap, the height is (1080-60)*300/600 = 510. Multiplying before
					// dividing keeps integer precision.
					Bitmap bitmap = ((BitmapDrawable) adImage.getDrawable()).getBitmap();
					if (bitmap != null) {
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						DisplayMetrics dm = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
						int screenWidth = dm.widthPixels;
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
						layoutParams.height = (screenWidth - DensityUtil.dip2px(activity, 20)) * height / width;
						adImage.requestLayout();
					}
				}
				@Override
				public void onError() {
				}
			});
			adImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameUtils.reportUserStat(activity, 2, ad.getId(), 300, 1, null);
					UiUtil.openUrl(activity, ad.getOrgUrl());
				}
			});
		} else {
			getView().findViewById(R.id.ad_out_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the title, flags, tags, stats, images, author block and button from the current
	 * resource. Nothing happens while the resource is null.
	 */
	public void bindResource() {
		ShareEntity shareEntity = new ShareEntity();
		if (resource != null) {
			LinearLayout propLayout = (LinearLayout) rootView.findViewById(R.id.prop_layout);
			ImageView officialFlag = (ImageView) rootView.findViewById(R.id.official_flag);
			TextView titleText = (TextView) rootView.findViewById(R.id.title_map);
			TextView commentText = (TextView) rootView.findViewById(R.id.comment);
			TextView sizeText = (TextView) rootView.findViewById(R.id.size);
			TextView sizeFavText = (TextView) rootView.findViewById(R.id.size_fav);
			// The official flag is shown when verifyStatus is null or equals 8. A recommend value
			// of "1" picks the recommend icon; any other value picks the record icon.
			if ((resource.verifyStatus != null) && (resource.verifyStatus.intValue() != 8)) {
				officialFlag.setVisibility(View.GONE);
			} else {
				officialFlag.setImageResource(("1".equals(resource.recommend)) ? R.drawable.res_new_recommend : R.drawable.res_new_record);
				officialFlag.setVisibility(View.VISIBLE);
			}

			TextView versionTag = new TextView(activity);
			versionTag.setTextColor(Color.parseColor("#ffffff"));
			versionTag.setTextSize(11);
			ResourceCache.showVersions(resource.getVersions(), resource.getBaseTypeId(), versionTag);
			// A tag left GONE by ResourceCache is made INVISIBLE, so it still takes space in the
			// row instead of collapsing.
			if (versionTag.getVisibility() == View.GONE) {
				versionTag.setVisibility(View.INVISIBLE);
			}
			versionTag.setBackgroundResource(R.drawable.res_new_green_frame);
			versionTag.setPadding(DensityUtil.dip2px(activity, 5), DensityUtil.dip2px(activity, 1), DensityUtil.dip2px(activity, 5), 0);
			propLayout.addView(versionTag);

			TextView definitionTag = new TextView(activity);
			definitionTag.setTextColor(Color.parseColor("#ffffff"));
			definitionTag.setTextSize(11);
			ResourceCache.showDefinitions(resource.getDefinitions(), definitionTag);
			if (definitionTag.getVisibility() == View.GONE) {
				definitionTag.setVisibility(View.INVISIBLE);
			}
			definitionTag.setBackgroundResource(R.drawable.res_new_green_frame);
			definitionTag.setPadding(DensityUtil.dip2px(activity, 5), DensityUtil.dip2px(activity, 1), DensityUtil.dip2px(activity, 5), 0);
			LinearLayout.LayoutParams definitionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			definitionParams.leftMargin = DensityUtil.dip2px(activity, 5);
			propLayout.addView(definitionTag, definitionParams);

			ImageView cornerView = (ImageView) rootView.findViewById(R.id.corner_icon);
			// The corner icon uses only the first special label, and only when that label has a
			// non-empty icon URL.
			if ((resource.texingLabel != null) && (cornerView != null) && (resource.texingLabel.size() > 0) && !StringUtil.isEmpty(resource.texingLabel.get(0).attributeIcon)) {
				cornerView.setVisibility(View.VISIBLE);
				ImageLoader.load(activity, resource.texingLabel.get(0).attributeIcon, cornerView);
			} else {
				cornerView.setVisibility(View.GONE);
			}

			titleText.setText(resource.getTitle());
			commentText.setText(resource.getMcType() == null ? null : resource.getMcType().getTypeName());

			MapDetailFragment.showLockStatus(lockText, resource.getStatus(), resource.statusOpinion);
			// Status 2 also triggers refreshActivityState. refreshDownloadButton checks the same
			// status to show the locked-download label.
			activity.setMapMode(resource.getStatus());
			if (resource.getStatus() == 2) {
				refreshActivityState();
			}

			detailInfo.setText(resource.getDescription());
			createTimeText.setText(String.format("创建时间：%s", DateUtil.formatWithFormat(resource.getCreateTime(), DateUtil.slashDate)));
			// Download and favourite counts are set only when their stats exist; otherwise the
			// layout text is kept.
			if (resource.getStatDl() != null) {
				sizeText.setText(GameUtils.formatCount(resource.getStatDl().getTotalCount(), "%1$s"));
			}
			sizeFavText.setVisibility(View.VISIBLE);
			if (resource.getStatStore() != null) {
				sizeFavText.setText(GameUtils.formatCount(resource.getStatStore().getTotalCount(), "%1$s"));
			}
			bindImages();
			refreshDownloadButton();
			// With a known author, the user block shows the studio, avatar, signature, auth badge
			// and a tap to the user's home page. Without one, it falls back to the plain author
			// name and hides these views.
			if (resource.getUserSimple() != null) {
				activity.setRewardData(resource.userSimple, resource);
				if (resource.getUserSimple().apiStudio != null) {
					getView().findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
					if (!StringUtil.isEmpty(resource.getUserSimple().apiStudio.iconUrl)) {
						ImageLoader.loadAvatar(activity, resource.getUserSimple().apiStudio.iconUrl, (ImageView) getView().findViewById(R.id.workroom_head));
					}
					((TextView) getView().findViewById(R.id.workroom_name)).setText(resource.getUserSimple().apiStudio.name);
				} else {
					getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
				}

				activity.loadRewardInfo(resource.getUserSimple().getUserId());
				// Badges are rendered only when the author has a non-empty permission code string.
				UserBadgeRenderer.setNicknameWithBadges(activity, authorName, resource.getUserSimple(), resource.userSimple != null
								&& !TextUtils.isEmpty(resource.userSimple.permItemCodeStr), false, true, true, null);
				if (!StringUtil.isEmpty(resource.getUserSimple().getAvatarUrl())) {
					activity.findViewById(R.id.head).setVisibility(View.VISIBLE);
					ImageLoader.loadAvatar(activity, resource.getUserSimple().getAvatarUrl(), (ImageView) activity.findViewById(R.id.head));
				}
				authorName.setText(resource.getUserSimple().getNickName());
				if (StringUtil.isEmpty(resource.getUserSimple().getSignature())) {
					authorInfo.setText(getString(R.string.user_sign_default_tips));
				} else {
					authorInfo.setText(resource.getUserSimple().getSignature());
				}

				if (resource.getUserSimple().isAuthed() && !StringUtil.isEmpty(resource.getUserSimple().authTypeImgUrl)) {
					ImageView renzhengIcon = (ImageView) getView().findViewById(R.id.icon_renzhen);
					renzhengIcon.setVisibility(View.VISIBLE);
					ImageLoader.load(activity, resource.getUserSimple().authTypeImgUrl, renzhengIcon);
				}
				activity.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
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
	}

	/**
	 * Lets the wallet presenter rebind the action button and the size view for paid resources
	 * after the button's normal state has been set.
	 */
	@Override
	public void onRefreshUi(MyWalletBuyController presenter) {
		if (getPresenter() != null) {
			getPresenter().bindBuyButton(resource, actionButton, null, rootView.findViewById(R.id.size), false, getTicketEntityId(), getBuyListener());
		}
	}

	/**
	 * Expands every relation group, and the group click listener consumes taps so the groups
	 * cannot be collapsed. A null or empty list leaves the list untouched.
	 */
	public void bindRelations(List<ResourceRelationEntity> releations) {
		if (releations != null && releations.size() > 0) {
			ResourceRelationAdapter relationAdapter = new ResourceRelationAdapter(activity, releations);
			releationsList.setAdapter(relationAdapter);
			releationsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					return true;
				}
			});
			for (int i = 0; i < relationAdapter.getGroupCount(); i++) {
				releationsList.expandGroup(i);
			}
		}
	}

	/**
	 * Chooses the button label, tag and background in priority order. A pack being downloaded
	 * shows its progress. A pack that is enabled and selected offers game launch. A pack found in
	 * the local store offers set-as-current. Status 2 shows the locked download. Anything else
	 * offers a download with the file size.
	 */
	public void refreshDownloadButton() {
        if (resource==null) {
            return;
        }
		if (com.selbezo.core.texture.TexturePackManager.getInstance().hasPack(resource.getId())) {
			actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
			Integer progress = com.selbezo.core.texture.TexturePackManager.getInstance().getPackState(resource.getId());
			// The visible text carries the progress number, but the tag is formatted with an empty
			// argument, so a click during download matches none of the click branches.
			actionButton.setText(getResources().getString(R.string.btn_downloading, progress) + "%");
			actionButton.setTag(getResources().getString(R.string.btn_downloading, ""));
		} else {
			String fileName = com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(resource);
			boolean enabled = downloadManager.isEnabled();
			if (enabled && downloadManager.isSelected(fileName)) {
				actionButton.setTag(getResources().getString(R.string.open_game));
				actionButton.setText(getResources().getString(R.string.open_game));
				actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
				activity.downloaded = true;
			} else {
				Object entity = localStore.findById(resource.getId());
				if (entity == null) {
					if (resource.getStatus() == 2) {
						actionButton.setText(R.string.btn_lock_download);
						actionButton.setTag(getResources().getString(R.string.btn_lock_download));
						actionButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
					} else {
						actionButton.setTag(getResources().getString(R.string.btn_download));
						// A missing object size is formatted as "0".
						String size = (resource.getObjectSize() == null ? "0" : resource.getObjectSize().toString());
						actionButton.setText(getResources().getString(R.string.btn_download) + "\t\t" + FileSizeUtil.formatSize(activity, size));
						actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
					}
				} else {
					actionButton.setTag(getResources().getString(R.string.texture_set_current));
					actionButton.setText(getResources().getString(R.string.texture_set_current));
					actionButton.setBackgroundResource(R.drawable.bottom_btn_yellow);
					activity.downloaded = true;
				}
			}
		}
		// Runs after every branch so the wallet presenter gets the last word on the button.
		onRefreshUi(getPresenter());
	}

	/**
	 * Rebuilds the horizontal strip from scratch: the optional video cover first, then every
	 * screenshot. The strip is hidden when nothing was added.
	 */
	public void bindImages() {
		imgContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(activity);
		if ((resource.resourcesVideos != null) && !StringUtil.isEmpty(resource.resourcesVideos.coverImage)) {
			View view = inflater.inflate(R.layout.map_image, null);
			view.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String pic = resource.resourcesVideos.coverImage;
			// Relative cover paths are prefixed with a fixed image host; absolute URLs are kept as
			// they are.
			if (!pic.startsWith("http")) {
				pic = "http://img.resource-cdn.example" + pic;
			}
			final String url = pic;

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != resource.resourcesVideos.items && resource.resourcesVideos.items.size() > 0) {
						JsToJavaResponse.ClearItem item = resource.resourcesVideos.items.get(0);
						if (null != item.getUrls() && item.getUrls().size() > 0) {
							// Picks a random URL among the first item's URLs. Math.random() is
							// below 1, so with three URLs the index is 0, 1 or 2.
							String url = item.getUrls().get((int) (Math.random() * item.getUrls().size()));
							final String definition = item.getDefinition();
							// Plays at once on WiFi; on other networks it asks for confirmation
							// first.
							if (NetToolUtil.isWifiConnected(activity)) {
								playVideo(url, definition);
								return;
							} else {
								AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
								dialog.setTitle("提示");
								dialog.setMessage("你当前不是WiFi网络,是否要继续播放?");
								dialog.setNegativeButton("取消", null);
								dialog.setPositiveButton("播放", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										playVideo(url, definition);
									}
								});
								dialog.show();
							}
						}
					}
				}
			});
			try {
				ImageLoader.load(activity, url, imageView, DisplayUtil.dpToPx(activity, 215.0F), 0, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			imgContainer.addView(view);
		}
		final List<ResourcesImages> imageList = resource.getResourcesImages();
		if ((imageList != null) && (imageList.size() > 0)) {
			for (int i = 0; i < imageList.size(); i++) {
				View view = inflater.inflate(R.layout.map_image, null);
				final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String url = imageList.get(i).getSmallImageUrl();
				// The index stored in the tag is sent to the big-image screen as a string
				// position, so tapping the third picture opens it at "2".
				imageView.setTag(i);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ResourceDetailBigImageActivity.class);
						intent.putExtra("imageList", (Serializable) imageList);
						intent.putExtra("position", imageView.getTag().toString());
						intent.putExtra("title", resource.getTitle());
						intent.putExtra("rotate", 90);
						startActivity(intent);
					}
				});
				try {
					ImageLoader.load(activity, url, imageView, DisplayUtil.dpToPx(activity, 215.0F), 0, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				imgContainer.addView(view);
			}
		}

		if (imgContainer.getChildCount() == 0) {
			pagerLayout.setVisibility(View.GONE);
		} else {
			pagerLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds views and the adapter, restores the ids after recreation, and starts loading when the
	 * network is up. downloadManager, rootView and localStore, which the binding code needs, are
	 * assigned only further down in this method.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imgContainer = (LinearLayout) getView().findViewById(R.id.img_container);
		pagerLayout = (HorizontalScrollView) getView().findViewById(R.id.pager_layout);

		detailInfo = (TextView) getView().findViewById(R.id.detail_info);
		createTimeText = (TextView) getView().findViewById(R.id.create_time);
		lockText = (TextView) getView().findViewById(R.id.txt_lock);
		tagList = (ScrollViewListView) getView().findViewById(R.id.tag_list);
		actionButton = (Button) getView().findViewById(R.id.action);
		sizeText = (TextView) getView().findViewById(R.id.size);
		authorName = (TextView) getView().findViewById(R.id.author_name);
		authorInfo = (TextView) getView().findViewById(R.id.author_info);
		releationsList = (ExpandableListView) getView().findViewById(R.id.releations_list);
		encryptLayout = (LinearLayout) getView().findViewById(R.id.ly_encrypt);
		actionLayout = getView().findViewById(R.id.action_layout);
		actionGoButton = (ImageView) getView().findViewById(R.id.action_go);
		actionGoButton.setOnClickListener(clickListener);
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
		scrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);
		actionButton.setOnClickListener(clickListener);
		recommendTitle = (TextView) getView().findViewById(R.id.tuijian);
		activity = (TextureDetailActivity) getActivity();
		tagAdapter = new ResourceAdapter2(activity, R.layout.map_tag_list, 2, new ResourceAdapter2.ResourceClickCallback() {
			@Override
			public void onResourceClicked() {
				activity.finish();
				StatisticsUtil.onEvent(activity, "mc_texture_related_recommend", null);
			}
		});
		tagList.setAdapter(tagAdapter);

		// Restores the ids and flag written by onSaveInstanceState, since a recreated fragment
		// comes back through the no-arg constructor.
		if (savedInstanceState != null) {
			personalWorkId = savedInstanceState.getLong("personalWorkId");
			resourceId = savedInstanceState.getLong("resourceId");
			isDownload = savedInstanceState.getBoolean("isDownload");
		}

		if (NetToolUtil.isNetworkAvailable(activity)) {
			showLoading();
			loadResource();
			scrollView.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.GONE);
			activity.setTagLayoutVisible(false);
			actionLayout.setVisibility(View.GONE);
			connectLayout.setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.connnet_desc)).setText(activity.getResources().getString(R.string.no_wifi));
		}
		downloadManager = TexturePackManager.getInstance(getActivity());
		rootView = getView().getRootView();
		localStore = new TextureDao(activity);
		final RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.top);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Keeps the largest top-layout height seen on each layout pass, so the scroll
				// view's top offset never shrinks.
				if ((topHeight == 0) || (topHeight < layout.getHeight())) {
					topHeight = layout.getHeight();
					scrollView.setTopHeight(topHeight);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.resource_detail_activity, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver if onPause has not already done so, then clears the reference.
		if (downloadReceiver != null) {
			activity.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (downloadReceiver != null) {
			activity.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is registered on each resume because onPause drops the previous one.
		if (downloadReceiver == null) {
			downloadReceiver = new ResourceDownloadBrocast(handler);
			activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_TEXTURE"));
		}

		// Reloads the enabled flag before the button is recomputed, so a change made elsewhere
		// shows up on return.
		downloadManager.loadEnabledFlag();
		refreshDownloadButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("personalWorkId", personalWorkId);
		outState.putLong("resourceId", resourceId);
		outState.putBoolean("isDownload", isDownload);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Receives download broadcasts through the receiver; created in the no-arg constructor.
	 */
	Handler handler;
}

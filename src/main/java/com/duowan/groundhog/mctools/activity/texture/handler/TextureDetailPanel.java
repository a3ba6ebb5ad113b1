/*
 * Binds one texture-pack resource entity into a list row and wires its two click targets. Callers
 * use bind, bindWithOptions or bindItem; each stores the activity, wallet, mode flags, the
 * caller's map of downloaded pack ids, a texture manager and a UI handler into fields, then calls
 * bindData. bindData picks the download button's label and style from select mode, an active
 * download, membership in the downloaded map and the entity's status. It then fills versions,
 * definitions, cover image, date or size and discount, and hands the button to the wallet
 * presenter. The download button's click applies a downloaded pack, reports a running download,
 * starts a new download or shows a no-network toast, in that order of checks.
 */
package com.duowan.groundhog.mctools.activity.texture.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceItemView;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.texture.TexturePackManager;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.Map;

public class TextureDetailPanel extends ResourceItemView{

	public TextView descriptionView;

	public ImageView statusIcon;
	
	/**
	 * Ids of downloaded packs, keyed by entity id; this is the caller's own map, so the remove on
	 * a missing pack file changes it for every row that shares it.
	 */
	private Map<Long,String> downloadedTextures;

	/**
	 * Local manager for selection, enabling and downloading; distinct from the core singleton
	 * TexturePackManager that bindData queries for running downloads by id.
	 */
	private TexturePackManager textureManager;

	/**
	 * May be null; when set it receives empty message 1 after a downloaded pack is checked and
	 * found missing or installed.
	 */
	private Handler uiHandler;

	@Override
	protected void bindData() {
		try {
			// With a null entity or id the whole row setup below is skipped and only the wallet
			// step can still run.
			final Long id = entity != null ? entity.getId() : null;
			if (entity != null && id != null) {
				final String fileName = 
	                    com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(entity);
	            
	    		// The branches are tried in order, so select mode wins over every download state,
	    		// and a running download wins over an entry in the downloaded map.
	    		if (selectMode) {
					setDownloadButton(R.string.btn_select, R.drawable.green_btn_radius_style);
					resetDownloadState(null);
					setTypeAndSize();
				} else if (com.selbezo.core.texture.TexturePackManager.getInstance().hasPack(id)) {
					updateProgress();
				}else if (downloadedTextures.containsKey(entity.getId())) {
					// An unselected pack, or a selected pack while the manager is disabled, offers
					// "use". A selected and enabled pack shows the status icon and "open".
					if(!textureManager.isSelected(fileName) || !textureManager.isEnabled()){
						statusIcon.setVisibility(View.GONE);
						setDownloadButton(R.string.btn_use, R.drawable.yellow_btn_radius_style);
					}else{
						statusIcon.setVisibility(View.VISIBLE);
						setDownloadButton(R.string.btn_open, R.drawable.blue_btn_radius_style);
					}
					showDownloadButton();
					setTypeAndSize();
				} else {
					// Status 2 hides the button entirely; any other status, including null, offers
					// a download.
					if (entity.getStatus() != null && entity.getStatus() == 2) {
						hideDownloadButton();
					} else {
						setDownloadButton(R.string.btn_download, R.drawable.green_btn_radius_style);
						resetDownloadState(statusIcon);
						setTypeAndSize();
					}
				}
			
				setTitle(textureManager.getSkinNames());
				
				// intValue on a null base type id throws, and the catch at the end of bindData
				// then leaves the rest of the row unbound.
				ResourceCache.showVersions(entity.getVersions(), entity.getBaseTypeId().intValue(), versionView);
				ResourceCache.showDefinitions(entity.getDefinitions(), descriptionView);
				setCoverImage(110, 67);
				setDateOrSize();
				setMarkLabel(cornerIcon);
				setDiscount();
				// The listeners read downloadEnabled, selected and position through this reference
				// at click time, so they see whatever the latest bind stored.
				final TextureDetailPanel panel = this;
				spreadAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// downloadEnabled is checked first, so a row bound with both flags only
						// logs the search event; rows with neither log nothing.
						if(panel.downloadEnabled){
							StatisticsUtil.onEvent(activity, "mcfloat_resource_texture_detail_searchdata", (String) null);
						}else if(panel.selected){
							StatisticsUtil.onEventWithParam(activity, "res_texture_author_recommend", "para", String.valueOf(panel.position));
						}
						ResourceDetailActivity.startDetailActivity(activity, entity.getBaseTypeId().intValue(), entity.getId());
						
						// The title is saved only when it is not already in the skin name list,
						// which keeps that list free of duplicates.
						if(textureManager.getSkinNames().indexOf(entity.getTitle()) == -1)
							textureManager.saveSkinResource(entity.getTitle());
					}
				});
				downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A true result from handleClick consumes the click and none of the
						// download logic runs.
						if (handleClick()) {
							return;
						} else {
							try {
								if (downloadedTextures.containsKey(entity.getId())) {
									// For the ChinaGame install type the user is sent to the
									// resource list on its textures tab (type 1) instead of applying the pack here.
									if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
										Intent intent = new Intent(activity, MyResourceActivity.class);
										intent.putExtra("type", 1);
										activity.startActivity(intent);
									} else {
										// The pack is checked against the entity's versions;
										// STATE_NONE means the file is gone, so the id is dropped
										// from the map to make the row offer a download again.
										Integer state = textureManager.checkAndDownload(activity, fileName,
												entity.getVersions());
										if (state == TexturePackManager.STATE_NONE) {
											ToastUtil.showText(activity, activity.getResources().getString(R.string.texture_tips_not_exist));
											downloadedTextures.remove(entity.getId());
											
										} else if (state == TexturePackManager.STATE_INSTALLED) {
											GameUtils.closeSafeMode(activity);
                                        } else {
                                            // Any state other than none or installed returns here
                                            // without notifying the UI handler.
                                            return;
                                        }
										if (uiHandler !=null) {
											uiHandler.sendEmptyMessage(1);
										}
									}
								} else if(com.selbezo.core.texture.TexturePackManager.getInstance().hasPack(id)){
									ToastUtil.showText(
											activity,
											String.format(activity.getResources().getString(R.string.toast_downloading),
													entity.getTitle()));
								} else if (NetToolUtil.isNetworkAvailable(activity)) {
									StatisticsUtil.onEvent(activity, "texturelist_download_onclick", (String) null);
									textureManager.downloadPack(activity, entity);
								} else {
									ToastUtil.showTextRes(activity.getApplicationContext(), R.string.no_wifi);
								}
							} catch (Exception e) {
								ToastUtil.showTextRes(activity.getApplicationContext(), R.string.toast_download_faild);
								e.printStackTrace();
							}
						}

					}
				});
			}
			// Skipped in select mode; otherwise the presenter receives the download button plus
			// the date and size views.
			if (wallet != null && wallet.getPresenter() != null && !selectMode) {
				wallet.getPresenter().bindBuyButton(entity, downloadButton, dataTimeView, sizeView, true,wallet.getBuyListener());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds with downloadEnabled false, so clicks on the detail area never log the search event.
	 */
	public void bind(Activity activity,WalletCallback wallet,boolean selectMode,ResourceDetailEntity item,
	        Map<Long,String> downloadedTextures, TexturePackManager textureManager, 
	        Handler handler, String sortKey, boolean showPub){
	    bindItem(activity, wallet, selectMode, item, downloadedTextures,
	            textureManager, handler, sortKey, showPub,false);
	}
	
	public void bindItem(Activity activity,WalletCallback wallet,boolean selectMode,ResourceDetailEntity item,
			Map<Long,String> downloadedTextures, TexturePackManager textureManager, 
			Handler handler, String sortKey, boolean showPub,boolean downloadEnabled){
		this.activity = activity;
		this.wallet = wallet;
		this.selectMode = selectMode;
		this.entity = item;
		this.showPublishTime = showPub;
		this.sortKey = sortKey;
		this.downloadEnabled = downloadEnabled;
		this.downloadedTextures = downloadedTextures;
		this.textureManager = textureManager;
		this.uiHandler = handler;
		bindData();
	}
	
	/**
	 * position and selected are stored before binding because the detail click reads them for the
	 * recommendation statistics event.
	 */
	public void bindWithOptions(Activity activity,WalletCallback wallet,boolean selectMode,ResourceDetailEntity item,
			Map<Long,String> downloadedTextures, TexturePackManager textureManager, 
			Handler handler, String sortKey, boolean showPub,int position,boolean selected){
	    this.position = position;
	    this.selected = selected;
		bind(activity, wallet, selectMode, item, downloadedTextures, textureManager,
		        handler, sortKey, showPub);
	}
}

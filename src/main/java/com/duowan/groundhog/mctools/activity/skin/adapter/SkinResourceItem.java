/*
 * Binds one skin resource row and wires its two click targets. bindData picks the button state in
 * a fixed order: select mode, then a download in ResourceCache.downloadProgress, then an id
 * already in the shared downloading map, then status 2, and finally the plain download case; after
 * that it fills the title, cover, labels, version and discount. Clicking spreadAction opens the
 * detail screen and records the skin title. Clicking the download button applies a downloaded skin
 * through SkinManager, warns that a download is running, or starts a new download. Callers must go
 * through init, directly or through bind or bindExpanded, because it stores every dependency
 * bindData reads.
 */
package com.duowan.groundhog.mctools.activity.skin.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceItemView;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.Map;

public class SkinResourceItem extends ResourceItemView {

  /**
   * Assigned by the adapter before init runs; bindData shows it for a downloaded skin that is
   * current and enabled, or for any downloaded skin when the install type is ChinaGame, and passes
   * it to resetDownloadState in the plain download case.
   */
  public ImageView checkIcon;
  private SkinManager skinManager;
  private Handler handler;
  /**
   * Shared with the adapter; the apply handler removes an id whose skin file is missing, so the
   * next bindData no longer treats that skin as downloaded.
   */
  private Map<Long, String> downloadingMap;

  @Override
  protected void bindData() {
    String downloadUrl = entity.getAddress();
    final Long id = entity.getId();
    if (entity == null || downloadUrl == null) {
      return;
    }

    // Select mode ignores download state and always offers the select button.
    if (selectMode) {
      setDownloadButton(R.string.btn_select, R.drawable.green_btn_radius_style);
      resetDownloadState(null);
      setTypeAndSize();
    } else {
      // The progress check comes first, so a skin that is still downloading shows its progress
      // even if its id is already in downloadingMap.
      if (ResourceCache.downloadProgress.containsKey(id)) {
        updateProgress();
      } else if (downloadingMap.containsKey(entity.getId())) {
        // Download finished
        if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
          // Example: the skin is downloaded but another skin is current, or skins are disabled, so
          // the button reads use; only the current skin with skins enabled gets the check mark and
          // the open button.
          if (!skinManager.isCurrentSkin(entity.getId()) || !skinManager.isSkinEnabled()) {
            checkIcon.setVisibility(View.GONE);
            setDownloadButton(R.string.btn_use, R.drawable.yellow_btn_radius_style);
          } else if (skinManager.isSkinEnabled()) {
            checkIcon.setVisibility(View.VISIBLE);
            setDownloadButton(R.string.btn_open, R.drawable.blue_btn_radius_style);
          }
        } else {
          checkIcon.setVisibility(View.VISIBLE);
          setDownloadButton(R.string.btn_open, R.drawable.blue_btn_radius_style);
        }

        showDownloadButton();
        setTypeAndSize();
      } else if (entity.getStatus() != null && entity.getStatus() == 2) {
        hideDownloadButton();
      } else {
        setDownloadButton(R.string.btn_download, R.drawable.green_btn_radius_style);
        resetDownloadState(checkIcon);
        setTypeAndSize();
      }
    }

    // setTitle receives the skin names recorded in SkinManager, the same list that the
    // spreadAction click adds to.
    setTitle(skinManager.getSkinNames());
    setCoverImage(70, 70);
    setMarkLabel(cornerIcon);

    setDateOrSize();
    // When ext2 is empty, versionView keeps the text it already had.
    if (!TextUtils.isEmpty(entity.getExt2())) {
      versionView.setText(entity.getExt2());
    }
    // 单层皮肤隐藏版本号显示
    if (entity.isSingleLayerSkin()) {
      versionView.setVisibility(View.GONE);
    } else {
      versionView.setVisibility(View.VISIBLE);
    }
    setDiscount();

    // The listeners read entity, position and selected through this reference when clicked, so
    // they use whatever values the most recent bind left.
    final SkinResourceItem item = this;
    spreadAction.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // downloadEnabled is always false through bind, so the first report fires only when init
        // is called with true; selected and position come from bindExpanded.
        if (item.downloadEnabled)
          StatisticsUtil.reportEvent(activity, "mcfloat_resource_skin_detail_searchdata", (String) null);
        else if (selected)
          StatisticsUtil.reportEvent(activity, "res_skin_author_recommend", "para",
              String.valueOf(item.position));
        ResourceDetailActivity.startDetailActivity(activity, item.entity.getBaseTypeId(),
            item.entity.getId());

        // 将选择的皮肤记录下来
        if (skinManager.getSkinNames().indexOf(item.entity.getTitle()) == -1)
          skinManager.saveSkinRecord(item.entity.getTitle());
      }
    });

    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When handleClick returns true, it consumes the click before any apply or download logic
        // runs.
        if (handleClick()) return;
        try {
          // Unlike bindData, this handler checks for a downloaded skin before checking for a
          // download in progress.
          if (downloadingMap.containsKey(entity.getId())) {
            Integer status =
                skinManager.applySkin(entity.getId(), entity.getEncryptType(), item.entity);
            if (status == SkinManager.STATUS_MISSING) {
              ToastUtil.showToast(activity, activity.getResources().getString(R.string.skin_tips_not_exist));
              // Handler message 1 is sent after both the missing and the applied results, and
              // nothing is sent when no handler was given.
              downloadingMap.remove(item.entity.getId());
              if (handler == null) {
                return;
              }
              handler.sendEmptyMessage(1);
            } else if (status == SkinManager.STATUS_APPLIED) {
              if (handler == null) {
                return;
              }
              handler.sendEmptyMessage(1);
            } else if (status == SkinManager.STATUS_CHECKSUM_FAILED) {
              ToastUtil.showToast(activity.getApplicationContext(), activity
                  .getResources().getString(R.string.resource_damage));
            }

          } else if (ResourceCache.downloadProgress.containsKey(id)) {
            // waiting
            ToastUtil.showToast(
                activity,
                String.format(activity.getResources().getString(R.string.toast_downloading),
                    entity.getTitle()));
          } else {
            StatisticsUtil.reportEvent(activity, "skin_list_download_onclick", (String) null);
            if (NetToolUtil.isNetworkAvailable(activity)) {
              // userId stays -1 when the entity carries no user summary.
              long userId = -1;
              if (item.entity.getUserSimple() != null) {
                userId = item.entity.getUserSimple().getUserId();
              }
              UiUtil.downloadResource(item.entity, userId, "mctools/skin", activity);
            } else {
              ToastUtil.showToast(activity.getApplicationContext(), R.string.no_wifi);
            }
          }
        } catch (Exception e) {
          ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_download_faild);
          e.printStackTrace();
        }
      }
    });
    // Skipped in select mode and whenever wallet or its presenter is null.
    if (wallet != null && wallet.getPresenter() != null && !this.selectMode) {
      wallet.getPresenter().bindBuyButton(entity, this.downloadButton, this.dataTimeView, this.sizeView,
          true, wallet.getBuyListener());
    }

  }

  /**
   * Always passes downloadEnabled false to init.
   */
  public void bind(Activity activity, WalletCallback wallet, boolean selectMode,
      ResourceDetailEntity entity, SkinManager skinManager, Handler handler,
      Map<Long, String> downloadingMap, String sortKey, boolean isPurchase) {
    this.init(activity, wallet, selectMode, entity, skinManager, handler, downloadingMap, sortKey,
        isPurchase, false);
  }

  public void bindExpanded(Activity activity, WalletCallback wallet, boolean selectMode,
      ResourceDetailEntity entity, SkinManager skinManager, Handler handler,
      Map<Long, String> downloadingMap, String sortKey, boolean isPurchase, int position,
      boolean selected) {
    // position and selected are set before bind because the spreadAction listener reads them; init
    // never resets them, so later plain bind calls keep these values.
    this.position = position;
    this.selected = selected;
    this.bind(activity, wallet, selectMode, entity, skinManager, handler, downloadingMap, sortKey,
        isPurchase);
  }

  /**
   * Assigns every field bindData reads and then calls it, so it must run again each time the row
   * shows a different entity; isPurchase is stored as showPublishTime.
   */
  public void init(Activity activity, WalletCallback wallet, boolean selectMode,
      ResourceDetailEntity entity, SkinManager skinManager, Handler handler,
      Map<Long, String> downloadingMap, String sortKey, boolean isPurchase, boolean downloadEnabled) {
    this.activity = activity;
    this.wallet = wallet;
    this.selectMode = selectMode;
    this.entity = entity;
    this.showPublishTime = isPurchase;
    this.sortKey = sortKey;
    this.downloadEnabled = downloadEnabled;
    this.skinManager = skinManager;
    this.handler = handler;
    this.downloadingMap = downloadingMap;
    bindData();
  }

}

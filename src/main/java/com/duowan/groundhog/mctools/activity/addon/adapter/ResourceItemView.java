/*
 * Extends the shared resource row with addon behaviour, so its button can open settings for an
 * installed addon instead of downloading. bindEntity stores the row's inputs and calls bindData.
 * bindData picks the button state from select mode, an active download, an installed addon record
 * or a deleted status, then fills the rest of the row and wires the click listeners. Installed
 * addons are looked up through the addon manager and remembered per entity in addonCache. A button
 * click first runs the game-installed check, then either opens the apply dialog for the addon or
 * starts a download.
 */
package com.duowan.groundhog.mctools.activity.addon.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonApplyDialog;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.map.resource.MapReadHistory;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.app.util.UiUtil;

import java.util.HashMap;
import java.util.Map;

public class ResourceItemView extends com.duowan.groundhog.mctools.activity.adapter.ResourceItemView {

    /**
     * Dialog that applies an installed addon; it must be set for the settings path of a click to
     * do anything.
     */
    public AddonApplyDialog mapAdapter;
    public AddonManager addonManager;
    /**
     * Cache of found addons by entity id for this holder. Only hits are stored, so a missing addon
     * is looked up again on each call and shows up once it is installed.
     */
    public Map<Long, AddonItem> addonCache = new HashMap<Long, AddonItem>();


    public AddonItem getAddonItem(long entityId) {
        // containsKey is checked so that a stored entry is returned without asking the manager
        // again.
        if (addonCache.containsKey(entityId)) {
            return addonCache.get(entityId);
        } else {
            AddonItem a = addonManager.findAddonById(entityId);
            if (a != null) {
                addonCache.put(entityId, a);
            }
            return a;
        }
    }

    @Override
    protected void bindData() {
        try {
            final long entityId = entity.getId();
            if (entity != null) {
                // Version text formatted for the addon resource type, passed to the game-installed
                // check when the button is clicked.
                final String versionName = ResourceCache.formatVersions(entity.getVersions(), McResourceBaseTypeEnums.Addon.getCode());
                sizeView.setText("");
                // The branches are ordered: select mode wins over an active download, which wins
                // over an installed addon, then the deleted status, then the plain download
                // button. For example, an installed addon that is being downloaded again shows
                // progress, not settings.
                if (selectMode) {
                    //设置文字
                    setDownloadButton(R.string.btn_select, R.drawable.green_btn_radius_style);
                    resetDownloadState((ImageView) null);
                    setTypeAndSize();
                } else if (ResourceCache.downloadProgress.containsKey(entity.getId())) {
                    updateProgress();
                } else if (getAddonItem(entity.getId()) != null) {
                    setDownloadButton(R.string.btn_settings, R.drawable.blue_btn_radius_style);
                    showDownloadButton();
                    setTypeAndSize();
                } else if (entity.getStatus() != null && entity.getStatus().intValue() == 2) {//新同步下来的删除状态不应该显示状态按钮
                    hideDownloadButton();
                } else {
                    setDownloadButton(R.string.btn_download, R.drawable.green_btn_radius_style);
                    resetDownloadState((ImageView) null);
                    setTypeAndSize();
                }

                setTitle(MapReadHistory.getInstance().getRecords());
                descView.setVisibility(View.GONE);

                setDateOrSize();

                // The cover image is loaded at 120 by 70.
                setCoverImage(120, 70);
                ResourceCache.showVersions(entity.getVersions(), entity.getBaseTypeId().intValue(), versionView);

                setMarkLabel(cornerIcon);

                setDiscount();
                // The listener captures entityId and versionName from this bind, and each bind
                // sets a new listener, so a recycled row acts on its current entity.
                downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // handleClick belongs to the base row; when it returns true, the click is
                        // fully handled there.
                        if (handleClick()) {
                            return;
                        }
                        try {
                            // The installed check is repeated at click time, so an addon installed
                            // after binding takes the settings path.
                            if (getAddonItem(entityId) != null) {
                                DialogHelper.checkGameInstalled(activity, 77, versionName, new Callback() {
                                    @Override
                                    public void invoke(Object... result) {
                                        // Goes on only when the callback's first result is the
                                        // string "1" and both the manager and the dialog are set.
                                        if (result != null && result[0].equals("1") && addonManager != null && mapAdapter != null) {
                                            AddonItem addon = getAddonItem(entityId);
                                            // Applying needs both a pack id and a pack version on
                                            // the record; without them only an error toast is
                                            // shown.
                                            if (addon.getAddonPackId() != null && addon.getAddonPackVersion() != null) {
                                                mapAdapter.applyAddon(addon);
                                                mapAdapter.show();
                                            } else {
                                                ToastUtil.show(activity.getApplicationContext(),
                                                        R.string.addon_erron_tip);
                                            }

                                        }
                                    }
                                });
                            } else {
                                //检测资源是否正在下载，如果正在下载则Toast提示
                                if (ResourceCache.downloadProgress.containsKey(entity.getId())) {
                                    ToastUtil.showToast(
                                            activity.getApplicationContext(),
                                            String.format(activity.getResources().getString(R.string.toast_downloading),
                                                    entity.getTitle()));
                                    return;
                                }

                                DialogHelper.checkGameInstalled(activity, 77, versionName, new Callback() {
                                    @Override
                                    public void invoke(Object... result) {
                                        if (result != null && result[0].equals("1")) {
                                            StatisticsUtil.reportEvent((Context) activity, "addon_list_download_onclick", (String) null);
                                            if (NetToolUtil.isNetworkAvailable(activity)) {// 网络是否可用
                                                // The author's user id is passed when the entity
                                                // carries one, and -1 otherwise.
                                                UiUtil.downloadResource(entity, entity.getUserSimple() != null ? entity.getUserSimple().getUserId() : -1L, "mctools/addon", activity);
                                            } else {
                                                ToastUtil.showToast(activity.getApplicationContext(), R.string.no_wifi);
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure while handling the click shows the download-failed
                            // toast.
                            ToastUtil.showToast(activity.getApplicationContext(),
                                    activity.getResources().getString(R.string.toast_download_faild));
                            e.printStackTrace();
                        }
                    }
                });

                spreadAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Which event is reported depends on the flags: downloadEnabled is checked
                        // first, then selected with the row position, and with neither flag
                        // nothing is reported. The detail page opens in every case.
                        if (downloadEnabled) {
                            StatisticsUtil.reportEvent((Context) activity, "mcfloat_resource_addon_detail_searchdata", (String) null);
                        } else if (selected) {
                            StatisticsUtil.reportEvent(activity, "res_addon_author_recommend", "para", String.valueOf(position));
                        }
                        ResourceDetailActivity.startDetailActivity(activity, entity.getBaseTypeId(), entity.getId());
                        // The title is added to the read history only if it is not there yet.
                        if (MapReadHistory.getInstance().getRecords().indexOf(entity.getTitle()) == -1) {
                            MapReadHistory.getInstance().saveRecord(entity.getTitle());
                        }
                    }
                });
            }
            // Paid-content binding runs after the button state above has been set, and select mode
            // skips it.
            if (wallet != null && wallet.getPresenter() != null && !selectMode) {
                wallet.getPresenter().bindBuyButton(entity, downloadButton, dataTimeView, sizeView, true, wallet.getBuyListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void bindEntity(Activity activity, WalletCallback wallet, boolean selectMode, ResourceDetailEntity entity, Map<Long, String> descriptions, String keyword, boolean showPublishTime) {
        // The seven-argument form binds with downloadEnabled set to false.
        bindEntity(activity, wallet, selectMode, entity, descriptions, keyword, showPublishTime, false);

    }

    public void bindEntity(Activity activity, WalletCallback wallet, boolean selectMode, ResourceDetailEntity entity, Map<Long, String> descriptions, String keyword, boolean showPublishTime, int position, boolean selected) {
        // position and selected are stored before binding, because the detail click listener reads
        // them.
        this.position = position;
        this.selected = selected;
        bindEntity(activity, wallet, selectMode, entity, descriptions, keyword, showPublishTime);
    }

    public void bindEntity(Activity activity, WalletCallback wallet, boolean selectMode, ResourceDetailEntity entity, Map<Long, String> descriptions, String keyword, boolean showPublishTime, boolean downloadEnabled) {
        // All row inputs are stored before bindData runs, since bindData reads them from these
        // fields.
        this.activity = activity;
        this.wallet = wallet;
        this.selectMode = selectMode;
        this.entity = entity;
        this.showPublishTime = showPublishTime;
        this.sortKey = keyword;
        this.downloadEnabled = downloadEnabled;
        bindData();
    }

    public void setMapAdapter(AddonApplyDialog mapAdapter) {
        this.mapAdapter = mapAdapter;
    }

    public void setAddonManager(AddonManager addonManager) {
        this.addonManager = addonManager;
    }
}

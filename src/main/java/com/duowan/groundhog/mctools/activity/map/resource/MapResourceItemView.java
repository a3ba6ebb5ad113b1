/*
 * Binds one map resource row and reacts to its clicks. bindAtPosition and bind both go through
 * bindDetails, which stores every input in fields and then calls bindData. bindData reads those
 * fields to choose the button state, fill the row and install the click listeners. The download
 * click starts the game, warns that a download is running, or starts a download. The detail click
 * opens the detail screen and records the title in MapReadHistory, whose string setTitle receives
 * on each bind.
 */
package com.duowan.groundhog.mctools.activity.map.resource;

import android.app.Activity;
import com.selbezo.model.Constant;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceItemView;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

/**
 * 资源内容适配项目
 *
 */
public class MapResourceItemView extends ResourceItemView {

    /**
     * Downloaded resource ids separated by semicolons; an id is matched with a semicolon on each
     * side, so 42 is found as ";42;" and does not match inside ";142;". Null means no resource
     * counts as downloaded.
     */
    private String downloadedIds;

    @Override
    protected void bindData() {
        try {
            String downloadUrl = entity.getAddress();
            if (entity != null && downloadUrl != null) {
                final long resourceId = entity.getId();
                this.sizeView.setText("");


                // Branch order sets priority: select mode wins, then an active download, then a
                // downloaded id, then status 2, which hides the button. Only when none of these
                // hold does the plain download button show. An entity that is both downloading and
                // listed as downloaded shows progress.
                if (selectMode) {
                    setDownloadButton(R.string.btn_select, R.drawable.green_btn_radius_style);
                    resetDownloadState((ImageView) null);
                    setTypeAndSize();
                } else if (ResourceCache.downloadProgress.containsKey(resourceId)) {
                    updateProgress();
                } else if (downloadedIds != null && downloadedIds.indexOf(";" + resourceId + ";") > -1) {
                    // 已下载按钮
                    setDownloadButton(R.string.btn_open, R.drawable.blue_btn_radius_style);
                    showDownloadButton();
                    setTypeAndSize();
                } else if (this.entity.getStatus() != null && this.entity.getStatus().intValue() == 2) {
                    hideDownloadButton();
                } else {
                    setDownloadButton(R.string.btn_download, R.drawable.green_btn_radius_style);
                    resetDownloadState((ImageView) null);
                    setTypeAndSize();
                }
                // setTitle receives the whole read-history string, which is loaded from storage
                // the first time it is needed.
                setTitle(MapReadHistory.getInstance().getRecords());
                this.descView.setVisibility(View.GONE);
                setDateOrSize();
                setCoverImage(120, 70);
                ResourceCache.showVersions(entity.getVersions(), entity.getBaseTypeId().intValue(), this.versionView);
                setMarkLabel(cornerIcon);
                setDiscount();
                // The listener is installed again on every bind because rows are recycled, so it
                // must capture the current entity and resourceId.
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When handleClick returns true, the click is consumed and none of the
                        // download logic below runs.
                        if (handleClick()) {
                            return;
                        }
                        try {
                            // The downloaded check comes first, so a map already on the device
                            // launches the game instead of downloading again.
                            if (downloadedIds != null && downloadedIds.indexOf(";" + resourceId + ";") > -1) {
                                GameUtils.startGame(activity, Constant.startMcWithPlug);
                            } else if (ResourceCache.downloadProgress.containsKey(entity.getId())) {
                                ToastUtil.showToast(activity, String.format(activity.getResources()
                                        .getString(R.string.toast_downloading), entity.getTitle()));
                            } else {
                                StatisticsUtil.onEvent((Context) activity, "map_list_download_onclick", (String) null);
                                if (NetToolUtil.isNetworkAvailable(activity)) {
                                    // If the entity has no user info, the author id passed is -1.
                                    UiUtil.downloadResource(entity,
                                            entity.getUserSimple() != null ? entity.getUserSimple().getUserId() : -1L,
                                            "mctools/map", activity);
                                } else {
                                    ToastUtil.showToast(activity.getApplicationContext(), R.string.no_wifi);
                                }
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(activity, activity.getResources().getString(R.string.toast_download_faild));
                            e.printStackTrace();
                        }
                    }
                });
                spreadAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The statistics event depends on downloadEnabled first and selected
                        // second. If neither is set, no event is sent, but the detail screen still
                        // opens.
                        if (downloadEnabled) {
                            StatisticsUtil.onEvent((Context) activity, "mcfloat_resource_map_detail_searchdata", (String) null);
                        } else if (selected) {
                            StatisticsUtil.onEvent(activity, "res_map_author_recommend", "para", String.valueOf(position));
                        }
                        ResourceDetailActivity.startDetailActivity(activity, entity.getBaseTypeId().intValue(), entity.getId().longValue());
                        // This is a substring check against the joined history, so a title such as
                        // "Castle" is not saved again if "Castle Town" is already recorded.
                        if (MapReadHistory.getInstance().getRecords().indexOf(entity.getTitle()) == -1) {
                            MapReadHistory.getInstance().saveRecord(entity.getTitle());
                        }
                    }
                });
            }
            // The buy button is bound even when the entity has no address, but never in select
            // mode.
            if (wallet != null && wallet.getPresenter() != null && !selectMode) {
                wallet.getPresenter().bindBuyButton(entity, downloadButton, dataTimeView, sizeView, true, wallet.getBuyListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置数据
     */
    public void bind(Activity activity, WalletCallback wallet, boolean selectable, ResourceDetailEntity entity, String downloadedIds,
                     String source, boolean showPublishTime) {
        // Always passes downloadEnabled as false. position and selected keep whatever values an
        // earlier bindAtPosition set.
        bindDetails(activity, wallet, selectable, entity, downloadedIds, source, showPublishTime, false);
    }

    /**
     * All fields are set before bindData runs, because bindData and its listeners read them rather
     * than the parameters.
     */
    public void bindDetails(Activity activity, WalletCallback wallet, boolean selectable, ResourceDetailEntity entity, String downloadedIds,
                            String source, boolean showPublishTime, boolean downloadEnabled) {
        this.activity = activity;
        this.wallet = wallet;
        this.selectMode = selectable;
        this.entity = entity;
        this.showPublishTime = showPublishTime;
        this.sortKey = source;
        this.downloadEnabled = downloadEnabled;
        this.downloadedIds = downloadedIds;
        bindData();
    }

    public void bindAtPosition(Activity activity, WalletCallback wallet, boolean selectable, ResourceDetailEntity entity, String downloadedIds,
                               String sortKey, boolean showPublishTime, boolean downloadEnabled, int pos, boolean selectedPRecommend) {
        // These are stored before delegating so that the detail click listener reports the current
        // position and recommend flag.
        this.position = pos;
        this.selected = selectedPRecommend;
        bindDetails(activity, wallet, selectable, entity, downloadedIds, sortKey, showPublishTime, downloadEnabled);
	}
}

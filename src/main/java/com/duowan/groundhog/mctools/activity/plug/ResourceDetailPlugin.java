/*
 * Binds one row of a script resource list and handles its clicks. bind copies the caller's
 * activity, wallet, entity, installed-path list, DAO and handler into fields, then bindData picks
 * the action button's text and colour from four things: select mode, the shared download-progress
 * map, the DAO record and whether the row's key is in installedPaths. Its listeners open the
 * detail page, check and enable a downloaded script, start the game, or begin a download.
 * installedPaths is the caller's own list, so this row changes it directly and saves it with
 * AppUtil.saveJsOpenedList after each change. init and initWithOptions both end in bind with
 * downloadEnabled false.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceItemView;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceDetailPlugin extends ResourceItemView {

    private McResourcesDao resourceDao;
    /**
     * May be null; the enable callback then skips the refresh message.
     */
    private Handler handler;

    public TextView typeText;
    public ImageView statusImage;//已下载、已启用

    /**
     * Holds keys built the same way as in bindData. Rows that share this list see each other's
     * adds and removes.
     */
    private ArrayList<String> installedPaths;

    /**
     * 初始化列表项
     */
    public void init(Activity activity, WalletCallback wallet, boolean selectMode, ResourceDetailEntity entity, String sortKey,
                     boolean showPublishTime, ArrayList<String> installedPaths, McResourcesDao resourceDao, Handler handler) {
        // Always passes downloadEnabled false, so the search-data statistic in the row click is
        // reached only when bind is called directly.
        bind(activity, wallet, selectMode, entity, sortKey, showPublishTime, installedPaths, resourceDao, handler, false);
    }

    /**
     * 初始化列表项，并记录位置和推荐标记
     */
    public void initWithOptions(Activity activity, WalletCallback wallet, boolean selectMode, ResourceDetailEntity entity, String sortKey,
                                boolean showPublishTime, ArrayList<String> installedPaths, McResourcesDao resourceDao, Handler handler,
                                int position, boolean selected) {
        // Read by the row click listener when it is clicked: with downloadEnabled false and
        // selected true, it reports position as the statistic parameter.
        this.position = position;
        this.selected = selected;
        init(activity, wallet, selectMode, entity, sortKey, showPublishTime, installedPaths, resourceDao, handler);
    }

    /**
     * 保存参数并绑定数据
     */
    public void bind(Activity activity, WalletCallback wallet, boolean selectMode, ResourceDetailEntity entity, String sortKey,
                     boolean showPublishTime, ArrayList<String> installedPaths, McResourcesDao resourceDao, Handler handler,
                     boolean downloadEnabled) {
        this.activity = activity;
        this.wallet = wallet;
        this.selectMode = selectMode;
        this.entity = entity;
        this.showPublishTime = showPublishTime;
        this.sortKey = sortKey;
        this.downloadEnabled = downloadEnabled;

        this.installedPaths = installedPaths;
        this.resourceDao = resourceDao;
        this.handler = handler;
        // Must run after every assignment above, because bindData reads all of these fields.
        bindData();
    }

    /**
     * 绑定数据
     */
    @Override
    protected void bindData() {
        // Combines the id's decimal string with an extension that AppUtil.withExtension takes from
        // the address. installedPaths stores keys in this form.
        final String key = AppUtil.withExtension(String.valueOf(entity.getId()), entity.getAddress());
        // A non-null record means the DAO has this resource stored. Both click listeners capture
        // this snapshot, so a click acts on the state as it was at binding time.
        final McResources resources = resourceDao.findByIdWithStatus(entity.getId());
        Long id = entity.getId();

        // Order of checks: select mode wins; next, an id in ResourceCache.downloadProgress shows
        // progress; next, a stored record shows "use" or "open"; last, status 2 hides the button
        // and any other status offers download.
        if (selectMode) {
            setDownloadButton(R.string.btn_select, R.drawable.green_btn_radius_style);
            resetDownloadState(null);
            setTypeAndSize();
        } else {
            if (ResourceCache.downloadProgress.containsKey(id)) {
                updateProgress();
            } else if (resources != null) {
                // A stored record whose key is not in installedPaths is downloaded but not
                // enabled: yellow "use" button, status icon hidden. A key in the list gives a blue
                // "open" button with the icon shown.
                if (!installedPaths.contains(key)) {
                    statusImage.setVisibility(View.GONE);
                    setDownloadButton(R.string.btn_use, R.drawable.yellow_btn_radius_style);
                } else {
                    setDownloadButton(R.string.btn_open, R.drawable.blue_btn_radius_style);
                    statusImage.setVisibility(View.VISIBLE);
                }
                showDownloadButton();
                setTypeAndSize();
            } else {
                // getStatus can return null, so it is checked before the comparison.
                if (entity.getStatus() != null && entity.getStatus() == 2) {
                    hideDownloadButton();
                } else {
                    setDownloadButton(R.string.btn_download, R.drawable.green_btn_radius_style);
                    resetDownloadState(statusImage);
                    setTypeAndSize();
                }
            }
        }

        // A modpkg value of 1 shows the mod-pack label and any other value shows "JS". For the
        // expansion-package base type the label is hidden either way.
        typeText.setText(entity.getModpkg() == 1 ?"整合模组" : "JS");
        if(entity.getBaseTypeId()== McResourceBaseTypeEnums.ExpandPackage.getCode()){
            typeText.setVisibility(View.GONE);
        }else{
            typeText.setVisibility(View.VISIBLE);
        }

        // The title comes from PluginVersionManager's names string, which the row click also
        // checks before saving a title.
        String names = PluginVersionManager.getInstance().getNames();
        setTitle(names);
        ResourceCache.showVersions(entity.getVersions(),entity.getBaseTypeId(), versionView);
        setCoverImage(120, 70);
        setDateOrSize();
        setMarkLabel(cornerIcon);
        setDiscount();

        // On a row click, one statistic is logged (search data when downloadEnabled, otherwise the
        // author recommendation only when selected) and the detail screen opens. The title is
        // saved only when indexOf finds no match. This is a substring test, so "Gun" counts as
        // present if the names contain "Gun2".
        spreadAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadEnabled) {
                    StatisticsUtil.onEvent(activity, "mcfloat_resource_plugin_detail_searchdata", null);
                } else if (selected) {
                    StatisticsUtil.onEventValue(activity, "res_mod_author_recommend", "para" , String.valueOf(position));
                }

                ResourceDetailActivity.startDetailActivity(activity, entity.getBaseTypeId(), entity.getId());
                if (PluginVersionManager.getInstance().getNames().indexOf(entity.getTitle()) == -1) {
                    PluginVersionManager.getInstance().saveScript(entity.getTitle());
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the base class handles the click itself, nothing below runs.
                if (handleClick()) {
                    return;
                }
                try {
                    // The branches match bindData: record but not enabled leads to enable, record
                    // and enabled leads to launch, no record leads to download.
                    if (resources != null) {
                        if (!installedPaths.contains(key)) {
                            // For encrypt type 2, the local file's MD5 is compared with the
                            // entity's MD5, ignoring case. A mismatch shows the damage toast and
                            // stops. A missing file or a null expected MD5 skips the check.
                            if (entity.getEncryptType() == 2) {
                                File file = new File(AppUtil.buildScriptPath(resources.getTitle(), resources.getAddress()));
                                if (file.exists()) {
                                    String md5 = new MD5().getMD5(file);
                                    if (entity.getMd5() != null && !entity.getMd5().equalsIgnoreCase(md5)) {
                                        ToastUtil.show(activity.getApplicationContext(), R.string.resource_damage);
                                        return;
                                    }
                                }
                            }
                            // Enabling goes through this dialog. The key is added only when the
                            // callback's first argument is "1". If that leaves exactly one entry,
                            // this was the first enabled script, so plugin support is switched on
                            // and safe mode closed. Then the list is saved and message 1 goes to
                            // the handler.
                            DialogHelper.checkGameInstalled(activity, 6, ResourceCache.formatVersions(entity.getVersions(), entity.getBaseTypeId()), new Callback() {
                                @Override
                                public void invoke(Object... args) {
                                    if (args != null) {
                                        if (args[0].toString().equals("1")) {
                                            installedPaths.add(key);
                                            if (installedPaths.size() == 1) {
                                                SettingsStore.setPluginEnable(activity, true);
                                                GameUtils.closeSafeMode(activity);
                                            }
                                            AppUtil.saveJsOpenedList(installedPaths);
                                            if (handler != null) {
                                                handler.sendEmptyMessage(1);
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // For an enabled script, an existing file starts the game. If the file
                            // is missing, the DAO record and the key are removed, the list is
                            // saved, and the button is reset to the green download look.
                            File file = new File(AppUtil.buildScriptPath(resources.getTitle(), resources.getAddress()));
                            if (file.exists()) {
                                GameUtils.handleStartParams(activity, true);
                            } else {
                                ToastUtil.showText(activity.getApplicationContext(), activity.getResources().getString(R.string.scripts_tips_not_exist));
                                resourceDao.deleteById(entity.getId());
                                installedPaths.remove(key);
                                AppUtil.saveJsOpenedList(installedPaths);
                                downloadButton.setTextColor(activity.getResources().getColor(R.color.white));
                                downloadButton.setText(activity.getResources().getString(R.string.btn_download));
                                downloadButton.setBackgroundResource(R.drawable.green_btn_radius_style);
                            }
                        }
                    } else {
                        // With no record, an id already in the progress map only shows a wait
                        // toast. Otherwise the download goes to "mctools/scripts" with the
                        // author's user id, or -1 when there is no user info.
                        if (ResourceCache.downloadProgress.containsKey(id)) {
                            ToastUtil.showText(activity, entity.getTitle() + activity.getResources().getString(R.string.downloading_wait));
                        } else {
                            StatisticsUtil.onEvent(activity, "plugin_list_download_onclick", null);
                            boolean networkAvailable = NetToolUtil.isNetworkAvailable(activity);
                            if (networkAvailable) {
                                UiUtil.downloadResource(entity, entity.getUserSimple() !=null ? entity.getUserSimple().getUserId() : -1L,"mctools/scripts",activity);
                            } else {//没有网络，提示联网
                                ToastUtil.showText(activity, entity.getTitle() + activity.getResources().getString(R.string.connect_net));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the steps above, including MD5 or file access errors,
                    // ends here with a download-failed toast.
                    ToastUtil.showText(activity, entity.getTitle() + activity.getResources().getString(R.string.toast_download_faild));
                    e.printStackTrace();
                }
            }
        });

        //非选择模式下由钱包组件刷新按钮和信息
        if (wallet != null && wallet.getPresenter() != null && !selectMode) {
            // Runs after all button setup above, so whatever bindBuyButton sets on downloadButton,
            // dataTimeView and sizeView is what the row finally shows.
            wallet.getPresenter().bindBuyButton(entity, downloadButton, dataTimeView, sizeView, true,wallet.getBuyListener());
        }
    }
}

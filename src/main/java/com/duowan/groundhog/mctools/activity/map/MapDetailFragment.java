/*
 * Shows the detail page for one map, either a catalogue resource or a personal work, inside
 * MapDetailActivity. After the activity exists it looks up its views and fetches the detail, by
 * resource id when positive and otherwise by personal-work id. It then fills in the header,
 * description, video and image strip, author block, stats, relations, recommendations and an
 * optional ad. The action button's integer tag records its state: 0 means download or open the
 * link, 1 means open the installed world, and 2 means inert. updateActionButton writes that tag
 * and the click listener reads it back. Download progress arrives through a broadcast receiver
 * that lives between onResume and onPause and drives downloadHandler, which redraws the button.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.app.AlertDialog;
import com.selbezo.model.Constant;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter2;
import com.duowan.groundhog.mctools.activity.adapter.ResourceRelationAdapter;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.comment.DetailsScrollView;
import com.duowan.groundhog.mctools.activity.comment.RoundedCornerTransform;
import com.duowan.groundhog.mctools.activity.skin.ResourceDetailBigImageActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.ResourceDownloadTask;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.util.ScreenUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.app.widget.TagImageSpan;
import com.selbezo.compat.RuleApiBridge;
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
import com.selbezo.model.persistence.McResources;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 资源详情
 */
public class MapDetailFragment extends MyWalletBuyableFragment {

    /**
     * Created lazily, and only on the ChinaGame install path of updateActionButton, to look up a
     * locally stored record for the current resource id; after the first lookup the same instance
     * is reused.
     */
    private McResourcesDao resourceStore = null;

    private DetailsScrollView detailsScrollView;
    private LinearLayout connectLayout;
    private LinearLayout imageContainer;
    private HorizontalScrollView pagerLayout;
    private TextView detailInfo;
    private TextView createTime;
    private TextView lockText;
    private ScrollViewListView tagList;

    private TextView recommendLabel;

    private Button actionButton;
    private View actionLayout;

    private TextView authorName;
    private TextView authorInfo;
    private ImageView actionGoIcon;
    /**
     * loadData gives this id priority: when it is positive the resource API is used, and
     * personalWorkId is consulted only when this is zero or negative.
     */
    private long resourceId;
    /**
     * Sent to the personal-works API together with resourceId; a value above zero selects that
     * loader only when resourceId is not positive.
     */
    private long personalWorkId;

    private MapDetailActivity mapActivity;
    /**
     * Null until a load succeeds. The click listener, downloadHandler and updateActionButton all
     * skip their work while it is null, so nothing reacts to the button before data arrives.
     */
    private ResourceDetailEntity resourceEntity;
    private ExpandableListView relationsList;
    /**
     * Kept as a field so that every thumbnail's click listener, built in buildImages, can pass the
     * whole list to the big-image screen rather than just its own picture.
     */
    private List<ResourcesImages> resourceImages;
    /**
     * Holds either the expansion packages or the plain recommendations; the success callback
     * decides which and sets the section label to match.
     */
    private List<ResourceDetailEntity> recommendList;
    private ResourceAdapter2 tagAdapter;

    private View rootView;

    private LinearLayout encryptLayout;

    /**
     * Non-null exactly while the receiver is registered. Because of this,
     * unregisterDownloadReceiver can be called from onPause, onDestroy and the recommendation
     * click in any order without unregistering twice.
     */
    private ResourceDownloadBrocast downloadReceiver;

    private AdInfo adInfo;
    private View adLayout;
    private ImageView adImage;

    /**
     * 顶部信息的高度
     */
    private int topHeight;
    /**
     * Format strings with one placeholder, filled in updateActionButton with the progress text,
     * for example 45 becomes "45%". They are loaded before loadData, so they exist before any
     * button update.
     */
    private String retryLabel;
    private String downloadingLabel;

    /**
     * Needed when the framework recreates the fragment; both ids then stay zero until
     * onActivityCreated reads them back from the saved bundle.
     */
    public MapDetailFragment() {
    }

    /**
     * Stores the two ids that loadData later chooses between; neither is checked here, so a zero
     * or negative value simply means that id is not used.
     */
    public MapDetailFragment(long personalWorkId, long resourceId) {
        this.personalWorkId = personalWorkId;
        this.resourceId = resourceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view receives no layout params from the
        // container; all view lookups are deferred to onActivityCreated, when getView() is set.
        return inflater.inflate(R.layout.resource_detail_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are resolved here rather than in onCreateView because getActivity() is needed for
        // the cast to MapDetailActivity and for the adapter.
        super.onActivityCreated(savedInstanceState);

        imageContainer = (LinearLayout) getView().findViewById(R.id.img_container);
        pagerLayout = (HorizontalScrollView) getView().findViewById(R.id.pager_layout);
        detailInfo = (TextView) getView().findViewById(R.id.detail_info);
        createTime = (TextView) getView().findViewById(R.id.create_time);
        lockText = (TextView) getView().findViewById(R.id.txt_lock);
        tagList = (ScrollViewListView) getView().findViewById(R.id.tag_list);
        actionButton = (Button) getView().findViewById(R.id.action);
        actionLayout = getView().findViewById(R.id.action_layout);
        authorName = (TextView) getView().findViewById(R.id.author_name);
        authorInfo = (TextView) getView().findViewById(R.id.author_info);
        actionGoIcon = (ImageView) getView().findViewById(R.id.action_go);
        relationsList = (ExpandableListView) getView().findViewById(R.id.releations_list);
        encryptLayout = (LinearLayout) getView().findViewById(R.id.ly_encrypt);
        recommendLabel = (TextView) getView().findViewById(R.id.tuijian);
        actionGoIcon.setOnClickListener(clickListener);

        detailsScrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        // Forces the scroll view to fill its parent. If the params are not RelativeLayout params
        // the cast throws, the error is swallowed, and the height from the XML layout stays in
        // effect.
        try {
            RelativeLayout.LayoutParams detailsParams = (RelativeLayout.LayoutParams) detailsScrollView.getLayoutParams();
            detailsParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            detailsScrollView.setLayoutParams(detailsParams);
        } catch (Throwable e) {
        }
        // Hidden until a successful load makes it visible, so an empty page is never shown while
        // the request is pending or after it fails.
        detailsScrollView.setVisibility(View.GONE);
        actionButton.setOnClickListener(clickListener);
        mapActivity = (MapDetailActivity) getActivity();
        // When a recommended resource is tapped, the receiver is removed first and then this
        // activity finishes, so no broadcast reaches a handler whose activity is going away.
        tagAdapter = new ResourceAdapter2(mapActivity, R.layout.map_tag_list, 0, new ResourceAdapter2.ResourceClickCallback() {
            @Override
            public void onResourceClicked() {
                unregisterDownloadReceiver();
                mapActivity.finish();
                //相关地图统计
                StatisticsUtil.onEvent(mapActivity, "mc_map_related_recommend", null);
            }
        });
        tagList.setAdapter(tagAdapter);

        // Restored ids override whatever the constructor set, which is what lets the no-argument
        // constructor work after recreation.
        if (savedInstanceState != null) {
            personalWorkId = savedInstanceState.getLong("personalWorkId");
            resourceId = savedInstanceState.getLong("resourceId");
        }

        // The window's root view is searched so that header views such as top, score and rate can
        // be found even when they sit outside this fragment's own layout.
        rootView = getView().getRootView();
        final RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.top);
        //获取顶部信息的高度
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every pass. If the first measurement is zero, topHeight
                // stays zero and the check runs again on a later pass, so only the first nonzero
                // height is recorded and passed to the scroll view.
                if (topHeight == 0) {
                    topHeight = relativeLayout.getHeight();
                    detailsScrollView.setTopHeight(topHeight);
                }
            }
        });

        // 加载资源文案
        downloadingLabel = mapActivity.getResources().getString(R.string.btn_downloading);
        retryLabel = mapActivity.getResources().getString(R.string.btn_retry);

        // Called last, because the labels, adapter and views that the callbacks use must already
        // be set.
        loadData();
    }

    private void loadData() {
        // When offline, no request is made: the action bar is hidden, the connect layout shows a
        // no-network message, and the activity's tag layout is hidden.
        if (!NetToolUtil.isNetworkAvailable(mapActivity)) {
            showConnectNetToast();
            actionLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.connnet_desc)).setText(mapActivity.getResources().getString(R.string.no_wifi));
            mapActivity.setTagLayoutVisible(false);
            return;
        }
        // If both ids are zero or negative, neither loader runs and the page stays in its initial
        // hidden state without a loading indicator.
        if (resourceId > 0){
            loadResource();
        } else if (personalWorkId > 0) {
            loadPersonalWork();
        }
    }

    /**
     * 加载并显示指定id的地图
     */
    private void loadResource() {
        showLoading();
        // The id is sent as its decimal string, for example 1024 becomes "1024".
        ApiClient.getResourceApi().getResourceDetail(resourceId + "", new ApiCallback2<ResourceDetailRespone>() {
            @Override
            public boolean isCanceled() {
                // Ties the request's lifetime to whether the fragment is still attached to its
                // activity.
                return !MapDetailFragment.this.isAdded();
            }

            @Override
            public void onApiSuccess(ResourceDetailRespone result) {
                // Checked again here because a result can still arrive after the fragment is
                // detached, and touching views or calling getString() then would fail.
                if (!MapDetailFragment.this.isAdded()) {
                    return;
                }
                hideLoading();
                // A missing entity is handled like an empty state: the connect layout is shown,
                // the action bar is hidden, and the scroll view stays hidden.
                if (result == null || result.getResources() == null) {
                    actionLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    return;
                }
                mapActivity.setTagLayoutVisible(true);
                actionLayout.setVisibility(View.VISIBLE);
                detailsScrollView.setVisibility(View.VISIBLE);
                resourceEntity = result.getResources();
                // Expansion packages take priority over recommendations; the label switches
                // between the package title and the hot-resources title to match.
                if (result.extPkgs != null && result.extPkgs.size() > 0) {
                    recommendLabel.setText(getString(R.string.resource_details_expand_package_title));
                    recommendList = result.extPkgs;
                } else {
                    recommendLabel.setText(getString(R.string.texture_about_hot));
                    recommendList = result.getRecommend();
                }

                adInfo = result.ads;
                if (adInfo != null) {
                    // Reports the ad impression with first argument 1; the ad image click in
                    // showAd makes the same call with 2.
                    GameUtils.reportUserStat(mapActivity, 1, adInfo.getId(), 300, 1, null);
                }
                // Called whether or not an ad exists, because showAd also hides the ad section
                // when adInfo is null.
                showAd();
                mapActivity.buildShareEntity(resourceEntity);
                showRating(resourceEntity.getRatingScore());
                // Rating and share data are set first, then bindResource fills the header and ends
                // by calling showDownloading, which sets the button state.
                bindResource();

                showRelations(result.getReleations());
                if (recommendList != null && recommendList.size() > 0) {
                    getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
                    tagAdapter.setItems(recommendList);
                    tagAdapter.notifyDataSetChanged();
                } else {
                    getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
                }
                // The encryption notice is driven only on this resource path; the personal-work
                // path leaves the layout as it was inflated.
                if (resourceEntity.getEncryptType() > 0) {
                    encryptLayout.setVisibility(View.VISIBLE);
                } else {
                    encryptLayout.setVisibility(View.GONE);
                }
                // Returns to the top after the content is replaced, so a reload does not keep the
                // old scroll offset.
                detailsScrollView.scrollTo(0, 0);
            }

            @Override
            public void onApiFailure(int code, String msg) {
                try {
                    // The failure is recorded before the isAdded check, so it is logged even when
                    // the fragment has already gone; errors from the logging itself are ignored.
                    ReadwCrashCatcher.save("detailFail", "cid=" + resourceId + " code=" + code + " msg=" + msg);
                } catch (Throwable e) {}
                if (!MapDetailFragment.this.isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.showMessage(mapActivity.getApplicationContext(), msg);
            }
        });
    }

    /**
     * 加载并显示个人作品
     */
    private void loadPersonalWork() {
        showLoading();
        // Both ids are passed, so a personal work can be fetched together with its resource id
        // when one is known.
        ApiClient.getPersonalWorksApi().getPersonalWorkDetail(personalWorkId, resourceId, new ApiCallback2<PersonalWorksResult>() {
            @Override
            public boolean isCanceled() {
                return !MapDetailFragment.this.isAdded();
            }

            @Override
            public void onApiSuccess(PersonalWorksResult result) {
                if (!MapDetailFragment.this.isAdded()) {
                    return;
                }
                hideLoading();
                if (result == null || result.items == null) {
                    actionLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    return;
                }
                mapActivity.setTagLayoutVisible(true);
                actionLayout.setVisibility(View.VISIBLE);
                detailsScrollView.setVisibility(View.VISIBLE);
                // The work is converted to a ResourceDetailEntity so that the same bind, rating,
                // share and button code serves both kinds of item.
                resourceEntity = result.items.toResourceDetail();
                recommendList = result.recommend;

                adInfo = result.ads;
                if (adInfo != null) {
                    GameUtils.reportUserStat(mapActivity, 1, adInfo.getId(), 300, 1, null);
                }
                showAd();
                // Delete is offered only when the server allows it, the work's author id equals
                // the logged-in user id, and a user is actually logged in.
                mapActivity.setDeletable(result.items.canDelete && result.items.authorUserId == ((MyApplication) mapActivity.getApplication()).getLoginUserId()
                        && ((MyApplication) mapActivity.getApplication()).isLoggedIn());
                mapActivity.buildShareEntity(resourceEntity);
                showRating(resourceEntity.getRatingScore());
                bindResource();
                showRelations(result.releations);
                if (recommendList != null && recommendList.size() > 0) {
                    getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
                    tagAdapter.setItems(recommendList);
                    tagAdapter.notifyDataSetChanged();
                } else {
                    getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
                }
                detailsScrollView.scrollTo(0, 0);
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (!MapDetailFragment.this.isAdded()) {
                    return;
                }

                hideLoading();
                ToastUtil.showMessage(mapActivity.getApplicationContext(), msg);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both ids are saved so that onActivityCreated can restore them after recreation and run
        // the same loader again.
        outState.putLong("personalWorkId", personalWorkId);
        outState.putLong("resourceId", resourceId);
        super.onSaveInstanceState(outState);
    }

    /**
     * 注册Android的下载任务回调钩子. 用于异步接收核心的下载错误事件等,以让使用者修正UI
     */
    @Override
    public void onResume() {
        super.onResume();
        if (downloadReceiver == null) {
            // The receiver forwards progress messages to downloadHandler; the action string in the
            // filter must match the one the downloader broadcasts, or no progress reaches the
            // button.
            downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
            //注册动态广播，在onPause中注销
            mapActivity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_MAP"));
        }
    }

    /**
     * 取消异步回调使用
     */
    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume; the null check inside makes a later call from
        // onDestroy do nothing.
        unregisterDownloadReceiver();
    }

    /**
     * 关闭监听器
     */
    public void unregisterDownloadReceiver() {
        // Unregistering and clearing the field together keeps the field's null meaning accurate,
        // so onResume can register again afterwards.
        if (downloadReceiver != null) {
            mapActivity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    /**
     * 把地图相关信息填充到界面
     */
    public void bindResource() {
        // With no entity loaded nothing is bound, which also protects the many getter chains
        // below.
        if (resourceEntity != null) {
            try {
                View top = null;
                if (rootView != null) {
                    top = rootView.findViewById(R.id.top);
                }
                if (top != null) {
                    // Resets the header to wrap content so that it fits the newly bound text; any
                    // failure is ignored and binding continues.
                    if (top.getLayoutParams() != null
                            && top.getLayoutParams().height != RelativeLayout.LayoutParams.WRAP_CONTENT) {
                        top.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        top.requestLayout();
                    }
                }
            } catch (Throwable e) {
            }
            LinearLayout iconTypeLayout = (LinearLayout) rootView.findViewById(R.id.prop_layout);
            ImageView officialFlag = (ImageView) rootView.findViewById(R.id.official_flag);
            TextView title = (TextView) rootView.findViewById(R.id.title_map);
            TextView type = (TextView) rootView.findViewById(R.id.comment);
            TextView apk_size = (TextView) rootView.findViewById(R.id.size);
            TextView fav = (TextView) rootView.findViewById(R.id.size_fav);

            // The flag shows when verifyStatus is null or 8. A recommend value of "1" picks the
            // recommended image and any other value the record image; all other statuses hide the
            // flag.
            if (resourceEntity.verifyStatus == null || resourceEntity.verifyStatus == 8) {
                if ("1".equals(resourceEntity.recommend)) {
                    officialFlag.setImageResource(R.drawable.res_new_recommend);
                } else {
                    officialFlag.setImageResource(R.drawable.res_new_record);
                }
                officialFlag.setVisibility(View.VISIBLE);
            } else {
                officialFlag.setVisibility(View.GONE);
            }
            ImageView cornerIcon = (ImageView) rootView.findViewById(R.id.corner_icon);
            // Only the first attribute label is used for the corner icon, and only when its icon
            // URL is not blank.
            if (resourceEntity.texingLabel != null && cornerIcon != null && resourceEntity.texingLabel.size() > 0 && !StringUtil.isBlank(resourceEntity.texingLabel.get(0).attributeIcon)) {
                cornerIcon.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(mapActivity, resourceEntity.texingLabel.get(0).attributeIcon, cornerIcon);
            } else {
                cornerIcon.setVisibility(View.GONE);
            }
            title.setText(resourceEntity.getTitle());
            if (resourceEntity.getMcType() != null) {
                type.setText(resourceEntity.getMcType().getTypeName());
            }
            showLockStatus(lockText, resourceEntity.getStatus(), resourceEntity.statusOpinion);
            // Status 2 is the locked state: showLockStatus prints the lock reason, and
            // refreshActivityActions asks the activity to refresh its share actions.
            mapActivity.setCommentCount(resourceEntity.getStatus());

            if (resourceEntity.getStatus() == 2) {
                refreshActivityActions();
            }

            // get the description & details or brief description (to avoid missing description)
            String description = resourceEntity.getDescription();
            // A blank description falls back to the trimmed brief text. If the brief is also empty
            // and at least one image exists, a fixed note pointing to the images is used instead.
            // For example, brief "  " with 3 images gives the note, while a null brief with no
            // images gives "" and the text view is hidden.
            if (description == null || description.trim().length() == 0) {
                String brief = resourceEntity.getBriefDesc();
                if (brief == null) {
                    brief = "";
                } else {
                    brief = brief.trim();
                }
                // -1 marks a null image list, so the fallback note appears only when the list
                // exists and is nonempty.
                final int imgCount = (resourceEntity.getResourcesImages() == null ? -1 : resourceEntity.getResourcesImages().size());
                if (brief.length() == 0 && imgCount > 0) {
                    brief = "该作品没有文字介绍，图片见下方";
                }
                description = brief;
                // Every empty-description case is recorded with the id, title, image count and
                // final length; logging errors are ignored so they never break binding.
                try {
                    final Long cid = resourceEntity.getId();
                    final String titleText = resourceEntity.getTitle();
                    final int briefLen = description.length();
                    ReadwCrashCatcher.save("detailEmpty", "cid=" + cid + " title=" + titleText + " images=" + imgCount + " briefLen=" + briefLen);
                } catch (Throwable e) {}
            }
            detailInfo.setText(description);
            detailInfo.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

            RuleApiBridge.attachResourceVideo(mapActivity, getView(), resourceEntity.readwVideoUrl);

            // The creation time is shown as a year-month-day date after a fixed prefix.
            createTime.setText(String.format("创建时间：%s", DateUtil.formatWithFormat(resourceEntity.getCreateTime(),
                    new SimpleDateFormat("yyyy-MM-dd"))));

            buildImages();

            apk_size.setVisibility(View.VISIBLE);
            // The count views are always made visible, but their text is replaced only when stats
            // exist; otherwise they keep their layout text.
            if (resourceEntity.getStatDl() != null) {
                apk_size.setText(GameUtils.formatCount(resourceEntity.getStatDl().getTotalCount(), "%1$s"));
            }
            fav.setVisibility(View.VISIBLE);
            if (resourceEntity.getStatStore() != null) {
                fav.setText(GameUtils.formatCount(resourceEntity.getStatStore().getTotalCount(), "%1$s"));
            }

            // 基准版本提示
            TextView tv_version = new TextView(mapActivity);
            tv_version.setTextColor(Color.parseColor("#ffffff"));
            tv_version.setTextSize(11.0f);
            // showVersions may hide the label. getBaseTypeId() is unboxed here, so a null base
            // type would throw.
            ResourceCache.showVersions(resourceEntity.getVersions(), resourceEntity.getBaseTypeId().intValue(), tv_version);

            // GONE becomes INVISIBLE so the label still takes up its space in the property row and
            // the layout does not shift.
            if (tv_version.getVisibility() == View.GONE) {
                tv_version.setVisibility(View.INVISIBLE);
            }
            tv_version.setBackgroundResource(R.drawable.res_new_green_frame);
            tv_version.setPadding(DensityUtil.dip2px(mapActivity, 5), DensityUtil.dip2px(mapActivity, 1), DensityUtil.dip2px(mapActivity, 5), 0);

            // Earlier children of the row are not removed, so each bindResource call appends one
            // more version label.
            iconTypeLayout.addView(tv_version);

            // Sets the button from the download cache, installed worlds or local records according
            // to the current state.
            showDownloading();

            // With a user profile, the page shows the studio row, avatar, badges, signature,
            // verification icon and a link to the user's home page; without one it shows only the
            // plain author name and hides those views.
            if (resourceEntity.getUserSimple() != null) {
                mapActivity.setRewardData(resourceEntity.userSimple, resourceEntity);
                if (resourceEntity.getUserSimple().apiStudio != null) {
                    getView().findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
                    if (!StringUtil.isBlank(resourceEntity.getUserSimple().apiStudio.iconUrl)) {
                        ImageLoader.displayIcon(mapActivity, resourceEntity.getUserSimple().apiStudio.iconUrl, (ImageView) getView().findViewById(R.id.workroom_head));
                    }
                    ((TextView) getView().findViewById(R.id.workroom_name)).setText(resourceEntity.getUserSimple().apiStudio.name);
                } else {
                    getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
                }
                mapActivity.loadRewardInfo(resourceEntity.getUserSimple().getUserId());
                // Renders the nickname with badges. The nickname is then set again as plain text
                // on the same view just below.
                UserBadgeRenderer.setNicknameWithBadges(mapActivity, authorName, resourceEntity.getUserSimple()
                    , resourceEntity.getUserSimple() != null && !TextUtils.isEmpty(resourceEntity.getUserSimple().permItemCodeStr)
                    , false, true, true, null);
                if (!StringUtil.isBlank(resourceEntity.getUserSimple().getAvatarUrl())) {
                    mapActivity.findViewById(R.id.head).setVisibility(View.VISIBLE);
                    ImageLoader.displayImage(mapActivity, resourceEntity.getUserSimple().getAvatarUrl(), (ImageView) mapActivity.findViewById(R.id.head), null, new RoundedCornerTransform(0.0f), null, null);
                }
                authorName.setText(resourceEntity.getUserSimple().getNickName());
                if (StringUtil.isBlank(resourceEntity.getUserSimple().getSignature())) {
                    authorInfo.setText(getString(R.string.user_sign_default_tips));
                } else {
                    authorInfo.setText(resourceEntity.getUserSimple().getSignature());
                }
                // The verification icon is shown only when the user is authenticated and has an
                // icon URL; it is never hidden here, so it stays in whatever state it was in
                // before.
                if (resourceEntity.getUserSimple().isAuthed() && !StringUtil.isBlank(resourceEntity.getUserSimple().authTypeImgUrl)) {
                    ImageView img_icon_renzhen = (ImageView) getView().findViewById(R.id.icon_renzhen);
                    img_icon_renzhen.setVisibility(View.VISIBLE);
                    ImageLoader.displayImage(mapActivity, resourceEntity.getUserSimple().authTypeImgUrl, img_icon_renzhen);
                }
                mapActivity.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
                // The user id is read when the click happens, from whatever entity is current at
                // that moment.
                mapActivity.findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mapActivity, UserHomePageActivity.class);
                        intent.putExtra("userId", resourceEntity.getUserSimple().getUserId());
                        startActivity(intent);
                    }
                });
            } else {
                authorName.setText(resourceEntity.getAuthorUserName());
                mapActivity.findViewById(R.id.head).setVisibility(View.GONE);
                mapActivity.findViewById(R.id.right_icon).setVisibility(View.GONE);
                getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 刷新activity中的actions
     */
    private void refreshActivityActions() {
        // Guards against a call made before onActivityCreated has set the activity.
        if (mapActivity != null) {
            mapActivity.onShareClick();
        }
    }

    /**
     * 异步回调函数. 通过这里来修正UI
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the result: 0 does nothing, 1 shows a success toast, any negative value
            // shows a failure toast, and other positive values show nothing. In every case the
            // button is then redrawn from the cache.
            int ret = msg.arg1;
            msg.obj.toString();

            switch (ret) {
                case 0:
                    break;
                case 1:
                    ToastUtil.showToast(mapActivity.getApplicationContext(), R.string.toast_download_success);
                    break;
                default:
                    if (ret < 0) {
                        ToastUtil.showToast(mapActivity.getApplicationContext(), R.string.toast_download_faild);
                    }
                    break;
            }
            if (resourceEntity != null) {
                updateActionButton(ret);
            }
        }
    };
    // 主界面的按钮点击处理
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action:
                    if (resourceEntity == null) {
                        return;
                    }
                    // -1 covers a missing tag and matches no case, and 2 is deliberately a no-op,
                    // so only tags 0 and 1 act.
                    int status = -1;
                    if (v.getTag() != null) {
                        // The tag is stored as an Integer and parsed back from its string form.
                        status = Integer.valueOf(v.getTag().toString());
                    }
                    switch (status) {
                        case 0:
                            // With no link, the map is downloaded in the app, using author id -1
                            // when there is no user profile, and only when the network is
                            // available. With a link, a browser view intent is started in a new
                            // task, and a toast is shown if it fails.
                            if (resourceEntity == null || StringUtil.isBlank(resourceEntity.getPanUrl())) {
                                StatisticsUtil.onEvent(mapActivity, "map_detail_download_onclick", null);
                                if (NetToolUtil.isNetworkAvailable(mapActivity)) {
                                    long authorUserId = -1;
                                    if (resourceEntity.getUserSimple() != null) {
                                        authorUserId = resourceEntity.getUserSimple().getUserId();
                                    }
                                    UiUtil.downloadResource(resourceEntity, authorUserId, "mctools/map", mapActivity);
                                } else {
                                    ToastUtil.showToast(mapActivity.getApplicationContext(), R.string.no_wifi);
                                }
                            } else {
                                StatisticsUtil.onEvent(mapActivity, "map_detail_download_onclick", null);
                                Uri uri = Uri.parse(resourceEntity.getPanUrl());
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mapActivity.startActivity(intent);
                                } catch (Throwable e) {
                                    ToastUtil.showToast(mapActivity.getApplicationContext(), "没有找到可用的浏览器");
                                }
                            }
                            break;
                        case 1:
                            // Tag 1 is set only when the world is already installed, so this
                            // starts the game rather than downloading.
                            GameUtils.startGame(mapActivity, Constant.startMcWithPlug);
                            break;
                        case 2:
                            break;
                    }
                    break;
                case R.id.action_go:
                    // Failures from the statistics call or the menu are swallowed so that a tap
                    // never crashes the page.
                    try {
                        StatisticsUtil.onEvent(mapActivity, "map_detail_menu_onclick", null);
                        mapActivity.openShareMenu();
                    } catch (Throwable e) {}
                    break;
                default:
                    break;
            }

        }
    };

    public void showDownloading() {
    	// Passing the downloading code means an active entry in the progress cache shows the
    	// downloading label rather than the retry label.
    	updateActionButton(ResourceDownloadTask.DownloadResultType.downloading.getCode());
    }

    private void showRating(float rating) {
        // Looks up score and rate from the window root; returns quietly before the view exists and
        // ignores any error.
        try {
	        View rootView = null;
	        if (this.getView() == null) {
	            return;
	        }
	        rootView = this.getView().getRootView();
	        if (rootView == null) {
	            return;
	        }
	        TextView score = (TextView) rootView.findViewById(R.id.score);
	        if (score != null) {
	            // One decimal with Locale.US gives a dot separator everywhere, and the bar gets
	            // half the score; for example 8.6 shows "8.6" and 4.3 stars.
	            score.setText(String.format(Locale.US, "%.1f", rating));
	        }
	        RatingBar rate = (RatingBar) rootView.findViewById(R.id.rate);
	        if (rate != null) {
	            rate.setRating(rating / 2);
	        }
        } catch (Throwable e) {}
    }

    public void updateActionButton(int result) {
        if (resourceEntity == null)
            return;
        try {
            // An entry in the progress map for this id means a download is active. The result code
            // only chooses between the downloading and retry labels; both set tag 2, so the button
            // does nothing while a download runs.
            if (ResourceCache.downloadProgress.containsKey(resourceEntity.getId())) {//下载中
            	actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                if (result == ResourceDownloadTask.DownloadResultType.downloading.getCode()) {
                    actionButton.setText(String.format(downloadingLabel, ResourceCache.downloadProgress.get(resourceEntity.getId()) + "" + "%"));
                    actionButton.setTag(Integer.valueOf(2));//下载中按钮不可点击
                } else {
                    actionButton.setText(String.format(retryLabel, ResourceCache.downloadProgress.get(resourceEntity.getId()) + "" + "%"));
                    actionButton.setTag(Integer.valueOf(2));//重试中按钮不可点击
                }

            } else {        //未下载--可以下载
                boolean isReformFile = false;
                // Outside the ChinaGame install type, installed worlds are scanned for one whose
                // id equals the resource id; a match turns the button into "open" with tag 1 and
                // marks the activity as downloaded.
                if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                    List<WorldItem> worldList = GameWorldManager.listWorldsByFolderTime(mapActivity);
                    for (WorldItem img : worldList) {
                        if (img.getId() == resourceEntity.getId().longValue()) {
                            actionButton.setText(mapActivity.getResources().getString(R.string.btn_open));
                            actionButton.setTag(Integer.valueOf(1));//存档可点击
                            actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
                            mapActivity.downloaded = true;
                            isReformFile = true;
                            break;
                        }
                    }
                } else {
                    // On the ChinaGame path a local record must exist and its fromWhere must equal
                    // ChinaGame. Otherwise the download label is set and the method returns at
                    // once, so the link override and onRefreshUi below are not reached on that
                    // path.
                    if (resourceStore == null) {
                        resourceStore = new McResourcesDao(mapActivity);
                    }
                    McResources mcResource = resourceStore.getById(resourceEntity.getId().longValue());
                    if (mcResource == null || mcResource.getFromWhere().intValue() != InstallGameTypeEnums.ChinaGame.getCode()) {
                        // The label is the download text, two tabs, and the formatted object size;
                        // getObjectSize() is unboxed through toString, so any error lands in the
                        // catch below.
                        actionButton.setText(mapActivity.getResources().getString(R.string.btn_download) + "\t\t" + FileSizeUtil.formatSize(mapActivity, resourceEntity.getObjectSize().toString()));
                        actionButton.setTag(Integer.valueOf(0));//下载可点击
                        actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                        return;
                    }
                    actionButton.setText(mapActivity.getResources().getString(R.string.btn_open));
                    actionButton.setTag(Integer.valueOf(1));//存档可点击
                    actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
                    mapActivity.downloaded = true;
                    isReformFile = true;
                }
                // If nothing was found installed, a locked resource gets the inert lock label with
                // tag 2, and any other resource gets the download label with tag 0.
                if (!isReformFile) {
                    if (resourceEntity.getStatus() == 2) {
                        actionButton.setText(R.string.btn_lock_download);
                        actionButton.setTag(Integer.valueOf(2));//下载中按钮不可点击
                        actionButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
                    } else {
                        actionButton.setText(mapActivity.getResources().getString(R.string.btn_download) + "\t\t" + FileSizeUtil.formatSize(mapActivity, resourceEntity.getObjectSize().toString()));
                        actionButton.setTag(Integer.valueOf(0));//下载可点击
                        actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A link overrides whatever state was set above, including downloading and installed. Tag
        // 0 then sends the click to the branch that opens the link.
        if (resourceEntity != null && !StringUtil.isBlank(resourceEntity.getPanUrl())) {
            actionButton.setText("打开网盘链接");
            actionButton.setTag(Integer.valueOf(0));
            actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
        }

        // Lets the wallet presenter rebind purchase state onto the same button after its text and
        // tag are final.
        onRefreshUi(getPresenter());
    }

    /**
     * 生成图片和视频
     */
    public void buildImages() {
        // Cleared first so that rebinding does not duplicate tiles.
        imageContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mapActivity);
        //添加视频
        if (resourceEntity.resourcesVideos != null && !StringUtil.isBlank(resourceEntity.resourcesVideos.coverImage)) {
            View view = inflater.inflate(R.layout.map_image, null);
            view.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String url = resourceEntity.resourcesVideos.coverImage;
            if (!url.startsWith("http")) {
                url = "http://img.cdn.example" + url;
            }

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resourceEntity.resourcesVideos.items != null && resourceEntity.resourcesVideos.items.size() > 0) {
                        final JsToJavaResponse.ClearItem mcVideoItems = resourceEntity.resourcesVideos.items.get(0);
                        if (mcVideoItems.getUrls() != null && mcVideoItems.getUrls().size() > 0) {

                            // One URL is picked at random: the index is (int)(r * size) with r in
                            // [0, 1), which always falls between 0 and size - 1. For example, with
                            // 3 URLs and r = 0.7 the index is 2.
                            double randButton = Math.random();
                            final String randDate = mcVideoItems.getUrls().get((int) (randButton * mcVideoItems.getUrls().size()));
                            final String definition = mcVideoItems.getDefinition();
                            // Plays at once on Wi-Fi; on any other connection a confirmation
                            // dialog must be accepted first.
                            if (NetToolUtil.isWifiConnected(mapActivity)) {// wif网络直接播放
                                playVideo(randDate, definition);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity);
                                builder.setTitle("提示");
                                builder.setMessage("你当前不是WiFi网络,是否要继续播放?");
                                builder.setNegativeButton("取消", null);
                                builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        playVideo(randDate, definition);
                                    }
                                }).show();
                            }

                        }
                    }
                }
            });
            try {
                // The image is loaded at a target height of 215dp; a loading error is printed and
                // the tile is still added.
                ImageLoader.displayImage(mapActivity, url, image, ScreenUtil.dpToPx(mapActivity, 215f), 0, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageContainer.addView(view);
        }

        // Each image tile stores its index as its tag, and the click sends that index as a string
        // position along with the full list.
        resourceImages = resourceEntity.getResourcesImages();
        if (resourceImages != null && resourceImages.size() > 0) {
            for (int i = 0; i < resourceImages.size(); i++) {
                View view = inflater.inflate(R.layout.map_image, null);
                final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = resourceImages.get(i).getSmallImageUrl();
                imageView.setTag(i);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mapActivity, ResourceDetailBigImageActivity.class);
                        intent.putExtra("imageList", (Serializable) resourceImages);
                        intent.putExtra("position", imageView.getTag().toString());
                        intent.putExtra("title", resourceEntity.getTitle());
                        intent.putExtra("rotate", 90);
                        startActivity(intent);
                    }
                });
                try {
                    ImageLoader.displayImage(mapActivity, url, imageView, ScreenUtil.dpToPx(mapActivity, 215f), 0, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imageContainer.addView(view);
            }
        }

        // The strip is hidden when neither a video tile nor any image tile was added.
        if (imageContainer.getChildCount() == 0) {
            pagerLayout.setVisibility(View.GONE);
        } else {
            pagerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 播放视频
     */
    public void playVideo(String randDate, String definition) {
        // Uses the video id, the chosen URL, the title, the definition's type code and the full
        // item list; resourcesVideos must still be set when this runs.
        VideoPlayingActivity.launch(mapActivity,
                resourceEntity.resourcesVideos.vid, randDate, resourceEntity.getTitle(),
                VideoTypeUtils.getTypeCode(definition), resourceEntity.resourcesVideos.items);
    }

    public void showRelations(List<ResourceRelationEntity> data) {
        // Null or empty data leaves the list untouched, including any adapter set earlier.
        if (data != null && data.size() > 0) {
            ResourceRelationAdapter adapter = new ResourceRelationAdapter(mapActivity, data);
            relationsList.setAdapter(adapter);
            relationsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes group clicks, so the groups expanded below can never
                    // be collapsed.
                    return true;
                }
            });
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                relationsList.expandGroup(i);
            }
        }
    }

    /**
     * With no ad, only the outer ad section is hidden; with an ad, the image is loaded and its
     * height corrected once it arrives.
     */
    public void showAd() {
        if (adInfo != null) {
            getView().findViewById(R.id.ad_out_layout).setVisibility(View.VISIBLE);
            adLayout = rootView.findViewById(R.id.ad_layout);
            adImage = (ImageView) rootView.findViewById(R.id.ad_image);
            adLayout.setVisibility(View.VISIBLE);

            ImageLoader.displayWithCallback(mapActivity, adInfo.getImgUrl(), adImage, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    /**
                     * 修正imageview高度
                     */
                    Bitmap bitmap = ((BitmapDrawable) adImage.getDrawable()).getBitmap();
                    // Scales the height to keep the aspect ratio at screen width minus 20dp; the
                    // multiplication happens before the integer division. For example, a 600x200
                    // bitmap on a 1080px screen where 20dp is 60px gives 200 * 1020 / 600 = 340.
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        DisplayMetrics dm = new DisplayMetrics();
                        mapActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
                        params.height = height * (dm.widthPixels - DensityUtil.dip2px(mapActivity, 20)) / width;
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
                    // Reports the click with first argument 2, then shows the ad's target URL as a
                    // toast.
                    GameUtils.reportUserStat(mapActivity, 2, adInfo.getId(), 300, 1, null);
                    UiUtil.showToast(mapActivity, adInfo.getOrgUrl());
                }
            });
        } else {
            getView().findViewById(R.id.ad_out_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Only status 2 shows the lock line; a null reason becomes an empty string, and any other
     * status hides the view.
     */
    public static void showLockStatus(TextView lockView, int resStatus, String statusOpinion) {
        if (resStatus == 2) {
            if (statusOpinion == null) {
                statusOpinion = "";
            }
            SpannableString ss = new SpannableString(String.format("  该资源已被锁定,原因:%s", statusOpinion));
            // The image span covers index 0 to 1, replacing the first of the two leading spaces
            // with the tips icon.
            ss.setSpan(new TagImageSpan(lockView.getContext(), R.drawable.review_tips02),
                    0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            lockView.setText(ss);
            lockView.setVisibility(View.VISIBLE);
        } else {
            lockView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshUi(MyWalletBuyController presenter) {
        // Only runs when the presenter exists; the size view is passed in so the buy binding can
        // update it as well as the action button.
        if (getPresenter() != null) {
            getPresenter().bindBuyButton(resourceEntity, actionButton, null, rootView.findViewById(R.id.size), false, getTicketEntityId(), getBuyListener());
        }
    }
}

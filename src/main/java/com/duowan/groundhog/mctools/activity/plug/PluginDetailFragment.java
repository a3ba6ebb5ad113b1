/*
 * Shows the detail page for one plugin resource inside PluginDetailActivity and drives the page's
 * single action button. onActivityCreated binds the views and starts a load, either by resource id
 * or by personal work id. The successful response fills the title, tag row, images or video cover,
 * author block, ad, relation list and recommend list through showResourceInfo. The button's tag
 * string selects the click action: download, enable the plugin, or open the game. Download results
 * come from a broadcast receiver that is registered in onResume and removed in onPause. The
 * receiver posts to downloadHandler, which records the finished plugin and refreshes the button.
 * The static openedPluginKeys list decides between "enable" and "open game"; it is rebuilt from
 * launcher preferences in onResume and grows when the user enables a plugin.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.duowan.groundhog.mctools.activity.adapter.ResourceRelationAdapter;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter2;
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
import com.selbezo.app.util.AppUtil;
import com.selbezo.util.DisplayUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.McResourceAttrsEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceRelationEntity;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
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

public class PluginDetailFragment extends MyWalletBuyableFragment {
    /**
     * Id of a personal work, used by loadResource only when resourceId is not positive; it is kept
     * in the saved instance state under "personalWorkId".
     */
    private long personalWorkId;
    LinearLayout imageContainer;
    /**
     * Takes precedence over personalWorkId in loadResource, and is also sent with the
     * personal-work request; it is saved under "resourceId".
     */
    private long resourceId;

    TextView detailInfoText;

    ScrollViewListView tagList;
    ResourceAdapter2 recommendAdapter;
    List<ResourceDetailEntity> recommendList;
    /**
     * Null until a load succeeds; showResourceInfo and updateActionButton return early while it is
     * null, so button refreshes before that point do nothing.
     */
    ResourceDetailEntity resourceDetail;

    HorizontalScrollView pagerLayout;

    Button actionButton;
    View actionLayout;

    DetailsScrollView detailsScrollView;

    private TextView lockText;

    /**
     * A non-null record from findByIdWithStatus means the resource is already stored locally,
     * which moves the button from download to enable or open.
     */
    McResourcesDao resourceStore;

    /**
     * Seeded from the constructor's isDownload, set true on a successful download message, and
     * saved and restored with the instance state.
     */
    boolean downloadStarted;

    private TextView createTimeText;

    private TextView authorInfoText;

    private View rootView;
    private TextView recommendTitle;
    LinearLayout connectLayout;
    ResourceDownloadBrocast downloadReceiver;
    /**
     * Receives the messages posted by ResourceDownloadBrocast: arg1 carries the result code and
     * obj a semicolon-separated description of the download.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int result = msg.arg1;
            // obj is converted to text before the switch, so every message this handler receives
            // is expected to carry an object, even ones that are not case 1.
            String address = msg.obj.toString();

            switch (result) {
                case 1: {
                    downloadStarted = true;
                    // The parts are id, game name and resource address in that order; for example
                    // "123;name;path" gives id 123, gameName "name" and resourceAddress "path",
                    // and a string with fewer parts leaves the missing ones null.
                    String[] array = address.split(";");
                    String gameName = null;
                    Long id = null;
                    String resourceAddress = null;
                    if (array != null && array.length > 0) {
                        // Falls back to null when the first part is not a number, which then skips
                        // the registration below.
                        id = StringUtil.parseLongOrDefault(array[0], null);
                        if (array.length > 1) {
                            gameName = array[1];
                        }
                        if (array.length > 2) {
                            resourceAddress = array[2];
                        }
                    }
                    // All three parts must be present; otherwise only the toast and the button
                    // refresh happen.
                    if (id != null && gameName != null && resourceAddress != null) {
                        // Hands the shared opened-plugin key list to the version manager together
                        // with the new plugin's id, name and address.
                        PluginVersionManager.getInstance().addIfSupported(activity, id, gameName, openedPluginKeys, resourceAddress);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ToastUtil.showTip(activity, getResources().getString(R.string.toast_download_success));
                    break;
                }
                // A result of -1 is a failure; any other code shows no toast but still reaches the
                // button refresh below.
                case -1: {
                    ToastUtil.showTip(activity, getResources().getString(R.string.toast_download_faild));
                    break;
                }
            }
            // Runs for every result code, so progress messages also redraw the button with the
            // current percentage from ResourceCache.downloadProgress.
            updateActionButton();
        }
    };

    /**
     * The largest height seen so far for the top layout; the global layout listener only lets it
     * grow and passes each new value to detailsScrollView.
     */
    private int topHeight;
    private TextView authorNameText;

    private PluginDetailActivity activity;
    private ExpandableListView releationsListView;
    ImageView actionGoView;

    private LinearLayout encryptLayout;

    private View adLayout;

    private ImageView adImage;

    private AdInfo adInfo;

    /**
     * Static, so it is shared by every instance of this fragment. It holds keys built by
     * AppUtil.withExtension(id, address), and onResume clears and reloads it from preferences.
     */
    protected static ArrayList<String> openedPluginKeys = new ArrayList<>();

    /**
     * The ids and download flag are kept in fields. If the system recreates the fragment through
     * the no-arg constructor, onActivityCreated restores them from the saved state.
     */
    public PluginDetailFragment(long personalWorkId, long resourceId, boolean isDownload) {
        this.personalWorkId = personalWorkId;
        this.resourceId = resourceId;
        this.downloadStarted = isDownload;
    }

    /**
     * Converts the definition label to a type code and starts the player with the video id, the
     * chosen URL, the title and the full item list.
     */
    private void playVideo(String url, String definition) {
        int typeCode = VideoTypeUtils.getTypeCode(definition);
        VideoPlayingActivity.launch(activity, resourceDetail.resourcesVideos.vid, url, resourceDetail.getTitle(), typeCode, resourceDetail.resourcesVideos.items);
    }

    /**
     * Used when the fragment is recreated; both ids stay zero until onActivityCreated reads them
     * back from savedInstanceState.
     */
    public PluginDetailFragment() {
    }

    /**
     * When both ids are positive the resource id wins; when neither is positive, no request is
     * sent.
     */
    private void loadResource() {
        if (resourceId > 0) {
            loadResourceById();
        } else if (personalWorkId > 0) {
            loadPersonalWork();
        }
    }

    /**
     * Requests the resource detail with the id sent as a string. On success it fills the whole
     * page; on failure it only hides the loading view and shows the server message.
     */
    private void loadResourceById() {
        showLoading();
        ApiClient.resourceService().getResourceDetail(resourceId + "", new ApiCallback2<ResourceDetailRespone>() {

            @Override
            public void onApiSuccess(ResourceDetailRespone result) {
                // The callback can arrive after the fragment has been detached, and the views and
                // getString calls below need it to be added.
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                // An empty response hides the action bar and shows the connect/retry layout
                // instead of the detail.
                if (result == null || result.getResources() == null) {
                    actionLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                } else {
                    adInfo = result.ads;
                    if(adInfo != null){
                        // Records an ad impression with action code 1; the click handler in showAd
                        // records action code 2 for the same ad id.
                        GameUtils.reportUserStat(activity, 1, adInfo.getId(), 300, 1, null);
                    }
                    showAd();
                    activity.setTagLayoutVisible(true);
                    actionLayout.setVisibility(View.VISIBLE);
                    detailsScrollView.setVisibility(View.VISIBLE);
                    resourceDetail = result.getResources();
                    activity.buildShareEntity(resourceDetail);

                    // The raw recommend list is replaced just below: extension packages, when
                    // present, take priority over hot recommendations, and the section title
                    // changes to match.
                    recommendList = result.getRecommend();
                    List<ResourceDetailEntity> recommend;
                    if (result.extPkgs != null && result.extPkgs.size() > 0) {
                        recommendTitle.setText(getString(R.string.resource_details_expand_package_title));
                        recommend = result.extPkgs;
                    } else {
                        recommendTitle.setText(getString(R.string.texture_about_hot));
                        recommend = result.getRecommend();
                    }
                    recommendList = recommend;
                    // Relations are set before showResourceInfo so the expandable list is filled
                    // in the same pass as the rest of the page.
                    setRelations(result.getReleations());
                    showResourceInfo();
                    // The recommend section is shown only for a non-empty list; otherwise its
                    // whole relative layout is hidden.
                    if (recommendList != null && recommendList.size() > 0) {
                        getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
                        recommendAdapter.setItems(recommendList);
                        recommendAdapter.notifyDataSetChanged();
                    } else {
                        getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
                    }

                    // Any encryptType above zero shows the encryption notice; zero or below hides
                    // it.
                    if (resourceDetail.getEncryptType() > 0) {
                        encryptLayout.setVisibility(View.VISIBLE);
                    } else {
                        encryptLayout.setVisibility(View.GONE);
                    }
                    // Resets the scroll position to the top once the new content is in place.
                    detailsScrollView.scrollTo(0, 0);
                }

            }

            // Reports the request as cancelled whenever the fragment is no longer added to its
            // activity.
            @Override
            public boolean isCanceled() {
                if (!isAdded()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.showToast(activity.getApplicationContext(), msg);
            }
        });
    }

    /**
     * Loads a personal work by both ids and converts its items to a ResourceDetailEntity, so the
     * same display code serves both kinds of detail.
     */
    private void loadPersonalWork() {
        showLoading();
        ApiClient.personalWorkService().getPersonalWorkDetail(personalWorkId, resourceId, new ApiCallback2<PersonalWorksResult>() {

            @Override
            public void onApiSuccess(PersonalWorksResult result) {
                if (!isAdded()) {
                    return;
                }

                hideLoading();

                if (result == null || result.items == null) {
                    actionLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                } else {
                    adInfo = result.ads;
                    if(adInfo != null){
                        GameUtils.reportUserStat(activity, 1, adInfo.getId(), 300, 1, null);
                    }
                    showAd();
                    activity.setTagLayoutVisible(true);
                    actionLayout.setVisibility(View.VISIBLE);
                    detailsScrollView.setVisibility(View.VISIBLE);
                    resourceDetail = result.items.toResourceDetail();

                    // The delete option is offered only when the server allows deletion, the
                    // work's author id equals the logged-in user's id, and a user is logged in.
                    activity.setDeletable(result.items.canDelete && result.items.authorUserId == ((MyApplication) activity.getApplication()).getLoginUserId() && ((MyApplication) activity.getApplication()).isLogin());
                    activity.buildShareEntity(resourceDetail);

                    List<ResourceDetailEntity> recommend = result.recommend;

                    setRelations(result.releations);

                    showResourceInfo();
                    // The list created in onActivityCreated is reused and refilled. At most two
                    // recommendations are copied: five entries give two, and one entry gives one.
                    recommendList.clear();
                    if (recommend != null && recommend.size() > 0) {
                        getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
                        int size = recommend.size();
                        if (size > 2) {
                            size = 2;
                        } else {
                            size = recommend.size();
                        }
                        for (int i = 0; i < size; i++) {
                            recommendList.add(recommend.get(i));
                        }
                        recommendAdapter.setItems(recommendList);
                        recommendAdapter.notifyDataSetChanged();
                    } else {
                        getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
                    }
                    detailsScrollView.scrollTo(0, 0);
                }
            }

            @Override
            public boolean isCanceled() {
                if (!isAdded()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onApiFailure(int code, final String msg) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.showToast(activity.getApplicationContext(), msg);
            }
        });
    }

    /**
     * Called for status 2; the locked resource loses its favorite button on the hosting activity.
     */
    private void onLockedStatus() {
        if (activity != null) {
            activity.hideFavoriteButton();

        }
    }

    /**
     * Shows or hides the outer ad container. When an ad exists, it loads the image and, once it
     * has loaded, resizes the image to the screen width while keeping the picture's aspect ratio.
     */
    private void showAd() {
        if(adInfo != null){
            getView().findViewById(R.id.ad_out_layout).setVisibility(View.VISIBLE);
            adLayout = rootView.findViewById(R.id.ad_layout);
            adImage = (ImageView) rootView.findViewById(R.id.ad_image);
            adLayout.setVisibility(View.VISIBLE);
            String imgUrl = adInfo.getImgUrl();
            ImageLoader.loadImageWithCallback(activity, imgUrl, adImage, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    Drawable drawable = adImage.getDrawable();
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        DisplayMetrics metric = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
                        // The usable width is the screen width minus 20 dp; for example, a 1080 px
                        // screen at density 3 gives 1080 - 60 = 1020 px.
                        int paddingWidth = (metric.widthPixels -  DensityUtil.dip2px(activity,20));
                        // Multiplying before dividing keeps integer precision: a 600x200 bitmap at
                        // 1020 px width gives 1020 * 200 / 600 = 340 px height.
                        int maxHeight = paddingWidth * bitmapHeight/ bitmapWidth;
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
                        lp.height = maxHeight;
                        adImage.requestLayout();
                    }
                }

                @Override
                public void onError() {

                }
            });
            // A tap records action code 2 for this ad and opens the ad's target URL in a browser
            // page.
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameUtils.reportUserStat(activity, 2, adInfo.getId(), 300, 1, null);
                    UiUtil.openWebUrl((Context) activity, adInfo.getOrgUrl());
                }
            });
        }else{
            getView().findViewById(R.id.ad_out_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Copies resourceDetail into the header, tag row, statistics, images, action button and author
     * block; it returns at once when no detail has been loaded.
     */
    public void showResourceInfo() {
        if (resourceDetail == null) {
            return;
        }
        LinearLayout propLayout = (LinearLayout) rootView.findViewById(R.id.prop_layout);

        ImageView officialFlagView = (ImageView) rootView.findViewById(R.id.official_flag);
        TextView titleText = (TextView) rootView.findViewById(R.id.title_map);

        TextView commentText = (TextView) rootView.findViewById(R.id.comment);
        TextView sizeView = (TextView) rootView.findViewById(R.id.size);
        TextView favoriteView = (TextView) rootView.findViewById(R.id.size_fav);

        // The official flag shows when verifyStatus is null or equal to 8, and the recommend value
        // "1" chooses the recommend icon over the record icon.
        if (resourceDetail.verifyStatus != null && resourceDetail.verifyStatus != 8) {
            officialFlagView.setVisibility(View.GONE);
        } else {
            boolean isRecommend = "1".equals(resourceDetail.recommend);
            officialFlagView.setImageResource(isRecommend ? R.drawable.res_new_recommend : R.drawable.res_new_record);
            officialFlagView.setVisibility(View.VISIBLE);
        }

        // 游戏版本
        TextView gameVersion = new TextView(activity);
        gameVersion.setTextColor(Color.parseColor("#ffffff"));
        gameVersion.setTextSize(11);
        // showVersions fills the text and may hide the view; a hidden result is turned into
        // INVISIBLE so the tag keeps its place at the start of the row.
        ResourceCache.showVersions(resourceDetail.getVersions(), resourceDetail.getBaseTypeId(), gameVersion);
        if (gameVersion.getVisibility() == View.GONE) {
            gameVersion.setVisibility(View.INVISIBLE);
        }
        gameVersion.setBackgroundResource(R.drawable.res_new_green_frame);
        gameVersion.setPadding(DensityUtil.dip2px(activity, 5), DensityUtil.dip2px(activity, 1), DensityUtil.dip2px(activity, 5), 0);
        // The version tag goes first, and each play-style tag follows it with a 5 dp left margin.
        propLayout.addView(gameVersion);
        // 玩法
        if (resourceDetail.wanfas != null && resourceDetail.wanfas.size() > 0) {
            for (McResourceAttrsEntity wanfa : resourceDetail.wanfas) {
                TextView wanfaText = new TextView(activity);
                wanfaText.setTextColor(Color.parseColor("#ffffff"));
                wanfaText.setTextSize(11);
                wanfaText.setBackgroundResource(R.drawable.res_new_green_frame);
                wanfaText.setPadding(DensityUtil.dip2px(activity, 5), DensityUtil.dip2px(activity, 1), DensityUtil.dip2px(activity, 5), 0);
                wanfaText.setText(wanfa.attributeName);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = DensityUtil.dip2px(activity, 5);
                propLayout.addView(wanfaText, layoutParams);
            }
        }
        // 角标图标
        ImageView cornerIcon = (ImageView) rootView.findViewById(R.id.corner_icon);
        // Uses only the first special label, and only when its icon URL is not blank; otherwise
        // the corner icon is hidden.
        if (resourceDetail.texingLabel != null && cornerIcon != null && resourceDetail.texingLabel.size() > 0
                && !StringUtil.isBlank(resourceDetail.texingLabel.get(0).attributeIcon)) {
            cornerIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(activity, resourceDetail.texingLabel.get(0).attributeIcon, cornerIcon);
        } else {
            cornerIcon.setVisibility(View.GONE);
        }
        titleText.setText(resourceDetail.getTitle());
        commentText.setText(resourceDetail.getMcType() == null ? null : resourceDetail.getMcType().getTypeName());
        // The shared map-detail helper shows the lock text from the status and the review opinion;
        // the status is also passed to the activity.
        MapDetailFragment.showLockStatus(lockText, resourceDetail.getStatus(), resourceDetail.statusOpinion);

        activity.setMapPosition(resourceDetail.getStatus());
        // Status 2 is the locked state, which also makes updateActionButton show the
        // locked-download label when nothing is stored.
        if (resourceDetail.getStatus() == 2) {
            onLockedStatus();
        }

        detailInfoText.setText(resourceDetail.getDescription());
        // The creation time is formatted in slash date form after the fixed label.
        createTimeText.setText(String.format("创建时间：%s",
                DateUtil.formatWithFormat(resourceDetail.getCreateTime(), DateUtil.slashDate)));
        // Download and favorite counts are set only when their statistics exist; otherwise the
        // views keep their previous text.
        if (resourceDetail.getStatDl() != null) {
            sizeView.setText(GameUtils.formatCount(resourceDetail.getStatDl().getTotalCount(), "%1$s"));
        }
        if (resourceDetail.getStatStore() != null) {
            favoriteView.setText(GameUtils.formatCount(resourceDetail.getStatStore().getTotalCount(), "%1$s"));
        }
        // Images are built before the button refresh, and both run after the fields above are
        // filled.
        showImages();
        updateActionButton();
        // With author data the page shows the avatar, badges, signature, studio and a link to the
        // home page; without it, only the plain author name is shown.
        if (resourceDetail.getUserSimple() != null) {
            activity.setRewardData(resourceDetail.userSimple, resourceDetail);
            if (resourceDetail.getUserSimple().apiStudio != null) {
                getView().findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
                if (!StringUtil.isBlank(resourceDetail.getUserSimple().apiStudio.iconUrl)) {
                    ImageLoader.loadHeadImage(activity, resourceDetail.getUserSimple().apiStudio.iconUrl, (ImageView) getView().findViewById(R.id.workroom_head));
                }
                ((TextView) getView().findViewById(R.id.workroom_name)).setText(resourceDetail.getUserSimple().apiStudio.name);
            } else {
                getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
            }

            // Loads reward information for the author's user id on the hosting activity.
            activity.loadRewardInfo(resourceDetail.getUserSimple().getUserId());

            UserBadgeRenderer.setNicknameWithBadges(activity, authorNameText, resourceDetail.getUserSimple()
                    , resourceDetail.userSimple == null ? false : !TextUtils.isEmpty(resourceDetail.userSimple.permItemCodeStr), false, true, true, null);
            if (!StringUtil.isBlank(resourceDetail.getUserSimple().getAvatarUrl())) {
                activity.findViewById(R.id.head).setVisibility(View.VISIBLE);
                ImageLoader.loadHeadImage(activity, resourceDetail.getUserSimple().getAvatarUrl(), (ImageView) activity.findViewById(R.id.head));
            }

            authorNameText.setText(resourceDetail.getUserSimple().getNickName());
            // A blank signature is replaced by the default tips string.
            if (StringUtil.isBlank(resourceDetail.getUserSimple().getSignature())) {
                authorInfoText.setText(getString(R.string.user_sign_default_tips));
            } else {
                authorInfoText.setText(resourceDetail.getUserSimple().getSignature());
            }
            // The verification icon appears only for authenticated authors that have a non-blank
            // icon URL.
            if (resourceDetail.getUserSimple().isAuthed() && !StringUtil.isBlank(resourceDetail.getUserSimple().authTypeImgUrl)) {
                ImageView imageView = (ImageView) getView().findViewById(R.id.icon_renzhen);
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(activity, resourceDetail.getUserSimple().authTypeImgUrl, imageView);
            }
            activity.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
            // Tapping the author block opens that user's home page, passing the user id as
            // "userId".
            activity.findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UserHomePageActivity.class);
                    intent.putExtra("userId", resourceDetail.getUserSimple().getUserId());
                    startActivity(intent);
                }
            });
        } else {
            // With no author data, the name comes from the detail's author user name, and the
            // avatar, arrow and studio views are hidden.
            authorNameText.setText(resourceDetail.getAuthorUserName());
            activity.findViewById(R.id.head).setVisibility(View.GONE);
            activity.findViewById(R.id.right_icon).setVisibility(View.GONE);
            getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);

        }
    }

    /**
     * Called at the end of every updateActionButton path. It lets the presenter bind the buy state
     * to the action button and the size view, and does nothing without a presenter.
     */
    @Override
    public void onRefreshUi(MyWalletBuyController controller) {
        if (getPresenter() == null) return;
        getPresenter().bindBuyButton(resourceDetail, actionButton, null,
                rootView.findViewById(R.id.size), false, getTicketEntityId(), getBuyListener());
    }

    /**
     * An empty or null list leaves the relation view untouched. Otherwise every group is expanded,
     * and group clicks are consumed by returning true, so the groups stay open.
     */
    public void setRelations(List<ResourceRelationEntity> entitys) {
        if (entitys != null && entitys.size() > 0) {
            ResourceRelationAdapter adapter = new ResourceRelationAdapter(activity, entitys);
            releationsListView.setAdapter(adapter);
            releationsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                releationsListView.expandGroup(i);
            }
        }
    }

    /**
     * Picks one of four button states: downloading, not stored (locked or download), stored but
     * not enabled (enable), and stored and enabled (open game). Each tag is the same string
     * resource that actionClickListener compares against.
     */
    public void updateActionButton() {
        if (resourceDetail == null) {
            return;
        }
        // 检查资源是否正在下载中,如果在下载中则不显示下载按钮
        if (ResourceCache.downloadProgress.containsKey(resourceDetail.getId())) {
            actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
            actionButton.setText(getResources().getString(R.string.btn_downloading, ResourceCache.downloadProgress.get(resourceDetail.getId())) + "%");
            actionButton.setTag(getResources().getString(R.string.downloading));
            onRefreshUi(getPresenter());
            return;
        }

        // A stored record means the file has already been downloaded, so the locked and download
        // labels no longer apply.
        McResources storageRecord = resourceStore.findByIdWithStatus(resourceDetail.getId());
        if (storageRecord == null) {
            if (resourceDetail.getStatus() == 2) {
                actionButton.setText(R.string.btn_lock_download);
                actionButton.setTag(getResources().getString(R.string.btn_lock_download));
                actionButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
            } else {
                actionButton.setTag(getResources().getString(R.string.btn_download));
                // A missing object size is formatted as "0".
                String sizeArray = resourceDetail.getObjectSize() == null ? "0" : resourceDetail.getObjectSize().toString();
                actionButton.setText(getResources().getString(R.string.download_t)
                        + FileSizeUtil.formatFileSizeText(activity, sizeArray));
                actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
            }
        } else {
            // The key must be built exactly as the click handler and onResume build it, or an
            // enabled plugin would keep showing the enable label.
            if (!openedPluginKeys.contains(AppUtil.withExtension(String.valueOf(resourceDetail.getId()), resourceDetail.getAddress()))) {
                actionButton.setTag(getResources().getString(R.string.plugin_on));
                actionButton.setText(getResources().getString(R.string.plugin_on));
                actionButton.setBackgroundResource(R.drawable.bottom_btn_yellow);
                activity.downloaded = true;
            } else {
                actionButton.setText(getResources().getString(R.string.open_game));
                actionButton.setTag(getResources().getString(R.string.open_game));
                actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
                activity.downloaded = true;
            }
        }
        onRefreshUi(getPresenter());
    }

    /**
     * Rebuilds the horizontal image strip from scratch: the video cover comes first when there is
     * one, then every screenshot. The strip is hidden when nothing was added.
     */
    public void showImages() {
        imageContainer.removeAllViews(); // 刷新图片
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (resourceDetail.resourcesVideos != null && !StringUtil.isBlank(resourceDetail.resourcesVideos.coverImage)) {
            View imgLayout = inflater.inflate(R.layout.map_image, null);
            imgLayout.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) imgLayout.findViewById(R.id.imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String imageUrl = resourceDetail.resourcesVideos.coverImage;
            // Relative cover paths are prefixed with a fixed host, so only full URLs are used as
            // they are.
            if (!imageUrl.startsWith("http")) {
                imageUrl = "http://img.cdn.example" + imageUrl;
            }
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Plays the first video item only, picking one of its URLs at random. With
                    // three URLs, Math.random() in [0,1) times 3 truncates to an index from 0 to
                    // 2.
                    if (resourceDetail.resourcesVideos.items != null && resourceDetail.resourcesVideos.items.size() > 0) {
                        JsToJavaResponse.ClearItem jsclearItem = resourceDetail.resourcesVideos.items.get(0);
                        if (jsclearItem.getUrls() != null && jsclearItem.getUrls().size() > 0) {
                            List<String> urls = jsclearItem.getUrls();
                            int index = (int) (Math.random() * jsclearItem.getUrls().size());
                            final String url = urls.get(index);
                            final String definition = jsclearItem.getDefinition();
                            // Off Wi-Fi, the user must confirm before playback starts; on Wi-Fi,
                            // playback starts directly.
                            if (!NetToolUtil.isWifiConnected(activity)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("提示");
                                builder.setMessage("你当前不是WiFi网络,是否要继续播放?");
                                builder.setNegativeButton("取消", null);
                                builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        playVideo(url, definition);
                                    }
                                }).show();
                            } else {
                                playVideo(url, definition);
                            }
                        }
                    }
                }
            });
            // Loads at 215 dp; a failure is printed so the cover view is still added to the strip.
            try {
                ImageLoader.loadImageWithSize(activity, imageUrl, imageView,
                        DisplayUtil.dpToPx(activity, 215), 0, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageContainer.addView(imgLayout);
        }
        List<ResourcesImages> images = resourceDetail.getResourcesImages();
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                View imgLayout = inflater.inflate(R.layout.map_image, null);
                ImageView imageView = (ImageView) imgLayout.findViewById(R.id.imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String imageUrl = images.get(i).getSmallImageUrl();
                // The index is stored on the view and passed as a string "position" when the
                // full-size viewer opens.
                imageView.setTag(i);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ResourceDetailBigImageActivity.class);
                        // The full image list is passed so the viewer can page through every
                        // screenshot starting from the tapped one.
                        intent.putExtra("imageList", (Serializable) images);
                        intent.putExtra("position", imageView.getTag().toString());
                        intent.putExtra("title", resourceDetail.getTitle());
                        intent.putExtra("rotate", 90);
                        startActivity(intent);
                    }
                });
                try {
                    ImageLoader.loadImageWithSize(activity, imageUrl, imageView,
                            DisplayUtil.dpToPx(activity, 215), 0, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                imageContainer.addView(imgLayout);
            }
        }
        // A container with no children means there was neither a cover nor screenshots, so the
        // scroller is hidden.
        if (imageContainer.getChildCount() == 0) {
            pagerLayout.setVisibility(View.GONE);
        } else {
            pagerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the views and wires the click listener before activity is set and loading starts. The
     * network check then chooses between loading and showing the no-network layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageContainer = (LinearLayout) getView().findViewById(R.id.img_container);
        pagerLayout = (HorizontalScrollView) getView().findViewById(R.id.pager_layout);

        detailInfoText = (TextView) getView().findViewById(R.id.detail_info);
        createTimeText = (TextView) getView().findViewById(R.id.create_time);
        lockText = (TextView) getView().findViewById(R.id.txt_lock);

        tagList = (ScrollViewListView) getView().findViewById(R.id.tag_list);
        actionButton = (Button) getView().findViewById(R.id.action);
        actionLayout = getView().findViewById(R.id.action_layout);
        authorNameText = (TextView) getView().findViewById(R.id.author_name);
        authorInfoText = (TextView) getView().findViewById(R.id.author_info);
        releationsListView = (ExpandableListView) getView().findViewById(R.id.releations_list);

        encryptLayout = (LinearLayout) getView().findViewById(R.id.ly_encrypt);

        recommendTitle = (TextView) getView().findViewById(R.id.tuijian);

        actionGoView = (ImageView) getView().findViewById(R.id.action_go);
        actionGoView.setOnClickListener(actionClickListener);

        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        detailsScrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);

        actionButton.setOnClickListener(actionClickListener);
        // Must be set before the adapter and loadResource, which both use activity.
        activity = (PluginDetailActivity) getActivity();
        recommendAdapter = new ResourceAdapter2(activity, R.layout.map_tag_list, 2, new ResourceAdapter2.ResourceClickCallback() {
            @Override
            public void onResourceClicked() {
                // Opening a recommended resource closes this page and records a recommend-click
                // event.
                activity.finish();
                StatisticsUtil.onEvent((Context) activity, "mc_plugin_related_recommend", (String) null);
            }
        });
        tagList.setAdapter(recommendAdapter);

        // Guarantees a list that loadPersonalWork can clear and refill.
        if (recommendList == null) {
            recommendList = new ArrayList<>();
        }
        // Saved values override whatever the constructor set, which covers recreation through the
        // no-arg constructor.
        if (savedInstanceState != null) {
            personalWorkId = savedInstanceState.getLong("personalWorkId");
            resourceId = savedInstanceState.getLong("resourceId");
            downloadStarted = savedInstanceState.getBoolean("isDownload");
        }
        // Without a network, the detail and action bar are hidden, the tag layout is turned off,
        // and the connect layout shows the no-Wi-Fi text.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            showLoading();
            loadResource();
            detailsScrollView.setVisibility(View.VISIBLE);
        } else {
            detailsScrollView.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            activity.setTagLayoutVisible(false);
            connectLayout.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.connnet_desc)).setText(activity.getResources().getString(R.string.no_wifi));
        }

        // Set after loadResource has been started; showResourceInfo and updateActionButton read
        // both resourceStore and rootView.
        resourceStore = new McResourcesDao(activity);
        rootView = getView().getRootView();

        PluginVersionManager.getInstance().refreshVersion(activity);

        final RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.top);
        // Runs on every layout pass; the top height is updated only when it is still zero or the
        // layout has grown.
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

    /**
     * Shared by the action button and the go arrow, and dispatched on view id. For the action
     * button, the tag string set by updateActionButton chooses what happens; an unknown or missing
     * tag does nothing.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.action: {
                        Object obj = actionButton.getTag();
                        String tag = "";
                        if (obj != null) {
                            tag = obj.toString();
                        }
                        if (tag.equals(getResources().getString(R.string.btn_download))) {
                            // Passes -1 as the user id when the detail has no author.
                            long userId = resourceDetail.getUserSimple() != null ? resourceDetail.getUserSimple().getUserId() : -1;
                            // Starts the download into the scripts directory; progress and results
                            // come back through the broadcast receiver registered in onResume.
                            UiUtil.downloadResource(resourceDetail, userId, "mctools/scripts", activity);
                            StatisticsUtil.onEvent((Context) activity, "plugin_detail_download_onclick", (String) null);

                        } else if (tag.equals(getResources().getString(R.string.open_game))) {
                            GameUtils.startGame(activity, Constant.startMcWithPlug);
                        } else if (tag.equals(getResources().getString(R.string.plugin_on))) {
                            // The game check is given code 6 and the formatted version list. Only
                            // a first callback argument whose text is "1" enables the plugin.
                            DialogHelper.checkGameInstalled(activity, 6, ResourceCache.formatVersions(resourceDetail.getVersions(), resourceDetail.getBaseTypeId()), new Callback() {
                                @Override
                                public void invoke(Object... objs) {
                                    if (objs != null && objs[0].toString().equals("1")) {
                                        McResources resources = resourceStore.findByIdWithStatus(resourceDetail.getId());
                                        if (resources != null) {
                                            // The key is added to the shared list and the whole
                                            // list is saved, so onResume on any detail page will
                                            // see the plugin as enabled.
                                            openedPluginKeys.add(AppUtil.withExtension(String.valueOf(resources.getId()), resources.getAddress()));
                                            AppUtil.saveJsOpenedList(openedPluginKeys);
                                        }
                                        updateActionButton();
                                    }
                                }
                            });
                        }

                        break;
                    }
                    case R.id.action_go: {
                        // The go arrow opens the user's own resource list.
                        activity.openMyResources();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the layout's root parameters are not applied against a
        // container.
        return inflater.inflate(R.layout.resource_detail_activity, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause normally unregisters first and clears the field, so this only acts when the
        // receiver is still registered.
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
        // Registers a fresh receiver for "PROGRESS_DOWNLOAD_JS" each time the page returns to the
        // front; onPause removes it, so progress updates only while the page is visible.
        if (downloadReceiver == null) {
            downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
            activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_JS"));
        }
        SharedPreferences sharedPreferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        String openedListString = null;
        if (sharedPreferences != null) {
            openedListString = sharedPreferences.getString("js_opened", null);
        }
        // The list is always cleared, but it is refilled only when a saved value exists and the
        // install type is not ChinaGame; in that case enable labels show for every stored plugin.
        openedPluginKeys.clear();
        if (!StringUtil.isBlank(openedListString) && GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
            // The saved value is comma-separated; for example, "a,b" yields two keys and turns the
            // plugin setting on.
            for (String item : openedListString.split(",")) {
                openedPluginKeys.add(item);
            }
            if (openedPluginKeys.size() > 0) {
                SettingsStore.setPluginEnable(activity, true);
            } else {
                SettingsStore.setPluginEnable(activity, false);
            }

        }
        // Refreshes the button against the reloaded keys and any download that finished while the
        // page was away.
        updateActionButton();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones onActivityCreated reads back.
        outState.putLong("personalWorkId", personalWorkId);
        outState.putLong("resourceId", resourceId);
        outState.putBoolean("isDownload", downloadStarted);
        super.onSaveInstanceState(outState);
    }
}

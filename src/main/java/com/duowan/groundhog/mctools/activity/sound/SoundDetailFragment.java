/*
 * Shows the detail page of one downloadable sound resource and lets the user download or delete
 * it. Once the activity exists, onActivityCreated binds the views and, if the network is
 * available, requests the detail with this fragment as callback. onResourceLoaded stores the
 * response and fills the page through fillDetailViews, which in turn calls loadImages and
 * refreshDownloadButton. While the fragment is resumed, a download broadcast receiver feeds
 * messageHandler, which updates isDownloaded and redraws the action button. The same button's tag
 * decides on click whether to start a ResourceDownloadTask or to delete the database row and the
 * stored file.
 */
package com.duowan.groundhog.mctools.activity.sound;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.comment.DetailsScrollView;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.skin.ResourceDetailBigImageActivity;
import com.duowan.groundhog.mctools.activity.sound.local.LocalSoundManager;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.ResourceDownloadTask;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.download.DownloadManager2;
import com.selbezo.model.entity.McResourceAttrsEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class SoundDetailFragment extends BaseLoadingFragment implements ApiCallback2<ResourceDetailRespone> {
    /**
     * Host activity, cast in onActivityCreated; the callbacks, listeners and fillDetailViews all
     * rely on it being set before the request is issued.
     */
    private SoundDetailActivity activity;
    List<ResourceDetailEntity> recommendList;
    ResourceDetailEntity resourceDetail;
    private View rootView;
    LinearLayout imageContainer;
    HorizontalScrollView pagerLayout;
    TextView detailInfo;
    Button actionButton;
    TextView sizeView;
    private TextView createTimeView;
    private TextView authorNameView;
    private TextView authorInfoView;
    /**
     * Largest height of the top bar seen so far, pushed to the scroll view. It stays 0 until the
     * first layout pass.
     */
    private int topHeight;
    /**
     * Non-null only between onResume and the next onPause or onDestroy, so the receiver is never
     * unregistered twice.
     */
    ResourceDownloadBrocast downloadReceiver;
    View actionLayout;
    /**
     * Id of the resource to fetch; it comes from the constructor or, after re-creation, from the
     * saved state.
     */
    private String detailId;
    private McResourcesDao resourceDao;
    DetailsScrollView scrollView;
    ImageView actionGoButton;
    LinearLayout connectLayout;
    /**
     * True when the caller or a download-finished message says this resource is on the device; it
     * forces the delete state even without a database row.
     */
    boolean isDownloaded;
    private LocalSoundManager localSoundManager;

    /**
     * Used on re-creation; detailId then stays null until onActivityCreated reads it back from the
     * saved Bundle.
     */
    public SoundDetailFragment() {
    }

    public SoundDetailFragment(String detailId, boolean isDownload) {
        this.detailId = detailId;
        isDownloaded = isDownload;
    }

    /**
     * The views are touched only while the fragment is attached, since the activity and views may
     * be gone otherwise. On failure the action bar is hidden and the retry/connect layout is
     * shown.
     */
    @Override
    public void onRequestFailed(int code, String errorMsg) {
        hideLoading();
        if (!isAdded()) {
            return;
        }
        ToastUtil.showToast(activity.getApplicationContext(), errorMsg);
        actionLayout.setVisibility(View.GONE);
        connectLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A response counts as usable only when it has a resources entity. A null response, or one
     * without that entity, ends in the same connect layout as a failed request.
     */
    @Override
    public void onResourceLoaded(ResourceDetailRespone resp) {
        hideLoading();
        if (!isAdded()) {
            return;
        }
        if (resp != null && resp.getResources() != null) {
            activity.setTagLayoutVisible(true);
            actionLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            this.resourceDetail = resp.getResources();
            this.recommendList = resp.getRecommend();
            fillDetailViews();
            // Once the detail is filled in, the view with id relative_layout is hidden.
            getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
            // Scrolling back to the top after filling means a reload never leaves the page at an
            // old offset.
            scrollView.scrollTo(0, 0);
        } else {
            actionLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reports the request as canceled once the fragment is no longer added to its activity.
     */
    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    /**
     * Fills every detail view from resourceDetail and hands a ShareEntity to the activity. It does
     * nothing when resourceDetail is null. propLayout is not cleared, so each call appends a new
     * version chip and new attribute chips.
     */
    public void fillDetailViews() {
        ShareEntity shareEntity = new ShareEntity();
        if (resourceDetail != null) {
            LinearLayout propLayout = (LinearLayout) rootView.findViewById(R.id.prop_layout);
            ImageView officialFlag = (ImageView) rootView.findViewById(R.id.official_flag);
            TextView titleText = (TextView) rootView.findViewById(R.id.title_map);
            TextView commentText = (TextView) rootView.findViewById(R.id.comment);
            TextView sizeText = (TextView) rootView.findViewById(R.id.size);
            TextView sizeAndFav = (TextView) rootView.findViewById(R.id.size_fav);

            ImageView cornerIcon = (ImageView) rootView.findViewById(R.id.corner_icon);
            // The corner icon shows only when the first texingLabel entry has a non-blank
            // attributeIcon; later entries are ignored.
            if (resourceDetail.texingLabel != null && cornerIcon != null && resourceDetail.texingLabel.size() > 0 && !StringUtil.isBlank(resourceDetail.texingLabel.get(0).attributeIcon)) {
                cornerIcon.setVisibility(View.VISIBLE);
                ImageLoader.load(activity, resourceDetail.texingLabel.get(0).attributeIcon, cornerIcon);
            } else {
                cornerIcon.setVisibility(View.GONE);
            }

            // The flag is shown when verifyStatus is null or exactly 8. Its image is then the
            // recommend drawable when recommend is the text "1", and the record drawable
            // otherwise.
            if (resourceDetail.verifyStatus != null && resourceDetail.verifyStatus != 8) {
                officialFlag.setVisibility(View.GONE);
            } else {
                officialFlag.setImageResource("1".equals(resourceDetail.recommend) ? R.drawable.res_new_recommend : R.drawable.res_new_record);
                officialFlag.setVisibility(View.VISIBLE);
            }
            TextView tvVersion = new TextView(activity);
            tvVersion.setTextColor(Color.parseColor("#ffffff"));
            tvVersion.setTextSize(11F);

            // showVersions sets the chip's text and visibility from the versions and base type.
            ResourceCache.showVersions(resourceDetail.getVersions(), resourceDetail.getBaseTypeId(), tvVersion);
            if (tvVersion.getVisibility() == View.GONE) {
                // A version chip hidden by showVersions is made INVISIBLE rather than GONE, so it
                // still takes its space in propLayout.
                tvVersion.setVisibility(View.INVISIBLE);
            }
            tvVersion.setBackgroundResource(R.drawable.res_new_green_frame);
            tvVersion.setPadding(DensityUtil.dpToPx(activity, 5), DensityUtil.dpToPx(activity, 1), DensityUtil.dpToPx(activity, 5), 0);
            propLayout.addView(tvVersion);

            // One chip per wanfas attribute, each 5 dp to the right of the chip before it; the
            // version chip itself gets no margin.
            if (resourceDetail.wanfas != null && resourceDetail.wanfas.size() > 0) {
                for (McResourceAttrsEntity attr : resourceDetail.wanfas) {
                    TextView tvWanfa = new TextView(activity);
                    tvWanfa.setTextColor(Color.parseColor("#ffffff"));
                    tvWanfa.setTextSize(11F);
                    tvWanfa.setBackgroundResource(R.drawable.res_new_green_frame);
                    tvWanfa.setPadding(DensityUtil.dpToPx(activity, 5), DensityUtil.dpToPx(activity, 1), DensityUtil.dpToPx(activity, 5), 0);
                    tvWanfa.setText(attr.attributeName);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = DensityUtil.dpToPx(activity, 5);
                    propLayout.addView(tvWanfa, layoutParams);
                }
            }


            titleText.setText(resourceDetail.getTitle());
            String typeName = resourceDetail.getMcType() == null ? null : resourceDetail.getMcType().getTypeName();
            // Falls back to the literal "音效" when the type is missing or its name is blank.
            commentText.setText(StringUtil.isBlank(typeName) ? "音效" : resourceDetail.getMcType().getTypeName());
            if (resourceDetail.getDescription() != null) {
                detailInfo.setText(resourceDetail.getDescription());
            }
            if (resourceDetail.getStatDl() != null) {
                sizeText.setText(GameUtils.formatDownloadCount(resourceDetail.getStatDl().getTotalCount()));
            }
            sizeAndFav.setVisibility(View.GONE);
            // The creation time is formatted with DateUtil.slashDate and put after a fixed Chinese
            // label.
            createTimeView.setText(String.format("创建时间：%s", DateUtil.formatWithFormat(resourceDetail.getCreateTime(), DateUtil.slashDate)));

            // The share title is the resource title between two string resources, and the share
            // link comes from ResourceDetailActivity.getShareUrl for the same id.
            shareEntity.setTitle(getResources().getString(R.string.label_share_texture_title) + resourceDetail.getTitle() + getResources().getString(R.string.texture_bar_title));
            shareEntity.setTagUrl(ResourceDetailActivity.getShareUrl(resourceDetail.getId()));
            shareEntity.setImgUrl(resourceDetail.getCoverImage());
            shareEntity.setContent(resourceDetail.getBriefDesc());
            activity.setShareEntity(shareEntity);

            loadImages();
            refreshDownloadButton();

            // Author area, in three cases: a user object with a studio shows the workroom row; an
            // authenticated user also gets an avatar, a badge icon and a link to their home page;
            // no user object falls back to the plain author name.
            if (resourceDetail.getUserSimple() != null) {
                if (resourceDetail.getUserSimple().apiStudio != null) {
                    getView().findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
                    if (!StringUtil.isBlank(resourceDetail.getUserSimple().apiStudio.iconUrl)) {

                        com.selbezo.app.util.ImageLoader.loadAvatar(activity, resourceDetail.getUserSimple().apiStudio.iconUrl, (ImageView) getView().findViewById(R.id.workroom_head));
                    }
                    ((TextView) getView().findViewById(R.id.workroom_name)).setText(resourceDetail.getUserSimple().apiStudio.name);
                } else {
                    getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
                }

                UserBadgeRenderer.setNicknameWithBadges(activity, authorNameView, resourceDetail.getUserSimple(),
                        resourceDetail.userSimple != null && !TextUtils.isEmpty(resourceDetail.userSimple.permItemCodeStr), false, true, true, null);

                if (resourceDetail.getUserSimple() != null && resourceDetail.getUserSimple().isAuthed()) {

                    if (!StringUtil.isBlank(resourceDetail.getUserSimple().getAvatarUrl())) {
                        // The avatar and the arrow live in the activity layout, not in this
                        // fragment's view, so they are looked up through the activity.
                        activity.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.head).setVisibility(View.VISIBLE);
                        if (resourceDetail.getUserSimple().isAuthed() && !StringUtil.isBlank(resourceDetail.getUserSimple().authTypeImgUrl)) {
                            ImageView mRenzhen = (ImageView) getView().findViewById(R.id.icon_renzhen);
                            mRenzhen.setVisibility(View.VISIBLE);
                            com.selbezo.app.util.ImageLoader.load(activity, resourceDetail.getUserSimple().authTypeImgUrl, mRenzhen);
                        }
                        com.selbezo.app.util.ImageLoader.loadAvatar(activity, resourceDetail.getUserSimple().getAvatarUrl(), (ImageView) activity.findViewById(R.id.head));
                        // The click handler reads the user id when tapped, not when it is set up,
                        // so it follows whatever resourceDetail holds at that moment.
                        activity.findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, UserHomePageActivity.class);
                                intent.putExtra("userId", resourceDetail.getUserSimple().getUserId());
                                startActivity(intent);
                            }
                        });
                    }

                    authorNameView.setText(resourceDetail.getUserSimple().getNickName());

                    // A blank signature is shown as the default-signature string resource.
                    if (StringUtil.isBlank(resourceDetail.getUserSimple().getSignature())) {
                        authorInfoView.setText(getString(R.string.user_sign_default_tips));
                    } else {
                        authorInfoView.setText(resourceDetail.getUserSimple().getSignature());
                    }
                }
            } else {
                //没有userSimple的数据
                authorNameView.setText(resourceDetail.getAuthorUserName());
                // With no user object, the avatar, the arrow and the workroom row are all hidden.
                activity.findViewById(R.id.head).setVisibility(View.GONE);
                activity.findViewById(R.id.right_icon).setVisibility(View.GONE);
                getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the action button in one of three states, chosen in this order. First, a running
     * download (percentage text). Second, downloaded, meaning isDownloaded or a database row
     * (delete). Third, not downloaded (download text plus file size). The tag holds the plain
     * label that the click listener later compares.
     */
    public void refreshDownloadButton() {
        try {
            if (resourceDetail == null) {
                return;
            }
            // The download manager is asked first, so an active download shows progress even if an
            // older row for the id exists.
            if (DownloadManager2.getInstance().isDownloading(resourceDetail.getId())) {
                actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                Integer progress = DownloadManager2.getInstance().getProgress(resourceDetail.getId());
                // The progress is passed as the format argument and "%" is appended; for example,
                // progress 42 gives the downloading text with 42 followed by "%".
                actionButton.setText(getResources().getString(R.string.btn_downloading, progress) + "%");
                actionButton.setTag(getResources().getString(R.string.btn_downloading, ""));
            } else {
                McResources mcresource = resourceDao.findByIdWithStatus(resourceDetail.getId());
                if (isDownloaded || mcresource != null) {
                    // Tells the host activity that this resource is on the device.
                    activity.isLoaded = true;
                    actionButton.setTag(getResources().getString(R.string.sound_delt));
                    actionButton.setText(getResources().getString(R.string.sound_delt));
                    actionButton.setBackgroundResource(R.drawable.bottom_btn_yellow);

                } else {
                    actionButton.setTag(getResources().getString(R.string.btn_download));
                    // If getObjectSize returns null, toString throws here and the catch below
                    // leaves the new tag in place with the old text.
                    actionButton.setText(getResources().getString(R.string.btn_download) + "\t\t" + FileSizeUtil.formatFileSizeText(activity, resourceDetail.getObjectSize().toString()));
                    actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the horizontal strip of thumbnails from resourceDetail's image list. Each thumbnail
     * opens the full-size viewer at its own index.
     */
    public void loadImages() {
        final List<ResourcesImages> images = resourceDetail.getResourcesImages();
        // The strip is made visible before the loop and hidden after it only if the list is empty.
        pagerLayout.setVisibility(View.VISIBLE);
        imageContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < images.size(); i++) {
            final View view = inflater.inflate(R.layout.map_image, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            String smallImgUrl = images.get(i).getSmallImageUrl();
            // The index is kept in the view's tag, because the click handler needs the position
            // and reads it from the tag.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ResourceDetailBigImageActivity.class);
                    // The viewer gets the whole list plus the tapped index as a String, the title,
                    // and a fixed rotate value of 90.
                    intent.putExtra("imageList", (Serializable) images);
                    intent.putExtra("position", imageView.getTag().toString());
                    intent.putExtra("title", resourceDetail.getTitle());
                    intent.putExtra("rotate", 90);
                    startActivity(intent);

                }
            });
            // A failed thumbnail load is only logged, so that image's view is still added and the
            // remaining images still load.
            try {
                com.selbezo.app.util.ImageLoader.load(activity, smallImgUrl, imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageContainer.addView(view);
        }
        if (images.size() == 0) {
            pagerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Setup order matters. Views are bound before anything can call back into them. State is
     * restored before detailId is used. resourceDao is created before the request, because the
     * success path reaches refreshDownloadButton, which queries it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (SoundDetailActivity) getActivity();
        imageContainer = (LinearLayout) getView().findViewById(R.id.img_container);
        pagerLayout = (HorizontalScrollView) getView().findViewById(R.id.pager_layout);
        detailInfo = (TextView) getView().findViewById(R.id.detail_info);
        createTimeView = (TextView) getView().findViewById(R.id.create_time);
        actionButton = (Button) getView().findViewById(R.id.action);
        sizeView = (TextView) getView().findViewById(R.id.size);
        authorNameView = (TextView) getView().findViewById(R.id.author_name);
        authorInfoView = (TextView) getView().findViewById(R.id.author_info);
        actionLayout = getView().findViewById(R.id.action_layout);
        actionGoButton = (ImageView) getView().findViewById(R.id.action_go);
        // The action-go icon gets the shared listener but starts hidden.
        actionGoButton.setOnClickListener(clickListener);
        actionGoButton.setVisibility(View.GONE);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        scrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);
        actionButton.setOnClickListener(clickListener);
        getView().findViewById(R.id.ad_out_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.tuijian).setVisibility(View.GONE);
        // Saved values are used only when no detailId came from the constructor, so constructor
        // arguments win over saved state.
        if (savedInstanceState != null && StringUtil.isBlank(detailId)) {
            detailId = savedInstanceState.getString("detailId");
            isDownloaded = savedInstanceState.getBoolean("isDownload");
        }
        resourceDao = new McResourcesDao(activity);

        // Without a network no request is made; the page shows the connect layout with the no-wifi
        // text, and the activity's tag layout is hidden.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            scrollView.setVisibility(View.VISIBLE);
            showLoading();
            ApiClient.getInstance().getResourceDetail(detailId, this);
        } else {
            scrollView.setVisibility(View.GONE);
            activity.setTagLayoutVisible(false);
            actionLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) getView().findViewById(R.id.connnet_desc);
            tv.setText(activity.getResources().getString(R.string.no_wifi));
        }
        localSoundManager = new LocalSoundManager(getActivity());
        localSoundManager.load();

        // The root of the whole window is kept, because fillDetailViews looks up views such as
        // prop_layout and the top bar through it rather than through the fragment view.
        rootView = getView().getRootView();
        final RelativeLayout mRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.top);
        mRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // topHeight only grows. For example, layout passes measuring 0, 120 and then 96
                // pixels leave topHeight at 120, and the scroll view is updated only when the
                // value changes.
                if (topHeight == 0 || topHeight < mRelativeLayout.getHeight()) {
                    topHeight = mRelativeLayout.getHeight();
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
        // Clears the receiver if onPause has not already done so; the null check keeps it from
        // being unregistered twice.
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the fragment gets no progress broadcasts; onResume registers again and
        // catches up.
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for the action "PROGRESS_DOWNLOAD_SOUND" and routes each broadcast into
        // messageHandler on the main thread.
        if (downloadReceiver == null) {
            downloadReceiver = new ResourceDownloadBrocast(messageHandler);
            activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_SOUND"));
        }
        // Redraws the button on every resume, so downloads that finished or progressed while
        // paused show up.
        this.refreshDownloadButton();
    }

    /**
     * Turns download broadcasts into toasts and a button redraw. It assumes msg.obj is non-null,
     * because it is split before the status is checked.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1: 1 = download finished, -1 = download failed
            int status = msg.arg1;
            // obj is "id;name;version" (see ResourceDownloadBrocast); the id comes first.
            String resourceId = msg.obj.toString().split(";")[0];
            switch (status) {
                case 1:
                    // Marks this resource as downloaded before the refresh below when the payload
                    // names it, so the button switches to delete even without a database lookup hit.
                    if (resourceDetail != null && String.valueOf(resourceDetail.getId()).equals(resourceId)) {
                        isDownloaded = true;
                    }
                    ToastUtil.showMessage(activity, getResources().getString(R.string.toast_download_success));
                    break;
                case -1:
                    ToastUtil.showMessage(activity, getResources().getString(R.string.toast_download_faild));
                    break;
            }
            // The button is redrawn for every status, including values other than 1 and -1 that
            // show no toast; during a download this shows the current percentage.
            refreshDownloadButton();
        }
    };

    /**
     * One listener serves both the action button and the action-go icon and tells them apart by
     * view id. Any exception is logged, and the button may then be left as it was.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.action:
                        // The tag set by refreshDownloadButton picks the branch by exact match
                        // with the literals "下载" and "删除"; if the tag matches neither, the click
                        // does nothing.
                        String tag = actionButton.getTag().toString();
                        if (tag.equals("下载")) {
                            // Shows 0% at once; later percentages come from broadcasts through
                            // messageHandler.
                            actionButton.setText(getResources().getString(R.string.btn_downloading, 0) + "%");
                            // The uploader's user id is -1 when there is no user object. The
                            // download goes into the mctools/sound folder, starting from the
                            // resource's address.
                            new ResourceDownloadTask(resourceDetail,resourceDetail.getUserSimple()!=null?resourceDetail.getUserSimple().getUserId():-1,"mctools/sound",
                                    resourceDetail.getAddress(), activity).execute();
                        } else if (tag.equals("删除")) {
                            // The file and the button are touched only when at least one row was
                            // deleted; with 0 rows the delete state stays as it is.
                            int result = resourceDao.deleteById(resourceDetail.getId());
                            if (result > 0) {
                                File soundDir = new File(Environment
                                        .getExternalStorageDirectory(), "mctools/sound");
                                // The stored file is expected under mctools/sound on external
                                // storage, named by the resource title.
                                File soundFile = new File(Environment
                                        .getExternalStorageDirectory(), "mctools/sound"
                                        + File.separator + resourceDetail.getTitle());
                                // Checks the title-based path before deleting. For example, a
                                // title "../x" resolves outside the sound folder, so the delete is
                                // skipped while the button still resets.
                                if (isInsideDir(soundDir, soundFile)) {
                                    FileUtil.deleteFile(soundFile);
                                }
                                actionButton.setTag(getResources().getString(R.string.btn_download));
                                actionButton.setText(getResources().getString(R.string.btn_download) + "\t\t" + FileSizeUtil.formatFileSizeText(activity, resourceDetail.getObjectSize().toString()));
                                actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                            }
                        }
                        break;
                    case R.id.action_go:
                        StatisticsUtil.reportEvent(activity, "resources_detail_myresources", null);
                        Intent intent = new Intent(activity, MyResourceActivity.class);
                        // Opens the resource list with type 4 and finishes this activity, so Back
                        // does not return to the detail page.
                        intent.putExtra("type", 4);
                        startActivity(intent);
                        activity.finish();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator added to the base stops a sibling such as "soundX" from matching the prefix
     * "sound". An IOException from resolving either path goes to the caller's catch.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves state only when there is an id; the isDownload flag is stored alongside it for
        // onActivityCreated to read back.
        if (!StringUtil.isBlank(detailId)){
            outState.putString("detailId",detailId);
            outState.putBoolean("isDownload",isDownloaded);
        }
        super.onSaveInstanceState(outState);
    }

}

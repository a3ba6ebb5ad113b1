/*
 * Shows the detail page of one seed resource: it requests the entry by id, then fills the header,
 * screenshots, author block, ad banner and a list of recommended seeds from the reply.
 * onActivityCreated binds the views and ends by calling loadDetail. loadDetail either shows the
 * offline panel or asks ApiClient for the detail, with this fragment as the callback. onApiSuccess
 * stores the resource and the recommend list in fields that bindDetail, bindImages, SeedAdapter
 * and the download button all read. Replies that arrive after the fragment is detached are dropped
 * by isAdded checks, and the download button hands the stored resource to SeedGenerator.
 */
package com.duowan.groundhog.mctools.activity.seed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.comment.DetailsScrollView;
import com.duowan.groundhog.mctools.activity.comment.RoundedCornerTransform;
import com.duowan.groundhog.mctools.activity.map.MapDetailFragment;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.skin.ResourceDetailBigImageActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.enums.McResourceMapSeedEnums;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own API callback, so detail results land directly on this fragment; most view fields
 * stay null until onActivityCreated runs, and resource and recommendList stay null until a
 * successful reply.
 */
public class SeedDetailFragment extends BaseLoadingFragment implements ApiCallback2<ResourceDetailRespone> {
    /**
     * Bundle key under which detailId is saved in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String FIELD_DETAIL_ID = "detailId";
    private ScrollViewListView tagList;
    private TextView authorInfo;
    private SeedAdapter adapter;
    /**
     * Host activity, cast in onActivityCreated; everything that touches it must run after that
     * point.
     */
    private SeedDetailActivity activity;
    private String detailId;
    private ResourceDetailEntity resource;
    /**
     * Read live by SeedAdapter on every getCount and getView; null makes the adapter report zero
     * rows.
     */
    private List<ResourceDetailEntity> recommendList;
    private List<ResourcesImages> imageList;
    private TextView createTime;
    private Button downloadButton;
    private TextView detailInfo;
    private TextView lockText;
    private ImageView actionGoView;
    private LinearLayout imageContainer;
    private HorizontalScrollView pagerLayout;
    private DetailsScrollView scrollView;
    private LinearLayout connectLayout;
    private View actionLayout;
    /**
     * Height of the top bar in pixels; 0 means not yet measured, and the layout listener keeps
     * trying until it gets a non-zero height.
     */
    private int topHeight;
    private View rootView;
    private ImageView adImage;
    private View adLayout;
    /**
     * Ad from the latest successful reply; null makes showAd hide the whole ad area.
     */
    private AdInfo ad;

    /**
     * Leaves detailId null; onActivityCreated then takes it from the saved state, if there is one.
     */
    public SeedDetailFragment() {}

    public SeedDetailFragment(String detailId) {
        this.detailId = detailId;
    }

    /**
     * Reveals the ad area and loads its image when ad is set, otherwise hides the outer ad layout;
     * it reads rootView, so it only works after onActivityCreated.
     */
    private void showAd() {
        if (ad != null) {
            getView().findViewById(R.id.ad_out_layout).setVisibility(View.VISIBLE);
            adLayout = rootView.findViewById(R.id.ad_layout);
            adImage = (ImageView) rootView.findViewById(R.id.ad_image);

            adLayout.setVisibility(View.VISIBLE);
            String imgUrl = ad.getImgUrl();
            final SeedDetailFragment fragment = this;
            ImageLoader.loadImageWithCallback(activity, imgUrl, adImage, new ImageLoader.ImageLoadCallback() {

                @Override
                public void onSuccess() {
                    // Casts the loaded drawable to BitmapDrawable to read the source image size,
                    // assuming the loader sets a bitmap on success.
                    Bitmap mBitmap = ((BitmapDrawable) adImage.getDrawable()).getBitmap();
                    if (mBitmap != null) {
                        int bitmapWidth = mBitmap.getWidth();
                        int bitmapHeight = mBitmap.getHeight();
                        //获取屏幕宽度
                        DisplayMetrics dMetrics = new DisplayMetrics();
                        fragment.activity.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

                        // Scales the ad to the screen width minus a 20dp margin while keeping the
                        // image's aspect ratio; e.g. width 1080px with 20dp = 60px and a 600x300
                        // bitmap gives (1080-60)*300/600 = 510px; multiplying before dividing
                        // keeps the integer result from truncating to zero.
                        int imageHeight = (dMetrics.widthPixels - DensityUtil.dip2px(activity, 20)) * bitmapHeight / bitmapWidth;
                        ((RelativeLayout.LayoutParams) adImage.getLayoutParams()).height = imageHeight;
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
                    // Records a stat for the ad before opening its original URL in the activity.
                    GameUtils.reportUserStat(fragment.activity, 2, ad.getId(), 300, 1,
                            null);
                    UiUtil.openUrl(fragment.activity, ad.getOrgUrl());
                }
            });
        } else {
            getView().findViewById(R.id.ad_out_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onApiFailure(int code, String reason) {
        // Views may be gone once the fragment is detached, so a late reply is ignored.
        if (!isAdded())
            return;
        hideLoading();
        connectLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onApiSuccess(ResourceDetailRespone response) {
        if (!isAdded())
            return;
        hideLoading();
        // A reply without a resource is treated like a failure: the action bar is hidden and the
        // retry panel is shown.
        if (response == null || response.getResources() == null) {
            actionLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            return;
        }
        // ad must be stored before showAd, which reads only the field.
        ad = response.ads;
        if (ad != null) {
            // Reports a stat for the ad as soon as it is delivered, before it is drawn.
            GameUtils.reportUserStat(activity, 1, ad.getId(), 300, 1, null);
        }

        showAd();
        activity.setTagLayoutVisible(true);
        actionLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        // resource and recommendList must be set before bindDetail and the adapter refresh below,
        // which read these fields.
        resource = response.getResources();
        recommendList = response.getRecommend();
        bindDetail();
        // The recommend section is shown only with at least one entry; notifyDataSetChanged makes
        // SeedAdapter re-read the new recommendList.
        if (recommendList != null && recommendList.size() > 0) {
            getView().findViewById(R.id.relative_layout).setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else
            getView().findViewById(R.id.relative_layout).setVisibility(View.GONE);
        // Resets the scroll position so a newly loaded entry starts at the top.
        scrollView.scrollTo(0, 0);
    }

    @Override
    public boolean isCanceled() {
        if (!isAdded())
            return true;
        return false;
    }

    /**
     * Without a network it shows the offline panel with the no-WiFi text and hides the scroll
     * view, the action bar and the activity's tag layout; otherwise it starts the request whose
     * reply comes back through onApiSuccess or onApiFailure.
     */
    public void loadDetail() {
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            scrollView.setVisibility(View.GONE);
            showConnectNetToast();
            actionLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.connnet_desc)).setText(activity.getResources().getString(R.string.no_wifi));
            activity.setTagLayoutVisible(false);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            ApiClient.getInstance().getSeedDetail(detailId, this);
        }
    }

    /**
     * Fills the header, stats, share data and author block from resource and does nothing when
     * resource is null; it calls bindImages for the screenshot strip and hands a ShareEntity built
     * from the title, id, cover and brief to the activity.
     */
    public void bindDetail() {
        ShareEntity mShareEntity = new ShareEntity();
        if (resource != null) {
            LinearLayout propLayout = (LinearLayout) rootView.findViewById(R.id.prop_layout);
            ImageView iconOfficial = (ImageView) rootView.findViewById(R.id.official_flag);

            TextView title = (TextView) rootView.findViewById(R.id.title_map);
            TextView commend = (TextView) rootView.findViewById(R.id.comment);
            TextView size = (TextView) rootView.findViewById(R.id.size);
            TextView sizeFav = (TextView) rootView.findViewById(R.id.size_fav);
            ImageView cornerIcon = (ImageView) rootView.findViewById(R.id.corner_icon);
            // Only the first label's icon is used, and the corner icon is hidden when there is no
            // label or that icon URL is blank.
            if (resource.texingLabel != null && cornerIcon != null && resource.texingLabel.size() > 0
                    && !StringUtil.isBlank(resource.texingLabel.get(0).attributeIcon)) {
                cornerIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(activity, resource.texingLabel.get(0).attributeIcon, cornerIcon);
            } else
                cornerIcon.setVisibility(View.GONE);

            // The flag is shown when verifyStatus is null or 8; recommend "1" picks the recommend
            // drawable, and any other value picks the record drawable.
            if (resource.verifyStatus == null || resource.verifyStatus == 8) {
                int showId = -1;
                // 设置新标签 图片
                if ("1".equals(resource.recommend)) {
                    showId = R.drawable.res_new_recommend;
                } else {
                    showId = R.drawable.res_new_record;
                }
                iconOfficial.setImageResource(showId);
                iconOfficial.setVisibility(View.VISIBLE);
            } else
                iconOfficial.setVisibility(View.GONE);
            TextView TextViewVersion = new TextView(activity);
            TextViewVersion.setTextColor(Color.parseColor(""));
            TextViewVersion.setTextSize(11);
            // ResourceCache.showVersions fills the label and may hide it; GONE is turned into
            // INVISIBLE so the label still keeps its place in propLayout.
            ResourceCache.showVersions(resource.getVersions(), resource.getBaseTypeId(), TextViewVersion);
            if (TextViewVersion.getVisibility() == View.GONE)
                TextViewVersion.setVisibility(View.INVISIBLE);
            TextViewVersion.setBackgroundResource(R.drawable.res_new_green_frame);
            TextViewVersion.setPadding(DensityUtil.dip2px(activity, 5), DensityUtil.dip2px(activity, 1), DensityUtil.dip2px(activity, 5), 0);
            propLayout.addView(TextViewVersion);

            title.setText(resource.getTitle());
            createTime.setText(String.format("", DateUtil.formatWithFormat(resource.getCreateTime(), DateUtil.slashDate)));
            commend.setText(McResourceMapSeedEnums.getNameText(resource.getExt1()));
            // The lock text comes from MapDetailFragment's shared static helper, which takes the
            // status and its opinion text.
            MapDetailFragment.showLockStatus(lockText,resource.getStatus(),resource.statusOpinion);
            detailInfo.setText(resource.getDescription());
            bindImages();

            size.setVisibility(View.VISIBLE);
            // The counts are set only when the stat objects are present; otherwise the views keep
            // their layout text.
            if (resource.getStatDl() != null)
                size.setText(GameUtils.formatNumber(resource.getStatDl().getTotalCount(), ""));
            if (resource.getStatStore() != null)
                sizeFav.setText(GameUtils.formatNumber(resource.getStatStore().getTotalCount(), ""));
            mShareEntity.setTitle(String.format(activity.getResources().getString(R.string.label_share_seed_title),
                    resource.getTitle()));
            // The share link is built from the resource id, not from detailId.
            mShareEntity.setTagUrl(ResourceDetailActivity.getShareUrl(resource.getId()));
            mShareEntity.setImgUrl(resource.getCoverImage());
            mShareEntity.setContent(resource.getBriefDesc());
            activity.setShareEntity(mShareEntity);
            TextView nickname = (TextView) getView().findViewById(R.id.author_name);
            TextView descView = (TextView) getView().findViewById(R.id.author_info);
            // With user info the author block shows the studio, badges, avatar, signature and auth
            // icon; without it only the author name is shown, and the head, arrow and studio row
            // are hidden.
            if (resource.getUserSimple() != null) {
                // The studio row appears only when apiStudio is present, and its icon loads only
                // for a non-blank URL.
                if (resource.getUserSimple().apiStudio != null) {

                    getView().findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
                    if (!StringUtil.isBlank(resource.getUserSimple().apiStudio.iconUrl)) {
                        ImageLoader.loadIcon(activity, resource.getUserSimple().apiStudio.iconUrl, (ImageView) getView().findViewById(R.id.workroom_head));
                    }
                    ((TextView) getView().findViewById(R.id.workroom_name)).setText(resource.getUserSimple().apiStudio.name);
                } else {
                    getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);
                }

                // Passes the author's user id to the activity's setMapId.
                activity.setMapId(resource.getUserSimple().getUserId());
                // Counts as VIP when permItemCodeStr is non-empty.
                boolean isVip = resource.userSimple != null
                        && !TextUtils.isEmpty((CharSequence) resource.userSimple.permItemCodeStr);
                UserBadgeRenderer.setNicknameWithBadges(activity, nickname, resource.getUserSimple(), isVip, false, true, true, null);

                if (!StringUtil.isBlank(resource.getUserSimple().getAvatarUrl())) {
                    activity.findViewById(R.id.head).setVisibility(View.VISIBLE);
                    ImageLoader.loadImageWithTransform(activity, resource.getUserSimple().getAvatarUrl(), (ImageView) activity.findViewById(R.id.head),
                            null, new RoundedCornerTransform(0), null, null);
                }
                nickname.setText(resource.getUserSimple().getNickName());
                // A blank signature is replaced by the default tip string.
                descView.setText(StringUtil.isBlank(resource.getUserSimple().getSignature()) ? getString(R.string.user_sign_default_tips)
                        : resource.getUserSimple().getSignature());
                // The auth icon is shown only when the user is authed and has a non-blank auth
                // image URL.
                if (resource != null && resource.getUserSimple().isAuthed()) {
                    if (!StringUtil.isBlank(resource.getUserSimple().authTypeImgUrl)) {
                        ImageView ivRenzhen = (ImageView) getView().findViewById(R.id.icon_renzhen);
                        ivRenzhen.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(activity, resource.getUserSimple().authTypeImgUrl, ivRenzhen);
                    }

                }
                activity.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
                // The listener reads resource when it is clicked, so it opens the home page of
                // whichever author was bound last.
                activity.findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, UserHomePageActivity.class);
                        intent.putExtra("userId", resource.getUserSimple().getUserId());
                        startActivity(intent);
                    }
                });
            } else {
                nickname.setText(resource.getAuthorUserName());
                activity.findViewById(R.id.head).setVisibility(View.GONE);
                activity.findViewById(R.id.right_icon).setVisibility(View.GONE);
                getView().findViewById(R.id.workroom_layout).setVisibility(View.GONE);

            }
        }
    }

    /**
     * Rebuilds the horizontal screenshot strip from the resource's images; a null list becomes an
     * empty one, so the strip is left empty and any click still passes a list.
     */
    public void bindImages() {
        imageList = resource.getResourcesImages();
        if (imageList == null)
            imageList = new ArrayList<ResourcesImages>();
        pagerLayout.setVisibility(View.VISIBLE);
        // Clears the old thumbnails so binding again does not stack a second set.
        imageContainer.removeAllViews();
        LayoutInflater inflaterDl = LayoutInflater.from(activity);
        for (int i = 0; i < imageList.size(); i++) {
            View view = inflaterDl.inflate(R.layout.map_image, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            String imgurl = imageList.get(i).getSmallImageUrl();
            // The tag holds the index, and the click sends it as a string in the position extra.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ResourceDetailBigImageActivity.class);
                    // The full list goes to the big-image screen together with the title and a
                    // rotate value of 90.
                    intent.putExtra("imageList", (Serializable) imageList);
                    intent.putExtra("position", imageView.getTag().toString());
                    intent.putExtra("title", resource.getTitle());
                    intent.putExtra("rotate", 90);
                    startActivity(intent);
                }
            });
            // A failed load is caught per image, so the remaining thumbnails are still added.
            try {
                ImageLoader.loadImage(activity, imgurl, imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageContainer.addView(view);
        }
    }

    /**
     * Binds the views once the fragment view exists, wires the button and adapter, restores
     * detailId, registers the top-bar measurement, and only then calls loadDetail, which needs
     * these fields and activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (SeedDetailActivity) getActivity();
        imageContainer = (LinearLayout) getView().findViewById(R.id.img_container);
        pagerLayout = (HorizontalScrollView) getView().findViewById(R.id.pager_layout);
        detailInfo = (TextView) getView().findViewById(R.id.detail_info);
        createTime = (TextView) getView().findViewById(R.id.create_time);
        lockText = (TextView) getView().findViewById(R.id.txt_lock);
        tagList = (ScrollViewListView) getView().findViewById(R.id.tag_list);
        downloadButton = (Button) getView().findViewById(R.id.action);
        actionLayout = getView().findViewById(R.id.action_layout);
        authorInfo = (TextView) getView().findViewById(R.id.author_info);
        actionGoView = (ImageView) getView().findViewById(R.id.action_go);
        // The go-view is hidden and the main button gets the make label.
        actionGoView.setVisibility(View.GONE);
        downloadButton.setText(activity.getResources().getString(R.string.btn_make));
        scrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        scrollView.setVisibility(View.GONE);
        downloadButton.setOnClickListener(clickListener);
        adapter = new SeedAdapter();
        tagList.setAdapter(adapter);
        // The saved id is used only when no id came through the constructor.
        if (savedInstanceState != null && StringUtil.isBlank(detailId)) {
            detailId = savedInstanceState.getString(FIELD_DETAIL_ID);
        }
        // rootView is the window's root, so ids outside this fragment's layout, such as the top
        // bar and the ad views, can be found.
        rootView = getView().getRootView();
        final RelativeLayout topView = (RelativeLayout) rootView.findViewById(R.id.top);
        final SeedDetailFragment that = this;
        topView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Stores the height once it is non-zero and passes it to the scroll view; while it
                // is 0 the next layout pass tries again, and later passes do nothing.
                if (topHeight == 0) {
                    topHeight = topView.getHeight();
                    that.scrollView.setTopHeight(topHeight);
                }
            }
        });
        this.loadDetail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;
        // Inflated without a parent; the fragment manager attaches the returned view.
        root = inflater.inflate(R.layout.resource_detail_activity, null);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A blank id is not saved, so after recreation detailId stays blank.
        if (!StringUtil.isBlank(detailId)) {
            outState.putString(FIELD_DETAIL_ID, detailId);
        }
        super.onSaveInstanceState(outState);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener is shared, so the branch is chosen by the clicked view's id.
            switch (v.getId()) {
                case R.id.action:
                    StatisticsUtil.onEvent(activity, "seed_detail_download_onclick", null);
                    // Logs the event and hands the loaded resource to SeedGenerator, which returns
                    // at once if the resource is still null.
                    SeedGenerator.getInstance().makeSeed(resource, activity);
                    break;
                case R.id.action_go:
                    StatisticsUtil.onEvent(activity, "resources_detail_myresources", null);
                    // Opens MyResourceActivity with type 0 and finishes this screen.
                    Intent i = new Intent(activity, MyResourceActivity.class);
                    i.putExtra("type", 0);
                    startActivity(i);
                    activity.finish();
                    break;
            }
        }
    };

    /**
     * Reads recommendList directly rather than keeping a copy, so the list must be followed by
     * notifyDataSetChanged whenever it is replaced.
     */
    class SeedAdapter extends BaseAdapter {

        public ResourceDetailEntity getResource(int i) {
            // Returns null when no recommend list has arrived yet.
            return recommendList == null ? null : recommendList.get(i);
        }

        @Override
        public int getCount() {
            return recommendList == null ? 0 : recommendList.size();
        }

        @Override
        public Object getItem(int position) {
            return getResource(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the item id, since the ids are not stable.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the ViewHolder
            // stored in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.map_tag_list, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.description = (TextView) convertView.findViewById(R.id.commend);
                holder.downloadCount = (TextView) convertView.findViewById(R.id.download_number);
                holder.typeName = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ResourceDetailEntity resource = getResource(position);
            if (resource != null) {
                ImageLoader.loadImageWithOptions(activity, resource.getCoverImage(), holder.icon, true, null, null, null);
                holder.title.setText(resource.getTitle());
                // The listener is replaced on every bind, so a recycled row opens its current
                // entry.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        StatisticsUtil.onEvent(activity, "mc_seed_related_recommend ", null);
                        Intent intent = new Intent(activity, SeedDetailActivity.class);
                        intent.putExtra("title", resource.getTitle());
                        // The id is sent as a string because the detail screen keeps detailId as a
                        // string.
                        intent.putExtra("detailId", resource.getId() + "");
                        startActivity(intent);
                        // Finishes this screen so moving from one recommendation to the next does
                        // not pile up activities.
                        activity.finish();
                    }

                });
                // The type and the count are set to empty text when missing, so a recycled row
                // does not show the previous entry's values.
                if (resource.getMcType() != null)
                    holder.typeName.setText(resource.getMcType().getTypeName());
                else
                    holder.typeName.setText("");

                holder.downloadCount.setText(resource.getStatDl() != null ? GameUtils.formatDownloadCount(resource.getStatDl()
                        .getTotalCount()) : "");
                holder.description.setText(resource.getBriefDesc());
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView looks them up only once per inflated row.
         */
        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView downloadCount;
            TextView typeName;
            TextView description;
        }
    }

}

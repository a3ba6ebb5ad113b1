/*
 * Shows one contributed skin that is awaiting community review. It fetches the skin's details by
 * an id taken from the intent, a deep-link query or saved state, fills the views, and renders a
 * preview from a file downloaded into a temp directory. A broadcast receiver registered in
 * onResume passes download progress and completion to the handler, which re-runs
 * updateDownloadButton; that method picks the action button's label and, through
 * updateReviewState, the review button's look. Passing, failing or reporting the skin first checks
 * the downloaded flag, then saves the verdict via ReviewDao, registers the id with
 * ReviewStateManager and sets RESULT_OK with a "verify" extra.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.dialog.ReportResourceDialog;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinCtrlView;
import com.duowan.groundhog.mctools.activity.skin.SkinImageLoader;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.ResourceDownloadTask;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeReviewDetailsEntity;
import com.selbezo.model.entity.ContributeReviewDetailsResult;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.NetToolUtil.DownloadResultType;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 投稿审核页面
 */
public class SkinDetailActivity extends BaseActionBarActivity {

    LinearLayout imageContainer;
    HorizontalScrollView pagerLayout;
    TextView sizeView;
    TextView detailInfo;
    Button actionButton;
    private TextView authorName, authorInfo;
    View actionLayout;
    ImageView actionGo;

    /**
     * True once the skin counts as downloaded. It is set from the "isDownload" intent extra or
     * saved state, from a locally stored review with this id (refreshDetail), or from a success
     * message in the handler.
     */
    private boolean isDownload;
    /**
     * Resource id as a string. It is used in every contribute API call and as the temp file name
     * in downloadSkin.
     */
    private String detailId;

    private Context context;

    ResourceDownloadBrocast downloadReceiver;

    /**
     * Null until fetchDetail succeeds. While it is null, updateDownloadButton returns at once and
     * taps on the skin cover are ignored.
     */
    private ContributeReviewDetailsEntity detail;
    /**
     * Ids and titles of reviews stored locally, filled in onCreate. Only containsKey is used, to
     * treat a known id as already downloaded.
     */
    private Map<Long, String> reviewTitles = new HashMap<Long, String>();

    LinearLayout connectLayout;
    ScrollView scrollView;
    /**
     * Set to true only in updateDownloadButton, when the local skin file is not older than the
     * detail's create time. verifySkin, showReviewDialog and showReportDialog all refuse to
     * proceed while it is false.
     */
    public boolean downloaded = false;
    Button reviewButton;
    private TextView passCountView, noPassCountView;
    private TextView bottomTips;

    private SkinCtrlView skinCover;
    private SkinManager skinManager;

    /**
     * Local skin file time from SkinManager, compared against detail.getCreateTime() to detect a
     * stale download.
     */
    private long localSkinTime;

    /**
     * Receives messages from ResourceDownloadBrocast: arg1 of -1 means the download failed and 1
     * means it succeeded. Every message, including one with another arg1, ends in
     * updateDownloadButton so the button reflects ResourceCache progress.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String url = null;
            switch (msg.arg1) {
                case -1:
                    ToastUtil.show(context, getResources().getString(R.string.toast_download_faild));
                    break;
                case 1:
                    isDownload = true;
                    if (msg.obj != null) {
                        url = msg.obj.toString();
                    }
                    Long skinId = null;
                    String skinName = null;

                    if (url != null) {
                        // A success payload is split on ';' and used only when it has exactly
                        // three parts, e.g. "123;x;abc" gives id 123 and name "abc". Any other
                        // shape leaves both values null, so no skin is applied, but the success
                        // toast still shows.
                        String[] urlArray = url.split(";");

                        if (urlArray != null && urlArray.length == 3) {
                            skinId = StringUtil.parseLong(urlArray[0], null);
                            skinName = urlArray[2];
                        }

                    }

                    if (skinId != null && skinName != null)
                        skinManager.applyVersionSkin(skinId, skinName);

                    ToastUtil.show(context, getResources().getString(R.string.toast_download_success));
                    break;
            }

            updateDownloadButton();
        }

    };

    public ShareEntity getShareEntity() {
        return shareEntity;
    }

    public void setShareEntity(ShareEntity shareEntity) {
        this.shareEntity = shareEntity;
    }

    /**
     * Built by refreshDetail. The share icon opens SharePlaformActivity only when this is
     * non-null, so sharing does nothing before the details have loaded.
     */
    ShareEntity shareEntity;

    /**
     * Fills the page from detail after a successful fetch. It does nothing when detail is null.
     */
    public void refreshDetail() {
        ShareEntity shareEntity = new ShareEntity();
        if (detail != null) {
            // A locally saved review for this id counts as a finished download for the button
            // logic below.
            if (reviewTitles.containsKey(detail.getId()))
                isDownload = true;
            // For verifyStatus -1, 9 or 1, only the cover tip is shown; the title, preview,
            // buttons, author and share data are left unfilled.
            if (detail.verifyStatus == -1 || detail.verifyStatus == 9 || detail.verifyStatus==1) {
                findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
            } else {
                // Status 8 shows the review tip, greys out the review button and copies the
                // resource into the local resource table on the executor, since
                // saveResourceLocally makes blocking API calls.
                if (detail.verifyStatus == 8) {
                    findViewById(R.id.review_tips).setVisibility(View.VISIBLE);
                    updateReviewState(0, false);
                    Engine.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            saveResourceLocally();
                        }
                    });
                }
                TextView title = (TextView) findViewById(R.id.title_skin);
                TextView comment = (TextView) findViewById(R.id.comment);
                TextView size = (TextView) findViewById(R.id.size);
                title.setText(detail.getTitle());
                if(detail.getMcType()!=null){
                    comment.setText(detail.getMcType().getTypeName());
                }else{
                    comment.setText("");
                }
                
                detailInfo.setText("皮肤介绍：\n" + detail.getDescription());
                size.setText(FileSizeUtil.formatSize(context, detail.getObjectSize().toString()));

                if (detail != null) {
                    shareEntity.setTitle(getResources().getString(R.string.label_share_texture_title) + detail.getTitle()
                            + getResources().getString(R.string.texture_bar_title));
                    // The share link is built by substituting the numeric id into the "{id}"
                    // placeholder of the constant URL.
                    String detailUrl = Constant.CONTRIBUTE_REVIEW_SHARE_URL.replace("{id}", detail.getId() + "");
                    shareEntity.setTagUrl(detailUrl);
                    shareEntity.setImgUrl(detail.getCoverImage());
                    shareEntity.setContent(detail.getDescription());
                }

                setShareEntity(shareEntity);

                // Downloads the skin file if it is not already in the temp directory, then loads
                // it into the inline preview rather than the full preview.
                refreshSkinCover();
                updateDownloadButton();

                // With a user object, shows the studio row, avatar, signature, certification icon
                // and a link to the user's home page. Without one, it shows only the formatted
                // author name and hides the avatar, arrow and studio row.
                if (detail.user != null) {
                    if (detail.user.apiStudio != null) {
                        findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);

                        if (!StringUtil.isEmpty(detail.user.apiStudio.iconUrl)) {
                            ImageLoader.displayImage(context, detail.user.apiStudio.iconUrl,
                                    (ImageView) findViewById(R.id.workroom_head));
                        }
                        ((TextView) findViewById(R.id.workroom_name)).setText(detail.user.apiStudio.name);

                    } else {
                        findViewById(R.id.workroom_layout).setVisibility(View.GONE);
                    }

                    // Badges are requested only when the user has a non-empty permItemCodeStr.
                    UserBadgeRenderer.setNicknameWithBadges(context, authorName, detail.user, detail.user != null
                            && !TextUtils.isEmpty(detail.user.permItemCodeStr), false, true, true, null);

                    if (!StringUtil.isEmpty(detail.user.getAvatarUrl())) {
                        findViewById(R.id.head).setVisibility(View.VISIBLE);
                        ImageLoader.displayImage(context, detail.user.getAvatarUrl(), (ImageView) findViewById(R.id.head));
                    }
                    authorName.setText(detail.user.getNickName());

                    authorInfo.setText(StringUtil.isEmpty(detail.user.getSignature()) ? getString(R.string.user_sign_default_tips)
                            : detail.user.getSignature());

                    if (!StringUtil.isEmpty(detail.user.authTypeImgUrl)) {
                        ImageView iconRenzhen = (ImageView) findViewById(R.id.icon_renzhen);
                        iconRenzhen.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(context, detail.user.authTypeImgUrl, iconRenzhen);
                    }

                    findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
                    findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, UserHomePageActivity.class);
                            i.putExtra("userId", detail.user.getUserId());
                            startActivity(i);
                        }
                    });

                } else {
                    authorName.setText(String.format(context.getResources().getString(R.string.author),
                            detail.getAuthorUserName()));
                    findViewById(R.id.head).setVisibility(View.GONE);
                    findViewById(R.id.right_icon).setVisibility(View.GONE);
                    findViewById(R.id.workroom_layout).setVisibility(View.GONE);//工作室信息
                }

                // The current user's earlier verdict overrides the review button state set by
                // updateDownloadButton: verify 1 shows the passed look and 0 the failed look.
                if (detail.verify != null && detail.verify != -1) {
                    if (detail.verify == 1) {
                        updateReviewState(2, false);
                    } else if (detail.verify == 0) {
                        updateReviewState(3, false);
                    } else {
                        return;
                    }
                }

            }

        }
    }

    /**
     * Chooses the action button state in priority order: download in progress, skin currently
     * applied in the game, downloaded but not applied, and not downloaded. The tag always mirrors
     * the label because buttonClickListener dispatches on the tag, so both must change together.
     * It is called from the handler, onResume and refreshDetail.
     */
    public void updateDownloadButton() {

        if (detail == null)
            return;

        // Every branch reaches a break, so the loop body runs exactly once and acts as an if/else
        // chain with early exits.
        while (true) {
            if (ResourceCache.downloadProgress.containsKey(detail.getId())) {
                actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                // The label shows the percentage from ResourceCache, e.g. a progress of 45 renders
                // the downloading text with 45 followed by "%". The tag is formatted with an empty
                // value so it stays fixed while the progress changes.
                String str = getResources().getString(R.string.btn_downloading, ResourceCache.downloadProgress.get(detail.getId()));
                str += "%";
                actionButton.setText(str);
                actionButton.setTag(getResources().getString(R.string.btn_downloading, ""));
            } else if (skinManager.isSkinEnabled() && skinManager.isCurrentSkin(detail.getId())) {

                actionButton.setTag(getResources().getString(R.string.open_game));
                actionButton.setText(getResources().getString(R.string.open_game));
                actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
                downloaded = true;
                localSkinTime = skinManager.getSkinFileTime(detail.getId());
                // If the server copy was created after the local file, e.g. create time 2000
                // against file time 1500, the local skin is stale. The review is saved with verify
                // -1, downloaded is cleared, the redownload label and top tip are shown, and the
                // review button is greyed out.
                if (detail.getCreateTime() > localSkinTime) {
                    ReviewDao dao = new ReviewDao(this);
                    TBReview review = dao.toReview(detail);
                    review.verify = -1;
                    dao.save(review);
                    downloaded = false;
                    actionButton.setText("重新下载");
                    actionButton.setTag("重新下载");
                    actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                    findViewById(R.id.review_top_tips).setVisibility(View.VISIBLE);
                    updateReviewState(0, false);
                } else {
                    findViewById(R.id.review_top_tips).setVisibility(View.GONE);
                    updateReviewState(1, false);
                }
                break;

            } else if (isDownload == true) {
                // Same staleness check as above, for a skin that has been downloaded but is not
                // the applied one. A fresh file offers "set as current" and enables the review
                // button.
                localSkinTime = skinManager.getSkinFileTime(detail.getId());
                if (detail.getCreateTime() > localSkinTime) {
                    ReviewDao dao = new ReviewDao(this);
                    TBReview review = dao.toReview(detail);
                    review.verify = -1;
                    dao.save(review);
                    downloaded = false;
                    actionButton.setText("重新下载");
                    actionButton.setTag("重新下载");
                    actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                    updateReviewState(0, false);
                    findViewById(R.id.review_top_tips).setVisibility(View.VISIBLE);
                } else {
                    actionButton.setTag(getResources().getString(R.string.skin_set_current));
                    actionButton.setText(getResources().getString(R.string.skin_set_current));
                    actionButton.setBackgroundResource(R.drawable.bottom_btn_yellow);
                    downloaded = true;
                    updateReviewState(1, false);
                }

                break;
            } else {
                // Nothing is downloaded yet: the button offers a download and the review button
                // stays grey.
                updateReviewState(0, false);
                actionButton.setTag(getResources().getString(R.string.btn_download));
                actionButton.setText(getResources().getString(R.string.btn_download));
                actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
            }
            break;
        }

        // These final overrides run after the button logic: an earlier verdict shows passed or
        // failed, and status 8 forces the grey state last, overriding everything else.
        if (detail.verify != null && detail.verify != -1) {
            if (detail.verify == 1) {
                updateReviewState(2, false);
            } else if (detail.verify == 0) {
                updateReviewState(3, false);
            }
        }

        if (detail.verifyStatus == 8) {
            updateReviewState(0, false);
        }

    }

    /**
     * Loads the preview into the inline SkinCtrlView, downloading first only if the temp file is
     * missing.
     */
    public void refreshSkinCover() {
        downloadSkin(false);
    }

    /**
     * State 0 is the grey look, 1 the active look, 2 passed and 3 failed. The state is stored in
     * reviewState, which showReviewDialog reads to refuse a second review.
     */
    private void updateReviewState(int state, boolean isSubmitReview) {

        reviewState = state;

        int passCount = 0;
        int noPassCount = 0;
        if (detail != null) {
            passCount = detail.approvedCounts;
            noPassCount = detail.unapprovedCounts;
        }
        // After a submitted verdict, only the matching count is raised by one locally, without
        // refetching; e.g. approvedCounts of 7 displays 8 after a pass. Otherwise both counts are
        // shown as fetched.
        if (isSubmitReview) {
            if (state == 2) {
                passCountView.setText(GameUtils.formatNumber(++passCount, "%1$s"));
            } else if (state == 3) {
                noPassCountView.setText(GameUtils.formatNumber(++noPassCount, "%1$s"));
            }
        } else {
            passCountView.setText(GameUtils.formatNumber(passCount, "%1$s"));
            noPassCountView.setText(GameUtils.formatNumber(noPassCount, "%1$s"));
        }

        switch (state) {
            case 0:
                reviewButton.setBackgroundResource(R.drawable.contribute_review_button_glay);
                reviewButton.setTextColor(Color.parseColor("#ffffff"));
                reviewButton.setText(getResources().getString(R.string.contribute_review_text));
                reviewButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 1:
                reviewButton.setBackgroundResource(R.drawable.contribute_review_button_normal);
                reviewButton.setTextColor(Color.parseColor("#ffffff"));
                reviewButton.setText(getResources().getString(R.string.contribute_review_text));
                reviewButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 2:
                reviewButton.setBackgroundResource(R.drawable.contribute_review_button_glay);
                reviewButton.setTextColor(Color.parseColor("#ffffff"));
                reviewButton.setText("通过");
                reviewButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_pass, 0, 0, 0);
                // Only the passed and failed looks add a left icon and 20dp horizontal padding.
                reviewButton.setPadding(DensityUtil.dip2px(context, 20), 0, DensityUtil.dip2px(context, 20), 0);
                break;
            case 3:
                reviewButton.setBackgroundResource(R.drawable.contribute_review_button_glay);
                reviewButton.setTextColor(Color.parseColor("#ffffff"));
                reviewButton.setText("不通过");
                reviewButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_no_pass, 0, 0, 0);
                reviewButton.setPadding(DensityUtil.dip2px(context, 20), 0, DensityUtil.dip2px(context, 20), 0);
                break;
        }

    }

    /**
     * Sets the fixed tip text, then appends a second string that is clickable along its whole
     * length, drawn underlined in green, and opens an in-app link through UiUtil.
     */
    private void showBottomTips(TextView view) {
        if (view == null)
            return;
        view.setText(getResources().getString(R.string.contribute_review_bottom_tips_1));
        final String str = getResources().getString(R.string.contribute_review_bottom_tips_1_ends);
        SpannableString spannableString = new SpannableString(str);
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#80c26a"));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                UiUtil.openUrl(context, "selbezo://2/98587");
            }
        };

        spannableString.setSpan(clickableSpan, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setHighlightColor(Color.TRANSPARENT);// 去除点击后的背景色
        view.append(spannableString);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Needs a non-empty reason and a network connection. It sends the report with the uploaded
     * image URL, or an empty string if there is none. A successful report counts as a failing
     * verdict: verify 0 is saved, the failed count is raised, the id is registered and the result
     * extra "verify" is false.
     */
    private void reportSkin(String reportInfo, int reportReasonCode) {
        if (StringUtil.isEmpty(reportInfo)) {
            ToastUtil.show(this, "请输入举报理由");
        } else {
            if (!NetToolUtil.isNetworkAvailable(this)) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.connect_net));
                return;
            }

            // coverImage is set by uploadCoverAndReport just before it calls this method.
            String imgUrl = "";
            if (coverImage != null)
                imgUrl = coverImage.getBigImageUrl();
            ApiClient.contributeApi().reportResource(detailId, imgUrl, reportInfo, reportReasonCode, new ApiCallback2<JSONObject>() {

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    // Callbacks that arrive after the activity starts finishing are dropped, and
                    // isCanceled reports the same condition to the API client.
                    if (isFinishing())
                        return;
                    ToastUtil.show(getApplicationContext(), errorMessage);
                }

                @Override
                public void onApiSuccess(JSONObject data) {
                    if (isFinishing())
                        return;
                    ToastUtil.show(getApplicationContext(), "举报成功，盒子君稍后核实！");

                    // 数据库不通过
                    ReviewDao db = new ReviewDao(SkinDetailActivity.this);
                    TBReview review = db.toReview(detail);
                    review.verify = 0;
                    db.save(review);
                    updateReviewState(3, true);

                    ReviewStateManager.getInstance().addReviewId(detail.getId());

                    Intent intent = new Intent();
                    intent.putExtra("verify", false);
                    setResult(RESULT_OK, intent);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }
            });
        }
    }

    /**
     * First item returned by the image upload, whose big image URL goes with the report.
     */
    private ContributeImageItem coverImage;

    /**
     * Uploads the picked image with the application's request params, access token and logged-in
     * user id. Only when the result holds at least one item is the first kept and the report sent;
     * an empty result ends silently.
     */
    private void uploadCoverAndReport(final String urlPfx, final String filePath, final String reportInfo,
            final int reportReasonCode) {
        if (this.context == null)
            return;
        Map<String, String> changeGroup = ((MyApplication) this.context.getApplicationContext())
                .getRequestParams();
        String access_token = ((MyApplication) this.context.getApplicationContext()).getAccessToken();
        long resourceId = ((MyApplication) this.context.getApplicationContext()).getLoginUserId();

        ApiClient.contributeApi().uploadImages(urlPfx, changeGroup, access_token, resourceId, "", "",
                filePath,
                null,
                "/pub/app/uploadImages", new ApiCallback2<ContributeUploadImagesResult>() {

                    @Override
                    public void onApiFailure(int errorCode, String errorMessage) {
                        if (isFinishing())
                            return;
                        ToastUtil.show(context, errorMessage);
                    }

                    @Override
                    public void onApiSuccess(ContributeUploadImagesResult data) {
                        if (isFinishing())
                            return;
                        if (data != null && data.getDataItems().size() > 0) {
                            coverImage = data.getDataItems().get(0);
                            reportSkin(reportInfo, reportReasonCode);
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }
                });
    }

    /**
     * The temp file is named after detailId with .zip or .png, chosen by isZipSkin. detailId can
     * come from a deep-link query, so the path check stops before any download if the name would
     * resolve outside skin_temp, e.g. an id containing "../".
     */
    private void downloadSkin(final boolean open3DView) {
        File skinDir = new File(Environment.getExternalStorageDirectory(), "mctools/skin_temp");
        if (!skinDir.exists()) {
            skinDir.mkdirs();
        }

        final File file = detail.isZipSkin() ? new File(skinDir, detailId + ".zip") : new File(skinDir, detailId
                + ".png");
        if (!isInsideDir(skinDir, file)) {
            return;
        }

        // Runs on the engine executor. An existing file is reused without downloading again.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!file.exists()) {
                    String contributeFileUrl;
                    if (detail.isZipSkin()) {
                        contributeFileUrl = detail.getSkinZipUrl();
                    } else {
                        contributeFileUrl = detail.getAddress();
                    }
                    DownloadResultType code = NetToolUtil
                            .download(contributeFileUrl, file.getAbsolutePath(), null, null, context);
                    // Each alternative host is tried only while the previous attempt failed with a
                    // retryable result type. If the URL lacks the replaced host text, the same URL
                    // is requested again.
                    if (!code.equals(DownloadResultType.sucess) && code.getReTry()) {
                        String fallbackUrl = contributeFileUrl.replace("pkg.example", "img.example");
                        code = NetToolUtil.download(fallbackUrl, file.getAbsolutePath(), null, null, context);
                    }
                    if (!code.equals(DownloadResultType.sucess) && code.getReTry()) {
                        String fallbackUrl = contributeFileUrl.replace("pkg.example", "selbezo-data.example");
                        code = NetToolUtil.download(fallbackUrl, file.getAbsolutePath(), null, null, context);
                    }
                    // The final failure is reported with the result type's name on the UI thread.
                    if (!code.equals(DownloadResultType.sucess)) {
                        final String message = code.getName();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(context, message);
                            }
                        });
                    }
                }

                // A tap on the cover passes true, which opens the full preview from this
                // background thread. Otherwise the file is loaded into skinCover on the UI thread.
                if (open3DView) {
                    try {
                        SkinImageLoader.getInstance().openPreview(SkinDetailActivity.this, file.getAbsolutePath(),
                                null, R.drawable.cross, detail.getEncryptType());
                        Log.d("SKIN", "SkinDetailActivity load3dPreview skin path:" + file.getAbsolutePath());
                    } catch (Exception e) {
                        // The exception message is appended to the statistics event name, so each
                        // distinct message is recorded as its own event.
                        StatisticsUtil.onEvent(context, "skin_preview_exception/" + e.getMessage(), null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(context, "加载皮肤预览插件失败.");
                            }
                        });
                        e.printStackTrace();
                    }

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                skinCover.loadSkin(file.getAbsolutePath(), detail.getEncryptType());
                            } catch (Exception e) {
                                ToastUtil.show(context, "加载皮肤预览插件失败.");
                            }
                        }
                    });
                }
            }

        });

    }

    /**
     * Compares canonical paths, with the separator appended so a sibling such as
     * "/x/skin_temp2/a.png" does not match the base "/x/skin_temp/". An IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends 1 for pass and 0 for fail, and only after a local download. On success it saves the
     * verdict, shows it with the count raised, registers the id and returns RESULT_OK with
     * "verify" set to the verdict; on failure it only shows a toast.
     */
    private void verifySkin(final boolean submit) {
        if (!downloaded) {
            ToastUtil.show(context, "请先下载资源！");
            return;
            
        }
        ApiClient.contributeApi().verifyResource(detailId, submit ? 1 : 0, new ApiCallback2<JSONObject>() {

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isFinishing())
                    return;
                ToastUtil.show(context, errorMessage);
            }

            @Override
            public void onApiSuccess(JSONObject data) {
                if (isFinishing())
                    return;

                ReviewDao db = new ReviewDao(SkinDetailActivity.this);
                TBReview review = db.toReview(detail);
                review.verify = submit ? 1 : 0;
                db.save(review);
                ToastUtil.show(context, "审核成功！");

                updateReviewState(submit ? 2 : 3, true);
                ReviewStateManager.getInstance().addReviewId(detail.getId());

                Intent intent = new Intent();
                intent.putExtra("verify", submit);
                setResult(RESULT_OK, intent);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    /**
     * Without a network connection it hides the action bar and shows the no-connection layout, and
     * no fetch is made from here.
     */
    private void checkNetworkAndLoad() {
        if (!NetToolUtil.isNetworkAvailable(context)) {
            ToastUtil.show(getApplicationContext(), R.string.connect_net);
            actionLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            TextView connDesc = (TextView) findViewById(R.id.connnet_desc);
            connDesc.setText(context.getResources().getString(R.string.no_wifi));
        } else {
            showLoading();
            fetchDetail();
        }
    }

    /**
     * A successful response with resources replaces detail and refreshes the page; a failure shows
     * the cover tip. The loading spinner is hidden on both paths.
     */
    private void fetchDetail() {
        ApiClient.contributeApi().getReviewDetails(detailId, new ApiCallback2<ContributeReviewDetailsResult>() {

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isFinishing())
                    return;
                ToastUtil.show(context, errorMessage);
                findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
                hideLoading();
            }

            @Override
            public void onApiSuccess(ContributeReviewDetailsResult data) {
                if (isFinishing())
                    return;
                if (data != null && data.resources != null) {
                    detail = data.resources;
                    refreshDetail();
                }
                hideLoading();
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    private void showLoginTips() {
        UiUtil.showLoginDialog(this, getResources().getString(R.string.comment_need_login_tips), "资源助审");
    }
    
    /**
     * Runs off the UI thread. It looks up the online record by the "ids" query pair, retrying once
     * if the response is null. Each non-null item gets its type name, serialized versions and
     * status 1 and is saved to McResourcesDao. The local review row is deleted only when at least
     * one item came back.
     */
    private void saveResourceLocally(){
        McResourcesDao mcResourcesDao = new McResourcesDao(context);
        ReviewDao dao = new ReviewDao(context);
        Object[] array={"ids",String.valueOf(detail.getId())};
        LocalRes2onlineRespone onlineResponse =ApiClient.resourceApi().getOnlineResources(1, null, array);

        if (onlineResponse == null){
            onlineResponse =ApiClient.resourceApi().getOnlineResources(1, null, array);
        }

        if (onlineResponse != null && onlineResponse.getDataItems() != null && onlineResponse.getDataItems().size() > 0) {
            List<ResourceDetailEntity> dataItems = onlineResponse.getDataItems();
            if (dataItems != null && dataItems.size() > 0) {
                for (ResourceDetailEntity resourceDetailEntity : dataItems) {
                    if (resourceDetailEntity != null) {
                        if(resourceDetailEntity.getMcType() !=null){
                            resourceDetailEntity.setTypeName(resourceDetailEntity.getMcType().getTypeName());
                        }
                        List<McServerVersion> resVers = resourceDetailEntity.getVersions();
                        if (resVers != null) {
                            String lowVersText = AppUtil.serializeServerVersions(resVers);
                            resourceDetailEntity.setResVersion(lowVersText);
                        }
                        resourceDetailEntity.setStatus(1);
                        mcResourcesDao.save(resourceDetailEntity);
                    }
                }
            }
            // 删除助审数据
            dao.deleteById(detail.getId());
        }
    }

    /**
     * Refuses when a verdict is already shown (state 2 or 3) or recorded (verify 0 or 1). With no
     * verdict yet, it requires a local download before showing the pass/fail dialog.
     */
    private void showReviewDialog() {
        if (reviewState == 2 || reviewState == 3) {
            ToastUtil.show(context, "您已经助审过了");
            return;
        }

        // A verify of null or -1 means the user has given no verdict yet.
        if (detail!=null && (detail.verify==null || detail.verify==-1)) {
            if(!downloaded){
                ToastUtil.show(context, "请先下载试玩后审核");
                return;
            }
        } else if (detail!=null && (detail.verify == 0 || detail.verify == 1)) {
            ToastUtil.show(context, "您已经助审过了");
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_contribute_skin_review, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).show();
        dialog.setCanceledOnTouchOutside(true);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pass_bt:
                        verifySkin(true);
                        break;
                    case R.id.no_pass_bt:
                        verifySkin(false);
                        break;
                }
                // The dialog closes after either button, even if verifySkin refuses for lack of a
                // download.
                dialog.dismiss();
            }
        };

        dialogView.findViewById(R.id.pass_bt).setOnClickListener(clickListener);
        dialogView.findViewById(R.id.no_pass_bt).setOnClickListener(clickListener);
    }

    /**
     * Stays -1 until the first updateReviewState call; showReviewDialog treats only 2 and 3 as
     * already reviewed.
     */
    private int reviewState = -1;
    /**
     * Shared by the action button, the my-resources icon, the review button and the report entry
     * registered through showReportButton.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action:
                    // Dispatch depends on the tag set in updateDownloadButton or below. Both the
                    // download and redownload branches start a ResourceDownloadTask into
                    // mctools/skin, passing the uploader's id or -1 when there is no user.
                    String txt = actionButton.getTag().toString();
                    if (txt.equals(getResources().getString(R.string.download_txt))) {
                        new ResourceDownloadTask(detail, detail.user != null ? detail.user.getUserId() : -1,
                                "mctools/skin", detail.getAddress(), SkinDetailActivity.this).execute();
                    } else if (txt.equals("重新下载")) {
                        new ResourceDownloadTask(detail, detail.user != null ? detail.user.getUserId() : -1,
                                "mctools/skin", detail.getAddress(), SkinDetailActivity.this).execute();
                    } else if (txt.equals(getResources().getString(R.string.open_game))) {
                        GameUtils.startGame(SkinDetailActivity.this, Constant.startMcWithPlug);
                    } else if (txt.equals(getResources().getString(R.string.skin_set_current))) {
                        // applySkin's status decides the outcome: a missing file reverts the
                        // button to download, applied switches it to open game, and a failed
                        // checksum shows a damage toast with the button unchanged.
                        Integer skinStatus = skinManager.applySkin(detail.getId(), detail.getEncryptType(), detail);
                        if (skinStatus == SkinManager.STATUS_MISSING) {
                            ToastUtil.show(context.getApplicationContext(), context.getResources().getString(
                                    R.string.skin_tips_not_exist));
                            actionButton.setText(getResources().getString(R.string.btn_download));
                            actionButton.setTag(getResources().getString(R.string.btn_download));
                        } else if (skinStatus == SkinManager.STATUS_APPLIED) {
                            actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
                            actionButton.setText(getResources().getString(R.string.open_game));
                            actionButton.setTag(getResources().getString(R.string.open_game));
                        } else if (skinStatus == SkinManager.STATUS_CHECKSUM_FAILED) {
                            ToastUtil.show(context.getApplicationContext(),
                                    context.getResources().getString(R.string.resource_damage));
                        }
                    }
                    break;

                case R.id.action_go:
                    StatisticsUtil.onEvent(context, "resources_detail_myresources", null);// 资源详情点击我的资源按钮
                    Intent intent = new Intent(context, MyResourceActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    break;
                case R.id.action_review:
                    // With status 8 the user is only told the review is over; otherwise the user
                    // must be logged in to reach the review dialog.
                    if (detail != null && detail.verifyStatus == 8) {// 已参与的审核
                        ToastUtil.show(context, getResources().getString(R.string.contribute_review_over_tips));
                    } else {// 新审核
                        MyApplication mApplication = (MyApplication) getApplication();
                        if (mApplication.isLogin()) {
                            showReviewDialog();
                        } else {
                            showLoginTips();
                        }
                    }
                    break;
                case R.id.report_layout:
                    showReportDialog();
                    break;
            }
        }
    };

    /**
     * The checks run in order: network, local download, login, then the server's checkCanReport.
     * Only when all pass is the report dialog shown; it is created once and reused.
     */
    private void showReportDialog() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            if (downloaded) {
                MyApplication mApplication = (MyApplication) this.context.getApplicationContext();
                if (mApplication.isLogin()) {
                    ApiClient.contributeApi().checkCanReport(detailId, new ApiCallback2<JSONObject>() {

                        @Override
                        public void onApiFailure(int errorCode, String errorMessage) {
                            if (isFinishing())
                                return;
                            ToastUtil.show(context, errorMessage);
                        }

                        @Override
                        public void onApiSuccess(JSONObject data) {
                            if (isFinishing())
                                return;
                            if (reportDialog == null) {
                                reportDialog = new ReportResourceDialog(SkinDetailActivity.this, context, reportListener);
                            }
                            reportDialog.show();
                        }

                        @Override
                        public boolean isCanceled() {
                            return isFinishing();
                        }
                    });
                } else {
                    showLoginTips();
                }
            } else {
                ToastUtil.show(context, context.getResources().getString(R.string.public_has_not_download_res_report));
            }
        } else {
            ToastUtil.show(context, context.getResources().getString(R.string.comment_check_network));
        }

    }

    private ReportResourceDialog reportDialog;
    /**
     * On submit, uploads the picked image first, because reportSkin sends the uploaded image URL.
     */
    ReportResourceDialog.ReportSubmitListener reportListener = new ReportResourceDialog.ReportSubmitListener() {

        @Override
        public void onSubmit(String path, String content, int reasonCode) {
            ToastUtil.show(context, "正在举报...");
            uploadCoverAndReport("http://selbezo.res.example", path, content, reasonCode);
        }
    };

    /**
     * Images chosen in the picker arrive as the "filelist" bundle extra and are passed on only
     * while the report dialog is showing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        if (reportDialog != null && reportDialog.isShowing()) {
            Bundle extras = data.getBundleExtra("filelist");
            reportDialog.setPickedImage(extras);
        }
    }

    /**
     * Binds views, loads the local review ids, then resolves detailId from the intent extra, then
     * the URI's "resourceId" query, then saved state. SkinManager must exist before onResume calls
     * updateDownloadButton, and the network load runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_review_detail_skin);
        context = this;

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        skinCover = (SkinCtrlView) findViewById(R.id.skin_cover);
        skinCover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (detail == null)
                    return;
                downloadSkin(true);
            }
        });

        imageContainer = (LinearLayout) findViewById(R.id.img_container);
        pagerLayout = (HorizontalScrollView) findViewById(R.id.pager_layout);
        detailInfo = (TextView) findViewById(R.id.detail_info);
        actionButton = (Button) findViewById(R.id.action);
        sizeView = (TextView) findViewById(R.id.size);
        authorName = (TextView) findViewById(R.id.author_name);
        authorInfo = (TextView) findViewById(R.id.author_info);
        actionLayout = findViewById(R.id.action_layout);

        actionGo = ((ImageView) findViewById(R.id.action_go));
        reviewButton = (Button) findViewById(R.id.action_review);
        bottomTips = (TextView) findViewById(R.id.bottom_tv);
        passCountView = (TextView) findViewById(R.id.pass);
        noPassCountView = (TextView) findViewById(R.id.no_pass);

        actionGo.setOnClickListener(buttonClickListener);
        reviewButton.setOnClickListener(buttonClickListener);

        connectLayout = (LinearLayout) findViewById(R.id.connect);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        actionButton.setOnClickListener(buttonClickListener);

        setTitleText(getResources().getString(R.string.res_review));
        List<TBReview> list = new ReviewDao(context).listAll();
        reviewTitles.clear();
        if (list != null)
            for (TBReview view : list) {
                reviewTitles.put(view.getId(), view.getTitle());
            }

        isDownload = getIntent().getBooleanExtra("isDownload", false);
        detailId = getIntent().getStringExtra("detailId");

        if (StringUtil.isEmpty(detailId)) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                detailId = uri.getQueryParameter("resourceId");
            }
        }

        // Saved state is consulted only when neither the intent nor the URI supplied an id, and it
        // then also restores isDownload.
        if (savedInstanceState != null) {
            if (StringUtil.isEmpty(detailId)) {
                detailId = savedInstanceState.getString("detailId");
                isDownload = savedInstanceState.getBoolean("isDownload");
            }
        }

        // A missing or zero "statue" extra hides the refresh point.
        if (getIntent().getIntExtra("statue", 0) == 0) {
            hideReflashPoint();
        }

        skinManager = new SkinManager(this);
        skinManager.init();
        showReportButton(buttonClickListener);
        setRightIconBackground(R.drawable.share_icon);
        showRightIcon(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SkinDetailActivity.this.getShareEntity() != null) {
                    Intent i = new Intent(SkinDetailActivity.this, SharePlaformActivity.class);
                    i.putExtra("ShareEntity", SkinDetailActivity.this.getShareEntity());
                    startActivity(i);
                }
            }
        });

        showBottomTips(bottomTips);
        checkNetworkAndLoad();
    }

    /**
     * Unregisters the receiver if onPause has not already done so, and releases the preview's
     * resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (skinCover != null) {
            skinCover.release();
        }
    }

    /**
     * The receiver is removed while paused, so progress broadcasts sent in the background are
     * missed. onResume recovers by reading ResourceCache in updateDownloadButton.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (skinCover != null) {
            skinCover.pause();
        }
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (skinCover != null) {
            skinCover.resume();
        }

        // Registers for "PROGRESS_DOWNLOAD_SKIN" broadcasts, which the receiver forwards as
        // messages to the handler.
        if (downloadReceiver == null) {
            downloadReceiver = new ResourceDownloadBrocast(handler);
            context.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_SKIN"));
        }
        // Reloads preferences before updating the button so that a skin applied elsewhere changes
        // the applied-skin branch.
        skinManager.loadPreferences();
        updateDownloadButton();
    }

    /**
     * The id and download flag are stored only when an id is known, matching the fallback read in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (!StringUtil.isEmpty(detailId)) {
            outState.putString("detailId", detailId);
            outState.putBoolean("isDownload", isDownload);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the round loading animation with a linear interpolator so it spins at a constant
     * speed. It does nothing if the layout lacks the loading view.
     */
    @Override
    public void showLoading() {
        View actionLoading = findViewById(R.id.loading);
        ImageView loadingImg = (ImageView) findViewById(R.id.img);

        if (actionLoading != null) {
            actionLoading.setVisibility(View.VISIBLE);
            Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            loadingImg.startAnimation(operatingAnim);
        }

    }

    /**
     * Hides the loading view and stops its animation, doing nothing if the view is absent.
     */
    @Override
    public void hideLoading() {
        View actionLoading = findViewById(R.id.loading);
        ImageView loadingImg = (ImageView) findViewById(R.id.img);

        if (actionLoading != null) {
            actionLoading.setVisibility(View.GONE);
            loadingImg.clearAnimation();
        }

    }

}

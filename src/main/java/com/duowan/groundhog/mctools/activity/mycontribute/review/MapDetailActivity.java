/*
 * Shows one contributed map that is waiting for community review, and lets a logged-in user
 * download it, open the game, pass or fail it, or report it. The id comes from the launching
 * intent. The details are fetched once, kept in reviewDetails, and bound into the title, images,
 * author and share views. A broadcast receiver, registered only between onResume and onPause,
 * sends download progress through downloadHandler into updateDownloadButton. That method sets the
 * action button's tag and decides isDownloaded and the review button state, which later gate the
 * review and report flows. A successful vote or report is saved through ReviewDao and returned to
 * the caller as an activity result.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.duowan.groundhog.mctools.activity.comment.RoundedCornerTransform;
import com.duowan.groundhog.mctools.activity.dialog.ReportResourceDialog;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.skin.ResourceDetailBigImageActivity;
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
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeReviewDetailsEntity;
import com.selbezo.model.entity.ContributeReviewDetailsResult;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MapDetailActivity extends BaseActionBarActivity {

    private Context context;
    /**
     * Id passed to every contribute API call. It is read from the "detailId" extra, or else from
     * the "resourceId" query parameter of the intent URI.
     */
    private String detailId;
    private TextView authorName;
    private TextView authorInfo;
    private TextView bottomText;
    private TextView passCount;
    private TextView noPassCount;
    private LinearLayout imageContainer;
    private HorizontalScrollView pagerLayout;
    private Button reviewButton;
    /**
     * Set only by updateDownloadButton. It is true only when a matching installed world exists and
     * is not older than the server's create time; submitReview and showReportDialog both require
     * it.
     */
    public boolean isDownloaded = false;
    /**
     * One listener serves the action button, the review button, the go icon and the report layout,
     * dispatching on the clicked view's id.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.report_layout:
                showReportDialog();
                break;

            case R.id.action_review:
                // verifyStatus 8 means the review period has ended (see bindDetails), so no vote
                // dialog is offered.
                if (reviewDetails != null && reviewDetails.verifyStatus == 8) {
                    ToastUtil.showToast(context, getResources().getString(R.string.contribute_review_over_tips));
                    return;
                }
                if (((MyApplication) getApplication()).isLogin()) {
                    showReviewDialog();
                } else {
                    showLoginTips();
                }
                break;
            case R.id.action:
                if (reviewDetails != null) {
                    // The tag is written by updateDownloadButton: 0 means download, 1 means start
                    // the game, and 2 means delete any installed copy and download again. The
                    // in-progress and outdated-install states both use 2.
                    int type = Integer.valueOf(v.getTag().toString());
                    if (type == 0) {
                        if (NetToolUtil.isNetworkAvailable(context)) {
                            // Seeding a progress entry of 0 makes containsKey true, so the next
                            // updateDownloadButton call shows the percentage text instead of
                            // scanning installed worlds.
                            ResourceCache.downloadProgress.put(reviewDetails.getId(), 0);
                            // The uploader id is sent as -1 when the details carry no user.
                            new ResourceDownloadTask(reviewDetails, reviewDetails.user != null ? reviewDetails.user.getUserId() : -1, "mctools/map", reviewDetails.getAddress(), MapDetailActivity.this).execute();
                        } else {
                            ToastUtil.showToast(getApplicationContext(), R.string.no_wifi);
                        }
                    } else if (type == 1) {
                        GameUtils.startGame(MapDetailActivity.this, Constant.startMcWithPlug);
                    } else if (type == 2) {
                        // Listing world folders and deleting one is file work, so it runs on the
                        // engine's executor rather than the UI thread.
                        Engine.getInstance().getExecutor().execute(new Runnable() {

                            @Override
                            public void run() {
                                // Only the first world whose id matches the resource is removed,
                                // together with its local review record, before the fresh download
                                // starts.
                                List<WorldItem> validWorlds = GameWorldManager.listWorldsByFolderTime(context);
                                for (WorldItem world : validWorlds) {
                                    if (world.getId() == reviewDetails.getId()) {
                                        FileUtil.deleteFile(world.getFolder());
                                        new ReviewDao(context).deleteById(reviewDetails.getId());
                                        break;
                                    }
                                }
                                if (NetToolUtil.isNetworkAvailable(context)) {
                                    ResourceCache.downloadProgress.put(reviewDetails.getId(), 0);
                                    new ResourceDownloadTask(reviewDetails, reviewDetails.user != null ? reviewDetails.user.getUserId() : -1, "mctools/map", reviewDetails.getAddress(), MapDetailActivity.this).execute();
                                } else {
                                    ToastUtil.showToast(getApplicationContext(), R.string.no_wifi);
                                }
                            }
                        });
                    }
                }
                break;

            case R.id.action_go:
                // Opens the user's resource list with type 0.
                Intent intent = new Intent(context, MyResourceActivity.class);
                intent.putExtra("type", 0);
                MapDetailActivity.this.startActivity(intent);
                break;

            default:
                break;
            }
        }
    };
    private ImageView actionGo;
    private String downloadingText;
    private String retryText;
    private ScrollView scrollView;
    private ResourceDownloadBrocast downloadReceiver;
    private long lastModified;

    private Button actionButton;
    private ReportResourceDialog reportDialog;
    private ContributeReviewDetailsEntity reviewDetails;
    /**
     * Receives messages that ResourceDownloadBrocast builds from download broadcasts; arg1 carries
     * the result code.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int progress = msg.arg1;
            msg.obj.toString();
            // Code 10 skips the toasts. Otherwise 1 shows a success toast, any negative code shows
            // a failure toast, and 0 shows nothing. Every code still refreshes the button below.
            if (progress != 10) {
                switch (progress) {
                case 0:
                    break;
                case 1:
                    ToastUtil.showToast(getApplicationContext(), R.string.toast_download_success);
                    break;
                default:
                    if (progress < 0) {
                        ToastUtil.showToast(getApplicationContext(), R.string.toast_download_faild);
                    }
                    break;
                }
            }
            if (reviewDetails != null) {
                updateDownloadButton(progress);
            }
        }
    };
    /**
     * Besides styling the button, this value makes showReviewDialog refuse a second vote when it
     * is 2 or 3.
     */
    private int reviewState = -1;// 审核按钮状态 0、不可审核 1、可审核 2、通过 3、不通过
    ShareEntity shareEntity;
    private List<ResourcesImages> imageList;

    /**
     * Picks one of two paths: while a progress entry exists for this resource it shows a
     * percentage label. Otherwise it scans the installed worlds and decides between download,
     * enter game and redownload, then applies the review state.
     */
    private void updateDownloadButton(int progress) {
        try {
            if (reviewDetails != null && ResourceCache.downloadProgress.containsKey(reviewDetails.getId())) {
                actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                String btnText;
                // Example: with the downloading code and a cached progress of 40, downloadingText
                // is formatted with "40%". Any other code, such as a failure, uses the retry
                // template with the same percentage.
                if (progress == ResourceDownloadTask.DownloadResultType.downloading.getCode()) {
                    btnText = String.format(downloadingText, ResourceCache.downloadProgress.get(reviewDetails.getId()) + "%");
                } else {
                    btnText = String.format(retryText, ResourceCache.downloadProgress.get(reviewDetails.getId()) + "%");
                }
                actionButton.setText(btnText);
                // Tag 2 makes the next tap delete any installed copy and start the download over.
                actionButton.setTag(2);
            } else {
                if (reviewDetails != null) {
                    boolean exist = false;
                    boolean newInstall = false;
                    // Reached when no progress entry exists, such as before the first download or
                    // after the task has removed its entry.
                    List<WorldItem> validWorlds = GameWorldManager.listWorldsByFolderTime(context);
                    for (WorldItem world : validWorlds) {
                        if (world.getId() == reviewDetails.getId()) {
                            exist = true;
                            actionButton.setText(getResources().getString(R.string.contribute_review_enter_game));
                            actionButton.setTag(1);
                            actionButton.setBackgroundResource(R.drawable.bottom_btn_blue);
                            // The folder's modification time marks when the map was installed
                            // locally.
                            lastModified = world.getFolder().lastModified();
                            // The server copy counts as newer only when its create time is later
                            // than the folder time; the two are compared directly as numbers.
                            if (reviewDetails.getCreateTime() > lastModified) {// 更新操作
                                newInstall = true;
                            }
                            break;
                        }
                    }

                    if (exist == false) {
                        // The download reported success, yet no installed world carries this id.
                        if (progress == ResourceDownloadTask.DownloadResultType.sucess.getCode()) {// 下载成功，但是没找到地图相关文件
                            ToastUtil.showToast(context, "地图文件异常，请先下载其他资源");
                        }
                        actionButton.setText(context.getResources().getString(R.string.btn_download_review));
                        actionButton.setTag(0);
                        actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                        isDownloaded = false;
                        // Without an installed copy the review button is shown as not reviewable.
                        updateReviewState(0, false);
                    } else {
                        if (newInstall == false) {// 不需要安装，可以直接审核
                            // An up-to-date install hides the top tip and enables reviewing.
                            isDownloaded = true;
                            findViewById(R.id.review_top_tips).setVisibility(View.GONE);
                            updateReviewState(1, false);
                        } else {// 需要重新安装
                            // An outdated install resets the local review record to unreviewed
                            // (-1) and asks the user to download again before reviewing.
                            ReviewDao dao = new ReviewDao(MapDetailActivity.this);
                            TBReview tbView = dao.toReview(reviewDetails);
                            tbView.verify = -1;
                            dao.save(tbView);
                            isDownloaded = false;
                            actionButton.setText("重新下载");
                            actionButton.setTag(2);
                            actionButton.setBackgroundResource(R.drawable.artical_bottom_btn);
                            findViewById(R.id.review_top_tips).setVisibility(View.VISIBLE);
                            updateReviewState(0, false);
                        }
                    }
                    // An existing vote overrides the download-derived state: verify 1 shows pass
                    // and 0 shows fail, while null or -1 keeps the state chosen above.
                    if (reviewDetails.verify == null || reviewDetails.verify == -1) {// 未审核
                    } else if (reviewDetails.verify == 1) {// 通过
                        updateReviewState(2, false);
                    } else if (reviewDetails.verify == 0) {// 不通过
                        updateReviewState(3, false);
                    }
                    // Checked last so an ended review always shows the disabled look, even after a
                    // vote.
                    if (reviewDetails.verifyStatus == 8) {// 审核结束
                        updateReviewState(0, false);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the state, rewrites the pass and fail counters, then styles the review button.
     * reviewDetails is never updated after a vote, so a vote made in this session is shown by
     * adding one to the server count.
     */
    private void updateReviewState(int state, boolean isIncrement) {
        reviewState = state;
        int pass = reviewDetails != null ? reviewDetails.approvedCounts : 0;
        int noPass = reviewDetails != null ? reviewDetails.unapprovedCounts : 0;
        // Example: approvedCounts 12 with state 2 and isIncrement true shows 13 and leaves the
        // fail counter as it was. States 0 and 1 with isIncrement true change neither counter.
        if (isIncrement) {
            if (state == 2) {
                passCount.setText(GameUtils.formatNumber(pass + 1, "%1$s"));
            } else if (state == 3) {
                noPassCount.setText(GameUtils.formatNumber(noPass + 1, "%1$s"));
            }
        } else {
            // Without increment both counters show the server values; they show 0 while
            // reviewDetails is null.
            passCount.setText(GameUtils.formatNumber(pass, "%1$s"));
            noPassCount.setText(GameUtils.formatNumber(noPass, "%1$s"));
        }
        switch (state) {
        // States 0 and 1 clear the left icon but keep any padding set earlier by states 2 or 3.
        case 0:// 不可审核
            reviewButton.setBackgroundResource(R.drawable.contribute_review_button_glay);
            reviewButton.setTextColor(Color.parseColor("#ffffff"));
            reviewButton.setText(getResources().getString(R.string.contribute_review_text));
            reviewButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            break;
        case 1:// 可审核
            reviewButton.setBackgroundResource(R.drawable.contribute_review_button_normal);
            reviewButton.setTextColor(Color.parseColor("#ffffff"));
            reviewButton.setText(getResources().getString(R.string.contribute_review_text));
            reviewButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            break;
        // States 2 and 3 add a left icon and 20dp of horizontal padding, converted to pixels for
        // the screen density.
        case 2:// 通过
            reviewButton.setBackgroundResource(R.drawable.contribute_review_button_glay);
            reviewButton.setTextColor(Color.parseColor("#ffffff"));
            reviewButton.setText("通过");
            reviewButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_pass, 0, 0, 0);
            reviewButton.setPadding(DensityUtil.dip2px(context, 20), 0, DensityUtil.dip2px(context, 20), 0);
            break;
        case 3:// 不通过
            reviewButton.setBackgroundResource(R.drawable.contribute_review_button_glay);
            reviewButton.setTextColor(Color.parseColor("#ffffff"));
            reviewButton.setText("不通过");
            reviewButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_no_pass, 0, 0, 0);
            reviewButton.setPadding(DensityUtil.dip2px(context, 20), 0, DensityUtil.dip2px(context, 20), 0);
            break;
        default:
            break;
        }
    }

    /**
     * Appends a green, underlined link to the bottom tips. Tapping it opens the fixed selbezo URI.
     */
    private void appendReviewTips(TextView text) {
        // A null view is ignored.
        if (text == null) {
            return;
        }
        // setText lays down the plain lead-in; the clickable part is appended after it, so only
        // the appended words react to taps.
        text.setText(getResources().getString(R.string.contribute_review_bottom_tips_1));
        String tips = getResources().getString(R.string.contribute_review_bottom_tips_1_ends);
        SpannableString tipSpanned = new SpannableString(tips);
        tipSpanned.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UiUtil.openUrl(context, "selbezo://2/98587");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#80c26a")); // 设置文字颜色
                ds.setUnderlineText(true); // 设置下划线
            }
        }, 0, tips.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A highlight colour of 0 is transparent, so the link shows no tap highlight.
        text.setHighlightColor(0);
        text.append(tipSpanned);
        // 必须加这句
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Sends a report for detailId. A blank reason or no network stops with a toast before any
     * request is made.
     */
    private void submitReport(String desc, int reportType) {
        if (StringUtil.isBlank(desc)) {
            ToastUtil.showToast(this, "请输入举报理由");
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect_net));
            return;
        }
        // uploadedImage is filled by uploadImageAndReport just before this call; when it is null,
        // an empty image URL is sent.
        String imageUrl = uploadedImage != null ? uploadedImage.getBigImageUrl() : "";
        ApiClient.getContributeApi().reportResource(detailId, imageUrl, desc, reportType, new ApiCallback2<JSONObject>() {

            @Override
            public void onFailure(int code, String message) {
                // Each callback returns early once the activity is finishing, and isCanceled
                // reports the same state to the API client.
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showToast(getApplicationContext(), message);
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showToast(getApplicationContext(), "举报成功，盒子君稍后核实！");
                ReviewDao dao = new ReviewDao(MapDetailActivity.this);
                // A successful report is stored locally as a fail vote (verify 0) and shown by
                // incrementing the fail counter.
                TBReview tbView = dao.toReview(reviewDetails);
                tbView.verify = 0;
                dao.save(tbView);
                updateReviewState(3, true);
                ReviewStateManager.getInstance().addReviewId(reviewDetails.getId());
                Intent intent = new Intent();
                // The caller receives RESULT_OK with verify false, the same result a fail vote
                // gives.
                intent.putExtra("verify", false);
                setResult(RESULT_OK, intent);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    /**
     * Sends 1 for pass or 0 for fail. It requires isDownloaded, which is set only when an
     * up-to-date copy is installed.
     */
    private void submitReview(final boolean isPass) {
        if (isDownloaded) {
            ApiClient.getContributeApi().submitReview(detailId, isPass ? 1 : 0, new ApiCallback2<JSONObject>() {

                @Override
                public void onFailure(int code, String message) {
                    if (isFinishing()) {
                        return;
                    }
                    ToastUtil.showToast(context, message);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    if (isFinishing()) {
                        return;
                    }
                    // Persists the vote through ReviewDao, adds one to the matching counter,
                    // records the id with ReviewStateManager and returns the vote to the caller.
                    ReviewDao dao = new ReviewDao(MapDetailActivity.this);
                    TBReview tbReview = dao.toReview(reviewDetails);
                    tbReview.verify = isPass ? 1 : 0;
                    dao.save(tbReview);
                    ToastUtil.showToast(context, "审核成功！");
                    updateReviewState(isPass ? 2 : 3, true);
                    ReviewStateManager.getInstance().addReviewId(reviewDetails.getId());
                    Intent intent = new Intent();
                    intent.putExtra("verify", isPass);
                    setResult(RESULT_OK, intent);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }
            });
        } else {
            ToastUtil.showToast(context, "请先下载资源！");
        }
    }

    /**
     * Without network it hides the action bar area and shows the connect layout with the
     * no-network text. Otherwise it shows the spinner and starts the request.
     */
    private void loadData() {
        if (!NetToolUtil.isNetworkAvailable(context)) {
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
            actionLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) findViewById(R.id.connnet_desc);
            text.setText(context.getResources().getString(R.string.no_wifi));
        } else {
            showLoading();
            fetchReviewDetails();
        }
    }

    /**
     * A failure shows cover_tips. A success whose resources are null binds nothing, but either way
     * the spinner is hidden.
     */
    private void fetchReviewDetails() {
        ApiClient.getContributeApi().getReviewDetails(detailId, new ApiCallback2<ContributeReviewDetailsResult>() {
            @Override
            public void onFailure(int code, String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showToast(context, message);
                findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
                hideLoading();
            }

            @Override
            public void onSuccess(ContributeReviewDetailsResult data) {
                if (isFinishing()) {
                    return;
                }
                if (data != null && data.resources != null) {
                    reviewDetails = data.resources;
                    bindDetails();
                }
                hideLoading();
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    /**
     * Runs on the executor because it calls the resource API synchronously and writes to the
     * databases. It is called from bindDetails only when the review has ended.
     */
    private void syncResources() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                McResourcesDao resourceDao = new McResourcesDao(context);
                ReviewDao reviewDao = new ReviewDao(context);
                // Query parameters are passed as alternating key and value, here "ids" and the
                // resource id as text.
                Object[] params = {"ids", String.valueOf(reviewDetails.getId())};
                LocalRes2onlineRespone parser = ApiClient.getResourceApi().fetchResources(1, null, params);
                if (parser == null) {
                    // A null response is retried exactly once.
                    parser = ApiClient.getResourceApi().fetchResources(1, null, params);
                }
                // An empty or missing result returns without touching the local review record.
                if (parser == null || parser.getDataItems() == null || parser.getDataItems().size() <= 0) {
                    return;
                }
                List<ResourceDetailEntity> resources = parser.getDataItems();
                if (resources != null && resources.size() > 0) {
                    for (ResourceDetailEntity entity : resources) {
                        if (entity != null) {
                            if (entity.getMcType() != null) {
                                // Each non-null entity gets its type name copied from its type
                                // object, its version list serialized, and status 1 before it is
                                // saved.
                                entity.setTypeName(entity.getMcType().getTypeName());
                            }

                            List<McServerVersion> versions = entity.getVersions();
                            if (versions != null) {
                                entity.setResVersion(AppUtil.serializeServerVersions(versions));
                            }
                            entity.setStatus(1);
                            resourceDao.save(entity);
                        }
                    }
                    // The review record is deleted only after every returned entity has been
                    // saved.
                    reviewDao.deleteById(reviewDetails.getId());
                }
            }
        });
    }

    /**
     * 将从接口中获取的数据绑定到界面上显示
     */
    private void bindDetails() {
        // A local share entity that shadows the field. It reaches the field through setShareEntity
        // only if binding gets past the status checks.
        ShareEntity shareEntity = new ShareEntity();
        if (reviewDetails == null) {
            return;
        }
        // Statuses -1, 9 and 1 show the cover tip and stop before any view is filled, which also
        // leaves the share entity unset.
        if (reviewDetails.verifyStatus == -1 || reviewDetails.verifyStatus == 9 || reviewDetails.verifyStatus == 1) {
            findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
            return;
        } else if (reviewDetails.verifyStatus == 8) {// 审核已结束
            findViewById(R.id.review_tips).setVisibility(View.VISIBLE);
            // An ended review still fills all views below, but with voting disabled and the
            // resource synced into the local resource store.
            updateReviewState(0, false);
            syncResources();
        }

        TextView titleTv = (TextView) findViewById(R.id.title_map);
        TextView mapCommentTv = (TextView) findViewById(R.id.comment);
        TextView mapSizeTv = (TextView) findViewById(R.id.size);
        TextView descTv = (TextView) findViewById(R.id.detail_info);

        titleTv.setText(reviewDetails.getTitle());
        if (reviewDetails.getMcType() != null) {
            mapCommentTv.setText(reviewDetails.getMcType().getTypeName());
        } else {
            mapCommentTv.setText("");
        }
        descTv.setText("地图介绍：" + "\n" + reviewDetails.getDescription());
        bindImages();
        // getObjectSize is converted with toString, so it must be non-null here.
        mapSizeTv.setText(FileSizeUtil.formatFileSizeText(context, reviewDetails.getObjectSize().toString()));
        // Refreshes the action button now that reviewDetails is available.
        updateDownloadState();
        shareEntity.setTitle(String.format(context.getResources().getString(R.string.label_share_review_map_title), reviewDetails.getTitle()));
        // The share link is the template with its {id} placeholder replaced by the resource id.
        shareEntity.setTagUrl(Constant.CONTRIBUTE_REVIEW_SHARE_URL.replace("{id}", reviewDetails.getId() + ""));
        shareEntity.setImgUrl(reviewDetails.getCoverImage());
        shareEntity.setContent(reviewDetails.getDescription());
        setShareEntity(shareEntity);

        // With a user, the studio block, badges, avatar, signature (or a default tip), auth icon
        // and a tap-through to the user's home page are shown.
        if (reviewDetails.user != null) {
            if (reviewDetails.user.apiStudio != null) {
                findViewById(R.id.workroom_layout).setVisibility(View.VISIBLE);
                if (!StringUtil.isBlank(reviewDetails.user.apiStudio.iconUrl)) {
                    ImageLoader.displayIcon(context, reviewDetails.user.apiStudio.iconUrl, (ImageView) findViewById(R.id.workroom_head));
                }
                ((TextView) findViewById(R.id.workroom_name)).setText(reviewDetails.user.apiStudio.name);
            } else {
                findViewById(R.id.workroom_layout).setVisibility(View.GONE);
            }
            UserBadgeRenderer.setNicknameWithBadges(context, authorName, reviewDetails.user, reviewDetails.user != null && !TextUtils.isEmpty(reviewDetails.user.permItemCodeStr), false, true, true, null);
            if (!StringUtil.isBlank(reviewDetails.user.getAvatarUrl())) {
                findViewById(R.id.head).setVisibility(View.VISIBLE);
                ImageLoader.displayImage(context, reviewDetails.user.getAvatarUrl(), (ImageView) findViewById(R.id.head), null, new RoundedCornerTransform(0.0F), null, null);
            }
            authorName.setText(reviewDetails.user.getNickName());
            authorInfo.setText(StringUtil.isBlank(reviewDetails.user.getSignature()) ? getString(R.string.user_sign_default_tips) : reviewDetails.user.getSignature());
            // 是否要显示认证
            if (!StringUtil.isBlank(reviewDetails.user.authTypeImgUrl)) {
                ImageView icon = (ImageView) findViewById(R.id.icon_renzhen);
                icon.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(context, reviewDetails.user.authTypeImgUrl, icon);
            }
            findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.user_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserHomePageActivity.class);
                    intent.putExtra("userId", reviewDetails.user.getUserId());
                    startActivity(intent);
                }
            });
        } else {
            // Without a user, only the author name from the details is shown; the avatar, arrow
            // and studio block are hidden.
            authorName.setText(String.format(context.getResources().getString(R.string.author), reviewDetails.getAuthorUserName()));
            findViewById(R.id.head).setVisibility(View.GONE);
            findViewById(R.id.right_icon).setVisibility(View.GONE);
            findViewById(R.id.workroom_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Passes the downloading code, so an existing progress entry is labelled with the downloading
     * template rather than the retry one.
     */
    private void updateDownloadState() {
        updateDownloadButton(ResourceDownloadTask.DownloadResultType.downloading.getCode());
    }

    private void showLoginTips() {
        UiUtil.startLoginActivity(MapDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "资源助审");
    }

    /**
     * Refuses when a vote already exists, either from this session (state 2 or 3) or from the
     * server (verify 0 or 1). An unreviewed resource also needs isDownloaded. When reviewDetails
     * is null, none of these checks apply.
     */
    private void showReviewDialog() {
        if (reviewState == 2 || reviewState == 3) {
            ToastUtil.showToast(context, "您已经助审过了");
            return;
        }
        if ((reviewDetails != null && (reviewDetails.verify == null || reviewDetails.verify == -1))) {
            if (!isDownloaded) {
                ToastUtil.showToast(context, "请先下载试玩后审核");
                return;
            }
        } else if (reviewDetails != null && (reviewDetails.verify == 0 || reviewDetails.verify == 1)) {
            ToastUtil.showToast(context, "您已经助审过了");
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_contribute_map_review, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        dialog.setCanceledOnTouchOutside(true);
        // Both dialog buttons send their vote and then close the dialog.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.pass_bt) {
                    submitReview(true);
                } else if (id == R.id.no_pass_bt) {
                    submitReview(false);
                }
                dialog.dismiss();
            }
        };

        view.findViewById(R.id.pass_bt).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.no_pass_bt).setOnClickListener(mOnClickListener);
    }

    /**
     * Needs network, an installed copy and a login, checked in that order. The server's
     * checkReport must then succeed before the dialog opens.
     */
    private void showReportDialog() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            if (isDownloaded) {
                if (((MyApplication) context.getApplicationContext()).isLogin()) {
                    ApiClient.getContributeApi().checkReport(detailId, new ApiCallback2<JSONObject>() {

                        @Override
                        public void onFailure(int code, String message) {
                            if (isFinishing()) {
                                return;
                            }
                            ToastUtil.showToast(context, message);
                        }

                        @Override
                        public void onSuccess(JSONObject data) {
                            if (isFinishing()) {
                                return;
                            }
                            if (reportDialog == null) {
                                // The dialog is created once and reused on later reports.
                                reportDialog = new ReportResourceDialog(MapDetailActivity.this, context, reportListener);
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
                return;
            } else {
                ToastUtil.showToast(context, context.getResources().getString(R.string.public_has_not_download_res_report));
            }
        } else {
            ToastUtil.showToast(context, context.getResources().getString(R.string.comment_check_network));
        }
    }

    /**
     * The null check and reset make the calls from both onPause and onDestroy harmless.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * On submit, the picked image is uploaded first; the report itself is sent only from the
     * upload's success callback.
     */
    ReportResourceDialog.ReportSubmitListener reportListener = new ReportResourceDialog.ReportSubmitListener() {
        @Override
        public void onSubmit(String image, String desc, int reportType) {
            ToastUtil.showToast(context, "正在举报...");
            uploadImageAndReport("http://files.example", image, desc, reportType);
        }
    };

    public void setShareEntity(ShareEntity shareEntity) {
        this.shareEntity = shareEntity;
    }

    public ShareEntity getShareEntity() {
        return this.shareEntity;
    }

    /**
     * Builds the horizontal thumbnail strip from the details' image list. When the cover image is
     * not blank, it is inserted as item 0. Each thumbnail opens the full-size viewer at its own
     * index.
     */
    public void bindImages() {
        // 图片加载
        imageList = reviewDetails.resourcesImages;
        // A missing list becomes an empty one, so the strip may show only the cover or nothing.
        if (imageList == null) {
            imageList = new ArrayList<ResourcesImages>();
        }

        ResourcesImages image = new ResourcesImages();
        image.setSmallImageUrl(reviewDetails.getCoverImage());
        image.setBigImageUrl(reviewDetails.getCoverImage());
        image.setImageUrl(reviewDetails.getCoverImage());
        if (!StringUtil.isBlank(reviewDetails.getCoverImage())) {
            imageList.add(0, image);
        }
        pagerLayout.setVisibility(View.VISIBLE);
        imageContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < imageList.size(); i++) {
            View view = inflater.inflate(R.layout.map_image, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // 缩放类型为FIT_XY
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            String imageUrl = imageList.get(i).getSmallImageUrl();
            // The tag keeps the thumbnail's index; it is passed to the viewer as text under
            // "position".
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ResourceDetailBigImageActivity.class);
                    // The whole list is put into the intent as a Serializable so the viewer can
                    // page through every image.
                    intent.putExtra("imageList", (Serializable) imageList);
                    intent.putExtra("position", imageView.getTag().toString());
                    intent.putExtra("title", reviewDetails.getTitle());
                    intent.putExtra("rotate", 90);
                    startActivity(intent);
                }
            });

            try {
                // A small URL that does not start with "http" is treated as relative and gets a
                // fixed base prefixed.
                ImageLoader.displayImage(context, (imageUrl != null && imageUrl.startsWith("http")) ? imageUrl : "http://images.example" + imageUrl, imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageContainer.addView(view);
        }

    }

    /**
     * Uploads the picked image using the app's headers, token and logged-in user id. The first
     * returned item becomes uploadedImage, and then the report is sent; an empty result sends no
     * report.
     */
    private void uploadImageAndReport(String urlPre, String imagePath, final String desc, final int reportType) {
        if (context == null) {
            return;
        }
        Map<String, String> headers = ((MyApplication) context.getApplicationContext()).getHeaders();
        String token = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        ApiClient.getContributeApi().uploadImages(urlPre, headers, token, userId, "", "", imagePath, null, "/pub/app/uploadImages", new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public void onFailure(int code, String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showToast(context, message);
            }

            @Override
            public void onSuccess(ContributeUploadImagesResult data) {
                if (isFinishing()) {
                    return;
                }
                if (data != null && data.getDataItems().size() > 0) {
                    uploadedImage = data.getDataItems().get(0);
                    submitReport(desc, reportType);
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && reportDialog.isShowing()) {
            Bundle bundle = data.getBundleExtra("filelist");
            reportDialog.setPickedImage(bundle);
        }
    }

    private LinearLayout connectLayout;
    private View actionLayout;
    /**
     * Filled only from the saved instance state in onCreate.
     */
    private String savedDetailId;
    /**
     * Set by uploadImageAndReport and read by submitReport.
     */
    private ContributeImageItem uploadedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_review_detail_map);
        context = this;
        // The extra takes priority; the URI query is consulted only when the extra is blank.
        detailId = getIntent().getStringExtra("detailId");
        if (StringUtil.isBlank(detailId)) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                detailId = uri.getQueryParameter("resourceId");
            }
        }

        // Views are bound before loadData because its callbacks fill these fields.
        imageContainer = (LinearLayout) findViewById(R.id.img_container);
        pagerLayout = (HorizontalScrollView) findViewById(R.id.pager_layout);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        actionButton = (Button) findViewById(R.id.action);
        reviewButton = (Button) findViewById(R.id.action_review);
        actionLayout = findViewById(R.id.action_layout);
        connectLayout = (LinearLayout) findViewById(R.id.connect);

        authorName = (TextView) findViewById(R.id.author_name);
        authorInfo = (TextView) findViewById(R.id.author_info);
        actionGo = (ImageView) findViewById(R.id.action_go);
        bottomText = (TextView) findViewById(R.id.bottom_tv);
        passCount = (TextView) findViewById(R.id.pass);
        noPassCount = (TextView) findViewById(R.id.no_pass);
        actionGo.setOnClickListener(actionClickListener);
        scrollView.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(actionClickListener);
        reviewButton.setOnClickListener(actionClickListener);
        if (savedInstanceState != null && StringUtil.isBlank(savedDetailId)) {
            savedDetailId = savedInstanceState.getString("detailId");
        }
        // The two button templates are loaded before loadData, since updateDownloadButton formats
        // them once details arrive.
        downloadingText = context.getResources().getString(R.string.btn_downloading);
        retryText = context.getResources().getString(R.string.btn_retry);

        setTitleText(getResources().getString(R.string.res_review));
        appendReviewTips(bottomText);
        // The report button reuses the shared listener, which handles R.id.report_layout.
        showReportButton(actionClickListener);
        setRightIconBackground(R.drawable.share_icon);
        showRightIcon(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing does nothing until bindDetails has stored a share entity.
                if (getShareEntity() != null) {
                    Intent intent = new Intent(MapDetailActivity.this, SharePlaformActivity.class);
                    intent.putExtra("ShareEntity", getShareEntity());
                    MapDetailActivity.this.startActivity(intent);
                }
            }
        });
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress broadcasts are received only while the activity is resumed. onPause unregisters
        // the receiver, and the null check keeps it from being registered twice.
        if (downloadReceiver == null) {
            downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
            context.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_MAP"));
        }
    }

    @Override
    public void showLoading() {
        View layout = findViewById(R.id.loading);
        ImageView imageView = (ImageView) findViewById(R.id.img);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            anim.setInterpolator(lin);
            imageView.startAnimation(anim);
        }
    }

    @Override
    public void hideLoading() {
        // Hides the loading layout and stops the spinner's animation.
        View layout = findViewById(R.id.loading);
        ImageView imageView = (ImageView) findViewById(R.id.img);
        if (layout != null) {
            layout.setVisibility(View.GONE);
            imageView.clearAnimation();
        }
    }
}

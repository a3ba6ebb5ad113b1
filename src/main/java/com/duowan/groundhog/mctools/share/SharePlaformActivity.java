/*
 * Presents a share sheet that sends a ShareEntity (title, content, link, image) to WeChat chat or
 * timeline, QQ, Qzone or the clipboard. For request type 5 it instead shares a local screenshot,
 * which can also be posted as a comment. onCreate reads the entity or loose extras and the request
 * type, and points every button at one click listener that dispatches by view id. WeChat messages
 * are built on a background executor that makes thumbnails, while QQ results come back through
 * qqListener and onActivityResult. The live-comment path chains checkCanSubmit, uploadImages and
 * submitComment through callbacks that share postCanComment, imageItems and the loading dialog.
 */
package com.duowan.groundhog.mctools.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.community.CommentId;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.LogUtil2;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.StatisticsUtil;
import com.sina.weibo.sdk.api.share.c_2;
import com.sina.weibo.sdk.api.share.d;
import com.sina.weibo.sdk.api.share.e;
import com.sina.weibo.sdk.api.share.h;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SharePlaformActivity extends Activity implements d.a_2 {

    /**
     * Created in onCreate; onNewIntent passes each new intent to it with this activity as the
     * response target, so it must exist before any new intent arrives.
     */
    private e weiboShareApi;

    private ShareEntity shareEntity;

    private SharePlaformActivity activity;

    private Tencent tencent;

    private UMSocialService umengService;

    private TextView wxCircleButton;
    private TextView wechatButton;
    private TextView qqButton;
    private TextView qqZoneButton;
    private TextView copyLinkButton;
    private TextView directLiveButton;

    private ImageView imageView;

    private final String logTag = "ShareActivity";
    public final int reqCodeShare=110;
    public final int reqCodeOther=120;

    private LoadingDialog loadingDialog;

    /**
     * Read from the "reqType" extra, default 1; value 5 switches every share path to the local
     * file in shareFilePath and enables the live-comment flow.
     */
    private int reqType;
    private String postContent;
    private List<ContributeImageItem> imageItems;
    private String shareFilePath;
    private long postId;
    /**
     * Result of checkCanSubmit; submitComment reads its token and uploadImages its isTiePrevious
     * flag, so both must run after a successful check.
     */
    private PostCanComment postCanComment;
    private long groupId;
    /**
     * Local images to upload before commenting; in type 5 it holds the screenshot path.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Guards the single 2-second retry in clickListener, so a missing screenshot delays a click
     * once instead of looping.
     */
    private boolean shareFileWaited;

    /**
     * Ignores the message code and closes the activity; callers post code 500 with a 1 ms delay,
     * so finishing runs on the main looper after the current callback returns, even when posted
     * from the WeChat worker thread.
     */
    Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SharePlaformActivity.this.finish();
        }
    };

    /**
     * Shared by the QQ and Qzone shares and by onActivityResult; every outcome schedules finish,
     * and success and error also toast and record a statistics event.
     */
    IUiListener qqListener = new IUiListener() {
        @Override
        public void onCancel() {
            finishHandler.sendEmptyMessageDelayed(500, 1);
        }

        @Override
        public void onComplete(Object response) {
            StatisticsUtil.onEvent(activity, "share_success", (String) null);
            ToastUtil.show(activity, activity.getResources().getString(R.string.weibosdk_share_success));
            finishHandler.sendEmptyMessageDelayed(500, 1);
        }

        @Override
        public void onError(UiError e) {
            ToastUtil.show(activity, activity.getResources().getString(R.string.weibosdk_share_failed));
            StatisticsUtil.onEvent(activity, "share_faild", (String) null);
            finishHandler.sendEmptyMessageDelayed(500, 1);
        }
    };


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //分享跑酷--截屏图片可能没生成成功
            if(reqType==5){
                showLoading();
                File file=new File(shareFilePath);
                if(!file.exists() && !shareFileWaited){
                    shareFileWaited = true;
                    // Held in a final local so the delayed Runnable can pass the same view back to
                    // onClick.
                    final View clicked = view;
                    clicked.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onClick(clicked);
                        }
                    }, 2000);
                    return;
                }
                shareFileWaited = false;
            }
            switch (view.getId()) {
                case R.id.share_wechat:
                    //分享到微信
                    if(McInstallInfoUtil.isAppInstalled(activity, "com.tencent.mm")){
                        shareToWechat(SendMessageToWX.Req.WXSceneSession);
                    }else{
                        ToastUtil.show(activity, activity.getResources().getString(R.string.wechat_uninstall));
                    }
                    break;
                case R.id.share_wxcircle:
                case R.id.share_wxcircle2:
                    //分享到朋友圈
                    shareToWechat(SendMessageToWX.Req.WXSceneTimeline);
                    break;
                case R.id.share_qq:
                    //QQ分享
                    if (tencent == null) {
                        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
                    }
                    Bundle params = new Bundle();
                    // Screenshot shares send just req_type and the local path; link shares pass
                    // the image as imageUrl when it starts with http, otherwise as a local path,
                    // plus title, summary and target link.
                    if(reqType==5){
                        params.putInt("req_type", reqType);
                        params.putString("imageLocalUrl", shareFilePath);
                    }else{
                        if (shareEntity.getImgUrl() != null) {
                            if (shareEntity.getImgUrl().startsWith("http")) {
                                params.putString("imageUrl", shareEntity.getImgUrl());
                            } else {
                                params.putString("imageLocalUrl", shareEntity.getImgUrl());
                            }
                        }
                        params.putString("title", shareEntity.getTitle());
                        params.putString("summary", shareEntity.getContent());
                        params.putString("targetUrl", shareEntity.getTagUrl());
                    }
                    // Returns instead of breaking, so the dismissLoading at the end is skipped;
                    // the outcome arrives through qqListener.
                    tencent.shareToQQ(activity, params, qqListener);
                    return;
                case R.id.share_qqzone:
                    //QQ空间分享
                    if (tencent == null) {
                        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
                    }

                    Bundle qzoneParams = new Bundle();
                    if(reqType==5){
                        qzoneParams.putInt("req_type", reqType);
                        qzoneParams.putString("imageLocalUrl", shareFilePath);
                    }else{
                        // Link shares to Qzone always use req_type 1 and pass the image as a list,
                        // left empty when the image URL is blank.
                        qzoneParams.putInt("req_type", 1);
                        qzoneParams.putString("title", shareEntity.getTitle());
                        qzoneParams.putString("summary", shareEntity.getContent());
                        qzoneParams.putString("targetUrl", shareEntity.getTagUrl());
                        ArrayList<String> imageUrlList = new ArrayList<>();
                        if (!StringUtil.isBlank(shareEntity.getImgUrl())) {
                            imageUrlList.add(shareEntity.getImgUrl());
                        }
                        qzoneParams.putStringArrayList("imageUrl", imageUrlList);
                    }
                    tencent.shareToQzone(activity, qzoneParams, qqListener);
                    return;
                case R.id.share_copy_link:
                    //复制链接
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                    // Copies the target link as plain text under the label mctools.
                    cm.setPrimaryClip(ClipData.newPlainText("mctools", shareEntity.getTagUrl()));
                    ToastUtil.show(activity, getResources().getString(R.string.comment_copy_success));
                    break;
                case R.id.direct_live:
                    // Starts the comment flow and returns; the loading dialog stays up until that
                    // flow's callbacks dismiss it.
                    checkCanSubmit();
                    return;

            }
            // Reached by the WeChat and copy-link cases; for clicks outside type 5 this click
            // showed no dialog, so the call only matters if one is still open.
            dismissLoading();
        }
    };

    //发送微信分享到微信--target:SendMessageToWX.Req.WXSceneSession分享到微信好友；SendMessageToWX.Req.WXSceneTimeline分享到微信朋友圈
    private void shareToWechat(final int target) {
        // Runs on the Engine executor because it may decode files, download the image and sleep;
        // the finished request goes to the application-wide WeChat API from this worker thread.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                WXMediaMessage msg = null;

                byte[] thumbData=null;
                if(reqType==5){//分享跑酷
                    // 分享图片到微信
                    WXImageObject imgObj = new WXImageObject();
                    // Screenshot shares send the image by file path; the decoded bitmap is used
                    // for the thumbnail.
                    imgObj.setImagePath(shareFilePath);
                    msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    Bitmap bmp = null;
                    //处理图片加载失败
                    File file = new File(shareFilePath);
                    if(file.exists()){
                        bmp = BitmapFactory.decodeFile(shareFilePath);
                        //多次尝试获取
                        int tryNum=0;
                        // A file that exists may still be incomplete, so decoding is retried up to
                        // 9 more times 200 ms apart, about 1.8 s at most, before the message is
                        // sent without a thumbnail.
                        while (bmp==null&&tryNum<9){
                            tryNum++;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            bmp = BitmapFactory.decodeFile(shareFilePath);
                        }
                    }
                    if (bmp != null) {
                        // The thumbnail is 150 px wide with its height kept in proportion, e.g. a
                        // 1080x1920 screenshot gives 150*1920/1080 = 266, so 150x266; the source
                        // bitmap is recycled right after.
                        Bitmap tbmp = ThumbnailUtils.extractThumbnail(bmp, 150, (int) ((150 * 1.0 * bmp.getHeight()) / bmp.getWidth()));
                        bmp.recycle();
                        if (tbmp != null) {
                            thumbData = bitmapToBytes(tbmp, false);
                            // Integer KB check: 33,791 bytes gives 32 and is kept, 33,792 gives 33
                            // and triggers recompression with the 32 limit; if that returns null,
                            // the message carries no thumbnail.
                            if (thumbData.length / 1024 > 32) {
                                //再次压缩大小
                                Bitmap compressedThumb = UiUtil.compressBitmapToSize(tbmp, 32);
                                if (compressedThumb != null) {
                                    thumbData = bitmapToBytes(compressedThumb, true);
                                } else {
                                    thumbData = null;
                                }
                            }else{
                                if (tbmp != null && !tbmp.isRecycled()) {
                                    tbmp.recycle();
                                }
                                finishHandler.sendEmptyMessageDelayed(500, 1);
                            }
                        }
                    }
                    msg.thumbData = thumbData;

                }else{//其他分享
                    WXWebpageObject webpage = new WXWebpageObject();
                    // Link shares send a webpage object carrying the target link, with the title
                    // and the content as description.
                    webpage.webpageUrl = shareEntity.getTagUrl();
                    msg = new WXMediaMessage(webpage);
                    msg.title = shareEntity.getTitle();
                    msg.description = shareEntity.getContent();

                    Bitmap bitmap = null;
                    try {
                        if (shareEntity.getImgUrl() != null) {
                            // An http image is streamed and decoded here, off the main thread; any
                            // other non-null value is read as a local file; an IOException leaves
                            // bitmap null, so no thumbnail is set.
                            if (shareEntity.getImgUrl().startsWith("http")) {
                                URL url = new URL(shareEntity.getImgUrl());
                                InputStream inputStream = url.openStream();
                                try {
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                            } else {
                                bitmap = BitmapFactory.decodeFile(shareEntity.getImgUrl());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Bitmap thumbBmp = null;
                    if (bitmap != null) {
                        // Same 150 px width and 32 KB rule as the screenshot branch; msg.thumbData
                        // stays unset when the image could not be loaded.
                        thumbBmp = ThumbnailUtils.extractThumbnail(bitmap, 150, (int) ((150 * 1.0 * bitmap.getHeight()) / bitmap.getWidth()));
                        byte[] webpageThumbData=null;
                        if (thumbBmp != null) {
                            webpageThumbData = bitmapToBytes(thumbBmp, false);
                            if (webpageThumbData.length / 1024 > 32) {
                                Bitmap compressedThumb = UiUtil.compressBitmapToSize(thumbBmp, 32);
                                if (compressedThumb != null) {
                                    webpageThumbData = bitmapToBytes(compressedThumb, true);
                                } else {
                                    webpageThumbData = null;
                                }
                            }else{
                                if (thumbBmp != null && !thumbBmp.isRecycled()) {
                                    thumbBmp.recycle();
                                }
                                finishHandler.sendEmptyMessageDelayed(500, 1);
                            }
                        }
                        msg.thumbData = webpageThumbData;
                    }
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The prefix names the message kind, followed by the millisecond clock, e.g. "img"
                // plus the current time; scene picks chat or timeline from the caller's target.
                req.transaction = (reqType == 5 ? "img" : "webpage") + System.currentTimeMillis();//transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = target;

                MyApplication.getInstance().wxApi.sendReq(req);
            }
        });
    }

    Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                default:
                    String result = (String) msg.obj;
                    String[] strs = result.split(",");
                    break;

            }
        }
    };
    /**
     * Uploads imagePaths after checkCanSubmit has stored postCanComment; on success it keeps the
     * returned items in imageItems and submits the comment when postId is positive, and the
     * loading dialog is dismissed before that in either case.
     */
    private void uploadImages() {
        if (activity == null) {
            return;
        }
        ApiClient.getApi().uploadContributeImages( postCanComment.isTiePrevious,800,4,imagePaths,resultHandler,new ApiCallback2<ContributeUploadImagesResult>() {
            @Override
            public void onSuccess(ContributeUploadImagesResult result) {
                dismissLoading();
                if (activity == null) {
                    return;
                }
                imageItems = result.getDataItems();
                if (postId > 0) {
                    submitComment();
                }

            }

            @Override
            public void onFailure(int statusCode, String msg) {
                dismissLoading();
                if (activity == null) {
                    return;
                }
                ToastUtil.show(activity, msg);
            }

            @Override
            public boolean isFinishing() {
                return SharePlaformActivity.this.isFinishing();
            }
        });
    }
    /**
     * Stops and clears loading when there is neither text nor an uploaded image; otherwise it
     * needs the network and the token from postCanComment.
     */
    private void submitComment() {
        if (StringUtil.isBlank(postContent) && (imageItems == null || imageItems.size() < 1)) {
            dismissLoading();
            return;
        }
        if (NetToolUtil.isNetworkAvailable(SharePlaformActivity.this)) {
            // Posts comment type 1 against postId, with groupId passed as a one-element array.
            ApiClient.getApi().submitComment(1, postId, postContent, postCanComment.selbezoToken, imageItems,
                new ApiCallback2<ApiResponse<CommentId>>() {

                    @Override
                    public void onSuccess(ApiResponse<CommentId> response) {
                        // Any server answer, accepted or not, shows its message and then finishes
                        // the activity.
                        dismissLoading();

                        if (response.isSuccess()) {
                            ToastUtil.show(getApplicationContext(), response.getMsg());

                            if (imageItems != null) {
                                imageItems.clear();
                            }
                        } else {
                            ToastUtil.show(getApplicationContext(), response.getMsg());
                        }

                        //关闭界面
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                        // A transport failure only toasts and leaves the activity open.
                        dismissLoading();
                        if (activity == null) {
                            return;
                        }
                        ToastUtil.show(getApplicationContext(), msg);
                    }

                    @Override
                    public boolean isFinishing() {
                        return SharePlaformActivity.this.isFinishing();
                    }

                }, new long[]{groupId});
        } else {
            dismissLoading();
            ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
        }
    }
    /**
     * Shows loading, asks the server whether postId accepts comments, then goes to uploadImages
     * when there are local images or straight to submitComment; a refusal or failure dismisses
     * loading and shows the server message.
     */
    public void checkCanSubmit() {
        showLoading();
        ApiClient.getApi().checkCanSubmit(postId, 0L, new ApiCallback2<ApiResponse<PostCanComment>>() {
            @Override
            public void onSuccess(ApiResponse<PostCanComment> response) {
                if (!response.isSuccess() || response.getResult() == null) {
                    dismissLoading();
                    ToastUtil.show(getApplicationContext(), response.getMsg());
                    return;
                }

                //保存返回的token
                postCanComment = response.getResult();
                // Only code 1 allows the comment; any other code shows canSubmitMsg.
                if (response.getResult().canSubmitCode == 1) {//可以回复才提交
                    //回复评论，统一先上传图片
                    if (imagePaths.size() > 0) {
                        uploadImages();
                    } else {
                        submitComment();
                    }
                } else {
                    dismissLoading();
                    ToastUtil.show(getApplicationContext(), response.getResult().canSubmitMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                dismissLoading();
                if (activity == null) {
                    return;
                }
                ToastUtil.show(getApplicationContext(), msg);
            }

            @Override
            public boolean isFinishing() {
                return SharePlaformActivity.this.isFinishing();
            }

        });
    }


    /**
     * Encodes as JPEG at quality 100; recycling happens after compress has filled the buffer, so
     * the returned bytes stay valid. Callers pass true only for the recompressed bitmap they no
     * longer need.
     */
    public byte[] bitmapToBytes(Bitmap bit, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (recycle) {
            bit.recycle();
        }
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Creates the dialog on first use and reuses it afterwards; exceptions while showing are
     * logged and ignored, so a dialog error does not stop a share.
     */
    public void showLoading() {
        try {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.showMessage("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before the first showLoading; exceptions are logged and ignored.
     */
    public void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 10103 and 10104 are forwarded to the Tencent SDK together with qqListener,
        // so those results reach the same callbacks as direct shares.
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode,resultCode,data,qqListener);
        }
        //sso 授权回调
        UMSsoHandler ssoHandler = umengService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.share_platform_dialog);
        this.activity = this;
        // Prefers a serialized ShareEntity; otherwise it builds one from the title, content, url
        // and icon_url extras, and with no extras at all it shows a toast and continues with an
        // entity whose fields are never set here.
        shareEntity = (ShareEntity) getIntent().getSerializableExtra("ShareEntity");
        if (shareEntity == null) {
            shareEntity = new ShareEntity();
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String title = bundle.getString("title");
                String content = bundle.getString("content");
                String url = bundle.getString("url");
                String iconUrl = bundle.getString("icon_url");
                shareEntity.setTitle(title);
                shareEntity.setContent(content);
                shareEntity.setTagUrl(url);
                shareEntity.setImgUrl(iconUrl);
                Log.e("mctools share", "title:" + title + "content:" + content + "url:" + url);
            } else {
                Toast.makeText(this, "传入参数不能为空", Toast.LENGTH_SHORT).show();
            }
        }
        qqButton = (TextView) findViewById(R.id.share_qq);
        qqZoneButton = (TextView) findViewById(R.id.share_qqzone);
        wechatButton = (TextView) findViewById(R.id.share_wechat);
        wxCircleButton = (TextView) findViewById(R.id.share_wxcircle);
        copyLinkButton = (TextView) findViewById(R.id.share_copy_link);
        directLiveButton=(TextView) findViewById(R.id.direct_live);//直播

        qqButton.setOnClickListener(clickListener);
        qqZoneButton.setOnClickListener(clickListener);
        wechatButton.setOnClickListener(clickListener);
        wxCircleButton.setOnClickListener(clickListener);
        copyLinkButton.setOnClickListener(clickListener);
        directLiveButton.setOnClickListener(clickListener);

        imageView = new ImageView(activity);
        if (shareEntity != null) {
            if (shareEntity.getImgUrl() != null) {
                if (shareEntity.getImgUrl().startsWith("http")) {
                    ImageLoader.display(activity, shareEntity.getImgUrl(), imageView);
                }
            }
        }
        umengService = UMServiceFactory.getUMSocialService("com.umeng.share");

        weiboShareApi = h.a(this, "YOUR_WEIBO_APP_KEY");
        weiboShareApi.a();

        // Type 5 setup: live post id from Constant, screenshot path and comment text from extras,
        // the timeline button swapped for share_wxcircle2 with the same listener, and copy-link
        // and Qzone hidden.
        reqType = getIntent().getIntExtra("reqType", 1);
        if(reqType==5){
            postId= Constant.GAME_LIVE_POSTID;
            shareFilePath=getIntent().getStringExtra("shareFile");
            postContent=getIntent().getStringExtra("mPostContent");
            findViewById(R.id.share_wxcircle).setVisibility(View.GONE);
            wxCircleButton = (TextView) findViewById(R.id.share_wxcircle2);
            wxCircleButton.setVisibility(View.VISIBLE);
            wxCircleButton.setOnClickListener(clickListener);
            copyLinkButton.setVisibility(View.GONE);
            qqZoneButton.setVisibility(View.GONE);
            //图片路径---
            imagePaths.add(shareFilePath);
        }

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not outlive the window when a callback left it showing.
        dismissLoading();
    }
    /**
     * 微博 onNewIntent()
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil2.info(logTag, "come into onNewIntent");
        weiboShareApi.a(intent, this);
    }

    /**
     * Code 0 toasts success and records share_success, 1 toasts cancel, and 2 toasts failure and
     * records share_faild; other codes do nothing, and unlike qqListener no branch finishes the
     * activity.
     */
    @Override
    public void a(c_2 response) {
        LogUtil2.info(logTag, "come into MapDetailResourceActivity->onResponse error:" + response.b);
        switch (response.b) {
            case 0:
                ToastUtil.show(SharePlaformActivity.this, getResources().getString(R.string.weibosdk_share_success));
                StatisticsUtil.onEvent(activity, "share_success", (String) null);
                break;
            case 1:
                ToastUtil.show(SharePlaformActivity.this, getResources().getString(R.string.weibosdk_share_canceled));
                break;
            case 2:
                ToastUtil.show(SharePlaformActivity.this, getResources().getString(R.string.weibosdk_share_failed));
                StatisticsUtil.onEvent(activity, "share_faild", (String) null);
                break;
        }
    }



}

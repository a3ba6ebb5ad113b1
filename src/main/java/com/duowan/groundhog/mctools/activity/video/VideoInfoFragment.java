/*
 * Shows a video's title, publish time, view count, description and author, and lets a logged-in
 * user like, collect and share the video and follow its author. The host calls bindVideoInfo once
 * the views exist. That call fills the text, requests fresh stats and, for a logged-in user,
 * requests per-user state, which arrives in this fragment's own onSuccess and sets the like,
 * collect and follow flags. Each flag lives in a boolean field and is mirrored onto its button by
 * a setter. Every network callback checks isAdded before touching views, so late replies after
 * detachment are dropped.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoDownloadService;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.entity.video.VideoSourceInfo;
import com.selbezo.model.entity.video.VideoStatInfo;
import com.selbezo.model.entity.video.VideoUserInfo;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import org.json.JSONObject;

/**
 * The fragment is also the callback for the per-user video-state request; the isCancelled,
 * onSuccess and onFailure methods at the bottom belong to that request.
 */
public class VideoInfoFragment extends BaseLoadingFragment implements
        ApiCallback2<VideoApiResultWrapper<VideoUserInfo>> {
    TextView titleView;
    TextView publishTimeView;
    TextView viewersView;
    TextView descriptionView;
    TextView expandToggleView;
    Button likeButton;
    Button collectButton;
    ImageView avatarView;
    TextView nickView;
    ImageView genderView;
    TextView attendButton;
    View userInfoContainer;
    TextView authorNameView;
    ImageView authTypeView;
    View liveShowButton;

    /**
     * Set at most once by bindVideoInfo; later calls return early while it is non-null.
     */
    VideoSimpleInfo videoInfo;
    /**
     * Supplies the definitions and URLs for startDownload, which does nothing until this is set.
     */
    VideoSourceInfo sourceInfo;
    UserInfo userInfo;
    /**
     * Set in onAttach only when the host Activity implements the interface, and cleared in
     * onDetach.
     */
    CommentCountListener commentCountListener;

    /**
     * Local mirrors of server state; the setters below keep the buttons in step with them.
     */
    boolean collected = false;
    boolean liked = false;
    boolean attended = false;


    /**
     * When true, adding a favorite also logs a news_collection_click event.
     */
    boolean collectionTracked = false;

    /**
     * Treats arg1 200 as a successful like and raises the displayed count by one; any other code
     * shows obj as a toast and clears the like.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 != 200) {
                ToastUtil.showToast(getActivity(), "" + msg.obj);
                setLiked(false);
            } else {
                setLiked(true);
                // Parses the button text as an integer, so the text must be a plain number: 12
                // becomes 13.
                likeButton.setText(String.valueOf(Integer.valueOf(likeButton.getText().toString()) + 1));
            }
        }
    };
    /**
     * Must run after onCreateView because it writes straight to the views. A null info only hides
     * the live-show button and leaves videoInfo null, so a later call can still bind.
     */
    public void bindVideoInfo(VideoSimpleInfo info) {
        if (this.videoInfo != null){
            return;
        }
        this.videoInfo = info;
        if (this.videoInfo == null) {
            liveShowButton.setVisibility(View.GONE);
            return;
        }
        // The live-show entry appears only when the video has a studio URL.
        if (TextUtils.isEmpty(this.videoInfo.userStudioUrl)) {
            liveShowButton.setVisibility(View.GONE);
        } else {
            liveShowButton.setVisibility(View.VISIBLE);
        }
        titleView.setText(info.title);
        publishTimeView.setText(DateUtil.formatWithFormat(info.publishTime, DateUtil.chineseDate));
        // Concatenating with an empty string turns a null introduction into the text "null"
        // instead of throwing.
        descriptionView.setText("" + info.introduction);
        viewersView.setText(String.valueOf(info.statPv.totalCount));
        // The stats reply overwrites the view count set just above and fills the like count.
        ApiClient.getVideoApi().getVideoStat(videoInfo.id, new ApiCallback2<VideoApiResultWrapper<VideoStatInfo>>() {

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(VideoApiResultWrapper<VideoStatInfo> res) {
                if (isAdded()) {
                    likeButton.setText(String.valueOf(res.items.lightCounts));
                    viewersView.setText(String.valueOf(res.items.pvCounts));

                    if (commentCountListener != null) {
                        // The comment count is cast to int before it is passed to the host.
                        commentCountListener.onCommentCountChanged((int) res.items.commentCounts);
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (isAdded()) {
                }
            }
        });
        // Per-user state is fetched only when logged in, with this fragment as the callback;
        // otherwise all three flags are reset to false.
        if (isLoggedIn()) {
            ApiClient.getVideoApi().getVideoUserInfo(this.videoInfo.id, videoInfo.contributeUserId, this);
        }  else {
            setLiked(false);
            setCollected(false);
            setAttended(false);
        }
    }

    public void setSourceInfo(VideoSourceInfo info) {
        this.sourceInfo = info;
    }

    /**
     * Only the activated state changes here; the like count text is left alone.
     */
    void setLiked(boolean liked) {
        this.liked = liked;
        likeButton.setActivated(this.liked);
    }

    void setCollected(boolean collected) {
        this.collected = collected;
        collectButton.setActivated(this.collected);
        // The collect button's activated state and its label both follow the flag.
        collectButton.setText(this.collected ? R.string.has_collected : R.string.btn_collect);
    }

    void setAttended(boolean attended) {
        this.attended = attended;

        attendButton.setText(this.attended ? R.string.btn_attended : R.string.btn_attend);
    }

    /**
     * A non-null user shows the avatar, badged nickname and gender, and hides the plain author
     * name. A null user hides the user block and, if a video is bound, falls back to the video's
     * authorName.
     */
    public void bindUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        if (this.userInfo != null) {
            userInfoContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(userInfo.getAvatarUrl())) {
                ImageLoader.loadImage(getActivity(), userInfo.getAvatarUrl(), avatarView);
            }
            authTypeView.setVisibility(View.INVISIBLE);
            UserBadgeRenderer.setNicknameWithBadges(getActivity(), nickView, this.userInfo, this.userInfo != null && !TextUtils.isEmpty(this.userInfo.permItemCodeStr), false, false, false, null);

            // 设置性别图标
            if (userInfo.getSex() == 1) {
                genderView.setImageResource(R.drawable.ic_male);
            } else {
                genderView.setImageResource(R.drawable.ic_female);
            }

            authorNameView.setVisibility(View.INVISIBLE);
        } else {
            userInfoContainer.setVisibility(View.GONE);
            if (videoInfo != null) {
                authorNameView.setVisibility(View.VISIBLE);
                authorNameView.setText("" + videoInfo.authorName);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CommentCountListener) {
            this.commentCountListener = (CommentCountListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.commentCountListener = null;
    }

    /**
     * Binds every view, then resets all three flags to false. The buttons stay unliked,
     * uncollected and unfollowed until bindVideoInfo or the user-state reply changes them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_info, container, false);

        titleView = (TextView) view.findViewById(R.id.txt_video_title);
        publishTimeView = (TextView) view.findViewById(R.id.txt_video_publish_time);
        viewersView = (TextView) view.findViewById(R.id.txt_video_viewers);
        descriptionView = (TextView) view.findViewById(R.id.txt_video_description);
        expandToggleView = (TextView) view.findViewById(R.id.btn_toggle_expand);
        likeButton = (Button) view.findViewById(R.id.btn_like);
        collectButton = (Button) view.findViewById(R.id.btn_collect);
        avatarView = (ImageView) view.findViewById(R.id.img_avatar);
        nickView = (TextView) view.findViewById(R.id.txt_nick);
        genderView = (ImageView) view.findViewById(R.id.img_gender);
        attendButton = (TextView) view.findViewById(R.id.btn_attend);
        userInfoContainer = view.findViewById(R.id.video_user_info_container);
        authorNameView = (TextView) view.findViewById(R.id.txt_author_name);
        authTypeView = (ImageView) view.findViewById(R.id.auth_type_image);

        // The user block stays hidden and the author name invisible until bindUserInfo decides
        // which one to show.
        userInfoContainer.setVisibility(View.GONE);
        authorNameView.setVisibility(View.INVISIBLE);

        liveShowButton = view.findViewById(R.id.enter_its_live_show_btn);
        liveShowButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Rechecked at click time because videoInfo may not be bound yet.
                if (videoInfo == null || TextUtils.isEmpty(videoInfo.userStudioUrl)) {
                    return;
                }
                StatisticsUtil.onEvent(getActivity(), "video_enter_live_show", (String) null);
                UiUtil.openUrl(getActivity(), videoInfo.userStudioUrl);
                //跳进直播间
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Ignored until bindUserInfo has supplied a user.
                if (userInfo != null) {
                    Intent toUserHome = new Intent(getActivity(), UserHomePageActivity.class);
                    toUserHome.putExtra("userId", userInfo.getUserId());
                    startActivity(toUserHome);
                }
            }
        });

        setLiked(false);
        setCollected(false);
        setAttended(false);


        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any Throwable from toggleLike is rethrown unchecked, so it surfaces as a crash
                // on the click instead of being swallowed.
                try {
                    toggleLike();
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggleCollect();
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });

        view.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(),"",Toast.LENGTH_SHORT).show();
            }
        });

        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    share();
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });

        attendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAttendClick();
            }
        });

        return view;
    }

    /**
     * Asks for confirmation when not on Wi-Fi and calls startDownload directly otherwise. The
     * download event is logged right after the dialog is shown, before the user answers.
     */
    void onDownloadClick() throws Throwable {
        if (videoInfo == null) {
            return;
        }

        if (!NetToolUtil.isWifiConnected(getActivity())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("");
                dialog.setMessage("");
                dialog.setNegativeButton("", null);
                dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            startDownload();
                    }

                }).show();
        } else {
                startDownload();
        }

        StatisticsUtil.onEvent(getActivity(), "click_video_download", (String) null);
    }

    /**
     * Requires login, then both sourceInfo and videoInfo. It picks the definition that matches the
     * saved download preference, falls back to the first listed definition, and hands that
     * definition's first URL to VideoDownloadService.
     */
    void startDownload() {
        if (!MyApplication.getInstance().isUserLogin()) {
            UiUtil.startLoginActivity(getActivity(), "", "");
            return;
        }

        if (sourceInfo == null || videoInfo == null) {
            return;
        }

        // Converts the stored preference into the code compared against each item's definition
        // below.
        String defCode = toDefinitionCode(AppPreferences.VideoDefinitionPrefs.getDownloadDefinition(getActivity(), ""));

        VideoSourceInfo.DefinitionInfo defInfo = null;

        for (VideoSourceInfo.DefinitionInfo item : sourceInfo.items) {
            if (item != null && item.definition != null && item.definition.equals(defCode)) {
                defInfo = item;

                break;
            }
        }

        // Falls back to the first item when nothing matched; an empty list leaves defInfo null and
        // leads to the not-found toast.
        if (defInfo == null && !sourceInfo.items.isEmpty()) {
            defInfo = sourceInfo.items.get(0);
        }

        if (defInfo == null) {
            Toast.makeText(getActivity(), "找不到视频下载信息", Toast.LENGTH_SHORT).show();

            return;
        }

        // Exceptions while building the intent, such as an empty urls list, are printed and the
        // download is dropped with no message to the user.
        try {
            Intent intent = new Intent(getActivity(),
                    VideoDownloadService.class);
            intent.putExtra("title", videoInfo.title);
            intent.putExtra("image", videoInfo.coverImage);
            intent.putExtra("", sourceInfo.vid);
            intent.putExtra("definition", VideoTypeUtils.getQualityCode(defInfo.definition));
            intent.putExtra("size", defInfo.size);
            intent.putExtra("uri", defInfo.urls.get(0));
            getActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a ShareEntity from the video's title, introduction, an id-based share page URL and
     * the cover image, and hands it to SharePlaformActivity.
     */
    void share() throws Throwable {
        if (videoInfo == null) {
            return;
        }

        StatisticsUtil.onEvent(getActivity(), "click_video_share", "");

        ShareEntity entity = new ShareEntity();
        entity.setTitle(videoInfo.title);
        entity.setContent(videoInfo.introduction);
        entity.setTagUrl(String.format("http://share.example/box/article/share/%d.html", videoInfo.id));
        entity.setImgUrl(videoInfo.coverImage);
        Intent intent = new Intent(getActivity(), SharePlaformActivity.class);
        intent.putExtra("ShareEntity", entity);
        startActivity(intent);
    }

    /**
     * Reads the application through getActivity, so the fragment must be attached.
     */
    boolean isLoggedIn() {
        return ((MyApplication)getActivity().getApplicationContext()).isUserLogin();
    }

    /**
     * Liking is one-way: a tap while already liked only shows a toast. liked is set to true right
     * after the request is sent, so repeat taps do not send again. The reply then confirms the
     * like and raises the count, or resets it to false on a non-200 code or a failure.
     */
    void toggleLike() throws Throwable {
        if (videoInfo == null) {
            return;
        }

        if (isLoggedIn()) {
            if (!liked) {
                StatisticsUtil.onEvent(getActivity(), "click_video_light", "");

                ApiClient.getSocialApi().likeArticle("2", String.valueOf(videoInfo.id), "",
                        new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCancelled() {
                                return !isAdded();
                            }

                            @Override
                            public void onSuccess(ApiResponse response) {
                                if (isAdded()) {
                                    if (response.getCode() != 200) {
                                        ToastUtil.showToast(getActivity(), "" + response.getMsg());
                                        setLiked(false);
                                    } else {
                                        setLiked(true);
                                        // The count is raised locally by one instead of refetching
                                        // the stats.
                                        likeButton.setText(String.valueOf(Integer.valueOf(likeButton.getText().toString()) + 1));
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                if (isAdded()) {
                                    setLiked(false);
                                    ToastUtil.showMessage(getActivity().getApplicationContext(), message);
                                }
                            }
                        });
                liked = true;
            } else {

                ToastUtil.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.haded_zambia));
            }
        } else {
            showLoginTips();
        }
    }

    /**
     * Acts on the current state: a collected video sends a removal, otherwise an add. Unlike
     * liking, the flag changes only when the reply arrives.
     */
    void toggleCollect() throws Throwable {
        if (videoInfo == null) {
           return;
        }

        if (isLoggedIn()) {
            if (collected) {
                StatisticsUtil.onEvent(getActivity(), "click_video_favourite|0", "");

                cancelFavorite(videoInfo.id, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()));
            } else {
                StatisticsUtil.onEvent(getActivity(), "click_video_favourite|1", "");

                addFavorite(videoInfo.id, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()));

                if (collectionTracked) {
                    StatisticsUtil.onEvent(getActivity(), "news_collection_click", (String) null);
                }
            }
        } else {
            showLoginTips();
        }
    }

    /**
     * Sends the cookies, token and user id from MyApplication along with the object id as a
     * string. Success clears collected; failure only shows the message and keeps the current
     * state.
     */
    void cancelFavorite(long objectId, String resType){
        ApiClient.getFavoriteApi().removeFavorite(((MyApplication) getActivity()
                        .getApplicationContext()).getCookies(),
                ((MyApplication) getActivity().getApplicationContext()).getUserToken(),
                ((MyApplication) getActivity().getApplicationContext())
                        .getLoginUserId(), String.valueOf(objectId), resType,
                new ApiCallback2<JSONObject>() {

                    @Override
                    public boolean isCancelled() {
                        return !isAdded();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (isAdded()) {
                            ToastUtil.showToast(getActivity(), message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        if (isAdded()) {
                            ToastUtil.showToast(getActivity(),
                                    getActivity().getResources().getString(R.string.favorite_cancel_success_toast));
                            setCollected(false);
                        }
                    }
                });
    }

    private void addFavorite(long objectId, String resType) {
        ApiClient.getFavoriteApi().addFavorite(
                ((MyApplication) getActivity().getApplicationContext()).getCookies(),
                ((MyApplication) getActivity().getApplicationContext()).getUserToken(),
                ((MyApplication) getActivity().getApplicationContext()).getLoginUserId(), String.valueOf(objectId), resType, "",
                new ApiCallback2<JSONObject>() {

                    @Override
                    public boolean isCancelled() {
                        return !isAdded();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (isAdded()) {
                            ToastUtil.showToast(getActivity(), message);
                            // A 201 failure code still marks the video as collected.
                            if (code == 201) {
                                setCollected(true);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        if (isAdded()) {
                            ToastUtil.showToast(getActivity(),
                                    getActivity().getResources().getString(R.string.favorite_success_toast));
                            setCollected(true);
                        }
                    }
                });

    }

    /**
     * A logged-out user is sent to login with the comment tip; otherwise this follows or unfollows
     * according to the current attended flag.
     */
    void onAttendClick() {
        if(isLoggedIn()) {
            if(attended) {
                unattendUser();
            } else {
                attendUser();
            }

        } else {
            showLoginTips();
        }
    }

    /**
     * Reads the user id from userInfo, so bindUserInfo must have supplied a user. The button is
     * disabled during the request and re-enabled in either callback, which blocks overlapping
     * follow calls; a failure restores not-followed.
     */
    void attendUser(){
        attendButton.setEnabled(false);

        ApiClient.getSocialApi().followUser(1, userInfo.getUserId(), new ApiCallback2<ApiResponse>() {
            @Override
            public boolean isCancelled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                if (isAdded()) {
                    attendButton.setEnabled(true);
                    setAttended(true);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (isAdded()) {
                    attendButton.setEnabled(true);
                    setAttended(false);
                }
            }
        });
    }

    /**
     * Mirror of attendUser: a failure restores followed.
     */
    void unattendUser(){
        attendButton.setEnabled(false);

        ApiClient.getSocialApi().unfollowUser(1, userInfo.getUserId(), new ApiCallback2<ApiResponse>() {
            @Override
            public boolean isCancelled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                if (isAdded()) {
                    attendButton.setEnabled(true);
                    setAttended(false);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (isAdded()) {
                    attendButton.setEnabled(true);
                    setAttended(true);
                }
            }
        });
    }

    private void showLoginTips() {
        UiUtil.startLoginActivity(getActivity(), getResources().getString(
            R.string.comment_need_login_tips), "");
    }

    /**
     * Drops the per-user state reply once the fragment is detached.
     */
    @Override
    public boolean isCancelled() {
        return !isAdded();
    }

    @Override
    public void onSuccess(VideoApiResultWrapper<VideoUserInfo> result) {
        if (isAdded()) {
            // Each flag counts as set only when the server value is exactly 1.
            setLiked(result.items.light == 1);
            setCollected(result.items.store == 1);
            setAttended(result.items.attend == 1);
        }
    }

    @Override
    public void onFailure(int code, String message) {
        if (isAdded()) {
        }
    }

    private static String toDefinitionCode(String definitionDescription) {
        if (definitionDescription.equals("")) {
            return "350";
        }

        if (definitionDescription.equals("")) {
            return "1000";
        }

        if (definitionDescription.equals("")) {
            return "1300";
        }

        return "";
    }

    /**
     * Implemented by a host Activity to receive the comment count from the stats reply; onAttach
     * picks it up.
     */
    public interface CommentCountListener{
        void onCommentCountChanged(int count);
    }
}

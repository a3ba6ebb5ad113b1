/*
 * Loads one comment and its replies page by page, lets the user like, copy, report or answer the
 * comment or any reply, and posts new replies. onActivityCreated sends the first reply-list
 * request for objectId and a feature-status request that sets canReport. Each page's answer
 * reaches onSuccess(ApiResponse), which rebinds the header comment, appends replies to replyItems,
 * advances pageIndex and sets hasMore; onLoadMore reads hasMore before asking for the next page.
 * Choosing Reply on a row stores that reply's id in targetReplyId, which the send button passes
 * with the input text. The answer inserts the new reply at the top and resets targetReplyId to 0,
 * and most callbacks return early once the fragment is no longer added.
 */
package com.duowan.groundhog.mctools.activity.user.message;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.common.UserReportActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CommentReplyTextView;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.model.entity.CommentFunctionStatus;
import com.selbezo.model.entity.CommentReplyItem;
import com.selbezo.model.entity.CommentResource;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.result.CommentReplyLikeResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one comment with its paged replies and a reply box. onSuccess(ApiResponse) binds each reply-list
 * page; onApiSuccess and onApiFailure handle a posted reply. Views and the activity field are only
 * usable after onActivityCreated.
 */
public class CommentAllReplyFragment extends BaseLoadingFragment implements LoadMoreListview.OnLoadMoreListener,ApiCallback2<CommentReplyResult>,ApiCallback3<CommentReplyResult> {
    /**
     * Calls onLoadMore on this fragment when the user reaches the end, and needs finishLoading
     * after every outcome so its footer stops.
     */
    private LoadMoreListview listView;
    /**
     * Draws one row per entry of replyItems; every change to that list is followed by
     * notifyDataSetChanged on it.
     */
    private ReplyAdapter adapter;
    private LayoutInflater inflater;
    private EditText commentInput;
    private LinearLayout tipsLayout;
    private InputMethodManager inputMethodManager;
    private Activity activity;
    /**
     * Header comment from the most recent reply-list page; each page replaces it, and the send,
     * like, report and hint code all read it.
     */
    private CommentResource comment = null;
    private ImageView avatar;
    private TextView nickname;
    private TextView floorNum;
    private TextView content;
    private TextView like;
    private TextView replyCount;
    private TextView timeText;
    private View spreadActionView;

    private ImageView authTypeImage;

    /**
     * Next page number to request: starts at 1 and grows by one only after a page whose reply list
     * is non-null.
     */
    private int pageIndex = 1;
    /**
     * Read by onLoadMore to decide between another request and just stopping the footer; onSuccess
     * sets it from page size and then from the server's page data.
     */
    private boolean hasMore = false;
    private CommentResource currentComment;
    /**
     * Identifies the comment whose replies are loaded; it is sent with every reply-list request
     * and as the second id of a posted reply.
     */
    private long objectId;
    /**
     * Values seen in this class: -1 by default, a positive reply id when answering a reply, 0
     * after a reply is posted, and -2 which stops onSuccess from focusing the input and toggling
     * the keyboard.
     */
    private long targetReplyId = -1;// 回复的楼层的id
    /**
     * Holds every loaded reply in page order, with replies posted from here inserted at index 0;
     * the like callback scans it to bump counts.
     */
    private List<CommentReplyItem> replyItems = new ArrayList<CommentReplyItem>();

    private int sourceType;

    private View dataView;
    private View bottomView;
    private View loadingView;
    private String replyDraft;
    /**
     * Starts true so reporting works until the feature-status answer says otherwise.
     */
    private boolean canReport = true;




    /**
     * A fragment built this way keeps objectId 0 and targetReplyId -1 unless onActivityCreated
     * restores them from saved state.
     */
    public CommentAllReplyFragment() {
        super();
    }
    /**
     * Sets the comment to load and the reply to answer; a positive targetReplyId makes onSuccess
     * put that reply's author in the input hint once the reply is loaded.
     */
    public CommentAllReplyFragment(long objectId,long targetReplyId) {
        this();
        this.objectId = objectId;
        this.targetReplyId = targetReplyId;
        this.sourceType = 3;
    }

    /**
     * Every row gets fresh click listeners on each getView call, so a recycled row always acts on
     * the reply it currently shows.
     */
    class ReplyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return replyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getReplyItem(position);
        }

        public CommentReplyItem getReplyItem(int position) {
            return replyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when a posted reply is inserted at the top.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReplyViewHolder holder;
            // A new row looks up its views once and keeps them in a holder stored as the view's
            // tag; recycled rows read the holder back instead.
            if (convertView == null) {
                holder = new ReplyViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.comment_reply_item,null);
                holder.contentText = (CommentReplyTextView)convertView.findViewById(R.id.content);
                holder.avatarImage = (ImageView)convertView.findViewById(R.id.head);
                holder.nameText = (TextView)convertView.findViewById(R.id.name);
                holder.floorText = (TextView)convertView.findViewById(R.id.floor_num);
                holder.timeText = (TextView)convertView.findViewById(R.id.time);
                holder.warperView = convertView.findViewById(R.id.warper);
                holder.likeText = (TextView)convertView.findViewById(R.id.like);
                holder.authTypeImage =  (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            }else {
                holder = (ReplyViewHolder)convertView.getTag();
            }
            // Final so the listeners below can capture the reply shown by this row.
            final CommentReplyItem item = getReplyItem(position);
            if (item != null) {
                // Name, content, floor, avatar and badge are only written when the reply carries a
                // user.
                if (item.getUserSimple() != null) {
                    holder.nameText.setText(item.getUserSimple().getNickName());
                    holder.contentText.setNicknameColor(getResources().getColor(R.color.comment_reply_nickname_textcolor));
                    UserInfo beUser = item.getBeUser();
                    // With a replied-to user, the content view receives that user's id and
                    // nickname beside the text; clicks on that nickname arrive at the listener set
                    // at the end of getView.
                    if(beUser != null){
                        holder.contentText.bindComment(0L, null,  beUser.getUserId(), beUser.getNickName(), item.getReplyContent());
                    }else{
                        holder.contentText.setText(item.getReplyContent());
                    }
                    if(item.getFloorCount()!=null){
                        // Shows the floor number with a raised "#", e.g. a floor count of 5
                        // renders as 5 followed by a superscript #.
                        holder.floorText.setText(Html.fromHtml(item.getFloorCount()+"<sup>#</sup>"));
                    }
                    String avatarUrl = item.getUserSimple().getAvatarUrl();
                    // A null url, the literal text "null" or a blank string falls back to the
                    // default profile image.
                    if(avatarUrl==null||avatarUrl.equals("null")||avatarUrl.trim().equals("")){
                        holder.avatarImage.setImageResource(R.drawable.user_profile_default);
                    }else{
                        ImageLoader.displayAvatar(activity, avatarUrl,holder. avatarImage);
                    }
                    // The badge is shown for any authed user, but its image is only loaded when a
                    // badge url is present.
                    if(item.getUserSimple().isAuthed()){
                        if(!StringUtil.isBlank(item.getUserSimple().authTypeImgUrl)) {
                            ImageLoader.displayImage(activity, item.getUserSimple().authTypeImgUrl, holder.authTypeImage);
                        }
                        holder.authTypeImage.setVisibility(View.VISIBLE);
                    }else {
                        holder.authTypeImage.setVisibility(View.GONE);
                    }
                }
                // The create time is turned into a string before formatting as relative time.
                holder.timeText.setText(StringUtil.formatTimeAgo(String.valueOf(item.getCreateTime())));
                holder.replyId = item.getReplyId();
                // Like count followed by the like label, e.g. 4 likes gives "4" plus the label
                // text.
                holder.likeText.setText(item.getLightCounts() + getResources().getString(R.string.comment_like));
            }
            // Tapping the row opens a new focusable popup each time, offering reply, copy and
            // report for this reply.
            holder.warperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View popView = LayoutInflater.from(activity).inflate(R.layout.comment_pop, null);
                    final PopupWindow window = new PopupWindow(popView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
                    TextView replyText = (TextView) popView.findViewById(R.id.reply);
                    replyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The next send will answer this reply; the hint shows its author, but
                            // only when the header comment has a user.
                            targetReplyId = item.getReplyId();
                            if(comment.getUserSimple()!=null){
                                commentInput.setHint(getResources().getString(R.string.comment_reply)+item.getUserSimple().getNickName()+": ");
                            }
                            // Moves the cursor to the end of any text already typed.
                            Editable etable = commentInput.getText();
                            if (etable instanceof Spannable) {
                                Selection.setSelection((Spannable) etable, etable.length());
                            }
                            window.dismiss();
                        }
                    });
                    TextView txtCopy = (TextView) popView.findViewById(R.id.copy);
                    txtCopy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Puts the raw reply text on the clipboard as a plain-text clip.
                            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("mctools", item.getReplyContent()));
                            Toast.makeText(activity, getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
                            window.dismiss();
                        }
                    });
                    TextView txtReport = (TextView)popView.findViewById(R.id.report);
                    txtReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reporting needs a login; without one the login screen opens and the
                            // method returns before dismissing the popup.
                            if(!((MyApplication)activity.getApplicationContext()).isLoggedIn()){
                                showLoginTips();
                                return ;
                            }
                            if(canReport) {
                                // The report screen gets the comment id and this reply's id, while
                                // the header comment's report passes -2 as the reply id.
                                Intent intent = new Intent(activity, UserReportActivity.class);
                                intent.putExtra("commmendId", item.getCommentId());
                                intent.putExtra("beReplyId",item.getReplyId());
                                startActivity(intent);
                            } else {
                                ToastUtil.showNotice(activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
                            }
                            window.dismiss();
                        }
                    });

                    // The popup is drawn 20 pixels above the row's position in the window when
                    // that stays non-negative, e.g. y 300 gives 280 and y 15 stays 15.
                    int location[] = new int[2];
                    v.getLocationInWindow(location);

                    window.showAtLocation(v, Gravity.TOP, location[0], location[1] - 20 >= 0 ? (location[1] - 20) : location[1]);
                    // Any touch on the popup dismisses it; returning false leaves the touch
                    // unconsumed.
                    popView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (window != null && window.isShowing()) {
                                window.dismiss();// 这里写明模拟menu的PopupWindow退出就行
                            }
                            return false;
                        }
                    });
                }
            });
            // A like needs network and login; the scale animation plays whatever the outcome.
            holder.likeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //判断网络是否可用
                    if (NetToolUtil.isNetworkAvailable(activity)) {
                        // 点赞需要登录
                        if(((MyApplication) activity.getApplicationContext()).isLoggedIn()){
                            likeReply(String.valueOf(item.getCommentId()),String.valueOf(item.getReplyId()));
                        }else{
                            showLoginTips();
                        }
                    } else {
                        ToastUtil.showToast(activity, getResources().getString(R.string.comment_check_network));
                    }
                    v.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.scale_out));
                }
            });
            // Only opens the author's home page when the reply carries a user.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item.getUserSimple()!=null) {
                        Intent intent = new Intent(activity, UserHomePageActivity.class);
                        intent.putExtra("userId", item.getUserSimple().getUserId());
                        startActivity(intent);
                    }
                }
            });

            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UserHomePageActivity.class);
                    intent.putExtra("userId", item.getUserSimple().getUserId());
                    startActivity(intent);
                }
            });

            holder.contentText.setOnNicknameClickListener(new CommentReplyTextView.OnNicknameClickListener() {
                @Override
                public void onNicknameClick(long userId, String nickname) {
                    Intent intent = new Intent(activity, UserHomePageActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ReplyViewHolder{
            CommentReplyTextView contentText;
            ImageView avatarImage;
            TextView nameText;
            TextView floorText;
            TextView timeText;
            View warperView;
            TextView likeText;
            long replyId;
            ImageView authTypeImage;
        }
    }

    /**
     * Sends a like for the header comment with the logged-in user's auth data; on success the
     * local currentComment gains one like when that field is set, and a toast confirms.
     */
    private void likeComment(String objectId, String commentId){
        ApiClient.getInstance().likeComment(((MyApplication) activity.getApplicationContext()).getAuthParams(), ((MyApplication) activity.getApplicationContext()).getAuthToken(), ((MyApplication) activity.getApplicationContext()).getLoginUserId(), objectId, commentId,new ApiCallback2<JSONObject>() {
            @Override
            public void onApiFailure(int errorCode, String errorString) {
                // Answers arriving after the fragment is detached are dropped, and isCanceled
                // tells the client the same.
                if(!isAdded()){ return; }
                ToastUtil.showToast(activity, errorString);
            }

            @Override
            public void onApiSuccess(JSONObject obj) {
                if(!isAdded()){ return; }
                if (currentComment != null) {
                    currentComment.setLightCounts(currentComment.getLightCounts() + 1);
                    currentComment.setCurrentLike(true);
                    adapter.notifyDataSetChanged();
                }
                ToastUtil.showToast(activity, getResources().getString(R.string.comment_has_like));
            }
            @Override
            public boolean isCanceled(){
                return !isAdded();
            }
        });
    }

    /**
     * 点赞回复
     * @param targetId
     * @param replyId
     */
    private void likeReply(String targetId,String replyId){
        // Sends a like for one reply; the answer names the liked reply so the matching rows can be
        // updated.
        ApiClient.getInstance().likeCommentReply(((MyApplication)activity.getApplicationContext()).getAuthParams(),((MyApplication)activity.getApplicationContext()).getAuthToken(),((MyApplication)activity.getApplicationContext()).getLoginUserId(),targetId,replyId,new ApiCallback2<CommentReplyLikeResult>() {
            @Override
            public void onApiFailure(int errorCode, String errorString) {
                if(!isAdded()){ return; }
                ToastUtil.showToast(activity, errorString);
            }

            @Override
            public void onApiSuccess(CommentReplyLikeResult e) {
                if(!isAdded()){ return; }
                // Every loaded reply whose id equals the returned id gains one like, e.g. 4
                // becomes 5; the liked look of the row is not changed.
                if(e!=null&&e.getReplyLight()!=null){
                    if(replyItems!=null){
                        for(CommentReplyItem item:replyItems){
                            if(item.getReplyId()==e.getReplyLight().getReplyId()){
                                item.setLightCounts(item.getLightCounts()+1);
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
                ToastUtil.showToast(activity,  getResources().getString(R.string.comment_has_like));
            }

            @Override
            public boolean isCanceled(){
               return !isAdded();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the header, loading and container views are looked up here; the input, send button
        // and list are found in onActivityCreated through getView.
        View view = inflater.inflate(R.layout.comment_allreply_fragment, null);
        this.inflater = inflater;
        avatar = (ImageView)view.findViewById(R.id.head);
        nickname = (TextView)view.findViewById(R.id.name);
        floorNum = (TextView)view.findViewById(R.id.floor_num);
        content = (TextView)view.findViewById(R.id.content);
        like = (TextView)view.findViewById(R.id.like);
        replyCount = (TextView)view.findViewById(R.id.replay);
        timeText = (TextView)view.findViewById(R.id.time);
        spreadActionView = view.findViewById(R.id.sprend_action);
        dataView = view.findViewById(R.id.data);
        bottomView = view.findViewById(R.id.c_bottom);
        loadingView = view.findViewById(R.id.loading);
        authTypeImage = (ImageView) view.findViewById(R.id.auth_type_image);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When Android recreates the fragment it uses the no-arg constructor, so the saved ids are
        // what point it back at the same comment and target reply.
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getLong("objectId");
            targetReplyId = savedInstanceState.getLong("targetReplyId");
        }
        // Cached here because the adapter, listeners and callbacks all use this field instead of
        // calling getActivity.
        activity = getActivity();
        inputMethodManager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        TextView btnSend = (TextView)getView().findViewById(R.id.msg_send);
        btnSend.setOnClickListener(sendClickListener);
        tipsLayout = (LinearLayout)getView().findViewById(R.id.tips);
        commentInput = (EditText)getView().findViewById(R.id.comment_edittext);
        commentInput.addTextChangedListener(commentWatcher);
        listView = (LoadMoreListview)getView().findViewById(R.id.listview);
        adapter = new ReplyAdapter();
        listView.setAdapter(adapter);
        // Touching the list hides the keyboard with the HIDE_NOT_ALWAYS flag (2); returning false
        // lets the list still scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ( getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken()!= null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 2);
                }
                return false;
            }
        });
        listView.setOnLoadMoreListener(this);
        // First page request; its answer goes to onSuccess(ApiResponse).
        ApiClient.getInstance().loadReplyList(objectId, pageIndex, this);

        MyApplication application =MyApplication.getInstance();
        // A failed status request changes nothing, so reporting stays allowed.
        ApiClient.getInstance().getCommentFunctionStatus(application.getAuthParams(), application.getAuthToken(), application.getLoginUserId(), new ApiCallback2<ApiResponse>(){

            @Override
            public void onApiFailure(int errorCode, String errorString) {
                //获取功能开关状态失败，不影响业务流程
            }

            @Override
            public void onApiSuccess(ApiResponse commentFunctionStatusResponse) {
                // Reporting stays on only when canInform equals "1"; a null or any other value
                // turns it off.
                if(commentFunctionStatusResponse.isSuccess()){
                    CommentFunctionStatus status = (CommentFunctionStatus)commentFunctionStatusResponse.getResult();
                    canReport = "1".equals(status.canInform);
                }
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the ids that onActivityCreated reads back.
        outState.putLong("objectId", objectId);
        outState.putLong("targetReplyId", targetReplyId);
        super.onSaveInstanceState(outState);
    }
    /**
     * An input that is blank after trimming only shows a toast, and a logged-out user is sent to
     * login; otherwise the reply is posted.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(commentInput.getText().toString().trim().length()<1){
                Toast.makeText(activity, getResources().getString(R.string.comment_input_content_toast), Toast.LENGTH_SHORT).show();
            }else if(!((MyApplication) activity.getApplicationContext()).isLoggedIn()){
                showLoginTips();
            }else{
                  // Sends the header comment's object id (or "0" when it is null), objectId,
                  // targetReplyId and the typed text, with this fragment as callback; the text is
                  // read here before the input is cleared.
                  ApiClient.getInstance().replyComment(((MyApplication) activity.getApplicationContext()).getAuthParams(), ((MyApplication) activity.getApplicationContext()).getAuthToken(), ((MyApplication) activity.getApplicationContext()).getLoginUserId(),comment.getObjectId()==null?"0":String.valueOf(comment.getObjectId()), String.valueOf(objectId), String.valueOf(targetReplyId), commentInput.getText().toString(),CommentAllReplyFragment.this);
                  // The input is cleared and the keyboard hidden right away, before the server
                  // answers, so a failed post leaves no draft behind.
                  replyDraft = null;
                  commentInput.setText("");
                  commentInput.clearFocus();
                  inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            }
        }
    };

    private void showLoginTips() {
        // Opens the login screen with the need-login tip.
        UiUtil.startLoginActivity(activity, getResources().getString(R.string.comment_need_login_tips), "评论");
    }

    /**
     * onTextChanged keeps the latest text and afterTextChanged warns when its length is exactly
     * 200, e.g. typing the 200th character shows the toast while 199 or 201 do not.
     */
    private TextWatcher commentWatcher = new TextWatcher() {
        private CharSequence text;

        @Override
        public void afterTextChanged(Editable s) {
            if (text.toString().length() == 200) {
                ToastUtil.showToast(activity, activity.getResources().getString(R.string.contribute_edittext_warning));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.text = s;
        }
    };

    @Override
    public void onLoadMore() {
        if(NetToolUtil.isNetworkAvailable(activity)){
            if(hasMore){
                ApiClient.getInstance().loadReplyList(objectId,  pageIndex,this);
            } else {
                listView.finishLoading();
            }
        } else{
            listView.finishLoading();
            ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public void onSuccess(ApiResponse<CommentReplyResult> e) {
        if(!isAdded()){ return; }
        // Any exception while binding is printed and the rest of the binding is skipped, so the
        // loading view can stay visible.
        try{
        // Runs first so the footer stops even when the response is null.
        listView.finishLoading();
        if (e == null) {
            return;
        }
            // The header comment is replaced and fully rebound on every page, including its click
            // listeners.
            comment = e.getResult().getComment();
            if (comment != null) {
                if(comment.getUserSimple()!=null){
                    String imgUrl = comment.getUserSimple().getAvatarUrl();
                    // A null, "null" or blank avatar url leaves the avatar and badge views as they
                    // are.
                    if(imgUrl==null||imgUrl.equals("null")||imgUrl.trim().equals("")){
                    }else{
                        ImageLoader.displayAvatar(activity, imgUrl, avatar);
                        if(comment.getUserSimple().isAuthed() && !StringUtil.isBlank(comment.getUserSimple().authTypeImgUrl)){
                            ImageLoader.displayImage(activity, comment.getUserSimple().authTypeImgUrl, authTypeImage);
                            authTypeImage.setVisibility(View.VISIBLE);
                        }else{
                            authTypeImage.setVisibility(View.GONE);
                        }
                    }
                    nickname.setText(comment.getUserSimple().getNickName());
                    if(comment.getFloorCount()!=null){
                        // Appends the floor character to the count, e.g. 3 gives "3楼".
                        floorNum.setText(comment.getFloorCount()+"楼");
                    }
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, UserHomePageActivity.class);
                            intent.putExtra("userId", comment.getUserSimple().getUserId());
                            startActivity(intent);
                        }
                    });
                }
                // Turns the escaped angle brackets back into characters, e.g. "a &lt;b&gt;" shows
                // as "a <b>". The patterns contain no regex metacharacters, so replaceAll matches
                // them literally.
                content.setText(comment.getContent().replaceAll("&lt;","<").replaceAll("&gt;",">"));
                like.setText(comment.getLightCounts()+ getResources().getString(R.string.comment_like));
                String createTime = StringUtil.formatTimeAgo(String.valueOf(comment.getCreateTime()));
                timeText.setText(createTime);
                // Liked comments get the pressed icon in green, others the plain icon in the fixed
                // color; setBounds is needed because setCompoundDrawables draws with the
                // drawable's own bounds.
                if (comment.getCurrentLike()) {
                    Drawable img = getResources().getDrawable(R.drawable.ic_like_press);
                    img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                    like.setCompoundDrawables(img, null, null, null);
                    like.setTextColor(getResources().getColor(R.color.green));
                } else {
                    Drawable img = getResources().getDrawable(R.drawable.ic_like);
                    img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                    like.setCompoundDrawables(img, null, null, null);
                    like.setTextColor(Color.parseColor("#ddc4a2"));
                }
                // Same network and login checks as a reply's like, but it likes the header
                // comment.
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //判断网络是否可用
                        if (NetToolUtil.isNetworkAvailable(activity)) {
                            // 点赞需要登录
                            if(((MyApplication) activity.getApplicationContext()).isLoggedIn()){
                                likeComment(String.valueOf(comment.getObjectId()),String.valueOf(comment.getCommentId()));
                            }else{
                                showLoginTips();
                            }
                        } else {
                            ToastUtil.showToast(activity, getResources().getString(R.string.comment_check_network));
                        }
                        v.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.scale_out));
                    }
                });
                // Header popup with the same reply, copy and report options as a row, placed the
                // same way.
                spreadActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View popView = LayoutInflater.from(activity).inflate(R.layout.comment_pop, null);
                        final PopupWindow window = new PopupWindow(popView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
                        TextView replyText = (TextView) popView.findViewById(R.id.reply);
                        replyText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(comment.getUserSimple() != null) {
                                    commentInput.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
                                }
                                Editable etable = commentInput.getText();
                                if (etable instanceof Spannable) {
                                    Selection.setSelection((Spannable) etable, etable.length());
                                }
                                window.dismiss();
                                // Makes the input focusable and focused, then shows the keyboard
                                // with the SHOW_FORCED flag (2).
                                commentInput.setFocusable(true);
                                commentInput.setFocusableInTouchMode(true);
                                commentInput.requestFocus();
                                commentInput.requestFocusFromTouch();
                                final InputMethodManager inputManager = (InputMethodManager) commentInput.getContext().getSystemService(activity.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(commentInput,2);
                            }
                        });
                        TextView txtCopy = (TextView) popView.findViewById(R.id.copy);
                        txtCopy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager cmb = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                                // Copies the displayed text, with the angle brackets already
                                // unescaped.
                                cmb.setPrimaryClip(ClipData.newPlainText("mctools", content.getText()));
                                Toast.makeText(activity, getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
                                window.dismiss();
                            }
                        });
                        TextView txtReport = (TextView)popView.findViewById(R.id.report);
                        txtReport.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!((MyApplication)activity.getApplicationContext()).isLoggedIn()){
                                    showLoginTips();
                                    return ;
                                }
                                if(canReport) {
                                    Intent intent = new Intent(activity, UserReportActivity.class);
                                    intent.putExtra("commmendId", comment.getCommentId());
                                    // -2 stands for the header comment rather than a reply in the
                                    // report request.
                                    intent.putExtra("beReplyId", -2L);
                                    startActivity(intent);
                                } else {
                                    ToastUtil.showNotice(activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
                                }
                                window.dismiss();
                            }
                        });

                        int location[] = new int[2];
                        v.getLocationInWindow(location);

                        window.showAtLocation(v, Gravity.TOP, location[0], location[1] - 20 >= 0 ? (location[1] - 20) : location[1]);
                        popView.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (window != null && window.isShowing()) {
                                    window.dismiss();// 这里写明模拟menu的PopupWindow退出就行
                                }
                                return false;
                            }
                        });
                    }
                });
            }
            // Replies are appended, so pages accumulate in order; a page of 20 or more sets
            // hasMore true and, e.g., 13 sets it false.
            List<CommentReplyItem> tmpReplyItems = e.getResult().getReplyList();
            if(tmpReplyItems!=null) {
                replyItems.addAll(tmpReplyItems);
                pageIndex++;
                if (tmpReplyItems!=null&&tmpReplyItems.size() >= 20) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
            }
            ((BaseActionBarActivity)activity).setTitleText(getResources().getString(R.string.comment_reply_all)+"("+(e.getPage()==null?0:e.getPage().getCount())+")");
            replyCount.setText((e.getPage()==null?"0":String.valueOf(e.getPage().getCount())));
           // This check overrides the page-size result set just above, so the server's page
           // metadata (pageCount greater than pageIndex) decides whether onLoadMore fetches
           // another page. Without metadata the page-size result stands.
           if( e.getPage()==null ? hasMore : e.getPage().getPageCount() > e.getPage().getPageIndex() ){
               hasMore = true;
           }else{
               hasMore  = false;
           }
            // With a positive target, the hint names that reply's author when the reply is among
            // the loaded ones, otherwise the header author.
            if( targetReplyId>0){
                CommentReplyItem locatedItem = null;
                for(CommentReplyItem itemObj:replyItems){
                    if(itemObj.getReplyId() == targetReplyId){
                        locatedItem =itemObj;
                        break;
                    }
                }
                if(locatedItem!=null){
                    targetReplyId = locatedItem.getReplyId();
                    if(locatedItem.getUserSimple()!=null){
                        commentInput.setHint(getResources().getString(R.string.comment_reply) + locatedItem.getUserSimple().getNickName() + ": ");
                    }
                }else {
                    if(comment.getUserSimple()!=null){
                        commentInput.setHint(getResources().getString(R.string.comment_reply)+comment.getUserSimple().getNickName()+": ");
                    }
                }
            }else {
                // Any target of 0 or below puts the header author in the hint.
                commentInput.setHint(getResources().getString(R.string.comment_reply)+comment.getUserSimple().getNickName()+": ");
            }
            Editable etable = commentInput.getText();
            if (etable instanceof Spannable) {
                Selection.setSelection((Spannable) etable, etable.length());
            }
            // The content and input bar appear only after a page has been bound.
            loadingView.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
            dataView.setVisibility(View.VISIBLE);
            // Unless the target is -2, every bound page focuses the input and toggles the
            // keyboard.
            if(targetReplyId!=-2){
                commentInput.requestFocus();
                inputMethodManager.toggleSoftInput(0, 2);
            }
        } catch (Exception e1){
            e1.printStackTrace();
        }
    }
    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    // ApiCallback2 and ApiCallback3 both name these hooks: the answers of either request come here.
    @Override
    public boolean isCancelled() {
        return isCanceled();
    }

    @Override
    public boolean isRequestCancelled() {
        return isCanceled();
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        onApiFailure(errorCode, errorMsg);
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        onApiFailure(errorCode, errorMsg);
    }

    @Override
    public void onApiFailure(int errorCode, String errorString) {
        ToastUtil.showToast(activity, errorString);
    }

    // The posted reply's answer (ApiCallback2), beside the reply list's (ApiCallback3).
    @Override
    public void onSuccess(CommentReplyResult commentReplyResult) {
        onApiSuccess(commentReplyResult);
    }

    @Override
    public void onApiSuccess(CommentReplyResult commentReplyResult) {
          if(!isAdded()){ return; }
          if(commentReplyResult.getReply()!=null) {
              replyItems.add(0, commentReplyResult.getReply());
              adapter.notifyDataSetChanged();
          }
          ToastUtil.showToast(activity,  getResources().getString(R.string.comment_reply_success));
        // The next send carries 0 as its target, and the hint goes back to the header author.
        targetReplyId = 0;
        if(comment.getUserSimple() != null) {
                commentInput.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
        }
          // Keeps the cursor at the end of the now empty input.
          Editable etable = commentInput.getText();
          if (etable instanceof Spannable) {
              Selection.setSelection((Spannable) etable, etable.length());
          }
    }
}

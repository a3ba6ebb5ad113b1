/*
 * Lets a user write a new forum post, edit an existing post, or reply to a post. The screen
 * collects a title, body text with topic spans and emoticon codes, images, linked resources, a
 * post-type tag, an optional coin red packet and inline video tags. onCreate copies intent extras
 * into fields, and initViews then builds the screen for one of three modes: postId above zero
 * means reply, a non-null post means edit, anything else means a new post. Publishing goes from
 * submit (validation and an optional red-packet send) to publishPost (server permission check),
 * then uploadImages on a worker thread when there are local files, and finally submitPost or
 * submitComment. picPaths and resources feed both the thumbnail adapters and the counters;
 * canSubmit blocks a second submission while one is running, and uploadedImages and
 * mPostCanComment carry results from one step to the next.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonFragmentAdapter;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonGroup;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonItem;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonLayout;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.fragment.McResourceSearchActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.PreviewImageActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.FlowRadioGroup;
import com.selbezo.app.widget.actionsheet.ActionSheet;
import com.selbezo.app.widget.actionsheet.ActionSheetListener;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ImageUrl;
import com.selbezo.model.entity.community.CommentId;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.ForumList;
import com.selbezo.model.entity.community.MTopic;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostRefResource;
import com.selbezo.model.entity.community.PostType;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WritePostActivity extends BaseActionBarActivity implements
        OnClickListener, EmoticonLayout.EmoticonSelectListener {
    private Context context;
    private PicAdapter picAdapter;
    private ResAdapter resAdapter;
    /**
     * Local file paths of new images plus, in edit mode, absolute "http" URLs of images the post
     * already has. The "http" prefix is what marks an entry as already uploaded. pickImage and the
     * camera result keep the list at nine entries or fewer, and both adapters and previews share
     * this same list instance.
     */
    private ArrayList<String> picPaths = new ArrayList<String>();
    /**
     * Resources linked to the post, capped at five by the resource-search result handler. Entries
     * whose ext1 is "post" came from the edited post's refResources; the others were picked on
     * this screen.
     */
    private ArrayList<McResources> resources = new ArrayList<McResources>();
    private String title;
    /**
     * Set by submit to the text that is actually sent, then cleared after a successful post or
     * edit.
     */
    private String content;
    private View contentHolder;
    private EditText contentEdit;
    private EditText titleEdit;
    private TextView publishProgress;
    private View emoticonLayout;
    private View publishButton;
    private View picButton;
    private TextView picNumView;
    private FlowRadioGroup tagGroup;
    private View tagLayout;
    private View resButton;
    private View emoticonButton;
    private TextView resNumView;
    private View selectedHolder;
    private TextView selectedHint;
    private RecyclerView selectedView;
    /**
     * False while a submission is in flight. It is set back to true on the failure paths of the
     * permission check, the upload and the submit calls, and submit refuses to start while it is
     * false.
     */
    private boolean canSubmit = true;
    /**
     * Id of the checked post-type tag. It starts at -1 or at the edited post's type; clearing the
     * check gives -1, and rebuilding tags with no match gives 0.
     */
    private int tieTypeId = -1;
    private long forumId;
    /**
     * Above zero selects reply mode. Otherwise it holds -1 unless the intent carried a different
     * value.
     */
    private long postId = -1;
    /**
     * Passed to addComment as the only element of a long array; -1 when the intent has no comment
     * id.
     */
    private long commentId = -1;
    private long beReplyUserId = 0;
    private String beReplyUserName;
    private MTopic topic;
    private View topicButton;
    private View topicLayout;
    /**
     * False when the topic came in with the intent. ContentWatcher then puts a deleted topic span
     * back instead of dropping it, and the topic button is hidden.
     */
    private boolean topicEditable = true;
    private ViewPager emoticonPager;
    private EmoticonFragmentAdapter emoticonAdapter;
    /**
     * Despite the name, this holds the content holder's height from the previous layout pass. The
     * global layout listener compares the new height with it to tell whether the area shrank or
     * grew.
     */
    private int lastKeyboardHeight;
    private List<PostType> postTypes;
    /**
     * True when the display is at most 854 pixels tall. Such screens skip the automatic keyboard
     * and hide the tag row while the content area is shrunk.
     */
    private boolean smallScreen;
    private Post post;
    /**
     * Image ids of existing post images the user removed in edit mode; sent to editPost.
     */
    private List<Integer> deletedImageTieIds = new ArrayList<Integer>();
    private ContentWatcher contentWatcher;
    private List<PostRefResource> refResources;
    /**
     * Resources from the edited post that the user removed, sent to editPost so the server can
     * unlink them.
     */
    private ArrayList<McResources> deletedPostResources = new ArrayList<McResources>();

    private List<Forum> forums = new ArrayList<Forum>();
    private TextView forumButton;
    private ForumChooseDialog forumDialog;

    /**
     * Id of the red packet the server created. Once it is above zero, the packet settings can no
     * longer be changed and submit appends its tag to the content.
     */
    private long mHongbaoId;
    /**
     * True after the red-packet dialog has accepted valid settings that are not yet sent.
     */
    private boolean mHongbaoOn;
    /**
     * The dialog's raw text inputs, kept as strings so the dialog reopens with what the user
     * typed. They are parsed again in submit.
     */
    private String mHongbaoTotal = "";
    private String mHongbaoCount = "";
    private String mHongbaoFixed = "";
    /**
     * When true, the action bar shows a forum picker and the forum list is loaded on start.
     */
    private boolean canChangeForum;
    /**
     * Only read in edit mode; handed to the forum dialog as extra context.
     */
    private PostCanComment changeForumTarget;
    /**
     * When set, a successful new post opens its detail screen instead of returning a result.
     */
    private boolean fromHot;
    private ActionSheet actionSheet;
    /**
     * Timestamp file name of the photo requested from the camera. The camera result (request 2)
     * rebuilds the file path from it.
     */
    private String cameraFileName;
    /**
     * Fans-group mode: a shorter title minimum, no resource or topic buttons, no red packet, and
     * separate statistics events.
     */
    private boolean fansGroup;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (context == null) {
                return;
            }
            int what = message.what;
            ((String) message.obj).split(",");
        }
    };

    /**
     * Intent extras are read before super.onCreate and setContentView, so every mode flag is
     * already set when initViews runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        Intent in = getIntent();
        forumId = in.getLongExtra("forumId", 0L);
        topic = (MTopic) in.getSerializableExtra("topic");
        postTypes = (List<PostType>) in.getSerializableExtra("postTypes");
        fansGroup = in.getBooleanExtra("fansGroup", false);
        // The post id can arrive as an int or a long extra. Reading a long extra as an int yields
        // the default -1, so a long read is tried next.
        postId = in.getIntExtra("postId", -1);
        if (postId == -1) {
            postId = in.getLongExtra("postId", -1L);
        }
        commentId = in.getLongExtra("commentId", -1L);
        beReplyUserId = in.getLongExtra("beReplyUserId", 0);
        beReplyUserName = in.getStringExtra("beReplyUserName");
        post = (Post) in.getSerializableExtra("post");
        canChangeForum = in.getBooleanExtra("canChangeForum", false);
        fromHot = in.getBooleanExtra("fromHot", false);
        // In edit mode, the post's own type and forum take over; its forum's type list is only
        // used when the intent gave none.
        if (post != null) {
            if (post.tieType != null) {
                tieTypeId = post.tieType.id;
            }
            if (post.tieba != null) {
                if (postTypes == null) postTypes = post.tieba.tieTypes;
                forumId = post.tieba.id;
            }
        }
        refResources = (List<PostRefResource>) in.getSerializableExtra("refResources");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.write_post_layout);
        // For example, an 800-pixel-tall display counts as small, while 1280 does not.
        smallScreen = getResources().getDisplayMetrics().heightPixels <= 854;
        initViews();
        // When a forum still has to be chosen, the keyboard is not raised, because loadForums will
        // open the forum dialog instead.
        if (!smallScreen && (!canChangeForum || forumId >= 1L)) {
            showInputDelayed();
        }
        // The resource counter runs after the picture counter and both write the same hint view,
        // so the starting hint shows the resource text.
        refreshPicCount();
        refreshResCount();
        PushAgent.getInstance(this).onAppStart();
    }


    @Override
    public void onDestroy() {
        context = null;
        super.onDestroy();
    }

    /**
     * Tapping empty space in the activity, outside any child that consumes the touch, hides the
     * soft keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Builds the custom action bar and binds the views, then adapts the screen to reply, edit or
     * new-post mode. It also sets up tags, the tool buttons, the shared thumbnail list, length
     * filters, the layout listener and the emoticon pager.
     */
    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        ActionBar.LayoutParams p = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The back arrow lives in this custom action-bar view. It asks for confirmation through
        // confirmExit instead of finishing straight away.
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar_write_post, null);

        View backView = mCustomView.findViewById(R.id.back);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                confirmExit();
            }
        });

        actionBar.setCustomView(mCustomView, p);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        contentHolder = findViewById(R.id.content_holder);
        publishProgress = (TextView) findViewById(R.id.publish_progress);
        titleEdit = (EditText) findViewById(R.id.edt_title);
        // Fans-group posts use a different screen title and a title hint of 2 to 20 characters,
        // matching the minimum that submit checks.
        if (fansGroup) {
            TextView titleView = (TextView) mCustomView.findViewById(R.id.title);
            titleView.setText("发表动态");
            titleEdit.setHint("标题，2-20个字");
        }
        contentEdit = (EditText) findViewById(R.id.edt_content);

        forumButton = (TextView) mCustomView.findViewById(R.id.btn_menu);
        // With no forum chosen yet, focus is cleared so that the keyboard does not cover the forum
        // dialog that loadForums will open.
        if (canChangeForum) {
            if (forumId < 1L) {
                titleEdit.clearFocus();
                contentEdit.clearFocus();
            }
            loadForums();
            String forumName = getIntent().getStringExtra("forumName");
            // The forum name from the intent is shown first; in edit mode the post's own forum
            // name replaces it when that name is not empty.
            if (forumName != null) {
                forumButton.setText(forumName);
            }
            if (post != null) {
                if (post.tieba != null && !TextUtils.isEmpty(post.tieba.name)) {
                    forumButton.setText(post.tieba.name);
                }
                changeForumTarget = (PostCanComment) getIntent().getSerializableExtra("changeForum");
            }
            forumButton.setVisibility(View.VISIBLE);
            forumButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForumDialog();
                }
            });
        } else {
            forumButton.setVisibility(View.GONE);
        }

        // Reply mode: the title field is hidden and disabled so that it cannot take focus, and the
        // hint names the user being replied to when that name is not blank.
        if (postId > 0) {
            TextView titleView = (TextView) mCustomView.findViewById(R.id.title);
            titleView.setText("回帖");
            titleEdit.setEnabled(false);
            titleEdit.setClickable(false);
            titleEdit.setFocusable(false);
            titleEdit.setVisibility(View.GONE);
            findViewById(R.id.write_post_sep).setVisibility(View.GONE);
            if (!StringUtil.isBlank(beReplyUserName)) {
                contentEdit.setHint(String.format("回复%s", beReplyUserName));
            } else {
                contentEdit.setHint("回复");
            }
        } else if (post != null) {
            // Edit mode: topic links in the stored content become spans first, and emoticon codes
            // in that result become images second, so the editor shows both.
            TextView titleView = (TextView) mCustomView.findViewById(R.id.title);
            titleView.setText("编辑帖子");
            titleEdit.setText(post.title);
            contentEdit.setText(TopicSpans.parseTopicLinks(null, post.content));
            contentEdit.setText(EmoticonManager.getInstance().buildEmoticonSpannable(context, contentEdit.getText(),
                    MyApplication.getInstance().getEmoticonSize()));
            if (post.imageList != null && post.imageList.size() > 0) {
                for (ImageUrl imageUrl : post.imageList) {
                    // The small image URL is preferred; the full URL is used only when the small
                    // one is blank, and blank entries are skipped.
                    String smallImageUrl = imageUrl.smallImageUrl;
                    if (StringUtil.isBlank(smallImageUrl)) {
                        smallImageUrl = imageUrl.imageUrl;
                    }
                    if (!StringUtil.isBlank(smallImageUrl)) {
                        String url = smallImageUrl;
                        // Relative paths get the image host prepended so the entry starts with
                        // "http". That marks it as an existing image that publishPost will not
                        // upload again.
                        if (!url.startsWith("http")) {
                            url = "http://img.forum.example" + smallImageUrl;
                        }
                        picPaths.add(url);
                    }
                }
            }
            // Resources already linked to the post are turned into McResources tagged "post".
            // submitPost leaves them out of the new list, and ResAdapter records them when they
            // are removed.
            if (refResources != null && refResources.size() > 0) {
                for (PostRefResource refResource : refResources) {
                    McResources res = new McResources();
                    res.setId(refResource.resourceId);
                    res.setCoverImage(refResource.coverImage);
                    res.setTypeId(refResource.dataTypeId);
                    res.setBaseTypeId(refResource.innerTypeId);
                    res.setExt1("post");
                    resources.add(res);
                }
            }
        }

        // A preset topic on a new post starts the body with its topic span; in edit mode the topic
        // is already inside the stored content.
        if (topic != null && post == null) {
            contentEdit.setText(TopicSpans.createTopicSpan(null, topic));
        }

        // The watcher is attached only after the initial setText calls, so filling in existing
        // content is not treated as an edit to a topic span.
        contentWatcher = new ContentWatcher();
        contentEdit.addTextChangedListener(contentWatcher);

        tagLayout = findViewById(R.id.tag_layout);
        tagGroup = (FlowRadioGroup) findViewById(R.id.rg_tag);
        // Builds one radio button per post type. readwBuildTags repeats the same construction when
        // the forum changes.
        if (postTypes != null && postTypes.size() > 0) {
            tagLayout.setVisibility(View.VISIBLE);
            int horPadding = DensityUtil.dip2px(this, 15);
            int verPadding = DensityUtil.dip2px(this, 5);
            for (PostType t : postTypes) {
                // Overriding toggle lets a tap on the checked tag clear it. RadioGroup then
                // reports -1, which becomes tieTypeId.
                RadioButton button = new RadioButton(this) {
                    @Override
                    public void toggle() {
                        if (isChecked())
                            tagGroup.clearCheck();
                        else
                            tagGroup.check(getId());
                    }
                };
                button.setText(t.name);
                button.setId(t.id);
                if (tieTypeId == t.id)
                    button.setChecked(true);
                else
                    button.setChecked(false);
                // A transparent drawable removes the radio circle, so only the tag background
                // shows the checked state.
                button.setButtonDrawable(new ColorDrawable(0));
                button.setBackgroundResource(R.drawable.tag_button);
                button.setPadding(horPadding, verPadding, horPadding, verPadding);
                button.setTextColor(getResources().getColorStateList(R.color.tag_text_color));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                RadioGroup.LayoutParams buttonLp = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                buttonLp.gravity = Gravity.CENTER;
                buttonLp.topMargin = DensityUtil.dip2px(this, 5);
                buttonLp.rightMargin = buttonLp.topMargin;
                tagGroup.addView(button, buttonLp);
            }
            tagGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    tieTypeId = checkedId;
                }
            });
        } else {
            tagLayout.setVisibility(View.GONE);
        }
        // With no types from the intent or the edited post, they are fetched in the background for
        // the current forum.
        if (postTypes == null || postTypes.size() == 0) {
            readwLoadTypes(forumId);
        }

        publishButton = findViewById(R.id.btn_publish);
        publishButton.setOnClickListener(this);
        picButton = findViewById(R.id.btn_pic);
        findViewById(R.id.btn_pic_layout).setOnClickListener(this);
        emoticonButton = findViewById(R.id.btn_emoticon);
        emoticonLayout = findViewById(R.id.btn_emoticon_layout);
        emoticonLayout.setOnClickListener(this);
        picNumView = (TextView) findViewById(R.id.pic_num);
        resButton = findViewById(R.id.btn_res);
        View resLayout = findViewById(R.id.btn_res_layout);
        resLayout.setOnClickListener(this);
        // Resources can only be attached to posts, not to replies.
        if (postId > 0) {
            resLayout.setVisibility(View.GONE);
        } else {
            resLayout.setVisibility(View.VISIBLE);
        }
        resNumView = (TextView) findViewById(R.id.res_num);
        topicLayout = findViewById(R.id.btn_topic_layout);
        topicLayout.setOnClickListener(this);
        topicButton = findViewById(R.id.btn_topic);

        // The red-packet button is added only for a new or edited post outside fans groups and
        // without a preset topic. It goes into the same row as the topic button with weight 1.
        if (postId <= 0 && !fansGroup && topic == null) {
            try {
                // 插入 红包(hongbao) 图标
                ViewGroup topicLayoutParent = (ViewGroup) topicLayout.getParent();
                android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
                wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
                wrap.setGravity(Gravity.CENTER);
                TextView iconTV = new TextView(this);
                iconTV.setText("🧧");
                iconTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                TextView labelTV = new TextView(this);
                labelTV.setText("红包");
                labelTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                labelTV.setTextColor(0xFF724719);
                wrap.addView(iconTV);
                wrap.addView(labelTV);
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                        0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                topicLayoutParent.addView(wrap, lp);
                wrap.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        showHongbaoDialog();
                    }
                });
            } catch (Throwable ignored) {
                // If building the button throws, the stack trace is printed and the screen carries
                // on without it.
                ignored.printStackTrace();
            }
        }

        if (postId <= 0) {
            try {
                // 插入 视频(video) 按钮，点击后在正文中插入 [video] 标记
                android.view.ViewGroup pl = (android.view.ViewGroup) topicLayout.getParent();
                // The video button is built by hand like the red-packet one and placed in the same
                // row, but it appears in every post mode, including fans groups.
                android.widget.LinearLayout vw = new android.widget.LinearLayout(this);
                vw.setOrientation(android.widget.LinearLayout.VERTICAL);
                vw.setGravity(Gravity.CENTER);
                TextView vi = new TextView(this);
                vi.setText("▶");
                vi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                TextView vl = new TextView(this);
                vl.setText("视频");
                vl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                vl.setTextColor(0xFF724719);
                vw.addView(vi);
                vw.addView(vl);
                android.widget.LinearLayout.LayoutParams vlp = new android.widget.LinearLayout.LayoutParams(
                        0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                pl.addView(vw, vlp);
                vw.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        readwInsertVideo();
                    }
                });
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        // The three checks below can each hide the topic button: a preset topic, fans-group mode
        // and reply mode.
        if (topic != null) {
            topicEditable = false;
            topicLayout.setVisibility(View.GONE);
        }
        if (fansGroup) {
            resLayout.setVisibility(View.GONE);
            topicLayout.setVisibility(View.GONE);
        }
        if (postId > 0) {
            topicLayout.setVisibility(View.GONE);
        }

        // One horizontal RecyclerView shows either picture or resource thumbnails; showPicPanel
        // and showResPanel swap its adapter.
        selectedHolder = findViewById(R.id.selected_holder);
        selectedHolder.setVisibility(View.GONE);
        selectedHint = (TextView) findViewById(R.id.selected_hint);
        selectedView = (RecyclerView) findViewById(R.id.selected_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedView.setLayoutManager(layoutManager);
        // Adds a 6 dp gap between thumbnails.
        RecyclerView.ItemDecoration itemDecoration = new SpaceItemDecoration(DensityUtil.dip2px(this, 6));
        selectedView.addItemDecoration(itemDecoration);
        picAdapter = new PicAdapter();
        resAdapter = new ResAdapter();

        // These filters cap typed or pasted input at 20 and 1400 UTF-16 characters. submit checks
        // the lengths again after filtering the text.
        titleEdit.setFilters(new InputFilter[]{new LengthFilter(this, 20, "标题不能大于20个字")});
        contentEdit.setFilters(new InputFilter[]{new LengthFilter(this, 1400, "内容不能大于1400个字")});
        // A drop in the content holder's height, such as the keyboard opening, closes the picture,
        // resource and emoticon panels. On small screens the tag row also hides on a drop and
        // comes back when the height grows, for example 1200 to 700 pixels hides it and 700 to
        // 1200 shows it.
        contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int contentHeight = contentHolder.getHeight();
                        if (contentHeight < lastKeyboardHeight) {
                            hidePanels();
                        }
                        if (smallScreen) {
                            if (contentHeight < lastKeyboardHeight) {
                                hideTagLayout();
                            } else if (contentHeight > lastKeyboardHeight) {
                                showTagLayout();
                            }
                        }
                        // Stored on every pass, so the next layout compares against the latest
                        // height.
                        lastKeyboardHeight = contentHeight;
                    }
                });

        // The emoticon button is only visible while the content field has focus, because emoticons
        // are only inserted there.
        contentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emoticonLayout.setVisibility(View.VISIBLE);
                } else {
                    emoticonLayout.setVisibility(View.GONE);
                }
            }
        });

        // Packs are loaded before the pager adapter is created, which shows them.
        EmoticonManager.loadPacks();
        emoticonPager = (ViewPager) findViewById(R.id.emoticon_pager);
        emoticonAdapter = new EmoticonFragmentAdapter(getSupportFragmentManager(), this);
        emoticonPager.setAdapter(emoticonAdapter);
    }

    /**
     * The dialog is built once with the forum list as it is at that moment and reused afterwards.
     * Picking a forum switches forumId, resets the tag selection to 0 and rebuilds the tags from
     * the forum's types, fetching them when the forum has none.
     */
    public void showForumDialog() {
        if (forumDialog == null) {
            forumDialog = new ForumChooseDialog(context,
                    R.style.version_dialog, forums, forumId, changeForumTarget);
            forumDialog.setOnForumChooseListener(new ForumChooseDialog.ForumChooseListener() {
                @Override
                public void onForumChosen(int pos, Forum forum) {
                    if (forum != null) {
                        forumId = forum.id;
                        forumButton.setText(forum.name);
                        tieTypeId = 0;
                        readwBuildTags(forum.tieTypes);
                        // readwBuildTags has already hidden the tag row for an empty list; the
                        // fetch fills it in later if the server returns types.
                        if (forum.tieTypes == null || forum.tieTypes.size() == 0)
                            readwLoadTypes(forum.id);
                    }
                }

                @Override
                public void onNotAllowed(String message) {
                    if (StringUtil.isBlank(message)) {
                        return;
                    }
                    ToastUtil.show(WritePostActivity.this, message);
                }
            });
        }
        forumDialog.show();
    }

    private void loadForums() {
        // Asks for the first page of up to 100 forums. A failure is ignored, which leaves the list
        // empty.
        ApiClient.getInstance().getForumList(1, 100, new ApiCallback2<ForumList>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errMsg) {
            }

            @Override
            public void onApiSuccess(ForumList result) {
                // The list is appended to, not replaced, so forumDialog, which was given this same
                // list, sees the loaded forums.
                if (isFinishing()) return;
                try {
                    if (result != null && result.items != null && result.items.size() > 0) {
                        forums.addAll(result.items);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                // When no forum was chosen, the one with the fixed default name is preselected, or
                // the first forum if none matches, and the dialog opens so the user can confirm or
                // change it.
                if (canChangeForum && forumId < 1L) {
                    Forum def = null;
                    for (Forum f : forums) {
                        if (f.name.equals("矿工灌水")) {
                            def = f;
                            break;
                        }
                    }
                    if (def == null && forums.size() > 0) def = forums.get(0);
                    if (def != null) {
                        forumButton.setText(def.name);
                        forumId = def.id;
                    }
                    showForumDialog();
                }
            }
        });
    }

    /**
     * Hides the keyboard only when a view has focus and is attached to a window.
     */
    public void hideKeyboard() {
        if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Focuses the title in post modes, or the body in reply mode where the title is hidden. The
     * keyboard is requested 200 ms later.
     */
    public void showInputDelayed() {
        final EditText editText;
        if (titleEdit.getVisibility() == View.VISIBLE) {
            editText = titleEdit;
        } else {
            editText = contentEdit;
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // TimerTask runs on the Timer's own thread, so the keyboard call is posted back to the
        // view's UI thread. The timer cancels itself after its single run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                editText.post(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)
                                editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }
                });
            }

        };
        timer.schedule(task, 200);
    }

    /**
     * The keyboard is hidden first, and the panel appears 100 ms later, which gives the keyboard
     * time to close before the layout changes.
     */
    private void showPicPanel() {
        hideKeyboard();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                picButton.setSelected(true);
                resButton.setSelected(false);
                emoticonButton.setSelected(false);
                ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                emoticonPager.setVisibility(View.GONE);
                selectedHolder.setVisibility(View.VISIBLE);
                selectedView.setAdapter(picAdapter);
                // Scrolls to the last item, which is the add tile while fewer than nine images are
                // picked.
                selectedView.scrollToPosition(picAdapter.getItemCount() - 1);
                refreshPicCount();
            }
        }, 100);
    }

    /**
     * The button icon changes to the keyboard icon at once, while the pager appears after a 200 ms
     * delay. hidePanels puts the emoticon icon back.
     */
    private void showEmoticonPanel() {
        hideKeyboard();
        ((ImageView) emoticonButton).setImageResource(R.drawable.input_icon);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                emoticonButton.setSelected(true);
                picButton.setSelected(false);
                resButton.setSelected(false);
                emoticonPager.setVisibility(View.VISIBLE);
                selectedHolder.setVisibility(View.GONE);
            }
        }, 200);
    }

    /**
     * Same as showPicPanel, but it shows the resource adapter and scrolls to the add tile, or to
     * the fifth resource when the list is full.
     */
    private void showResPanel() {
        hideKeyboard();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                picButton.setSelected(false);
                emoticonButton.setSelected(false);
                ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                resButton.setSelected(true);
                emoticonPager.setVisibility(View.GONE);
                selectedHolder.setVisibility(View.VISIBLE);
                selectedView.setAdapter(resAdapter);
                selectedView.scrollToPosition(resAdapter.getItemCount() - 1);
                refreshResCount();
            }
        }, 100);
    }

    /**
     * Shows the tag row only when there are types to show.
     */
    public void showTagLayout() {
        if (postTypes != null && postTypes.size() > 0) {
            tagLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideTagLayout() {
        tagLayout.setVisibility(View.GONE);
    }

    /**
     * Deselects all three tool buttons and hides both panels. It then opens the keyboard on the
     * body after 200 ms, so closing a panel goes back to typing.
     */
    public void hidePanels() {

        picButton.setSelected(false);
        resButton.setSelected(false);
        emoticonButton.setSelected(false);
        selectedHolder.setVisibility(View.GONE);
        emoticonPager.setVisibility(View.GONE);
        ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showKeyboard(contentEdit);
            }
        }, 200);
    }

    public void showKeyboard(EditText editText) {
        if (editText == null)
            return;
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Opens resource search in selection mode, starting on the map resource type. The pick comes
     * back as request 3.
     */
    public void openResourceSearch() {
        Intent intent = new Intent(this, McResourceSearchActivity.class);
        intent.putExtra("baseTypeId", McResourceBaseTypeEnums.Map.getCode());
        intent.putExtra("selectMode", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Topic search for the current forum; the chosen topic comes back as request 4.
     */
    private void openTopicSearch() {
        Intent intent = new Intent(this, TopicSearchActivity.class);
        intent.putExtra("forumId", forumId);
        startActivityForResult(intent, 4);
    }

    /**
     * Offers camera or album while fewer than nine images are picked; the toast reports the limit
     * of 9.
     */
    public void pickImage() {
        if (picPaths.size() >= 9) {
            ToastUtil.show(getApplicationContext(), String.format(getResources().getString(
                    R.string.toast_topic_detail_add_nomore_pic), 9));
            return;
        }
        if(actionSheet==null) {
            actionSheet = new ActionSheet(this);
        }
        actionSheet.show(null,new String[]{getResources().getString(R.string.take_picture),getResources().getString(R.string.pick_from_album)}, new ActionSheetListener.ItemCallback<Integer>() {
            @Override
            public void onItemSelected(Integer data) {
                // Index 0 is the camera. If the permission request returns false, the sheet stays
                // open and nothing is launched.
                if(data == 0 ){
                    if(!UiUtil.requestPermission(WritePostActivity.this, Manifest.permission.CAMERA, new int[]{204})) {
                        return ;
                    }
                    // The camera writes to a timestamp-named file under the app folder on external
                    // storage. onActivityResult (request 2) finds the file again through
                    // cameraFileName.
                    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File dir = new File(Environment.getExternalStorageDirectory(), "mctools/user");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    cameraFileName = String.valueOf(System.currentTimeMillis());
                    File file = new File(dir, cameraFileName);
                    Uri imageUri = Uri.fromFile(file);
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            imageUri);
                    // If no app can take pictures, the request is dropped silently.
                    try {
                        startActivityForResult(openCameraIntent, 2);
                    } catch (ActivityNotFoundException e) {

                    }
                }else if(data ==1){
                    // Index 1 is the album, which needs storage write permission first.
                    if(!UiUtil.requestPermission(WritePostActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE, new int[0])){
                        return ;
                    }
                    WritePostActivity.this.pickFromAlbum();
                }
                actionSheet.dismiss();
            }
        });
    }

    /**
     * Positions outside the list are ignored, including the add tile's position. The previewer
     * returns its list under request 0, the same as the album picker.
     */
    public void previewImage(int position) {
        if (position < 0 || position >= picPaths.size()) {
            return;
        }
        Intent intent = new Intent(context, PreviewImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filelist", picPaths);
        bundle.putStringArrayList("allfilelist", picPaths);
        intent.putExtra("pickNum", picPaths.size());
        intent.putExtra("filelist", bundle);
        intent.putExtra("pos", position);
        startActivityForResult(intent, 0);
    }

    public void openResource(int position) {
        // Opens the detail screen of a linked resource.
        McResources res = resources.get(position);
        if (res == null) {
            return;
        }
        ResourceDetailActivity.startDetailActivity(this, res.getBaseTypeId(), res.getId());
    }

    /**
     * The current paths go to the picker, and its result (request 0) replaces picPaths entirely;
     * the limit passed is 9.
     */
    public void pickFromAlbum() {
        Intent intent = new Intent(this, ImgFileListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filelist", picPaths);
        intent.putExtra("filelist", bundle);
        intent.putExtra("pickNum", 9);
        startActivityForResult(intent, 0);
    }

    /**
     * Shows the count badge only for a non-empty list. The shared hint shows picked and remaining
     * counts out of 9, for example 3 picked gives 3 and 6.
     */
    public void refreshPicCount() {
        if (picPaths.size() > 0) {
            picNumView.setText(String.valueOf(picPaths.size()));
            picNumView.setVisibility(View.VISIBLE);
        } else {
            picNumView.setVisibility(View.GONE);
        }
        selectedHint.setText(String.format("已选%d张图片，还剩%d张可选", picPaths.size(), 9 - picPaths.size()));
    }

    /**
     * Same as refreshPicCount with a limit of 5. Both methods write the same selectedHint, so the
     * last one called decides the text.
     */
    public void refreshResCount() {
        if (resources.size() > 0) {
            resNumView.setText(String.valueOf(resources.size()));
            resNumView.setVisibility(View.VISIBLE);
        } else {
            resNumView.setVisibility(View.GONE);
        }
        selectedHint.setText(String.format("已选%d个资源，还剩%d个可选", resources.size(), 5 - resources.size()));
    }

    /** 按宽高比算缩略图展示宽度，限制在高度的 1/3 到 3 倍之间 */
    private int readwThumbWidth(int w, int h, int height) {
        // Missing dimensions give a square thumbnail. For example, 4000x1000 at height 300 would
        // give 1200 but is capped at 900, and 100x1000 would give 30 but is raised to 100.
        if (w <= 0 || h <= 0) return height;
        int width = (int) (height * ((float) w / h));
        int min = height / 3, max = height * 3;
        if (width < min) width = min;
        if (width > max) width = max;
        return width;
    }

    /** 按板块重建「帖子类型」标签组 */
    private void readwBuildTags(List<PostType> types) {
        // The views are looked up again if the fields are still null, so this also works if called
        // before initViews has set them.
        try {
            if (tagGroup == null || tagLayout == null) {
                tagLayout = findViewById(R.id.tag_layout);
                tagGroup = (com.selbezo.app.widget.FlowRadioGroup) findViewById(R.id.rg_tag);
            }
            if (tagGroup == null || tagLayout == null) return;
            tagGroup.removeAllViews();
            if (types == null || types.size() == 0) {
                tagLayout.setVisibility(View.GONE);
                return;
            }
            // postTypes is replaced only by a non-empty list; for an empty list the previous value
            // stays.
            postTypes = types;
            int horPadding = DensityUtil.dip2px(this, 15);
            int verPadding = DensityUtil.dip2px(this, 5);
            // If no new tag matches the current tieTypeId, tieTypeId becomes 0, so a type from the
            // old forum is not sent with the new one.
            boolean anyChecked = false;
            for (PostType t : types) {
                // Null entries are skipped, and a null name shows as empty text.
                if (t == null) continue;
                // The same toggle override as in initViews: tapping the checked tag clears it.
                RadioButton rb = new RadioButton(this) {
                    @Override
                    public void toggle() {
                        if (isChecked()) tagGroup.clearCheck();
                        else tagGroup.check(getId());
                    }
                };
                rb.setText(t.name == null ? "" : t.name);
                rb.setId(t.id);
                boolean ck = (tieTypeId == t.id);
                rb.setChecked(ck);
                anyChecked = anyChecked || ck;
                rb.setButtonDrawable(new ColorDrawable(0));
                rb.setBackgroundResource(R.drawable.tag_button);
                rb.setPadding(horPadding, verPadding, horPadding, verPadding);
                rb.setTextColor(getResources().getColorStateList(R.color.tag_text_color));
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                lp.topMargin = DensityUtil.dip2px(this, 5);
                lp.rightMargin = lp.topMargin;
                tagGroup.addView(rb, lp);
            }
            tagGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    tieTypeId = checkedId;
                }
            });
            if (!anyChecked) tieTypeId = 0;
            tagLayout.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /** 后台请求 /tieba/info-<id>.html，读 result.tieTypes 拼出 PostType 后重建标签 */
    private void readwLoadTypes(final long forumId) {
        // An unset forum (0 or below) simply clears the tags, with no request.
        if (forumId <= 0) { readwBuildTags(null); return; }
        // The request runs on a separate thread and the result goes back to the UI thread. Any
        // error leaves the list empty or partly filled.
        new Thread(new Runnable() {
            public void run() {
                final List<PostType> out = new ArrayList<PostType>();
                try {
                    // Reads the forum info page and takes the result object's tieTypes array.
                    String json = com.selbezo.compat.RuleApiBridge.publicGet("/tieba/info-" + forumId + ".html");
                    org.json.JSONObject o = new org.json.JSONObject(json);
                    org.json.JSONObject r = o.optJSONObject("result");
                    org.json.JSONArray arr = r == null ? null : r.optJSONArray("tieTypes");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            org.json.JSONObject t = arr.optJSONObject(i);
                            if (t == null) continue;
                            PostType pt = new PostType();
                            pt.id = t.optInt("id");
                            pt.name = t.optString("name");
                            pt.orderNum = t.optInt("orderNum");
                            pt.tiebaId = t.optInt("tiebaId");
                            // Types with id 0 or below, including those where "id" is missing, are
                            // dropped.
                            if (pt.id > 0) out.add(pt);
                        }
                    }
                } catch (Throwable ignored) {
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The rebuild is skipped if the activity is closing, or if the user
                        // switched forums while the request was running. For example, a reply for
                        // forum 5 that arrives after forum 8 was picked is dropped.
                        if (isFinishing()) return;
                        if (forumId != WritePostActivity.this.forumId) return;
                        readwBuildTags(out);
                    }
                });
            }
        }, "readw-types").start();
    }

    /** 插入 [video]url[/video]：粘贴 B 站/优酷链接，用 ReadwVideo 校验 */
    private void readwInsertVideo() {
        // Asks for a video link and inserts a [video]url[/video] tag at the cursor in the body.
        // ReadwVideo.canPlay decides which links are accepted.
        try {
            final android.widget.EditText et = new android.widget.EditText(this);
            et.setHint("粘贴 B站 / 优酷 视频链接（b23.tv 短链也行）\n例：https://b23.tv/Lh72IT8");
            et.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
            et.setMinLines(2);
            // The field is prefilled from the clipboard only when the trimmed clipboard text is
            // itself a playable link. Clipboard errors are ignored.
            try {
                android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                    String s = String.valueOf(cm.getPrimaryClip().getItemAt(0).coerceToText(this));
                    if (com.selbezo.compat.ReadwVideo.canPlay(s.trim())) et.setText(s.trim());
                }
            } catch (Throwable ignored) {}
            new android.app.AlertDialog.Builder(this)
                    .setTitle("插入视频")
                    .setView(et)
                    .setPositiveButton("插入", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) {
                            String raw = et.getText() == null ? "" : et.getText().toString().trim();
                            String url = raw;
                            // When the whole input is not playable, http or https URLs are pulled
                            // out of it and the first playable one is used. A URL ends at
                            // whitespace, a quote, an angle bracket or a closing bracket,
                            // including full-width ones, so a link wrapped in surrounding text
                            // still matches.
                            if (!com.selbezo.compat.ReadwVideo.canPlay(url)) {
                                java.util.regex.Matcher m = java.util.regex.Pattern.compile("https?://[^\\s\"'<>）)】]+").matcher(raw);
                                while (m.find()) {
                                    String c = m.group();
                                    if (com.selbezo.compat.ReadwVideo.canPlay(c)) { url = c; break; }
                                }
                            }
                            // Nothing is inserted without a playable link; the toast says that no
                            // video link was found.
                            if (!com.selbezo.compat.ReadwVideo.canPlay(url)) {
                                ToastUtil.show(getApplicationContext(), "没识别到 B站/优酷 视频链接");
                                return;
                            }
                            String text = "[video]" + url + "[/video]";
                            android.text.Editable ed = contentEdit.getText();
                            int pos = contentEdit.getSelectionStart();
                            // If the cursor position is invalid, the tag goes at the end of the
                            // text.
                            if (pos < 0 || pos > ed.length()) pos = ed.length();
                            ed.insert(pos, text);
                            ToastUtil.show(getApplicationContext(), "已插入视频，发布后可在帖子里直接播放");
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Asks the server whether the user may post or reply before sending anything. A result code of
     * 1 allows it; any other code, or a failure, resets canSubmit and shows the server message.
     */
    private void publishPost() {
        if (context == null) return;
        // New or edited post. The edited post's id goes to the permission check, or 0 for a new
        // post.
        if (postId < 0) {
            ApiClient.getInstance().checkCanPost(forumId, post != null ? post.id : 0,
                    new ApiCallback2<PostCanComment>() {
                        @Override
                        public boolean isCanceled() {
                            return isFinishing();
                        }

                        @Override
                        public void onApiSuccess(PostCanComment result) {
                            if (context == null || isFinishing() || result == null) {
                                return;
                            }
                            if (result.canSubmitCode == 1) {
                                mPostCanComment = result;
                                // Only local paths are uploaded; "http" entries are images the
                                // edited post already has. When no local paths remain, the post is
                                // submitted directly.
                                ArrayList<String> newPaths = new ArrayList<String>();
                                if (picPaths.size() > 0) {
                                    for (String p : picPaths) {
                                        if (!p.startsWith("http")) {
                                            newPaths.add(p);
                                        }
                                    }
                                }
                                if (newPaths.size() > 0) {
                                    uploadImages(newPaths);
                                } else {
                                    submitPost();
                                }
                            } else {
                                canSubmit = true;
                                publishProgress.setVisibility(View.GONE);
                                if (result.canSubmitMsg != null) {
                                    ToastUtil.show(context, result.canSubmitMsg);
                                }
                            }
                        }

                        @Override
                        public void onApiFailure(int err, String errMsg) {
                            if (context == null || isFinishing()) {
                                return;
                            }
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            ToastUtil.show(context, errMsg);
                        }

                    }
            );
        } else {

            // Reply mode. Here every entry in picPaths is uploaded, because replies never start
            // with existing images.
            ApiClient.getInstance().checkCanComment(postId, beReplyUserId, new ApiCallback2<ApiResponse<PostCanComment>>() {
                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<PostCanComment> result) {
                    if (isFinishing()) {
                        return;
                    }
                    // The response wrapper must report success and contain a result; otherwise the
                    // wrapper's message is shown.
                    if (result.isSuccess() && result.getResult() != null) {
                        mPostCanComment = result.getResult();

                        if (result.getResult().canSubmitCode == 1) {
                            if (picPaths.size() > 0) {
                                uploadImages(picPaths);
                            } else {
                                submitComment();
                            }
                        } else {
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            ToastUtil.show(getApplicationContext(), result.getResult().canSubmitMsg);
                        }
                    } else {
                        canSubmit = true;
                        publishProgress.setVisibility(View.GONE);
                        ToastUtil.show(getApplicationContext(), result.getMsg());
                    }
                }

                @Override
                public void onApiFailure(int err, String errMsg) {
                    if (context == null || isFinishing()) {
                        return;
                    }
                    canSubmit = true;
                    publishProgress.setVisibility(View.GONE);
                    ToastUtil.show(getApplicationContext(), errMsg);
                }
            });
        }
    }

    /**
     * Uploads the given paths one by one on a worker thread. On the UI thread it then either
     * reports a failure or stores the results in uploadedImages and goes on to submitComment
     * (reply mode) or submitPost.
     */
    public void uploadImages(final ArrayList<String> paths) {
        if (context == null || paths == null || paths.size() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ContributeImageItem> contItemList = new ArrayList<ContributeImageItem>();
                String errorMsg = null;
                // The loop stops at the first failed upload, so the images uploaded before it are
                // not used. Empty paths are skipped.
                for (int i = 0, l = paths.size(); i < l; i++) {
                    String path = paths.get(i);
                    if (path == null || path.length() == 0) {
                        continue;
                    }
                    // 上传失败时返回 null
                    String url = com.selbezo.compat.RuleApiBridge.uploadImagePath(path);
                    // Only the returned URL is set; title, width and height are sent empty or
                    // zero.
                    if (url != null) {
                        ContributeImageItem item = new ContributeImageItem();
                        item.setBigImageUrl(url);
                        item.setImageTitle("");
                        item.setImageWidth(0);
                        item.setImageHeight(0);
                        contItemList.add(item);
                    } else {
                        errorMsg = "图片上传失败，请检查网络后重试";
                        break;
                    }
                }

                final String msg = errorMsg;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (context == null || isFinishing()) {
                            return;
                        }
                        // A run that ends with no uploaded items, for example when every path was
                        // empty, is also treated as a failure.
                        if (msg != null || contItemList.size() == 0) {
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            ToastUtil.show(context, msg == null ? "图片上传失败，请检查网络后重试" : msg);
                            return;
                        }
                        uploadedImages = contItemList;
                        if (postId > 0) {
                            submitComment();
                        } else {
                            submitPost();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Results of the latest successful upload; still null when no upload has happened yet.
     */
    private List<ContributeImageItem> uploadedImages;
    /**
     * The permission result from publishPost. Its token is needed by submitPost and submitComment,
     * so those must only run after a successful check.
     */
    private PostCanComment mPostCanComment;

    /**
     * Sends an edit or a new post using title, content and tieTypeId as prepared by submit and the
     * images from uploadImages.
     */
    public void submitPost() {
        if (context == null) {
            return;
        }
        // The permission token is combined with a cached value through XorCipher, and the result
        // goes to both API calls below.
        String forumCipherText = XorCipher.encrypt(mPostCanComment.selbezoToken, CachedValueHolder.getCachedValue());
        if (post != null) {
            // Only resources picked on this screen are sent as additions. Existing ones, tagged
            // "post", stay linked unless they are in deletedPostResources.
            ArrayList<McResources> newResources = new ArrayList<McResources>();
            if (resources.size() > 0) {
                for (McResources r : resources) {
                    if (!"post".equals(r.getExt1())) {
                        newResources.add(r);
                    }
                }
            }
            ApiClient.getInstance().editPost(forumCipherText, forumId, post.id, tieTypeId,
                    title, content, uploadedImages, newResources, deletedImageTieIds, deletedPostResources,
                    new ApiCallback2<ApiResponse>() {
                        @Override
                        public boolean isCanceled() {
                            return isFinishing();
                        }

                        @Override
                        public void onApiSuccess(ApiResponse result) {
                            if (context == null || isFinishing()) {
                                return;
                            }
                            // On success the in-flight flag and progress are reset, content is
                            // cleared and cached feeds are marked as changed before the activity
                            // finishes.
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            content = null;
                            // 标记发帖数据已更改
                            com.selbezo.compat.RuleApiBridge.markFeedDirty();
                            ToastUtil.show(getApplicationContext(), result.getMsg());
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onApiFailure(int err, String errMsg) {
                            if (context == null || isFinishing()) {
                                return;
                            }
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            ToastUtil.show(context, errMsg);
                        }
                    }
            );
        } else {

            ApiClient.getInstance().addPost(forumCipherText, fansGroup, forumId, tieTypeId, title, content, uploadedImages, resources,
                    new ApiCallback2<ApiResponse<Map<String, Long>>>() {
                        @Override
                        public boolean isCanceled() {
                            return isFinishing();
                        }

                        @Override
                        public void onApiSuccess(ApiResponse<Map<String, Long>> apiResponse) {
                            if (context == null || isFinishing()) {
                                return;
                            }
                            // The statistics event depends on where the screen was opened: from
                            // hot, from a normal forum, or from a fans group.
                            if(!fansGroup) {
                                if (fromHot) {
                                    StatisticsUtil.onEvent(WritePostActivity.this, "write_post_from_hot_success", (String) null);
                                } else {
                                    StatisticsUtil.onEvent(WritePostActivity.this, "write_post_success", (String) null);
                                }
                            }else{
                                StatisticsUtil.onEvent(WritePostActivity.this, "vfans_write_post_success", (String) null);
                            }
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            content = null;
                            // 标记发帖数据已更改
                            com.selbezo.compat.RuleApiBridge.markFeedDirty();
                            ToastUtil.show(getApplicationContext(), apiResponse.getMsg());
                            // Coming from hot, the new post's tieId is used to open its detail
                            // screen, and this activity finishes 200 ms later. Without a tieId it
                            // returns RESULT_OK like the other paths.
                            if (fromHot) {
                                Map<String, Long> result = apiResponse.getResult();
                                if (result != null && result.get("tieId") != null) {
                                    String id = String.valueOf(result.get("tieId"));
                                    Intent intent = new Intent(context, TopicDetailActivity.class);
                                    intent.putExtra("postId", id);
                                    intent.putExtra("forumId", forumId);
                                    startActivity(intent);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            finish();
                                        }
                                    }, 200);
                                } else {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } else {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }

                        @Override
                        public void onApiFailure(int err, String errMsg) {
                            if (context == null || isFinishing()) {
                                return;
                            }
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            ToastUtil.show(context, errMsg);
                        }
                    }
            );
        }
    }

    /**
     * Sends a reply with the prepared content and any uploaded images. The reply targets postId
     * and the comment in commentId.
     */
    public void submitComment() {
        if (StringUtil.isBlank(content) && uploadedImages != null && uploadedImages.size() < 1) {
            return;
        }
        // Without a network connection, the in-flight flag is reset and a connection toast is
        // shown.
        if (NetToolUtil.isNetworkAvailable(this)) {
            ApiClient.getInstance().addComment(1, postId, content, mPostCanComment.selbezoToken, uploadedImages,
                    new ApiCallback2<ApiResponse<CommentId>>() {
                        @Override
                        public boolean isCanceled() {
                            return isFinishing();
                        }

                        @Override
                        public void onApiSuccess(ApiResponse<CommentId> apiResponse) {
                            if (isFinishing()) {
                                return;
                            }
                            if (apiResponse.isSuccess()) {
                                StatisticsUtil.onEvent(WritePostActivity.this, "post_addcomment_success", (String) null);
                                ToastUtil.show(getApplicationContext(), apiResponse.getMsg());
                                Intent intent = new Intent();
                                // The caller receives the new comment id and whether images were
                                // attached. The picked and uploaded lists are cleared before
                                // finishing.
                                intent.putExtra("commentId", apiResponse.getResult().tieCmtId);
                                intent.putExtra("hasImage", uploadedImages != null && uploadedImages.size() > 0);
                                if (uploadedImages != null) {
                                    uploadedImages.clear();
                                }
                                if (picPaths != null) {
                                    picPaths.clear();
                                }
                                hideKeyboard();
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                canSubmit = true;
                                publishProgress.setVisibility(View.GONE);
                                ToastUtil.show(getApplicationContext(), apiResponse.getMsg());
                            }
                        }

                        @Override
                        public void onApiFailure(int err, String errMsg) {
                            if (context == null || isFinishing()) {
                                return;
                            }
                            canSubmit = true;
                            publishProgress.setVisibility(View.GONE);
                            ToastUtil.show(getApplicationContext(), errMsg);
                        }
                    }, new long[]{commentId});
        } else {
            canSubmit = true;
            publishProgress.setVisibility(View.GONE);
            ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
        }
    }

    /**
     * Parses a trimmed integer. Any failure, including null or non-numeric text, gives 0; for
     * example " 12 " gives 12 and "abc" gives 0.
     */
    private static int hongbaoParse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return 0; }
    }

    /** 发红包：设置盒币红包信息（总盒币/份数/固定份量），发表时生效 */
    private void showHongbaoDialog() {
        // Once the packet has been sent (id above zero), it can no longer be edited or removed.
        if (mHongbaoId > 0) {
            ToastUtil.show(this, "盒币已发出，不可修改");
            return;
        }
        // The dialog body is built in code: a status line and three numeric rows for total coins,
        // number of shares and an optional fixed amount per share.
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(p, (int) (p * 0.6f), p, 0);

        TextView tip = new TextView(this);
        // The status line says whether a packet is already set; in both cases, coins are only
        // charged when the post is published.
        tip.setText(mHongbaoOn ? "已设置盒币红包，发表时扣款" : "发表成功时才从盒币余额中扣款");
        tip.setTextColor(0xFFB89B78);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        wrap.addView(tip);

        // 行1 总盒币
        android.widget.LinearLayout r1 = new android.widget.LinearLayout(this);
        TextView l1 = new TextView(this); l1.setText("总共发盒币"); l1.setTextColor(0xFF724719);
        final android.widget.EditText et1 = new android.widget.EditText(this);
        et1.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et1.setHint("0"); et1.setText(mHongbaoTotal);
        r1.addView(l1); r1.addView(et1, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // 行2 份数
        android.widget.LinearLayout r2 = new android.widget.LinearLayout(this);
        TextView l2 = new TextView(this); l2.setText("发几个人"); l2.setTextColor(0xFF724719);
        final android.widget.EditText et2 = new android.widget.EditText(this);
        et2.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et2.setHint("0"); et2.setText(mHongbaoCount);
        r2.addView(l2); r2.addView(et2, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // 行3 固定份量（留空=随机）
        android.widget.LinearLayout r3 = new android.widget.LinearLayout(this);
        TextView l3 = new TextView(this); l3.setText("每人固定数量（选填）"); l3.setTextColor(0xFF724719);
        final android.widget.EditText et3 = new android.widget.EditText(this);
        et3.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et3.setHint("不填则随机"); et3.setText(mHongbaoFixed);
        r3.addView(l3); r3.addView(et3, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        wrap.addView(r1); wrap.addView(r2); wrap.addView(r3);

        new android.app.AlertDialog.Builder(this)
                .setTitle("发盒币红包")
                .setView(wrap)
                .setPositiveButton("完成", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // The dialog only validates and saves its input here; submit sends the
                        // packet when the post is published.
                        String a = et1.getText().toString().trim();
                        String b = et2.getText().toString().trim();
                        String f = et3.getText().toString().trim();
                        int total = hongbaoParse(a);
                        int count = hongbaoParse(b);
                        int fixed = f.length() == 0 ? 0 : hongbaoParse(f);
                        if (total <= 0 || count <= 0) { ToastUtil.show(WritePostActivity.this, "总盒币和份数必须大于 0"); return; }
                        // At most 100 shares are accepted.
                        if (count > 100) { ToastUtil.show(WritePostActivity.this, "最多只能发100份"); return; }
                        // A fixed amount must equal the integer share of the total. With 100 coins
                        // over 3 shares the share is 33, so 33 is accepted and 34 is rejected.
                        if (fixed > 0 && fixed != total / count) { ToastUtil.show(WritePostActivity.this, "单人固定数量与总盒币不匹配"); return; }
                        // In random mode every share needs at least one coin, so 5 coins for 6
                        // people is rejected.
                        if (fixed == 0 && total < count) { ToastUtil.show(WritePostActivity.this, "每人至少领取1个盒币"); return; }
                        mHongbaoOn = true;
                        mHongbaoId = 0;
                        mHongbaoTotal = a;
                        mHongbaoCount = b;
                        mHongbaoFixed = f;
                        ToastUtil.show(WritePostActivity.this, "红包已设置，发表时生效");
                    }
                })
                .setNeutralButton("删除盒币", new android.content.DialogInterface.OnClickListener() {
                    // Removing the packet clears the flag and all saved inputs.
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        mHongbaoOn = false; mHongbaoId = 0;
                        mHongbaoTotal = ""; mHongbaoCount = ""; mHongbaoFixed = "";
                        ToastUtil.show(WritePostActivity.this, "已删除盒币红包");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Validates the input for the current mode, sends a pending red packet first, and then builds
     * the final content and starts publishPost.
     */
    private void submit() {
        if (!canSubmit) {
            if (postId > 0) {
                ToastUtil.show(context, "正在回帖中，请稍候...");
            } else {
                ToastUtil.show(context, "正在发帖中，请稍候...");
            }
            return;
        }
        // Post modes: the title must be non-blank and at least 5 characters (2 in fans groups),
        // and at most 20.
        if (postId < 1) {
            title = titleEdit.getText().toString();
            if (StringUtil.isBlank(title)) {
                ToastUtil.show(this, "请输入标题");
                return;
            }
            if(fansGroup){
                if (title.length() < 2) {
                    ToastUtil.show(this, "标题不能少于2个字");
                    return;
                }
            }else {
                if (title.length() < 5) {
                    ToastUtil.show(this, "标题不能少于5个字");
                    return;
                }
            }
            if (title.length() > 20) {
                ToastUtil.show(this, "标题不能大于20个字");
                return;
            }
            // The length checks below use the output of ContributeUtil.filterText, not the raw
            // editor text.
            content = contentEdit.getText().toString();
            content = ContributeUtil.filterText(content);
            if (StringUtil.isBlank(content)) {
                ToastUtil.show(this, "请输入内容");
                return;
            }
            // New content must be 10 to 1400 characters after ContributeUtil.filterText.
            if (content.length() < 10) {
                // Shown when the filtered content has fewer than 10 characters.
                ToastUtil.show(this, "内容不能少于10个字");
                return;
            }
            if (content.length() > 1400) {
                ToastUtil.show(this, "内容不能大于1400个字");
                return;
            }
        } else {
            // Reply mode: a reply without pictures needs at least 5 filtered characters; with
            // pictures, empty text is allowed.
            if (contentEdit.getText() != null) {
                content = contentEdit.getText().toString();
            }
            content = ContributeUtil.filterText(content);
            if (picPaths.size() < 1) {
                if (StringUtil.isBlank(content) || content.length() < 5) {
                    ToastUtil.show(getApplicationContext(), "请输入回复内容至少5个字或上传图片");
                    return;
                }
            }
        }
        // The member-emoticon count in the editor is capped at 9999.
        if (EmoticonManager.getInstance().countVipEmoticons(contentEdit.getText()) > 9999) {
            ToastUtil.show(getApplicationContext(), String.format("每个帖子最多支持%d个会员表情", 9999));
            return;
        }
        // A packet that is set but not yet sent is sent first. canSubmit is false meanwhile, so
        // the publish button cannot start a second send.
        if (mHongbaoOn && mHongbaoId == 0) {
            int total = hongbaoParse(mHongbaoTotal);
            int count = hongbaoParse(mHongbaoCount);
            int fixed = mHongbaoFixed.length() == 0 ? 0 : hongbaoParse(mHongbaoFixed);
            // Settings that no longer parse turn the packet off; the user has to set it again.
            if (total <= 0 || count <= 0) {
                ToastUtil.show(context, "红包参数不正确，请重新设置");
                mHongbaoOn = false;
                return;
            }
            canSubmit = false;
            ToastUtil.show(context, "正在发盒币...");
            com.selbezo.compat.RuleApiBridge.sendHongbao(context, total, count, fixed, new com.selbezo.compat.RuleApiBridge.HongbaoCallback() {
                @Override
                public void onResult(Long id, String error) {
                    // On success the id is stored and submit runs again; it now skips this branch
                    // and appends the packet tag. On failure mHongbaoOn stays true, so the next
                    // publish tries to send again.
                    canSubmit = true;
                    if (error != null || id == null) { ToastUtil.show(getApplicationContext(), error == null ? "发盒币失败" : error); return; }
                    mHongbaoId = id;
                    submit();
                }
            });
            return;
        }
        // The length checks above ran on the ContributeUtil.filterText output. The text actually sent is rebuilt
        // from the editor here, with topic spans turned into links.
        content = TopicSpans.toTopicLinks(contentEdit.getText()).toString();
        // For example, packet id 42 appends a new line followed by [hongbao]{"id":42}[/hongbao].
        if (mHongbaoId > 0) content = content + "\n[hongbao]{\"id\":" + mHongbaoId + "}[/hongbao]";
        // From here until a callback resets it, a second publish tap only shows the please-wait
        // toast.
        canSubmit = false;
        hideKeyboard();
        publishProgress.setVisibility(View.VISIBLE);
        publishPost();
    }

    /**
     * Request codes: 0 for the album picker or image preview, 2 for the camera, 3 for resource
     * search and 4 for topic search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // The returned list replaces picPaths completely, so removals made in the picker
                // or preview also apply here.
                if (data != null) {
                    Bundle extras = data.getBundleExtra("filelist");
                    ArrayList<String> list = null;
                    if (extras != null && (list = extras.getStringArrayList("filelist")) != null) {
                        picPaths.clear();
                        picPaths.addAll(list);
                        picAdapter.notifyDataSetChanged();
                        showPicPanel();
                    }
                }
                // After a cancel or an empty result, the panels are closed so the screen goes back
                // to typing.
                if (picPaths.size() == 0) {
                    hidePanels();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // The photo file is found from the app folder and cameraFileName. It is added
                    // only while fewer than nine images are picked, but the panel opens either
                    // way.
                    File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/" + cameraFileName);
                    if (!file.exists()) {
                        ToastUtil.show(getApplicationContext(), getString(R.string.file_not_found));
                    } else {
                        if (picPaths.size() < 9) {
                            picPaths.add(file.toString());
                            picAdapter.notifyDataSetChanged();
                        }
                        showPicPanel();
                    }
                }
                if (picPaths.size() == 0) {
                    hidePanels();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK is expected to carry data. A new resource is added only while
                    // fewer than five are linked.
                    McResources selectedResource = (McResources) data.getSerializableExtra("selectedData");
                    if (selectedResource != null && resources.size() < 5) {
                        resources.add(selectedResource);
                        resAdapter.notifyDataSetChanged();
                    }
                    showResPanel();
                }
                if (resources.size() == 0) {
                    hidePanels();
                }
                break;

            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    MTopic t = (MTopic) data.getSerializableExtra("selectedTopic");
                    if (t != null) {
                        topic = t;
                        Editable editable = contentEdit.getText();
                        // The watcher is detached during these setText calls; otherwise
                        // ContentWatcher would treat the replacement as an edit to a topic span
                        // and undo it.
                        if (TopicSpans.hasTopicSpan(editable, 0, editable.length())) {
                            // An existing topic span is replaced by the new topic; otherwise the
                            // topic span is inserted at the current selection.
                            contentEdit.removeTextChangedListener(contentWatcher);
                            contentEdit.setText(TopicSpans.replaceTopicSpans(null, editable, t));
                            contentEdit.addTextChangedListener(contentWatcher);
                        } else {
                            contentEdit.removeTextChangedListener(contentWatcher);
                            contentEdit.setText(TopicSpans.insertTopicSpan(null, editable,
                                    contentEdit.getSelectionStart(),
                                    contentEdit.getSelectionEnd(), t));
                            contentEdit.addTextChangedListener(contentWatcher);
                        }
                    }
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_publish:
                submit();
                break;
            // With no pictures, the button opens the picker; otherwise it toggles the picture
            // panel.
            case R.id.btn_pic_layout:
                if (picPaths.size() == 0) {
                    pickImage();
                } else if (picButton.isSelected()) {
                    hidePanels();
                } else {
                    showPicPanel();
                }
                break;

            // Toggles the emoticon panel. Hiding it brings the keyboard back through hidePanels.
            case R.id.btn_emoticon_layout:
                StatisticsUtil.onEvent(context, "emoticon_btn_click", (String) null);
                if (emoticonButton.isSelected()) {
                    hidePanels();
                } else {
                    showEmoticonPanel();
                }
                break;

            // With no resources, the button opens resource search; otherwise it toggles the
            // resource panel.
            case R.id.btn_res_layout:
                if (resources.size() == 0) {
                    openResourceSearch();
                } else if (resButton.isSelected()) {
                    hidePanels();
                } else {
                    showResPanel();
                }
                break;
            case R.id.btn_topic_layout:
                openTopicSearch();
                break;
        }
    }

    @Override
    public boolean onDeleteClicked(boolean deleteButtonClicked) {
        // Backspace from the emoticon panel removes a whole emoticon code in one step where it
        // can, and otherwise a single character. It returns false in every case.
        if (deleteButtonClicked) {
            try {
                EditText editText = contentEdit;

                int start = editText.getSelectionStart();
                // 获取光标前的字符串
                String text = editText.getText().toString();
                // When the cursor is not at the end, text is cut to the part before the cursor.
                if (start < text.length()) {
                    text = text.substring(0, start);
                }
                // 查找光标前表情码的起始位置
                int codeStart = -1;
                // If the cursor follows ")", the code looks for a "::(" emoticon code before it,
                // so one backspace removes the whole code. codeStart is searched only in the text
                // before the cursor.
                if (start > 1 && start <= text.length() && ")".equals(text.substring(start - 1, start))) {
                    // For example, with "x::(12)" and the cursor at 7, codeStart is 1 and the
                    // first ")" after it is at 6, so characters 1 to 7 are deleted.
                    codeStart = text.lastIndexOf("::(");
                    if (codeStart >= 0 && text.indexOf(")", codeStart) != start - 1) {
                        codeStart = -1;
                    }
                }
                boolean deleted = false;
                if (codeStart >= 0) {
                    editText.getText().delete(codeStart, start);
                    deleted = true;
                } else if (start > 0 && "]".equals(editText.getText().toString().substring(start - 1, start))) {
                    // For the bracket form, "hi[a_b]" with the cursor at 7 finds "[" at 2. The
                    // first "]" after it must sit just before the cursor, so characters 2 to 7 are
                    // deleted.
                    codeStart = text.lastIndexOf("[");
                    if (codeStart >= 0 && codeStart < start && text.indexOf("]", codeStart) == start - 1) {
                        editText.getText().delete(codeStart, start);
                        deleted = true;
                    }
                }
                // When no code matched, a single character before the cursor is removed. Nothing
                // happens at position 0.
                if (!deleted && start > 0) {
                    editText.getText().delete(start - 1, start);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // This method does not report the key as handled.
        return false;
    }

    @Override
    public void onEmoticonSelected(EmoticonGroup parent, EmoticonItem item) {
        try {
            if (item == null || item.name == null) {
                return;
            }
            // Emoticons always go into the body, at the current cursor position.
            final EditText editText = contentEdit;
            String groupName = parent.name;
            // The member-emoticon group refuses new items once 9999 are in the body.
            if (groupName.equals("VIP表情")) {
                if (EmoticonManager.getInstance().countVipEmoticons(contentEdit.getText()) >= 9999) {
                    ToastUtil.show(getApplicationContext(), String.format("每个帖子最多支持%d个会员表情", 9999));
                    return;
                }
            }

            int start = editText.getSelectionStart();
            // 优先用 RuleApiBridge 生成表情码，取不到时用 [分组_表情名]
            String tempCode = RuleApiBridge.emoticonCode(parent.name, item.name);
            // Without a code from RuleApiBridge, the code is built as "[group_name]". That bracket
            // form is what onDeleteClicked removes in one step.
            if (tempCode == null) tempCode = String.format("[%s_%s]", parent.name, item.name);
            // 转Span
            CharSequence span = EmoticonManager.getInstance().buildEmoticonSpannable(this, tempCode, MyApplication.getInstance().getEmoticonSize());
            // 添加到编辑框
            if (span != null && span.length() > 0) {
                // Inserts the span at the cursor without replacing anything; an empty span inserts
                // nothing.
                editText.getText().replace(start, start, span, 0, span.length());
            }

            // 重置显示
            int selection = editText.getSelectionStart();
            // The whole body is converted again so that every code is shown as an image. The
            // cursor position read after the insert is restored, because setText moves the cursor.
            CharSequence s = EmoticonManager.getInstance().buildEmoticonSpannable(context, editText.getText(), MyApplication.getInstance().getEmoticonSize());
            contentEdit.setText(s);
            contentEdit.setSelection(selection);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Back asks for confirmation like the action-bar arrow, so a draft is not lost by accident.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();
        confirmExit();
    }

    public void confirmExit() {
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.post_edit_exit_dialog, null);
        View twiceCancle = layout.findViewById(R.id.twice_cancle);
        twiceCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View twiceConfirm = layout.findViewById(R.id.twice_confirm);
        twiceConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The activity finishes 200 ms after the dialog is dismissed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 200);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Caps a field at maxLength UTF-16 characters. Input that would go over the limit is cut down,
     * and the field's message is shown as a toast.
     */
    private class LengthFilter implements InputFilter {
        private Context context;
        private int maxLength;
        private String message;

        public LengthFilter(Context context, int maxLength, String message) {
            this.context = context;
            this.maxLength = maxLength;
            this.message = message;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Room left after the replaced range is given back. For example, with max 20, 18
            // characters present and nothing selected, keep is 2, so a 5-character paste keeps its
            // first 2 characters.
            int keep = maxLength - (dest.length() - (dend - dstart));

            // With no room left, the input is rejected entirely.
            if (keep <= 0) {
                showLimitToast();
                return "";
            } else if (keep >= end - start) {
                // Returning null lets the full input through when it fits.
                return null; // keep original
            } else {
                int intercept = start + keep;
                // A cut that would split a surrogate pair, such as an emoji, is moved one
                // character back. If that leaves nothing, the input is rejected.
                if (Character.isHighSurrogate(source.charAt(intercept - 1))) {
                    if (intercept - 1 == start) {
                        showLimitToast();
                        return "";
                    }
                    intercept--;
                }
                showLimitToast();
                return source.subSequence(start, intercept);
            }
        }

        private void showLimitToast() {
            ToastUtil.show(context, message);
        }
    }

    /**
     * Holds a thumbnail, a remove button and a title; both the picture and the resource adapter
     * use it.
     */
    private class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageButton removeButton;
        public TextView titleView;

        public PicViewHolder(View itemView) {
            super(itemView);
            if (itemView != null) {
                imageView = (ImageView) itemView.findViewById(R.id.image);
                removeButton = (ImageButton) itemView.findViewById(R.id.btn_remove);
                titleView = (TextView) itemView.findViewById(R.id.txt_title);
            }
        }
    }

    /**
     * Shows the picked images followed by an add tile. The tile is dropped once nine images are
     * picked.
     */
    private class PicAdapter extends RecyclerView.Adapter<PicViewHolder> {

        @Override
        public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(WritePostActivity.this).inflate(R.layout.community_recyclerview_item, parent, false);
            return new PicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PicViewHolder holder, final int position) {
            // A position past the list is the add tile: it has no remove button or title, and
            // tapping it opens the image picker.
            if (position >= picPaths.size()) {
                holder.removeButton.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.imageView.setImageResource(R.drawable.post_add_more_pic_bg);
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickImage();
                    }
                });
            } else {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.GONE);
                // Thumbnails are 100 dp tall; readwThumbWidth sets the width from the image's
                // aspect ratio.
                int thumbWidth = DensityUtil.dip2px(WritePostActivity.this, 100);
                final String path = picPaths.get(position);
                if (path.startsWith("http")) {
                    int[] wh = null;
                    // Sizes for existing images come from post.imageList at the same position, on
                    // the assumption that both lists are in the same order. Without them the
                    // thumbnail is square.
                    if (post != null && post.imageList != null && post.imageList.size() > position) {
                        wh = new int[]{post.imageList.get(position).width, post.imageList.get(position).height};
                    }
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                    lp.width = readwThumbWidth(wh == null ? 0 : wh[0], wh == null ? 0 : wh[1], thumbWidth);
                    ImageLoader.loadUrl(WritePostActivity.this, path, holder.imageView, true);

                } else {
                    // Only the header is decoded to read the size; no pixels are loaded.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int w = readwThumbWidth(options.outWidth, options.outHeight, thumbWidth);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                    lp.width = w;
                    ImageLoader.loadFile(WritePostActivity.this, new File(path), holder.imageView, w, thumbWidth, true, null);
                }
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previewImage(position);
                    }
                });
                // The item is removed at the position captured when it was bound;
                // notifyDataSetChanged then rebinds all items so later positions are correct
                // again.
                holder.removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing an existing image finds its ImageUrl by URL suffix and records
                        // its image id for editPost. A missing match or a null image list is
                        // caught and ignored.
                        String path = picPaths.remove(position);
                        if (path != null && path.startsWith("http")) {
                            try {
                                ImageUrl toDel = null;
                                for (ImageUrl remain : post.imageList) {
                                    if ((!StringUtil.isBlank(remain.smallImageUrl) && path.endsWith(remain.smallImageUrl)) ||
                                            (!StringUtil.isBlank(remain.imageUrl) && path.endsWith(remain.imageUrl))) {
                                        toDel = remain;
                                        break;
                                    }
                                }
                                if (toDel != null) {
                                    deletedImageTieIds.add(toDel.tieImageId);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        picAdapter.notifyDataSetChanged();
                        refreshPicCount();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Adds one item for the add tile while fewer than nine images are picked. For example,
            // 3 images give 4 items and 9 give 9.
            int cnt = picPaths == null ? 0 : picPaths.size();
            return cnt >= 9 ? 9 : cnt + 1;
        }

    }

    /**
     * Shows the linked resources followed by an add tile, with the same layout as the picture
     * list.
     */
    private class ResAdapter extends RecyclerView.Adapter<PicViewHolder> {

        @Override
        public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(WritePostActivity.this).inflate(R.layout.community_recyclerview_item, parent, false);
            return new PicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PicViewHolder holder, final int position) {
            // The add tile opens resource search.
            if (position >= resources.size()) {
                holder.removeButton.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.imageView.setImageResource(R.drawable.post_add_more_pic_bg);
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openResourceSearch();
                    }
                });
            } else {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(resources.get(position).getTitle());
                int width = DensityUtil.dip2px(WritePostActivity.this, 170);
                int height = DensityUtil.dip2px(WritePostActivity.this, 100);
                // Covers are 170x100 dp; skin resources use a 100x100 dp square.
                if (resources.get(position).getBaseTypeId().intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
                    width = height;
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                lp.width = width;
                lp.height = height;
                ImageLoader.loadUrl(WritePostActivity.this, resources.get(position).getCoverImage(), holder.imageView, true);
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openResource(position);
                    }
                });
                holder.removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing a resource that came with the edited post (ext1 "post") records
                        // it for editPost before it leaves the list.
                        McResources res = resources.get(position);
                        if (res != null && "post".equals(res.getExt1())) {
                            deletedPostResources.add(res);
                        }
                        resources.remove(position);
                        resAdapter.notifyDataSetChanged();
                        refreshResCount();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Adds one item for the add tile while fewer than five resources are linked.
            int cnt = resources == null ? 0 : resources.size();
            return cnt >= 5 ? 5 : cnt + 1;
        }

    }

    /**
     * Guards topic spans in the body. Before each change it saves the text and the changed range;
     * afterwards it removes or restores spans when the change touched one.
     */
    class ContentWatcher implements TextWatcher {
        /**
         * Set just before the watcher's own setText, so that the callbacks from that change are
         * ignored; afterTextChanged clears it again.
         */
        private boolean selfEditing;
        private CharSequence beforeText;
        private int changeStart;
        private int changeEnd;
        private boolean isDeletion;
        private boolean touchesEmoticon;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (selfEditing) {
                return;
            }

            // Keeps a copy of the whole text before the change, including its spans, so it can be
            // restored.
            beforeText = s.subSequence(0, s.length());
            changeStart = start;
            changeEnd = start + count;
            // No replacement characters means the change was a pure deletion.
            isDeletion = after == 0;
            // Records whether the changed range overlaps a topic span, even though the field name
            // says emoticon.
            touchesEmoticon = TopicSpans.hasTopicSpan(s, changeStart, changeEnd);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (selfEditing) {
                selfEditing = false;
                return;
            }

            // Deleting into a topic span removes the whole span and clears the chosen topic when
            // topics are editable.
            if (isDeletion) {
                if (touchesEmoticon) {
                    if (topicEditable) {
                        selfEditing = true;
                        contentEdit.setText(TopicSpans.removeTopicSpans(beforeText, changeStart, changeEnd));
                        topic = null;
                    } else {
                        // A preset topic cannot be removed: the text before the deletion is
                        // restored and the cursor goes back to where the change started.
                        selfEditing = true;
                        contentEdit.setText(beforeText);
                        contentEdit.setSelection(changeStart);
                    }
                }
            } else {
                // Typing or pasting inside a topic span is undone the same way, so the span text
                // cannot be changed in place.
                if (touchesEmoticon) {
                    selfEditing = true;
                    contentEdit.setText(beforeText);
                    contentEdit.setSelection(changeStart);
                }
            }
        }
    }
}

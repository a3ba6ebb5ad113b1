/*
 * Plays a list of videos through a MediaPlayer wrapped in StreamingPlayerControl and draws them on
 * an AspectRatioSurfaceView, with a header and a paged comment grid below. onStart creates the
 * player and prepares the current URL. onPrepared and surfaceCreated each post a message to
 * PlaybackHandler, which starts playback, seeks to the saved position and records a view once both
 * have arrived. setUpHeader builds the header and loadComments pages comments through
 * LoadCommentsTask into the shared comments list, using a cursor and loading and exhausted flags.
 * Callbacks from the comment, tag, like and follow tasks change the current VideoModel and redraw
 * its counts, and onStop releases the player after saving the position for the next onStart.
 */
package com.norratia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.media.activity.HostActivity;
import app.media.util.MediaUtils;
import com.norratia.android.Analytics;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.assets.FontManager;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;
import com.norratia.android.server.model.sdk.metadata.MetadataType;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.SignInDialog;
import com.norratia.android.ui.tasks.DeleteCommentTask;
import com.norratia.android.ui.tasks.FollowTask;
import com.norratia.android.ui.tasks.LikeTask;
import com.norratia.android.ui.tasks.LoadCommentsTask;
import com.norratia.android.ui.tasks.LoadTagsTask;
import com.norratia.android.ui.tasks.PostCommentTask;
import com.norratia.android.ui.tasks.RecordViewTask;
import com.norratia.android.ui.feed.CommentAdapter;
import com.norratia.android.ui.playback.ColorTouchListener;
import com.norratia.android.ui.playback.StreamingPlayerControl;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.AspectRatioSurfaceView;
import com.norratia.android.ui.views.FlowLayout;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.LikeUnlikeButton;
import com.norratia.android.ui.views.PullToRefreshGridView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own MediaPlayer, surface and task listener, so every player event and every
 * task result it starts comes back to this one instance.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class VideoDetailFragment extends PlayerFragment implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PostCommentTask.PostCommentListener, RecordViewTask.ViewCountListener, LoadCommentsTask.CommentsListener, DeleteCommentTask.DeleteListener, LoadTagsTask.TagsListener, FollowTask.FollowListener, LikeTask.LikeUnlikeListener, PullToRefreshGridView.PullToRefreshListener {
    /**
     * Created fresh in each onStart and set to null in onStop. PlaybackHandler and attachSurface
     * read it directly to attach the surface.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The wrapper that the media controller drives. It is null from onStop until the next onStart,
     * and startPlaybackIfReady checks for that before starting.
     */
    public StreamingPlayerControl playerControl;
    /**
     * Found in the root view by setUpHeader. It holds the header, the comment cells and the
     * loading or error footer.
     */
    private PullToRefreshGridView gridView;

    private AspectRatioSurfaceView surfaceView;
    private LinearLayout headerView;
    /**
     * Spinner footer shown while a page of comments may still come. loadComments removes it before
     * adding a new one so footers don't stack.
     */
    private FrameLayout loadingFooter;
    /**
     * Text footer put up by showCommentsError. A successful page or a refresh removes it.
     */
    private TextView errorFooter;

    /**
     * Built over the same comments list object that the tasks receive, so code that changes the
     * list only needs notifyDataSetChanged afterwards.
     */
    private CommentAdapter commentAdapter;
    /**
     * The running page load. Starting a new load and onPause both cancel it.
     */
    private LoadCommentsTask commentsTask;
    /**
     * The running post, cancelled by a newer post or by onPause.
     */
    PostCommentTask commentPostTask;
    /**
     * Tag lookup for the current video. It only starts when the runtime build check in
     * loadComments passes and no tags are cached.
     */
    private LoadTagsTask tagsTask;

    /**
     * Playlist. currentIndex picks the entry that every header, count and task call reads, so it
     * has to stay within 0 to size minus 1 whenever the list is not empty.
     */
    List<VideoModel> videos;
    /**
     * Set the first time playNext runs past the last entry, so the back navigation fires only
     * once.
     */
    private boolean playlistFinished;
    /**
     * When true, the controller gets previous and next buttons and completion moves on to the next
     * video. When false, only the first video is used.
     */
    private boolean continuousPlayback;

    protected int currentIndex;
    private List<CommentModel> comments;
    /**
     * Stops the scroll listener from starting a second page load while one is running.
     * onCommentsPage and showCommentsError clear it.
     */
    private boolean commentsLoading;
    /**
     * Set once the loaded count reaches the total or no next cursor comes back. It blocks further
     * page loads until refresh clears it.
     */
    private boolean commentsExhausted;
    /**
     * Page token for the next LoadCommentsTask. null asks for the first page.
     */
    private String nextCommentsCursor;
    /**
     * Draft saved from the comment box in onPause and written back by setUpHeader.
     */
    private String pendingCommentText;
    /**
     * Serialises the prepared and surface events so playback starts only when both are true.
     */
    private Handler handler;
    /**
     * String tags of the current video. playCurrentVideo clears them so the next loadComments
     * fetches them again.
     */
    private List<String> tags;
    /**
     * Set by onStop. After a restart, playback seeks and shows the controller but does not start
     * on its own; startPlaybackIfReady then clears the flag.
     */
    private boolean paused;
    /**
     * Main view size saved when entering fullscreen. 0 means nothing is saved; leaving fullscreen
     * restores the size and resets both fields.
     */
    private int savedLayoutWidth;
    private int savedLayoutHeight;

    /**
     * Starts playback once both the player is prepared and the surface exists.
     * Messages: 0 resets both, 1 prepared, 2 surface created, 3 surface destroyed, 4 player released.
     */
    static final class PlaybackHandler extends Handler {
        /**
         * Held weakly, so queued messages do not keep the fragment reachable.
         */
        private final WeakReference<VideoDetailFragment> fragmentRef;
        /**
         * True between message 1 and the next message 4 or 0.
         */
        private boolean prepared;
        /**
         * True between message 2 and the next message 3 or 0.
         */
        private boolean surfaceReady;

        PlaybackHandler(final VideoDetailFragment fragment) {
            this.prepared = false;
            this.surfaceReady = false;
            this.fragmentRef = new WeakReference<VideoDetailFragment>(fragment);
        }

        /**
         * Called on each prepared or surface-created message, so whichever arrives second triggers
         * playback. For example, with prepared first then surface, the first call stops at
         * surfaceReady false and the second call passes. A null playerControl also blocks it,
         * which covers messages that arrive after onStop.
         */
        private void startPlaybackIfReady() {
            final VideoDetailFragment fragment = this.fragmentRef.get();
            if (this.prepared && this.surfaceReady && fragment.playerControl != null && fragment.surfaceView.getHolder().getSurface() != null) {
                try {
                    // If setting the surface throws, the error is logged and playback continues
                    // with sound only.
                    fragment.mediaPlayer.setSurface(fragment.surfaceView.getHolder().getSurface());
                }
                catch (Throwable t) {
                    Norratia.Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
                }
                // currentPosition was saved by onStop. Seeking before start makes a restart
                // continue where it stopped.
                if (fragment.currentPosition > 0) {
                    fragment.playerControl.seekTo(fragment.currentPosition);
                }
                // After onStop paused is true, so a restarted fragment shows the paused frame and
                // controller instead of playing. It is cleared a few lines down.
                if (!fragment.paused) {
                    fragment.playerControl.start();
                }
                // Shows the surface view and sets the surface again.
                fragment.attachSurface();
                fragment.paused = false;
                fragment.mediaController.show();
                // A view is recorded for the current video each time playback becomes ready.
                // onViewCountIncremented then bumps the local count.
                new RecordViewTask(fragment).execute(new String[] { fragment.videos.get(fragment.currentIndex).video_id });
                Analytics.track(4);
            }
        }

        @Override
        public final void handleMessage(final Message msg) {
            Norratia.Logger.log("handleMessage with msg.what: " + msg.what);
            switch (msg.what) {
                case 0: {
                    this.prepared = false;
                    this.surfaceReady = false;
                    break;
                }
                case 1: {
                    // Sent by onPrepared.
                    this.prepared = true;
                    this.startPlaybackIfReady();
                    break;
                }
                case 2: {
                    // Sent by surfaceCreated.
                    this.surfaceReady = true;
                    this.startPlaybackIfReady();
                    break;
                }
                case 3: {
                    // Sent by surfaceDestroyed, and by onResume when the surface is missing or
                    // invalid, so playback waits for a new surfaceCreated.
                    this.surfaceReady = false;
                    break;
                }
                case 4: {
                    // Sent by onStop after release. surfaceReady is left as it is, so if the
                    // surface survives, the next prepare alone restarts playback.
                    this.prepared = false;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Empty playlist. onCreateView then shows the no-video dialog and builds no header, and
     * onStart skips setting a data source.
     */
    public VideoDetailFragment() {
        this.videos = new ArrayList<VideoModel>();
        this.playlistFinished = false;
        this.continuousPlayback = false;
        this.currentIndex = 0;
        this.comments = new ArrayList<CommentModel>();
        this.commentsLoading = false;
        this.commentsExhausted = false;
        this.nextCommentsCursor = null;
        this.pendingCommentText = null;
        this.handler = new PlaybackHandler(this);
        this.tags = new ArrayList<String>();
        this.paused = false;
        this.savedLayoutWidth = 0;
        this.savedLayoutHeight = 0;
    }

    /**
     * Keeps the given list itself, not a copy, and starts at index 0.
     */
    public VideoDetailFragment(final List<VideoModel> videos, final boolean continuousPlayback) {
        this.playlistFinished = false;
        this.continuousPlayback = false;
        this.currentIndex = 0;
        this.comments = new ArrayList<CommentModel>();
        this.commentsLoading = false;
        this.commentsExhausted = false;
        this.nextCommentsCursor = null;
        this.pendingCommentText = null;
        this.handler = new PlaybackHandler(this);
        this.tags = new ArrayList<String>();
        this.paused = false;
        this.savedLayoutWidth = 0;
        this.savedLayoutHeight = 0;
        this.videos = videos;
        this.continuousPlayback = continuousPlayback;
        this.currentIndex = 0;
    }

    /**
     * Builds the header for videos[currentIndex] and wires the grid. It needs headerView inflated
     * by onCreateView and a non-empty playlist. refresh removes the old header and calls this
     * again, so every listener here is attached again to the same views on each refresh.
     */
    private void setUpHeader() {
        (this.gridView = (PullToRefreshGridView)this.rootView.findViewById(MediaUtils.getResourceId("id", "intermediateBottom"))).setVisibility(View.VISIBLE);
        this.gridView.setPullToRefreshListener(this);
        this.gridView.initKeyboardTranslator();
        // The pull distance is capped at half of the dimension resource.
        this.gridView.setMaxPullDistance(MediaUtils.getDimenResource("norratiaRefreshMaxOverscroll") / 2);
        this.updateCounts();
        final Typeface typeface = FontManager.getTypeface(FontManager.FontWeight.REGULAR);
        if (typeface != null) {
            ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "title"))).setTypeface(typeface);
            ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "author"))).setTypeface(typeface);
            ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "comments"))).setTypeface(typeface);
        }
        final VideoModel videoModel;
        ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "title"))).setText((CharSequence)(videoModel = this.videos.get(this.currentIndex)).title.replace('\n', ' '));
        ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "uploaded"))).setText((CharSequence)TextFormatter.formatRelativeTime(videoModel.upload_time));
        final TextView textView = (TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "description"));
        // Description and tags are only shown in this runtime mode.
        if (NorratiaRuntime.getBuildId() == 382815495L) {
            if (videoModel.description != null && !videoModel.description.isEmpty()) {
                textView.setText((CharSequence)videoModel.description);
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                    public final void onClick(final View view) {
                        final TextView textView = (TextView)view;
                        // Tapping switches between two lines ending in an ellipsis and unlimited
                        // lines with no ellipsis.
                        if (textView.getMaxLines() == 2) {
                            textView.setMaxLines(Integer.MAX_VALUE);
                            textView.setEllipsize((TextUtils.TruncateAt)null);
                        }
                        else {
                            textView.setMaxLines(2);
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    }
                });
            }
            else {
                this.hideDescription();
            }
            // Tags kept from an earlier onTagsLoaded are reused. With none, the cloud is collapsed
            // until the tag task answers.
            if (this.tags.size() > 0) {
                this.addTagButtons();
                this.showTags();
            }
            else {
                this.hideTags();
            }
        }
        else {
            this.hideDescription();
            this.hideTags();
        }
        final LikeUnlikeButton likeUnlikeButton = (LikeUnlikeButton)this.headerView.findViewById(MediaUtils.getResourceId("id", "likeUnlike"));
        likeUnlikeButton.setVideo(videoModel);
        likeUnlikeButton.setLikeUnlikeTaskListener(this);
        final TextView authorView = (TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "author"));
        final FollowUnfollowButton followUnfollowButton = (FollowUnfollowButton)this.headerView.findViewById(MediaUtils.getResourceId("id", "followUnfollow"));
        followUnfollowButton.setFollowUnfollowTaskListener(this);
        // The author block is filled only for a user with a non-empty username. Otherwise the
        // divider and author container are hidden.
        if (videoModel.user != null && videoModel.user.username != null && !videoModel.user.username.isEmpty()) {
            authorView.setText((CharSequence)videoModel.user.username);
            final TextView profileLetterView;
            (profileLetterView = (TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "profileLetter"))).setText((CharSequence)videoModel.user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));
            // Grey is the fallback. Color.parseColor throws IllegalArgumentException for an
            // unparsable profile_color, and the empty catch keeps the grey.
            int profileColor = Color.parseColor("#bbbbbb");
            if (videoModel.user.profile_color != null) {
                try {
                    profileColor = Color.parseColor(videoModel.user.profile_color);
                }
                catch (Exception ex) {}
            }
            // mutate gives this view its own drawable state, so the multiply tint does not spread
            // to other views that share the drawable.
            profileLetterView.getBackground().mutate().setColorFilter(profileColor, PorterDuff.Mode.MULTIPLY);
            profileLetterView.setTypeface(FontManager.getTypeface(FontManager.FontWeight.SEMIBOLD));
            final View authorInfoContainer = this.headerView.findViewById(MediaUtils.getResourceId("id", "author_info_container"));
            authorInfoContainer.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public final void onClick(final View view) {
                    // Playback is paused before the profile screen opens.
                    if (VideoDetailFragment.this.playerControl.canPause()) {
                        VideoDetailFragment.this.playerControl.pause();
                    }
                    final ProfileVideosFragment profileVideosFragment = new ProfileVideosFragment(videoModel.user);
                    UrlBuilder.showFragment(VideoDetailFragment.this.getHostActivity(), profileVideosFragment);
                }
            });
            authorInfoContainer.setOnTouchListener((View.OnTouchListener)new ColorTouchListener(Color.parseColor("#ffffff"), Color.parseColor("#eeeeee")));
            followUnfollowButton.setUser(videoModel.user);
        }
        else {
            this.headerView.findViewById(MediaUtils.getResourceId("id", "divider1")).setVisibility(View.GONE);
            this.headerView.findViewById(MediaUtils.getResourceId("id", "author_info_container")).setVisibility(View.GONE);
        }
        final EditText editText = (EditText)this.headerView.findViewById(MediaUtils.getResourceId("id", "addComment"));
        final Button button = (Button)this.headerView.findViewById(MediaUtils.getResourceId("id", "postComment"));
        editText.addTextChangedListener((TextWatcher)new TextWatcher() {
            public final void afterTextChanged(final Editable editable) {
            }

            public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // The post button is visible only while the box holds at least one character.
                if (editText.getEditableText().toString().length() > 0) {
                    button.setVisibility(View.VISIBLE);
                    return;
                }
                button.setVisibility(View.GONE);
            }
        });
        // Puts back the draft saved in onPause and shows the button, because setText happens after
        // the watcher is attached but the visibility is also set directly here.
        if (this.pendingCommentText != null && !this.pendingCommentText.isEmpty()) {
            editText.setText((CharSequence)this.pendingCommentText);
            button.setVisibility(View.VISIBLE);
        }
        button.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            public final void onClick(final View view) {
                // Only logged-in users post. Others get the sign-in dialog and the text stays in
                // the box.
                if (PlatformFactory.getTarget().isLoggedIn()) {
                    final String video_id = videos.get(currentIndex).video_id;
                    final String commentText = editText.getEditableText().toString();
                    // Disabled until onCommentPosted or onCommentFailed enables it again, so one
                    // tap sends one post.
                    button.setEnabled(false);
                    if (commentPostTask != null) {
                        commentPostTask.cancel(true);
                    }
                    (commentPostTask = new PostCommentTask(VideoDetailFragment.this, video_id, PlatformFactory.getTarget().getCurrentUser(), commentText)).execute(new Void[0]);
                }
                else {
                    final NorratiaActivity norratiaActivity = (NorratiaActivity)VideoDetailFragment.this.getHostActivity();
                    new SignInDialog(norratiaActivity, MediaUtils.getStringResource("norratiaMustSignInToComment")).show(norratiaActivity.getSupportFragmentManager(), null);
                }
            }
        });
        // The header is added first, then the adapter over the shared comments list.
        this.gridView.addHeaderView(this.headerView);
        this.commentAdapter = new CommentAdapter(this.getHostActivity(), this.comments, this);
        this.gridView.setAdapter(this.commentAdapter);
        this.gridView.setOnItemClickListener((AdapterView.OnItemClickListener)new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // Grid positions count the header cells, so the comment index is position minus
                // header count times columns. For example, with 1 header and 2 columns, position 5
                // maps to comment 3.
                final ProfileVideosFragment profileVideosFragment = new ProfileVideosFragment(commentAdapter.getComment(position - gridView.getHeaderViewCount() * gridView.getNumColumns()).user);
                UrlBuilder.showFragment(getHostActivity(), profileVideosFragment);
            }
        });
        this.gridView.setOnItemLongClickListener((AdapterView.OnItemLongClickListener)new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                final CommentModel comment;
                // A long press copies the comment text when it is not blank. It returns true in
                // every case, which consumes the press so no item click follows.
                if ((comment = commentAdapter.getComment(position - gridView.getHeaderViewCount() * gridView.getNumColumns())) != null) {
                    final ClipboardManager clipboardManager = (ClipboardManager)getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (comment.text != null && comment.text.trim() != null && !comment.text.trim().isEmpty()) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Comment Copied", (CharSequence)comment.text));
                        Toast.makeText(getHostActivity().getApplicationContext(), (CharSequence)MediaUtils.getStringResource("norratiaCopyToClipboard"), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        this.gridView.setOnScrollListener((AbsListView.OnScrollListener)new AbsListView.OnScrollListener() {
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Load the next page once the last item becomes visible.
                if (!commentsLoading && firstVisibleItem + visibleItemCount == totalItemCount && !commentsExhausted) {
                    commentsLoading = true;
                    if (commentsTask != null) {
                        commentsTask.cancel(true);
                    }
                    (commentsTask = new LoadCommentsTask(comments, VideoDetailFragment.this, videos.get(currentIndex).video_id, nextCommentsCursor)).execute(new Void[0]);
                }
            }

            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
            }
        });
    }

    /**
     * Collapses the description to zero height and zero margins instead of changing its
     * visibility. showTags has no counterpart for the description, so only setUpHeader brings it
     * back.
     */
    private void hideDescription() {
        final TextView textView = (TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "description"));
        textView.setText((CharSequence)null);
        final RelativeLayout.LayoutParams layoutParams;
        (layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams()).height = 0;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        textView.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
    }

    /**
     * Collapses the tag cloud the same way and drops its buttons.
     */
    private void hideTags() {
        final FlowLayout flowLayout = (FlowLayout)this.headerView.findViewById(MediaUtils.getResourceId("id", "tagCloud"));
        flowLayout.removeAllViews();
        final RelativeLayout.LayoutParams layoutParams;
        (layoutParams = (RelativeLayout.LayoutParams)flowLayout.getLayoutParams()).height = 0;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        flowLayout.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
    }

    /**
     * Counterpart of hideTags; the cloud grows to fit its buttons.
     */
    private void showTags() {
        final FlowLayout flowLayout = (FlowLayout)this.headerView.findViewById(MediaUtils.getResourceId("id", "tagCloud"));
        // Wraps its content, with 6dp above and below.
        final RelativeLayout.LayoutParams layoutParams;
        (layoutParams = (RelativeLayout.LayoutParams)flowLayout.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.topMargin = MediaUtils.dpToPx(6, this.getHostActivity());
        layoutParams.bottomMargin = MediaUtils.dpToPx(6, this.getHostActivity());
        flowLayout.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
    }

    /**
     * Clears the cloud first so repeat calls do not duplicate buttons. It then adds one toggle per
     * tag, and a tap opens a search for that tag's text.
     */
    private void addTagButtons() {
        final FlowLayout flowLayout = (FlowLayout)this.headerView.findViewById(MediaUtils.getResourceId("id", "tagCloud"));
        flowLayout.removeAllViews();
        for (final String tag : this.tags) {
            final LayoutInflater layoutInflater = (LayoutInflater)this.getHostActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ToggleButton toggleButton = (ToggleButton)layoutInflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_view_tag"), flowLayout, false);
            toggleButton.setLayoutParams(flowLayout.generateDefaultLayoutParams());
            toggleButton.setText((CharSequence)tag);
            toggleButton.setTextOn((CharSequence)tag);
            toggleButton.setTextOff((CharSequence)tag);
            toggleButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public final void onClick(final View view) {
                    UrlBuilder.showFragment(getHostActivity(), new SearchFragment(((TextView)view).getText().toString()));
                }
            });
            flowLayout.addView((View)toggleButton);
        }
    }

    /**
     * Redraws the counts of the current video. The comment count goes to two views, one prefixed
     * with a middle dot. The follower count is only set when the video has a user, so otherwise
     * the earlier text stays.
     */
    private void updateCounts() {
        final VideoModel videoModel = this.videos.get(this.currentIndex);
        ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "views"))).setText((CharSequence)("  " + TextFormatter.formatCount(videoModel.view_count)));
        final String formatCount = TextFormatter.formatCount(videoModel.comment_count);
        ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "commentsCount"))).setText((CharSequence)(" \u00b7 " + formatCount));
        ((TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "comments"))).setText((CharSequence)("  " + formatCount));
        final TextView textView = (TextView)this.headerView.findViewById(MediaUtils.getResourceId("id", "followersCount"));
        if (videoModel.user != null) {
            textView.setText((CharSequence)MediaUtils.getQuantityString("norratiaFollowers", videoModel.user.followers_count, videoModel.user.followers_count));
        }
    }

    /**
     * With an empty list it starts from the first page: it adds a spinner footer, resets the
     * cursor and starts a task. With comments already loaded, it redraws them and adds a spinner
     * only if a cursor says more pages exist. Either way it then fetches tags if the build check
     * passes and none are cached.
     */
    private void loadComments() {
        // Removes any earlier spinner so footers do not pile up.
        this.gridView.removeFooterView(this.loadingFooter);
        final VideoModel videoModel = this.videos.get(this.currentIndex);
        if (this.comments.size() == 0) {
            this.loadingFooter = new FrameLayout(this.getHostActivity());
            this.loadingFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            this.loadingFooter.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
            UrlBuilder.showLoading(this.loadingFooter);
            this.gridView.addFooterView(this.loadingFooter);
            // Clearing the list here also ensures the task fills it from the start.
            this.comments.clear();
            this.commentsLoading = true;
            if (this.commentsTask != null) {
                this.commentsTask.cancel(true);
            }
            this.nextCommentsCursor = null;
            (this.commentsTask = new LoadCommentsTask(this.comments, this, videoModel.video_id, this.nextCommentsCursor)).execute(new Void[0]);
        }
        else {
            if (this.nextCommentsCursor != null) {
                this.loadingFooter = new FrameLayout(this.getHostActivity());
                this.loadingFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                this.loadingFooter.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
                UrlBuilder.showLoading(this.loadingFooter);
                this.gridView.addFooterView(this.loadingFooter);
            }
            this.gridView.setRefreshable(true);
            this.commentAdapter.notifyDataSetChanged();
        }
        if (NorratiaRuntime.getBuildId() == 382815495L && this.tags.size() == 0) {
            if (this.tagsTask != null) {
                this.tagsTask.cancel(true);
            }
            (this.tagsTask = new LoadTagsTask(this, videoModel.video_id, "tags")).execute(new Void[0]);
        }
    }

    /**
     * Empties the list and clears the exhausted flag, then rebuilds the header. Because the list
     * is now empty, loadComments takes its first-page branch.
     */
    private void refresh() {
        this.comments.clear();
        this.commentAdapter.notifyDataSetChanged();
        this.commentsExhausted = false;
        this.gridView.removeHeaderView((View)this.headerView);
        this.gridView.removeFooterView(this.loadingFooter);
        this.gridView.removeFooterView(this.errorFooter);
        this.setUpHeader();
        this.loadComments();
    }

    /**
     * Switches the player to videos[currentIndex]. A missing URL is handled like a read failure
     * and shows the no-video dialog, and an IllegalStateException navigates back. In all three
     * cases the tags are cleared and the header and comments are rebuilt for the new index.
     */
    private void playCurrentVideo() {
        try {
            this.mediaController.removeHandlerMessages();
            this.playerControl.reset();
            UrlBuilder.showLoading(this.videoContainer);
            if (this.videos.get(this.currentIndex).mp4_video_url == null) {
                throw new IOException();
            }
            this.playerControl.setDataSource(this.videos.get(this.currentIndex).mp4_video_url);
            this.playerControl.prepare();
            // Controller title with a 1-based position; for example index 1 of 3 videos gives
            // "title - 2/3".
            this.mediaController.setVideoTitle(this.videos.get(this.currentIndex).title + " - " + (this.currentIndex + 1) + "/" + this.videos.size());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            new MessageDialog().setTitle(MediaUtils.getStringResource("norratiaNoVideoAvailable")).show(this.getHostActivity().getSupportFragmentManager(), null);
        }
        catch (IllegalStateException ex) {
            this.getHostActivity().onBackPressed();
        }
        // Cleared before refresh so loadComments fetches the tags of the new video.
        this.tags.clear();
        this.refresh();
    }

    /**
     * Synchronized with playPrevious so the index check and the change happen together. At the
     * last index, the first call navigates back and later calls do nothing.
     */
    public final synchronized void playNext() {
        if (this.currentIndex < this.videos.size() - 1) {
            ++this.currentIndex;
            this.playCurrentVideo();
        }
        else if (!this.playlistFinished) {
            this.playlistFinished = true;
            this.getHostActivity().onBackPressed();
        }
    }

    /**
     * Does nothing at index 0.
     */
    public final synchronized void playPrevious() {
        if (this.currentIndex > 0) {
            --this.currentIndex;
            this.playCurrentVideo();
        }
    }

    /**
     * Shows the surface view and attaches its surface to the player. If that throws, the error is
     * swallowed.
     */
    public final void attachSurface() {
        this.surfaceView.show();
        try {
            mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
        } catch (Throwable t) {
            // Playback goes on without a surface.
        }
    }

    /**
     * Puts the new comment at the top and adds its id to deletableIds, which onCommentDeleted
     * removes again. It bumps the local count, then empties the box, hides the keyboard and
     * enables the post button again.
     */
    @Override
    public final void onCommentPosted(final CommentModel commentModel) {
        this.comments.add(0, commentModel);
        this.commentAdapter.deletableIds.add(commentModel.id);
        this.commentAdapter.notifyDataSetChanged();
        ++this.videos.get(this.currentIndex).comment_count;
        this.updateCounts();
        final EditText editText;
        (editText = (EditText)this.headerView.findViewById(MediaUtils.getResourceId("id", "addComment"))).clearFocus();
        editText.setText((CharSequence)null);
        ((InputMethodManager)this.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getContentView().getWindowToken(), 0);
        this.headerView.findViewById(MediaUtils.getResourceId("id", "postComment")).setEnabled(true);
    }

    @Override
    public final void onCommentFailed(final StatusModel statusModel) {
        final HostActivity hostActivity;
        if ((hostActivity = this.getHostActivity()) != null) {
            // A status equal to the not-authorized code asks the user to sign in. Any other
            // status, or null, shows the generic connection error.
            if (statusModel != null && StatusModel.ERROR_CODE_USER_NOT_AUTHORIZED.equals(statusModel)) {
                final NorratiaActivity norratiaActivity = (NorratiaActivity)hostActivity;
                new SignInDialog(norratiaActivity, MediaUtils.getStringResource("norratiaMustSignInToComment")).show(norratiaActivity.getSupportFragmentManager(), null);
            }
            else {
                new MessageDialog().setTitle(MediaUtils.getStringResource("norratiaErrorComment")).setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection")).show(hostActivity.getSupportFragmentManager(), null);
            }
            // Enables the post button again so the user can retry with the text still in the box.
            this.headerView.findViewById(MediaUtils.getResourceId("id", "postComment")).setEnabled(true);
        }
    }

    @Override
    public final void onCommentDeleted(final CommentModel commentModel) {
        // Removal uses CommentModel equality, and the count is lowered locally without a reload.
        this.comments.remove(commentModel);
        this.commentAdapter.deletableIds.remove(commentModel.id);
        this.commentAdapter.notifyDataSetChanged();
        this.videos.get(this.currentIndex).comment_count--;
        this.updateCounts();
    }

    @Override
    public final void onCommentDeleteFailed() {
        final HostActivity hostActivity;
        if ((hostActivity = this.getHostActivity()) != null) {
            new MessageDialog().setTitle(MediaUtils.getStringResource("norratiaCouldntDeleteComment")).setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection")).show(hostActivity.getSupportFragmentManager(), "");
        }
    }

    @Override
    public final void onViewCountIncremented() {
        // Answer to the RecordViewTask started in PlaybackHandler; the local count goes up by one.
        final VideoModel videoModel = this.videos.get(this.currentIndex);
        ++videoModel.view_count;
        this.updateCounts();
    }

    @Override
    public final void onLikeUnlikeFailed(final LikeTask likeUnlikeTask) {
        final HostActivity hostActivity;
        if ((hostActivity = this.getHostActivity()) != null) {
            String title;
            // The dialog title follows the action the task carried, like or unlike.
            if (likeUnlikeTask.getAction() == LikeTask.LikeAction.LIKE) {
                title = MediaUtils.getStringResource("norratiaErrorLike");
            }
            else {
                title = MediaUtils.getStringResource("norratiaErrorUnlike");
            }
            new MessageDialog().setTitle(title).setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection")).show(hostActivity.getSupportFragmentManager(), "");
        }
    }

    @Override
    public final void onCountsChanged() {
        this.updateCounts();
    }

    @Override
    public final void onFollowUnfollowSuccess(final FollowTask followUnfollowTask) {
        final UserModel user;
        if ((user = followUnfollowTask.getUser()) != null) {
            switch (followUnfollowTask.getAction()) {
                case FOLLOW: {
                    if (!user.is_user_following) {
                        ++user.followers_count;
                        user.is_user_following = true;
                        break;
                    }
                    break;
                }
                case UNFOLLOW: {
                    if (user.is_user_following) {
                        --user.followers_count;
                        user.is_user_following = false;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            this.updateCounts();
        }
    }

    @Override
    public final void onFollowUnfollowFailure(final FollowTask followUnfollowTask, final StatusModel statusModel) {
        final HostActivity hostActivity;
        if ((hostActivity = this.getHostActivity()) != null) {
            String title;
            // As with likes, the dialog title follows the task's action.
            if (followUnfollowTask.getAction() == FollowTask.FollowAction.FOLLOW) {
                title = MediaUtils.getStringResource("norratiaErrorFollow");
            }
            else {
                title = MediaUtils.getStringResource("norratiaErrorUnfollow");
            }
            new MessageDialog().setTitle(title).setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection")).show(hostActivity.getSupportFragmentManager(), null);
        }
    }

    @Override
    public final void onTagsLoaded(final List<MetadataFilter> list) {
        this.tags.clear();
        if (list == null || list.size() <= 0) {
            this.hideTags();
            return;
        }
        ((FlowLayout)this.headerView.findViewById(MediaUtils.getResourceId("id", "tagCloud"))).removeAllViews();
        for (final MetadataFilter metadataFilter : list) {
            if (metadataFilter.type == MetadataType.STRING) {
                this.tags.add((String)metadataFilter.value);
            }
        }
        this.showTags();
        this.addTagButtons();
    }

    @Override
    public final void onTagsFailed(final StatusModel statusModel) {
        Norratia.Logger.log("Something went wrong when trying to fetch the video tags.");
        if (statusModel != null) {
            Norratia.Logger.log("  code: " + statusModel.status_code);
            Norratia.Logger.log("  reason: " + statusModel.status_reason);
        }
        this.tags.clear();
        this.hideTags();
    }

	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent view creates rootView, videoContainer and mediaController, which are all used
        // below.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        // The surface starts hidden. Its callback feeds surfaceCreated and surfaceDestroyed into
        // the handler.
        this.surfaceView = new AspectRatioSurfaceView(this.getHostActivity());
        this.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        this.videoContainer.addView((View)this.surfaceView);
        this.surfaceView.getHolder().addCallback((SurfaceHolder.Callback)this);
        this.surfaceView.hide();

        // With no videos, only the dialog is shown. Header, grid and comments stay unbuilt, which
        // later code such as onPause checks through headerView.
        if (this.videos.size() == 0) {
            new MessageDialog().setTitle(MediaUtils.getStringResource("norratiaNoVideoAvailable")).show(this.getHostActivity().getSupportFragmentManager(), "");
        }
        else {
            this.headerView = (LinearLayout)inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_header_intermediate"), (ViewGroup)null, false);

            // Continuous mode wires previous, next and fullscreen. Single mode wires fullscreen
            // only and pins the index to 0.
            if (this.continuousPlayback) {
                this.mediaController.setListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        VideoDetailFragment.this.playPrevious();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        VideoDetailFragment.this.playNext();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        VideoDetailFragment.this.onVisibilityChanged(VideoDetailFragment.this.mediaController.isFullscreen());
                    }
                });
            }
            else {
                this.currentIndex = 0;
                this.mediaController.setListeners((View.OnClickListener)null, (View.OnClickListener)null, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        VideoDetailFragment.this.onVisibilityChanged(VideoDetailFragment.this.mediaController.isFullscreen());
                    }
                });
            }

            // The title carries the 1-based position only in continuous mode.
            this.mediaController.setVideoTitle((VideoDetailFragment.this.continuousPlayback ? (VideoDetailFragment.this.videos.get(VideoDetailFragment.this.currentIndex).title + " - " + (VideoDetailFragment.this.currentIndex + 1) + "/" + VideoDetailFragment.this.videos.size()) : VideoDetailFragment.this.videos.get(0).title));
            // The controller hides the title while the header shows it. onVisibilityChanged turns
            // it on in fullscreen.
            this.mediaController.setIncludeTitle(false);

            // setUpHeader must run first, because loadComments uses the gridView and
            // commentAdapter that it sets.
            this.setUpHeader();
            this.loadComments();
        }
        return ret;
    }

    @Override
    protected final void onVisibilityChanged(boolean toFullscreen) {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        final View mainView = ((NorratiaActivity)this.getHostActivity()).findViewById(MediaUtils.getResourceId("id", "norratia_main"));
        ViewGroup.LayoutParams params = mainView.getLayoutParams();
        if (toFullscreen) {
            this.gridView.setVisibility(View.GONE);
            this.mediaController.setIncludeTitle(true);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            savedLayoutWidth = params.width;
            savedLayoutHeight = params.height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            this.gridView.setVisibility(View.VISIBLE);
            this.mediaController.setIncludeTitle(false);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            layoutParams.weight = 3;
            if (savedLayoutWidth != 0 && savedLayoutHeight != 0) {
                params.width = savedLayoutWidth;
                params.height = savedLayoutHeight;
                savedLayoutWidth = savedLayoutHeight = 0;
            }
        }
        mainView.setLayoutParams(params);
        this.videoContainer.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.mediaController.isFullscreen()) {
            this.onVisibilityChanged(false);
        }
        if (commentsTask != null) {
            commentsTask.cancel(true);
        }
        if (commentPostTask != null) {
            commentPostTask.cancel(true);
        }
        if (tagsTask != null) {
            tagsTask.cancel(true);
        }
        if (surfaceView != null && surfaceView.getHolder() != null) {
            surfaceView.getHolder().removeCallback(this);
        }
        // Keeps the draft comment so setUpHeader can put it back when the header is rebuilt. With
        // no video there is no header.
        if (this.headerView != null) {
            pendingCommentText = ((EditText)this.headerView.findViewById(MediaUtils.getResourceId("id", "addComment"))).getEditableText().toString();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (surfaceView != null && surfaceView.getHolder() != null) {
            surfaceView.getHolder().addCallback(this);
            if (surfaceView.getHolder().getSurface() == null || !surfaceView.getHolder().getSurface().isValid()) {
                handler.sendEmptyMessage(3);
            }
        }
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        playerControl.setBufferPercentage(percent);
        mediaController.setProgress();
        if (!playerControl.isPlaying() && percent < 100) {
            mediaController.show();
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        playerControl.onCompletion();

        if (this.continuousPlayback) {
            playNext();
        } else {
            this.mediaController.updatePausePlay();
            this.mediaController.show();
            if (mediaController.isFullscreen()) {
                mediaController.doToggleFullscreen();
                onVisibilityChanged(false);
            }
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        return playerControl.onError(what);
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            UrlBuilder.showLoading(this.videoContainer);
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            UrlBuilder.hideLoading(this.videoContainer);
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        UrlBuilder.hideLoading(this.videoContainer);
        playerControl.onPrepared();
        handler.sendEmptyMessage(1);
    }

    @Override
    public final void onRefresh(PullToRefreshGridView listView) {
        gridView.setRefreshable(false);
        refresh();
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        playerControl.renderFirstFrame();
        mediaController.setProgress();
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        surfaceView.setAspectRatio(width, height);
    }

    @Override
    public final void onStart() {
        super.onStart();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        playerControl = new StreamingPlayerControl(mediaPlayer);
        mediaController.setMediaPlayer(playerControl);
        mediaController.setEnabled(true);

        if (videos.isEmpty()) {
            return;
        }
        try {
            UrlBuilder.showLoading(this.videoContainer);
            String url = videos.get(currentIndex).mp4_video_url;
            if (url == null) {
                throw new IOException();
            }
            playerControl.setDataSource(url);
            playerControl.prepare();
        } catch (IllegalStateException e) {
            Norratia.Logger.error("Media player source could not be set.");
            e.printStackTrace();
        } catch (IOException e) {
            Norratia.Logger.error("Video data could not be read.");
            e.printStackTrace();
            new MessageDialog().setTitle(MediaUtils.getStringResource("norratiaNoVideoAvailable")).show(this.getHostActivity().getSupportFragmentManager(), null);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.mediaController != null) {
            this.mediaController.removeHandlerMessages();
        }
        if (this.playerControl != null) {
            this.currentPosition = this.playerControl.getCurrentPosition();
            this.playerControl.reset();
            this.playerControl.release();
            this.playerControl = null;
            if (this.mediaPlayer != null) {
                this.mediaPlayer.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener)null);
                this.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener)null);
                this.mediaPlayer.setOnErrorListener((MediaPlayer.OnErrorListener)null);
                this.mediaPlayer.setOnInfoListener((MediaPlayer.OnInfoListener)null);
                this.mediaPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener)null);
                this.mediaPlayer.setOnSeekCompleteListener((MediaPlayer.OnSeekCompleteListener)null);
                this.mediaPlayer.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener)null);
            }
            this.mediaPlayer = null;
            this.handler.sendEmptyMessage(4);
        }
        this.surfaceView.hide();
        this.paused = true;
    }

    public final void reload() {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        handler.sendEmptyMessage(2);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        handler.sendEmptyMessage(3);
    }

    @Override
    public final void showCommentsError() {
        this.gridView.setRefreshable(true);
        this.commentsLoading = false;
        this.gridView.removeFooterView(this.loadingFooter);
        this.gridView.removeFooterView(this.errorFooter);
        this.errorFooter = new TextView(getHostActivity());
        errorFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorFooter.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
        errorFooter.setGravity(Gravity.CENTER);
        errorFooter.setText(MediaUtils.getStringResource("norratiaErrorRetrievingComments"));
        errorFooter.setTextColor(Color.BLACK);
        this.gridView.addFooterView(errorFooter);
    }

    @Override
    public final void onCommentsPage(String nextPageToken, int commentCount) {
        commentAdapter.notifyDataSetChanged();
        gridView.setRefreshable(true);
        commentsLoading = false;
        nextCommentsCursor = nextPageToken;
        if (comments.size() >= commentCount || nextPageToken == null) {
            commentsExhausted = true;
            this.gridView.removeFooterView(this.loadingFooter);
            nextCommentsCursor = null;
        }
        this.gridView.removeFooterView(this.errorFooter);
    }
}

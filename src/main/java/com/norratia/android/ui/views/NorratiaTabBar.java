/*
 * Builds a tab bar controller from views looked up by resource name in a given root. Clicks on the
 * search and notification controls open their fragments through UrlBuilder. Upload callbacks for
 * the shared clip go to updateProgress, which animates the progress strip's width with a
 * ValueAnimator whose frames arrive in onAnimationUpdate. uploadFinished hands that animator to
 * ProgressFadeOutListener and schedules a badge refresh. BadgeCountTask results return through
 * onGetBadgeCountSuccess or onGetBadgeCountFailure, which switch between a count label and a
 * zero-state icon. View changes in the upload and auth callbacks are posted to the host activity's
 * UI thread.
 */
package com.norratia.android.ui.views;

import com.norratia.android.ui.playback.ColorFilterTouchListener;

import lib.ui.base.fragment.ContentFragment;
import app.media.activity.HostActivity;
import app.media.util.MediaUtils;
import android.support.v4.view.ViewPager;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norratia.android.AuthListener;
import com.norratia.android.UploadListener;
import com.norratia.android.ShareEvents;
import com.norratia.android.Norratia;
import com.norratia.android.core.ClipSet;
import com.norratia.android.assets.FontManager;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.fragment.NotificationListFragment;
import com.norratia.android.ui.fragment.SearchFragment;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.BadgeCountTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the tab bar found in a root view: the search button, the notification badge and an upload
 * progress bar for the clip returned by Norratia.getVideoToShare(). It registers with ShareEvents
 * on construction, so cleanUp() must be called to unregister and stop pending work. The fragment
 * is held weakly, and callbacks skip UI work once it has been collected.
 */
public class NorratiaTabBar implements ValueAnimator.AnimatorUpdateListener, AuthListener,
        UploadListener, BadgeCountTask.BadgeCountListener {
    RelativeLayout tabBarLayout;
    /**
     * Package-private so ProgressFadeOutListener can fade and hide it.
     */
    View progressView;
    private View notifContainer;
    /**
     * Replaced on every updateProgress call after the previous animator is cancelled.
     */
    ValueAnimator progressAnimator;
    private TextView notifTextView;
    /**
     * Read by ProgressFadeOutListener as well, which skips hiding the strip once the fragment is
     * collected.
     */
    WeakReference<ContentFragment> activityRef;
    private View searchButton;
    private SlidingTabLayout tabLayout;
    /**
     * Pending badge refresh after an upload finishes; a newer finish cancels it, so only the last
     * one fires.
     */
    private TimerTask uploadTimerTask;
    /**
     * Created lazily and reused; cleanUp cancels it and sets it to null, because a cancelled Timer
     * cannot schedule new tasks.
     */
    private Timer uploadTimer;
    /**
     * Latest badge request; starting a new one cancels the previous one with interruption allowed.
     */
    private BadgeCountTask badgeCountTask;

    /**
     * The root must contain the tabbar, tabbar_progress and tabbar_items views, and the
     * notification and search views are searched inside tabbar, so tabBarLayout is set before
     * initializeNotifButton runs. activeColor and inactiveColor are not used.
     */
    public NorratiaTabBar(final ContentFragment activity, View root, int activeColor, int inactiveColor) {
        this.activityRef = new WeakReference<ContentFragment>(activity);
        tabBarLayout = (RelativeLayout)root.findViewById(MediaUtils.getResourceId("id", "tabbar"));
        progressView = root.findViewById(MediaUtils.getResourceId("id", "tabbar_progress"));
        tabLayout = (SlidingTabLayout)root.findViewById(MediaUtils.getResourceId("id", "tabbar_items"));
        initializeNotifButton();
        searchButton = tabBarLayout.findViewById(MediaUtils.getResourceId("id", "tabbar_search"));
        final NorratiaTabBar self = this;
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentFragment context = self.activityRef.get();
                // host stays null when the fragment has been collected and is passed to
                // UrlBuilder.showFragment as it is.
                HostActivity host = null;
                if (context != null) {
                    host = context.getHostActivity();
                }
                UrlBuilder.showFragment(host, new SearchFragment());
            }
        });
        ShareEvents.addListener(this);
    }

    /**
     * Resets the container to WRAP_CONTENT so it measures again around whichever of the count
     * label or zero icon is visible.
     */
    private void resetNotifWidth() {
        ViewGroup.LayoutParams containerParams = notifContainer.getLayoutParams();
        containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        notifContainer.setLayoutParams(containerParams);
    }

    public void cleanUp() {
        // Unregistering first stops new upload callbacks from scheduling work while the rest is
        // being cancelled.
        ShareEvents.removeListener(this);
        progressView.clearAnimation();
        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
        }
        if (this.uploadTimerTask != null) {
            this.uploadTimerTask.cancel();
        }
        if (this.uploadTimer != null) {
            this.uploadTimer.cancel();
            this.uploadTimer = null;
        }
        if (this.badgeCountTask != null) {
            this.badgeCountTask.cancel(true);
        }
    }

    /**
     * Empty: the tab bar has nothing to do for this event.
     */
    public void convertedVoice() {
    }

    public void hide() {
        tabBarLayout.setVisibility(View.GONE);
    }

    public void initializeNotifButton() {
        notifTextView = (TextView)tabBarLayout.findViewById(MediaUtils.getResourceId("id", "tabbar_notifs"));
        // mutate() gives this view its own drawable state, so the multiply filter does not tint
        // other views that share the same background resource.
        Drawable bg = notifTextView.getBackground().mutate();
        bg.setColorFilter(MediaUtils.getColorResource("norratiaButtonActive"), PorterDuff.Mode.MULTIPLY);
        notifTextView.setTypeface(FontManager.getTypeface(FontManager.FontWeight.SEMIBOLD));

        notifContainer = tabBarLayout.findViewById(MediaUtils.getResourceId("id", "tabbar_notifs_container"));
        // Starts in the zero state until the badge task reports a count.
        resetNotifWidth();
        notifTextView.setVisibility(View.GONE);
        notifContainer.findViewById(MediaUtils.getResourceId("id", "tabbar_zero_notifs")).setVisibility(
                View.VISIBLE);
        final NorratiaTabBar self = this;
        notifContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentFragment context = self.activityRef.get();
                HostActivity host = null;
                if (context != null) {
                    host = context.getHostActivity();
                }
                UrlBuilder.showFragment(host, new NotificationListFragment());
            }
        });
        notifContainer.setOnTouchListener(new ColorFilterTouchListener());

        // This method also runs on every auth change, so any earlier request is cancelled before a
        // new one starts.
        if (badgeCountTask != null) {
            badgeCountTask.cancel(true);
        }
        badgeCountTask = new BadgeCountTask(this);
        badgeCountTask.execute();
    }

    /**
     * Runs on each animation frame with the interpolated width in px. The width is applied on the
     * UI thread and the strip is made visible again in case an earlier fade hid it; nothing
     * happens once the fragment is collected.
     */
    public void onAnimationUpdate(ValueAnimator animator) {
        final int width = (Integer)animator.getAnimatedValue();
        ContentFragment context = activityRef.get();
        if (context != null) {
            final Runnable animatorUpdate = new Runnable() {
                public void run() {
                    try {
                        View currProgressView = progressView;
                        ViewGroup.LayoutParams params = currProgressView.getLayoutParams();
                        currProgressView.setVisibility(View.VISIBLE);
                        params.width = width;
                        currProgressView.setLayoutParams(params);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            context.getHostActivity().runOnUiThread(animatorUpdate);
        }
    }

    /**
     * Both arguments are ignored; any auth change rebuilds the notification button, which also
     * requests the badge count again.
     */
    public void onAuthChange(String username, boolean isLoggedIn) {
        ContentFragment context = activityRef.get();
        HostActivity host = null;
        if (context != null) {
            host = context.getHostActivity();
        }
        if (host != null) {
            final NorratiaTabBar self = this;
            Runnable setNotifButton = new Runnable() {
                @Override
                public void run() {
                    self.initializeNotifButton();
                }
            };
            host.runOnUiThread(setNotifButton);
        }
    }

    /**
     * A failed request is shown as zero notifications.
     */
    public void onGetBadgeCountFailure(StatusModel statusModel) {
        onGetBadgeCountSuccess(0);
    }

    public void onGetBadgeCountSuccess(int count) {
        resetNotifWidth();
        // A count of zero or below shows the zero icon; a count of 3 shows the text from
        // TextFormatter.formatCount(3) and hides the icon.
        if (count > 0) {
            notifTextView.setText(TextFormatter.formatCount(count));
            notifTextView.setVisibility(View.VISIBLE);
            notifContainer.findViewById(MediaUtils.getResourceId("id", "tabbar_zero_notifs")).setVisibility(
                    View.GONE);
        } else {
            notifTextView.setVisibility(View.GONE);
            notifContainer.findViewById(MediaUtils.getResourceId("id", "tabbar_zero_notifs")).setVisibility(
                    View.VISIBLE);
        }
    }

    /**
     * Empty: username changes do not affect the tab bar.
     */
    public void onUsernameUpdate(String username) {
    }

    public void receivedVideoId(String clipId, String videoId) {
    }

    public void setOnTabSelectedListener(SlidingTabLayout.OnTabSelectedListener Lis) {
        tabLayout.setOnTabSelectedListener(Lis);
    }

    public void setViewPager(ViewPager viewPager) {
        tabLayout.setViewPager(viewPager);
    }

    public void shareTo(List<ShareModel> destinations, String clipId, String fileUrl) {
    }

    public void show() {
        tabBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * progress is a fraction of the tab bar width: 0.5 on a 1080 px bar targets 540 px. The
     * animation starts from the strip's current layout width, say 200, and runs linearly from 200
     * to 540 over 1000 ms.
     */
    public void updateProgress(final float progress) {
        ContentFragment context = activityRef.get();
        if (context != null) {
            final NorratiaTabBar self = this;
            final Runnable animationInit = new Runnable() {
                public void run() {
                    try {
                        // Alpha is reset so the strip is fully opaque for the new run.
                        self.progressView.setAlpha(1.0f);
                        final int fromXscale = progressView.getLayoutParams().width;
                        final int toXscale = (int)((float)tabBarLayout.getWidth() * progress);
                        int[] range = { fromXscale, toXscale };

                        // Cancelling fires onAnimationCancel on attached listeners, so a
                        // ProgressFadeOutListener added by uploadFinished starts its fade at this
                        // point.
                        if (progressAnimator != null) {
                            progressAnimator.cancel();
                        }

                        progressAnimator = ValueAnimator.ofInt(range[0], range[1]);
                        progressAnimator.setDuration(1000);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        // Frames are delivered to onAnimationUpdate on this tab bar.
                        progressAnimator.addUpdateListener(self);
                        progressAnimator.start();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            context.getHostActivity().runOnUiThread(animationInit);
        }
    }

    /**
     * Acts only for the clip currently being shared. The fade-out is attached to the running
     * progress animator, so it starts when that animation ends, or at once if it has already
     * ended; with no animator there is no fade.
     */
    public void uploadFinished(String clipId) {
        ClipSet video = Norratia.getVideoToShare();
        // Norratia.getVideoToShare() decides which clip this bar tracks; events for other clips,
        // or when no clip is shared, are ignored.
        if (video != null && video.clipId.equals(clipId)) {
            ContentFragment activity = activityRef.get();
            Runnable onAnimationFinish;

            if (activity != null) {
                onAnimationFinish = new Runnable() {
                    public void run() {
                        if (progressAnimator != null) {
                            if (progressAnimator.isRunning()) {
                                progressAnimator.addListener(new ProgressFadeOutListener(NorratiaTabBar.this));
                            } else {
                                new ProgressFadeOutListener(NorratiaTabBar.this).onAnimationEnd(progressAnimator);
                            }
                        }
                    }
                };
                activity.getHostActivity().runOnUiThread(onAnimationFinish);
            }

            // A newer finish replaces the pending refresh, so a burst of finishes is followed by
            // only one badge request.
            if (uploadTimerTask != null) {
                uploadTimerTask.cancel();
            }

            final NorratiaTabBar self = this;

            // Fires on the Timer's own thread 5000 ms after the finish and hands the badge
            // request to the UI thread.
            uploadTimerTask = new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (badgeCountTask != null) {
                                badgeCountTask.cancel(true);
                            }
                            badgeCountTask = new BadgeCountTask(self);
                            badgeCountTask.execute();
                        }
                    });
                }
            };
            // The timer is kept across uploads; only cleanUp sets it back to null.
            if (uploadTimer == null) {
                uploadTimer = new Timer();
            }
            uploadTimer.schedule(uploadTimerTask, 5000);
        }
    }

    public void uploadProgressed(String clipId, float progress) {
        ClipSet video = Norratia.getVideoToShare();
        // Only progress for the clip being shared is forwarded.
        if (video != null && video.clipId.equals(clipId)) {
            updateProgress(progress);
        }
    }

    public void uploadStarted(final String clipId, final int percent) {
        ClipSet video = Norratia.getVideoToShare();
        if (video != null && video.clipId.equals(clipId)) {
            // Animates the strip back toward zero width from wherever a previous upload left it.
            updateProgress(0.0f);

            ContentFragment context = activityRef.get();
            if (context != null) {
                   final NorratiaTabBar self = this;
                   Runnable progressRunnable = new Runnable() {
                       public void run() {
                           try {
                               // The toast appears only when the upload reports 0 percent at its
                               // start.
                               if (percent == 0) {
                                ContentFragment activity = self.activityRef.get();

                                if (activity != null) {
                                    Toast toast = Toast.makeText(activity.getHostActivity(),
                                            MediaUtils.getStringResource("norratiaUploading"),
                                            Toast.LENGTH_SHORT);
                                    toast.show();
                                    // new Handler() binds to the looper of the thread running this
                                    // Runnable, which is the UI thread here. init(toast) hands the
                                    // toast to the anonymous Runnable, which cancels it after 1000
                                    // ms, sooner than LENGTH_SHORT.
                                    new Handler().postDelayed(new Runnable() {
                                        private Toast toast;

                                        public Runnable init(Toast toast) {
                                            this.toast = toast;
                                            return this;
                                        }

                                        @Override
                                        public void run() {
                                            toast.cancel();
                                        }
                                    }.init(toast), 1000);
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };

                context.getHostActivity().runOnUiThread(progressRunnable);
            }
        }
    }

    /**
     * Unlike the other upload callbacks, this one does not filter by clip id, so any clip's
     * completion shows a success or failure toast.
     */
    public void uploaderDone(final String clipId, final boolean didSucceed) {
        ContentFragment context = activityRef.get();
        if (context != null) {
            final NorratiaTabBar self = this;
            Runnable progressRunnable = new Runnable() {
                public void run() {
                    try {
                        ContentFragment activity = self.activityRef.get();
                        Toast toast = null;
                        if (activity != null) {
                            if (didSucceed) {
                                toast = Toast.makeText(activity.getHostActivity(),
                                        MediaUtils.getStringResource("norratiaUploadFinished"),
                                        Toast.LENGTH_SHORT);
                            } else {
                                toast = Toast.makeText(activity.getHostActivity(),
                                        MediaUtils.getStringResource("norratiaUploadFailed"),
                                        Toast.LENGTH_SHORT);
                            }

                            toast.show();

                            // Same early cancel after 1000 ms as in uploadStarted.
                            new Handler().postDelayed(new Runnable() {
                                private Toast toast;

                                public Runnable init(Toast toast) {
                                    this.toast = toast;
                                    return this;
                                }

                                @Override
                                public void run() {
                                    toast.cancel();
                                }
                            }.init(toast), 1000);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };

            context.getHostActivity().runOnUiThread(progressRunnable);
        }
    }

    /**
     * Empty; upload progress is tracked through uploadStarted, uploadProgressed and uploadFinished
     * instead.
     */
    public void videoUploadFinished(String clipId) {
    }

    public void videoUploadStarted(String clipId) {
    }

    public void voiceUploadFinished(String clipId) {
    }

    public void voiceUploadStarted(String clipId) {
    }
}

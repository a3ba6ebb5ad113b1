/*
 * Builds a share screen for one recorded clip set. It restores or fetches the clip, inflates a
 * thumbnail, title and description fields, a voice overlay control and a grid of share target
 * icons. Each target's on/off state is kept in shared preferences under "shareOn" plus the target
 * name. Once the clip is ready, bindVideo wires the thumbnail to a replay activity and the share
 * button to ShareClickListener, which turns the enabled targets into a VideoUploadRequest and
 * starts a service with it. Upload and share callbacks then re-enable the controls or dispatch
 * per-source shares, posting UI work through runOnUiThread.
 */
package com.norratia.android.ui.fragment;

import com.norratia.android.ui.playback.ColorFilterTouchListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.norratia.android.AuthListener;
import com.norratia.android.AuthListeners;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.Norratia;
import com.norratia.android.Norratia.Logger;
import com.norratia.android.ShareEvents;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.assets.FontManager;
import com.norratia.android.core.ClipSet;
import com.norratia.android.core.VideoStatusRegistry;
import com.norratia.android.server.api.VideoUploadRequest;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.share.EmailTarget;
import com.norratia.android.share.FacebookTarget;
import com.norratia.android.share.KakaoTalkTarget;
import com.norratia.android.share.LineTarget;
import com.norratia.android.share.NicoNicoTarget;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.share.ShareTarget;
import com.norratia.android.share.TwitterTarget;
import com.norratia.android.share.YouTubeTarget;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.feed.TaglineFilter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.RoundedImageView;
import com.norratia.oauth.http.AccessToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import lib.ui.base.fragment.ContentFragment;
import app.media.util.MediaUtils;

/**
 * Registers itself with AuthListeners, VideoStatusRegistry and the auth center while its view is
 * created, and with ShareEvents only while a share is in flight; onDestroy removes it from all
 * four.
 */
public final class ShareFragment extends ContentFragment implements AuthListener, AuthListeners.ShareListener, VideoStatusListener {
  View titleDescriptionDivider;
  Button shareButton;
  RoundedImageView thumbnailButton;
  private ImageView playOverlay;
  EditText titleField;
  EditText descriptionField;
  ToggleButton voiceOverlayToggle;
  private TextView voiceOverlayStatusView;

  /**
   * The clip set bound to the UI; title edits write into it, and upload callbacks act only when
   * their id equals its localId.
   */
  ClipSet video;
  ImageView[] targetViews;
  ShareTarget[] shareTargets;
  /**
   * Filled in onCreateView from shareTargets; if two targets report the same source, the later one
   * replaces the earlier.
   */
  private HashMap<ShareModel.Source, ShareTarget> targetsBySource = new HashMap<>();

  /**
   * The clip handed in at creation, or rebuilt from saved state; it decides whether the screen
   * shows the video, a progress state or the no-video state.
   */
  private ClipSet shareVideo = null;
  private View rootView;

  /**
   * voiceOverlayEnabled decides whether any voice overlay UI is shown, playerEnabled whether the
   * voice track is played and uploaded, and voiceTrackExists whether the clip has one.
   */
  private boolean voiceOverlayEnabled = false;
  private boolean playerEnabled = false;
  private boolean voiceTrackExists = false;

  /**
   * Deferred Line share, set by shareTo when Line and Email are requested together and consumed
   * once by onShareResult.
   */
  private boolean lineAndEmail = false;
  private String pendingVideoId = null;
  private String pendingText = null;
  private ShareModel pendingLineModel = null;

  /**
   * Restores the states of the share targets when this fragment is brought forward.
   */
  private void restoreShareStates() {
    // Each stored flag, defaulting to false, is pushed through setShareTargetEnabled, which
    // rewrites the same value and recolors the icon. Any failure, such as shareTargets not being
    // built yet, is logged rather than thrown.
    try {
      SharedPreferences prefs = Norratia.getSharedPreferences();
      for (int x = 0; x < shareTargets.length; x++) {
        if (shareTargets[x] != null) {
          boolean enabled = prefs.getBoolean("shareOn" + shareTargets[x].getName(), false);
          setShareTargetEnabled(x, enabled);
        }
      }
    } catch (Throwable t) {
      Logger.warning("Something went wrong in onResume()!");
      t.printStackTrace();
    }
  }

  /**
   * Update the UI for the voice overlay.
   */
  private void updateVoiceOverlay() {
    // Clears the listener first so an earlier enable handler does not stay on the label when a
    // branch without one is taken.
    voiceOverlayStatusView.setOnClickListener(null);
    voiceOverlayStatusView.setText(MediaUtils.getResourceId("string", "norratiaVoiceOverlay"));
    // Three cases: overlay off hides everything; a voice track shows the toggle; no track shows
    // only a text label.
    if (voiceOverlayEnabled) {
      if (voiceTrackExists) {
        // With a track, the label stays at the default text and the toggle only mirrors
        // playerEnabled.
        voiceOverlayToggle.setChecked(playerEnabled);
      } else {
        // Without a track and with the player off, the label becomes a clickable offer to turn the
        // player on.
        if (!playerEnabled) {
          // Indicate that the voice overlay is available.
          voiceOverlayStatusView.setText(MediaUtils.getResourceId("string", "norratiaEnableVoiceOverlay"));
          voiceOverlayStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Only the local flag changes; the recursive call then takes the branch that shows
              // the enabled text and attaches no click handler.
              playerEnabled = true;

              // The player state has changed, so we may need to update the Voice Overlay text and on-click listener.
              updateVoiceOverlay();
            }
          });
          voiceOverlayStatusView.setOnTouchListener(new ColorFilterTouchListener());
        } else {
          voiceOverlayStatusView.setText(MediaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledExclamation"));
        }
        voiceOverlayToggle.setVisibility(View.GONE);
      }
    } else {
      // Looks the status label up by id again; it is the same view stored in
      // voiceOverlayStatusView.
      rootView.findViewById(MediaUtils.getResourceId("id", "voiceOverlayStatus")).setVisibility(View.GONE);
      voiceOverlayToggle.setVisibility(View.GONE);
    }
  }

  /**
   * Updates a share target to enabled/disabled, stores the state and changes the color.
   */
  private void setShareTargetEnabled(final int target, final boolean enabled) {
    // Posts to the UI thread so auth and upload callbacks can call it from any thread. The
    // preference write also happens inside the runnable, so a read right after this call may still
    // see the old value.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (shareTargets[target] != null) {
          boolean enabledState = enabled;
          // apply() writes asynchronously; restoreShareStates, toggleShareTarget and
          // ShareClickListener all read this key back.
          Norratia.getSharedPreferences().edit().putBoolean("shareOn" + shareTargets[target].getName(), enabledState).apply();
          if (enabledState) {
            targetViews[target].setBackgroundResource(MediaUtils.getResourceId("drawable", "norratia_card_background_green"));
          } else {
            targetViews[target].setBackgroundResource(MediaUtils.getResourceId("drawable", "norratia_card_background"));
          }
          // The icon variant depends on the state, next to the green or plain card background set
          // above.
          targetViews[target].setImageResource(shareTargets[target].getIcon(enabledState));
        }
      }
    });
  }

  /**
   * Flips the stored state of a share target.
   * @return true if the target is enabled now.
   */
  private boolean toggleShareTarget(int target) {
    // Reads the stored state before flipping it. For example, a stored false writes true and
    // returns true. An empty slot returns false and changes nothing.
    if (shareTargets[target] != null) {
      boolean enabled = Norratia.getSharedPreferences().getBoolean("shareOn" + shareTargets[target].getName(), false);
      setShareTargetEnabled(target, !enabled);
      if (!enabled) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = null;
    // Counts completed phases (restore, listener registration, view setup, video binding) so the
    // error log shows where creation failed. On any exception, null is returned as the view.
    int stage = 0;
    try {
      // Saved-state keys mirror onSaveInstanceState; a missing id or path becomes an empty string.
      if (savedInstanceState != null) {
        shareVideo = new ClipSet(savedInstanceState.getString("video_share_local_id", ""), savedInstanceState.getString("video_share_directory_path", ""));
        shareVideo.ready = savedInstanceState.getBoolean("video_share_ready", false);
        shareVideo.successfullyUploaded = savedInstanceState.getBoolean("video_share_successfully_uploaded", false);
        shareVideo.title = savedInstanceState.getString("video_share_title", null);
        // The raw List type makes Gson build a generic list, so metadata elements come back as
        // Gson's default types, such as maps and doubles, not their original classes.
        Type listType = List.class;
        shareVideo.metadata = (List) new Gson().fromJson(savedInstanceState.getString("video_share_metadata", "[]"), listType);
        shareVideo.duration = savedInstanceState.getDouble("video_share_duration", 0.0);
        shareVideo.serverId = savedInstanceState.getString("video_share_server_id", null);

        video = new ClipSet(savedInstanceState.getString("video_local_id", ""), savedInstanceState.getString("video_directory_path", ""));
        video.ready = savedInstanceState.getBoolean("video_ready", false);
        video.successfullyUploaded = savedInstanceState.getBoolean("video_successfully_uploaded", false);
        video.title = savedInstanceState.getString("video_title", null);
        video.metadata = (List) new Gson().fromJson(savedInstanceState.getString("video_metadata", "[]"), listType);
        video.duration = savedInstanceState.getDouble("video_duration", 0.0);
        video.serverId = savedInstanceState.getString("video_server_id", null);

        // Missing keys read as false.
        voiceOverlayEnabled = savedInstanceState.getBoolean("vo_dev_enabled");
        playerEnabled = savedInstanceState.getBoolean("vo_player_enabled");
        voiceTrackExists = savedInstanceState.getBoolean("vo_track_exists");
        lineAndEmail = savedInstanceState.getBoolean("line_and_email");

        // A voice track is only kept if the native library loads; on failure, voiceTrackExists is
        // cleared and the voice UI falls back to the no-track case.
        if (voiceTrackExists) {
          try {
            System.loadLibrary("kamcordcore");
          } catch (Throwable v) {
            Logger.log("Couldn't load libkamcordcore! Disabling voice track.");
            v.printStackTrace();
            voiceTrackExists = false;
          }
        }
      } else {
        // On a fresh start, a null clip leads to showNoVideo in the last phase.
        shareVideo = Norratia.getVideoToShare();
        voiceOverlayEnabled = NorratiaRuntime.isVoiceOverlayEnabled();
        playerEnabled = NorratiaRuntime.isPlayerEnabled();
        voiceTrackExists = shareVideo != null && shareVideo.hasVoiceTrack();
      }
      stage++;

      // Registered before inflation, so callbacks may arrive before bindVideo has set video.
      AuthListeners.addListener(this);
      VideoStatusRegistry.addListener(this);
      Norratia.getAuthCenter().addAuthListener(this);

      stage++;
      // Get all views.
      root = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_share"), container, false);
      rootView = root;
      thumbnailButton = (RoundedImageView) root.findViewById(MediaUtils.getResourceId("id", "thumbnailButton"));
      playOverlay = (ImageView) root.findViewById(MediaUtils.getResourceId("id", "thumbnailPlayOverlay"));
      shareButton = (Button) root.findViewById(MediaUtils.getResourceId("id", "share"));
      shareButton.setTypeface(FontManager.getTypeface(FontManager.FontWeight.SEMIBOLD));
      titleField = (EditText) root.findViewById(MediaUtils.getResourceId("id", "title"));
      descriptionField = (EditText) root.findViewById(MediaUtils.getResourceId("id", "description"));
      titleDescriptionDivider = root.findViewById(MediaUtils.getResourceId("id", "titleDescriptionDivider"));

      if (NorratiaRuntime.getBuildId() == 382815495L) {
        // The description is hidden for this id.
        descriptionField.setVisibility(View.GONE);
        titleDescriptionDivider.setVisibility(View.GONE);
      }

      // Losing focus hides the soft keyboard for this field.
      titleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean onFocus) {
          if (!onFocus) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
        }
      });
      titleField.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
          // video stays null until bindVideo runs or state is restored; edits before that are not
          // stored.
          if (video != null) {
            video.title = s.toString();
          }
        }
      });
      titleField.setFilters(new InputFilter[]{new TaglineFilter()});
      descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean onFocus) {
          if (!onFocus) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
        }
      });
      descriptionField.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {}
      });

      voiceOverlayStatusView = (TextView) root.findViewById(MediaUtils.getResourceId("id", "voiceOverlayStatus"));
      voiceOverlayToggle = (ToggleButton) root.findViewById(MediaUtils.getResourceId("id", "voiceOverlayToggle"));

      // Runs before the toggle listener is attached, so its setChecked call does not write
      // playerEnabled back through the listener.
      updateVoiceOverlay();

      voiceOverlayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The toggle drives playerEnabled directly; replay and upload also read the toggle's
          // checked state.
          playerEnabled = isChecked;
        }
      });

      // Hide keyboard and any focus when touching anything other than one of the text fields.
      FrameLayout touchInterceptor = (FrameLayout) root.findViewById(MediaUtils.getResourceId("id", "touchInterceptor"));
      touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // A touch strictly inside either field's bounds leaves focus alone; any other touch
          // clears it.
          boolean validTouch = true;
          float x = event.getX();
          float y = event.getY();
          if (titleField != null && x > titleField.getLeft() && x < titleField.getRight() && y > titleField.getTop() && y < titleField.getBottom()) {
            validTouch = false;
          }
          if (descriptionField != null && x > descriptionField.getLeft() && x < descriptionField.getRight() && y > descriptionField.getTop() && y < descriptionField.getBottom()) {
            validTouch = false;
          }

          // Turning focusability off drops the current focus, which fires the focus listeners that
          // hide the keyboard. Turning it back on lets the fields be tapped again.
          if (validTouch) {
            titleField.setFocusableInTouchMode(false);
            titleField.setFocusable(false);
            descriptionField.setFocusableInTouchMode(false);
            descriptionField.setFocusable(false);

            titleField.setFocusableInTouchMode(true);
            titleField.setFocusable(true);
            descriptionField.setFocusableInTouchMode(true);
            descriptionField.setFocusable(true);
          }
          // Returns false so the touch still reaches the views under the interceptor.
          return false;
        }
      });

      // One target per configured id, in the same order as the icons in the grid, so an index
      // works for both arrays.
      int[] shareTargetIds = NorratiaRuntime.getShareTargetIds();
      shareTargets = new ShareTarget[shareTargetIds.length];
      for (int x = 0; x < shareTargets.length; x++) {
        shareTargets[x] = PlatformFactory.create(shareTargetIds[x]);
        // Assumes the factory returns a target for every id, because getSource is called without a
        // null check.
        targetsBySource.put(shareTargets[x].getSource(), shareTargets[x]);
      }

      targetViews = new ImageView[shareTargetIds.length];
      GridLayout shareTargetsContainer = (GridLayout) root.findViewById(MediaUtils.getResourceId("id", "shareTargetsContainer"));
      int colCount = shareTargetsContainer.getColumnCount();
      shareTargetsContainer.getRowCount();

      for (int i = 0; i < targetViews.length; i++) {
        targetViews[i] = new ImageView(getActivity());

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = MediaUtils.getDimenResource("norratiaShareTargetButtonSize");
        params.height = MediaUtils.getDimenResource("norratiaShareTargetButtonSize");
        // A right margin is added except at the end of a grid row and on the last icon. For
        // example, with 3 columns, icons 0 and 1 get one and icon 2 does not, since (2 + 1) % 3 ==
        // 0. With 0 columns, only the last icon lacks it.
        if (colCount == 0 || (i + 1) % colCount != 0) {
          if (i < targetViews.length - 1) {
            params.rightMargin = MediaUtils.getDimenResource("norratiaShareTargetButtonSpacing");
          }
        }
        // Every icon gets a bottom margin, including those in the last row.
        params.bottomMargin = MediaUtils.getDimenResource("norratiaShareTargetButtonSpacing");
        targetViews[i].setLayoutParams(params);
        targetViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
        targetViews[i].setOnTouchListener(new ColorFilterTouchListener());
        shareTargetsContainer.addView(targetViews[i]);
      }
      // Has to run after targetViews exists, because setShareTargetEnabled colors those views.
      restoreShareStates();

      for (int x = 0; x < targetViews.length; x++) {
        targetViews[x].setOnClickListener(new ShareTargetListener(x));
      }

      stage++;
      // Picks one of three states: no clip, clip ready to bind, or clip still processing.
      if (shareVideo == null) {
        showNoVideo();
      } else if (shareVideo.ready) {
        bindVideo(shareVideo);
      } else {
        // While processing, the share button stays disabled until localVideoReady calls bindVideo.
        thumbnailButton.setVisibility(View.VISIBLE);
        playOverlay.setVisibility(View.GONE);
        ((ProgressBar) root.findViewById(MediaUtils.getResourceId("id", "thumbnailProgress"))).setVisibility(View.VISIBLE);
        shareButton.setText(MediaUtils.getResourceId("string", "norratiaWorking"));
        shareButton.setEnabled(false);
      }
    } catch (Exception e) {
      // Logs the phase reached; the partly built view is discarded.
      Logger.error("ShareFragment", "There was an error in onCreateView, progress = " + stage);
      e.printStackTrace();
      root = null;
    }

    return root;
  }

  /**
   * Handles request code 12345: finishes a pending Line share and hides the keyboard.
   */
  @Override
  public void onShareResult(int requestID) {
    // Any other request code is ignored entirely, including the keyboard hiding below.
    if (requestID == 12345) {
      // Runs the deferred Line share only when shareTo set it up for this same clip. The pending
      // fields are then cleared so it runs once.
      if (lineAndEmail && video.localId != null && video.localId.equals(pendingVideoId)) {
        targetsBySource.get(ShareModel.Source.LINE).share(this, pendingText, pendingLineModel);
        lineAndEmail = false;
        pendingVideoId = null;
        pendingText = null;
        pendingLineModel = null;
      }
      MediaUtils.hideKeyboard(getActivity(), getView());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * When a video is ready, this method will initialize the UI with a given ClipSet.
   * @param video the ClipSet to load.
   */
  synchronized void bindVideo(ClipSet video) {
    this.video = video;
    (new Thread(new LoadThumbnail(this, video))).start();

    thumbnailButton.setOnClickListener(new ReplayClickListener(getActivity()));
    thumbnailButton.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Dragging outside the preview restores full opacity, whatever the action.
        if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
          // if finger is dragged out of the bounds of the video preview, reset the anim
          thumbnailButton.setImageAlpha(255);
        } else {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              // Half opacity while pressed, back to full on release or cancel.
              thumbnailButton.setImageAlpha(128);
              break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              thumbnailButton.setImageAlpha(255);
              break;
          }
        }
        // Returns false so the click listener still receives the tap.
        return false;
      }
    });

    ((ProgressBar) rootView.findViewById(MediaUtils.getResourceId("id", "thumbnailProgress"))).setVisibility(View.GONE);
    // The share listener captures this clip, while ReplayClickListener reads the field at click
    // time.
    shareButton.setOnClickListener(new ShareClickListener(this, video));
    shareButton.setOnTouchListener(new ColorFilterTouchListener());
    shareButton.setText(MediaUtils.getResourceId("string", "norratiaShareButton"));
    shareButton.setEnabled(true);
    thumbnailButton.setVisibility(View.VISIBLE);
    playOverlay.setVisibility(View.VISIBLE);
    shareButton.setVisibility(View.VISIBLE);
  }

  /**
   * Disables all UI controls and shows an error message because video could not be loaded.
   */
  void showNoVideo() {
    // INVISIBLE keeps the layout space, while GONE on the overlay and progress removes them.
    thumbnailButton.setVisibility(View.INVISIBLE);
    playOverlay.setVisibility(View.GONE);
    titleField.setVisibility(View.INVISIBLE);
    descriptionField.setVisibility(View.INVISIBLE);
    shareButton.setText(MediaUtils.getResourceId("string", "norratiaNoVideoAvailable"));
    shareButton.setEnabled(false);
    ((ProgressBar) rootView.findViewById(MediaUtils.getResourceId("id", "thumbnailProgress"))).setVisibility(View.GONE);
  }

  @Override
  public void onPlayerStateChanged() {
    // Re-reads the runtime setting, overriding any value set through the toggle or the enable
    // label.
    playerEnabled = NorratiaRuntime.isPlayerEnabled();
    updateVoiceOverlay();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys must match the reads in onCreateView; metadata is stored as JSON text.
    if (shareVideo != null) {
      outState.putString("video_share_local_id", shareVideo.localId);
      outState.putString("video_share_directory_path", shareVideo.directoryPath);
      outState.putBoolean("video_share_ready", shareVideo.ready);
      outState.putBoolean("video_share_successfully_uploaded", shareVideo.successfullyUploaded);
      outState.putString("video_share_title", shareVideo.title);
      outState.putString("video_share_metadata", new Gson().toJson(shareVideo.metadata));
      outState.putDouble("video_share_duration", shareVideo.duration);
      outState.putString("video_share_server_id", shareVideo.serverId);
    }
    if (video != null) {
      outState.putString("video_local_id", video.localId);
      outState.putString("video_directory_path", video.directoryPath);
      outState.putBoolean("video_ready", video.ready);
      outState.putBoolean("video_successfully_uploaded", video.successfullyUploaded);
      outState.putString("video_title", video.title);
      outState.putString("video_metadata", new Gson().toJson(video.metadata));
      outState.putDouble("video_duration", video.duration);
      outState.putString("video_server_id", video.serverId);
    }
    // Voice and Line flags are saved even without a clip; the pending Line text and model are not.
    outState.putBoolean("vo_dev_enabled", voiceOverlayEnabled);
    outState.putBoolean("vo_player_enabled", playerEnabled);
    outState.putBoolean("vo_track_exists", voiceTrackExists);
    outState.putBoolean("line_and_email", lineAndEmail);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void localVideoFailed(final ClipSet video) {
    // Hops to the UI thread because this callback can arrive from elsewhere; the failed clip
    // itself is not checked.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showNoVideo();
      }
    });
  }

  @Override
  public void localVideoReady(final ClipSet video) {
    // Binds the clip passed in, which replaces any clip bound before.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        bindVideo(video);
      }
    });
  }

  /**
   * If a service logs out, this method will be called to update the UI accordingly.
   * @param service The service on which the auth state changed.
   * @param active True if the service is now active, false otherwise (user logged out).
   */
  @Override
  public void onAuthChange(final String service, final boolean active) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Only logouts are handled. The first target whose name equals the service is switched
          // off, which stores false and swaps its icon. With no match, nothing happens.
          if (!active) {
            int targetId = -1;
            for (int i = 0; i < shareTargets.length; i++) {
              if (shareTargets[i] != null && shareTargets[i].getName().equals(service)) {
                targetId = i;
                break;
              }
            }

            if (targetId >= 0) {
              setShareTargetEnabled(targetId, false);
            }
          }
        } catch (Throwable t) {
          Logger.warning("Something went wrong during an authentication change!");
        }
      }
    });
  }

  /** Implementation of auth listener interface, called when username is updated **/
  @Override
  public void onUsernameUpdate(String service) {
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-applies the stored flags each time the fragment resumes.
    restoreShareStates();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void receivedVideoId(String localId, String serverId) {
    // Check that this is our video
    if (video.localId != null && video.localId.equals(localId)) {
      video.serverId = serverId;
    }
  }

  /**
   * Removes all registered listeners so that Events don't get sent after destruction.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Also removes the ShareEvents registration in case a share was still in flight.
    ShareEvents.removeListener(this);
    AuthListeners.removeListener(this);
    VideoStatusRegistry.removeListener(this);
    Norratia.getAuthCenter().removeAuthListener(this);
  }

  @Override
  public void shareTo(final List<ShareModel> shares, String videoId, String text) {
    // Check that this is our video
    if (video.localId != null && video.localId.equals(videoId)) {
      // Keyed by source, so a repeated source keeps only its last model.
      HashMap<ShareModel.Source, ShareModel> shareMap = new HashMap<>();
      for (ShareModel share : shares) {
        shareMap.put(share.source, share);
      }

      // Reset on each call, so a Line share deferred earlier for this clip is dropped.
      lineAndEmail = false;
      // Check if we are doing both line & email share
      if (shareMap.containsKey(ShareModel.Source.LINE) && shareMap.containsKey(ShareModel.Source.EMAIL)) {
        if (targetsBySource.containsKey(ShareModel.Source.LINE) && targetsBySource.containsKey(ShareModel.Source.EMAIL)) {
          // As long as we have both targets (Line & Email), we can handle it
          lineAndEmail = true;
          pendingVideoId = videoId;
          pendingText = text;
          pendingLineModel = shareMap.get(ShareModel.Source.LINE);
        }
      }

      // Start the sharing
      for (ShareModel.Source source : shareMap.keySet()) {
        if (lineAndEmail && source == ShareModel.Source.LINE) {
          continue;
        }
        // Sources with no configured target are skipped.
        if (targetsBySource.containsKey(source)) {
          targetsBySource.get(source).share(this, text, shareMap.get(source));
        }
      }
    }
  }

  @Override
  public void uploadFinished(String videoId) {

  }

  @Override
  public void uploadProgressed(String videoId, float percent) {

  }

  @Override
  public void uploadStarted(String videoId, int size) {

  }

  @Override
  public void uploaderDone(String videoId, final boolean success) {
    // Check that this is our video
    if (video.localId != null && video.localId.equals(videoId)) {
      // Save upload status
      video.successfullyUploaded = success;

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Removes the loading overlay that ShareClickListener shows for a first upload, then
            // unlocks the controls it locked.
            UrlBuilder.hideLoading((ViewGroup) getActivity().findViewById(MediaUtils.getResourceId("id", "mainlayout")));
            shareButton.setEnabled(true);
            titleField.setEnabled(true);
            titleField.setFocusable(true);
            titleField.setFocusableInTouchMode(true);

            descriptionField.setEnabled(true);
            descriptionField.setFocusable(true);
            descriptionField.setFocusableInTouchMode(true);

            for (int x = 0; x < targetViews.length; x++) {
              targetViews[x].setEnabled(true);
            }
            // Stops share events until the next share click registers again.
            ShareEvents.removeListener(ShareFragment.this);
            // The button reads as share on success and as retry on failure.
            if (success) {
              shareButton.setText(MediaUtils.getResourceId("string", "norratiaShareButton"));
            } else {
              shareButton.setText(MediaUtils.getResourceId("string", "norratiaRetry"));
            }
          } catch (Throwable t) {
            Logger.warning("Something went wrong when finishing uploading!");
          }
        }
      });
    }
  }

  @Override
  public void videoUploadFinished(String videoId) {

  }

  @Override
  public void videoUploadStarted(String videoId) {
    // Check that this is our video
    if (video.localId != null && video.localId.equals(videoId)) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // The loading overlay is removed as soon as the video upload starts, before it
            // finishes.
            UrlBuilder.hideLoading((ViewGroup) getActivity().findViewById(MediaUtils.getResourceId("id", "mainlayout")));
          } catch (Throwable t) {
            Logger.warning("Something went wrong when starting uploading!");
          }
        }
      });
    }
  }

  @Override
  public void voiceUploadFinished(String videoId) {

  }

  @Override
  public void voiceUploadStarted(String videoId) {

  }

  /**
   * Loads the thumbnail of a video in the background and shows it on the thumbnail button.
   */
  final class LoadThumbnail implements Runnable {
    private ShareFragment fragment;
    private ClipSet video;

    LoadThumbnail(ShareFragment fragment, ClipSet video) {
      this.fragment = fragment;
      this.video = video;
    }

    @Override
    public void run() {
      // Runs on a background thread because decoding a thumbnail is slow. The activity check skips
      // the update if the fragment was detached meanwhile.
      final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(video.getVideoUri(), MediaStore.Video.Thumbnails.MINI_KIND);
      Activity activity = fragment.getActivity();
      if (thumbnail != null && activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Bitmap assignment is posted back, since views may only be touched on the UI thread.
            fragment.thumbnailButton.setImageBitmap(thumbnail);
          }
        });
      }
    }
  }

  /**
   * This class is responsible for listening to click events on the replay videos.
   * When clicked, it will play the selected replay video.
   */
  final class ReplayClickListener implements View.OnClickListener {
    private ShareFragment outer = ShareFragment.this;

    private Activity activity;

    ReplayClickListener(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(View v) {
      Intent replay = new Intent(activity, ReplayActivity.class);
      ReplayVideoPlayerIntentModel model = new ReplayVideoPlayerIntentModel();
      // Reads the bound clip at click time, so a later bindVideo changes what is replayed.
      model.video_uri = outer.video.getVideoUri();
      // The voice track is added only if it exists, the runtime player setting is on and the
      // toggle is checked. The upload request uses the same three conditions.
      if (outer.video.hasVoiceTrack() && NorratiaRuntime.isPlayerEnabled() && voiceOverlayToggle.isChecked()) {
        model.voice_uri = outer.video.getVoiceUri();
      }
      // The model travels as a JSON string under the "serialized" extra.
      replay.putExtra("serialized", new Gson().toJson(model));
      activity.startActivityForResult(replay, 0);
    }
  }

  /**
   * This class is responsible for listening to click events on the share button.
   * When clicked, it collects the enabled share targets and starts the upload service.
   */
  final class ShareClickListener implements View.OnClickListener {
    private ShareFragment outer = ShareFragment.this;
    private ShareFragment fragment;
    private ClipSet video;

    ShareClickListener(ShareFragment fragment, ClipSet video) {
      this.fragment = fragment;
      this.video = video;
    }

    @Override
    public void onClick(View v) {
      // Without a network, only the dialog is shown and nothing is locked or sent.
      if (!MediaUtils.isNetworkConnected()) {
        new NoInternetDialog().show(outer.getActivity().getFragmentManager(), null);
      } else {
        // Locks the fields, button and target icons for the upload; uploaderDone unlocks them.
        fragment.titleField.setFocusable(false);
        fragment.titleField.setFocusableInTouchMode(false);
        fragment.titleField.setEnabled(false);

        fragment.descriptionField.setFocusable(false);
        fragment.descriptionField.setFocusableInTouchMode(false);
        fragment.descriptionField.setEnabled(false);

        fragment.shareButton.setText(MediaUtils.getResourceId("string", "norratiaUploading"));
        fragment.shareButton.setEnabled(false);

        for (int x = 0; x < outer.targetViews.length; x++) {
          fragment.targetViews[x].setEnabled(false);
        }

        // An empty title becomes null so each target's default title is used.
        String userTitle = fragment.titleField.getEditableText().toString();
        if (userTitle != null && userTitle.length() == 0) {
          userTitle = null;
        }

        String desc = fragment.descriptionField.getEditableText().toString();
        if (desc != null && desc.length() == 0) {
          desc = null;
        }
        // desc is never null after this unless getDefaultDescription returns null, so the
        // per-target description defaults below apply only in that case.
        if (desc == null) {
          desc = NorratiaRuntime.getDefaultDescription();
        }

        VideoUploadRequest incomingUpload = new VideoUploadRequest();
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // Each target with a stored true flag becomes one ShareModel. Titles fall back per target.
        // For example, an empty title on YouTube gives "[" + prefix + "] " + default title.
        for (int x = 0; x < outer.shareTargets.length; x++) {
          if (outer.shareTargets[x] != null) {
            boolean enabled = prefs.getBoolean("shareOn" + outer.shareTargets[x].getName(), false);
            if (enabled) {
              ShareModel share = new ShareModel();
              if (outer.shareTargets[x] instanceof EmailTarget) {
                share.source = ShareModel.Source.EMAIL;
                share.title = userTitle != null ? userTitle : NorratiaRuntime.getDefaultEmailTitle();
                share.description = desc != null ? desc : NorratiaRuntime.getDefaultEmailDescription();
              } else if (outer.shareTargets[x] instanceof FacebookTarget) {
                share.source = ShareModel.Source.FACEBOOK;
                share.title = userTitle != null ? userTitle : NorratiaRuntime.getDefaultTitle();
                share.description = desc != null ? desc : NorratiaRuntime.getFacebookDescription();
                // Stored OAuth tokens are attached when present, with a refresh token only for
                // NicoNico and YouTube.
                AccessToken token = FacebookTarget.getStoredToken();
                if (token != null) {
                  share.access_token = token.getToken();
                }
              } else if (outer.shareTargets[x] instanceof LineTarget) {
                share.source = ShareModel.Source.LINE;
                share.title = userTitle != null ? userTitle : NorratiaRuntime.getDefaultTitle();
              } else if (outer.shareTargets[x] instanceof NicoNicoTarget) {
                share.source = ShareModel.Source.NICO_NICO;
                share.title = "[" + NorratiaRuntime.getTitlePrefix() + "] " + (userTitle != null ? userTitle : NorratiaRuntime.getDefaultTitle());
                share.description = desc != null ? desc : NorratiaRuntime.getNicoNicoDescription();
                AccessToken token = NicoNicoTarget.getStoredToken();
                if (token != null) {
                  share.access_token = token.getToken();
                  share.refresh_token = token.getRefreshToken();
                }
              } else if (outer.shareTargets[x] instanceof TwitterTarget) {
                share.source = ShareModel.Source.TWITTER;
                share.title = userTitle != null ? userTitle : NorratiaRuntime.getTwitterTitle();
                share.description = desc != null ? desc : NorratiaRuntime.getTwitterDescription();
              } else if (outer.shareTargets[x] instanceof YouTubeTarget) {
                share.source = ShareModel.Source.YOUTUBE;
                share.title = "[" + NorratiaRuntime.getTitlePrefix() + "] " + (userTitle != null ? userTitle : NorratiaRuntime.getDefaultTitle());
                share.description = desc != null ? desc : NorratiaRuntime.getYouTubeDescription();
                AccessToken token = YouTubeTarget.getStoredToken();
                if (token != null) {
                  share.access_token = token.getToken();
                  share.refresh_token = token.getRefreshToken();
                }
              } else if (outer.shareTargets[x] instanceof KakaoTalkTarget) {
                share.source = ShareModel.Source.KAKAOTALK;
                // Also treats an empty title as missing, though userTitle is already null when
                // empty.
                share.title = userTitle != null && !userTitle.isEmpty() ? userTitle : NorratiaRuntime.getKakaoTitle();
              }
              // A target of any type not listed leaves source null and is left out of the request.
              if (share.source != null) {
                incomingUpload.addShare(share);
              }
            }
          }
        }

        incomingUpload.setUserTitle(userTitle);
        incomingUpload.setDescription(desc);
        incomingUpload.setVideoDirectory(video.directoryPath);
        incomingUpload.setLocalId(video.localId);
        incomingUpload.setVoiceEnabled(video.hasVoiceTrack() && NorratiaRuntime.isPlayerEnabled() && voiceOverlayToggle.isChecked());
        incomingUpload.setMetadata(video.metadata);
        incomingUpload.setServerId(video.serverId);
        incomingUpload.setVideoHash(video.videoHash);
        incomingUpload.setTampered(video.tampered);

        // A first upload, or one without a server id, shows the loading overlay. Otherwise the
        // request is flagged as a reshare of the uploaded video.
        if(!video.successfullyUploaded || video.serverId == null) {
          // Show loading view if the video has not been successfully uploaded yet
          UrlBuilder.showLoading((ViewGroup) outer.getActivity().findViewById(MediaUtils.getResourceId("id", "mainlayout")));
        } else {
          // If the share attempt is a re-share, use the appropriate flag
          incomingUpload.setReshare();
        }

        // Registers for share events before starting the service so its callbacks reach this
        // fragment.
        ShareEvents.addListener(outer);
        // The request is handed off as an intent; the service does the actual upload and sharing.
        Intent handOffIntent = incomingUpload.toIntent();
        fragment.getActivity().startService(handOffIntent);
      }
    }
  }

  /**
   * This class is responsible for listening to click events for a share target.
   * When clicked, it toggles the target.
   */
  final class ShareTargetListener implements View.OnClickListener {
    private int index;

    ShareTargetListener(int index) {
      this.index = index;
    }

    @Override
    public void onClick(View v) {
      // Flips the stored state of the target at this icon's index; the returned state is not used.
      toggleShareTarget(index);
    }
  }
}

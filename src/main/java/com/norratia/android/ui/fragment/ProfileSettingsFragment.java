/*
 * Builds a settings screen with one row per account platform, a voice overlay switch, and entries
 * for profile editing and two legal pages. onCreateView fills five parallel lists that share an
 * index: the platforms, and for each one the icon, name, username and sign-in toggle views of its
 * row. bindPlatform redraws one row from its platform's login state. The auth callbacks find a row
 * by platform name and rebind it on the UI thread. Auth-center callbacks are registered only
 * between onResume and onPause, and the overlay registry only between onResume and onStop.
 */
package com.norratia.android.ui.fragment;

import com.norratia.android.ui.playback.ColorFilterTouchListener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratia.android.AuthListener;
import com.norratia.android.AuthListeners;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.share.ShareTarget;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.helpers.UrlBuilder;

import java.util.LinkedList;
import java.util.List;

import lib.ui.base.fragment.ContentFragment;
import app.media.util.MediaUtils;

public final class ProfileSettingsFragment extends ContentFragment
  implements AuthListener, AuthListeners.VoiceOverlayListener
{
  /**
   * Index i in this list and in the four view lists below refers to the same platform.
   * onCreateView clears and refills all five together, so any code that adds a platform must add
   * its views at the same position.
   */
  private List<ShareTarget> platforms = new LinkedList();
  private List<ImageView> platformIcons = new LinkedList();
  private List<TextView> platformNames = new LinkedList();
  private List<TextView> platformUsernames = new LinkedList();
  /**
   * Inflated settings layout; bindPlatform and updateVoiceOverlay look views up in it, so both
   * need onCreateView to have run first.
   */
  private View rootView;
  private List<ToggleButton> signOutButtons = new LinkedList();
  private TextView voiceOverlayStatusText;
  private ToggleButton voiceOverlayToggle;

  /**
   * Shows the overlay section only when the runtime reports the overlay as available, then sets
   * the status text and the toggle from whether it is enabled. An unavailable overlay hides the
   * whole container with GONE and leaves the text and toggle untouched.
   */
  private void updateVoiceOverlay()
  {
    LinearLayout overlayContainer = (LinearLayout)this.rootView.findViewById(MediaUtils.getResourceId("id", "voice_overlay_container"));
    if (NorratiaRuntime.isVoiceOverlayAvailable())
    {
      overlayContainer.setVisibility(View.VISIBLE);
      if (NorratiaRuntime.isVoiceOverlayEnabled())
      {
        this.voiceOverlayStatusText.setText(MediaUtils.getResourceId("string", "norratiaOn"));
        // When the overlay is enabled, the toggle is left unchecked and labelled to disable it;
        // when it is off, the toggle is checked and labelled to enable it, so the checked state is
        // the inverse of the enabled flag.
        this.voiceOverlayToggle.setChecked(false);
        this.voiceOverlayToggle.setText(MediaUtils.getResourceId("string", "norratiaDisable"));
        return;
      }
      this.voiceOverlayStatusText.setText(MediaUtils.getResourceId("string", "norratiaOff"));
      if (NorratiaRuntime.isVoiceOverlayAvailable())
        this.voiceOverlayToggle.setChecked(true);
      else
        this.voiceOverlayToggle.setChecked(false);
      this.voiceOverlayToggle.setText(MediaUtils.getResourceId("string", "norratiaEnable"));
      return;
    }
    overlayContainer.setVisibility(View.GONE);
  }

  /**
   * Linear search using equals, so the first match wins if names repeat. It returns -1 when no
   * platform has that name, which the auth callbacks treat as nothing to redraw.
   */
  private int indexOfPlatform(String name)
  {
    for (int i = 0; i < this.platforms.size(); i++)
    {
      if (this.platforms.get(i).getName().equals(name))
        return i;
    }
    return -1;
  }

  /**
   * Rebinds every row in list order; called from onCreateView, onResume and reload, so rows
   * reflect the current login state whenever the fragment comes back.
   */
  private void refreshPlatforms()
  {
    for (int i = 0; i < this.platforms.size(); i++)
      bindPlatform(i);
  }

  /**
   * Redraws row index from the platform's current login state: the label, a state-dependent icon,
   * the toggle's text and click action, the username and the icon background tint. The click
   * listener is replaced on every call, so the latest state decides what a tap does.
   */
  private void bindPlatform(final int index)
  {
    String name = this.platforms.get(index).getName();
    boolean loggedIn = this.platforms.get(index).isLoggedIn();
    this.platformNames.get(index).setText(this.platforms.get(index).getLabel());
    this.platformIcons.get(index).setImageResource(this.platforms.get(index).getIcon(loggedIn));
    this.platformIcons.get(index).setBackgroundResource(MediaUtils.getResourceId("drawable", "norratia_solid_button"));
    if (!loggedIn)
    {
      // A signed-out row hides the loading indicator that the sign-out dialog's positive button
      // shows on the same parent, so a rebind after logout clears it.
      UrlBuilder.hideLoading((ViewGroup)this.rootView.getParent());
      this.platformUsernames.get(index).setText(MediaUtils.getStringResource("norratiaNoAccountLinked"));
      this.signOutButtons.get(index).setChecked(true);
      this.signOutButtons.get(index).setText(MediaUtils.getStringResource("norratiaSignIn"));
      this.signOutButtons.get(index).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          // With no connection, a NoInternetDialog is shown instead of starting login.
          if (!MediaUtils.isNetworkConnected())
          {
            new NoInternetDialog().show(ProfileSettingsFragment.this.getHostActivity().getFragmentManager(), null);
            return;
          }
          ProfileSettingsFragment.this.platforms.get(index).login(ProfileSettingsFragment.this.getHostActivity());
        }
      });
      // mutate gives this icon its own drawable state, so the MULTIPLY tint does not spread to
      // other views that share the same background resource.
      this.platformIcons.get(index).getBackground().mutate().setColorFilter(MediaUtils.getColorResource("norratiaButtonInactive"), PorterDuff.Mode.MULTIPLY);
    }
    else
    {
      this.signOutButtons.get(index).setChecked(false);
      this.signOutButtons.get(index).setText(MediaUtils.getStringResource("norratiaSignOut"));
      this.signOutButtons.get(index).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          // Sign-out is confirmed in a dialog that is handed this row's platform, so confirming
          // acts on that platform only.
          new SignOutDialog(ProfileSettingsFragment.this.platforms.get(index)).show(ProfileSettingsFragment.this.getHostActivity().getFragmentManager(), null);
        }
      });
      // Only a signed-in row shows the platform's username; a signed-out row shows the no-account
      // string instead.
      bindUsername(index);
      this.platformIcons.get(index).getBackground().mutate().setColorFilter(MediaUtils.getColorResource("norratiaButtonActive"), PorterDuff.Mode.MULTIPLY);
    }
    // The profile editing entries are only shown while signed in to the own account
    if ("Norratia".equals(name))
    {
      int visibility;
      // 0 and 8 are View.VISIBLE and View.GONE; for example, a signed-out platform gives 8, which
      // hides both the edit entry and its divider.
      if (loggedIn)
        visibility = 0;
      else
        visibility = 8;
      this.rootView.findViewById(MediaUtils.getResourceId("id", "editProfileLayout")).setVisibility(visibility);
      this.rootView.findViewById(MediaUtils.getResourceId("id", "firstDivider")).setVisibility(visibility);
    }
  }

  private void bindUsername(int index)
  {
    // Changes only the username text and leaves the rest of the row as bindPlatform drew it.
    this.platformUsernames.get(index).setText(this.platforms.get(index).getUsername());
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
  {
    // Clearing first keeps the five lists aligned when the view is created again for the same
    // fragment instance.
    this.platforms.clear();
    this.platformIcons.clear();
    this.platformNames.clear();
    this.platformUsernames.clear();
    this.signOutButtons.clear();
    this.rootView = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_profile_settings"), container, false);
    // The NORRATIA-type platform is always added first, at index 0. Of the share targets, only
    // those whose needsLogin is true get a row.
    this.platforms.add(PlatformFactory.createForType(PlatformFactory.PlatformType.NORRATIA));
    int[] platformIds = NorratiaRuntime.getShareTargetIds();
    for (int j = 0; j < platformIds.length; j++)
    {
      ShareTarget target = PlatformFactory.create(platformIds[j]);
      if (target.needsLogin())
        this.platforms.add(target);
    }
    LinearLayout settingsItems = (LinearLayout)this.rootView.findViewById(MediaUtils.getResourceId("id", "settings_items"));
    for (int i = 0; i < this.platforms.size(); i++)
    {
      // With attachToRoot true, inflate returns settingsItems itself, not the new row. The lookups
      // below therefore search the whole container and would find an earlier row's views unless
      // those ids had been cleared.
      View row = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_merge_platform"), settingsItems, true);
      ImageView icon = (ImageView)row.findViewById(MediaUtils.getResourceId("id", "icon"));
      TextView networkName = (TextView)row.findViewById(MediaUtils.getResourceId("id", "network_name"));
      TextView username = (TextView)row.findViewById(MediaUtils.getResourceId("id", "username"));
      ToggleButton signOutButton = (ToggleButton)row.findViewById(MediaUtils.getResourceId("id", "sign_out"));
      // Clear the ids so the next merged row's views are found instead of these
      icon.setId(-1);
      networkName.setId(-1);
      username.setId(-1);
      signOutButton.setId(-1);
      this.platformIcons.add(icon);
      this.platformNames.add(networkName);
      this.platformUsernames.add(username);
      this.signOutButtons.add(signOutButton);
    }
    // Because at least one platform row is always added, the container's last child is the last
    // view added by the final row, and only that view is hidden.
    settingsItems.getChildAt(settingsItems.getChildCount() - 1).setVisibility(View.GONE);
    refreshPlatforms();
    this.voiceOverlayStatusText = ((TextView)this.rootView.findViewById(MediaUtils.getResourceId("id", "voice_overlay_status_text")));
    this.voiceOverlayToggle = ((ToggleButton)this.rootView.findViewById(MediaUtils.getResourceId("id", "voice_overlay_button")));
    // The listener keeps this fragment so it can reach the host activity when it builds its
    // dialogs.
    this.voiceOverlayToggle.setOnClickListener(new VoiceOverlayClickListener(this));
    updateVoiceOverlay();
    UrlBuilder.setHeaderTitle(this.rootView, MediaUtils.getStringResource("norratiaSettings"));
    // Opens EditProfileFragment; whether this entry is visible at all is set in bindPlatform from
    // the login state of the NORRATIA-type platform.
    LinearLayout editProfileLayout = (LinearLayout)this.rootView.findViewById(MediaUtils.getResourceId("id", "editProfileLayout"));
    editProfileLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        EditProfileFragment editProfileFragment = new EditProfileFragment();
        UrlBuilder.showFragment(ProfileSettingsFragment.this.getHostActivity(), editProfileFragment);
      }
    });
    editProfileLayout.setOnTouchListener(new ColorFilterTouchListener());
    LinearLayout termsOfServiceLayout = (LinearLayout)this.rootView.findViewById(MediaUtils.getResourceId("id", "termsOfServiceLayout"));
    termsOfServiceLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // Both legal entries check connectivity first and show NoInternetDialog rather than
        // opening the page offline.
        if (!MediaUtils.isNetworkConnected())
        {
          new NoInternetDialog().show(ProfileSettingsFragment.this.getHostActivity().getFragmentManager(), null);
          return;
        }
        UrlBuilder.showWebPage(ProfileSettingsFragment.this.getHostActivity(), "https://www.vendor.example/app/v2/legal/tos/");
      }
    });
    termsOfServiceLayout.setOnTouchListener(new ColorFilterTouchListener());
    LinearLayout privacyPolicyLayout = (LinearLayout)this.rootView.findViewById(MediaUtils.getResourceId("id", "privacyPolicyLayout"));
    privacyPolicyLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        if (!MediaUtils.isNetworkConnected())
        {
          new NoInternetDialog().show(ProfileSettingsFragment.this.getHostActivity().getFragmentManager(), null);
          return;
        }
        UrlBuilder.showWebPage(ProfileSettingsFragment.this.getHostActivity(), "https://www.vendor.example/app/v2/legal/privacy/");
      }
    });
    privacyPolicyLayout.setOnTouchListener(new ColorFilterTouchListener());
    return this.rootView;
  }

  @Override
  public final void refresh()
  {
    // refresh redraws only the voice overlay section, while reload also rebinds every platform
    // row.
    updateVoiceOverlay();
  }

  @Override
  public final void onPause()
  {
    super.onPause();
    // Paired with the registration in onResume.
    Norratia.getAuthCenter().removeAuthListener(this);
  }

  @Override
  public final void onAuthChange(String name, boolean loggedIn)
  {
    // A name with no row gives -1 and is dropped. The index is fixed before posting, so the
    // Runnable rebinds the row that matched when the callback arrived.
    final int index = indexOfPlatform(name);
    // runOnUiThread runs the rebind at once when already on the UI thread and otherwise posts it,
    // so view changes always happen on that thread.
    if (index >= 0)
      getHostActivity().runOnUiThread(new Runnable()
      {
        @Override
        public final void run()
        {
          ProfileSettingsFragment.this.bindPlatform(index);
        }
      });
  }

  @Override
  public final void onUsernameUpdate(String name)
  {
    // Same lookup and UI-thread hand-off as onAuthChange, but only the username text is redrawn.
    final int index = indexOfPlatform(name);
    if (index >= 0)
      getHostActivity().runOnUiThread(new Runnable()
      {
        @Override
        public final void run()
        {
          ProfileSettingsFragment.this.bindUsername(index);
        }
      });
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    // Registers with both the overlay registry and the auth center, then rebinds, so changes made
    // while the fragment was away appear on return.
    AuthListeners.addListener(this);
    Norratia.getAuthCenter().addAuthListener(this);
    refreshPlatforms();
  }

  @Override
  public final void onStop()
  {
    super.onStop();
    // Leaving the overlay registry here rather than in onPause keeps the fragment registered for
    // overlay changes while it is paused but not yet stopped.
    AuthListeners.removeListener(this);
  }

  public final void reload()
  {
    refreshPlatforms();
    updateVoiceOverlay();
  }

  /**
   * Non-static inner dialog that holds the platform passed to its constructor and reaches the
   * fragment's root view through the enclosing instance.
   */
  @SuppressLint({"ValidFragment"})
  final class SignOutDialog extends DialogFragment
  {
    private ShareTarget platform;

    SignOutDialog(ShareTarget platform)
    {
      this.platform = platform;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
      // The key is built from the platform name. For example, "Norratia" gives
      // "norratiaConfirmNorratiaSignOut", so each platform needs a matching string.
      String title = MediaUtils.getStringResource("norratiaConfirm" + this.platform.getName() + "SignOut");
      String message = MediaUtils.getStringResource("norratiaAreYouSure");
      // Confirming shows the loading indicator on the root view's parent and logs out;
      // bindPlatform hides the indicator the next time it draws this platform as signed out.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton(MediaUtils.getStringResource("norratiaSignOut"), new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          UrlBuilder.showLoading((ViewGroup)ProfileSettingsFragment.this.rootView.getParent());
          SignOutDialog.this.platform.logout();
        }
      }).setNegativeButton(17039360, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Cancelling reports the platform to the auth center as still signed in, so a listening
          // fragment can redraw the row whose toggle the tap had already flipped.
          Norratia.getAuthCenter().notifyAuthChange(SignOutDialog.this.platform.getName(), true);
        }
      }).setTitle(title).setMessage(message);
      return builder.create();
    }
  }
}

/*
 * Handles taps on the voice overlay toggle. If the overlay is unavailable, only an explanatory
 * dialog appears; if it is off, it is enabled after the user confirms; if it is on, it is switched
 * off at once. Each change is saved through NorratiaRuntime and announced with
 * AuthListeners.notifyChanged, the registry that ProfileSettingsFragment joins in onResume.
 */
package com.norratia.android.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.norratia.android.AuthListeners;
import com.norratia.android.NorratiaRuntime;

import app.media.util.MediaUtils;

final class VoiceOverlayClickListener
  implements View.OnClickListener
{
  /**
   * Used only to reach the host activity that the dialogs are built on.
   */
  private ProfileSettingsFragment fragment;

  VoiceOverlayClickListener(ProfileSettingsFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view)
  {
    if (!NorratiaRuntime.isVoiceOverlayAvailable())
    {
      new AlertDialog.Builder(this.fragment.getHostActivity()).setTitle(MediaUtils.getResourceId("string", "norratiaVoiceOverlayDisabled")).setMessage(MediaUtils.getResourceId("string", "norratiaVoiceOverlayDisabledDevice")).setNeutralButton(MediaUtils.getResourceId("string", "norratiaOk"), null).create().show();
      return;
    }
    boolean enabled = NorratiaRuntime.isVoiceOverlayEnabled();
    // disabled becomes 1 when the overlay is off, which selects the confirmation path.
    int disabled = 0;
    if (!enabled)
      disabled = 1;
    if (disabled != 0)
    {
      // The "not now" button has a null listener, so it just closes the dialog and nothing
      // changes.
      new AlertDialog.Builder(this.fragment.getHostActivity()).setTitle(MediaUtils.getResourceId("string", "norratiaEnableVoiceOverlay")).setMessage(MediaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledFuture")).setNegativeButton(MediaUtils.getResourceId("string", "norratiaNotNow"), null).setPositiveButton(MediaUtils.getResourceId("string", "norratiaEnable"), new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          NorratiaRuntime.setVoiceOverlayEnabled(true);
          AuthListeners.notifyChanged();
        }
      }).create().show();
      return;
    }
    // Turning the overlay off needs no confirmation.
    NorratiaRuntime.setVoiceOverlayEnabled(false);
    AuthListeners.notifyChanged();
  }
}

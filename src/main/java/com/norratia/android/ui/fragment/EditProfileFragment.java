/*
 * Builds the edit-profile screen entirely in onCreateView: the layout is inflated and titled, then
 * three rows each get a click listener that opens a CredentialChangeFragment and a touch listener
 * for press feedback. No data is loaded here, and rootView is the only state the fragment keeps.
 */
package com.norratia.android.ui.fragment;

import com.norratia.android.ui.playback.ColorFilterTouchListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.UpdateAccountTask;
import lib.ui.base.fragment.ContentFragment;
import app.media.util.MediaUtils;

/**
 * Menu of profile settings. Each row opens a CredentialChangeFragment for one kind of value:
 * email, password or tagline.
 */
public final class EditProfileFragment extends ContentFragment {
   private View rootView;
   
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      rootView = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_edit_profile"), container, false);
      UrlBuilder.setHeaderTitle(rootView, MediaUtils.getStringResource("norratiaEditProfile"));
      // Ids are looked up by name at runtime, so the layout must contain this id as a
      // LinearLayout. A missing id makes findViewById return null and the next line throws.
      LinearLayout emailLayout = (LinearLayout) rootView.findViewById(MediaUtils.getResourceId("id", "changeEmailLayout"));
      emailLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Each tap builds a new fragment for this type and hands it to UrlBuilder to show.
            CredentialChangeFragment fragment = new CredentialChangeFragment(UpdateAccountTask.UpdateField.EMAIL);
            UrlBuilder.showFragment(getHostActivity(), fragment);
         }
      });
      // ColorFilterTouchListener gives the row its press feedback. The same listener is set on each
      // row below.
      emailLayout.setOnTouchListener(new ColorFilterTouchListener());
      LinearLayout passwordLayout = (LinearLayout) rootView.findViewById(MediaUtils.getResourceId("id", "changePasswordLayout"));
      passwordLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // The password row repeats the email row's pattern, and only the UpdateField passed in
            // differs.
            CredentialChangeFragment fragment = new CredentialChangeFragment(UpdateAccountTask.UpdateField.PASSWORD);
            UrlBuilder.showFragment(getHostActivity(), fragment);
         }
      });
      passwordLayout.setOnTouchListener(new ColorFilterTouchListener());
      LinearLayout taglineLayout = (LinearLayout) rootView.findViewById(MediaUtils.getResourceId("id", "changeTaglineLayout"));
      taglineLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // The tagline row uses the same pattern with the tagline field.
            CredentialChangeFragment fragment = new CredentialChangeFragment(UpdateAccountTask.UpdateField.TAGLINE);
            UrlBuilder.showFragment(getHostActivity(), fragment);
         }
      });
      taglineLayout.setOnTouchListener(new ColorFilterTouchListener());
      // This is the view the fragment shows, the same object kept in rootView.
      return rootView;
   }
}

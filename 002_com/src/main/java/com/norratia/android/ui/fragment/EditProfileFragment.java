package com.norratia.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.ui.feed.TouchFeedbackListener;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.task.CredentialChangeTask;
import lib.ui.base.fragment.ContentFragment;
import support.app.ui.util.KCUtils;

/**
 * Menu of profile settings. Each row opens a CredentialChangeFragment for one kind of value:
 * email, password or tagline.
 */
public final class EditProfileFragment extends ContentFragment {
   private View rootView;
   
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(KCUtils.getResourceId("layout", "z_norratia_fragment_edit_profile"), container, false);
      UrlBuilder.setHeaderTitle(rootView, KCUtils.getStringResource("norratiaEditProfile"));
      LinearLayout emailLayout = (LinearLayout) rootView.findViewById(KCUtils.getResourceId("id", "changeEmailLayout"));
      emailLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Each tap builds a new fragment for this type and hands it to UrlBuilder to show.
            CredentialChangeFragment fragment = new CredentialChangeFragment(CredentialChangeTask.CredentialType.EMAIL);
            UrlBuilder.showFragment(getHostActivity(), fragment);
         }
      });
      // TouchFeedbackListener gives the row its press feedback. The same listener is set on each
      // row below.
      emailLayout.setOnTouchListener(new TouchFeedbackListener());
      LinearLayout passwordLayout = (LinearLayout) rootView.findViewById(KCUtils.getResourceId("id", "changePasswordLayout"));
      passwordLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            CredentialChangeFragment fragment = new CredentialChangeFragment(CredentialChangeTask.CredentialType.PASSWORD);
            UrlBuilder.showFragment(getHostActivity(), fragment);
         }
      });
      passwordLayout.setOnTouchListener(new TouchFeedbackListener());
      LinearLayout taglineLayout = (LinearLayout) rootView.findViewById(KCUtils.getResourceId("id", "changeTaglineLayout"));
      taglineLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            CredentialChangeFragment fragment = new CredentialChangeFragment(CredentialChangeTask.CredentialType.TAGLINE);
            UrlBuilder.showFragment(getHostActivity(), fragment);
         }
      });
      taglineLayout.setOnTouchListener(new TouchFeedbackListener());
      return rootView;
   }
}

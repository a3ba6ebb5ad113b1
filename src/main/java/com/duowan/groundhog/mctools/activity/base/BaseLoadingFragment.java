/*
 * Fragment base with toast helpers and a loading overlay. showLoading finds the views with ids
 * loading and img in the fragment's view, caches them, shows the overlay and starts a linear
 * rotation; hideLoading hides it and stops the animation, and onDestroyView drops the cache so a
 * recreated view is searched again.
 */
package com.duowan.groundhog.mctools.activity.base;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.permission.PermissionFragment;
import com.selbezo.util.ToastUtil;

public class BaseLoadingFragment extends PermissionFragment {
    protected void showToast(int resId) {
        // Needs the fragment to be attached, since getActivity supplies the application context.
        ToastUtil.showToast(getActivity().getApplicationContext(), resId);
    }

    public void showConnectNetToast() {
        ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
    }

    private View loadingView;
    private ImageView loadingImage;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed view; look them up again in the next view.
        loadingView = null;
        loadingImage = null;
    }

    public void showLoading() {
        // Without a view there is nothing to search, for example before onCreateView or after
        // onDestroyView, so the call is ignored.
        if (this.getView() == null) {
            return;
        }
        if (loadingView == null) {
            loadingView = this.getView().findViewById(R.id.loading);
            loadingImage = (ImageView) this.getView().findViewById(R.id.img);
        }
        // If the layout lacks the loading id, the cache stays null and the next call searches
        // again.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation operatingAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            loadingImage.startAnimation(operatingAnim);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }
}

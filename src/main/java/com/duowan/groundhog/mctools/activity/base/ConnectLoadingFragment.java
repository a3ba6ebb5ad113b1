/*
 * Shows and hides two overlays inside the fragment's root view: a connect panel with a description
 * and a button, and a loading panel with a spinning image. Each view is looked up by id on first
 * use and cached in a field. Later calls reuse the cached view instead of searching again.
 * showConnect hides the loading panel before it shows the connect panel. onDestroyView drops every
 * cached view, so the next view hierarchy is looked up afresh.
 */
package com.duowan.groundhog.mctools.activity.base;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.permission.PermissionFragment;
import com.selbezo.util.ToastUtil;

public class ConnectLoadingFragment extends PermissionFragment {
    private View connectView;
    private TextView connectDesc;
    private View connectButton;
    private View loadingView;
    private ImageView loadingImage;

    /**
     * The button is found inside the connect panel, so the panel is looked up first when it is not
     * cached yet. If either lookup finds nothing, the listener is not set and the call returns
     * quietly.
     */
    public void setConnectClickListener(View.OnClickListener onClickListener) {
        if(connectButton == null){
            if(connectView == null){
                connectView = getView().findViewById(R.id.connect);
            }
            if(connectView != null)
                connectButton = connectView.findViewById(R.id.btn_connect);
        }

        if (connectButton != null)
            connectButton.setOnClickListener(onClickListener);
    }

    public void showConnect(String description) {
        if (connectView == null) {
            connectView = getView().findViewById(R.id.connect);
        }
        if (connectView != null) {
            if (connectDesc == null) {
                connectDesc = (TextView) connectView.findViewById(R.id.connect_desc);
            }
            if (connectDesc != null) {
                // A null description falls back to the no_wifi_map string resource;
                // showDefaultConnect depends on this by passing null.
                if (description == null)
                    connectDesc.setText(R.string.no_wifi_map);
                else
                    connectDesc.setText(description);
            }

            if (connectButton == null) {
                connectButton = connectView.findViewById(R.id.btn_connect);
            }
            // The loading panel is hidden first, so the two overlays are never visible together
            // after this call.
            hideLoading();
            connectView.setVisibility(View.VISIBLE);
        }

    }


    protected void showConnectNetToast() {
        ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
    }

    public void showLoading() {
        if (loadingView == null) {
            // loadingImage is found from the root view, not inside loadingView, and only in the
            // same step as loadingView.
            loadingView = getView().findViewById(R.id.loading);
            loadingImage = (ImageView) getView().findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // A new rotation animation is loaded on every call, and the linear interpolator keeps
            // the spin at a constant speed.
            Animation roteAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            roteAnim.setInterpolator(lin);
            loadingImage.startAnimation(roteAnim);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    protected View getConnectView() {
        if (connectView == null) {
            connectView = getView().findViewById(R.id.connect);
        }
        return connectView;
    }

    public void showDefaultConnect(){
        this.showConnect((String)null);
    }

    public void hideConnect() {
        if (connectView != null) {
            connectView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These views belong to the view hierarchy being destroyed; clearing them makes each
        // method look the views up again in the recreated view.
        connectView = null;
        connectDesc = null;
        connectButton = null;
        loadingView = null;
        loadingImage = null;
    }
}

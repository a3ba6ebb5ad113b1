/*
 * Customizes the shared VIP card fragment for the user's own item cards. It sets the page title,
 * fixes the card list at 140dp, reports card type 100, and opens CollectionMyCardActivity with the
 * inherited cards list when all cards are to be shown.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DensityUtil;

public class VipMyCardFragment extends BaseVipCardFragment {

    public static VipMyCardFragment newInstance() {
        Bundle args = new Bundle();
        VipMyCardFragment fragment = new VipMyCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void adjustLayout() {
        // dipToPx turns 140dp into device pixels, so the list keeps the same physical height at
        // any screen density.
        int height = DensityUtil.dipToPx(getActivity(), 140);
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = height;
        recyclerView.setLayoutParams(params);
    }

    @Override
    protected void initTitle(View rootView) {
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText("我的道具卡");
    }

    @Override
    protected int getCardType() {
        return 100;
    }

    @Override
    protected void showAllCards() {
        CollectionMyCardActivity.start(getActivity(), "我的道具卡", cards);
    }
}

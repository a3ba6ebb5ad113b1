/*
 * Coupon variant of BaseVipCardFragment: it requests card type 3, sets its own title, and sizes
 * the row from a fixed item height. It replaces initRecycler so that its CoinCertificateAdapter
 * binds to the full cards list instead of the seven-item preview. The empty tips and the all-cards
 * screen use coupon-specific texts.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DensityUtil;

public class CoinCertificateFragment extends BaseVipCardFragment {
    public static CoinCertificateFragment newInstance() {
        Bundle args = new Bundle();
        CoinCertificateFragment fragment = new CoinCertificateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void adjustLayout() {
        // Row height is the 60dp item plus 28dp, 88dp in total, each part converted to pixels
        // separately.
        int itemH = DensityUtil.dip2px(getActivity(), 60);
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = itemH + DensityUtil.dip2px(getActivity(), 28);
        recyclerView.setLayoutParams(params);
    }

    @Override
    protected void initTitle(View root) {
        ((TextView) root.findViewById(R.id.title)).setText("我的盒币抵扣券");
    }

    @Override
    protected int getCardType() {
        return 3;
    }

    @Override
    protected void showAllCards() {
        // Hands over the full cards list, not only the part shown in the row.
        CollectionMyCoinCertificatateActivity.start(getActivity(), "我的盒币抵扣券", cards);
    }

    /**
     * Same spacing as the base, but the adapter binds to cards, so every loaded coupon appears;
     * visibleCards is still filled by the base but never shown here.
     */
    @Override
    protected void initRecycler() {
        final int spacing = DensityUtil.dip2px(getActivity(), 2);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int itemPosition = parent.getChildAdapterPosition(view);
                int lastPostion = parent.getAdapter().getItemCount() - 1;
                if (itemPosition == 0) {
                    outRect.set(0, 0, spacing, 0);
                } else if (itemPosition == lastPostion) {
                    outRect.set(spacing, 0, 0, 0);
                } else {
                    outRect.set(spacing, 0, spacing, 0);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new CoinCertificateAdapter(getActivity(), cards, R.layout.inflate_vip_my_coin_certificate_list_item);
    }

    @Override
    protected void showEmpty() {
        tipsLayout.setVisibility(View.VISIBLE);
        ((TextView) tipsLayout.findViewById(R.id.empty_tips)).setText("一张盒币券都没有哦~~~");
        ((TextView) tipsLayout.findViewById(R.id.empty_tips_click)).setText("点击了解怎么得到盒币抵扣券");
        tipsLayout.findViewById(R.id.empty_tips_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
    }
}

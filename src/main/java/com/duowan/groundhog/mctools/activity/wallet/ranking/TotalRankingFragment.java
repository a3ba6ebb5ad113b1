/*
 * Reuses the weekly ranking screen with the cumulative list and user-position templates.
 * WeekRankingFragment branches on the template text, so the "/total/" path hides the history and
 * info views, drops the "+" before amounts and adds no ad header or delayed tips.
 */
package com.duowan.groundhog.mctools.activity.wallet.ranking;

import android.os.Bundle;

public class TotalRankingFragment extends WeekRankingFragment {
    @Override
    protected boolean showUserPanel() {
        return true;
    }

    @Override
    protected boolean allowRefresh() {
        return true;
    }

    @Override
    protected String listUrlTemplate() {
        return "/pay/rank/total/list--%d-20.html";
    }

    @Override
    protected String userPosUrlTemplate() {
        return "/pay/rank/total/get-%s.html";
    }

    public static TotalRankingFragment newInstance() {
        Bundle args = new Bundle();

        TotalRankingFragment fragment = new TotalRankingFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

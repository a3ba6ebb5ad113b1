package com.duowan.groundhog.mctools.activity.wallet.ranking;

import android.os.Bundle;

/**
 * The charge ranking of one past period (ActivityRankingHistoryWeekDetails): the week list's
 * per-period template, filled with the period's id; no user position is asked for it.
 */
public class PeriodsDetailFragment extends WeekRankingFragment {

    @Override
    protected boolean showUserPanel() {
        return false;
    }

    @Override
    protected String listUrlTemplate() {
        return "/pay/rank/week/list-%d-%d-20.html";
    }

    @Override
    protected int getPeriodId() {
        return getArguments() == null ? -1 : getArguments().getInt("periodsId", -1);
    }

    public static PeriodsDetailFragment newInstance(int periodsId) {
        Bundle args = new Bundle();
        args.putInt("periodsId", periodsId);
        PeriodsDetailFragment fragment = new PeriodsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

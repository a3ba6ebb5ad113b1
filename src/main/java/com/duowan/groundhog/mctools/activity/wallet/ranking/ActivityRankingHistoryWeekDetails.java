/*
 * Shows one ranking period. The title and id come from the intent extras that the history list
 * sets. A PeriodsDetailFragment built from the id is added to the container, and an entry event is
 * recorded.
 */
package com.duowan.groundhog.mctools.activity.wallet.ranking;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.StatisticsUtil;

public class ActivityRankingHistoryWeekDetails extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_history_week_details);

        setTitleText(getIntent().getStringExtra("extra_periods_title"));

        // Falls back to -1 when the extra is absent. The value is passed on to the fragment
        // unchanged.
        int periodsId = getIntent().getIntExtra("extra_periods_id", -1);

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.container, PeriodsDetailFragment.newInstance(periodsId)).commit();

        StatisticsUtil.recordEvent(getApplicationContext(), "event_ranking_enter/@item:history_details", (String) null);
    }


}

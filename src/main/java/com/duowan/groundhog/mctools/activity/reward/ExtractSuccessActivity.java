/*
 * Shows the screen reached after a withdrawal request. It reads a RewardExtractSuccessResult from
 * the launching intent, draws up to three of its step entries as a vertical flow, and offers a
 * button that opens RewardRecordActivity. onCreate must find the flow layout before addFlowItems
 * runs, and items is only filled when the intent carries a result.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.model.entity.reward.RewardExtractSuccessResult;
import com.selbezo.util.DensityUtil;

import java.util.List;
import java.util.Map;

/**
 * 提现成功
 */
public class ExtractSuccessActivity extends BaseActionBarActivity {

    LinearLayout flowLayout;
    /**
     * Each map gives a "name" title and, for entries after the first, a "tipText" line shown in
     * the date field; it stays null until onCreate reads a result.
     */
    List<Map<String, String>> items;

    /**
     * Requires items to hold at least one entry, because the first is read without a check;
     * onCreate ensures this. The first entry uses the title-only layout, and later ones use the
     * next-item layout.
     */
    private void addFlowItems() {
        View firstView = LayoutInflater.from(this).inflate(R.layout.extract_success_item, null);
        TextView text = (TextView) firstView.findViewById(R.id.title);
        text.setText(items.get(0).get("name"));
        flowLayout.addView(firstView);
        final int itemcount = items.size();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative 8dp top margin pulls each later item up so it overlaps the one above by
        // that much; the same params object is shared by every added item.
        int margin = -DensityUtil.dpToPx(this, 8);
        params.topMargin = margin;
        int maxitems = 3;
        // Index 0 is already drawn, so at most indices 1 and 2 are added: with five items only the
        // first three appear, and with two items only one more is added.
        for (int i = 1; i < maxitems && i < itemcount; i++) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.extract_success_next_item, null);
            Map<String, String> itemsdata = items.get(i);
            TextView itemTitle = (TextView) itemView.findViewById(R.id.title);
            itemTitle.setText(itemsdata.get("name"));
            TextView itemDate = (TextView) itemView.findViewById(R.id.date);
            itemDate.setText(itemsdata.get("tipText"));
            flowLayout.addView(itemView, params);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extract_success_acitivity);
        setTitleText("提现申请");

        // With no extra, items stays null and the flow section is left empty.
        RewardExtractSuccessResult result = (RewardExtractSuccessResult) getIntent().getSerializableExtra("result");
        if (result != null) {
            items = result.items;
        }
        flowLayout = (LinearLayout) findViewById(R.id.process_flow_layout);

        if (items != null && items.size() > 0) {
            addFlowItems();
        }

        final ExtractSuccessActivity activity = this;
        findViewById(R.id.goto_extract_record_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RewardRecordActivity.class);
                startActivity(intent);
            }
        });
    }
}

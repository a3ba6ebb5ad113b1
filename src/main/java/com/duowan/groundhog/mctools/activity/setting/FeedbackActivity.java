/*
 * Feedback screen with three entries: an operator-choice dialog, the help center and a forum.
 * `onCreate` wires all three clicks to `onClick`, syncs the feedback agent, and shows the operator
 * label matching the stored preference. The dialog callback later replaces that label with the
 * user's new choice.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.community.ForumActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.umeng.fb.FeedbackAgent;

public class FeedbackActivity extends BaseActionBarActivity implements View.OnClickListener {

    private LinearLayout feedbackLayout;
    private LinearLayout qaLayout;
    private FeedbackAgent feedbackAgent;

    /**
     * Only delegates to the base implementation.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            // Opens the operator-choice dialog; its callback writes the chosen label into
            // `network_selected` and ignores a null result.
            case R.id.network_modify:
                StatisticsUtil.onEvent((Context) this, "network_modify", (String) null);
                final FeedbackActivity activity = this;
                DialogHelper.showOperatorSelectDialog(this, new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        if (args == null || args[0] == null) {
                            return;
                        }

                        String op = (String) args[0];
                        TextView opView = (TextView) activity.findViewById(R.id.network_selected);
                        opView.setText(op);
                    }
                });
                break;
            case R.id.qaly:
                StatisticsUtil.onEvent((Context) this, "feedback_qa", (String) null);
                i = new Intent(this, HelperCenterActivity.class);
                startActivity(i);
                break;
            case R.id.feedbackly:
                // The forum that opens is chosen by the `forumId` extra.
                i = new Intent(this, ForumActivity.class);
                i.putExtra("forumId", 7);
                startActivity(i);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_acitivity);

        setTitleText("");

        findViewById(R.id.network_modify).setOnClickListener(this);
        feedbackLayout = (LinearLayout) findViewById(R.id.feedbackly);
        qaLayout = (LinearLayout) findViewById(R.id.qaly);
        feedbackLayout.setOnClickListener(this);
        qaLayout.setOnClickListener(this);
        // A new agent is created and synced each time the screen is created.
        feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();

        String op = "";
        SharedPreferences prefs = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        // The index defaults to 0 when nothing is saved; the switch maps it to the label shown,
        // and any value outside 0–3 takes the default branch.
        int opSelected = prefs.getInt("operator_selected", 0);

        switch (opSelected) {
            case 0:
                op = "";
                break;
            case 1:
                op = "";
                break;
            case 2:
                op = "";
                break;
            case 3:
                op = "";
                break;
            default:
                op = "";
                break;
        }
        TextView opView = (TextView) findViewById(R.id.network_selected);
        opView.setText(op);


    }
}

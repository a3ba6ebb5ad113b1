/*
 * Shows one project's detail fragment inside a layout it shares with the tabbed resource screen,
 * hiding that screen's tab bar and pager and showing only the fragment container. The project id
 * and title come from the launching intent, and onNewIntent repeats the same parsing to stack
 * another project on top. A view is reported on each fresh creation and on each new intent with a
 * valid id.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

/**
 * 项目的详细数据.
 */
public class HeadlinesProjectDetailActivity extends BaseActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        String title = getIntent().getStringExtra("title");
        hideActionBar();
        int articleGroupId = getIntent().getIntExtra("articleGroupId", -1);
        // The int lookup gives -1 when the extra is missing or was stored as a string, so the
        // string form is then parsed: "57" gives 57, while a missing or non-numeric value stays
        // -1.
        if (articleGroupId == -1) articleGroupId = StringUtil.parseIntOrDefault(getIntent().getStringExtra("articleGroupId"),-1);
        setTitleText(title);
        findViewById(R.id.top_bar).setVisibility(View.GONE);
        findViewById(R.id.detail_viewpager).setVisibility(View.GONE);
        findViewById(R.id.fragment).setVisibility(View.VISIBLE);
        // A restored fragment is replaced rather than added to, so the project is shown once.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new HeadlinesProjectDetailFragment(articleGroupId, title)).commit();
        // On recreation the bundle is non-null, so the same visit is not reported twice.
        if (savedInstanceState == null) {
            GameUtils.reportUserStat(this, 1, articleGroupId, 3, 1, null);
        }
    	StatisticsUtil.onEvent(HeadlinesProjectDetailActivity.this, "news_detail_click", (String) null);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        //点击其他项目时恢复初始的参数
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the project now on screen.
        setIntent(intent);
        try {
            String title = intent.getStringExtra("title");
            int articleGroupId =  intent.getIntExtra("articleGroupId", -1);
            if(articleGroupId==-1){
            	articleGroupId = StringUtil.parseIntOrDefault(intent.getStringExtra("articleGroupId"),-1);
            }
            // Ids of zero or below, including the -1 default, leave the current project on screen.
            if (articleGroupId > 0) {
                setTitleText(title);
                // Added on the back stack, so Back returns to the previous project rather than
                // closing the activity.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment, new HeadlinesProjectDetailFragment(articleGroupId, title)).addToBackStack(null).commit();
                GameUtils.reportUserStat(this, 1, articleGroupId, 3, 1, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Offline the project's own top, with its back button, is not shown: the action bar comes back. */
    public void onNetworkUnavailable() {
        showActionBar();
    }

    @Override
    public void finish() {
        //如果是任务的跟Activity,需要直接返回到MainActivity
        if (isTaskRoot()) {
            startActivity(new Intent(HeadlinesProjectDetailActivity.this, MainActivity.class));
        }
        super.finish();
    }
}

package com.duowan.groundhog.mctools.activity.headlines;

import android.os.Bundle;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;

/**
 * The live channel's web page, for when the live app is not installed: its "murl" extra shown in
 * a HeadlinesWebFragment ("isChildPage" picks the page's layout).
 */
public class HeadlinesHuYaWebActivity extends BaseActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.headlines_huya_web_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment,
                    new HeadlinesWebFragment(getIntent().getStringExtra("murl"), null,
                            getIntent().getBooleanExtra("isChildPage", true), null)).commit();
        }
    }
}

package com.duowan.groundhog.mctools.activity.online.net;

import android.os.Bundle;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;

/**
 * The servers of one class (opened from the resource classes' "server" entry): "title" is the
 * class's name, "searchContent" its id; the list is ServerListFragment's.
 */
public class NetSearchListActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        setTitleText(getIntent().getStringExtra("title"));
        findViewById(R.id.top_bar_frame).setVisibility(View.GONE);
        findViewById(R.id.fragment).setVisibility(View.VISIBLE);
        if (savedInstanceState == null) {
            ServerListFragment fragment = new ServerListFragment("", getIntent().getStringExtra("searchContent"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
        }
    }
}

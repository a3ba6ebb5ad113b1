/*
 * Shows the version-switch screen: it sets the layout and title, builds a DownloadGameView over
 * the window's decor view, and refreshes that view's header each time the activity resumes.
 */
package com.duowan.groundhog.mctools.activity.switchversion;

import android.os.Bundle;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.NetToolUtil;

public class DownloadGameActivityOld extends BaseActionBarActivity{
    DownloadGameView versionHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_game_activity_old);
        setTitleText(getResources().getString(R.string.version_switch));
        // The four-argument constructor is used only when the channel equals googleplay; a null
        // channel takes the three-argument form.
        if (NetToolUtil.channel != null && NetToolUtil.channel.equals("googleplay")) {
            versionHelper = new DownloadGameView(DownloadGameActivityOld.this, getWindow().getDecorView(), true,true);
        } else {
            versionHelper = new DownloadGameView(DownloadGameActivityOld.this, getWindow().getDecorView(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        versionHelper.updateHeader();
    }
}

/*
 * Hosts playback of a recorded clip. It starts the runtime and shows a title-less layout. On first
 * creation it adds ReplayVideoFragment and passes the intent's serialized string through as the
 * fragment's argument.
 */
package com.norratia.android.ui;

import android.os.Bundle;
import android.view.Window;

import app.media.activity.HostActivity;
import app.media.util.MediaUtils;

import com.norratia.android.NorratiaRuntime;
import com.norratia.android.ui.fragment.ReplayVideoFragment;

/**
 * Plays back a recorded clip (and its voice track) from the share screen; the "serialized" extra
 * is the ReplayVideoPlayerIntentModel.
 */
public class ReplayActivity extends HostActivity {
    private boolean backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorratiaRuntime.init(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MediaUtils.getResourceId("layout", "z_norratia_activity"));
        // Skipped when restoring, because the fragment manager re-adds the earlier fragment
        // itself, and adding another would stack two players.
        if (savedInstanceState == null) {
            ReplayVideoFragment fragment = new ReplayVideoFragment();
            Bundle args = new Bundle();
            args.putString("serialized", getIntent().getStringExtra("serialized"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(MediaUtils.getResourceId("id", "rootViewContainer"), fragment).commit();
        }
    }

    public boolean getBackPressed() {
        return backPressed;
    }

    @Override
    public void onBackPressed() {
        // Set before the default back handling runs, so anything checking getBackPressed while the
        // activity closes sees true.
        backPressed = true;
        super.onBackPressed();
    }
}

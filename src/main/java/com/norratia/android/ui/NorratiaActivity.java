/*
 * Hosts the Norratia UI in a full-screen activity. On recreation, onCreate restores SDK
 * credentials and settings from the saved bundle. On first start it reads them from the launch
 * intent, then sets the window, font and layout and adds one root fragment chosen by mode.
 * onSaveInstanceState writes exactly the keys that onCreate reads back, so the two must change
 * together. UiState is set to 1 once creation completes and reset to 0 in onDestroy.
 */
package com.norratia.android.ui;

import app.media.activity.HostActivity;
import android.support.v4.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import app.media.util.MediaUtils;

import com.norratia.android.AuthListeners;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.UiState;
import com.norratia.android.assets.FontManager;
import com.norratia.android.ui.fragment.TabbedFragment;
import com.norratia.android.ui.fragment.SearchFragment;

public class NorratiaActivity extends HostActivity {
    /**
     * METADATA_MODE shows a SearchFragment and any other mode shows the TabbedFragment;
     * WATCH_ONLY_MODE is treated no differently here.
     */
    public static final int DEFAULT_MODE = 0;
    public static final int WATCH_ONLY_MODE = 1;
    public static final int METADATA_MODE = 2;
    // how far onCreate got, reported if it fails
    private int progress;
    private int orientation;
    private int mode;
    private String title;
    /**
     * Title, constraints and sortModel only reach the SearchFragment built in METADATA_MODE.
     */
    private String constraints;
    private int sortModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Each completed stage adds one, so a logged progress of 2 means the failure came from
            // setRequestedOrientation or the font override.
            this.progress = 0;

            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                // Re-initializes the runtime and credentials from values saved by
                // onSaveInstanceState before any other SDK use.
                NorratiaRuntime.init((Context) this);
                Norratia.initKeyAndSecret(savedInstanceState.getString("dev_key"), savedInstanceState.getString("dev_secret"), savedInstanceState.getString("app_name"));
                this.orientation = savedInstanceState.getInt("orientation", 0);
                this.mode = savedInstanceState.getInt("mode", DEFAULT_MODE);
                this.title = savedInstanceState.getString("title", "");
                this.constraints = savedInstanceState.getString("constraints", "");
                // With no default given, a missing sort_model reads as 0.
                this.sortModel = savedInstanceState.getInt("sort_model");
            } else {
                this.orientation = Norratia.getActivityOrientation();
                // Without extras, getExtras returns null; the resulting NullPointerException is
                // caught below and the activity finishes.
                this.mode = getIntent().getExtras().getInt("mode", DEFAULT_MODE);
                this.title = getIntent().getExtras().getString("title", "");
                this.constraints = getIntent().getExtras().getString("constraints", "");
                this.sortModel = getIntent().getExtras().getInt("sort_model");
            }
            progress++;

            // Android requires window features to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress++;

            setRequestedOrientation(this.orientation);

            FontManager.overrideTypefaceField("SANS_SERIF", "proximanova_light.otf");
            progress++;

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progress++;

            setContentView(MediaUtils.getResourceId("layout", "z_norratia_activity"));
            FragmentTransaction ft;
            // Fragments are added only on first start, because the fragment manager restores the
            // earlier fragments on recreation and adding more would duplicate them.
            if (savedInstanceState == null && mode != METADATA_MODE) {
                ft = getSupportFragmentManager().beginTransaction();
                ft.add(MediaUtils.getResourceId("id", "rootViewContainer"), new TabbedFragment()).commit();
            } else if (savedInstanceState == null) {
                ft = getSupportFragmentManager().beginTransaction();
                ft.add(MediaUtils.getResourceId("id", "rootViewContainer"), new SearchFragment(title, constraints, sortModel)).commit();
            }

            // The appear notification is sent only on recreation.
            if (savedInstanceState != null) {
                Norratia.notifyViewDidAppear();
            }
            progress++;

            UiState.setState(1);
        } catch (Exception e){
            Norratia.Logger.error("NorratiaActivity", "There was an error in onCreate, progress = " + progress);
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the state that onCreate set to 1.
        UiState.setState(0);
        Norratia.notifyViewDidDisappear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the share screen's e-mail chooser returns here; a Line share held back meanwhile goes now
        AuthListeners.notifyShareResult(requestCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads from savedInstanceState.
        outState.putInt("orientation", this.orientation);
        outState.putInt("mode", this.mode);
        outState.putString("dev_key", NorratiaRuntime.getApiKey());
        outState.putString("dev_secret", NorratiaRuntime.getApiSecret());
        outState.putString("app_name", NorratiaRuntime.getAppName());
        outState.putString("title", title);
        outState.putString("constraints", constraints);
        outState.putInt("sort_model", sortModel);
        super.onSaveInstanceState(outState);
    }
}

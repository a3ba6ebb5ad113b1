package app.media.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The activity that hosts the video screens' ContentFragments (they reach it through
 * getHostActivity).
 */
public class HostActivity extends FragmentActivity {
}

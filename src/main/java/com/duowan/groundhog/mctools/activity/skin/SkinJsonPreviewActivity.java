/*
 * Builds its screen in code as a FrameLayout. The frame holds a SkinCtrlView that loads the file
 * at "skinZipPath" with "encryptType" (0 when the extra is absent). When "closeResId" is positive,
 * the frame also holds a close icon pinned top-right that finishes the activity. The view is
 * resumed and paused with the activity and released in onDestroy.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The 3D preview of a skin packed with its geometry in a zip ("skinZipPath"): a SkinCtrlView,
 * which animates a ".zip" skin with SkinAnimation, full screen, with the close button
 * ("closeResId", none when 0).
 */
public class SkinJsonPreviewActivity extends Activity {
    /**
     * Set in onCreate before any lifecycle callback that uses it, so onResume, onPause and
     * onDestroy can call it without a null check.
     */
    private SkinCtrlView skinView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        skinView = new SkinCtrlView(this);
        frameLayout.addView(skinView);
        skinView.loadSkin(getIntent().getStringExtra("skinZipPath"), getIntent().getIntExtra("encryptType", 0));
        int closeResId = getIntent().getIntExtra("closeResId", 0);
        // A missing or zero extra leaves the screen with no close icon.
        if (closeResId > 0) {
            ImageView close = new ImageView(this);
            close.setImageResource(closeResId);
            // Padding in pixels on every side enlarges the area that takes the tap around the
            // icon.
            close.setPadding(30, 30, 30, 30);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
            close.setLayoutParams(lp);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            frameLayout.addView(close);
        }
        setContentView(frameLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        skinView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        skinView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        skinView.release();
    }
}

/*
 * Plays the intent's data URI full screen on the Baidu BVideoView and keeps the screen on while it
 * plays. onCreate registers this activity as the player's prepared, completion and error listener
 * before starting playback. Preparing hides the loading view. Completion finishes with RESULT_OK,
 * and an error shows its two codes and finishes with RESULT_CANCELED. onDestroy stops playback.
 */
package com.duowan.groundhog.mctools.activity.baiduvideo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.baidu.cyberplayer.core.BVideoView;
import com.duowan.groundhog.mctools.R;
import com.selbezo.util.ToastUtil;

/**
 * Plays the stream at the intent's address (a live room or a page's video) full screen on Baidu's
 * player, and goes back to the page that opened it when the stream ends or fails.
 */
public class VideoViewPlayingActivity extends Activity implements BVideoView.OnPreparedListener,
        BVideoView.OnCompletionListener, BVideoView.OnErrorListener {
    private BVideoView videoView;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view_playing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Uri uri = getIntent().getData();
        // With no URI there is nothing to play, so the activity closes before any view or player
        // is set up.
        if (uri == null) {
            finish();
            return;
        }
        BVideoView.setAKSK(VideoReadyHandler.apiKey, VideoReadyHandler.secretKey);
        loadingView = findViewById(R.id.video_loading);
        videoView = (BVideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVideoPath(uri.toString());
        videoView.start();
    }

    @Override
    public void onPrepared() {
        // The view change goes through runOnUiThread, so it runs on the UI thread whatever thread
        // the player calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCompletion() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onError(int what, int extra) {
        ToastUtil.show(getApplicationContext(), String.format("视频播放错误: (%d, %d)", what, extra));
        setResult(RESULT_CANCELED);
        finish();
        // Returning true reports the error as handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        // videoView is still null when onCreate finished early because the URI was missing.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}

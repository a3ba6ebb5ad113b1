/*
 * Holds the views of the header layout and switches them among four looks: pulling, ready to
 * release, refreshing and showing a result. Each call sets only the views it names, so reset is
 * the one that makes the arrow visible again after refreshing or a result.
 */
package com.selbezo.app.widget.pulltorefresh;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

/**
 * The header of PullToRefreshBase: an arrow (a spinner while refreshing) beside a label that
 * follows the pull state.
 */
public class LoadingLayout extends FrameLayout {
    private final TextView headerText;
    private final ImageView headerImage;
    private final ProgressBar headerProgress;
    private final String releaseLabel;
    private final String pullLabel;
    private final String refreshingLabel;

    public LoadingLayout(Context context, String releaseLabel, String pullLabel, String refreshingLabel) {
        super(context);
        // Inflated into this layout, so header is this view and the lookups find the inflated
        // children.
        View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
        headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;
        // Starts in the pulling look.
        reset();
    }

    public void reset() {
        headerText.setText(pullLabel);
        headerImage.setVisibility(View.VISIBLE);
        headerImage.setRotation(0);
        headerProgress.setVisibility(View.GONE);
    }

    public void releaseToRefresh() {
        headerText.setText(releaseLabel);
        // The arrow turns half around to show that letting go will refresh.
        headerImage.setRotation(180);
    }

    public void pullToRefresh() {
        headerText.setText(pullLabel);
        headerImage.setRotation(0);
    }

    public void refreshing() {
        headerText.setText(refreshingLabel);
        // INVISIBLE rather than GONE keeps the arrow's space so the label does not shift.
        headerImage.setVisibility(View.INVISIBLE);
        headerProgress.setVisibility(View.VISIBLE);
    }

    public void showResult(Spanned result) {
        headerText.setText(result);
        headerImage.setVisibility(View.INVISIBLE);
        headerProgress.setVisibility(View.GONE);
    }
}

/*
 * Shares by opening a LINE message link that carries the text, and needs no sign-in.
 */
package com.norratia.android.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.fragment.ShareFragment;

/** Sends the video's link in a LINE message. */
public class LineTarget extends ShareTarget {
    public LineTarget() {
        super("Line", ShareModel.Source.LINE);
    }

    @Override
    public void share(ShareFragment fragment, String text, ShareModel share) {
        try {
            // Uri.encode escapes the text so spaces and symbols survive in the link's path. If no
            // app handles the link, the failure is only logged.
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + Uri.encode(text))));
        } catch (ActivityNotFoundException e) {
            Norratia.Logger.warn("LINE is not installed.");
        }
    }
}

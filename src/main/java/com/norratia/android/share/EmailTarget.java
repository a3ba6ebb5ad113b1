package com.norratia.android.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.fragment.ShareFragment;

/**
 * Opens an email with the video's link; its result comes back with request code 12345, which
 * lets the share screen send a LINE share held back meanwhile.
 */
public class EmailTarget extends ShareTarget {
    public EmailTarget() {
        super("Email", ShareModel.Source.EMAIL);
    }

    @Override
    public void share(ShareFragment fragment, String text, ShareModel share) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, share.title).putExtra(Intent.EXTRA_TEXT, text);
        try {
            fragment.getActivity().startActivityForResult(Intent.createChooser(intent, share.title), 12345);
        } catch (ActivityNotFoundException e) {
            Norratia.Logger.warn("No email app is installed.");
        }
    }
}

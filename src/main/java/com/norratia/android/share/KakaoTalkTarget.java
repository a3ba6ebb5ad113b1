/*
 * Shares by handing the text to the KakaoTalk app through a plain-text send intent, and needs no
 * sign-in.
 */
package com.norratia.android.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.fragment.ShareFragment;

/** Sends the video's link in a KakaoTalk message. */
public class KakaoTalkTarget extends ShareTarget {
    public KakaoTalkTarget() {
        super("KakaoTalk", ShareModel.Source.KAKAOTALK);
    }

    @Override
    public void share(ShareFragment fragment, String text, ShareModel share) {
        // setPackage pins the intent to that one app, so no chooser appears. If the app is
        // missing, startActivity throws ActivityNotFoundException, and that is caught and only
        // logged.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.kakao.talk")
                .putExtra(Intent.EXTRA_TEXT, text);
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Norratia.Logger.warn("KakaoTalk is not installed.");
        }
    }
}

/*
 * Broadcast receiver whose onReceive ignores each intent it gets, so a matching broadcast has no
 * effect.
 */
package com.selbezo.pesdkb.mcpelauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AddonInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

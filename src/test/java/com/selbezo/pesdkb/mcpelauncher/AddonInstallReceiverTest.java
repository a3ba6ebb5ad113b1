/*
 * Checks through Robolectric's package manager that AddonInstallReceiver is declared as a
 * broadcast receiver, by resolving an explicit intent aimed at it. It also checks that two
 * generated R classes give the watermark drawable the same resource id.
 */
package com.selbezo.pesdkb.mcpelauncher;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The add-on receiver is registered, so an add-on handed to the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AddonInstallReceiverTest {

    @Test
    public void anAddOnHandedToTheAppReachesTheReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent names the receiver's component, so exactly one receiver should match, and it
        // must be AddonInstallReceiver.
        Intent intent = new Intent().setComponent(new ComponentName(app, AddonInstallReceiver.class));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        assertEquals(AddonInstallReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }

    @Test
    public void thePluginsWatermarkKeepsItsNumber() {
        // The two resource ids are compared as int values, so a change to either R class shows up
        // here.
        assertEquals(com.dallevex.mcpe.plugin130.R.drawable.watermark, com.duowan.groundhog.mctools.R.drawable.watermark);
    }
}

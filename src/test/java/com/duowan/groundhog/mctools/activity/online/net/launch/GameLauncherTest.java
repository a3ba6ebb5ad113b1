/*
 * Calls GameLauncher.launchWithServer from a bare activity and reads the intent Robolectric
 * recorded instead of starting anything. The online app's package is made resolvable by adding
 * activities to the shadow package manager first: its start screen in one test, and a
 * main/launcher activity in the other. A numeric server string is passed as an int extra, while a
 * non-numeric one leads to a plain launch with no extra.
 */
package com.duowan.groundhog.mctools.activity.online.net.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hall hands a chosen server to the online app; an address that is not a number opens the app plainly. */
@RunWith(RobolectricTestRunner.class)
public class GameLauncherTest {

    /**
     * Package name used both to register the fake activities and to check the recorded intents.
     */
    private static final String ONLINE = "com.duowan.selbezo.mconline";

    @Test
    public void aServerGoesToTheOnlineAppsStartScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this entry the start screen could not be resolved in the shadow package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(ONLINE, ONLINE + ".ui.StartActivity"));
        android.app.Activity hall = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // "1024" parses as a number, and the assert below expects the int 1024 in the
        // server_detail extra.
        GameLauncher.launchWithServer(hall, "1024");

        Intent started = shadowOf(hall).getNextStartedActivity();
        assertEquals(new ComponentName(ONLINE, ONLINE + ".ui.StartActivity"), started.getComponent());
        // The default of 0 would show the extra was missing; 1024 shows it was parsed from the
        // string.
        assertEquals(1024, started.getIntExtra("server_detail", 0));
    }

    @Test
    public void anAddressThatIsNotANumberOpensTheOnlineAppItself() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ONLINE)
                .setClassName(ONLINE, ONLINE + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launch.getComponent());
        // The MAIN action plus LAUNCHER category filter lets a launch intent for the package
        // resolve to MainActivity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launch.getComponent(),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        android.app.Activity hall = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // "lan-host" is not a number, so no server id can be passed.
        GameLauncher.launchWithServer(hall, "lan-host");

        Intent started = shadowOf(hall).getNextStartedActivity();
        assertEquals(ONLINE + ".MainActivity", started.getComponent().getClassName());
        // A plain launch carries no server_detail extra at all, not even a default.
        assertFalse(started.hasExtra("server_detail"));
    }
}

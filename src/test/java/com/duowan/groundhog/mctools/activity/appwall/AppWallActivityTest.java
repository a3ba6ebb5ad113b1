package com.duowan.groundhog.mctools.activity.appwall;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app wall: the server's recommended apps listed; an app already on the phone is opened, not downloaded. */
@RunWith(RobolectricTestRunner.class)
public class AppWallActivityTest {

    @Rule
    public AccountServer account = new AccountServer();

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView n = (TextView) v.findViewById(R.id.app_name);
            if (n != null && name.equals(n.getText().toString())) return v;
        }
        return null;
    }

    @Test
    public void theAppsAreListedAndAnInstalledOneOpens() throws Exception {
        account.add("ads", "{\"position\":4,\"id\":1,\"name\":\"Block Chat\",\"code\":\"com.example.chat\",\"orgUrl\":\"http://127.0.0.1/files/chat.apk\",\"size\":\"2M\"}");
        account.add("ads", "{\"position\":4,\"id\":2,\"name\":\"Pixel Paint\",\"code\":\"com.example.paint\",\"orgUrl\":\"http://127.0.0.1/files/paint.apk\",\"size\":\"3M\"}");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        shadowOf(pm).installPackage(chat);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.chat";
        launcher.activityInfo.name = "com.example.chat.Main";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.chat"), launcher);

        AppWallActivity activity = Robolectric.buildActivity(AppWallActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_list);
        waitMain(() -> list.getAdapter() != null && row(list, "Block Chat") != null && row(list, "Pixel Paint") != null);

        row(list, "Block Chat").findViewById(R.id.start_or_downlaod_btn).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.chat", open.getComponent().getPackageName());
    }
}

/*
 * Checks DownloadGameActivityOld against a seeded config file, mc-download-v4, which offers one
 * game version. seed computes the MD5 of the APK bytes so that the checksum in the config matches
 * the file the second test puts into server.files. The first test reads the title and the tip from
 * the version's row. The second test clicks the row's download box and expects the downloaded apk
 * to be handed to the package installer.
 */
package com.duowan.groundhog.mctools.activity.switchversion;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

/** Choosing a game version: the versions that the server's download config offers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadGameActivityOldTest extends ServerTestBase {

    private static final byte[] APK = "the game's package".getBytes();

    @Override
    protected String seed() {
        try {
            // BigInteger with signum 1 keeps the digest positive. "%032x" pads with leading zeros
            // because BigInteger drops leading zero bytes, so the result is always 32 lowercase
            // hex digits.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(APK)));
            return "{\"configFiles\":[{\"name\":\"mc-download-v4\",\"content\":{\"versions\":[{\"version\":\"1.2.10\","
                    + "\"MC_DL_URL_TITLE\":\"Game 1.2.10\",\"MC_DL_URL_TIP\":\"the newest\","
                    + "\"MC_DL_URL\":\"/files/mc-1.2.10.apk\",\"MC_DL_URL_MD5\":\"" + md5 + "\"}]}}]}";
        } catch (Exception e) {
            // MessageDigest.getInstance throws a checked exception, so it is rethrown unchecked
            // from seed.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void theVersionsTheServerOffersAreListed() throws Exception {
        DownloadGameActivityOld screen = Robolectric.buildActivity(DownloadGameActivityOld.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.game_list);
        final ListAdapter versions = list.getAdapter();
        // The adapter's count includes the header and footer views. A count above them means at
        // least one version row has arrived.
        waitFor(() -> versions.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The first version row comes right after the header views.
        int first = list.getHeaderViewsCount();
        View row = versions.getView(first, null, list);
        assertEquals("Game 1.2.10", ((TextView) row.findViewById(R.id.text)).getText().toString());

        assertEquals("the newest", ((TextView) row.findViewById(R.id.edition_tip)).getText().toString());
    }

    @Test
    public void aDownloadedVersionIsHandedToTheInstaller() throws Exception {
        // The served file has exactly the APK bytes, so its MD5 matches the one in the config.
        java.nio.file.Files.write(new java.io.File(server.files, "mc-1.2.10.apk").toPath(), APK);
        // a device whose storage card is in, with room on it
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registers the storage directory with 1000 total, free and available blocks, so the
        // free-space check passes.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        DownloadGameActivityOld screen = Robolectric.buildActivity(DownloadGameActivityOld.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.game_list);
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.download_mc_box).performClick();

        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(screen);
        // The download runs asynchronously, so the test waits until an activity has been started.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        android.content.Intent install = shadow.getNextStartedActivity();
        // This MIME type is Android's package-archive type, the one an install intent carries.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("mc-1.2.10.apk", install.getData().getLastPathSegment());
    }
}

/*
 * Registers ResourceDownloadBrocast on the application with a main-looper handler that copies each
 * message. The tests send progress broadcasts for map, texture and skin downloads and check where
 * each kind's state lands: ResourceCache.mapTasks, TexturePackManager or
 * ResourceCache.resourceTasks. They also check the what, arg and obj fields of the forwarded
 * message. A failure (result -1) removes the task and a map's zip in mctools/map, but a name that
 * leads outside that folder deletes nothing. A receiver built without a handler stores nothing.
 */
package com.duowan.groundhog.mctools.activity.brocast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.texture.TexturePackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The download broadcasts, as a resource screen registers for them: progress kept, failures cleaned up. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadBrocastTest {

    /**
     * Each test uses its own download id, since the tasks are kept in static stores.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private final Application app = RuntimeEnvironment.getApplication();

    private void register() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy because the looper recycles the original after
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PROGRESS_DOWNLOAD_MAP", "PROGRESS_DOWNLOAD_TEXTURE", "PROGRESS_DOWNLOAD_SKIN"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new ResourceDownloadBrocast(handler), filter);
    }

    /**
     * Every broadcast carries result, progress, id, mapName and version "1.2"; idling the main
     * looper runs the receiver and the handler before the caller checks.
     */
    private void send(String action, int result, int progress, long id, String name) {
        Intent intent = new Intent(action).putExtra("result", result).putExtra("progress", progress)
                .putExtra("id", id).putExtra("mapName", name).putExtra("version", "1.2");
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMapsProgressIsKeptAndItsFailureRemovesTheDownload() throws Exception {
        register();
        send("PROGRESS_DOWNLOAD_MAP", 0, 40, 7L, "castle");
        // The progress is stored under the download id.
        assertEquals(Integer.valueOf(40), ResourceCache.mapTasks.get(7L));
        Message msg = messages.get(0);
        assertEquals(1, msg.what);
        assertEquals(40, msg.arg2);
        // The forwarded message for a map has what 1, the progress in arg2 and "id;name;version"
        // in obj, for example "7;castle;1.2".
        assertEquals("7;castle;1.2", msg.obj);

        File mapDir = new File(Environment.getExternalStorageDirectory(), "mctools/map");
        mapDir.mkdirs();
        File zip = new File(mapDir, "castle.zip");
        zip.createNewFile();
        // A result of -1 deletes mapName + ".zip" from mctools/map, clears the task and forwards
        // -1 in arg1.
        send("PROGRESS_DOWNLOAD_MAP", -1, 40, 7L, "castle");
        assertFalse(zip.exists());
        assertNull(ResourceCache.mapTasks.get(7L));
        assertEquals(-1, messages.get(1).arg1);
    }

    @Test
    public void aFailedMapNamedOutsideTheMapFolderDeletesNothing() throws Exception {
        register();
        File outside = new File(Environment.getExternalStorageDirectory(), "mctools/keep.zip");
        outside.getParentFile().mkdirs();
        outside.createNewFile();
        // "../keep" would resolve to mctools/keep.zip, one folder above the map folder, and that
        // file must survive.
        send("PROGRESS_DOWNLOAD_MAP", -1, 0, 8L, "../keep");
        assertTrue(outside.exists());
    }

    @Test
    public void texturesAndSkinsGoToTheirOwnStores() {
        register();
        // For a texture, result 10 with progress 100 stores state 100 for the pack, and the
        // message has what 4.
        send("PROGRESS_DOWNLOAD_TEXTURE", 10, 100, 9L, "pack");
        assertEquals(Integer.valueOf(100), TexturePackManager.getInstance().getPackState(9L));
        assertEquals(4, messages.get(0).what);
        // A failed texture download removes the pack's entry.
        send("PROGRESS_DOWNLOAD_TEXTURE", -1, 0, 9L, "pack");
        assertFalse(TexturePackManager.getInstance().hasPack(9L));

        // Skin progress goes to resourceTasks, and its message, the third one recorded, has what
        // 2.
        send("PROGRESS_DOWNLOAD_SKIN", 0, 55, 10L, "steve");
        assertEquals(Integer.valueOf(55), ResourceCache.resourceTasks.get(10L));
        assertEquals(2, messages.get(2).what);
    }

    @Test
    public void aReceiverWithoutAHandlerIgnoresTheBroadcasts() {
        // Built without a handler, the receiver is registered for skins only, and its broadcast
        // must leave no task stored.
        app.registerReceiver(new ResourceDownloadBrocast(), new IntentFilter("PROGRESS_DOWNLOAD_SKIN"));
        send("PROGRESS_DOWNLOAD_SKIN", 0, 30, 11L, "alex");
        assertNull(ResourceCache.resourceTasks.get(11L));
    }
}

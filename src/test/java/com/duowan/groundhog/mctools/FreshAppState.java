package com.duowan.groundhog.mctools;

import com.selbezo.app.util.AppConstants;
import com.selbezo.persistence.DatabaseHelper;
import com.selbezo.util.FileUtil;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric makes a new app (and device storage) for each test but keeps the app's classes, so
 * their static state outlives the test that set it. Before each test's app is made, this puts
 * back what a new process holds: no singleton made with an earlier app (its database, cookies,
 * screens, listeners), no world, setting or list an earlier test left, and empty game pack folders
 * (AppConstants pins them in the storage of the test that first used it). Registered once in
 * META-INF/services.
 */
public class FreshAppState implements TestEnvironmentLifecyclePlugin {

    /** Singletons remade on first use: forgotten. */
    private static final String[][] MADE_ON_USE = {
            {"com.selbezo.app.api.ApiClient", "instance", "contributeClient"},
            {"com.duowan.groundhog.mctools.activity.texture.TexturePackManager", "instance"},
            {"com.duowan.groundhog.mctools.activity.video.VideoPlayRecordCache", "instance"},
            {"com.duowan.groundhog.mctools.activity.login.LoginManager", "instance"},
            {"com.duowan.groundhog.mctools.storage.CacheManager", "instance"},
            {"com.selbezo.core.world.LevelManager", "worldFolder", "level"},
            {"com.selbezo.core.channel.SettingsStore", "packerChannel"},
            {"com.selbezo.pesdk.mcfloat.func.McFloatSettings", "CommandBlockConfig"},
            {"com.duowan.groundhog.mctools.activity.message.MessageBroadCastReceiver", "notificationManager"},
            {"com.dallevex.statistics.StatisticsCore", "uploader"},
    };

    /** Made with their class (singletons that keep the database's DAOs, the game found): made anew. */
    private static final String[][] MADE_WITH_CLASS = {
            {"com.duowan.groundhog.mctools.activity.mycontribute.review.ReviewStateManager", "instance"},
            {"com.duowan.groundhog.mctools.activity.plug.PluginVersionManager", "instance"},
            {"com.duowan.groundhog.mctools.activity.map.resource.MapReadHistory", "instance"},
            {"com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator", "instance"},
            {"com.duowan.groundhog.mctools.activity.caricature.CaricatureProgressCache", "instance"},
            {"com.selbezo.pesdk.util.McInstallInfoUtil", "mcv"},
    };

    @Override
    public void onSetupApplicationState() {
        try {
            DatabaseHelper db = (DatabaseHelper) field("com.selbezo.persistence.DatabaseHelper", "helper").get(null);
            if (db != null) db.close();
            for (String[] fields : MADE_ON_USE) {
                for (int i = 1; i < fields.length; i++) field(fields[0], fields[i]).set(null, null);
            }
            for (String[] kept : MADE_WITH_CLASS) {
                Field f = field(kept[0], kept[1]);
                Constructor<?> made = f.getType().getDeclaredConstructor();
                made.setAccessible(true);
                f.set(null, made.newInstance());
            }
            field("com.selbezo.app.util.GameUtils", "sdkCheckState").set(null, (byte) -1);
            field("com.duowan.groundhog.mctools.activity.message.MessageBroadCastReceiver", "useUmengMessage").set(null, false);
            ((List<?>) field("com.duowan.groundhog.mctools.activity.switchversion.DownloadGameView", "infoList").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FileUtil.delete(new File(AppConstants.BEHAVIOR_PACKS_DIR));
        FileUtil.delete(new File(AppConstants.RESOURCE_PACKS_DIR));
    }

    private static Field field(String type, String name) throws ReflectiveOperationException {
        Field f = Class.forName(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

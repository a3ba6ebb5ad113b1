/*
 * Keeps the installed game's version and a cached string of script names, each ending in ";",
 * behind one static instance. addIfSupported compares a mod's version list with the game version.
 * When they match, it adds the mod to the opened-scripts list, saves that list and closes safe
 * mode. getNames lazily creates the McReadResources DAO and loads the joined names of script-type
 * rows when the cache is blank. saveScript inserts a new row and appends its name to the cache.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.content.Context;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.AppUtil;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.McVersion;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.persistence.McReadResourcesDao;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;

public class PluginVersionManager {
    private String selectedNames;
    private McReadResourcesDao resourceDb;
    private McVersion gameVersion;

    public static PluginVersionManager instance = new PluginVersionManager();

    public static PluginVersionManager getInstance() {
        return instance;
    }

    /**
     * Parses the version string reported by the install info; the result may be null, which
     * callers check.
     */
    public void refreshVersion(Context context) {
        String curMcVersion = McInstallInfoUtil.getMCVersion(context);
        gameVersion = McVersion.fromVersionString(curMcVersion);
    }

    //判断MOD是否能开启，适配游戏版本。
    public void addIfSupported(Context ctx, long modId, String mfName, ArrayList<String> scripts, String version) {
        // The version is parsed once and reused; if parsing yields null, the mod is not added.
        if (gameVersion == null) {
            refreshVersion(ctx);
        }
        if (gameVersion == null)
            return;
        // The minor number is overwritten on the stored object, so the override persists for later
        // calls.
        if (McInstallInfoUtil.isV6()) {
            gameVersion.setMinor(15);
        } else if (McInstallInfoUtil.isV16()) {
            gameVersion.setMinor(16);
        }

        //MOD未站兼容性,默认加载MOD。
        if (gameVersion != null && gameVersion.getMajor() == 0) {
            // Only game versions with major 0 are checked; for any other major nothing is added.
            boolean support = false;
            // A blank version string or the literal "通用" counts as supported without parsing.
            if (StringUtil.isBlank(version) || version.equals("通用")) {
                support = true;
            } else {
                String[] temp = version.split(",");
                // The list is read as pairs, and only the entries at odd indexes are examined. In
                // "k1,v1,k2,v2", v1 and v2 are split by VERSION_SEPARATOR and each piece is
                // matched on major and minor only. A list of odd length is never supported.
                if (temp.length % 2 == 0 && temp.length >= 2) {
                    for (int i = 1; i < temp.length; i += 2) {
                        String[] vs = temp[i].split(ResourceCache.VERSION_SEPARATOR);
                        for (String v : vs) {
                            McVersion vv = McVersion.fromVersionString(v);
                            if (gameVersion.getMajor() == vv.getMajor() && gameVersion.getMinor() == vv.getMinor()) {
                                support = true;
                                break;
                            }
                        }
                        // Ends the outer loop at the first matching entry.
                        if (support) {
                            break;
                        }
                    }
                }
            }

            if (support) {
                // The whole scripts list is saved after adding, so the caller's list must already
                // hold the other opened scripts.
                scripts.add(AppUtil.withExtension(String.valueOf(modId), mfName));
                AppUtil.saveJsOpenedList(scripts);
                GameUtils.closeSafeMode(ctx);
            }
        }
    }

    public void appendName(String namesa) {
        // Each name gets its own ";" terminator, the same form the cache holds after getNames.
        this.selectedNames += namesa + ";";
    }

    public String getNames() {
        if (resourceDb == null) {
            resourceDb = new McReadResourcesDao(MyApplication.getInstance());
        }
        // A blank cache is reloaded from the database on every call, so an empty table means a
        // query each time.
        if(StringUtil.isBlank(selectedNames)) {
            selectedNames = resourceDb.joinNamesByType(McReadResources.ResourceReadType.script.getCode());
        }
        return selectedNames;
    }

    public void saveScript(String fileName) {
        if (resourceDb == null) {
            resourceDb = new McReadResourcesDao(MyApplication.getInstance());
        }
        // The row is stamped with the current time and the script type code, the same code
        // getNames filters on.
        McReadResources resource = new McReadResources();
        resource.setName(fileName);
        resource.setCreateTime(System.currentTimeMillis());
        resource.setType(McReadResources.ResourceReadType.script.getCode());
        // The cache is loaded before the insert and updated right after it, so it matches the
        // database.
        getNames();
        resourceDb.save(resource);
        appendName(fileName);
    }
}

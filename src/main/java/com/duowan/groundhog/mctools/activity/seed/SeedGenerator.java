/*
 * Turns a seed resource into a playable world and starts the game. makeSeed rejects entries
 * missing ext2 or a base type, and rejects the ChinaGame install type with a toast. It then lets
 * DialogHelper.checkGameInstalled run a callback. When the callback's first argument is "1", a
 * level is created under the worlds path from the seed, title, ext3 and the code mapped from ext1,
 * and the game is started.
 */
package com.duowan.groundhog.mctools.activity.seed;

import android.app.Activity;
import com.selbezo.model.Constant;

import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.enums.McResourceMapSeedEnums;
import com.selbezo.pesdk.archive.SeedLevelManager;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.ZipUtil;

public class SeedGenerator {

    /**
     * Single shared instance created at class load.
     */
    public static SeedGenerator instance = new SeedGenerator();

    public static SeedGenerator getInstance() {
        return instance;
    }

    public void makeSeed(final ResourceDetailEntity resource, final Activity activity) {
        if(resource == null || resource.getExt2() == null ||resource.getBaseTypeId()==null) return;
        try {
            if(GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
            	ToastUtil.show(activity.getApplication(), "当前版本盒子暂不支持“我的世界中国版”种子生成");
                return;
            }
            DialogHelper.checkGameInstalled(activity, McResourceBaseTypeEnums.Seed.getCode(), "", new Callback() {
                @Override
                public void invoke(Object... args) {
                    if (args != null && args[0].toString().equals("1")) {
                        long seed = -1;
                        try {
                            // A numeric ext2 such as "12345" becomes a long; text like "abc"
                            // throws and leaves seed at -1, so the text overload is used, and the
                            // text "-1" also goes that way.
                            seed = Long.valueOf(resource.getExt2());
                        } catch (Exception e) {
                        }

                        // numeric seeds are passed as long, anything else as the raw text
                        String levelDir = seed != -1 ? SeedLevelManager.createLevelBySeed(seed, resource.getTitle(),
                                resource.getExt3(), McResourceMapSeedEnums.getCode(resource.getExt1()),
                                GameWorldManager.getWorldsPath()) : SeedLevelManager.createLevelBySeed(resource.getExt2(),
                                resource.getTitle(), resource.getExt3(), McResourceMapSeedEnums.getCode(resource.getExt1()),
                                GameWorldManager.getWorldsPath());
                        if(GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
                        	ZipUtil.zipLevel(levelDir, 0, 0, GameWorldManager.getWorldsPath());
                        }
                        GameUtils.startGame(activity, Constant.startMcInternal);
                    }
                    // The start report and the event are logged for every callback, even when no
                    // world was made.
                    GameUtils.reportResourceStart(activity, resource.getId(), 100, 1);
                    StatisticsUtil.onEvent(activity, "seed_make", null);
                }
            });
        } catch (Exception ex) {
        }
    }

}

/*
 * Background thread that matches local resources against the server and saves the matched details
 * into the local resource table. Without given ids, it builds the id list in run(). For type 1 it
 * takes world saves that have no newest local record, and remembers their folders. For type 6 it
 * takes every newest local record. The ids go to matchOnlineResources as a comma-joined string.
 * Each accepted result is completed, optionally given a user id read from the world's key file,
 * marked with status 1 and saved, and the handler then gets message 8.
 */
package com.selbezo.app.task;

import android.content.Context;
import android.os.Handler;

import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.util.LauncherMiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 同步本地资源任务
 */
public class ResourceSyncTask extends Thread {
    /**
     * Null means the ids are derived in run() from local data; a value given to the constructor is
     * sent unchanged.
     */
    private String resourceIds = null;

    private Handler handler;

    private int type;

    private Context context;

    McResourcesDao localDao;

    List<McResources> localResources;

    /**
     * Filled only when run() derives ids for type 1, with the worlds ordered by level time.
     */
    public List<WorldItem> worldItems;

    public ResourceSyncTask(Context context, int resourceType, String resourceIds, Handler handler) {
        this.context = context;
        this.type = resourceType;
        this.resourceIds = resourceIds;
        this.handler = handler;
    }

    /**
     * Leaves context, handler and type at their defaults, so every field must be set before run()
     * is useful.
     */
    public ResourceSyncTask() {
    }

    @Override
    public void run() {
        // Maps the id of each unrecorded world to its folder path; it is filled only for type 1,
        // and later used to find key files.
        Map<Long, String> databasePaths = new HashMap<Long, String>();
        InputStream keyFileInputStream = null;
        try {
            localDao = new McResourcesDao(context);
            if (this.resourceIds == null) {
                StringBuffer ids = new StringBuffer();
                if (type == 1) {// 查询存档资源
                    localResources = localDao.listByBaseTypeNewest(1);
                    worldItems = GameWorldManager.listWorldsByLevelTime(context);
                    boolean isFind = false;
                    for (WorldItem wtem : worldItems) {
                        // Worlds with a negative id are skipped.
                        if (wtem.getId() >= 0) {
                            isFind = false;
                            // Linear scan of the local records for each world, so the cost grows
                            // with worlds times records.
                            for (McResources rtem : localResources) {
                                if (wtem.getId() == rtem.getId()) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                databasePaths.put(wtem.getId(), wtem.getFolder().getAbsolutePath());
                                ids.append(wtem.getId()).append(",");
                            }
                        }
                    }
                } else if (type == 6) {
                    List<McResources> resources = localDao.listByBaseTypeNewest(6);
                    for (McResources resource : resources) {
                        ids.append(resource.getId()).append(",");
                    }
                    resourceIds = ids.toString();
                }
                this.resourceIds = ids.toString();
                // Drops the trailing comma, for example "3,7," becomes "3,7"; an empty string is
                // left as it is.
                if (resourceIds != null && resourceIds.length() > 0)
                    this.resourceIds = this.resourceIds.substring(0, this.resourceIds.length() - 1);
            }

            // With nothing to match, the thread ends without sending the handler message.
            if (resourceIds == null || resourceIds.length() == 0)
                return;
            LocalRes2onlineRespone respone =
                    ApiClient.getCommonApi().matchOnlineResources(type, null, new Object[] {"ids", resourceIds});
            if (respone == null || respone.getDataItems() == null || respone.getDataItems().size() <= 0)
                return;
            List<ResourceDetailEntity> list = respone.getDataItems();
            if (list == null || list.size() <= 0)
                return;
            for (ResourceDetailEntity detailEntity : list) {
                if (detailEntity == null)
                    continue;
                // A null status is accepted; otherwise only statuses 0 and 8 are kept.
                if (detailEntity.verifyStatus != null && detailEntity.verifyStatus != 0 && detailEntity.verifyStatus != 8)
                    continue;
                if (detailEntity.getMcType() != null)
                    detailEntity.setTypeName(detailEntity.getMcType().getTypeName());
                List<McServerVersion> versions = detailEntity.getVersions();
                if (versions != null)
                    detailEntity.setResVersion(AppUtil.serializeServerVersions(versions));
                try {
                    // Only encrypted world saves found during this run's scan can carry a key
                    // file, so for given ids this step is skipped.
                    if (detailEntity.getBaseTypeId() == 1 && detailEntity.getEncryptType() == 2
                            && databasePaths.containsKey(detailEntity.getId())) {
                        String string = databasePaths.get(detailEntity.getId());
                        File keyFile = new File(string, ".user.key");
                        if (keyFile.exists()) {
                            // The key file is read in one call sized by available(), decrypted and
                            // parsed as JSON whose userId is stored on the entity.
                            keyFileInputStream = new FileInputStream(keyFile);
                            byte key[] = new byte[keyFileInputStream.available()];
                            keyFileInputStream.read(key);
                            JSONObject user = new JSONObject(new String(LauncherMiscUtil.decryptFileData(key)));
                            detailEntity.setUserId(user.getLong("userId"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (keyFileInputStream != null) {
                        try {
                            keyFileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Cleared so that the outer finally does not close the same stream again.
                        keyFileInputStream = null;
                    }
                }
                detailEntity.setStatus(1);
                localDao.save(detailEntity);
            }
            // Sent only after every item is processed; an exception anywhere above skips it.
            if (handler != null)
                handler.sendEmptyMessage(8);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            databasePaths.clear();
            if (keyFileInputStream != null) {
                try {
                    keyFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}

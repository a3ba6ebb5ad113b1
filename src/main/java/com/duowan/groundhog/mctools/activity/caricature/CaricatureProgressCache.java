/*
 * Keeps one reading-position record per caricature, persisted through the DAO, whose name packs
 * the object id, serial number and image index joined by dashes. Records of the caricature type
 * are read from the DAO into an in-memory list on first use, and that list then serves every later
 * lookup. saveProgress edits or appends to the list and writes the record back, while
 * getProgressJson splits a matching name into a JSON object. Both public operations lock the
 * shared singleton instance.
 */
package com.duowan.groundhog.mctools.activity.caricature;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.persistence.McReadResourcesDao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CaricatureProgressCache {
    public static CaricatureProgressCache instance = new CaricatureProgressCache();
    private List<McReadResources> resources;
    private McReadResourcesDao dao;

    public static CaricatureProgressCache getInstance() {
        return instance;
    }

    public String getProgressJson(int id) {
        synchronized (this) {
            // A negative id returns null before the DAO or list is touched.
            if (id < 0) {
                return null;
            }
            loadResources();
            String json;
            // The dash in the prefix keeps ids apart: for id 1, "1-3-5" matches but "12-3-5" does
            // not.
            for (McReadResources r : resources) {
                // names are stored as "id-serialNum-imageIndex"
                if (r.getName().startsWith(id + "-")) {
                    try {
                        String jsonResult = r.getName();
                        String[] mRes = jsonResult.split("-");
                        JSONObject jsonObj = new JSONObject();
                        // For the name "7-3-5" this yields objectId "7", curSerialNum "3" and
                        // curImageIndex "5", all stored as strings.
                        jsonObj.put("objectId", mRes[0]);
                        jsonObj.put("curSerialNum", mRes[1]);
                        jsonObj.put("curImageIndex", mRes[2]);
                        json = jsonObj.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If building the JSON fails, the raw stored name is returned instead.
                        json = r.getName();
                    }
                    return json;
                }
            }
            return null;
        }
    }

    /**
     * 缓存进度
     */
    public synchronized void saveProgress(int id, int serialNum, int imageIndex) {
        // Synchronized on this, like getProgressJson.
        loadResources();
        String iVal = String.valueOf(id);
        McReadResources duplicate = null;
        for (McReadResources r : resources) {
            if (r.getName().startsWith(iVal + "-")) {
                duplicate = r;
                r.setCreateTime(System.currentTimeMillis());
                r.setName(iVal + "-" + serialNum + "-" + imageIndex);
            }
        }
        // No record for this id yet, so a new caricature-type record is created and added to the
        // cached list so later lookups see it.
        if (duplicate == null) {
            duplicate = new McReadResources();
            duplicate.setName(iVal + "-" + serialNum + "-" + imageIndex);
            duplicate.setCreateTime(System.currentTimeMillis());
            duplicate.setType(McReadResources.ResourceReadType.caricature.getCode());
            resources.add(duplicate);
        }
        dao.saveOrUpdate(duplicate);
    }

    public List<McReadResources> loadResources() {
        if (dao == null) {
            dao = new McReadResourcesDao(MyApplication.getInstance());
        }
        // The list is loaded once and then reused; the DAO is not queried again on later calls.
        if (resources == null) {
            resources = dao.findByType(McReadResources.ResourceReadType.caricature.getCode());
        }
        return resources;
    }

}

/*
 * Loads a JSON config once at start, either from the config endpoint or from a copy cached in the
 * app's files directory. The cache is used when the network is down, when the request fails, or
 * when the request returns nothing. Whichever text is chosen goes through parseWhiteList. That
 * method refills the shared appCode-to-gameCode whitelist in Constant and the search classify list
 * on MyApplication, then notifies MyApplication. A fresh response is cached only if it parses as a
 * JSON object, so the cache keeps the last valid copy.
 */
package com.duowan.groundhog.mctools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.SearchClassify;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeteaseConfigLoader {

    /**
     * Created eagerly when the class loads; nothing is fetched until start() calls loadConfig.
     */
    static NeteaseConfigLoader instance = new NeteaseConfigLoader();

    protected void start() {
        loadConfig();
    }

    public static NeteaseConfigLoader getInstance() {
        return instance;
    }

    /**
     * Any parse error is printed and swallowed, and onNeteaseConfigLoaded is still called, so
     * completion is reported even for malformed text. Entries added before a bad array item stay
     * in the whitelist.
     */
    private void parseWhiteList(String jsonText) {
        try {
            JSONObject resultObj = new JSONObject(jsonText);
            //解析缓存数据 parse
            Constant.gameNetEaseWhiteList.clear();
            //gameCalsaNiaWhiteList 数组
            if (resultObj.has("gameCalsaNiaWhiteList")) {
                JSONArray array = resultObj.getJSONArray("gameCalsaNiaWhiteList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject gameObj=array.getJSONObject(i);
                    String appCode = gameObj.getString("appCode");
                    String gameCode = gameObj.getString("gameCode");
                    Constant.gameNetEaseWhiteList.put(appCode, gameCode);
                }
            }
            // the kinds the headline search offers: [{"title", "typeId"}]
            if (resultObj.has("searchClassifies")) {
                // Gson maps each array element onto SearchClassify through the list type token;
                // the field keeps its old value when the key is absent.
                MyApplication.getInstance().searchClassifies = new Gson().fromJson(resultObj.getJSONArray("searchClassifies").toString(),
                        new TypeToken<List<SearchClassify>>() {}.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MyApplication.getInstance().onNeteaseConfigLoaded();

    }

    private void loadConfig(){
        final String configPath = MyApplication.getInstance().getFilesDir().getPath() + File.separator + "netease_mc_config.txt";
        String configText = null;
        // With no network the cache is the only source; a blank cache returns early, so neither
        // parsing nor the loaded notification happens.
        if (NetToolUtil.isNetworkAvailable(MyApplication.getInstance())) {

            ApiCallback2<String> callback = new ApiCallback2<String>() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    // On request failure the cached copy is used; if it is blank, nothing is
                    // parsed and no completion callback fires.
                    File file = new File(configPath);
                    String cacheData = FileUtil.readFile(file);
                    if (!StringUtil.isBlank(cacheData)) {
                        parseWhiteList(cacheData);
                    }
                }

                @Override
                public void onSuccess(String data) {
                    String cacheData = null;
                    // Non-empty data is parsed even when it is not valid JSON; parseWhiteList then
                    // swallows the error.
                    if (data != null && !data.isEmpty()) {
                        cacheData = data;
                        // The fresh response is saved when it is a valid JSON object, so offline
                        // starts can fall back to it.
                        try {
                            new JSONObject(data);
                            FileUtil.writeFile(configPath, data, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //解析缓存数据 parse
                        File file = new File(configPath);
                        cacheData = FileUtil.readFile(file);
                        if (StringUtil.isBlank(cacheData)) {
                            return;
                        }
                    }

                    parseWhiteList(cacheData);
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            };

            ApiClient.getInstance().get("/selbezo-config/config-net-version", callback);

        } else {
            //解析缓存数据 parse
            File file = new File(configPath);
            configText = FileUtil.readFile(file);
            if (StringUtil.isBlank(configText)) {
                return;
            }
            parseWhiteList(configText);
        }
    }
}

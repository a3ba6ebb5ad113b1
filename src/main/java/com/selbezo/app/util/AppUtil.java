/*
 * Static helpers for the app. They persist search history and the "js_opened" list as comma-joined
 * strings in the launcher's SharedPreferences, send an authenticated form POST, and refresh review
 * statuses and the user summary through ApiClient. They also open the right screen for a resource
 * type, build script file paths, and hand out a device id. The three search-history methods map a
 * baseType to a preference key with the same switch. A list saved under a type is therefore read
 * back and cleared under that same type. Because lists are stored joined by commas, an entry that
 * contains a comma comes back as several entries.
 */
package com.selbezo.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.duowan.groundhog.mctools.activity.headlines.HeadlinesProjectDetailActivity;
import com.duowan.groundhog.mctools.activity.map.MapResourceDownloadActivity;
import com.duowan.groundhog.mctools.activity.plug.SearchPluginListActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.seed.SeedDetailActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinSearchListActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureSearchListActivity;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.ReviewStatusResult;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.XorCipher;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AppUtil {

    /**
     * Cached by getUniqueId after its first call and only touched under the class lock.
     */
    private static String uniqueId = null;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    public static String defaultValue;

    /**
     * Returns an empty string when there is no Wi-Fi service or no connection info, otherwise
     * whatever WifiInfo reports.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = "";
        if (null == wifi) {
            return macAddress;
        }
        WifiInfo info = wifi.getConnectionInfo();
        if (null == info) {
            return macAddress;
        }
        macAddress = info.getMacAddress();
        return macAddress;
    }



    /**
     * Runs a blocking request on the calling thread, so it cannot run on Android's main thread.
     * Each application cookie becomes its own Cookie header. The form body holds the access token
     * when one exists plus the platform value 1, and the login user id goes in the HTTP params
     * rather than the body. Returns null when execution fails, the status is not 200, or there is
     * no entity. A non-empty body is passed through XorCipher.decrypt before being returned.
     */
    public static String postRequest(Context context, String url) {
        HttpPost httpPost = new HttpPost(url);
        Map<String, String> cookies = ((MyApplication) context.getApplicationContext()).getCookies();
        if (cookies != null) {
            for (String key : cookies.keySet()) {
                httpPost.addHeader("Cookie", key + "=" + cookies.get(key));
            }
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        MyApplication mc = (MyApplication) context.getApplicationContext();
        String accessToken = mc.getAccessToken();
        if (accessToken != null) {
            params.add(new BasicNameValuePair("accessToken", accessToken));
        }
        int platform = 1;
        params.add(new BasicNameValuePair("", String.valueOf(platform)));
        // An encoding failure is only logged, and the request then goes out without a form body.
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter("userId", mc.getLoginUserId());
        httpPost.setParams(httpParams);

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();

        HttpResponse httpResponse = null;
        String result = null;
        try {
            httpResponse = defaultHttpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (httpResponse == null)
            return null;
        // Only a 200 response has its body read; any other status leaves result null.
        if (httpResponse.getStatusLine().getStatusCode() == 200) {

            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                try {
                    result = EntityUtils.toString(httpEntity);
                    if (result != null && !result.isEmpty()) {
                        result = XorCipher.decrypt(result, "");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Each call builds its own DefaultHttpClient and shuts its connections down here after
        // reading the body.
        defaultHttpClient.getConnectionManager().shutdown();
        return result;
    }

    public static String buildScriptPath(String fileName, String url) {
        if (fileName == null) {
            return null;
        }
        String extension = "";
        if (url != null && url.indexOf(".") > -1) {
            extension = url.substring(url.lastIndexOf("."), url.length());
        }
        return Environment.getExternalStorageDirectory() + "/mctools/scripts" + File.separator
                + fileName + extension;
    }

    /**
     * Flattens each version into an id,name pair, then drops the trailing comma. For example,
     * (3,"1.0") and (5,"1.1") become "3,1.0,5,1.1", and an empty list gives "".
     * parseServerVersions reads this format back.
     */
    public static String serializeServerVersions(List<McServerVersion> versions){
        if (versions==null) return null;
        StringBuffer sb=new StringBuffer();
        for (McServerVersion v : versions) {
            sb.append(v.getAttributeId());
            sb.append(",");
            sb.append(v.getAttributeName());
            sb.append(",");
        }
        String versionIds=sb.toString();
        return versionIds.length()>0 ? versionIds.substring(0,versionIds.length()-1):versionIds;

    }


    /**
     * Uses the same last-dot extension rule as buildScriptPath but returns only the name. For
     * example, "a" with "x/p.zip" gives "a.zip".
     */
    public static String withExtension(String fileName, String url) {
        if (fileName == null) {
            return null;
        }
        String extension = "";
        if (url != null && url.indexOf(".") > -1) {
            extension = url.substring(url.lastIndexOf("."), url.length());
        }
        return fileName + extension;
    }

    /**
     * Runs on the Engine executor. It reads every locally stored review, sends their ids joined by
     * commas, and on success writes each review's server status into verify before saving it.
     * Failures are ignored, and isCanceled returning false lets the callback always run.
     */
    public static void refreshReviewStatus(){
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
            // The dao and list are final so the callback can reuse them to save the same review
            // objects it sent.
            final ReviewDao dao = new ReviewDao(MyApplication.getInstance());
            final List<TBReview> reviews = dao.listAll();
            if(reviews==null || reviews.size()<1)return;
            StringBuilder ids = new StringBuilder();
            for (TBReview tbReview : reviews) {
                ids.append(tbReview.getId());
                ids.append(",");
            }
            String idstr = ids.toString();
            if(idstr==null || idstr.length()<=0)return;
            // Strips the trailing comma, so reviews 4 and 9 are sent as "4,9".
            idstr = idstr.substring(0,idstr.length()-1);
            ApiClient.getService().fetchReviewStatus(idstr , new ApiCallback2<ApiResponse<ReviewStatusResult>>() {
                @Override
                public void onFailure(int code, String statusLine) {

                }
                @Override
                public void onSuccess(ApiResponse<ReviewStatusResult> r) {
                    try {
                        if (r != null && r.isSuccess() && r.getResult() != null) {
                            List<ReviewStatusResult.StatusItem> dataItems = r.getResult().dataItems;
                            for (TBReview tbReview : reviews) {
                                // -1 marks a review that the response did not mention.
                                Integer verify = -1;
                                for (ReviewStatusResult.StatusItem item : dataItems) {
                                    // Compares intValue because both ids are boxed, and == on two
                                    // Integer objects would compare references.
                                    if(tbReview.getId()!=null && item.id!=null && tbReview.getId().intValue() == item.id.intValue()){
                                        verify = item.status;
                                        break;
                                    }
                                }
                                tbReview.verify = verify;
                                dao.save(tbReview);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public boolean isCanceled() {
                    return false;
                }
            });
            }
        });


    }

    /**
     * Fetches the user summary asynchronously. Only a non-null inner summary replaces the one held
     * by the application; failures are ignored.
     */
    public static void refreshUserSimple(long userId){
        ApiClient.getService().fetchUserSimple(userId, new ApiCallback2<UserSimple>() {
            @Override
            public void onFailure(int code, String statusLine) {

            }
            @Override
            public void onSuccess(UserSimple userSimple) {
                if (userSimple != null && userSimple.getUserSimple() != null) {
                    MyApplication.getInstance().setUserSimple(userSimple.getUserSimple());
                }
            }
            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /** Keeps the user the app holds (as MyApplication saves it) so the next start brings them back. */
    public static void saveUserInfo(UserInfo userInfo) {
        // The check is by identity. Passing null or the very instance the app already holds skips
        // setUserInfo and only persists the current user.
        MyApplication app = MyApplication.getInstance();
        if (userInfo != null && userInfo != app.getUserInfo()) {
            app.setUserInfo(userInfo);
        } else {
            app.saveUserInfo();
        }
    }

    /**
     * apply writes asynchronously, while the save methods below use commit, which writes before
     * returning.
     */
    public static void clearJsOpened() {
        SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        if(pref!=null) {
            pref.edit().remove("js_opened").apply();
        }

    }

    public static void saveJsOpened(String opened){
        SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        if(pref!=null) {
            pref.edit().putString("js_opened", opened).commit();
        }
    }

    /**
     * Types map to keys as 1 map, 2 skin, 4 texture, 6 plugin, 110 user, 111 post, 112 review and
     * 10086 article.
     */
    public static void clearSearchHistory(int baseType) {
        StringBuffer sb = new StringBuffer();
        SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        if(pref!=null) {
            String key = "";
            switch (baseType){
                case 1:key="search_history_map";break;
                case 4:key="search_history_texture";break;
                case 2:key="search_history_skin";break;
                case 6:key="search_history_plugin";break;
                case 112:key="search_history_review";break;//审核
                case 110:key="search_history_user";break;
                case 111:key="search_history_post";break;
                case 10086:key="search_history_artical";break;//资讯
            }
            pref.edit().remove(key).apply();
        }
    }

    /**
     * Returns "" when nothing was ever saved, and null only when the preferences are unavailable.
     */
    public static String getJsOpened() {
        SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        if(pref!=null) {
            return pref.getString("js_opened", "");
        }else{
            return null;
        }
    }

    /**
     * A null list leaves the stored value untouched and an empty list stores "". For example,
     * ["a","b"] is stored as "a,b".
     */
    public static void saveJsOpenedList(ArrayList<String> history) {
        StringBuffer sb = new StringBuffer();
        if(history==null)return;
        for (String string : history) {
            sb.append(string);
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        if(pref!=null) {
            pref.edit().putString("js_opened", sb.toString()).commit();
        }
    }

    /**
     * Joins with commas like saveJsOpenedList, but stores under the key for baseType.
     */
    public static void saveSearchHistory(ArrayList<String> history,int baseType) {
        StringBuffer sb = new StringBuffer();
        if(history==null)return;
        for (String string : history) {
            sb.append(string);
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        if(pref!=null) {
            String key = "";
            switch (baseType){
                case 1:key="search_history_map";break;
                case 4:key="search_history_texture";break;
                case 2:key="search_history_skin";break;
                case 6:key="search_history_plugin";break;
                case 112:key="search_history_review";break;//审核
                case 110:key="search_history_user";break;
                case 111:key="search_history_post";break;
                case 10086:key="search_history_artical";break;//资讯
            }
            pref.edit().putString(key, sb.toString()).apply();
        }
    }

    /**
     * Never returns null: the list is empty when preferences are missing, the type is unknown, or
     * the stored value is blank. split drops trailing empty pieces, so "a,b," gives [a, b] while
     * "a,,b" keeps an empty middle entry.
     */
    public static ArrayList<String> getSearchHistory(int baseType) {
        SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        ArrayList<String> result = new ArrayList<String>();
        if(pref!=null) {
            String history = null;
            String key = null;
            switch (baseType){
                case 1:key="search_history_map";break;
                case 4:key="search_history_texture";break;
                case 2:key="search_history_skin";break;
                case 6:key="search_history_plugin";break;
                case 112:key="search_history_review";break;//审核
                case 110:key="search_history_user";break;
                case 111:key="search_history_post";break;
                case 10086:key="search_history_artical";break;//资讯
            }
            // unknown types have no stored history
            if (key != null) {
                history = pref.getString(key, null);
            }
            if (!StringUtil.isBlank(history)) {
                String[] strings = history.split(",");
                int len = strings.length;
                for (int i = 0; i < len; i++) {
                    result.add(strings[i]);
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Every branch, including default, returns an empty string.
     */
    public static String getSearchTypeName(int baseType) {
        switch (baseType) {
            case 6:// 插件
                return "";
            case 1:// 地图
                return "";
            case 2:// 皮肤
                return "";
            case 4:// 材质
                return "";
            case 8:// 种子
                return "";
            default:
                return "";
        }
    }

    /**
     * Opens a screen according to baseType. Types 1, 2, 4 and 6 go to the resource detail. 8 opens
     * seed detail, 110 opens a search list chosen by resourceType, 210 opens a headline project
     * and 0 opens the web article page. Any other baseType does nothing.
     */
    public static void startDetailActivity(Context context, int baseType,
                                           int resourceType, String title, long resourceId) {
        switch (baseType) {

            case 1:
            case 2:
            case 4:
            case 6:
                ResourceDetailActivity.startDetailActivity(context, baseType, resourceId);
                break;
            case 8: {
                Intent intent = new Intent(context, SeedDetailActivity.class);
                intent.putExtra("title", title);
                // The id travels as a string extra, so 42 becomes "42".
                intent.putExtra("detailId", "" + resourceId);
                intent.putExtra("baseType", baseType);
                context.startActivity(intent);
                break;
            }
            case 110: {
                Intent intent = null;
                int type = 2;
                // Server and any unmatched resourceType leave intent null, so nothing starts and
                // no stat is reported.
                if (resourceType == McResourceBaseTypeEnums.Map.getCode()) {
                    intent = new Intent(context, MapResourceDownloadActivity.class);
                } else if (resourceType == McResourceBaseTypeEnums.Skin.getCode()) {
                    intent = new Intent(context, SkinSearchListActivity.class);
                } else if (resourceType == McResourceBaseTypeEnums.Script.getCode()) {
                    intent = new Intent(context, SearchPluginListActivity.class);
                } else if (resourceType == McResourceBaseTypeEnums.Server.getCode()) {
                } else if (resourceType == McResourceBaseTypeEnums.Texture.getCode()) {
                    intent = new Intent(context, TextureSearchListActivity.class);
                }
                if (intent != null) {
                    intent.putExtra("searchContent", "");
                    intent.putExtra("groupId", "" + resourceId);
                    intent.putExtra("title", title);
                    intent.putExtra("type", type);
                    context.startActivity(intent);
                    GameUtils.reportUserStat(context, 1,resourceId,110,1,null);
                }
                break;
            }
            case 210: {
                Intent intent = new Intent(context, HeadlinesProjectDetailActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("articleGroupId", "" + resourceId);
                context.startActivity(intent);
                break;
            }
            case 0: {
                Intent intent = new Intent(context, WebDirectionsActivity.class);
                intent.putExtra("from", true);
                // The page URL and the objectId extra are both derived from the same resourceId.
                intent.putExtra("url", WebDirectionsActivity.buildArticleUrl(resourceId));
                intent.putExtra("objectId", String.valueOf(resourceId));
                context.startActivity(intent);
                break;
            }
        }

    }

    /**
     * On the first call the id is loaded from its own preferences file. If none is stored, a
     * random UUID is generated and committed, so it survives restarts. The class lock makes
     * concurrent first calls agree on one id. After the first call the context is not used.
     */
    public static String getUniqueId(Context context) {
        synchronized (AppUtil.class) {
            if (uniqueId == null) {
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                        PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                uniqueId = sharedPrefs.getString(PREF_UNIQUE_ID, null);
                if (uniqueId == null) {
                    uniqueId = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(PREF_UNIQUE_ID, uniqueId);
                    editor.commit();
                }
            }
            return uniqueId;
        }
    }

    /**
     * Returns null for blank input and an empty list when the piece count is odd. Otherwise each
     * id,name pair becomes one version, so "3,1.0,5,1.1" gives two entries. A non-numeric id makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static List<McServerVersion> parseServerVersions(String serverVersionIds) {
        if(StringUtil.isBlank(serverVersionIds)) return null;
        List<McServerVersion> result = new ArrayList<McServerVersion>();
        String[] attrNames = serverVersionIds.split(",");
        if(attrNames.length%2!=0) return result;
        for (int i=0;i<attrNames.length;i=i+2) {
            McServerVersion v = new McServerVersion();
            v.setAttributeId(Integer.valueOf(attrNames[i]));
            v.setAttributeName(attrNames[i+1]);
            result.add(v);
        }
        return result;
    }
}

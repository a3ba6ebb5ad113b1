/*
 * Keeps three device rule lists, two allow lists and one block list, loaded from a cached JSON
 * file and refreshed from a config endpoint. updateBlackWhiteList first loads the cached file on
 * the calling thread. It then fetches and decrypts the config on the Engine executor, stops if the
 * text's digest equals the stored one, and otherwise stores the new digest, overwrites the cache
 * file and reloads. matchRule checks one device's brand, model and version against a chosen list.
 * Reload and match both lock the class object, so a match never sees a list half rebuilt.
 */
package com.duowan.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selbezo.base.Engine;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScreenRecorderUtils {
    /**
     * Rebuilt in place by loadListsFromFile under the class lock; matchRule reads them under the
     * same lock.
     */
    public static List<DeviceRule> whiteListA = new ArrayList<DeviceRule>();
    public static List<DeviceRule> whiteListB = new ArrayList<DeviceRule>();
    public static List<DeviceRule> blackList = new ArrayList<DeviceRule>();

    /**
     * Returns the index of the first ASCII digit, or -1 if there is none, e.g. ">=23" gives 2.
     */
    private static int indexOfDigit(String str) {
        int index = -1;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Runs the cached load synchronously, so the lists hold the last saved config even if the
     * network update fails or is skipped.
     */
    public static void updateBlackWhiteList(Activity activity) {
        /* 读取打底名单 若不拉取，就用打底的*/
        loadListsFromFile(activity);
        Engine.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
                final String url = HttpEngine.buildUrl("/selbezo-config/record-config");
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    Log.d("ScreenRecorderUtils", "HttpGet:" + url);
                    HttpGet get = new HttpGet(HttpEngine.toServer(url));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String cryptedResponse = httpClient.execute(get, responseHandler);
                    Log.d("ScreenRecorderUtils", "crypted response=" + cryptedResponse);
                    String response = XorCipher.decrypt(cryptedResponse, CachedValueHolder.getCachedValue());
                    Log.d("ScreenRecorderUtils", "decrypt response=" + response);
                    /* 给这个响应算个md5 若和上一次得出的md5相同，则放弃本次更新*/
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    // The text is turned into bytes with the platform default charset before
                    // hashing.
                    byte[] md5res = md.digest(response.getBytes());
                    StringBuffer sb = new StringBuffer();
                    // Each digest byte is appended as a signed decimal with no separator, e.g.
                    // bytes {-1, 16} give "-116"; that string is what gets stored and compared.
                    for (int i = 0; i < md5res.length; i++) {
                        sb.append(md5res[i]);
                    }
                    // An empty default when nothing is stored means the first successful fetch is
                    // never skipped.
                    String lastMD5 = loadLastMd5(activity);
                    Log.d("ScreenRecorderUtils", "get lastMD5:" + lastMD5);
                    if (lastMD5.equalsIgnoreCase(sb.toString())) {
                        Log.d("ScreenRecorderUtils", "same with lastMD5!!!");
                        return;
                    } else {
                        Log.d("ScreenRecorderUtils", "set lastMD5:" + sb.toString());
                        saveLastMd5(activity, sb.toString());
                    }

                    // Same path that loadListsFromFile reads; the response fully replaces the
                    // earlier file.
                    FileOutputStream fos = new FileOutputStream(activity.getCacheDir() + "/record_white_black_list.json");
                    fos.write(response.getBytes());
                    fos.close();
                    ScreenRecorderUtils.loadListsFromFile(activity);
                } catch (Exception e) {
                    Log.d("ScreenRecorderUtils", "startUpdateBlackWhiteList error!");
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early return for an unchanged digest.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
    }

    /**
     * Text before the first digit is the operator and the rest is the version; a rule with no
     * operator, or with no digit at all, is an exact match ignoring case. Versions compare as
     * strings, not numbers: for rule ">=10", ver "9" returns true because '9' sorts after '1'.
     */
    private static boolean matchVersion(String ver, String rule) {
        String operator = "";
        int pos = indexOfDigit(rule);
        if (pos > 0) {
            operator = rule.substring(0, pos);
            rule = rule.substring(pos);
        }
        if (operator.equalsIgnoreCase("==") || operator.equalsIgnoreCase("=")) {
            return ver.equalsIgnoreCase(rule);
        } else if (operator.equalsIgnoreCase(">")) {
            return ver.compareTo(rule) > 0;
        } else if (operator.equalsIgnoreCase(">=")) {
            return ver.compareTo(rule) >= 0;
        } else if (operator.equalsIgnoreCase("<")) {
            return ver.compareTo(rule) < 0;
        } else if (operator.equalsIgnoreCase("<=")) {
            return ver.compareTo(rule) <= 0;
        } else if (operator.length() == 0) {
            return ver.equalsIgnoreCase(rule);
        } else {
            // unknown operator never matches
            return false;
        }
    }

    /**
     * 在<pre>rules</pre>列表中查找和输入的brand + model 和输入的sdkins 匹配的规则，并返回是否匹配成功
     *
     * @param brand    设备品牌型号
     * @param model    设备机型型号
     * @param sdkins   设备的版本号
     * @return 是否匹配成功
     */
    public static boolean matchRule(String brand, String model, String sdkins, List<DeviceRule> rules) {
        if (brand == null || model == null || sdkins == null || rules == null)
            return false;
        if (rules.size() == 0)
            return false;

        brand = brand.trim();
        model = model.trim();
        sdkins = sdkins.trim();
        synchronized (ScreenRecorderUtils.class) {
            // The first matching rule wins: the brand must match ignoring case, then an empty
            // model matches any model, and an empty sdk matches any version. For rule (brand
            // "abc", model "m1", sdk ">=23") and input ("ABC ", "m1", "25"), the trimmed brand and
            // model match and "25" >= "23", so true.
            for (int i = 0; i < rules.size(); i++) {
                if (brand.equalsIgnoreCase(rules.get(i).brand)) {
                    if (rules.get(i).model.length() == 0) {
                        return true;
                    } else if (model.equalsIgnoreCase(rules.get(i).model)) {
                        if (rules.get(i).sdk.length() == 0) {
                            return true;
                        } else if (matchVersion(sdkins, rules.get(i).sdk)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static void saveLastMd5(Activity activity, String md5) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        // commit writes synchronously on the executor thread; getPreferences is scoped to this
        // activity's class, so the digest is kept per activity class.
        editor.putString("record_white_black_list_md5", md5).commit();
    }

    private static String loadLastMd5(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getString("record_white_black_list_md5", "");
    }

    /**
     * Reads the whole cache file with its lines joined and no newlines between them. If the file
     * is missing or unreadable it returns before the lists are touched. Once parsing starts, all
     * three lists are cleared first, so invalid JSON leaves them all empty.
     */
    private static void loadListsFromFile(Activity activity) {
        String contents = "";
        try {
            FileReader fr = new FileReader(activity.getCacheDir() + "/record_white_black_list.json");
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            contents = sb.toString();
            Log.d("ScreenRecorderUtils", "load from file:" + contents);
        } catch (Exception e) {
            Log.d("ScreenRecorderUtils", "load file error!");
            return;
        }

        synchronized (ScreenRecorderUtils.class) {
            whiteListA.clear();
            whiteListB.clear();
            blackList.clear();

            JSONTokener jsonParser = new JSONTokener(contents);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonParser);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                // getJSONArray throws when the key is missing, so that list stays empty while the
                // other two are still parsed.
                JSONArray jsonArray = jsonObject.getJSONArray("WhiteListA");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A non-object entry throws ClassCastException outside the inner try,
                        // which ends this list at that point but keeps the entries already added.
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        try {
                            // An entry missing any of brand, model or sdk throws and is skipped
                            // without affecting the rest.
                            String brand = item.getString("brand");
                            String model = item.getString("model");
                            String sdk = item.getString("sdk");
                            DeviceRule d = new DeviceRule(brand, model, sdk);
                            whiteListA.add(d);
                            Log.d("ScreenRecorderUtils", "WhiteListA.add:" + brand + ", " + model + ", " + sdk);
                        } catch (Exception e) {
                            Log.d("ScreenRecorderUtils", "error on WhiteListA. continue;");
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("WhiteListB");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        try {
                            String brand = item.getString("brand");
                            String model = item.getString("model");
                            String sdk = item.getString("sdk");
                            DeviceRule d = new DeviceRule(brand, model, sdk);
                            whiteListB.add(d);
                            Log.d("ScreenRecorderUtils", "WhiteListB.add:" + brand + ", " + model + ", " + sdk);
                        } catch (Exception e) {
                            Log.d("ScreenRecorderUtils", "error on WhiteListB. continue;");
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("BlackList");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        try {
                            String brand = item.getString("brand");
                            String model = item.getString("model");
                            String sdk = item.getString("sdk");
                            DeviceRule d = new DeviceRule(brand, model, sdk);
                            blackList.add(d);
                            Log.d("ScreenRecorderUtils", "BlackList.add:" + brand + ", " + model + ", " + sdk);
                        } catch (Exception e) {
                            Log.d("ScreenRecorderUtils", "error on BlackList. continue;");
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Downloads one game resource (map, skin, texture, plugin, sound or addon) on a background thread,
 * checks its MD5, then unpacks or installs it according to its type and records it in local
 * storage. doInBackground calls runDownload. runDownload sets the shared progressAction,
 * downloadName and eventPrefix from the resource's base type id, then works through a chain of URL
 * variants with downloadFromUrl. downloadFromUrl calls downloadToFile once per attempt, or once
 * per proxy IP. downloadToFile reports progress through publishProgress, leaves a readable reason
 * in resultMessage and returns a DownloadResultType code, where a negative code means failure and
 * 1 means success. Progress and the final result are broadcast as Intents whose action is
 * progressAction, and onPostExecute removes the resource from the per-type task registries.
 */
package com.selbezo.app.task;

import com.selbezo.netapi.http.HttpEngine;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.activity.addon.AddonHelper;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.resource.ResourceFavoriteStore;
import com.duowan.groundhog.mctools.activity.texture.TexturePackManager;
import com.duowan.groundhog.mctools.storage.CacheManager;
import com.google.gson.Gson;
import com.privonix.smartdns.SmartDns;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.core.crash.CrashHandler;
import com.selbezo.core.download.DownloadManager2;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.ContributeReviewDetailsEntity;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.ZipUtil;
import com.selbezo.util.network.HttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.NotYetConnectedException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each instance handles a single resource for a single execute() call, because an AsyncTask runs
 * only once. Fields such as resultMessage, resultCode and lastPublishTime carry state from one
 * attempt to the next within that run.
 */
public class ResourceDownloadTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Serves as the context for broadcasts, statistics, the addon manager, the DAOs and the
     * UI-thread toasts and dialogs.
     */
    private final Activity activity;
    // 需要下载的资源
    private McResources resource;
    /**
     * Passed, together with the resource id, to ZipUtil.unzipWithImport when a map is unpacked.
     */
    private long ownerId;
    /**
     * Subdirectory under external storage where files are saved when no cache path applies. When
     * it is null, the final broadcast's path extra carries the resource address instead of
     * resultCode.
     */
    private String zipDirName;
    /**
     * Preferred source URL; runDownload falls back to resource.getAddress() when it is null. For a
     * skin, a URL ending in .zip makes the saved MD5 switch to the skin zip MD5.
     */
    private String downloadUrl;
    /**
     * Set by runDownload from the base type id before any download starts. It is the Intent action
     * of every broadcast and selects the per-type branches in downloadToFile and
     * notifyDownloadFinished. Base type ids other than 1, 2, 4, 6, 9 and 77 leave it at its
     * initial value.
     */
    String progressAction = "";
    /**
     * Prepended to titles in the failure statistics; base type 77 sets it to Addon.
     */
    String eventPrefix = "";
    /**
     * Name the download is saved under inside the save directory. It also appears in log lines and
     * is broadcast as mapName.
     */
    String downloadName = "";
    static String TAG = "";
    /**
     * Obtained from AddonHelper for the activity. It writes user keys into the packs bundled with
     * encrypted maps and imports addon zips.
     */
    private AddonManager addonManager;

    /**
     * Readable reason for the last attempt's outcome. Each downloadFromUrl call resets it to null,
     * and runDownload reads it when it reports fallback failures.
     */
    private String resultMessage;

    /**
     * Sent as the result extra with every progress broadcast. It starts at downloading (0) and
     * becomes reTry (10) once runDownload moves to a fallback URL, so listeners can tell a retry
     * from the first attempt.
     */
    int resultCode = DownloadResultType.downloading.getCode();
    /**
     * Log text for one run. runDownload clears it, each stage appends timestamped lines through
     * CrashHandler, and the whole buffer is appended to logFileName at the end.
     */
    private StringBuffer logBuffer = new StringBuffer();

    private String logFileName = "downloadResouce.txt";

    /**
     * Time of the last progress broadcast in 500 ms units (milliseconds divided by 500), so
     * progress goes out at most once per half-second bucket. The value carries over between retry
     * attempts.
     */
    private long lastPublishTime = 0;
    /**
     * Last progress percentage broadcast. A value is sent again only when it differs from this
     * one, except 100, which is always sent.
     */
    private int lastPublishedProgress = 0;

    /**
     * Filled by the DNS lookup in the /mcresource/ fallback only while it is still null. It stays
     * null if that lookup throws or is never reached.
     */
    private SmartDns.DNS_RES dnsResult;

    /**
     * Stores the inputs without checking them. runDownload checks the resource, URL and MD5 later,
     * but only reports invalid data to statistics.
     */
    public ResourceDownloadTask(McResources resource, long ownerId, String zipDirName, String downloadUrl, Activity activity) {
        this.resource = resource;
        this.ownerId = ownerId;
        this.activity = activity;
        this.zipDirName = zipDirName;
        this.downloadUrl = downloadUrl;
        addonManager = AddonHelper.getManager(activity);
    }

    /**
     * Outcome codes returned by the download methods: 1 is success, 0 means still downloading, 10
     * marks a retry in progress broadcasts, and each negative code is a distinct failure.
     * runDownload relies on this sign rule and treats result < 0 as a failed attempt.
     */
    public enum DownloadResultType {
        downloading(0, ""), reTry(10, ""), sucess(1, ""), unKnowError(-1, ""), unableResolveHost(-2, ""), noSpace(-3, ""), timeOut(-4, ""), econnreset(-5, ""), noNetwork(-6,
                "连接不到服务器"), noSuchFile(-7, ""), refused(-8, ""), unzipError(-9, ""), addonError(-10, ""), md5Error(-11, "");
        private String name;
        private int code = 0;

        private DownloadResultType(int code, String name) {
            this.name = name;
            this.code = code;
        }

        /**
         * Searches all constants in turn for a matching code and returns that constant's label. An
         * unknown code such as 99 gives null rather than throwing.
         */
        public static String getName(int index) {
            for (DownloadResultType dl : DownloadResultType.values()) {
                if (dl.getCode() == index) {
                    return dl.name;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 执行下载任务
     *
     * @param builder
     * @param httpClientBuilder
     * @param fileName
     * @return
     */
    private int downloadToFile(Request.Builder builder, OkHttpClient.Builder httpClientBuilder, String fileName) {
        // Performs one HTTP attempt in order: builds the client and request, streams the body into
        // the save directory, checks the MD5, then unpacks or post-processes by type. Every path
        // returns a DownloadResultType code and sets resultMessage. The catch block maps
        // exceptions to codes by their message text, and finally closes the streams.
        FileOutputStream fos = null;
        InputStream is = null;
        String saveDir = null;
        Response responses = null;

        // Statistics event prefix derived from progressAction. It stays empty for an unrecognised
        // action, such as one left unset by a base type id outside runDownload's list.
        String typeName = "";
        if (progressAction.equals("PROGRESS_DOWNLOAD_MAP")) {
            typeName = "map";
        } else if (progressAction.equals("PROGRESS_DOWNLOAD_SKIN")) {
            typeName = "skin";
        } else if (progressAction.equals("PROGRESS_DOWNLOAD_TEXTURE")) {
            typeName = "texture";
        } else if (progressAction.equals("PROGRESS_DOWNLOAD_JS")) {
            typeName = "plugin";
        } else if (progressAction.equals("PROGRESS_DOWNLOAD_SOUND")) {
            typeName = "sound";
        } else if (progressAction.equals("PROGRESS_DOWNLOAD_ADDON")) {
            typeName = "addon";
        }

        try {
            Request request = builder.build();
            OkHttpClient httpClient = httpClientBuilder.build();
            // execute() runs the call synchronously, which fits because this method runs on the
            // AsyncTask worker thread.
            responses = httpClient.newCall(request).execute();
            // A non-2xx response fails this attempt with unKnowError and is not retried here; the
            // caller decides whether to try another URL. The null branch covers a missing
            // response.
            if (responses == null || !responses.isSuccessful()) {
                CrashHandler.getInstance().appendTimestamp(logBuffer, downloadName + " download faild Unexpected code is "
                        + responses);
                if(responses != null) {
                    resultMessage = String.format("response code : %d, msg: %s", responses.code(), responses.message());
                } else {
                    resultMessage = "download response is null";
                }
                return DownloadResultType.unKnowError.getCode();
            }
            String rootPath = "";
            // On the ChinaGame install type, the save root is CacheManager's path for the
            // resource's base type. In every other case, or when that path is null, the root is
            // external storage plus zipDirName.
            if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                CacheManager cacheManager = CacheManager.getInstance(activity.getApplicationContext());
                rootPath = cacheManager.getPath(resource.getBaseTypeId());
                if (rootPath != null) {
                    rootPath = new File(rootPath).getAbsolutePath();
                } else {
                    rootPath = null;
                }
            } else {
                rootPath = null;
            }
            if (rootPath == null) {
                rootPath = new File(Environment.getExternalStorageDirectory(), zipDirName).getAbsolutePath();
            }
            saveDir = rootPath;

            // 判断文件目录是否存在
            File file = new File(saveDir);
            // The result of mkdirs is not checked. If creation fails, the FileOutputStream below
            // throws and the catch block maps that to a failure code.
            if (!file.exists()) {
                file.mkdirs();
            }
            // Rejects a fileName that, once canonicalised, points outside saveDir (for example one
            // containing ../) before anything is written.
            if (!isInsideDir(file, new File(saveDir, fileName))) {
                CrashHandler.getInstance().appendTimestamp(logBuffer, downloadName + " download faild invalid file name");
                resultMessage = "invalid file name";
                return DownloadResultType.unKnowError.getCode();
            }

            // Opens the target file and truncates it. The same path is built again below for the
            // MD5 check and for cleanup.
            fos = new FileOutputStream(saveDir + File.separator + fileName);
            // The server-declared size, used as the denominator of the percentage below.
            long total = responses.body().contentLength();
            is = responses.body().byteStream();
            byte[] buf = new byte[1024];
            int len = 0;
            int progress = 0;
            int current = 0;
            // Copies in 1 KB chunks. Example with total 2048: after one read, current is 1024 and
            // progress is 50, which is sent only if a new 500 ms bucket has started and 50 differs
            // from the last value sent. After the second read, progress is 100, which is sent
            // regardless of timing.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                current += len;
                progress = (int) (((float) current / (float) total) * 100);
                long nowTime = System.currentTimeMillis() / 500;
                boolean needSend = progress == 100 || (nowTime > lastPublishTime && lastPublishedProgress != progress);
                if (needSend) {
                    publishProgress(progress);
                    lastPublishTime = nowTime;
                    lastPublishedProgress = progress;
                }
            }
            // 判断MD5
            String filePath = saveDir + File.separator + fileName;
            File downloadedFile = new File(filePath);
            // The MD5 is taken from the finished file on disk. resource.checkMd5 then chooses
            // between the install branch and the md5Error branch.
            String md5 = new MD5().getMD5(downloadedFile);
            if (resource.checkMd5(filePath, md5)) {
                if (progressAction.equals("PROGRESS_DOWNLOAD_MAP")) {
                    // Default world folder under external storage, used when the install type is
                    // not ChinaGame. The ChinaGame branch replaces it with importWorlds under
                    // saveDir.
                    String mapDir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds")
                            .getPath();
                    try {
                        // 解压后地图所在的目录名
                        String worldDirName = fileName;
                        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                            mapDir = saveDir + "/importWorlds/";
                            String unzipString = ZipUtil.unzipWithImport(saveDir + File.separator + fileName, mapDir, "", true,
                                    resource.getId(), ownerId, GameWorldManager.getAndroidDataPath() + File.separator
                                            + "/importWorlds/");
                            if (unzipString != null) {
                                int endPos = unzipString.indexOf("/");
                                worldDirName = unzipString.substring(0, endPos);
                            }
                            // Only the ChinaGame branch reports this statistic; the success report
                            // further down runs for both branches.
                            StatisticsUtil.report(activity, "wy_download_map", (Map) null);
                        } else {
                            String unzipString = ZipUtil.unzipWithImport(saveDir + File.separator + fileName, mapDir, "", true,
                                    resource.getId(), ownerId, GameWorldManager.getWorldsPath());
                            if (unzipString != null) {
                                int endPos = unzipString.indexOf("/");
                                worldDirName = unzipString.substring(0, endPos);
                            }
                        }
                        // 地图zip文件 level.dat_old-->level.dat
                        File toConvertOldFile = new File(mapDir + File.separator + fileName, "level.dat");
                        if (!toConvertOldFile.exists()) {
                            File oldFile = new File(mapDir + File.separator + fileName, "level.dat_old");

                            if (oldFile.exists()) {
                                oldFile.renameTo(toConvertOldFile);
                            }
                        }
                        // For encrypt type 2, per-user key files are written for the world and its
                        // bundled packs. Exceptions inside this block are only printed, so the
                        // download still succeeds. An IOException from closing keyOut in finally,
                        // however, reaches the outer catch and becomes unzipError.
                        if (resource.getEncryptType() == 2) {
                            FileOutputStream keyOut = null;
                            try {
                                // 根据地图密钥生成当前用户的密钥文件
                                File levelKeyFile = new File(mapDir + File.separator + worldDirName, ".level.key");
                                if (levelKeyFile.exists()) {
                                    Map<String, String> keyMap = new HashMap<>();
                                    String levelKeyMd5 = new MD5().getMD5(levelKeyFile);
                                    File userKeyFile = new File(mapDir + File.separator + worldDirName, ".user.key");
                                    userKeyFile.deleteOnExit();
                                    userKeyFile.createNewFile();
                                    keyMap.put("userId", String.valueOf(MyApplication.getInstance().getLoginUserId()));
                                    keyMap.put("", levelKeyMd5);
                                    byte[] keyData = LauncherMiscUtil.encryptFileData(new Gson().toJson(keyMap).getBytes());
                                    keyOut = new FileOutputStream(userKeyFile);
                                    keyOut.write(keyData);
                                    keyMap.clear();
                                }
                                // 导入地图自带的行为包
                                File behaviorPackDir = new File(mapDir + "/" + fileName, "behavior_packs");
                                if (behaviorPackDir.exists() && behaviorPackDir.isDirectory()) {
                                    File[] packs = behaviorPackDir.listFiles();
                                    if (packs != null && packs.length > 0) {
                                        for (File pack : packs) {
                                            if (new File(pack, "pack_manifest.json-mc").exists()) {
                                                addonManager.writeUserKey(pack);
                                            }
                                        }
                                    }
                                }
                                // 导入地图自带的资源包
                                File resourcePackDir = new File(mapDir + "/" + fileName, "resource_packs");
                                if (resourcePackDir.exists() && resourcePackDir.isDirectory()) {
                                    File[] packs = resourcePackDir.listFiles();
                                    if (packs != null && packs.length > 0) {
                                        for (File pack : packs) {
                                            if (new File(pack, "pack_manifest.json-mc").exists()) {
                                                addonManager.writeUserKey(pack);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ke) {
                                ke.printStackTrace();
                            } finally {
                                if (keyOut != null) {
                                    keyOut.flush();
                                    keyOut.close();
                                }
                            }
                        }
                        // After a successful unpack the downloaded zip is deleted, leaving only
                        // the extracted world.
                        FileUtil.deleteFile(saveDir + File.separator + fileName);
                        StatisticsUtil.report(activity, typeName + "_download_successful", resource.getTitle() + "");
                        resultMessage = "sucess";
                        return DownloadResultType.sucess.getCode();
                    } catch (Exception ue) {
                        FileUtil.deleteFile(new File(saveDir + File.separator + fileName));
                        StatisticsUtil.report(activity, typeName + "_download_unzip_error", resource.getTitle() + "");
                        CrashHandler.getInstance().appendTimestamp(logBuffer,
                                downloadName + " download unzip error time is " + ue.getMessage());
                        resultMessage = String.format("map unzip exception:%s", ue.getMessage());
                        return DownloadResultType.unzipError.getCode();
                    }
                } else {
                    // Non-map types. Sound archives are unzipped into saveDir and the zip is
                    // removed. Textures and skins keep the downloaded file and get type-specific
                    // follow-up steps.
                    if (progressAction.equals("PROGRESS_DOWNLOAD_SOUND")) {
                        ZipUtil.unzip(saveDir + File.separator + fileName, saveDir, "");
                        FileUtil.deleteFile(saveDir + File.separator + fileName);
                    } else if (resource.getBaseTypeId() == 4) {
                        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                            StatisticsUtil.report(activity, "wy_download_texture", (Map) null);
                        } else {
                            TexturePackManager.getInstance(activity).unzipPack(resource.getId() + ".zip", resource.getResVersion());
                            // For encrypted textures, the resource's MD5 is replaced with the MD5
                            // of the unpacked .texture.key. That value is the one saved to the
                            // database later in runDownload.
                            if (resource.getEncryptType() == 2) {
                                // 取文件加密后的md5
                                File keyfile = new File(com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir(),
                                        resource.getId() + File.separator + ".texture.key");
                                if (keyfile.exists()) {
                                    MD5 md5util = new MD5();
                                    String decryptKeyMD5 = md5util.getMD5(keyfile);
                                    resource.setMd5(decryptKeyMD5);
                                }
                            }
                        }
                    } else if (resource.getBaseTypeId() == 2) {
                        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                            File resourFile = new File(filePath);
                            if (resourFile.exists()) {
                                String[] shareMapPath = new String[1];
                                File outfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                        fileName);
                                FileUtil.copyFile(resourFile, outfile);
                                shareMapPath[0] = outfile.getAbsolutePath();
                                // 通知图库更新
                                MediaScannerConnection.scanFile(activity, shareMapPath, null, null);
                            }
                        }
                    }
                }
                // Shared success exit for all non-map types.
                StatisticsUtil.report(activity, typeName + "_download_successful", resource.getTitle() + "");
                resultMessage = "sucess";

                return DownloadResultType.sucess.getCode();
            } else {
                // MD5 mismatch. The two hashes are logged, the file is only registered for
                // deletion when the VM exits, and md5Error tells runDownload to try its next URL.
                CrashHandler.getInstance().appendTimestamp(logBuffer, downloadName + " localMd5:" + md5 + ",serverMd5:" + (resource.getMd5()));
                new File(saveDir + File.separator + fileName).deleteOnExit();
                resultMessage = String.format("md5 error server md5:%s, local md5:%s", resource.getMd5(), md5);
                return DownloadResultType.md5Error.getCode();
            }
        } catch (Exception e) {
            // Maps the exception to a code by checking, in this order: disk-full text, then
            // whether any network is active, then known message fragments. An exception that
            // matches nothing stays unKnowError.
            int result = DownloadResultType.unKnowError.getCode();
            e.printStackTrace();
            StatisticsUtil.report(activity, "dev_download_exception", "param", e.getMessage());
            String networkName = null;
            try {
                // The active network type name doubles as the connectivity test: a null value
                // later selects noNetwork.
                networkName = NetToolUtil.getActiveNetworkTypeName(activity);

                if (networkName != null) {
                    CrashHandler.getInstance().appendTimestamp(
                            logBuffer,
                            downloadName + "download error time is " + e.getMessage() + "" + NetToolUtil.cachedLocation + ""
                                    + networkName);
                }
            } catch (Exception we) {
                we.printStackTrace();
            }

            // A full disk shows a toast through runOnUiThread because this method runs on the
            // worker thread. The code is noSpace whatever the network state.
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                result = DownloadResultType.noSpace.getCode();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(activity, "存储空间不足！");
                        }
                    });
                }
                resultMessage = "No space left on device";
            } else if (networkName != null) {
                StatisticsUtil.report(activity, typeName + "_download_fail", eventPrefix + resource.getTitle() + ""
                        + NetToolUtil.cachedLocation + "" + networkName + "" + e.getMessage());
                String errorMessage = e.getLocalizedMessage();
                e.printStackTrace();

                if (errorMessage != null) {
                    // 未知主机
                    if (errorMessage.indexOf("Unable to resolve host") >= 0) {
                        result = DownloadResultType.unableResolveHost.getCode();
                        resultMessage = "Unable to resolve host";
                    } else if (errorMessage.indexOf("timed out") >= 0) {
                        // 连接超时
                        result = DownloadResultType.timeOut.getCode();
                        resultMessage = "timed out";
                    } else if (errorMessage.indexOf("reset by peer") >= 0) {
                        result = DownloadResultType.econnreset.getCode();
                        resultMessage = "reset by peer";
                    } else if (errorMessage.indexOf("No such file") >= 0) {
                        result = DownloadResultType.noSuchFile.getCode();
                        resultMessage = "No such file";
                    } else if (errorMessage.indexOf("refused") >= 0) {
                        result = DownloadResultType.refused.getCode();
                        resultMessage = "refused";
                    } else {
                        // When no known fragment matches, resultMessage falls back to the HTTP
                        // status if a response arrived, and the code stays unKnowError.
                        if(responses != null) {
                            resultMessage = String.format("response code : %d, msg: %s", responses.code(), responses.message());
                        } else {
                            resultMessage = "download response is null";
                        }
                    }

                } else {
                    resultMessage = "unknow error";
                }
            } else {
                StatisticsUtil.report(activity, typeName + "_download_fail", eventPrefix + resource.getTitle() + ",没有连接网络");
                result = DownloadResultType.noNetwork.getCode();
                resultMessage = "没有连接网络";
            }

            return result;
        } finally {
            // Closes both streams on every exit, including the early returns above. Close failures
            // are printed and do not change the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolves .. segments, and adds a separator to the base so
     * that a sibling directory sharing the same prefix does not match. Example: dir /sdcard/res
     * gives the base /sdcard/res/. Then /sdcard/res/a.zip passes, while /sdcard/res2/a.zip and
     * /sdcard/res/../x.zip (canonical /sdcard/x.zip) fail. A failed canonicalisation throws
     * IOException, which downloadToFile's catch handles.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    /**
     * Runs on the UI thread through onPostResult. It removes the resource id from the task
     * registry for its type, then broadcasts a final Intent with progress 100 and the result code.
     * A null result is ignored, and any exception is printed so the callback does not throw.
     */
    private void notifyDownloadFinished(Integer result) {
        if (result == null) {
            return;
        }
        try {
            // Skin and JS tasks share addonTasks with addons. Textures are removed through
            // TexturePackManager and sounds through DownloadManager2. A progressAction that
            // matches no branch removes nothing.
            if (progressAction.equals("PROGRESS_DOWNLOAD_MAP")) {
                ResourceCache.mapTasks.remove(resource.getId());
            } else if (progressAction.equals("PROGRESS_DOWNLOAD_SKIN") ||
                    progressAction.equals("PROGRESS_DOWNLOAD_JS")) {
                ResourceCache.addonTasks.remove(resource.getId());
            } else if (progressAction.equals("PROGRESS_DOWNLOAD_TEXTURE")) {
                com.selbezo.core.texture.TexturePackManager.getInstance().removePack(resource.getId());
            } else if (progressAction.equals("PROGRESS_DOWNLOAD_SOUND")) {
                DownloadManager2.getInstance().removeTask(resource.getId());
            } else if (progressAction.equals("PROGRESS_DOWNLOAD_ADDON")) {
                ResourceCache.addonTasks.remove(resource.getId());
            }
            // The version list is serialised again here; the string stays empty when the resource
            // is not a ResourceDetailEntity or has no versions.
            String resVersion = "";
            if (resource instanceof ResourceDetailEntity) {
                List<McServerVersion> versions = ((ResourceDetailEntity) resource).getVersions();
                if (versions != null) {
                    resVersion = AppUtil.serializeServerVersions(versions);
                }
            }
            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(progressAction);
                intent.putExtra("result", result);
                intent.putExtra("progress", 100);
                intent.putExtra("", resource.getId());
                // The path extra carries the resource address when zipDirName is null, and
                // otherwise the current resultCode as an Integer, so receivers must handle either
                // form.
                intent.putExtra("path", zipDirName == null ? (Serializable) resource.getAddress()
                        : (Serializable) Integer.valueOf(resultCode));
                intent.putExtra("mapName", downloadName);
                intent.putExtra("version", resVersion);
                activity.sendBroadcast(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构造一个下载任务
     *
     * @param downloadUrl
     * @param action
     * @param fileName
     * @param isHostHeader
     * @param proxy
     * @return
     */
    public int downloadFromUrl(String downloadUrl, String action, String fileName, boolean isHostHeader, boolean proxy) {
        // Makes one logical attempt for one URL. It resets progress to 0 and clears resultMessage,
        // then builds an OkHttp client with 120 s connect and write timeouts and a 180 s read
        // timeout. It then calls downloadToFile once or, when proxy is true and the domain has
        // known IPs, once per IP through an HTTP proxy until one succeeds.
        Log.d(TAG, "begin download: " + downloadUrl);
        publishProgress(0);
        resultMessage = null;
        int result = DownloadResultType.unKnowError.getCode();
        // Built with newBuilder from the shared HttpClientProvider client, so the timeouts set
        // here apply only to this task's client.
        OkHttpClient.Builder httpClientBuilder = HttpClientProvider.client.newBuilder();
        httpClientBuilder.connectTimeout(120000, TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(180000, TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(120000, TimeUnit.MILLISECONDS);

        Request.Builder builder;
        // With isHostHeader, the request carries an explicit Host header. runDownload sets it only
        // for the attempts that put a resolved IP in place of the host.
        if (isHostHeader) {
            builder = new Request.Builder()
                    .url(HttpEngine.toServer(downloadUrl)).header("Host", "");
        } else {
            builder = new Request.Builder()
                    .url(HttpEngine.toServer(downloadUrl));
        }

        List<String> ipList = null;
        // Proxy attempts use the domain's IP list from StringUtil.getDomainIps. Without proxy, or
        // when there are no IPs, a single direct attempt runs.
        if(proxy) {
            ipList = StringUtil.getDomainIps(downloadUrl);
        }
        if(ipList != null && ipList.size() > 0) {
            // Set in advance so that a list holding only blank entries returns noNetwork without
            // making any request.
            result = DownloadResultType.noNetwork.getCode();
            for(String ip : ipList) {
                if(StringUtil.isBlank(ip)) {
                    continue;
                }
                String[] split = ip.split("\\.");
                byte[] bytes = new byte[split.length];
                int length = split.length;
                for (int i = 0; i < length; i++) {
                    bytes[i] = (byte) Integer.parseInt(split[i]);
                }
                try {
                    // getByAddress accepts only 4-byte or 16-byte arrays; any other length throws
                    // UnknownHostException. That exception is printed, and the builder keeps
                    // whatever proxy it already had for this attempt.
                    InetAddress byAddress = InetAddress.getByAddress(bytes);
                    // Port 80 is the proxy port for every IP.
                    SocketAddress addr = new InetSocketAddress(byAddress, 80);
                    Proxy proxyObj = new Proxy(Proxy.Type.HTTP, addr);
                    httpClientBuilder.proxy(proxyObj);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                // Every IP reuses the same request builder, and the loop stops at the first
                // success. If none succeeds, the code of the last failure is returned.
                result = downloadToFile(builder, httpClientBuilder, fileName);
                if (result == DownloadResultType.sucess.getCode()) {
                    return result;
                }
            }
        }
        else {
            result = downloadToFile(builder, httpClientBuilder, fileName);
        }
        return result;
    }

    /**
     * Worker-thread body of the task. It checks the inputs, sets the type-specific state, records
     * the download with the server, runs the attempt chain, logs the outcome and imports addons.
     * On success it saves the resource on Engine's executor. It returns the final
     * DownloadResultType code, or addonError when an addon zip cannot be imported.
     */
    protected Integer runDownload(Void... params) {
        // A missing resource, URL or MD5, or a skin zip without its zip MD5, is only reported to
        // statistics; execution continues either way.
        if (resource == null || StringUtil.isBlank(downloadUrl) || StringUtil.isBlank(resource.getMd5()) ||
                ((resource.getBaseTypeId() == 2 && downloadUrl.endsWith(".zip")) && StringUtil.isBlank(resource.getSkinZipMd5()))) {
            StatisticsUtil.report(activity, "dev_invalid_data_download_fail", "param", String.format(""
                            , resource.getId()));
        }
        // Uses downloadUrl when present and the resource address otherwise; spaces are removed
        // before use.
        String fileUrl = downloadUrl;
        if(fileUrl == null) {
            fileUrl = resource.getAddress();
        }
        String sf = "";
        fileUrl = fileUrl.replaceAll(" ", "").trim();
        // sf is the lowercased suffix from the last dot; for example, .../Steve.PNG gives .png.
        // Skins use it in their file name and default to .png when the URL has no dot.
        if (fileUrl.contains(".")) {
            sf = fileUrl.substring(fileUrl.lastIndexOf("."), fileUrl.length());
            sf = sf.toLowerCase();
        }

        // Maps base type ids to the shared progress action, file name and statistics prefix: 1
        // map, 2 skin, 4 texture, 6 plugin, 9 sound, 77 addon. Any other id keeps the field
        // defaults, and statistics use the typeName map.
        String typeName = "map";
        if (resource.getBaseTypeId().intValue() == 1) {
            progressAction = "PROGRESS_DOWNLOAD_MAP";
            downloadName = resource.getTitle().trim();
            eventPrefix = "";
            typeName = "map";
        } else if (resource.getBaseTypeId().intValue() == 2) {
            if (sf.length() == 0) {
                sf = ".png";
            }
            progressAction = "PROGRESS_DOWNLOAD_SKIN";
            downloadName = resource.getId() + sf;
            eventPrefix = "";
            typeName = "skin";
        } else if (resource.getBaseTypeId().intValue() == 4) {
            progressAction = "PROGRESS_DOWNLOAD_TEXTURE";
            downloadName = com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(resource);
            eventPrefix = "";
            typeName = "texture";
        } else if (resource.getBaseTypeId().intValue() == 6) {
            if (sf.length() == 0) {
                sf = "";
            }
            progressAction = "PROGRESS_DOWNLOAD_JS";
            downloadName = resource.getTitle() + sf;
            eventPrefix = "";
            typeName = "plugin";
        }
        else if (resource.getBaseTypeId().intValue() == 9) {
            progressAction = "PROGRESS_DOWNLOAD_SOUND";
            downloadName = DownloadManager2.getInstance().getSoundFileName(resource);
            eventPrefix = "";
            typeName = "sound";
        } else if (resource.getBaseTypeId().intValue() == 77) {
            progressAction = "PROGRESS_DOWNLOAD_ADDON";
            downloadName = resource.getId() + ".zip";
            eventPrefix = "Addon";
            typeName = "addon";
        }

        // Clears earlier text so that the log file entry covers only this run.
        logBuffer.delete(0, logBuffer.toString().length());
        logBuffer.append("\r\n");
        CrashHandler.getInstance().appendTimestamp(logBuffer, downloadName + " begin download");

        StatisticsUtil.report(activity, typeName + "_download_start", eventPrefix + "");

        // The cast assumes the activity's Application is MyApplication. Guests record a download
        // only when the resource is not yet a local favorite, and it is added as one at the same
        // time. Logged-in users record every download.
        MyApplication application = (MyApplication)activity.getApplication();
        boolean isFormal = application.isLoggedIn();

        if (!isFormal) {
            if (!ResourceFavoriteStore.isFavorite(activity, resource.getId())) {
                // 若资源不属于收藏，收藏并上报
                ResourceFavoriteStore.addFavorite(activity, resource.getId());
                ApiClient.getAppApi().recordDownload(resource.getId(), null);
            }
        } else {
            ApiClient.getAppApi().recordDownload(resource.getId(), null);
        }

        // Copies the type name and serialised versions onto the resource before downloading.
        // Failures here are printed and do not stop the download.
        try {
            if (resource.getMcType() != null) {
                resource.setTypeName(resource.getMcType().getTypeName());
            }

            if (resource instanceof ResourceDetailEntity) {
                List<McServerVersion> versions = ((ResourceDetailEntity)resource).getVersions();
                if (versions != null) {
                    resource.setResVersion(AppUtil.serializeServerVersions(versions));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // First attempt: the plain URL, with no proxy and no Host header. Any negative code starts
        // the fallback chain below.
        int result = downloadFromUrl(fileUrl, progressAction, downloadName,false, false);
        // 第一次下载失败，测试备用地址
        if (result < 0) {
            String downloadFileUrl = fileUrl;
            StatisticsUtil.report(activity, typeName + "_cdn_download_fail", "path", "" + fileUrl);
            StatisticsUtil.report(activity, "dev_cdn_download_fail", "param1", String.format("", typeName, resultMessage));
            // URLs containing /mcresource/ take a two-step fallback. First comes a host
            // substitution. Then comes one attempt per IP from the DNS lookup with an explicit
            // Host header, stopping at the first success. All other URLs go through the
            // proxy-and-mirror chain in the else branch.
            if(downloadFileUrl.contains("/mcresource/")) {
                String replace = "cdn-legacy.example";
                String replaceTo = "";
                downloadFileUrl = fileUrl.replace(replace, replaceTo);
                // Each fallback attempt first sets resultCode to reTry, so progress broadcasts
                // during it carry code 10.
                resultCode = DownloadResultType.reTry.getCode();
                result = downloadFromUrl(downloadFileUrl, progressAction, downloadName, false, false);
                if (result < 0) {
                    StatisticsUtil.report(activity, typeName + "_cdn_huanjuyun_download_fail", "" + downloadFileUrl);
                    StatisticsUtil.report(activity, "dev_huanjuyun_download_fail", "param1", String.format("", typeName, resultMessage));
                    // The lookup runs only while dnsResult is still null. A
                    // NotYetConnectedException leaves it null, which skips the per-IP attempts.
                    if (dnsResult == null) {
                        try {
                            dnsResult = SmartDns.getByName("", 5000, 1);
                        } catch (NotYetConnectedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dnsResult != null && dnsResult.success) {
                        if (dnsResult.IPList != null && dnsResult.IPList.size() > 0) {
                            List<String> ips = dnsResult.IPList;
                            for (String ip : ips) {
                                // Each IP replaces the same host substring in the original
                                // fileUrl, not in the URL rewritten by the previous step.
                                downloadFileUrl = fileUrl.replace(replace, ip);
                                resultCode = DownloadResultType.reTry.getCode();
                                result = downloadFromUrl(downloadFileUrl, progressAction, downloadName, true, false);
                                if (result < 0) {
                                    StatisticsUtil.report(activity, typeName + "_huanjuyun_ip_download_fail", ""
                                            + downloadFileUrl);
                                    StatisticsUtil.report(activity, "dev_huanjuyun_ip_download_fail", "param1", String.format("%s " +
                                            " huanjuyun_ip下载失败 : %s", typeName, resultMessage));
                                } else {
                                    StatisticsUtil.report(activity, typeName + "_huanjuyun_ip_download_success", "" + downloadFileUrl);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    StatisticsUtil.report(activity, typeName + "_cdn_huanjuyun_download_success", "" + downloadFileUrl);
                }
            } else {
                // For other URLs, the second attempt goes through HTTP proxies on the domain's
                // IPs. Each later step runs only while result is still negative, so the first
                // success skips all the steps after it.
                result = downloadFromUrl(downloadFileUrl,progressAction, downloadName, false, true);
                if (result < 0) {
                    StatisticsUtil.report(activity, "_proxy_download_fail", typeName, "代理下载失败" + resultMessage);

                    // 第二次下载失败,更换cdn地址
                    String replaceTo = "mirror.example";
                    String replace = "files.example";
                    // Each later step rewrites the original fileUrl by replacing one host
                    // substring with another. A URL that lacks that substring is retried
                    // unchanged.
                    downloadFileUrl = fileUrl.replace(replace, replaceTo);
                    resultCode = DownloadResultType.reTry.getCode();
                    result = downloadFromUrl(downloadFileUrl, progressAction, downloadName, false, false);
                    if (result < 0) {
                        StatisticsUtil.report(activity, typeName + "_cdn2_download_fail","" + downloadFileUrl);
                        StatisticsUtil.report(activity, "dev_cdn2_download_fail_download_fail", "param", String.format(
                                "%s  cdn2_download_fail下载失败 : %s", typeName, resultMessage));
                    } else {
                        StatisticsUtil.report(activity, typeName + "_cdn2_download_success","" + downloadFileUrl);
                    }
                } else {
                    StatisticsUtil.report(activity, "_proxy_download_success", typeName, "代理下载成功");
                }
                if (result < 0) {
                    // 第三次下载失败,更换备用服务器
                    String replaceTo = "backup.example";
                    String replace = "files.example";
                    downloadFileUrl = fileUrl.replace(replace, replaceTo);
                    resultCode = DownloadResultType.reTry.getCode();
                    result = downloadFromUrl(downloadFileUrl, progressAction, downloadName, false, false);
                    if (result < 0) {
                        StatisticsUtil.report(activity, typeName + "_idc_download_fail", "" + downloadFileUrl);
                        StatisticsUtil.report(activity, "dev_idc_download_fail_download_fail", "param", String.format(
                                "%s  idc_download_fail下载失败 : %s", typeName, resultMessage));
                    } else {
                        StatisticsUtil.report(activity, typeName + "_idc_download_success","" + downloadFileUrl);
                    }
                }
                if (result < 0) {
                    // 第四次下载失败,更换cdn地址
                    String replaceTo = "";
                    String replace = "files.example";
                    downloadFileUrl = fileUrl.replace(replace, replaceTo);
                    resultCode = DownloadResultType.reTry.getCode();
                    result = downloadFromUrl(downloadFileUrl, progressAction, downloadName, false, false);
                    if (result < 0) {
                        StatisticsUtil.report(activity, typeName + "_specified_ip_download_fail", "指定IP1下载失败:"
                                + downloadFileUrl);
                    } else {
                        StatisticsUtil.report(activity, typeName + "_specified_ip_download_success", "指定IP1下载成功:"
                                + downloadFileUrl);
                    }
                }
                if (result < 0) {
                    resultCode = DownloadResultType.reTry.getCode();
                    String replaceTo = "";
                    String replace = "files.example";
                    downloadFileUrl = fileUrl.replace(replace, replaceTo);
                    result = downloadFromUrl(downloadFileUrl, progressAction, downloadName, false, false);
                    if (result < 0) {
                        StatisticsUtil.report(activity, typeName + "_specified_ip2_download_fail", "指定IP2下载失败:"
                                + downloadFileUrl);
                    } else {
                        StatisticsUtil.report(activity, typeName + "_specified_ip2_download_success", "指定IP2下载成功:"
                                + downloadFileUrl);
                    }
                }


                if (result < 0) {
                    // Last mirror step. If it also fails, result stays negative and the final
                    // failure is logged below.
                    resultCode = DownloadResultType.reTry.getCode();
                    // 最后一次下载失败,更换cdn地址
                    String downloadFileUrl3 = fileUrl;
                    String replaceTo = "";
                    String replace = "files.example";
                    downloadFileUrl3 = fileUrl.replace(replace, replaceTo);
                    result = downloadFromUrl(downloadFileUrl3, progressAction, downloadName, false, false);
                    if (result < 0) {
                        StatisticsUtil.report(activity, typeName + "_specified_ip3_download_fail", "指定IP3下载失败:"
                                + downloadFileUrl3);
                    } else {
                        StatisticsUtil.report(activity, typeName + "_specified_ip3_download_success", "指定IP3下载成功:"
                                + downloadFileUrl3);
                    }
                }
            }

        }

        // Here result <= 0 counts as failure, which also covers code 0 (downloading). The whole
        // log buffer is appended to the log file whatever the outcome.
        if (result <= 0) {
            StatisticsUtil.report(activity, typeName + "_final_download_fail", (String)null);
            CrashHandler.getInstance().appendTimestamp(logBuffer, downloadName + " download faild");
        } else {
            CrashHandler.getInstance().appendTimestamp(logBuffer, downloadName + " success download");
        }

        CrashHandler.getInstance().appendLogFile(logBuffer.toString(), logFileName);

        // Addons (base type 77) are imported from external storage plus zipDirName and <id>.zip
        // whatever the download result. If the import reports false, the zip is deleted and
        // addonError is returned, so the saving step below is skipped.
        if (resource.getBaseTypeId().intValue() == 77) {
            File zipFile = new File(Environment.getExternalStorageDirectory(), zipDirName + File.separator + resource.getId() + ".zip");
            if (!saveAddonRecord(zipFile.getAbsolutePath())) {
                // 不成功删除zip文件
                FileUtil.deleteFile(zipFile);
                return DownloadResultType.addonError.getCode();
            }
        }

        // Stamps the install type on the resource before it is saved.
        resource.setFromWhere(GameWorldManager.getInstallType());
        // Saving runs asynchronously on Engine's executor, so runDownload returns, and
        // onPostExecute fires, without waiting for the database writes.
        if(DownloadResultType.sucess.getCode() == result) {
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (resource instanceof ContributeReviewDetailsEntity) {
                        //删除待审核需求,保存资源至main数据库 删除publish数据库
                        if (((ContributeReviewDetailsEntity) resource).verifyStatus == 8) {
                            McResourcesDao mainDao = new McResourcesDao(activity);

                            ReviewDao reviewDao = new ReviewDao(activity);
                            reviewDao.deleteById(resource.getId());

                            Object[] attributes = {"ids", String.valueOf(resource.getId())};
                            LocalRes2onlineRespone response = ApiClient.getResourceApi().fetchByIds(1, null, attributes);
                            if (response == null) {
                                response = ApiClient.getResourceApi().fetchByIds(1, null, attributes);
                            }
                            if (response != null && response.getDataItems() != null && response.getDataItems().size() > 0) {
                                List<ResourceDetailEntity> resList = response.getDataItems();
                                if (resList != null && resList.size() > 0) {
                                    for (ResourceDetailEntity mcResources : resList) {
                                        if (mcResources != null) {
                                            if (mcResources.getMcType() != null) {
                                                mcResources.setTypeName(mcResources.getMcType().getTypeName());
                                            }
                                            List<McServerVersion> versions = mcResources.getVersions();
                                            if (versions != null) {
                                                mcResources.setResVersion(AppUtil.serializeServerVersions(versions));
                                            }
                                            mcResources.setStatus(1);

                                            mainDao.save(mcResources);
                                        }
                                    }
                                }
                            }
                        }
                        //更换数据库为ReviewDao
                        else {
                            // Other review entries are converted with toReview, keep their verify
                            // value and are saved back to the review table.
                            ReviewDao reviewDao = new ReviewDao(activity);
                            if (resource.getMcType() != null) {
                                resource.setTypeName(resource.getMcType().getTypeName());
                            }
                            resource.setStatus(1);
                            TBReview toSave = reviewDao.toReview(resource);
                            toSave.verify = ((ContributeReviewDetailsEntity) resource).verify;
                            reviewDao.save(toSave);
                        }
                    } else {
                        // Regular resources are saved to the main table under the login user with
                        // status 1, and a skin downloaded as a .zip stores its skin zip MD5. For a
                        // logged-in user, the server's download status is also updated through
                        // syncStatus with 100 and the base type id.
                        McResourcesDao dao = new McResourcesDao(activity);
                        if (resource.getMcType() != null) {
                            resource.setTypeName(resource.getMcType().getTypeName());
                        }
                        if (resource instanceof ResourceDetailEntity) {
                            List<McServerVersion> versions = ((ResourceDetailEntity) resource).getVersions();
                            if (versions != null) {
                                resource.setResVersion(AppUtil.serializeServerVersions(versions));
                            }
                            if (resource.getBaseTypeId().intValue() == 2 && downloadUrl != null && downloadUrl.endsWith(".zip")) {
                                resource.setMd5(resource.getSkinZipMd5());
                            }
                        }
                        resource.setUserId(MyApplication.getInstance().getLoginUserId());
                        resource.setStatus(1);
                        dao.save(resource);

                        if (((MyApplication) activity.getApplication()).isLoggedIn()) {
                            // 更新下载状态
                            String cdIds = String.valueOf(resource.getId());
                            Object[] conditions = {"oids", cdIds};
                            ApiClient.getResourceApi().syncStatus(100, resource.getBaseTypeId(), null, conditions);
                        }
                    }
                    // Removes the resource id from the task registry for its base type, on the
                    // executor thread after the writes above. Ids not listed in the switch remove
                    // nothing.
                    int baseTypeId = resource.getBaseTypeId();
                    switch (baseTypeId) {
                        case 4:
                            com.selbezo.core.texture.TexturePackManager.getInstance().removePack(resource.getId());
                            break;
                        case 2:
                        case 1:
                            ResourceCache.addonTasks.remove(resource.getId());
                            break;
                        case 6:
                            ResourceCache.addonTasks.remove(resource.getId());
                            break;
                        case 77:
                            ResourceCache.addonTasks.remove(resource.getId());
                            break;
                        case 9:
                            DownloadManager2.getInstance().removeTask(resource.getId());
                            break;
                    }

                    // The usage hint dialog appears only on ChinaGame installs, only for maps,
                    // skins and textures, only while the activity is not finishing, and only when
                    // the setting allows it.
                    if (activity != null && !activity.isFinishing() && GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()
                            && SettingsStore.isWyResourceToast(activity) && (resource.getBaseTypeId().intValue() == 1 || resource.getBaseTypeId().intValue() == 2 || resource.getBaseTypeId().intValue() == 4)) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = "";
                                if (resource.getBaseTypeId().intValue() == 2) {
                                    message = "我-本地资源管理-皮肤-自定义皮肤-选择皮肤";
                                } else if (resource.getBaseTypeId().intValue() == 4) {
                                    message = "我-本地资源管理-材质光影-右上角导入-选择材质";
                                } else {
                                    message = "我-本地资源管理-游戏地图-右上角导入-选择地图";
                                }
                                message += "\"</font>即可使用资源";
                                DialogHelper.showCheckBoxDialog(activity, "", message,
                                        "", null, true, new Callback() {
                                            @Override
                                            public void invoke(Object... args) {
                                                // The callback expects two arguments, the second
                                                // being the checkbox state. A checked box turns the
                                                // setting off, so the hint stops appearing.
                                                if (args != null && args.length == 2) {
                                                    Boolean isChecked = Boolean.valueOf(args[1].toString());
                                                    SettingsStore.setIsWyResourceToast(activity, !isChecked);
                                                }
                                            }
                                        });
                            }
                        });
                    }
                }
            });
        }
        return result;
    }

    /**
     * Called from onPostExecute on the UI thread. It calls AsyncTask's own onPostExecute and then
     * sends the final broadcast.
     */
    protected void onPostResult(Integer result) {
        super.onPostExecute(result);
        notifyDownloadFinished(result);
    }

    /**
     * Called from onProgressUpdate on the UI thread for each publishProgress call. It broadcasts
     * the first value as progress together with the current resultCode. A null array is ignored,
     * and any exception is printed.
     */
    protected void onProgressPublished(Integer... values) {
        super.onProgressUpdate(values);
        if (values == null) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(progressAction);
            intent.putExtra("result", resultCode);
            intent.putExtra("progress", values[0]);
            intent.putExtra("", resource.getId());
            intent.putExtra("path", resource.getAddress());
            intent.putExtra("mapName", downloadName);
            activity.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AddonItem from the resource, owned by the login user, and passes it with the zip
     * path to AddonManager.importZip. It returns importZip's answer, or false if anything throws,
     * and runDownload turns false into addonError.
     */
    public boolean saveAddonRecord(String zipPath) {
        try {
            if (resource.getMcType() != null) {
                resource.setTypeName(resource.getMcType().getTypeName());
            }
            if (resource instanceof ResourceDetailEntity) {
                List<McServerVersion> versions = ((ResourceDetailEntity)resource).getVersions();
                if (versions != null) {
                    resource.setResVersion(AppUtil.serializeServerVersions(versions));
                }
            }
            AddonItem item = new AddonItem();
            item.setId(resource.getId());
            item.setName(resource.getTitle());
            item.setComeFrom(0);
            item.setCoverImage(resource.getCoverImage());
            item.setResVersion(resource.getResVersion());
            item.setCreateTime(resource.getCreateTime());
            item.setDatabaseTime(resource.getDatabaseTime());
            item.setTypeName(resource.getTypeName());
            item.setZipPath(zipPath);
            item.setAddress(resource.getAddress());
            item.setBriefDesc(resource.getBriefDesc());

            item.setEncryptType(resource.getEncryptType());
            item.setUserId(MyApplication.getInstance().getLoginUserId());
            item.setMd5(resource.getMd5());
            return addonManager.importZip(item);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Runs the whole download on the AsyncTask worker thread.
        return runDownload(voids);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        onPostResult(integer);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Reports the start to GameUtils with the resource id before the worker thread begins.
        GameUtils.reportResourceStart(activity, resource.getId(), 100, 1);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Passes progress to onProgressPublished, which turns it into a broadcast.
        onProgressPublished(values);
    }
}

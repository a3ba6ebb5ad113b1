/*
 * Manages which texture packs the game loads. It unzips downloaded pack archives into the game's
 * resource pack folder, reads each folder's display name through a PackReader picked by game
 * version, and keeps an ordered list of selected display names that is saved through that reader.
 * getInstance creates one shared instance whose init picks the reader, maps installed folder names
 * to paths, and loads the saved selection and the game version; the selection methods then work on
 * that state. Many methods turn a "N.zip" argument into the matching resource pack folder path and
 * look up display names through nameCache. Static helpers delete pack files and records on the
 * engine executor.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.app.Activity;
import com.selbezo.model.Constant;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.McVersion;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.LocalTextureDao;
import com.selbezo.persistence.McReadResourcesDao;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 材质包管理器。处理材质包的解压、选择、启停和清理。
 *
 * @see PackReader
 */
public class TexturePackManager implements PackReader {
    /** 材质包文件缓存目录。 */
    public String cacheDir;

    /**
     * 根据版本号选择对应的 PackReader 策略。
     *
     * <ul>
     *     <li>isNewerThan_1_0_4_0 → {@link PackManifestHandler}</li>
     *     <li>isNewerThan16       → {@link HeaderPackHandler}</li>
     *     <li>isNewerThan15       → {@link ResourcesPackHandler}</li>
     *     <li>其他                → {@link HeaderPackHandler}</li>
     * </ul>
     */
    private PackReader packReader;

    // ==================== 常量 ====================

    /** 材质包未安装时的返回码。 */
    public static final Integer STATE_NONE = 0;
    /** 材质包已安装时的返回码。 */
    public static final Integer STATE_INSTALLED = 1;
    /** 材质包已被选中时的返回码。 */
    public static final Integer STATE_PENDING = 2;

    /**
     * The one shared instance, created under the class lock in getInstance.
     */
    private static TexturePackManager instance;
    /** 材质包应用状态：true=已启用。 */
    private boolean enabled = false;
    /**
     * Used to build the DAO, read the game version and start MyResourceActivity; replaced by every
     * non-null getInstance argument.
     */
    private Activity activity;
    /** 当前游戏版本。 */
    private McVersion gameVersion;
    /** 已选中的材质包名称列表。 */
    private List<String> selectedPacks;
    /** 已安装材质包名称 → 路径的映射。 */
    private Map<String, String> packPathMap;
    /** 材质包路径 → 描述名称缓存。 */
    private Map<String, String> nameCache = new HashMap<String, String>();
    /** 皮肤名称（分号分隔）。 */
    private String skinNames;
    /** DAO：已读资源记录。 */
    private McReadResourcesDao resourceDao;

    /** 最近一次材质包安装操作的结果码。 */
    private Integer pendingResult;

    /**
     * Leaves activity, packReader and selectedPacks null. getSelectedNames calls only
     * buildSelectedNames on it, which creates its own reader when none is set.
     */
    private TexturePackManager() {
        // 空构造器供 getSelectedNames() 使用
    }

    private TexturePackManager(Activity activity) {
        this.activity = activity;
        // init must run after activity is set, since it builds the DAO and reads the game version
        // from it.
        init();
    }

    // ==================== 单例入口 ====================

    /**
     * 获取单例实例。
     * @param activity 宿主 Activity。
     */
    public static TexturePackManager getInstance(Activity activity) {
        // Locking on the class keeps two first callers from each constructing an instance and
        // running init twice.
        synchronized (TexturePackManager.class) {
            // The first caller's Activity initialises the instance; later calls return the same
            // instance and replace the held Activity with theirs.
            if (instance == null)
                instance = new TexturePackManager(activity);
            else if (activity != null)
                instance.activity = activity;
            return instance;
        }
    }

    // ==================== 静态工具方法 ====================

    /** 构建当前已选材质包的显示名称拼接字符串。 */
    public static String getSelectedNames() {
        // Each call uses a fresh instance, so the result comes from the saved selection and the
        // current folder contents, not from the shared instance's in-memory list.
        return new TexturePackManager().buildSelectedNames();
    }

    /**
     * 满足 isV16OlderV1605 条件且资源包目录存在时，清理遗留的不兼容材质数据。
     * @param context 应用上下文。
     */
    public static void cleanIncompatiblePacks(final Context context) {
        // Any exception, including one from the version check, is only printed.
        try {
            final File resourcePackDir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs/");
            if (McInstallInfoUtil.isV16OlderV1605()
                    && resourcePackDir.exists()
                    && resourcePackDir.length() > 0) {
                // The reset, JS flag clearing, plugin disabling and toast run on the caller's
                // thread before the file and record deletion is queued.
                com.selbezo.core.texture.TexturePackManager.getInstance().resetTexturePack();
                AppUtil.clearJsOpened();
                SettingsStore.setPluginEnable(context, false);
                ToastUtil.showLong(context.getApplicationContext(), "为确保0.16稳定性，已关闭并清理不兼容材质");
                // The background task deletes the whole resource pack folder, then each local
                // texture file with its record, then the stored resources of base type 4 listed
                // under "0.15" together with their downloaded files.
                Engine.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileUtil.delete(resourcePackDir);
                        // 清理本地材质记录
                        LocalTextureDao localTextureDao = new LocalTextureDao(context);
                        List<LocalTexture> localTexturList = localTextureDao.findTextures();
                        List<Long> delIds = new ArrayList<Long>();
                        if (localTexturList != null && localTexturList.size() > 0) {
                            for (LocalTexture value : localTexturList) {
                                File f = new File(value.getAddress());
                                FileUtil.delete(f);
                                delIds.add(value.getId());
                            }
                            // deleteByIds is reached only when at least one local texture was
                            // found.
                            localTextureDao.deleteByIds(delIds);
                        }
                        // 清理旧版本资源
                        McResourcesDao mcResourcesDao = new McResourcesDao(context);
                        String appVer = "0.15";
                        List<McResources> mcResourcesList = mcResourcesDao.listByBaseTypeAndVersion(4, appVer);
                        if (mcResourcesList != null && mcResourcesList.size() > 0) {
                            // delIds is reused, so it is cleared first; otherwise the local
                            // texture IDs deleted above would be passed to McResourcesDao as well.
                            delIds.clear();
                            for (McResources mcResources : mcResourcesList) {
                                // Each file name comes from the core manager's getPackFileName for
                                // that resource, resolved under mctools/texture.
                                File f = new File(Environment.getExternalStorageDirectory(), "mctools/texture" + File.separator + com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(mcResources));
                                FileUtil.delete(f);
                                delIds.add(mcResources.getId());
                            }
                            mcResourcesDao.deleteByIds(delIds);
                        }
                    }
                });
            }
        } catch (Exception  ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 清理所有材质数据：本地 DB 记录、本地文件和游戏资源目录。
     * @param context 应用上下文。
     */
    public static void clearAllCaches(final Context context) {
        try {
            // This try only covers queuing the task; exceptions thrown inside run are not caught
            // here.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // With a null context the queued task does nothing.
                    if (context == null)
                        return;
                    //清理客户端资源
                    LocalTextureDao localTextureDao = new LocalTextureDao(context);
                    localTextureDao.deleteAll(localTextureDao.findAll());
                    McResourcesDao mcResourcesDao = new McResourcesDao(context);
                    // Removes stored resources of base type 4, the same base type
                    // cleanIncompatiblePacks filters on, before the download folder and game
                    // folder are deleted.
                    List<McResources> mcResourcesList = mcResourcesDao.listByBaseType(4);
                    mcResourcesDao.deleteList(mcResourcesList);
                    File file = new File(Environment.getExternalStorageDirectory(), "mctools/texture");
                    FileUtil.delete(file);
                    // 清理游戏资源目录
                    File resourcePacksDir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs/");
                    FileUtil.delete(resourcePacksDir);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从资源包目录中删除指定名称的材质文件夹。
     * @param packName 材质包名称或路径。
     */
    public static void deleteResourcePack(String packName) {
        try {
            // 构造待删除文件夹名称的匹配前缀 — 格式: {packName}_
            String fileName;
            // Builds a prefix with a trailing underscore. Name "123" becomes
            // "<resource_packs>/123_", so a folder "123_x" matches while "1234_x" does not; a path
            // already under the folder only gets "_" appended.
            if (!packName.startsWith(com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir().getAbsolutePath())) {
                fileName = String.format("%s/%s_", com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir().getAbsoluteFile(), packName);
            } else {
                fileName = String.format("%s_", packName);
            }
            File resourcePack = com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir();
            if (resourcePack != null && resourcePack.exists()) {
                // 遍历目录，按前缀匹配并删除
                File[] files = resourcePack.listFiles();
                // Only the first matching entry in listing order is deleted.
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(fileName)) {
                        FileUtil.delete(file);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除游戏的全局资源包配置文件。
     * 删除目标：global_resource_packs.json + resource_packs.txt
     */
    private void deleteGlobalPackFiles() {
        // Each game config file is deleted only if it exists, and the delete result is ignored.
        File globalPackJsonFile = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/global_resource_packs.json");
        if (globalPackJsonFile.exists())
            globalPackJsonFile.delete();
        File resourcePackTxt = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/resource_packs.txt");
        if (resourcePackTxt.exists())
            resourcePackTxt.delete();
    }

    /**
     * 扫描资源包目录，建立已安装材质包名称 → 路径的映射。
     * @return 包名称 → 绝对路径的 Map。
     */
    private Map<String, String> scanInstalledPacks() {
        // Returns an empty map when the folder is missing and null when listing fails; otherwise
        // it maps each subfolder with a non-blank display name to its absolute path.
        Map<String, String> data = new ConcurrentHashMap<String, String>();
        File resourcePackDir = com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir();
        if (resourcePackDir.exists() && resourcePackDir.isDirectory()) {
            File[] files = resourcePackDir.listFiles();
            if (files == null)
                return null;
            // Plain files are skipped; only folders count as installed packs.
            for (File file : files) {
                if (file.isDirectory()) {
                    String info = readPackName(file);
                    if (!StringUtil.isBlank(info)) {
                        // Two folders with the same display name leave only the path listed later.
                        data.put(info, file.getAbsolutePath());
                    }
                }
            }
        }
        return data;
    }

    // ==================== 公共 API ====================

    /**
     * 材质包未被选中时弹出确认对话框，确认后若文件存在则应用该材质包；已被选中时调用 GameUtils.startGame。
     * @param activity  宿主 Activity。
     * @param zipName   材质包文件名。
     * @param versions  游戏版本列表。
     */
    public Integer checkAndDownload(final Activity activity, final String zipName, final List<McServerVersion> versions) {
        // A null or empty name returns STATE_NONE without showing a dialog.
        if (zipName == null || zipName.length() == 0)
            return STATE_NONE;
        // An already selected pack skips the dialog and launches the game, returning
        // STATE_PENDING.
        if (!isSelected(zipName)) {
            final TexturePackManager manager = this;
            // Stays pending when no callback comes (the game is missing or needs a restart), so no
            // earlier pack's result is returned for this one.
            pendingResult = STATE_PENDING;
            // The callback only updates pendingResult. If DialogHelper invokes it before
            // returning, the value below reflects it; otherwise the caller gets STATE_PENDING.
            DialogHelper.checkGameInstalled(activity, 4, ResourceCache.formatVersions(versions, McResourceBaseTypeEnums.Texture.getCode()),
                    new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            // Only a first callback argument equal to "1" counts as confirmation;
                            // anything else leaves pendingResult pending.
                            if (args == null || !args[0].toString().equals("1"))
                                return;
                            // Looks for the archive in the core manager's texture download folder,
                            // not in the resource pack folder.
                            File file = new File(com.selbezo.core.texture.TexturePackManager.getInstance().getTextureDir(), zipName);
                            // 检查材质包文件是否存在，不存在则返回未安装状态
                            if (!file.exists()) {
                                manager.pendingResult = STATE_NONE;
                            } else {
                                // addPack with overwrite false leaves the selection as it is and
                                // opens the my-resources page with type 1; the result is then set
                                // to STATE_INSTALLED.
                                manager.addPack(zipName, false);
                                manager.pendingResult = STATE_INSTALLED;
                            }
                        }
                    });
            return pendingResult;
        }
        GameUtils.startGame(activity, Constant.startMcWithPlug);
        return STATE_PENDING;
    }

    /**
     * 读取指定材质包目录的描述名称（委托给当前版本的 PackReader）。
     * @param packFile 材质包目录。
     * @return 材质包描述名称，不存在时返回空字符串。
     */
    @Override
    public String readPackName(File packFile) {
        // The reader's null becomes "", so callers can use equals and isBlank on the result.
        String mName = packReader.readPackName(packFile);
        if (mName == null)
            mName = "";
        return mName;
    }

    /** 从配置读取已选材质包名（委托给当前版本的 PackReader）。 */
    @Override
    public List<String> loadPackNames() {
        // May return null; init and buildSelectedNames both handle that case.
        return packReader.loadPackNames();
    }

    /**
     * 根据游戏版本决策是否应用该材质包。
     * 版本适配规则：
     * <ul>
     *     <li>如果材质标注版本为"通用"，则应用</li>
     *     <li>如果材质标注版本与当前游戏版本主次版本号一致，则应用</li>
     *     <li>否则不应用</li>
     * </ul>
     *
     * @param resId    MC 资源ID。
     * @param versions 材质包标注的兼容游戏版本列表。
     */
    public void applyIfCompatible(long resId, String versions) {
        // Nothing happens unless the game version is loaded, its major number is not negative and
        // the version text is not blank.
        if (gameVersion != null
                && gameVersion.getMajor() >= 0
                && !StringUtil.isBlank(versions)) {
            boolean flag = false;
            // 通用材质 → 所有版本均可应用
            if (versions.equals("通用")) {
                flag = true;
            } else {
                // 按标注版本逐一比较
                String[] temp = versions.split(",");
                // The text is read as comma-separated pairs, and only the odd-index entries are
                // split into version strings. "a,1.16.40" gives temp of length 2 and checks
                // "1.16.40"; a text with an odd number of entries is never applied.
                if (temp.length % 2 == 0 && temp.length >= 2) {
                    for (int i = 1; i < temp.length; i += 2) {
                        String[] b = temp[i].split(ResourceCache.VERSION_SEPARATOR);
                        for (String item : b) {
                            McVersion mcVersion = McVersion.fromVersionString(item);
                            // Only major and minor are compared, so a game at 1.16.x matches
                            // "1.16.40" whatever the patch numbers are.
                            if (gameVersion.getMajor() == mcVersion.getMajor()
                                    && gameVersion.getMinor() == mcVersion.getMinor()) {
                                flag = true;
                                break;
                            }
                        }
                        if (flag) {
                            break;
                        }
                    }
                }
            }
            if (flag) {
                // With overwrite true, addPack replaces the selection only when fewer than two
                // packs are selected; with two or more it changes nothing.
                GameUtils.prepareStartMc(activity);
                // resId 123 becomes "123.zip", which addPack resolves to the folder
                // resource_packs/123.
                addPack(resId + ".zip", true);
            }
        }
    }

    /**
     * 下载材质包（对话框确认后触发下载）。
     * @param activity 宿主 Activity。
     * @param entity   材质包资源实体。
     */
    public void downloadPack(final Activity activity, final ResourceDetailEntity entity) {
        // Base type 4 is used both for the dialog and for formatting the versions, and the
        // download goes into "mctools/texture".
        DialogHelper.checkGameInstalled(activity, 4,
                ResourceCache.formatVersions(entity.getVersions(), 4),
                new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        if (args != null && args[0].toString().equals("1")) {
                            // A missing uploader is passed as user ID -1L.
                            UiUtil.downloadResource(entity,
                                    entity.getUserSimple() != null ? entity.getUserSimple().getUserId() : -1L, "mctools/texture", activity);
                        }
                    }
                });
    }


    public void loadGameVersion(Context context) {
        // applyIfCompatible uses only the major and minor parts of this parsed version.
        gameVersion = McVersion.fromVersionString(McInstallInfoUtil.getMCVersion(context));
    }

    /**
     * 解压材质包 ZIP 文件到资源包目录。
     * @param zipName     ZIP 文件路径或名称。
     * @param enableFlag  未使用。
     */
    public void unzipPack(String zipName, String enableFlag) {
        try {
            String path = com.selbezo.core.texture.TexturePackManager.getInstance().getTextureDir().getAbsolutePath();
            // The folder name comes from the file name of the argument, before the texture dir is
            // prefixed. "123.zip" unpacks into resource_packs/123.
            String dirName = new File(zipName).getName().replace(".zip", "");
            // A bare name is resolved against the texture download folder; a path already under it
            // is used as it is.
            if (!zipName.startsWith(path)) {
                zipName = path + File.separator + zipName;
            }
            File packDir = new File(com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir(), dirName);
            // An existing folder is not emptied first, so the unzip writes over its files.
            if (!packDir.exists())
                packDir.mkdirs();
            // Entry names are decoded as GBK.
            ZipUtil.unzip(new File(zipName).getAbsolutePath(), packDir.getAbsolutePath(), "GBK");
            // Reads the unpacked files in non-list mode right after unzipping; the returned array
            // is discarded.
            packReader.readPackFiles(packDir, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 持久化已选材质包列表（委托给当前版本的 PackReader）。
     * @param packNames 包名称列表。
     */
    @Override
    public void savePackList(List<String> packNames) {
        packReader.savePackList(packNames);
    }

    /**
     * 检查指定材质包是否已被选中应用。
     * @param zipName 材质包文件名或目录路径。
     */
    public boolean isSelected(String zipName) {
        try {
            // 中国版游戏直接返回 false
            if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode())
                return false;
            // A blank name is never treated as selected.
            if (StringUtil.isBlank(zipName))
                return false;
            // "123.zip" becomes "<resource_packs>/123"; any other string is used as a path
            // directly.
            if (zipName.endsWith(".zip"))
                zipName = com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir() + File.separator + zipName.replace(".zip", "");
            File file = new File(zipName);
            // A path that is not an existing folder is reported as not selected.
            if (file.exists() && file.isDirectory()) {
                String name = null;
                // The cache is keyed by absolute path, and blank names are cached too, so a folder
                // without a readable name is read only once.
                if (nameCache.containsKey(file.getAbsolutePath())) {
                    name = nameCache.get(file.getAbsolutePath());
                } else {
                    name = readPackName(file);
                    nameCache.put(file.getAbsolutePath(), name);
                }
                boolean flag = false;
                // Selection stores display names, so the match is on the name read from the
                // folder, not on the folder name.
                if (!StringUtil.isBlank(name) && selectedPacks.contains(name))
                    flag = true;
                return flag;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 将指定材质包应用到游戏中，或跳转到我的资源页面。
     * @param zipName   材质包文件名或目录路径。
     * @param overwrite true=已选少于 2 个时清空并直接应用，false=跳转到我的资源页面。
     */
    public boolean addPack(String zipName, boolean overwrite) {
        // Only overwrite with fewer than two selected packs replaces the selection with this
        // single pack. Overwrite with two or more returns false and changes nothing.
        if (selectedPacks.size() < 2 && overwrite) {
            // 先清空已选列表，只保留当前包
            selectedPacks.clear();
            try {
                // "123.zip" becomes "<resource_packs>/123" before its display name is read.
                String filename = zipName.replace(".zip", "");
                String path = String.format("%s/%s", com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir().getAbsoluteFile(), filename);
                String info = readPackName(new File(path));
                // readPackName turns null into "", so a string is always added unless an exception
                // is thrown; in that case enabling and saving still follow.
                selectedPacks.add(info);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Turns the enabled flag on in preferences as well, so isActive becomes true with this
            // one pack.
            if (!isEnabled())
                enable();
            savePackList(selectedPacks);
            return true;
        } else {
            if (overwrite == false) {
                // 跳转已安装材质包页面
                Intent i = new Intent(activity, MyResourceActivity.class);
                i.putExtra("type", 1);
                activity.startActivity(i);
            }
        }
        return false;
    }

    /**
     * 读取材质包资源文件列表（委托给当前版本的 PackReader）。
     * @param filePath 材质包目录。
     * @param listMode 是否返回列表模式。
     */
    @Override
    public String[] readPackFiles(File filePath, boolean listMode) {
        return packReader.readPackFiles(filePath, listMode);
    }

    /** 查看某个材质包是否已被选中，返回优先级索引（1-based）。 */
    public int indexOfPack(String zipName) {
        try {
            // Same ".zip" to folder conversion as isSelected, but without checking that the folder
            // exists.
            if (zipName.endsWith(".zip"))
                zipName = com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir() + File.separator + zipName.replace(".zip", "");

            // Returns the 1-based position of the pack's display name. With selection ["A","B"]
            // and a folder named B the result is 2; no match or an exception gives -1.
            if (selectedPacks != null && selectedPacks.size() > 0) {
                int idx = 0;
                for (String item : selectedPacks) {
                    ++idx;
                    String name = null;
                    // The display name is the same on every pass; after the first pass it comes
                    // from the cache, and the loop only compares it with each entry.
                    if (nameCache.containsKey(zipName)) {
                        name = nameCache.get(zipName);
                    } else {
                        name = readPackName(new File(zipName));
                        nameCache.put(zipName, name);
                    }
                    if (name.equals(item))
                        return idx;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return -1;
    }

    /**
     * Keyed by absolute path, while indexOfPack, moveToTop, pushPack and removePack key the same
     * map by the string they are given, so one folder can be cached under two keys.
     */
    public String getPackNameCached(File filePath) {
        String absolutePath = filePath.getAbsolutePath();
        if (nameCache.containsKey(absolutePath))
            return nameCache.get(absolutePath);
        String mName = readPackName(filePath);
        nameCache.put(absolutePath, mName == null ? "" : mName);
        return mName;
    }

    /** 将已选材质排在列表前部（优先级越高越靠前）。 */
    public List<McResources> sortByPriority(List<McResources> mResources) {
        List<McResources> result = new ArrayList<McResources>();
        try {
            // When packs are disabled or none are selected, the list is copied in its original
            // order.
            if (!isActive()) {
                result.addAll(mResources);
            } else {
                List<McResources> selectedResources = new ArrayList<McResources>();
                List<McResources> unselectedResources = new ArrayList<McResources>();
                unselectedResources.addAll(mResources);
                for (McResources item : mResources) {
                    String zipName = com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(item);
                    int priority = indexOfPack(zipName);
                    if (priority > -1) {
                        // The priority-1 pack goes to the front and other selected packs are
                        // appended in scan order. Selection ["A","B"] with resources [rB, rA, rC]
                        // gives [rB], then [rA, rB], and finally [rA, rB, rC].
                        if (selectedResources.size() == 0 || priority > 1)
                            selectedResources.add(item);
                        else
                            selectedResources.add(0, item);
                        // Removal relies on McResources equality to drop the same item from the
                        // copied list.
                        unselectedResources.remove(item);
                    }
                }
                if (selectedResources.size() > 0) {
                    result.addAll(selectedResources);
                }
                result.addAll(unselectedResources);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 初始化管理器，根据版本号选择对应的 PackReader 策略并扫描已安装的材质包。
     */
    public void init() {
        // The DAO is built from the activity, so activity must be set before init runs.
        resourceDao = new McReadResourcesDao(activity);
        cacheDir = com.selbezo.core.texture.TexturePackManager.getInstance().getTextureDir().getAbsolutePath();
        // The saved flag is read first; a non-null loaded selection later calls enable, which sets
        // it to true.
        loadEnabledFlag();

        // 根据版本号选择 PackReader 策略
        if (McInstallInfoUtil.isNewerThan_1_0_4_0()) {
            // The first true check decides the reader; the 16 branch and the fallback both use
            // HeaderPackHandler.
            packReader = new PackManifestHandler();
        } else if (McInstallInfoUtil.isNewerThan16()) {
            packReader = new HeaderPackHandler();
        } else if (McInstallInfoUtil.isNewerThan15()) {
            packReader = new ResourcesPackHandler();
        } else {
            packReader = new HeaderPackHandler();
        }

        // Scanning reads names with the reader chosen above, so it has to come after that choice.
        packPathMap = scanInstalledPacks();

        selectedPacks = loadPackNames();
        // 加载游戏版本
        loadGameVersion(activity);

        // A null selection becomes an empty CopyOnWriteArrayList and the flag is left as loaded; a
        // non-null one, even an empty one, enables packs.
        if (selectedPacks == null)
            selectedPacks = new CopyOnWriteArrayList<String>();
        else
            enable();

    }

    /** 将指定材质包提升到列表首位（最高优先级）。 */
    public void moveToTop(String name) {
        try {
            // Same ".zip" to folder conversion as isSelected.
            if (name.endsWith(".zip"))
                name = com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir() + File.separator + name.replace(".zip", "");
            // A matching entry is moved to index 0, so ["A","B"] with pack B becomes ["B","A"].
            // The list is saved even when nothing matched.
            for (String item : selectedPacks) {
                String resName = null;
                if (nameCache.containsKey(name)) {
                    resName = nameCache.get(name);
                } else {
                    resName = readPackName(new File(name));
                    nameCache.put(name, resName);
                }
                if (resName.equals(item)) {
                    selectedPacks.remove(resName);
                    selectedPacks.add(0, resName);
                }
            }
            savePackList(selectedPacks);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 按路径读取资源列表：存在 resources.json 时使用 ResourcesPackHandler，否则使用当前 PackReader。 */
    public String[] readPackFileList(File filePath) {
        try {
            // A resources.json file in the folder makes ResourcesPackHandler read it, whatever
            // reader init chose.
            boolean isV15 = new File(filePath, "resources.json").exists();
            if(isV15) {
                return new ResourcesPackHandler().readPackFiles(filePath, true);
            } else {
                return packReader.readPackFiles(filePath, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null is returned only when reading threw an exception.
        return null;
    }

    /** 构建已选材质包目录名的拼接字符串（逗号分隔），packReader 未初始化时先行初始化。 */
    public String buildSelectedNames() {
        String sels = "";
        try {
            StringBuffer sb = new StringBuffer();
            // 确保 packReader 已初始化（直接实例化时 packReader 为 null）
            if (packReader == null) {
                // Same version order and fallback as init.
                if (McInstallInfoUtil.isNewerThan_1_0_4_0()) {
                    packReader = new PackManifestHandler();
                } else if (McInstallInfoUtil.isNewerThan16()) {
                    packReader = new HeaderPackHandler();
                } else if (McInstallInfoUtil.isNewerThan15()) {
                    packReader = new ResourcesPackHandler();
                } else {
                    packReader = new HeaderPackHandler();
                }
            }
            // Reloads the saved selection, replacing any list already held.
            selectedPacks = loadPackNames();
            if (selectedPacks == null || selectedPacks.size() == 0) {
                return "";
            }
            packPathMap = scanInstalledPacks();
            if (packPathMap != null) {
                for (String name : selectedPacks) {
                    // Selected names with no installed folder are skipped.
                    if (packPathMap.containsKey(name)) {
                        String path = packPathMap.get(name);
                        // Keeps the last path segment and appends a comma. Paths
                        // ".../resource_packs/123" and ".../resource_packs/456" give "123,456,",
                        // in selection order and with a trailing comma.
                        int pos = path.indexOf(File.separator);
                        if (pos > -1) {
                            path = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
                            path += ",";
                        }
                        sb.append(path);
                    }
                }
            }
            sels = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return sels;
    }

    /**
     * 将材质包追加到已选列表末尾（已选多于 1 个时先移除首个）。
     * @param resPath 材质包资源路径。
     */
    public boolean pushPack(String resPath) {
        try {
            // 已选多于 1 个时先移除首个
            if (selectedPacks != null && selectedPacks.size() > 1)
                selectedPacks.remove(0);
            String name = null;
            // resPath is used as given, with no ".zip" conversion, and the cache is keyed by that
            // string.
            if (nameCache.containsKey(resPath)) {
                name = nameCache.get(resPath);
            } else {
                name = readPackName(new File(resPath));
                nameCache.put(resPath, name);
            }
            // A blank name shows a toast and nothing is saved. The entry removed above stays
            // removed in memory.
            if (!StringUtil.isBlank(name)) {
                selectedPacks.add(name);
                savePackList(selectedPacks);
                return true;
            } else {
                // 材质文件损坏或不存在 → 提示用户
                ToastUtil.show(activity.getApplicationContext(), "该资源已被损坏");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 从 SharedPreferences 加载材质包启用标志。 */
    public void loadEnabledFlag() {
        try {
            // Preferences 0 hold the enabled flag that enable and disable write; it defaults to
            // false.
            SharedPreferences prefs = ResourceCache.getPreferences(0);
            enabled = prefs.getBoolean("zz_texture_pack_enable", false);// 默认禁用加载
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从已选列表中移除指定材质包。若列表为空则禁用并清除所有材质包配置。
     * @param resPath 材质包资源路径。
     */
    public void removePack(String resPath) {
        // Same ".zip" to folder conversion as isSelected.
        if (resPath.endsWith(".zip"))
            resPath = com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir() + File.separator + resPath.replace(".zip", "");
        String resName = null;
        if (nameCache.containsKey(resPath)) {
            resName = nameCache.get(resPath);
        } else {
            resName = readPackName(new File(resPath));
            nameCache.put(resPath, resName);
        }
        // Removes by display name, and only the first equal entry.
        selectedPacks.remove(resName);
        // 已无材质包在应用中 → 禁用并清空所有材质包相关配置
        if (selectedPacks != null && selectedPacks.size() == 0) {
            disable();
            clearSelection();
        } else {
            savePackList(selectedPacks);
        }
    }

    /** 材质包已启用且至少选中一个。 */
    public boolean isActive() {
        // Both the flag and a non-empty selection are needed; sortByPriority reorders only when
        // this is true.
        return enabled && selectedPacks != null && selectedPacks.size() > 0;
    }

    /** 当前已应用材质包的数量。 */
    public int getPackCount() {
        return selectedPacks == null ? 0 : selectedPacks.size();
    }

    /**
     * 皮肤名称拼接追加。
     * @param name 皮肤名称。
     */
    public void appendSkinName(String name) {
        // The first call loads the stored skin names from the DAO, then appends "name;".
        String names = getSkinNames();
        skinNames = (names == null ? "" : names) + name + ";";
    }

    /** 保存皮肤资源的已读记录到数据库。 */
    public void saveSkinResource(String resName) {
        McReadResources mrs = new McReadResources();
        mrs.setCreateTime(System.currentTimeMillis());
        mrs.setName(resName);
        mrs.setType(McReadResources.ResourceReadType.skin.getCode());
        // The name is added to the in-memory string before the record is saved.
        appendSkinName(resName);
        resourceDao.save(mrs);
    }

    /** 材质包是否启用加载。 */
    public boolean isEnabled() {
        return enabled;
    }

    /** 启用材质包加载（写入 SharedPreferences）。 */
    public void enable() {
        SharedPreferences prefs = ResourceCache.getPreferences(0);
        // apply writes in the background; the field changes at once, so isEnabled reflects the
        // change right away.
        prefs.edit().putBoolean("zz_texture_pack_enable", true).apply();
        enabled = true;
    }


    /** 禁用材质包加载（写入 SharedPreferences）。 */
    public void disable() {
        SharedPreferences prefs = ResourceCache.getPreferences(0);
        prefs.edit().putBoolean("zz_texture_pack_enable", false).apply();
        enabled = false;
    }

    /** 清空所有材质包选择 */
    public void clearSelection() {
        try {
            if (selectedPacks != null)
                selectedPacks.clear();
            deleteGlobalPackFiles();
            // The selection text lives in preferences 1, separate from the enabled flag in
            // preferences 0.
            SharedPreferences desPrefs = ResourceCache.getPreferences(1);
            desPrefs.edit().putString("texturePack", "").apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSkinNames() {
        // Loaded lazily from the DAO; a blank result is queried again on the next call.
        if (StringUtil.isBlank(skinNames)) {
            skinNames = resourceDao.joinNamesByType(McReadResources.ResourceReadType.skin.getCode());
        }
        return skinNames;
    }
}

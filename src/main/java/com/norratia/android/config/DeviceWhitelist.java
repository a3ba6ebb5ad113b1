/*
 * Decides whether the current device may use the video pipeline and which encoder settings rule
 * applies to it, with all state held in static fields. Whitelist and blacklist calls are logged
 * and then stored in one lazily created WhitelistStore. isWhitelisted checks that store first,
 * then the all-devices flag, and then, until finalizeWhitelist locks the list, falls back to
 * getDeviceRule. getDeviceRule picks its rule in a fixed priority order and memoizes the result:
 * pending info from setPendingDeviceInfo, then the config from DeviceConfigCache, then the
 * built-in table from initDeviceInfoMap keyed by the DeviceKey that DeviceKeyResolver returns,
 * then a DefaultDeviceRule. Because the result is memoized, setPendingDeviceInfo must be called
 * before the first getDeviceRule or isWhitelisted call for its info to be used without relying on
 * the cache reset.
 */
package com.norratia.android.config;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

import android.media.MediaFormat;
import android.os.Build;

import com.norratia.android.Analytics;
import com.norratia.android.Norratia;
import com.norratia.android.Norratia.Logger;
import com.norratia.android.server.api.VideoInfo;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.DimensionsModel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static lookup table for info about the current device. Uses pending or cached
 * device info when available, and falls back to hard-coded values otherwise.
 */
public final class DeviceWhitelist {

    /**
     * The single store behind every whitelist and blacklist method and behind isWhitelisted's
     * lookup; getWhitelistStore creates it on first use, so entries recorded before
     * finalizeWhitelist and the finalizeList call land in the same instance.
     */
    private static WhitelistStore whitelistStore;

    /**
     * Set to true only by finalizeWhitelist and never reset in this class; once true,
     * isWhitelisted stops consulting getDeviceRule and stops reporting unmatched devices to
     * Analytics, so any device without a matching store entry is refused.
     */
    private static boolean whitelistLocked = false;
    /**
     * Defaults to false; isWhitelisted reads it only when the store has no matching entry, so an
     * explicit blacklist entry still refuses a device even while this flag is on.
     */
    private static boolean allDevicesWhitelisted;
    /**
     * Stays null until initDeviceInfoMap runs; that method uses the null check as its "already
     * built" marker, so the table is built at most once per class load.
     */
    private static HashMap<DeviceKey, VideoInfo> deviceInfoByKey = null;
    /**
     * Highest-priority source for getDeviceRule; it stays in place after use, so clearing
     * cachedRule later rebuilds the rule from this same info until setPendingDeviceInfo replaces
     * it.
     */
    private static VideoInfo pendingDeviceInfo = null;
    /**
     * Memoized result of getDeviceRule; once any rule is stored, the default one included, later
     * calls return the same object without re-reading the pending info, the config cache or the
     * table, and only setPendingDeviceInfo resets it.
     */
    private static DeviceRule cachedRule = null;

    // Media codec formats and codec info, reported by getCodecInfoJson
    public static MediaFormat videoFormat = null;
    /**
     * Assigned from outside this class; getCodecInfoJson reads these four fields when it is
     * called, so its output reflects whatever was stored last, and a field still null is left out
     * of the JSON.
     */
    public static MediaFormat audioFormat = null;
    /**
     * Free-form text read only by getCodecInfoJson in this class, placed under the
     * "VideoCodecInfo" key.
     */
    public static String videoCodecInfo = null;
    /**
     * Read only by getCodecInfoJson, under the "AudioCodecInfo" key; while null, that key is
     * absent from the returned object.
     */
    public static String audioCodecInfo = null;

    /**
     * Makes isWhitelisted return true for any device the store has no entry for; finalizeWhitelist
     * sets the flag back to false, so a call made before finalizing stops having effect once the
     * list is locked, while a call made after finalizing turns it on again.
     */
    public static void enableAllDevices() {
        allDevicesWhitelisted = true;
    }

    /**
     * Sets the device info to use and clears the cached device rule.
     *
     * @param pendingInfo DeviceInfo to be used
     */
    public static void setPendingDeviceInfo(VideoInfo pendingInfo) {
        // Clearing the memo comes first so the next getDeviceRule rebuilds from the new info;
        // without it, a rule already computed (even the default) would keep being returned.
        // Passing null clears the pending source, so the next lookup falls through to the cached
        // config, the table and then the default.
        cachedRule = null;
        // Only stored here; nothing is built until getDeviceRule runs, so a null or incomplete
        // VideoInfo is not detected at this point.
        pendingDeviceInfo = pendingInfo;
    }

    /**
     * Logs and then delegates; how a board string is compared with the running device is decided
     * inside WhitelistStore, and the match is what isWhitelisted later reads back through
     * findMatchingEntry.
     */
    public static void whitelistBoard(String board) {
        // The log line is written before the store is touched, so it appears even if the store
        // call throws.
        Logger.info("whitelisting board " + board);
        // Goes through getWhitelistStore rather than the field so the store exists even when this
        // is the first whitelist call made.
        getWhitelistStore().whitelistBoard(board);
    }

    /**
     * Like whitelistBoard but also passes an int version to the store; isWhitelisted later logs it
     * as the matching entry's sdkVersion, and the comparison against the running device happens
     * inside WhitelistStore.
     */
    public static void whitelistBoardOnVersion(String board, int version) {
        // Both the board and the version go into the log text so that a version-specific entry can
        // be told apart from a board-wide one.
        Logger.info("whitelisting board " + board + " on version " + version);
        getWhitelistStore().whitelistBoardOnVersion(board, version);
    }

    /**
     * Locks the whitelist: turns off whitelisting of all devices and stops
     * falling back to the device info list when no entry matches.
     */
    public static void finalizeWhitelist() {
        // Locking comes first; after this, isWhitelisted's table fallback is skipped for good,
        // because nothing in this class sets the flag back to false.
        whitelistLocked = true;
        // Cancels any earlier enableAllDevices call, so after locking, only store entries can
        // accept a device.
        allDevicesWhitelisted = false;
        // The store is finalized last, after both flags are settled; how it treats whitelist or
        // blacklist calls made after this point is up to WhitelistStore.
        getWhitelistStore().finalizeList();
    }

    /**
     * Records an entry whose white flag isWhitelisted returns as its result, so a matching
     * blacklist entry yields false even while enableAllDevices is in effect.
     */
    public static void blacklistBoard(String board) {
        Logger.info("blacklisting board " + board);
        getWhitelistStore().blacklistBoard(board);
    }

    /**
     * Version-specific blacklist; it reaches the store with the same version argument as
     * whitelistBoardOnVersion, and the store decides which of several matching entries
     * findMatchingEntry returns.
     */
    public static void blacklistBoardOnVersion(String board, int version) {
        Logger.info("blacklisting board " + board + " on version " + version);
        getWhitelistStore().blacklistBoardOnVersion(board, version);
    }

    /**
     * Takes a single modelAndDevice string rather than separate parts; its format and how it is
     * matched are defined by WhitelistStore, not here.
     */
    public static void whitelistDevice(String modelAndDevice) {
        Logger.info("whitelisting device " + modelAndDevice);
        getWhitelistStore().whitelistDevice(modelAndDevice);
    }

    /**
     * Version-specific variant of whitelistDevice; the log line includes both values so that
     * entries which differ only by version can be told apart.
     */
    public static void whitelistDeviceOnVersion(String modelAndDevice, int version) {
        Logger.info("whitelisting device " + modelAndDevice + " on version " + version);
        getWhitelistStore().whitelistDeviceOnVersion(modelAndDevice, version);
    }

    /**
     * Resolves the answer in priority order: a matching store entry wins, then the all-devices
     * flag, then (while unlocked) the device rule type. Example: with enableAllDevices called and
     * a matching blacklist entry, entry is non-null, so the second branch returns false. With no
     * entry, the flag off and the list unlocked, a table hit returns true and a miss returns false
     * after an Analytics report.
     */
    public static boolean isWhitelisted() {
        // Starts as true so that the all-devices branch and the early return in the fallback both
        // yield true without assigning it again.
        boolean result = true;
        // The store is always asked first, even when all devices are enabled, because a matching
        // entry must override that flag.
        WhitelistEntry entry =
                DeviceWhitelist.getWhitelistStore().findMatchingEntry();
        // Taken only when the flag is on and nothing matched; result keeps its initial true.
        if (DeviceWhitelist.allDevicesWhitelisted && (entry == null)) {
            Logger.info("All devices are whitelisted.");
        } else if (entry != null) {
            // The debug lines dump every field of the matching entry, which is the quickest way to
            // see which of several overlapping whitelist or blacklist calls actually matched.
            Logger.debug("Device or board matches whitelist entry: ");
            Logger.debug("  board: " + entry.board);
            Logger.debug("  device: " + entry.device);
            Logger.debug("  sdkVersion: " + entry.sdkVersion);
            Logger.debug("  white: " + entry.white);
            // The entry's own flag decides the result, which is how a blacklist entry wins over
            // enableAllDevices.
            result = entry.white;
        } else {
            // The table fallback and the Analytics report run only before finalizeWhitelist; once
            // locked, an unmatched device drops straight to the refusal below.
            if (!whitelistLocked) {
                Logger.debug("Whitelist entry not found, looking in device info list. ");
                // Calling getDeviceRule here also memoizes the rule for later callers. A rule
                // built from pending info, from the cached config or from a table entry is a
                // ConfigBackedSettings, so such a device is accepted.
                if (getDeviceRule() instanceof ConfigBackedSettings) {
                    Logger.info("Device found in info list, whitelisted!");
                    // Early return with result still true, which skips both the Analytics report
                    // and the "Blacklisted by default" log.
                    return result;
                }
                // Reached only when the list is unlocked and no config-backed rule was found, so a
                // locked list never triggers this report.
                Analytics.reportDeviceNotWhitelisted();
            }
            // Both the locked path and the unlocked table miss end here.
            Logger.info("Blacklisted by default.");
            // Refusal is the default for any device that nothing else accepted.
            result = false;
        }
        // Single exit for the flag and entry branches; the fallback branch either returns early or
        // falls through here with false.
        return result;
    }

    /**
     * Builds the fixed table of per-device encoder settings once; later calls do nothing.
     * getDeviceRule calls it only when neither pending info nor a cached config produced a rule,
     * so the table is normally built lazily, but it is public, so a caller can build it ahead of
     * time.
     */
    public static void initDeviceInfoMap() {
        // The null check makes repeated calls cheap and keeps an already built map from being
        // replaced.
        if (deviceInfoByKey == null) {
            // @formatter:off

            deviceInfoByKey = new HashMap<DeviceKey, VideoInfo>();

            // Each entry follows the same pattern: build a VideoInfo with DeviceInfoBuilderModel,
            // then put it under one DeviceKey. HashMap.put replaces any earlier value for the same
            // key, so reusing a key further down would silently override the earlier entry.
            VideoInfo XPERIA_SP = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia SP")
                    .build();
            // Keys only have to be distinct; VideoInfo values that are identical in every setting,
            // as here and in the next entry, still get separate builder calls.
            deviceInfoByKey.put(DeviceKey.xperiaSP, XPERIA_SP);

            // Same settings as the entry above, differing only in the name string.
            VideoInfo XPERIA_AX = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia AX")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaAX, XPERIA_AX);

            // Another entry identical in settings to the first; only the name and the key differ.
            VideoInfo DM015K = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Disney Mobile DM015K")
                    .build();
            deviceInfoByKey.put(DeviceKey.dm015k, DM015K);

            VideoInfo XPERIA_Z2 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Z2")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZ2, XPERIA_Z2);

            // Uses 800 as the first dimension instead of the 720 most entries use, with the same
            // second dimension of 1280.
            VideoInfo SHT22 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(800, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PAD SHT22")
                    .build();
            // Lookups reach this entry only through the key that DeviceKeyResolver returns for the
            // current device string.
            deviceInfoByKey.put(DeviceKey.sht22, SHT22);

            // Sets only the mime format and the name; dimensions, encoder name and color format
            // stay at whatever DeviceInfoBuilderModel has when a setter is not called.
            VideoInfo NOTE_3 = new DeviceInfoBuilderModel()
                    .setMimeFormat("video/avc")
                    .setName("Galaxy Note 3")
                    .build();
            // Even this sparse entry makes getDeviceRule return a ConfigBackedSettings, so
            // isWhitelisted accepts the device while the list is unlocked.
            deviceInfoByKey.put(DeviceKey.note3, NOTE_3);

            // One of two entries that share a display name; this one has a different encoder name
            // string, a codec padding rule of 4 and setUseHW2D(false), while the entry below keeps
            // the common encoder and leaves HW2D unset.
            VideoInfo SAMSUNG_GALAXY_S5_EXYNOS = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.Exynos.AVC.Encoder")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setUseHW2D(false)
                    .setName("Galaxy S5")
                    .build();
            // The two variants sit under separate keys, so which settings apply depends only on
            // the key resolved from the device string.
            deviceInfoByKey.put(DeviceKey.samsungGalaxyS5, SAMSUNG_GALAXY_S5_EXYNOS);

            // Counterpart of the entry above: same dimensions, color format and padding rule, but
            // the common encoder name and no setUseHW2D call.
            VideoInfo SAMSUNG_GALAXY_S5_MSM = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setName("Galaxy S5")
                    .build();
            deviceInfoByKey.put(DeviceKey.samsungGalaxyS5Msm, SAMSUNG_GALAXY_S5_MSM);

            // Uses 800 as the first dimension, like the other 800-by-1280 entries in this table.
            VideoInfo XPERIA_Z2_TABLET = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(800, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Z2 Tablet")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZ2tab, XPERIA_Z2_TABLET);

            // Adds a codec padding rule of 4 to the common settings, the same value used by
            // several other entries.
            VideoInfo HTC_ONE_M8 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setName("HTC One M8")
                    .build();
            deviceInfoByKey.put(DeviceKey.htcOneM8, HTC_ONE_M8);

            // Identical in settings to the common 720-by-1280 semi-planar entries; only the name
            // and key differ.
            VideoInfo SH_05F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Disney Mobile on docomo SH-05F")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh05f, SH_05F);

            // Uses the planar color format and sets no encoder name, with 768 as the first
            // dimension.
            VideoInfo F_05E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420Planar)
                    .setName("ARROWS Tab F-05E")
                    .build();
            deviceInfoByKey.put(DeviceKey.f05e, F_05E);

            // Another padding-rule-4 entry on top of the common encoder and color format.
            VideoInfo HTC_ONE_M7 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setName("HTC One M7")
                    .build();
            deviceInfoByKey.put(DeviceKey.htcOneM7, HTC_ONE_M7);

            VideoInfo F_05F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS NX F-05F")
                    .build();
            deviceInfoByKey.put(DeviceKey.f05f, F_05F);

            // Like the planar entry above in leaving the encoder name unset, but with the
            // semi-planar color format.
            VideoInfo SBM_201F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS A SoftBank 201F")
                    .build();
            deviceInfoByKey.put(DeviceKey.sbm201f, SBM_201F);

            // Common settings; only the name and key differ from the entries around it.
            VideoInfo XX203SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE Xx 203SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.xx203sh, XX203SH);

            VideoInfo ZF_JL22 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS Z FJL22")
                    .build();
            deviceInfoByKey.put(DeviceKey.zfjl22, ZF_JL22);

            VideoInfo XPERIA_A2 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia A2")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaA2, XPERIA_A2);

            // 768-by-1280 variant of the common settings.
            VideoInfo SH_10D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE sv SH-10D")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh10d, SH_10D);

            // The local variable name and the key name differ here; the map is keyed only by the
            // DeviceKey constant, so the variable name has no effect on lookups.
            VideoInfo XPERIA_TABLET_Z = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Tablet Z")
                    .build();
            deviceInfoByKey.put(DeviceKey.so03e, XPERIA_TABLET_Z);

            // As with the entry above, the key name does not follow the variable name; only the
            // key matters for lookups.
            VideoInfo SBM_301F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS A SoftBank 301F")
                    .build();
            deviceInfoByKey.put(DeviceKey.a301f, SBM_301F);

            // 768-by-1280 entry with the common encoder and color format.
            VideoInfo SH_02E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE ZETA SH-02E")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh02e, SH_02E);

            VideoInfo SH_02F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE EX SH-02F")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh02f, SH_02F);

            // Uses the planar color format together with a different encoder name string than the
            // common one; the later entry under a different key repeats this exact combination.
            VideoInfo F_04E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.Nvidia.h264.encoder")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420Planar)
                    .setName("F-04E")
                    .build();
            deviceInfoByKey.put(DeviceKey.f04e, F_04E);

            // Calls setConfigureAudio(false) on top of the common 768-by-1280 settings; the same
            // call appears on a few other entries further down.
            VideoInfo OPTIMUS_G = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setConfigureAudio(false)
                    .setName("LG G Optimus")
                    .build();
            deviceInfoByKey.put(DeviceKey.optimusG, OPTIMUS_G);

            // Common 768-by-1280 settings without extra flags.
            VideoInfo T_02D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("T-02D")
                    .build();
            deviceInfoByKey.put(DeviceKey.t02d, T_02D);

            // Padding rule 4 with the common encoder and color format.
            VideoInfo HTC_ONE_MAX = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setName("HTC One Max")
                    .build();
            deviceInfoByKey.put(DeviceKey.htcOneMax, HTC_ONE_MAX);

            VideoInfo XX302SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE Xx mini 302SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.xx302sh, XX302SH);

            // Variable and key names differ; lookups use only the key.
            VideoInfo KY_L02 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Kyocera Digno M")
                    .build();
            deviceInfoByKey.put(DeviceKey.kyl22, KY_L02);

            // 768-by-1280 entry with the common encoder and color format.
            VideoInfo SBM_200SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("PANTONE 6 200SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.sbm200sh, SBM_200SH);

            // Sets an audio encoder name instead of a video encoder name, together with a padding
            // rule of 4; it is the only entry here that calls setAudioEncoderName.
            VideoInfo HTC_ONE_X_PLUS = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setAudioEncoderName("OMX.google.aac.encoder")
                    .setCodecPaddingRule(4)
                    .setName("HTC One X+")
                    .build();
            deviceInfoByKey.put(DeviceKey.htcOneXPlus, HTC_ONE_X_PLUS);

            // 768-by-1280 common settings.
            VideoInfo FJT21_JP_KDI = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS Tab FJT21")
                    .build();
            deviceInfoByKey.put(DeviceKey.fjt21_jp_kdi, FJT21_JP_KDI);

            // Common 720-by-1280 settings.
            VideoInfo NEC_MEDIAS_X_N_04E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("NEC Medias X N-04E")
                    .build();
            deviceInfoByKey.put(DeviceKey.mediasXn04e, NEC_MEDIAS_X_N_04E);

            VideoInfo DMO16SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Disney mobile DMO16SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.dm016sh, DMO16SH);

            VideoInfo XX304SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS Xx 304SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.xx304sh, XX304SH);

            // Another setConfigureAudio(false) entry, with the same settings as the earlier one
            // that calls it.
            VideoInfo OPTIMUS_IT = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setConfigureAudio(false)
                    .setName("L-02E")
                    .build();
            deviceInfoByKey.put(DeviceKey.l02e, OPTIMUS_IT);

            // Common settings only.
            VideoInfo DROID_DNA = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("HTC Droid DNA")
                    .build();
            deviceInfoByKey.put(DeviceKey.droidDna, DROID_DNA);

            // Variable and key names differ here too; only the key is used for lookups.
            VideoInfo TORQUE_G01 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Kyocera TORQUE G01")
                    .build();
            deviceInfoByKey.put(DeviceKey.kyy24, TORQUE_G01);

            // Leaves the encoder name unset while keeping the semi-planar color format and
            // 720-by-1280 dimensions.
            VideoInfo F_02E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS X F-02E")
                    .build();
            deviceInfoByKey.put(DeviceKey.f02e, F_02E);

            // The three entries starting here share identical settings and differ only in name and
            // key.
            VideoInfo URBANO_L02 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("URBANO L02")
                    .build();
            deviceInfoByKey.put(DeviceKey.kyy22, URBANO_L02);

            VideoInfo URBANO_L03 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("URBANO L03")
                    .build();
            deviceInfoByKey.put(DeviceKey.kyy23, URBANO_L03);

            VideoInfo URBANO_L01 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("URBANO L01")
                    .build();
            deviceInfoByKey.put(DeviceKey.kyy21, URBANO_L01);

            // 768-by-1280 common settings.
            VideoInfo SH_07E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE si SH-07E")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh07e, SH_07E);

            // Common 720-by-1280 settings.
            VideoInfo F_03F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Disney Mobile on docomo F-03F")
                    .build();
            deviceInfoByKey.put(DeviceKey.f03f, F_03F);

            // 768-by-1280 common settings; the variable name does not match the key.
            VideoInfo LG_ISAI = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("LG isai LGL22 / LG G2")
                    .build();
            deviceInfoByKey.put(DeviceKey.lgl22, LG_ISAI);

            // Same settings as the entry above under its own key.
            VideoInfo LG_G_FLEX = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("LG G Flex")
                    .build();
            deviceInfoByKey.put(DeviceKey.lgl23, LG_G_FLEX);

            // Same settings again; three consecutive entries here are identical apart from name
            // and key.
            VideoInfo LGL24 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("LG isai LGL24 / LG G3")
                    .build();
            deviceInfoByKey.put(DeviceKey.lgl24, LGL24);

            // Repeats the planar color format and alternate encoder name of the earlier entry that
            // uses them.
            VideoInfo F_10D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.Nvidia.h264.encoder")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420Planar)
                    .setName("F-10D")
                    .build();
            deviceInfoByKey.put(DeviceKey.f10d, F_10D);

            // Common 720-by-1280 settings.
            VideoInfo XPERIA_A = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia A")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaA, XPERIA_A);

            // Keeps the semi-planar color format and 720-by-1280 dimensions but uses a different
            // encoder name string than the common one.
            VideoInfo NOTE_2 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.SEC.AVC.Encoder")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Galaxy Note 2")
                    .build();
            deviceInfoByKey.put(DeviceKey.note2, NOTE_2);

            // Common settings.
            VideoInfo XPERIA_Z = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Z")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZ, XPERIA_Z);

            // 768-by-1280 common settings.
            VideoInfo WX10K = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("WX10K")
                    .build();
            deviceInfoByKey.put(DeviceKey.wx10k, WX10K);

            VideoInfo XPERIA_V = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia V")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaV, XPERIA_V);

            // The run of entries starting here mixes 720 and 768 as the first dimension while
            // keeping the same encoder and color format.
            VideoInfo SHL21 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE SERIE SHL21 Pro")
                    .build();
            deviceInfoByKey.put(DeviceKey.shl21, SHL21);

            VideoInfo SHL22 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE SERIE SHL22")
                    .build();
            deviceInfoByKey.put(DeviceKey.shl22, SHL22);

            VideoInfo SHL23 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE SERIE SHL23")
                    .build();
            deviceInfoByKey.put(DeviceKey.shl23, SHL23);

            VideoInfo SHL24 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE SERIE mini SHL24")
                    .build();
            deviceInfoByKey.put(DeviceKey.shl24, SHL24);

            VideoInfo SHL25 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE SERIE SHL25")
                    .build();
            deviceInfoByKey.put(DeviceKey.shl25, SHL25);

            // Common 720-by-1280 settings.
            VideoInfo SBM_205SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE ss 205SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.sbm205sh, SBM_205SH);

            // Common settings.
            VideoInfo VEGA_PTL21 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Pantech VEGA PTL21")
                    .build();
            deviceInfoByKey.put(DeviceKey.vegaPtl21, VEGA_PTL21);

            // Leaves the encoder name unset but keeps the color format and dimensions of the
            // common entries.
            VideoInfo XPERIA_ZL = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia ZL")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZL, XPERIA_ZL);

            // 768-by-1280 common settings.
            VideoInfo INFOBAR_A02 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("INFOBAR A02")
                    .build();
            deviceInfoByKey.put(DeviceKey.infobarA02, INFOBAR_A02);

            // 768-by-1280 common settings.
            VideoInfo SCL21 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("scl21")
                    .build();
            deviceInfoByKey.put(DeviceKey.scl21, SCL21);

            // Variable and key names differ; only the key matters.
            VideoInfo HOLLOW_SH_04E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE EX SH-04E")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh04e, HOLLOW_SH_04E);

            // Second pair that shares a display name: this one has the alternate encoder name,
            // padding rule 4 and setUseHW2D(false), matching the earlier pair's first half.
            VideoInfo SAMSUNG_GALAXY_S4_EXYNOS = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.Exynos.AVC.Encoder")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setUseHW2D(false)
                    .setName("Galaxy S4")
                    .build();
            deviceInfoByKey.put(DeviceKey.samsungGalaxyS4, SAMSUNG_GALAXY_S4_EXYNOS);

            // Counterpart with the common encoder name and padding rule 4 but no setUseHW2D call,
            // mirroring the earlier pair's second half.
            VideoInfo SAMSUNG_GALAXY_S4_MSM = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setName("Galaxy S4")
                    .build();
            deviceInfoByKey.put(DeviceKey.samsungGalaxyS4Msm, SAMSUNG_GALAXY_S4_MSM);

            // 768-by-1280 common settings.
            VideoInfo F_02F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS Tab F-02F")
                    .build();
            deviceInfoByKey.put(DeviceKey.f02f, F_02F);

            // Common 720-by-1280 settings.
            VideoInfo XPERIA_Z1 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Z1")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZ1, XPERIA_Z1);

            // Common settings.
            VideoInfo XPERIA_Z3 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Z3")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZ3, XPERIA_Z3);

            // Has the smallest first dimension in the table (384 by 640), its own encoder name
            // string, setSwapUV(true) and padding rule 4; it is the only entry that calls
            // setSwapUV.
            VideoInfo HUAWEI_MEDIA_PAD_X = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(384, 640))
                    .setEncoderName("OMX.k3.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setSwapUV(true)
                    .setCodecPaddingRule(4)
                    .setName("Huawei Media Pad X")
                    .build();
            deviceInfoByKey.put(DeviceKey.huaweiMediaPadX, HUAWEI_MEDIA_PAD_X);

            // Common 720-by-1280 settings.
            VideoInfo F_01F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS NX F-01F")
                    .build();
            deviceInfoByKey.put(DeviceKey.f01f, F_01F);

            // Leaves the encoder name unset with 768-by-1280 dimensions and the semi-planar color
            // format.
            VideoInfo SH_08E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PAD SH-08E")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh08e, SH_08E);

            // Another setConfigureAudio(false) entry with 768-by-1280 dimensions.
            VideoInfo L_05D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setConfigureAudio(false)
                    .setName("L-05D")
                    .build();
            deviceInfoByKey.put(DeviceKey.l05d, L_05D);

            // Common settings.
            VideoInfo XX303SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE Xx mini 303SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.xx303sh, XX303SH);

            // Sets dimensions, mime format and name only; color format and encoder name are left
            // to builder defaults.
            VideoInfo MOTO_G = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setMimeFormat("video/avc")
                    .setName("Motorola Moto G")
                    .build();
            deviceInfoByKey.put(DeviceKey.motoG, MOTO_G);

            // Common 720-by-1280 settings.
            VideoInfo SH_01E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE si SH-01E")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh01e, SH_01E);

            VideoInfo SH_01F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE ZETA SH-01F")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh01f, SH_01F);

            // Sets no mime format, encoder name or color format, only 800-by-1280 dimensions and
            // padding rule 4.
            VideoInfo NEXUS_10 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(800, 1280))
                    .setCodecPaddingRule(4)
                    .setName("Nexus 10")
                    .build();
            deviceInfoByKey.put(DeviceKey.nexus10, NEXUS_10);

            // Common settings.
            VideoInfo NEC_MEDIAS_X_N_06E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("NEC Medias X N-06E")
                    .build();
            deviceInfoByKey.put(DeviceKey.mediasXn06e, NEC_MEDIAS_X_N_06E);

            // Common settings.
            VideoInfo MOTO_X = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Motorola Moto X")
                    .build();
            deviceInfoByKey.put(DeviceKey.motoX, MOTO_X);

            // 768-by-1280 common settings.
            VideoInfo WX04SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("WX04SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.wx04sh, WX04SH);

            // Padding rule 4 on top of the common encoder and color format.
            VideoInfo SAMSUNG_GALAXY_MEGA_6_3 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setName("Samsung Galaxy Mega 6.3")
                    .build();
            deviceInfoByKey.put(DeviceKey.samsungGalaxyMega6pt3, SAMSUNG_GALAXY_MEGA_6_3);

            // 768-by-1280 common settings.
            VideoInfo N03E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Disney Mobile on docomo N-03E")
                    .build();
            deviceInfoByKey.put(DeviceKey.n03e, N03E);

            // Three consecutive 768-by-1280 entries with identical settings follow.
            VideoInfo HTL23 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("HTC J Butterfly HTL23")
                    .build();
            deviceInfoByKey.put(DeviceKey.htl23, HTL23);

            VideoInfo HTL22 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("HTC J One")
                    .build();
            deviceInfoByKey.put(DeviceKey.htl22, HTL22);

            VideoInfo HTL21 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("HTC J Butterfly")
                    .build();
            deviceInfoByKey.put(DeviceKey.htl21, HTL21);

            // 768-by-1280 common settings.
            VideoInfo SH_09D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("SH-09D")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh09d, SH_09D);

            // Key name and variable name differ; the key governs lookups.
            VideoInfo SBM_202F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS A SoftBank 202F")
                    .build();
            deviceInfoByKey.put(DeviceKey.a202f, SBM_202F);

            // Common settings.
            VideoInfo DIGNO_R = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Kyocera Digno R")
                    .build();
            deviceInfoByKey.put(DeviceKey.dignoR, DIGNO_R);

            // Common settings.
            VideoInfo ELUGA_X_P_02 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ELUGA X P-02")
                    .build();
            deviceInfoByKey.put(DeviceKey.elugaX, ELUGA_X_P_02);

            // Common settings.
            VideoInfo ELUGA_P = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ELUGA P")
                    .build();
            deviceInfoByKey.put(DeviceKey.elugaP, ELUGA_P);

            // 768-by-1280 common settings.
            VideoInfo FJL21 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("FJL21")
                    .build();
            deviceInfoByKey.put(DeviceKey.fjl21, FJL21);

            // setConfigureAudio(false) entry; its variable name does not match its key, and only
            // the key is used for lookups.
            VideoInfo OPTIMUS_IT_LGL25 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setConfigureAudio(false)
                    .setName("LG Optimus it L-05E")
                    .build();
            deviceInfoByKey.put(DeviceKey.optimusIt, OPTIMUS_IT_LGL25);

            // Common settings.
            VideoInfo CRYSTAL_305SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS CRYSTAL 305SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.crystal305SH, CRYSTAL_305SH);

            // Common settings.
            VideoInfo XPERIA_Z1F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Z1f")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZ1f, XPERIA_Z1F);

            // Common 720-by-1280 settings.
            VideoInfo SH_06E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE ZETA SH-06E")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh06e, SH_06E);

            // 800-by-1280 variant of the common settings.
            VideoInfo SH_06F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(800, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PAD SH-06F")
                    .build();
            deviceInfoByKey.put(DeviceKey.sh06f, SH_06F);

            // Like the sparse entry earlier that omits the encoder and color format, but with
            // 720-by-1280 dimensions set.
            VideoInfo NOTE_EDGE = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setMimeFormat("video/avc")
                    .setName("Galaxy Note Edge")
                    .build();
            deviceInfoByKey.put(DeviceKey.noteEdge, NOTE_EDGE);

            // Common settings.
            VideoInfo DROID_MAXX = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Motorola Droid Maxx")
                    .build();
            deviceInfoByKey.put(DeviceKey.droidMaxx, DROID_MAXX);

            // setConfigureAudio(false) entry; the variable name does not match the key.
            VideoInfo LGL25 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setConfigureAudio(false)
                    .setName("LG Optimus G Pro")
                    .build();
            deviceInfoByKey.put(DeviceKey.optimusGPro, LGL25);

            // Common settings.
            VideoInfo XPERIA_Z_ULTRA = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia Z Ultra")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZUltra, XPERIA_Z_ULTRA);

            // Common settings.
            VideoInfo XPERIA_ZL2 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia ZL2")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaZL2, XPERIA_ZL2);

            // Sets no dimensions and no encoder name, only the mime format, the semi-planar color
            // format and the name.
            VideoInfo HUAWEI_H60 = new DeviceInfoBuilderModel()
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Huawei")
                    .build();
            deviceInfoByKey.put(DeviceKey.huaweiH60, HUAWEI_H60);

            // The only entry that calls setConfigureVideo(false), and it also calls
            // setConfigureAudio(false).
            VideoInfo GALAXY_NOTE = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setConfigureVideo(false)
                    .setConfigureAudio(false)
                    .setName("Galaxy Note")
                    .build();
            deviceInfoByKey.put(DeviceKey.sc05d, GALAXY_NOTE);

            // Common settings.
            VideoInfo N05E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("MEDIAS W N-05E")
                    .build();
            deviceInfoByKey.put(DeviceKey.n05e, N05E);

            // Common settings.
            VideoInfo F07E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Disney Mobile on docomo F-07E")
                    .build();
            deviceInfoByKey.put(DeviceKey.f07e, F07E);

            // Common settings.
            VideoInfo DROID_MINI = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Motorola Droid Mini")
                    .build();
            deviceInfoByKey.put(DeviceKey.droidMini, DROID_MINI);

            // 768-by-1280 common settings.
            VideoInfo SBM206SH = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("AQUOS PHONE Xx 206SH")
                    .build();
            deviceInfoByKey.put(DeviceKey.sbm206sh, SBM206SH);

            // 768-by-1280 common settings.
            VideoInfo XPERIA_GX_SO04D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia GX SO-04D")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaGX, XPERIA_GX_SO04D);

            // Common settings.
            VideoInfo HTC_Butterfly_HTL28 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("HTC Butterfly")
                    .build();
            deviceInfoByKey.put(DeviceKey.butterfly, HTC_Butterfly_HTL28);

            // Common settings.
            VideoInfo Xperia_UL_SOL24 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia UL")
                    .build();
            deviceInfoByKey.put(DeviceKey.xperiaUL, Xperia_UL_SOL24);

            // Like the 800-by-1280 entry above that sets only dimensions and padding, but with
            // 720-by-1280 dimensions and padding rule 4.
            VideoInfo NEXUS_5 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setCodecPaddingRule(4)
                    .setName("Nexus 5")
                    .build();
            deviceInfoByKey.put(DeviceKey.nexus5, NEXUS_5);

            // The only entry with padding rule 6; it sets no mime format, encoder name or color
            // format.
            VideoInfo NEXUS_4 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setCodecPaddingRule(6)
                    .setName("Nexus 4")
                    .build();
            deviceInfoByKey.put(DeviceKey.nexus4, NEXUS_4);

            // Padding rule 5, and the only entry that calls addUnsupportedRenderer, passing three
            // strings in a fixed order.
            VideoInfo NEXUS_7 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(800, 1280))
                    .setCodecPaddingRule(5)
                    .setName("Nexus 7")
                    .addUnsupportedRenderer("1.1", "NVIDIA Corporation", "NVIDIA AP")
                    .build();
            deviceInfoByKey.put(DeviceKey.nexus7, NEXUS_7);

            // Same dimensions and padding rule 5 as the entry above, but with no unsupported
            // renderer.
            VideoInfo NEXUS_7_HD = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(800, 1280))
                    .setCodecPaddingRule(5)
                    .setName("Nexus 7 HD")
                    .build();
            deviceInfoByKey.put(DeviceKey.nexus7HD, NEXUS_7_HD);

            // Common settings; the key name differs from the variable name.
            VideoInfo A_101F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS A SoftBank 101F")
                    .build();
            deviceInfoByKey.put(DeviceKey.sbm101f, A_101F);

            // Common settings.
            VideoInfo XPERIA_SX_SO_05D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia SX")
                    .build();
            deviceInfoByKey.put(DeviceKey.so05d, XPERIA_SX_SO_05D);

            // 768-by-1280 common settings.
            VideoInfo N_07D = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Medias X N-07D")
                    .build();
            deviceInfoByKey.put(DeviceKey.n07d, N_07D);

            // Common settings.
            VideoInfo F_06E = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("ARROWS NX F-06E")
                    .build();
            deviceInfoByKey.put(DeviceKey.f06e, F_06E);

            // Common settings.
            VideoInfo F_06F = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Rakuraku Smartphone 3 F-06F")
                    .build();
            deviceInfoByKey.put(DeviceKey.f06f, F_06F);

            // Third pair sharing a display name: this half uses the common encoder with padding
            // rule 4.
            VideoInfo SAMSUNG_GALAXY_S3_MSM = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setName("Galaxy S3")
                    .build();
            deviceInfoByKey.put(DeviceKey.samsungGalaxyS3Msm, SAMSUNG_GALAXY_S3_MSM);

            // Other half of the pair: no encoder name, padding rule 4 and setUseHW2D(false).
            VideoInfo SAMSUNG_GALAXY_S3 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setCodecPaddingRule(4)
                    .setUseHW2D(false)
                    .setName("Galaxy S3")
                    .build();
            deviceInfoByKey.put(DeviceKey.samsungGalaxyS3, SAMSUNG_GALAXY_S3);

            // Leaves the encoder name unset, with the common dimensions and color format.
            VideoInfo Mi2 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(720, 1280))
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xiaomi MI 2")
                    .build();
            deviceInfoByKey.put(DeviceKey.mi2, Mi2);

            // 768-by-1280 common settings.
            VideoInfo SOL21 = new DeviceInfoBuilderModel()
                    .setEncoderDimensions(new DimensionsModel(768, 1280))
                    .setEncoderName("OMX.qcom.video.encoder.avc")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .setName("Xperia VL")
                    .build();
            deviceInfoByKey.put(DeviceKey.sol21, SOL21);

            // The builder chain starts with setName here, unlike the other entries; its dimensions
            // of 480 by 640 are among the smallest in the table, and it uses its own encoder name
            // string.
            VideoInfo DUCATI_2FHD = new DeviceInfoBuilderModel()
                    .setName("Acer Iconia Tab 8")
                    .setEncoderDimensions(new DimensionsModel(480, 640))
                    .setEncoderName("OMX.Intel.hw_ve.h264")
                    .setMimeFormat("video/avc")
                    .setColorFormat(COLOR_FormatYUV420SemiPlanar)
                    .build();
            // Last entry; any entry added after it must still be inside the null-check block, or
            // it would be put again on every call.
            deviceInfoByKey.put(DeviceKey.ducati2fhd, DUCATI_2FHD);

            // @formatter:on
        }
    }

    /**
     * Records an entry with which findMatchingEntry can later return a false white flag for this
     * device string; the log line is written before the store is touched.
     */
    public static void blacklistDevice(String modelAndDevice) {
        Logger.info("blacklisting device " + modelAndDevice);
        getWhitelistStore().blacklistDevice(modelAndDevice);
    }

    /**
     * Version-specific device blacklist; the version goes unchanged to the store, which decides
     * how it is matched.
     */
    public static void blacklistDeviceOnVersion(String modelAndDevice, int version) {
        Logger.info("blacklisting device " + modelAndDevice + " on version " + version);
        getWhitelistStore().blacklistDeviceOnVersion(modelAndDevice, version);
    }

    /**
     * Resolves and memoizes the rule in priority order. Example: with no pending info and no
     * cached config, the device string resolves to a key that has a table entry, so a
     * ConfigBackedSettings over that VideoInfo is stored and returned; on later calls the first
     * check sees a non-null memo and every branch is skipped. An unknown device gets a
     * DefaultDeviceRule, which is memoized as well.
     */
    public static DeviceRule getDeviceRule() {
        // All source lookups are skipped once a rule is stored, so the config cache is read at
        // most once between resets.
        if (cachedRule == null) {
            if (pendingDeviceInfo != null) {
                // Pending info wins over the cache even when both exist.
                cachedRule = new ConfigBackedSettings(pendingDeviceInfo);
            } else if (DeviceConfigCache.hasCachedConfig()) {
                // Runs only when hasCachedConfig reported a config; the load can still return
                // null, which is handled by the check below.
                DeviceInfoBuilderModel infoBuilder = DeviceConfigCache.loadDeviceConfig();
                // A null load leaves the memo empty, so the table lookup below gets a chance
                // instead of failing.
                if (infoBuilder != null) {
                    // The builder is built here, so each rebuild after a reset gives a fresh
                    // VideoInfo from the cached config.
                    cachedRule = new ConfigBackedSettings(infoBuilder.build());
                }
            }
        }

        // Checked again because the cache path can leave the memo null.
        if (cachedRule == null) {
            // The table is built lazily here; devices served by pending info or the cached config
            // never cause it to be built.
            initDeviceInfoMap();
            // The device string is the only input used to find a table entry; it goes straight to
            // DeviceKeyResolver below.
            String model = Norratia.getDevice();
            String board = Norratia.getBoard();
            int versionSDKInt = Build.VERSION.SDK_INT;
            // Matching goes only through the key resolved from Norratia.getDevice(). A null key, or
            // a key with no table entry, leads to the default rule.
            DeviceKey deviceKey = DeviceKeyResolver.fromDevice(model);

            // If info for the current device is available in this class, apply it.
            if (deviceKey != null) {
                // HashMap.get returns null for a key that has no entry, which sends the device to
                // the default rule below.
                VideoInfo videoInfo = deviceInfoByKey.get(deviceKey);
                if (videoInfo != null) {
                    // Same wrapper type as the pending and cached paths, which is what lets
                    // isWhitelisted accept any of them with one instanceof check.
                    cachedRule = new ConfigBackedSettings(videoInfo);
                }
            }
        }

        // If we got here, info for the current device isn't available, and we'll
        // use default values.
        if (cachedRule == null) {
            // The default rule is memoized too, so the cache and table are not consulted again
            // until setPendingDeviceInfo clears the memo.
            cachedRule = new DefaultDeviceRule();
        }

        // Never null: the final check guarantees a rule on every path.
        return cachedRule;
    }

    /**
     * Collects the four static codec fields into a new JSONObject on each call, reading the
     * current field values, and returns it even if a put fails.
     */
    public static JSONObject getCodecInfoJson() {
        JSONObject codecInfo = new JSONObject();

        try {
            // With the platform's org.json, putting a null value removes the key, so a field that
            // was never assigned is simply absent from the result rather than present as null.
            codecInfo.put("AudioFormat", audioFormat);
            // The MediaFormat object itself is stored as the value, not a string or map form of
            // it.
            codecInfo.put("VideoFormat", videoFormat);
            codecInfo.put("AudioCodecInfo", audioCodecInfo);
            codecInfo.put("VideoCodecInfo", videoCodecInfo);
        } catch (JSONException e) {
            // The exception is only printed; keys put before the failing one stay in the object
            // that is returned.
            e.printStackTrace();
        }

        // A fresh object on each call, so changing it does not affect the static fields or later
        // calls.
        return codecInfo;
    }

    /**
     * Lazily creates the single store on first use; it is private, so the public whitelist and
     * blacklist methods and isWhitelisted are the only way in.
     */
    private static WhitelistStore getWhitelistStore() {
        // The null check is the only guard against creating a second store, and it runs without
        // any locking.
        if (whitelistStore == null) {
            whitelistStore = new WhitelistStore();
        }
        // Returns the same instance on every call after the first, so entries added earlier are
        // visible to later lookups.
        return whitelistStore;
    }
}

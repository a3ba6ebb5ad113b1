package com.duowan.groundhog.mctools.activity.addon;

import com.selbezo.model.persistence.AddonItem;
import com.selbezo.pesdk.archive.WorldItem;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The installed add-ons: importing a downloaded or exported add-on zip, finding, applying to a
 * world and deleting them (AddonManager2; PackAddonManager for the newer manifests).
 */
public interface AddonManager {
    /** Unpacks the add-on's zip (getZipPath), installs its packs and records it; false when it holds no usable pack. */
    boolean importZip(AddonItem addon);

    /** Writes the signed-in user's key file into an encrypted pack's folder. */
    void writeUserKey(File packDir);

    /** Whether the folder holds a pack with a readable id and version. */
    boolean hasValidPack(File dir);

    /** The installed add-ons, by pack id and version. */
    Map<PackKey, AddonItem> getAllAddons();

    AddonItem findAddonByName(String addonName);

    AddonItem findAddonById(Long id);

    boolean isAppliedTo(AddonItem addon, WorldItem world);

    /** Adds the add-on to the world (copying its packs) or takes it off the world's pack lists. */
    void applyToWorld(AddonItem addon, WorldItem world, boolean isToAdd);

    void deleteAddons(List<AddonItem> addons);
}

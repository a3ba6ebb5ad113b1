package com.duowan.groundhog.mctools.activity.addon;

import com.google.gson.annotations.SerializedName;

/**
 * The header of a pack's manifest: the pack's id and version (read from "pack_id" and
 * "packs_version" of an old header; the newer format's uuid and version are set by the managers).
 */
public class PackManifest {
    @SerializedName("pack_id")
    private String packId;
    @SerializedName("packs_version")
    private String packsVersion;

    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }

    public String getPacksVersion() {
        return packsVersion;
    }

    public void setPacksVersion(String packsVersion) {
        this.packsVersion = packsVersion;
    }
}

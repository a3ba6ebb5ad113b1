package com.duowan.groundhog.mctools.activity.addon;

import com.google.gson.annotations.SerializedName;

/**
 * A pack as a world's pack list names it: its id and version ({"pack_id": ..., "version": ...}
 * in world_behavior_packs.json and world_resource_packs.json). Two keys are equal when both are.
 */
public class PackKey {
    @SerializedName("pack_id")
    public String packId;
    public String version;

    public PackKey(String packId, String version) {
        this.packId = packId;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PackKey)) {
            return false;
        }
        PackKey other = (PackKey) o;
        return (packId == null ? other.packId == null : packId.equals(other.packId))
                && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public int hashCode() {
        return (packId == null ? 0 : packId.hashCode()) * 31 + (version == null ? 0 : version.hashCode());
    }
}

package com.selbezo.pesdk.launcher;

import com.selbezo.pesdk.util.LauncherMcVersion;

/**
 * The installed game version as the launcher sees it, and the launcher plugin that serves it.
 */
public class LauncherVersion {

    private int region = 0;
    private LauncherMcVersion mcVersion = null;

    /** True until setVersion has been given a game version (none is installed, or after reset). */
    public boolean requireInit() {
        return mcVersion == null;
    }

    public void setVersion(int region, LauncherMcVersion mcVersion) {
        this.region = region;
        this.mcVersion = mcVersion;
    }

    public void reset() {
        region = 0;
        mcVersion = null;
    }

    public int getRegion() {
        return region;
    }

    public LauncherMcVersion getMcVersion() {
        return mcVersion;
    }

    /**
     * The plugin asset for the game version: lp100.dat for 1.0, lp110.dat for 1.1, lp120.dat for 1.2
     * up to 1.2.12 and lp130.dat from 1.2.13 on (the newest plugin, see LauncherFuncDefault). Null
     * when no plugin serves the version.
     */
    public String getPluginFileName() {
        if (mcVersion == null || mcVersion.getMajor() == null || mcVersion.getMajor() != 1) {
            return null;
        }
        int minor = mcVersion.getMinor() == null ? 0 : mcVersion.getMinor();
        int patch = mcVersion.getPatch() == null ? 0 : mcVersion.getPatch();
        String series;
        if (minor == 0) {
            series = "100";
        } else if (minor == 1) {
            series = "110";
        } else if (minor == 2 && patch < 13) {
            series = "120";
        } else {
            series = "130";
        }
        return "lp" + series + ".dat";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LauncherVersion)) {
            return false;
        }
        LauncherVersion other = (LauncherVersion) o;
        String mine = mcVersion == null ? null : mcVersion.toString();
        String theirs = other.mcVersion == null ? null : other.mcVersion.toString();
        return region == other.region && (mine == null ? theirs == null : mine.equals(theirs));
    }

    @Override
    public int hashCode() {
        return region * 31 + (mcVersion == null ? 0 : mcVersion.toString().hashCode());
    }

    @Override
    public String toString() {
        return "LauncherVersion[region=" + region + ", mc=" + mcVersion + "]";
    }
}

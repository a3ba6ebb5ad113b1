/*
 * Parses dotted version strings into major, minor, patch and beta numbers and compares two
 * versions. fromVersionString splits the string on dots and passes each part through parse.
 * isNewer compares field by field, and a later field decides only when all earlier fields are
 * equal.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McVersion implements Serializable {
    private static final long serialVersionUID = -7430327842066682977L;

    /**
     * A part starting with this has its first character dropped before parsing, so "b3" yields 3
     * in whichever position it appears.
     */
    private static final String BETA_PREFIX = "b";

    /**
     * Defaults of 0 let missing parts compare as 0.
     */
    private Integer major = 0;
    private Integer minor = 0;
    private Integer patch = 0;
    private Integer beta = 0;

    /**
     * Number of dot-separated parts, including any past the fourth; it stays 0 for both
     * constructors and for null or empty input.
     */
    private int len;

    public static McVersion fromVersionString(String versionStr) {

        if (versionStr == null || versionStr.length() == 0) {
            return new McVersion();
        }
        McVersion retV = new McVersion();
        // The regex "[.]" matches a literal dot, and split drops trailing empty strings, so "1.2."
        // yields two parts and len 2.
        String[] versionParts = versionStr.split("[.]");
        if (versionParts.length > 0) {
            retV.setMajor(parse(versionParts[0]));
        }
        if (versionParts.length > 1) {
            retV.setMinor(parse(versionParts[1]));
        }
        if (versionParts.length > 2) {
            retV.setPatch(parse(versionParts[2]));
        }
        if (versionParts.length > 3) {
            retV.setBeta(parse(versionParts[3]));
        }
        retV.setLen(versionParts.length);
        return retV;
    }

    /**
     * Any part that fails to parse, such as "rc1", an empty part or a bare "b", becomes 0 instead
     * of throwing.
     */
    private static Integer parse(String versionPart) {
        try {
            return Integer.parseInt(versionPart.startsWith(BETA_PREFIX) ? versionPart.substring(1) : versionPart);
        } catch (Exception rE) {
            return 0;
        }
    }

    public McVersion() {

    }

    public McVersion(Integer major, Integer minor, Integer patch, Integer beta) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.beta = beta;
    }

    public Integer getBeta() {
        return beta;
    }

    public int getLen() {
        return this.len;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getPatch() {
        return patch;
    }

    public boolean isNewer(McVersion version) {
        if (major > version.major) {
            return true;
        } else if (major.equals(version.major)) {
            if (minor > version.minor) {
                return true;
            } else if (minor.equals(version.minor)) {
                if (patch > version.patch) {
                    return true;
                } else if (patch.equals(version.patch)) {
                    if (beta > version.beta) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setBeta(Integer beta) {
        this.beta = beta;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public void setPatch(Integer patch) {
        this.patch = patch;
    }

}

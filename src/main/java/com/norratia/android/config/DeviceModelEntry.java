/*
 * Holds one GL renderer triple and compares it field by field without regard to case, so two
 * entries that differ only in letter case are equal and hash alike.
 */
package com.norratia.android.config;

/** A GL renderer (version, vendor, renderer name) that a device configuration refuses. */
public class DeviceModelEntry {
    public final String version;
    public final String vendor;
    public final String renderer;

    public DeviceModelEntry(String version, String vendor, String renderer) {
        this.version = version;
        this.vendor = vendor;
        this.renderer = renderer;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeviceModelEntry)) {
            return false;
        }
        DeviceModelEntry entry = (DeviceModelEntry) other;
        return same(version, entry.version) && same(vendor, entry.vendor) && same(renderer, entry.renderer);
    }

    private static boolean same(String a, String b) {
        // A null field equals only another null; otherwise case is ignored, so "Adreno" and
        // "ADRENO" match.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        // Lower-casing the joined fields keeps the hash in step with the case-blind equals, and
        // the fixed English locale stops the result from changing with the device's default
        // locale. A null field joins as the text "null".
        return (version + "|" + vendor + "|" + renderer).toLowerCase(java.util.Locale.ENGLISH).hashCode();
    }
}

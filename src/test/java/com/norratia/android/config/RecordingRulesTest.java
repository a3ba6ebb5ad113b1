/*
 * Checks the rules that decide whether the SDK records on a device and at which sizes. The first
 * test covers the default rule used when no configured entry names the device. The other tests
 * cover a store of board and device entries, matched against the Build fields that each test sets
 * by reflection.
 */
package com.norratia.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.norratia.android.server.model.sdk.DimensionsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The rules deciding whether and at what sizes the SDK records on a device. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
    @Test
    public void aDeviceNoConfigurationNamesRecordsItsScreenSizeAndItsHalves() {
        DefaultDeviceRule rule = new DefaultDeviceRule();
        assertTrue(rule.isRecordingEnabled());
        // For a 1920x1080 screen the expected list starts with that size and halves it twice,
        // giving 1920x1080, 960x540 and 480x270, and it holds exactly these three entries.
        assertEquals(Arrays.asList(new DimensionsModel(1920, 1080), new DimensionsModel(960, 540), new DimensionsModel(480, 270)),
                rule.getSupportedDimensions(new DimensionsModel(1920, 1080)));
        // odd sizes are rounded down to even ones, which the encoder needs
        assertEquals(new DimensionsModel(400, 240), rule.getSupportedDimensions(new DimensionsModel(801, 481)).get(1));
        // The default rule is expected to return the requested frame rate unchanged.
        assertEquals(30, rule.getFrameRate(true, 30));
    }

    @Test
    public void aDeviceEntryDecidesBeforeABoardEntryAndVersionsMustMatch() {
        // Robolectric lets the static Build fields be overwritten by reflection, and the store's
        // lookup reads them to find the current board and device.
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "msm8974");
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "hammerhead");
        WhitelistStore store = new WhitelistStore();
        // The board is whitelisted in upper case while Build.BOARD is lower case, so the test
        // expects board matching to ignore case.
        store.whitelistBoard("MSM8974");
        // This blacklist is tied to the next SDK version, so it does not match the running version
        // and the board whitelist decides.
        store.blacklistDeviceOnVersion("hammerhead", Build.VERSION.SDK_INT + 1);
        assertTrue(store.findMatchingEntry().white);

        // This device entry has no version, so it matches. The test expects it to win over the
        // board whitelist, and the matching entry then reports this device.
        store.blacklistDevice("hammerhead");
        assertFalse(store.findMatchingEntry().white);
        assertEquals("hammerhead", store.findMatchingEntry().device);
    }

    @Test
    public void nothingIsAddedToAFinalizedList() {
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "exynos5");
        WhitelistStore store = new WhitelistStore();
        // After finalizeList the next blacklistBoard call is expected to add nothing, so no entry
        // matches even though the board name is the same.
        store.finalizeList();
        store.blacklistBoard("exynos5");
        assertNull(store.findMatchingEntry());
        // A device name with no known key resolves to null.
        assertNull(DeviceKeyResolver.fromDevice("no-such-phone"));
    }
}

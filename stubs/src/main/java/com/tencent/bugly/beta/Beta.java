// Stand-in for Bugly's upgrade SDK (Beta; served as crashreport_upgrade, but it asks its maker's
// fixed hosts): an app-store service, not rebuilt; it finds no upgrade.
package com.tencent.bugly.beta;

public class Beta {
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
    }
}

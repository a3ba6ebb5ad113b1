// Stand-in for Baidu's cyberplayer VersionManager (not served): it tells the device's CPU type,
// but no download of the player's native libraries can be had, so none is offered.
package com.baidu.cyberplayer.utils;

import android.os.Build;

public class VersionManager {
    public enum CPU_TYPE { ARM, ARM64, X86, X86_64, UNKNOWN }

    /** Answer to the CPU query: the type and an error code (0: found). */
    public interface a_2 {
        void a(CPU_TYPE cpuType, int errorCode);
    }

    /** Answer to the download query: the URL of the libraries and an error code (0: found). */
    public interface b_2 {
        void a(String url, int errorCode);
    }

    public static final int ERROR_NO_DOWNLOAD = -1;

    private static final VersionManager instance = new VersionManager();

    public static VersionManager a() {
        return instance;
    }

    public void a(int timeout, String apiKey, String secretKey, a_2 callback) {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        CPU_TYPE type = abi.startsWith("arm64") ? CPU_TYPE.ARM64 : abi.startsWith("arm") ? CPU_TYPE.ARM
                : abi.equals("x86_64") ? CPU_TYPE.X86_64 : abi.equals("x86") ? CPU_TYPE.X86 : CPU_TYPE.UNKNOWN;
        callback.a(type, type == CPU_TYPE.UNKNOWN ? ERROR_NO_DOWNLOAD : 0);
    }

    public void a(int timeout, CPU_TYPE cpuType, String apiKey, String secretKey, b_2 callback) {
        callback.a(null, ERROR_NO_DOWNLOAD);
    }
}

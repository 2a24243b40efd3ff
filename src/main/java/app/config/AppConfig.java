/*
 * Keeps process-wide settings and status flags as mutable public static fields with no
 * synchronization, so any class can read or overwrite them at any time. VersionInfo copies several
 * values from the version JSON into these fields, and it reads cpuArch, channel, useLocalVersion
 * and appVersion while it builds versions and URLs. ResourcePath reads channel as a folder
 * segment. The values written here are only defaults until other code replaces them.
 */
package app.config;

import app.constants.error.ErrorCode;

public class AppConfig {
    public static boolean showUpdateWindow = true;
    public static int showUpdateWndSize = 5;
    public static boolean forceUpdate = false;
    /**
     * VersionInfo replaces this with 99999 when the JSON has no value for the key, so 999 only
     * holds before any parsing.
     */
    public static int dexLimitLevel = 999;
    public static int restartAfterUpdate = 0;

    public static float hotApkSize = 0.0f;
    public static float updateTipSize = 0.0f;
    public static float downloadSize = 0.0f;
    public static float fontScale = 0.0f;
    public static float defaultBarWidth = 50f;
    public static boolean largeUpdate = false;

    public static boolean fullUpdateEnabled = false;
    public static String apiUrl = "http://api.example/gameapi";
    public static int retryCount = 0;
    public static String assetsVersion = "";
    public static String soVersion = "";
    public static int updateSpeed = 20;
    public static int splashSpeed = 50;
    public static boolean skipSoInPatchApk = true;
    public static boolean useLocalVersion = false;
    public static boolean cacheEnabled = true;
    public static int platformId = 0;
    public static int networkType = 0;
    public static boolean firstInstall = false;
    public static boolean coverInstall = false;
    /**
     * VersionInfo compares this exactly with "x86" and "arm64". Any other value, including this
     * default, selects the generic hot lib and hot apk names.
     */
    public static String cpuArch = "arm";
    public static String hotApkVersion = "";
    public static String appVersion = "";
    public static String serverConfig = "";

    public static int downloadThreads = 2;
    public static int logLevel = 1;
    public static boolean unzipped = false;
    public static String channelName = "";

    public static String independentResPath = "/assets/IndependentRes2019_WZ.zip";
    public static String resourceListPath = "/assets/ResourceList.txt";

    /**
     * A value of exactly "WZ" selects the WZ independent resource zip in VersionInfo. Every other
     * value selects the HJ zip.
     */
    public static String channel = "HJ";
    public static String[] commonResPaths = {
            "/assets/CommonRes2019.zip"
    };

    public static ErrorCode resourceSource = null;

    public static boolean bootDone = false;
    public static boolean needRestart = false;
    public static boolean hotUpdateApplied = false;
    public static boolean apkInstalled = false;
    public static boolean resInstalled = false;
    public static boolean libInstalled = false;
    public static boolean patchInstalled = false;
    public static boolean dexInstalled = false;

    public static boolean openPush = false;
}

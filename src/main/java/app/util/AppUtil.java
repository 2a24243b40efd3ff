/*
 * Gathers helpers the loader shares: version comparison and trimming, package and version lookups,
 * and the external folder layout under the parent of the app's external files folder. It also sets
 * up full screen and sends progress and errors to LoadManager's handler as messages 1 and 100.
 * encodeWithAffix builds server addresses from AppConfig.apiUrl and channel, and checkVersionState
 * turns a version failure held in MessageCode or AppConfig into an error message.
 */
package app.util;

import app.config.AppConfig;
import app.config.MessageCode;
import app.config.ResourceLoader;
import app.constants.error.ErrorCode;
import app.loader.LoadManager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

public class AppUtil {

    /**
     * Compares dotted version numbers part by part: -1, 0 or 1. Missing parts count as 0, so ""
     * and null compare like "0".
     */
    public static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? parsePart(left[i]) : 0;
            long r = i < right.length ? parsePart(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        // Keeps only leading digits, so "3beta" gives 3 and "rc1" gives 0; parts compare as
        // numbers, so "1.2.10" beats "1.2.9".
        String digits = part.trim().replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static String truncateToThreeParts(String version) {
        String[] parts = version.split("\\.");
        if (parts.length > 3) {
            return parts[0] + "." + parts[1] + "." + parts[2];
        }
        return version;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("应用版本号获取失败", e);
            return "";
        }
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /** The app's external files folder, no trailing slash. */
    public static String getExternalFilesPath(Context context) {
        return getExternalRootPath(context) + "files";
    }

    /** The app's external folder, with a trailing slash. */
    public static String getExternalRootPath(Context context) {
        // The parent of getExternalFilesDir(null) is the app's external folder, so
        // getExternalFilesPath's "files" points back at that same files folder.
        return context.getExternalFilesDir(null).getParent() + "/";
    }

    public static String getVersionDirPath(Context context) {
        // Example layout: <external root>/files/version_folder.
        return getExternalFilesPath(context) + "/version_folder";
    }

    public static void setupFullScreen(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars in sticky immersive mode, so bars swiped into view
        // hide again by themselves.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Reports an error code to the loading window (LoadManager message 100). */
    public static void sendMessage(int code, Object obj) {
        Message msg = Message.obtain();
        msg.what = 100;
        msg.arg1 = code;
        msg.obj = obj;
        LoadManager.getInstance().sendMessage(msg);
    }

    /** Reports a stage's progress as a percentage with the text of string resource key. */
    public static void sendProgress(Context context, int stage, long done, long total, String key) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = stage;
        // Truncated integer percentage; for example, 512 of 1024 gives 50, and a total of 0 gives
        // 0 instead of dividing by zero.
        msg.arg2 = total > 0 ? (int) (done * 100 / total) : 0;
        // key is looked up by name as a string resource through ResourceLoader, so it must exist
        // in the app's strings.
        msg.obj = context.getString(ResourceLoader.getResourceId(context, key, ResourceLoader.ResourceType.string));
        LoadManager.getInstance().sendMessage(msg);
    }

    /** The version file's address on the version server, or null when there is none. */
    public static String encodeWithAffix(String affix, boolean multiPath) {
        if (affix == null || affix.isEmpty() || AppConfig.apiUrl == null || AppConfig.apiUrl.isEmpty()) {
            return null;
        }
        String base = AppConfig.apiUrl.endsWith("/") ? AppConfig.apiUrl : AppConfig.apiUrl + "/";
        // Example: apiUrl "base" with channel "c" and affix "v.json" gives "base/c/v.json" when
        // multiPath is set, else "base/v.json"; a trailing slash on apiUrl isn't doubled.
        return base + (multiPath ? AppConfig.channel + "/" : "") + affix;
    }

    /** After the logo: reports a version failure that was held back until now. */
    public static void checkVersionState() {
        if (MessageCode.currentCode > 0) {
            // A held code is offset, e.g. 404 becomes 1001404, and it takes priority over a parse
            // failure, which reports 1002.
            sendMessage(MessageCode.currentCode + 1001000, null);
        } else if (AppConfig.resourceSource == ErrorCode.Versoin_Parse_Failed) {
            sendMessage(1002, null);
        }
    }
}

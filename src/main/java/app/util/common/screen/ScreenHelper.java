/*
 * Reads width, height and density from the system display metrics and usable space from external
 * storage. It tells the game through UnityBridge when recording starts or stops, using the
 * callback names held in the two static fields.
 */
package app.util.common.screen;

import app.unity.bridge.UnityBridge;

import android.content.res.Resources;
import android.os.Environment;

/**
 * Screen facts for the recorder, and the recording start and stop it reports to the game.
 */
public class ScreenHelper {
    /**
     * Public and non-final, so the callback names the game receives can be changed before
     * recording starts.
     */
    public static String recordStartMethod = "OnRecordStart";
    public static String recordStopMethod = "OnRecordStop";

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    /** Free bytes of the external storage that holds the recordings. */
    public static long getFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static void startRecordingState() {
        UnityBridge.sendCallback(recordStartMethod, "");
    }

    /** Tells the game that recording stopped, and why. */
    public static void stopRecordingState(String why) {
        UnityBridge.sendCallback(recordStopMethod, why);
    }
}

/*
 * Reads device and channel identifiers: the Android id from secure settings, the telephony device
 * id with the Android id as fallback, and the channel from the application's meta-data with
 * AppConfig.channel as fallback.
 */
package app.util;

import app.config.AppConfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class ChannelUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The phone's device id, or the Android id where the platform refuses it. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        // A null or empty id also falls back, and so does any exception, which is logged as a
        // warning.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getDeviceId();
            if (id != null && !id.isEmpty()) {
                return id;
            }
        } catch (Exception e) {
            Logger.logWarning("设备号获取失败", e);
        }
        return getAndroidId(context);
    }

    /** The "channel" meta-data of the application, else the built-in channel. */
    public static String readChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Only a string-typed "channel" entry counts; an entry of another type reads as null
            // and the built-in channel is used.
            if (info.metaData != null && info.metaData.getString("channel") != null) {
                return info.metaData.getString("channel");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("渠道读取失败", e);
        }
        return AppConfig.channel;
    }
}

/*
 * Reports device facts as static, stateless helpers: OS version, brand, model, default language, a
 * channel read through ChannelUtils, status bar height and whether the screen has a notch.
 * hasNotch is the entry point for notch detection. On Android P and later it uses the platform
 * cutout API; otherwise it picks a vendor check by manufacturer name, and each vendor check
 * reports false when its lookup fails.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtils {



    /**
     * Each of these getters turns any exception into an empty string instead of passing it to the
     * caller.
     */
    public static String getOsVersion() {
        try {
            return android.os.Build.VERSION.RELEASE;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        try {
            return android.os.Build.BRAND;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getModel() {
        try {
            return android.os.Build.MODEL;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLanguage() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getChannel(Context context) {
        return ChannelUtils.readChannel(context);
    }

    public static boolean hasNotch(Activity activity) {
        if (activity == null) return false;
        // On P and later the vendor checks below are never consulted, whatever the manufacturer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // No insets before the window is attached, and so no cutout known yet.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            return insets != null && insets.getDisplayCutout() != null;
        }
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null || manufacturer.isEmpty()) {
            return false;
        }
        // Matching ignores case, so "Xiaomi" and "XIAOMI" both pick the Xiaomi check; any other
        // maker gives false.
        if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            return hasHuaweiNotch(activity);
        } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return hasXiaomiNotch(activity);
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            return hasOppoNotch(activity);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            return hasVivoNotch(activity);
        } else {
            return false;
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        if (activity == null) return 0;
        int result = 0;
        // Looks up the framework's status_bar_height dimension by name; an id of 0 means it was
        // not found and leaves the result at 0 pixels.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean hasVivoNotch(Activity activity) {
        try {
            // Calls the vendor's static feature query through reflection; any lookup or invoke
            // failure is printed and gives false.
            Class ftFeature = Class.forName("android.util.FtFeature");
            return (boolean) ftFeature.getMethod("isFeatureSupport", int.class).invoke(ftFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs a non-null activity; hasNotch checks for null before it calls here.
     */
    public static boolean hasOppoNotch(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean hasXiaomiNotch(Activity activity) {
        int result = 0;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = systemProperties.getMethod("getInt", String.class, int.class);
            // Reads the named system property through reflection with a default of 0; only a value
            // of exactly 1 counts as a notch.
            result = (int) getInt.invoke(systemProperties, "ro.miui.notch", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result == 1;
    }

    public static boolean hasHuaweiNotch(Activity activity) {
        try {
            ClassLoader classLoader = activity.getClassLoader();
            // Loads the vendor class with the activity's class loader and invokes its static
            // method; where the class is absent, the exception is ignored and the result is false.
            Class notchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = notchSizeUtil.getMethod("hasNotchInScreen");
            return (boolean) hasNotchInScreen.invoke(notchSizeUtil);
        } catch (Exception e) {

        }
        return false;
    }

}

/*
 * Offers two ways to use an APK. installApk adds its path to the application's AssetManager by
 * reflection. startInstaller sends an ACTION_VIEW intent with the package MIME type to the system
 * installer. startForResult chooses between an activity-result request and a new-task launch, and
 * LifecycleService also uses it for the unknown-sources settings page.
 */
package app.game.boot.loader.install;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;

/**
 * Loads a patched APK into this process, or hands a downloaded APK to the system installer.
 */
public class ApkInstaller {
    /**
     * Request code the installer is started with, so the activity result can be matched to it.
     */
    public static final int REQUEST_INSTALL = 101;

    /** Lets the installer intent carry a file URI. */
    public static void prepareInstall(Context context) {
        // A VM policy built with no detections drops the file URI exposure check that
        // startInstaller's file URI would otherwise trip, so call this before startInstaller.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /** The app's assets read the patched APK's files from now on, its files over the APK's own. */
    public static void installApk(Context context, String path) throws ReflectiveOperationException {
        AssetManager assets = context.getApplicationContext().getAssets();
        // addAssetPath is a hidden method reached by reflection; a missing method or a failed call
        // surfaces as the ReflectiveOperationException declared here.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, path);
    }

    public static void startInstaller(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // A return from the installer means the install didn't happen (FirstActivityBase 101).
        startForResult(context, intent, REQUEST_INSTALL);
    }

    /** For a result where context is a live activity, else as a new task. */
    public static void startForResult(Context context, Intent intent, int requestCode) {
        // A finishing activity can't take a result, so it goes to the else branch like a
        // non-activity context.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and no result
            // comes back on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}

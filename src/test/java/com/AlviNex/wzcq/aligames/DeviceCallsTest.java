/*
 * Drives MainActivity's device queries through Robolectric shadows. Each test enters the activity
 * with the helper below, sets a shadowed system service or sends a broadcast, then checks what the
 * game method returns or what it sends to Unity, read back from device.unityMessages(). Answers
 * that arrive later are awaited with run and a condition. Every entry sets AppConfig.unzipped
 * first, including the one activity built directly through Robolectric.
 */
package com.AlviNex.wzcq.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import app.AppTestBase;
import app.config.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;

public class DeviceCallsTest extends AppTestBase {

    /**
     * Sets the static flag before the intent is entered, then casts whatever activity is current,
     * so it relies on device.enter leaving MainActivity on top.
     */
    private MainActivity game() {
        AppConfig.unzipped = true;
        device.enter(new Intent(device.app, MainActivity.class));
        return (MainActivity) device.current;
    }

    @Test
    public void gameReadsScreenBatteryAndMemory() throws Exception {
        MainActivity game = game();
        // GetMobileConfig answers with a JSON string; with no display cutout applied yet, the
        // notch height is 0.
        JSONObject screen = new JSONObject(game.GetMobileConfig());
        assertTrue(screen.getInt("realWidth") > 0 && screen.getInt("realHeight") > 0);
        assertEquals(0, screen.getInt("notchHeight"));

        // Before any ACTION_BATTERY_CHANGED sticky broadcast, the battery reads -1. The 90
        // expected afterwards is the raw level extra, not a percentage, since 90 of a scale of 200
        // would give 45.
        assertEquals(-1, game.getBattery());
        device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 200));
        assertTrue(run(() -> game.getBattery() == 90));
        // The same broadcast is passed on to Unity with both extras, as intLevel and intScale.
        assertTrue(device.unityMessages().contains("(KYsdk_callback).ACTION_BATTERY_CHANGED({\"intLevel\":90,\"intScale\":200})"));

        // With 3 GiB available and a 1 GiB threshold, the expected values are in kilobytes: (3 -
        // 1) GiB / 1024 = 2 << 20 for the residue above the threshold, and 3 GiB / 1024 = 3 << 20
        // for the available size.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 3L << 30;
        memory.threshold = 1L << 30;
        memory.lowMemory = true;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(2L << 20, game.getMemoryLimitResidue());
        assertEquals(3L << 20, game.SystemAvaialbeMemorySize());
        assertTrue(game.isLowMemory());
        assertEquals(android.os.Process.myPid(), game.pid);
    }

    @Test
    public void notchIsTheLargerSideInsetAndAConfigurationChangeTellsTheGame() throws Exception {
        // asked while the window is not yet attached
        AppConfig.unzipped = true;
        // Built with create only, this activity has no window insets applied yet, and
        // DisplayCutout is expected to answer false.
        assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().DisplayCutout());

        MainActivity game = game();
        // The cutout insets are 30 on the left and 84 on the right. The notch height reported is
        // the larger side, 84, not the left value and not their sum of 114.
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(30, 0, 84, 0), null, null, new Rect(0, 0, 84, 100), null))
                .build();
        game.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        assertEquals(84, new JSONObject(game.GetMobileConfig()).getInt("notchHeight"));

        // The configuration change alone is not checked; the RefreshAdapt message carrying
        // notchHeight 84 is looked for only after the insets are dispatched again.
        game.onConfigurationChanged(game.getResources().getConfiguration());
        game.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        assertTrue(device.unityMessages().stream().anyMatch(m -> m.startsWith("(KYsdk_callback).RefreshAdapt(") && m.contains("\"notchHeight\":84")));
    }

    @Test
    public void wifiIsReportedOnlyWhenConnected() {
        MainActivity game = game();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isWifiConnect returns an int, 1 or 0, that follows the connected state of the TYPE_WIFI
        // network info on the shadow. A disconnected info put in its place gives 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(1, game.isWifiConnect());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertEquals(0, game.isWifiConnect());
    }

    @Test
    public void checkProgressLooksForTheGameAmongUserApps() {
        MainActivity game = game();
        // ApplicationInfo.flags defaults to 0, so the installed package has no FLAG_SYSTEM bit and
        // counts as a user app. CheckProgress answers 1 for it and 0 for a name that was never
        // installed.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.helper";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(device.app.getPackageManager()).installPackage(other);
        assertEquals(1, game.CheckProgress("com.example.helper"));
        assertEquals(0, game.CheckProgress("com.example.absent"));
    }

    @Test
    public void deviceIdFallsBackToTheAndroidIdWhereRefused() {
        MainActivity game = game();
        // getAndroidID reads Settings.Secure.ANDROID_ID, which is set here so both methods have
        // the same value to fall back to.
        Settings.Secure.putString(device.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("860000000000001");
        // With READ_PHONE_STATE refused, getDeviceId_2 falls back to the Android ID instead of the
        // telephony device id. Once the permission is granted, the device id set on the shadow
        // comes back.
        phone.setReadPhoneStatePermission(false);
        assertEquals("a1b2c3", game.getAndroidID());
        assertEquals("a1b2c3", game.getDeviceId_2());
        phone.setReadPhoneStatePermission(true);
        assertEquals("860000000000001", game.getDeviceId_2());
    }

    @Test
    public void permissionChecksAndRequests() {
        MainActivity game = game();
        // Nothing is granted at the start, so RECORD_AUDIO reads as denied.
        assertEquals(PackageManager.PERMISSION_DENIED, game.checkSHSelfPermission(Manifest.permission.RECORD_AUDIO));
        game.requestSHPermissions(Manifest.permission.CAMERA);
        // requestSHPermissions is expected to use request code 321.
        assertEquals(321, shadowOf(game).getLastRequestedPermission().requestCode);

        // While audio is denied, reqAudioPermission returns false and shows a dialog. After the
        // grant, the same call returns true.
        assertFalse(game.reqAudioPermission());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(PackageManager.PERMISSION_GRANTED, game.checkSHSelfPermission(Manifest.permission.RECORD_AUDIO));
        assertTrue(game.reqAudioPermission());
    }

    @Test
    public void copyFileReportsTheCopiedSizeOrZero() throws Exception {
        MainActivity game = game();
        // The 1234-byte source is in internal files and the target is in a backup folder under
        // external files that the test never creates. The copy therefore has to make the parent
        // folder itself before it can report 1234.
        File source = new File(game.getFilesDir(), "save.dat");
        Files.write(source.toPath(), new byte[1234]);
        File target = new File(game.getExternalFilesDir(null), "backup/save.dat");
        game.copyFile(new JSONObject().put("SourcePath", source.getPath()).put("TargetPath", target.getPath()).toString());
        assertTrue(run(() -> device.unityMessages().contains("(KYsdk_callback).CopyFileComplete(1234)")));
        assertEquals(1234, game.GetFileSize(target.getPath()));

        // A missing source is reported as a copy of size 0 rather than as a separate failure
        // message.
        game.copyFile(new JSONObject().put("SourcePath", "/no/such/file").put("TargetPath", target.getPath() + ".2").toString());
        assertTrue(run(() -> device.unityMessages().contains("(KYsdk_callback).CopyFileComplete(0)")));
        // JSON without TargetPath must produce no CopyFileComplete at all. The message count is
        // taken first and compared after a run whose condition never holds, with a limit of 200.
        int received = device.unityMessages().size();
        game.copyFile("{\"SourcePath\":\"x\"}");
        run(() -> false, 200);
        assertEquals(received, device.unityMessages().size());
    }

    @Test
    public void methodLookupVersionSwitchAndRestart() {
        MainActivity game = game();
        // IsContainsMethod is expected to be true for logout and false both for Share and for an
        // unknown name.
        assertTrue(game.IsContainsMethod("logout"));
        assertFalse(game.IsContainsMethod("Share"));
        assertFalse(game.IsContainsMethod("noSuchMethod"));
        // selectVersion(2) answers Unity with IsCompleteSwitch.
        game.selectVersion(2);
        assertTrue(device.unityMessages().contains("(KYsdk_callback).IsCompleteSwitch()"));

        // restartApplication schedules an alarm whose pending intent relaunches UCActivity, then
        // kills this process. The REBOOT extra carries "reboot", while the argument passed is
        // "update".
        game.restartApplication("update");
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UCActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("reboot", relaunch.getStringExtra("REBOOT"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void gameSeesTheBundledResourcesUnpacked() throws Exception {
        // After an empty payload is published and a full launch runs, the test waits until
        // MainActivity is current and reports unpacking as 1. Only then are the asset version
        // ("-1") and the default package name (the app's own) read.
        server.publish("");
        device.launch();
        assertTrue(run(() -> device.current instanceof MainActivity && ((MainActivity) device.current).CheckAssestUnZiping() == 1));
        assertEquals("-1", ((MainActivity) device.current).CheckAssestVersion());
        assertEquals(device.app.getPackageName(), ((MainActivity) device.current).getDefaultPackageName());
    }
}

/*
 * Checks each kind of hot update the loader applies after the version check: native libraries, an
 * assets patch packed into an apk, and dex files, together with the restart tip, the update size
 * prompt and the error codes for missing archives. Each test serves an archive with server.zip,
 * publishes the version key that asks for it, launches, and waits either for the game activity or
 * for a window of the loading activity. Results are read from the ResourcePath patch folders, from
 * the newVersion recorded per kind in WBVersion.txt, and from the loading window's last progress
 * text.
 */
package app.resource.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.TextView;

import app.AppTestBase;
import app.config.AppConfig;
import app.config.ResourcePath;
import app.loader.LoadManager;
import app.util.AppUtil;
import app.util.hash.FileUtils;

import com.AlviNex.wzcq.aligames.FirstActivity;
import com.AlviNex.wzcq.aligames.MainActivity;
import com.AlviNex.wzcq.aligames.R;
import com.AlviNex.wzcq.aligames.UCActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.util.Base64;
import java.util.Random;
import java.util.zip.ZipFile;

public class HotUpdateTest extends AppTestBase {

    private boolean shows(int id) {
        // Requiring the loading activity as well means a wait ends only while that window is on
        // screen, and no view is looked up on the game activity.
        return device.current instanceof FirstActivity && device.current.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) device.current.findViewById(id)).getText().toString();
    }

    private boolean runToGame() {
        return run(() -> device.current instanceof MainActivity);
    }

    /** The last progress text of the loading window. */
    private String progress() {
        // LoadManager.activity is used because the game activity is current by the time this is
        // read.
        return ((TextView) LoadManager.activity.findViewById(R.id.downProgressLabel)).getText().toString();
    }

    private String recorded(String key) throws Exception {
        // Each kind's record is stored as a JSON string under its key, so the value is parsed a
        // second time to reach newVersion.
        JSONObject versions = FileUtils.readJson(new File(AppUtil.getVersionDirPath(device.app), "WBVersion.txt"));
        return new JSONObject(versions.getString(key)).getString("newVersion");
    }

    @Test
    public void nativeLibrariesAreUnpackedIntoThePatchLibFolder() throws Exception {
        server.zip("hotLib.zip", "libgame.so", "so-v2");
        server.publish("\"libVersion\":\"1.0.1\"");
        device.launch();
        assertTrue(runToGame());
        // The library must land in the patch lib folder for the configured CPU architecture.
        assertTrue(new File(ResourcePath.getPatchBaseLibPath(device.app, AppConfig.cpuArch), "libgame.so").exists());
        assertEquals("1.0.1", recorded("LibSoVersionInfo"));
        assertTrue(progress().startsWith(device.app.getString(R.string.soft_update_libso)));
    }

    private String gameAsset(String name) throws Exception {
        try (InputStream in = device.current.getAssets().open(name)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void assetsPatchIsPackedIntoAnApkThatTheGameReads() throws Exception {
        AssetManager assets = device.app.getAssets();
        // The asset set the app started with is kept through reflection, so it can be put back
        // before the second start and that start begins from the bundled assets as a new process
        // would.
        Object bundled = AssetManager.class.getMethod("getApkAssets").invoke(assets);
        server.zip("assets.zip", "assets/bin/Data/data.unity3d", "patched", "assets/user_agreement.html", "patched page");
        server.publish("\"patchAssest_version\":\"1.0.3\"");
        device.launch();
        assertTrue(runToGame());
        // The packed apk must carry a manifest but not the bundled CommonRes2019.zip.
        try (ZipFile zip = new ZipFile(new File(ResourcePath.getBasePatchApkPath(device.app)))) {
            assertTrue(zip.getEntry("AndroidManifest.xml") != null);
            assertTrue(zip.getEntry("assets/CommonRes2019.zip") == null);
        }
        assertEquals("1.0.3", recorded("AssetsVersionInfo"));
        assertEquals("patched", gameAsset("bin/Data/data.unity3d"));
        assertEquals("patched page", gameAsset("user_agreement.html"));
        // The patch apk is read in place; it is never handed to the installer.
        assertFalse(device.started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        assertTrue(progress().startsWith(device.app.getString(R.string.soft_update_zipapkfinish)));

        // a later start in a new process, with nothing new on the server
        AssetManager.class.getMethod("setApkAssets", bundled.getClass(), boolean.class).invoke(assets, bundled, true);
        server.stop();
        freshApp();
        // The same version is published again, so the second start has nothing new to fetch and
        // must still read the patched asset.
        server.publish("\"patchAssest_version\":\"1.0.3\"");
        device.launch();
        assertTrue(runToGame());
        assertEquals("patched", gameAsset("bin/Data/data.unity3d"));
    }

    @Test
    public void dexIsDownloadedIntoTheDexPatchFolder() throws Exception {
        server.zip("hotdex.zip", "classes2.dex", "dex-v2");
        server.publish("\"dex_version\":\"1.0.1\"");
        device.launch();
        assertTrue(runToGame());
        // The dex file and its record may appear after the game has started, so both are waited
        // for; a read that throws before the record exists counts as not yet done.
        assertTrue(run(() -> new File(ResourcePath.getDexPatchPath(device.app), "classes2.dex").exists()));
        assertTrue(run(() -> {
            try {
                return "1.0.1".equals(recorded("DexVersionInfo"));
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /** A dex update that asks for a restart, from the launcher to the restart tip. */
    private void runToRestartTip() throws Exception {
        server.zip("hotdex.zip", "classes2.dex", "dex-v2");
        server.publish("\"dex_version\":\"1.0.1\",\"restartAfterUpdate\":\"1\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.restartTipWnd_layout)));
    }

    @Test
    public void dexUpdateEndsInTheRestartTip() throws Exception {
        runToRestartTip();
        // Choosing restart later must continue into the game.
        device.current.findViewById(R.id.btnrestartlater).performClick();
        assertTrue(runToGame());
    }

    @Test
    public void restartButtonRelaunchesTheApp() throws Exception {
        runToRestartTip();
        device.current.findViewById(R.id.btnrestart).performClick();
        // The restart button must start UCActivity, which shows up among the started intents.
        assertTrue(run(() -> device.started.stream().anyMatch(i -> i.getComponent() != null
                && UCActivity.class.getName().equals(i.getComponent().getClassName()))));
    }

    /** A native library archive of just over 1 MB. */
    private File serveLargeLibArchive() throws Exception {
        // Base64 text of 1200 KB of seeded random bytes only compresses back to about the size of
        // the random data, so the zipped archive stays above 1 MB.
        byte[] noise = new byte[1200 * 1024];
        new Random(7).nextBytes(noise);
        return server.zip("hotLib.zip", "libgame.so", Base64.getEncoder().encodeToString(noise));
    }

    @Test
    public void largeUpdateShowsItsSizeAndUpdateGoesOn() throws Exception {
        File archive = serveLargeLibArchive();
        server.publish("\"libVersion\":\"1.0.1\",\"showUpdateWndSize\":\"0\",\"IsOpenAndroidUpdateTip\":\"1\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.updateTipWnd_layout)));
        // the size in MB, fraction included
        assertTrue(text(R.id.updateDesc).contains(String.format("%.2f MB", archive.length() / 1024f / 1024f)));
        device.current.findViewById(R.id.btnupdate).performClick();
        assertTrue(runToGame());
    }

    @Test
    public void cancellingTheUpdateTipClosesTheLoadingWindow() throws Exception {
        serveLargeLibArchive();
        server.publish("\"libVersion\":\"1.0.1\",\"showUpdateWndSize\":\"0\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.updateTipWnd_layout)));
        // Cancelling the size prompt must finish the loading activity.
        device.current.findViewById(R.id.btnupdateCancel).performClick();
        assertTrue(device.current.isFinishing());
    }

    @Test
    public void missingAssetsApkShowsItsCode() throws Exception {
        // The apk form of the assets patch is requested but nothing is served for it, which must
        // show this code.
        server.publish("\"patchAssest_version\":\"1.0.3\",\"ApkAssest\":\"true\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.errorTipWnd_layout)));
        assertEquals("3001404", text(R.id.errorTip_code));
    }

    @Test
    public void missingArchiveShowsItsCode() throws Exception {
        // A library version is published but no hotLib.zip is served, which must show this code.
        server.publish("\"libVersion\":\"1.0.1\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.errorTipWnd_layout)));
        assertEquals("5001404", text(R.id.errorTip_code));
    }
}

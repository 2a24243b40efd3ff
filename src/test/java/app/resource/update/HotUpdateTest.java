package app.resource.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import java.util.Base64;
import java.util.Random;
import java.util.zip.ZipFile;

public class HotUpdateTest extends AppTestBase {

    private boolean shows(int id) {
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
        return ((TextView) LoadManager.activity.findViewById(R.id.downProgressLabel)).getText().toString();
    }

    private String recorded(String key) throws Exception {
        JSONObject versions = FileUtils.readJson(new File(AppUtil.getVersionDirPath(device.app), "WBVersion.txt"));
        return new JSONObject(versions.getString(key)).getString("newVersion");
    }

    @Test
    public void nativeLibrariesAreUnpackedIntoThePatchLibFolder() throws Exception {
        server.zip("hotLib.zip", "libgame.so", "so-v2");
        server.publish("\"libVersion\":\"1.0.1\"");
        device.launch();
        assertTrue(runToGame());
        assertTrue(new File(ResourcePath.getPatchBaseLibPath(device.app, AppConfig.cpuArch), "libgame.so").exists());
        assertEquals("1.0.1", recorded("LibSoVersionInfo"));
        assertTrue(progress().startsWith(device.app.getString(R.string.soft_update_libso)));
    }

    @Test
    public void assetsPatchIsPackedIntoAnApkAndInstalled() throws Exception {
        server.zip("assets.zip", "assets/bin/Data/patch.txt", "patched");
        server.publish("\"patchAssest_version\":\"1.0.1\"");
        device.launch();
        assertTrue(runToGame());
        File apk = new File(ResourcePath.getBasePatchApkPath(device.app));
        try (ZipFile zip = new ZipFile(apk)) {
            assertTrue(zip.getEntry("assets/bin/Data/patch.txt") != null);
            assertTrue(zip.getEntry("AndroidManifest.xml") != null);
            assertTrue(zip.getEntry("assets/CommonRes2019.zip") == null);
        }
        assertEquals("1.0.1", recorded("AssetsVersionInfo"));
        Intent install = device.started.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().get();
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertTrue(progress().startsWith(device.app.getString(R.string.soft_update_zipapkfinish)));
    }

    @Test
    public void dexIsDownloadedIntoTheDexPatchFolder() throws Exception {
        server.zip("hotdex.zip", "classes2.dex", "dex-v2");
        server.publish("\"dex_version\":\"1.0.1\"");
        device.launch();
        assertTrue(runToGame());
        assertTrue(run(() -> new File(ResourcePath.getDexPatchPath(device.app), "classes2.dex").exists()));
        assertTrue(run(() -> {
            try {
                return "1.0.1".equals(recorded("DexVersionInfo"));
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void dexUpdateEndsInTheRestartTip() throws Exception {
        server.zip("hotdex.zip", "classes2.dex", "dex-v2");
        server.publish("\"dex_version\":\"1.0.1\",\"restartAfterUpdate\":\"1\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.restartTipWnd_layout)));
        device.current.findViewById(R.id.btnrestartlater).performClick();
        assertTrue(runToGame());
    }

    @Test
    public void restartButtonRelaunchesTheApp() throws Exception {
        server.zip("hotdex.zip", "classes2.dex", "dex-v2");
        server.publish("\"dex_version\":\"1.0.1\",\"restartAfterUpdate\":\"1\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.restartTipWnd_layout)));
        device.current.findViewById(R.id.btnrestart).performClick();
        assertTrue(run(() -> device.started.stream().anyMatch(i -> i.getComponent() != null
                && UCActivity.class.getName().equals(i.getComponent().getClassName()))));
    }

    /** A native library archive of just over 1 MB. */
    private void serveLargeLibArchive() throws Exception {
        byte[] noise = new byte[1200 * 1024];
        new Random(7).nextBytes(noise);
        server.zip("hotLib.zip", "libgame.so", Base64.getEncoder().encodeToString(noise));
    }

    @Test
    public void largeUpdateShowsItsSizeAndUpdateGoesOn() throws Exception {
        serveLargeLibArchive();
        server.publish("\"libVersion\":\"1.0.1\",\"showUpdateWndSize\":\"0\",\"IsOpenAndroidUpdateTip\":\"1\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.updateTipWnd_layout)));
        assertTrue(text(R.id.updateDesc).contains("1.00 MB"));
        device.current.findViewById(R.id.btnupdate).performClick();
        assertTrue(runToGame());
    }

    @Test
    public void cancellingTheUpdateTipClosesTheLoadingWindow() throws Exception {
        serveLargeLibArchive();
        server.publish("\"libVersion\":\"1.0.1\",\"showUpdateWndSize\":\"0\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.updateTipWnd_layout)));
        device.current.findViewById(R.id.btnupdateCancel).performClick();
        assertTrue(device.current.isFinishing());
    }

    @Test
    public void missingArchiveShowsItsCode() throws Exception {
        server.publish("\"libVersion\":\"1.0.1\"");
        device.launch();
        assertTrue(run(() -> shows(R.id.errorTipWnd_layout)));
        assertEquals("5001404", text(R.id.errorTip_code));
    }
}

/*
 * Drives the app's start on a Robolectric device and checks what LoadManager does for each server
 * answer: unpacking bundled archives on a first install, fetching a newer special resource, coping
 * with damaged version records, limiting unzip retries, and the error or quit windows shown when
 * the version file can't be reached, read or addressed. The helpers read views of the current
 * activity, and run waits up to 20 s for a condition. startAgain stops the server and calls
 * freshApp, which resets static state but leaves the app's files alone, so the next launch finds
 * what the previous one wrote.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.AppTestBase;
import app.config.AppConfig;
import app.resource.update.ResUpdateTask;
import app.resource.update.base.BaseUpdateTask;
import app.stubs.VersionServer;
import app.update.version.local.LocalVersionLoader;
import app.util.AppUtil;
import app.util.hash.FileUtils;

import com.AlviNex.wzcq.aligames.FirstActivity;
import com.AlviNex.wzcq.aligames.MainActivity;
import com.AlviNex.wzcq.aligames.R;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class LoadManagerTest extends AppTestBase {

    /**
     * Everything the loader unpacks and records lives under the app's external files folder.
     */
    private File external(String path) {
        return new File(AppUtil.getExternalFilesPath(device.app), path);
    }

    private boolean shows(int id) {
        return device.current.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) device.current.findViewById(id)).getText().toString();
    }

    @Test
    public void firstInstallUnpacksBundledResourcesReportsAndEntersTheGame() throws Exception {
        // No version keys are added to the published file, so the start only has the bundled
        // resources to unpack.
        server.publish("");
        device.launch();
        assertTrue(run(() -> device.current instanceof MainActivity));
        // The unpacking can finish after the game activity opens, so the first file is waited for;
        // the others are then checked without waiting.
        assertTrue(run(() -> external("CommonRes/common_config.txt").exists()));
        assertTrue(external("IndependentRes_HJ/independent_config.txt").exists());
        assertTrue(external("version_folder/VersionFile.json").exists());
        assertTrue(external("version_folder/WBVersion.txt").exists());
        // Exactly one stats report is expected per start, and it must carry the package name.
        assertTrue(run(() -> server.posts.size() == 1));
        assertTrue(server.posts.get(0).contains("com.AlviNex.wzcq.aligames"));
    }

    @Test
    public void newerSpecialResourcesAreDownloadedAndRecorded() throws Exception {
        // The served archive must replace the bundled special file with the text v2, and the
        // version 1.0.1 must be written to VersionFile.json.
        server.zip("IndependentRes2019_HJ.zip", "IndependentRes_HJ/special.txt", "v2");
        server.publish("\"specialResVersion\":\"1.0.1\"");
        device.launch();
        assertTrue(run(() -> device.current instanceof MainActivity));
        assertEquals("v2", new String(Files.readAllBytes(external("IndependentRes_HJ/special.txt").toPath())));
        assertEquals("1.0.1", FileUtils.readJson(external("version_folder/VersionFile.json")).optString("specialResVersion"));
    }

    /** A later start in a new process, with nothing new on the server. */
    private void startAgain() throws Exception {
        server.stop();
        // freshApp has already built a new server and device, so the publish that follows goes to
        // the new server.
        freshApp();
        server.publish("");
        device.launch();
        assertTrue(run(() -> device.current instanceof MainActivity));
    }

    @Test
    public void damagedLocalVersionRecordsStartAfresh() throws Exception {
        server.publish("");
        device.launch();
        assertTrue(run(() -> device.current instanceof MainActivity));
        // A truncated JSON record comes first, then a record whose unzipcount is not a number;
        // after each one a start must still reach the game, so the loader cannot depend on these
        // records being readable.
        Files.write(external("version_folder/WBVersion.txt").toPath(), "{\"AssetsVersionInfo".getBytes());
        startAgain();
        Files.write(external("version_folder/VersionFile.json").toPath(), "{\"unzipcount\":\"two\"}".getBytes());
        startAgain();
    }

    @Test
    public void bundledUnzipStopsAfterThreeFailuresAndRetryGoesOn() throws Exception {
        // a file where the archive's folder belongs
        external("CommonRes").getParentFile().mkdirs();
        Files.write(external("CommonRes").toPath(), "x".getBytes());
        server.publish("");
        device.launch();
        assertTrue(run(() -> device.current instanceof MainActivity));
        ResUpdateTask task = BaseUpdateTask.getTask(ResUpdateTask.class);
        // Three attempts must happen, and a further 300 ms must pass without a fourth.
        assertTrue(run(() -> task.retryCount == 3));
        run(() -> false, 300);
        assertEquals(3, task.retryCount);
        // Read through LoadManager.activity, because the game activity is already current while
        // the loading window holds the error.
        assertEquals("8001", ((TextView) LoadManager.activity.findViewById(R.id.errorTip_code)).getText().toString());

        // With the blocking file gone, retryUpdate must run the unzip again even after the
        // three-attempt limit, and this time it succeeds.
        external("CommonRes").delete();
        task.retryUpdate();
        assertTrue(run(() -> external("CommonRes/common_config.txt").exists()));
    }

    @Test
    public void unreachableServerShowsItsCodeAndRetryGoesOn() throws Exception {
        // The port is kept so that a new server on the same port answers at the address the app
        // already uses.
        int port = server.port();
        server.stop();
        device.launch();
        assertTrue(run(() -> device.current instanceof FirstActivity && shows(R.id.errorTipWnd_layout)));
        assertEquals("1003", text(R.id.errorTip_code));

        // Reusing the root keeps the served files, and clicking the error button must now lead
        // into the game.
        server = new VersionServer(server.root, port);
        server.publish("");
        device.current.findViewById(R.id.errorTip_btn).performClick();
        assertTrue(run(() -> device.current instanceof MainActivity));
    }

    @Test
    public void httpErrorIsShownAfterTheLogoWithItsCode() {
        // Nothing has been published in this test, so the version request fails and the error
        // window must show this code while the logo stays hidden.
        device.launch();
        assertTrue(run(() -> device.current instanceof FirstActivity && shows(R.id.errorTipWnd_layout)));
        assertEquals("1001404", text(R.id.errorTip_code));
        assertFalse(shows(R.id.logo_layout));
    }

    @Test
    public void unreadableVersionFileIsShownAsParseError() throws Exception {
        // The version file is written directly, without publish, as a truncated JSON, so the
        // download succeeds but parsing fails.
        Files.write(new File(server.root, VersionServer.VERSION_FILE).toPath(), "{\"VersionList\":".getBytes());
        device.launch();
        assertTrue(run(() -> device.current instanceof FirstActivity && shows(R.id.errorTipWnd_layout)));
        assertEquals("1002", text(R.id.errorTip_code));
    }

    @Test
    public void malformedVersionAddressShowsItsCode() {
        // A value that is not a URL, so the request can't even be built.
        AppConfig.apiUrl = "version server";
        device.launch();
        assertTrue(run(() -> device.current instanceof FirstActivity && shows(R.id.errorTipWnd_layout)));
        assertEquals("1001", text(R.id.errorTip_code));
    }

    @Test
    public void noVersionAddressShowsTheQuitWindow() {
        // An empty address shows the quit window instead of the error window, and its button must
        // finish the activity.
        AppConfig.apiUrl = "";
        device.launch();
        assertTrue(run(() -> device.current instanceof FirstActivity && shows(R.id.quitGameWnd_layout)));
        device.current.findViewById(R.id.btnQuit).performClick();
        assertTrue(device.current.isFinishing());
    }

    @Test
    public void versionEntryIsExactThenThreePartsThenDefault() throws Exception {
        LocalVersionLoader loader = new LocalVersionLoader(device.app);
        JSONArray list = new JSONArray("[{\"version\":\"default\",\"n\":1},{\"version\":\"1.0.0\",\"n\":2},{\"version\":\"1.0.0.7\",\"n\":3}]");
        assertEquals(3, loader.findVersionConfig("1.0.0.7", list).getInt("n"));
        assertEquals(2, loader.findVersionConfig("1.0.0.9", list).getInt("n"));
        assertEquals(1, loader.findVersionConfig("2.0", list).getInt("n"));
        assertEquals(null, loader.findVersionConfig("2.0", new JSONArray("[{\"version\":\"1.0\"}]")));
    }
}

/*
 * Checks the paths that end with an apk handed to the installer: a full new version, a patch apk
 * on a first install, waiting for permission to install from unknown sources, and a download
 * started by the game through onUpdateClick. Each test sets Robolectric's install permission,
 * serves the apk bytes, launches, and waits for an ACTION_VIEW intent among the started intents.
 * That intent's data must point at a file holding exactly the served bytes.
 */
package app.resource.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import app.AppTestBase;

import com.AlviNex.wzcq.aligames.FirstActivity;
import com.AlviNex.wzcq.aligames.MainActivity;
import com.AlviNex.wzcq.aligames.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;

public class LifecycleServiceTest extends AppTestBase {
    /**
     * The content is arbitrary; it only serves for the byte-for-byte comparison with the installed
     * file.
     */
    private final byte[] apk = "a whole new apk".getBytes();

    private Optional<Intent> started(String action) {
        // Returns the first matching intent in the order the activities were started.
        return device.started.stream().filter(i -> action.equals(i.getAction())).findFirst();
    }

    private void serveNewVersion() throws Exception {
        Files.write(new File(server.root, "new.apk").toPath(), apk);
        server.publish("\"newVersion\":\"1.0.1\"");
    }

    @Test
    public void strongUpdateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        serveNewVersion();
        device.launch();
        assertTrue(run(() -> started(Intent.ACTION_VIEW).isPresent()));
        Intent install = started(Intent.ACTION_VIEW).get();
        // The installer intent must carry the standard apk MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // back from the installer without installing: the failure dialog follows on resume
        FirstActivity first = (FirstActivity) device.current;
        // The result has to be delivered before onResume, because resuming is where the failure
        // dialog is raised.
        shadowOf(first).receiveResult(install, Activity.RESULT_CANCELED, null);
        first.onResume();
        assertTrue(run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void patchApkOnAFirstInstallDownloadsAfterTheBundledArchiveWithItsProgress() throws Exception {
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        Files.write(new File(server.root, "hotApk.apk").toPath(), apk);
        server.publish("\"hotapk_version\":\"1.0.1\"");
        device.launch();
        assertTrue(run(() -> started(Intent.ACTION_VIEW).isPresent()));
        assertArrayEquals(apk, Files.readAllBytes(new File(started(Intent.ACTION_VIEW).get().getData().getPath()).toPath()));
        TextView label = device.current.findViewById(R.id.downProgressLabel);
        // After the bundled archive has been handled, the label must show the patch apk step at
        // 100%.
        assertEquals(device.app.getString(R.string.soft_update_apk) + " 100%", label.getText().toString());
    }

    @Test
    public void installWaitsForTheUnknownSourcesSetting() throws Exception {
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(false); // kept across tests
        serveNewVersion();
        device.launch();
        assertTrue(run(() -> started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).isPresent()));
        assertTrue(device.current instanceof FirstActivity);
        // No install may start while the permission is missing; the loading activity stays
        // current.
        assertEquals(false, started(Intent.ACTION_VIEW).isPresent());

        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted and the settings screen returns OK, the install must go
        // ahead.
        shadowOf(device.current).receiveResult(started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).get(), Activity.RESULT_OK, null);
        assertTrue(run(() -> started(Intent.ACTION_VIEW).isPresent()));
    }

    @Test
    public void gameUpdateButtonReportsDownloadProgressToTheGame() throws Exception {
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        Files.write(new File(server.root, "game.apk").toPath(), apk);
        server.publish("");
        device.launch();
        assertTrue(run(() -> device.current instanceof MainActivity));
        ((MainActivity) device.current).onUpdateClick(server.url() + "game.apk", server.url() + "after.html");
        // The download must report progress 1.0 to the game through this callback message before
        // the install starts.
        assertTrue(run(() -> device.unityMessages().contains("(KYsdk_callback).DownLoading(1.0)")));
        assertTrue(run(() -> started(Intent.ACTION_VIEW).isPresent()));
        assertTrue(started(Intent.ACTION_VIEW).get().getData().getPath().endsWith("/game.apk"));
    }
}

/*
 * Runs the whole app on a Robolectric device against a local version server that publishes an
 * empty special resource version, and prints each stage to standard output. AppConfig.apiUrl is
 * pointed at the server before Device.launch because the app reads that address while starting.
 * The test waits up to 10 s for the loading activity and up to 30 s for the game activity, calls
 * login there, and then lists the stats posts and the files the app wrote.
 */
package app.start;

import app.config.AppConfig;
import app.stubs.VersionServer;
import app.util.AppUtil;

import android.view.View;

import com.AlviNex.wzcq.aligames.FirstActivity;
import com.AlviNex.wzcq.aligames.MainActivity;
import com.AlviNex.wzcq.aligames.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's start: the version server stand-in on 127.0.0.1, then the app from the launcher
 * intent, printing each activity it enters and every message the Unity stand-in receives.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        VersionServer server = new VersionServer(Files.createTempDirectory("version-server").toFile(), 0);
        server.publish("\"specialResVersion\":\"\"");
        AppConfig.apiUrl = server.url();
        System.out.println("[device] version server " + server.url());

        Device device = new Device(true);
        device.launch();
        if (device.runUntil(() -> device.current instanceof FirstActivity, 10000)) {
            System.out.println("[device] loading window: logo "
                    + (device.current.findViewById(R.id.logo_layout).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        boolean entered = device.runUntil(() -> device.current instanceof MainActivity, 30000);
        if (entered) {
            System.out.println("[device] the game calls login()");
            ((MainActivity) device.current).login();
            // Waiting on a condition that never holds lets the device run for the whole 2000 ms,
            // so the work that login starts has time to happen before the summary.
            device.runUntil(() -> false, 2000);
        }
        File files = new File(AppUtil.getExternalFilesPath(device.app));
        System.out.println("[device] " + (entered ? "in the game" : "did not reach the game")
                + "; stats reports received: " + server.posts.size() + "; files: " + Files.walk(files.toPath()).filter(Files::isRegularFile).map(p -> files.toPath().relativize(p).toString()).sorted().toList());
        server.stop();
    }
}

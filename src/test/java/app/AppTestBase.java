/*
 * Gives each test a clean start. Before every test it restores the static, non-final fields of the
 * listed app classes to the values they had before the first test, starts a new version server in
 * a temporary folder, points AppConfig.apiUrl at it and builds a new Device. The server is stopped
 * after each test. A test can call freshApp itself to begin a later start.
 */
package app;

import app.config.AppConfig;
import app.config.MessageCode;
import app.layout.adapt.ScoreCalculator;
import app.layout.adapt.UpdateScreen;
import app.loader.LoadManager;
import app.start.Device;
import app.stubs.VersionServer;
import app.util.ResourceVerifier;
import app.util.common.screen.ScreenHelper;

import cn.uc.gamesdk.UCGameSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A fresh app state, a version server stand-in and a device for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Only these classes have their statics reset, so a class left out keeps whatever an earlier
     * test stored in it.
     */
    private static final Class<?>[] STATEFUL = {AppConfig.class, MessageCode.class, LoadManager.class,
            UpdateScreen.class, UCGameSdk.class, ScoreCalculator.class, ResourceVerifier.class, ScreenHelper.class};
    /**
     * Static, and filled only once, because JUnit builds a new instance for each test; every test
     * therefore restores the values seen before any test ran, not the values the previous test
     * left.
     */
    private static Map<Field, Object> initial;

    protected VersionServer server;
    protected Device device;

    @Before
    public void freshApp() throws Exception {
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        // Needed because many of these fields are private.
                        field.setAccessible(true);
                        initial.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            // Every recorded value is written back, nulls included, which undoes whatever the
            // previous test assigned.
            entry.getKey().set(null, entry.getValue());
        }
        server = new VersionServer(Files.createTempDirectory("version-server").toFile(), 0);
        // This must come after the restore, because the restore puts the snapshot's apiUrl back.
        AppConfig.apiUrl = server.url();
        device = new Device(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected boolean run(BooleanSupplier done) {
        return run(done, 20000);
    }

    protected boolean run(BooleanSupplier done, long millis) {
        return device.runUntil(done, millis);
    }
}

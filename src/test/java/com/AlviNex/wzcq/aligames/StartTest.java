/*
 * Checks the start path. Before launch, the dex update task already holds a context and the
 * bootstrap's APK path matches the installed sourceDir. After launch, UCActivity comes first and
 * is later replaced by FirstActivity, which shows its logo layout.
 */
package com.AlviNex.wzcq.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.AppTestBase;
import app.loader.AppBootstrap;
import app.resource.update.DexUpdateTask;
import app.resource.update.base.BaseUpdateTask;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherInitsSdkThenOpensTheLoadingWindow() throws Exception {
        server.publish("");
        assertTrue(BaseUpdateTask.getTask(DexUpdateTask.class).context != null);
        assertEquals(AppBootstrap.appContext.getApplicationInfo().sourceDir, AppBootstrap.sourceApkPath);

        device.launch();
        assertTrue(device.current instanceof UCActivity);
        // FirstActivity does not open during launch itself, so it is awaited.
        assertTrue(run(() -> device.current instanceof FirstActivity));
        assertEquals(View.VISIBLE, device.current.findViewById(R.id.logo_layout).getVisibility());
    }
}

/*
 * Resets the update-task registry with BaseUpdateTask.init and attaches the given context to the
 * dex, zip and native-library update tasks. AppBootstrap.reinitRealApplication creates this class
 * by name and invokes a reflectively during bootstrap.
 */
package app.loader;

import app.resource.update.DexUpdateTask;
import app.resource.update.SoUpdateTask;
import app.resource.update.ZipUpdateTask;
import app.resource.update.base.BaseUpdateTask;

import android.content.Context;

public class ModuleInitializer
{
    // Looked up by name via reflection from AppBootstrap
    public void a(Context context)
    {
        BaseUpdateTask.init();
        BaseUpdateTask.getTask(DexUpdateTask.class)
                .attachContext(context);
        BaseUpdateTask.getTask(ZipUpdateTask.class)
                .attachContext(context);
        BaseUpdateTask.getTask(SoUpdateTask.class)
                .attachContext(context);
    }
}

/*
 * Keeps one instance per task class in a static map, made with the public no-argument constructor
 * on the first getTask; construction failures become IllegalStateException, and both methods lock
 * on the class.
 */
package app.resource.update.base;

import android.content.Context;

import java.util.HashMap;

/**
 * An update task; one instance per class, made on first request.
 */
public abstract class BaseUpdateTask {
    public static HashMap<Class<?>, BaseUpdateTask> tasks;

    public Context context;

    public abstract void attachContext(Context context);

    public static synchronized void init() {
        tasks = new HashMap<>();
    }

    public static synchronized <T extends BaseUpdateTask> T getTask(Class<T> taskClass) {
        if (tasks == null) {
            // The map is made lazily so getTask works without init; calling init later drops every
            // task made so far.
            init();
        }
        BaseUpdateTask task = tasks.get(taskClass);
        if (task == null) {
            try {
                task = taskClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            tasks.put(taskClass, task);
        }
        return taskClass.cast(task);
    }
}

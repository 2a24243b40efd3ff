/*
 * Keeps a shared static list of threads and can interrupt every one still alive, setting the
 * stopped flag first.
 */
package app.download;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ThreadRegistry {
    public static List<Thread> threads = new LinkedList<>();
    public static boolean stopped;

    public static void register(Thread t) {
        // Duplicate registrations are ignored, so each thread appears once in the list.
        if (!threads.contains(t)) {
            threads.add(t);
        }
    }

    public static void stopAll() {
        stopped = true;
        ListIterator<Thread> it = threads.listIterator();
        while (it.hasNext()) {
            Thread t = it.next();
            if (t.isAlive()) {
                t.interrupt();
            }
        }
    }
}

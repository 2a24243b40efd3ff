/*
 * Simulates a phone for scripted runs. launch resolves the package's launcher activity and builds
 * it through Robolectric. runUntil advances the main looper in 50 ms steps and enters every
 * activity the app starts in its own package as the new current one. Intents for anything else are
 * only recorded in started, and Unity and UC SDK log lines are echoed when print is set.
 */
package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone, under Robolectric: launches the app as the launcher does, runs the main looper and
 * enters each of the app's activities that is started, the way the system would.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> started = new ArrayList<>();
    public Activity current;
    public boolean print;
    /**
     * Index of the next ShadowLog entry to echo, so each line prints once.
     */
    private int logsPrinted = 0;

    public Device(boolean print) {
        this.print = print;
        // Marks external storage as mounted and gives it a folder, so code using external storage
        // finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
    }

    public Activity launch() {
        enter(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return current;
    }

    public void enter(Intent intent) {
        try {
            // Only activity classes on the classpath can be entered; an unknown class name becomes
            // an IllegalStateException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            say("enter " + type.getSimpleName());
            // setup runs create, start, post-create, resume and visible, so the activity is ready;
            // the previous current activity is left as it was, not finished or paused.
            current = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the device until done holds or millis pass; true when done held. */
    public boolean runUntil(BooleanSupplier done, long millis) {
        // The deadline is wall-clock time, so millis bounds real running time while looper time
        // moves 50 ms per round and can run ahead.
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // Runs messages due within the next 50 ms of looper time; for example, the logo's 1500
            // ms delayed message fires on round 30.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            printLogs();
            Intent next;
            // Drains every start queued since the last round, including starts made by activities
            // entered in this same loop.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(next);
                // An intent without a component, such as the installer's ACTION_VIEW, or one for
                // another package is recorded but not entered.
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    enter(next);
                } else {
                    say("intent " + next.getAction() + " " + next.getData());
                }
            }
            // done is checked after the starts are handled, so a condition on the new current
            // activity sees it.
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The short real sleep lets background threads such as downloads make progress
                // between rounds; an interrupt ends the run with false.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Prints what the Unity and UC SDK stand-ins logged since the last call. */
    private void printLogs() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logsPrinted < items.size(); logsPrinted++) {
            ShadowLog.LogItem item = items.get(logsPrinted);
            // Only the two SDK tags are echoed; other entries are skipped but still counted.
            if (item.tag.equals(UnityPlayer.TAG) || item.tag.equals(UCGameSdk.TAG)) {
                say(item.tag + " " + item.msg);
            }
        }
    }

    /**
     * Returns every Unity-tagged message in the log, whether or not printLogs has shown it.
     */
    public List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void say(String line) {
        if (print) {
            System.out.println("[device] " + line);
        }
    }
}

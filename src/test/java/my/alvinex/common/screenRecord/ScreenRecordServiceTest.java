/*
 * Tests ScreenRecordService through its binder, with the projection granted by a fake result
 * intent. It covers starting and stopping, the timer that counts one tick per second of
 * main-looper time, and the stops the service makes on its own for low storage or the time limit.
 * Each stop tells Unity why through OnRecordStop, and the recorder and virtual display are let go
 * even when the recorder throws. Every test sets minFreeSpaceMb itself, and 0 keeps the space
 * check from stopping a recording.
 */
package my.alvinex.common.screenRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Looper;

import app.AppTestBase;

import my.alvinex.common.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

public class ScreenRecordServiceTest extends AppTestBase {

    private ScreenRecordService bound() {
        ScreenRecordService created = Robolectric.buildService(ScreenRecordService.class).create().get();
        // onBind returns a binder whose getService gives the instance that the rest of the test
        // uses.
        ScreenRecordService service = ((ScreenRecordService.ScreenRecordBinder) created.onBind(new Intent())).getService();
        // the screen-capture permission's result carries the projection's binder
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        service.setProjectionResult(Activity.RESULT_OK, data);
        // Robolectric applies Android 14's callback rule whatever the target (the app targets 33)
        service.mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        return service;
    }

    private void tick(int seconds) {
        // Advances the clock of the main looper, where the service's timer runs, by whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void recordsTicksAndStopsTellingThePlayerWhy() throws Exception {
        ScreenRecordService service = bound();
        service.minFreeSpaceMb = 0;
        assertTrue(service.isProjectionReady());
        assertTrue(service.startRecording());
        // A second start while a recording is running is refused.
        assertFalse(service.startRecording());
        MediaRecorder recorder = service.mediaRecorder;
        File video = new File(service.getOutputPath());
        assertEquals(service.getExternalMediaDirs()[0], video.getParentFile());
        // The file name is 14 digits plus .mp4, and the file sits in the first external media
        // directory.
        assertTrue(video.getName().matches("\\d{14}\\.mp4"));
        assertTrue(device.unityMessages().contains("(KYsdk_callback).OnRecordStart()"));

        service.pauseRecording();
        service.resumeRecording();
        // The recorder writes nothing under Robolectric, so the file is created by hand to show
        // whether stop keeps it.
        video.createNewFile();
        tick(5);
        // Five seconds give five ticks, and a pause followed by a resume does not break the count.
        assertEquals(5, service.elapsedTicks);
        assertTrue(service.stopRecording("player"));
        // The recorder captured before the stop must be released, and a second stop returns false.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(device.unityMessages().contains("(KYsdk_callback).OnRecordStop(player)"));
        assertTrue(video.exists());
        assertFalse(service.stopRecording("again"));
    }

    @Test
    public void aRecorderThatFailsToPrepareOrStopLetsGoOfTheScreen() {
        ScreenRecordService service = bound();
        service.minFreeSpaceMb = 0;
        // This recorder fails in prepare, so start must return false and leave nothing recording.
        service.mediaRecorder = new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                throw new IOException("output not writable");
            }
        };
        assertFalse(service.startRecording());
        assertFalse(service.isRecording());

        service.mediaRecorder = new MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("stopped before any frame");
            }
        };
        assertTrue(service.startRecording());
        // The display id is read before stopping so its release can be checked. Even though this
        // recorder's stop throws, the display manager afterwards has no display with that id.
        int display = service.virtualDisplay.getDisplay().getDisplayId();
        assertTrue(service.stopRecording("player"));
        assertEquals(null, ((DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(display));
    }

    @Test
    public void shortRecordingsAreDropped() throws Exception {
        ScreenRecordService service = bound();
        service.minFreeSpaceMb = 0;
        service.startRecording();
        File video = new File(service.getOutputPath());
        video.createNewFile();
        tick(3);
        service.stopRecording("player");
        // A 3-second recording is deleted on stop, while the 5-second one in the first test is
        // kept, so the cutoff lies between the two.
        assertFalse(video.exists());
    }

    @Test
    public void stopsAtLowSpaceAndAtTheTimeLimit() {
        ScreenRecordService service = bound();
        // No device has Integer.MAX_VALUE MB free, so the first tick stops the recording with the
        // space tip.
        service.minFreeSpaceMb = Integer.MAX_VALUE;
        service.startRecording();
        tick(1);
        assertFalse(service.isRecording());
        assertTrue(device.unityMessages().contains("(KYsdk_callback).OnRecordStop(" + service.getString(R.string.record_space_tip) + ")"));

        service = bound();
        service.minFreeSpaceMb = 0;
        // A limit of one minute is 60 ticks: after 59 the service is still recording, and the 60th
        // tick stops it with the time tip.
        service.maxMinutes = 1;
        service.startRecording();
        tick(59);
        assertTrue(service.isRecording());
        tick(1);
        assertFalse(service.isRecording());
        assertTrue(device.unityMessages().contains("(KYsdk_callback).OnRecordStop(" + service.getString(R.string.record_time_end_tip) + ")"));
    }
}

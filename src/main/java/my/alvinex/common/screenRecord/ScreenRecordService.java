/*
 * Records the screen to an MP4 file by mirroring a media projection onto a MediaRecorder surface,
 * and hands the service to bound clients through ScreenRecordBinder. A client first passes the
 * projection permission result to setProjectionResult, then calls startRecording. That call
 * prepares the recorder, creates the virtual display on the recorder's surface and schedules a
 * tick on the main looper. Each tick checks free space and elapsed time and may call
 * stopRecording. stopRecording tears down the recorder, display and projection, deletes short
 * files and registers the rest with MediaStore.
 */
package my.alvinex.common.screenRecord;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.common.screen.ScreenHelper;
import app.util.hash.FileUtils;
import my.alvinex.common.R;

public class ScreenRecordService extends Service implements Handler.Callback {
    public static final String TAG = "ScreenRecordService";
    /**
     * Message code for the periodic space and time check that handleMessage runs.
     */
    public static final int MSG_TICK = 0x6e;

    public MediaProjection mediaProjection;
    public MediaProjectionManager projectionManager;
    public MediaRecorder mediaRecorder;
    public VirtualDisplay virtualDisplay;

    public String outputPath;
    /**
     * Read once when the instance is created; the same values size both the virtual display and
     * the encoded video.
     */
    public int screenWidth = ScreenHelper.getScreenWidth();
    public int screenHeight = ScreenHelper.getScreenHeight();
    public int screenDensity = ScreenHelper.getScreenDensity();
    public boolean recording;
    public Intent resultData;
    public int resultCode;

    public Handler handler;

    /**
     * Counts ticks since recording started; with checkIntervalMs at 1000 each tick is one second,
     * so this serves as elapsed seconds for the time limit and for the short-recording check.
     */
    public int elapsedTicks = 0;
    /**
     * The limit in ticks is maxMinutes * 60, so 30 gives 1800.
     */
    public int maxMinutes = 30;
    public int checkIntervalMs = 1000;
    public int minFreeSpaceMb = 500; //500MB

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // Draws into the recorder's input surface, so mediaRecorder must already be configured and
        // prepared; no callback or handler is passed.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean prepareRecorder() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // The name is the local time as fourteen digits, so two recordings started in the same
        // second share a path.
        outputPath = getStorageDir() + File.separator + simpleDateFormat.format(new Date()) + ".mp4";
        File file = new File(outputPath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        // MediaRecorder needs the source set before the output format, and the format before the
        // file, size, encoder and rate settings.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setVideoSize(screenWidth, screenHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // About 3.6 bits per pixel per second, e.g. 1080 x 1920 = 2,073,600 pixels gives 7,464,960
        // bits per second.
        mediaRecorder.setVideoEncodingBitRate((int) (screenWidth * screenHeight * 3.6));
        mediaRecorder.setVideoFrameRate(20);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            // Returning false makes startRecording stop before any display is created.
            return false;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void release() {
        stopProjection();
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Clearing resultData makes isProjectionReady false until setProjectionResult runs again.
        resultData = null;
        recording = false;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getStorageDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later this uses the app's first external media directory; earlier
            // versions fall back to the external storage root when mounted, and otherwise return
            // null.
            return getExternalMediaDirs()[0].getAbsolutePath();
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    public void insertVideoToMediaStore(String videoPath) {
        // The file is registered only up to Q, through its path in the DATA column.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.VideoColumns.DATA, videoPath);
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    public boolean isProjectionReady() {
        return mediaProjection != null && resultData != null;
    }

    public boolean isRecording() {
        return recording;
    }


    public class ScreenRecordBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new ScreenRecordBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        recording = false;
        mediaRecorder = new MediaRecorder();
        // The service is its own callback, so ticks run in handleMessage on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_TICK) {
            // Free bytes are divided by 1024 * 1024 to give megabytes before they are compared
            // with minFreeSpaceMb.
            boolean isLowSpace = ScreenHelper.getFreeSpace() / (1024 * 1024) < minFreeSpaceMb;
            if (isLowSpace) {
                stopRecording(getString(R.string.record_space_tip));
                elapsedTicks = 0;
            } else {
                elapsedTicks++;
                // Reschedules itself until the limit; the tick that reaches exactly maxMinutes *
                // 60 stops the recording instead.
                if (elapsedTicks < maxMinutes * 60) {
                    handler.sendEmptyMessageDelayed(MSG_TICK, checkIntervalMs);
                } else if (elapsedTicks == maxMinutes * 60) {
                    stopRecording(getString(R.string.record_time_end_tip));
                    elapsedTicks = 0;
                }
            }
        }
        return true;
    }

    public void pauseRecording() {
        // Pause and resume need API 24; on older versions these calls do nothing.
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
        }
    }

    public void resumeRecording() {
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.resume();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setProjectionResult(int resultCode, Intent resultData) {
        // Kept so that startRecording can obtain a new projection after stopRecording has stopped
        // and cleared the old one.
        this.resultCode = resultCode;
        this.resultData = resultData;
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager != null)
            mediaProjection = projectionManager.getMediaProjection(this.resultCode, this.resultData);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean startRecording() {
        if (recording) {
            return false;
        }
        // The projection is null again after a previous stopRecording, so it is rebuilt from the
        // stored result.
        if (mediaProjection == null)
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        // Prepare before creating the display, because the display draws onto the recorder's
        // surface. A recorder that can't be prepared records nothing.
        if (!prepareRecorder())
            return false;
        createVirtualDisplay();
        // Started only after the display exists, so frames reach the prepared surface.
        mediaRecorder.start();
        ScreenHelper.startRecordingState();
        // Starts the once-per-interval tick chain that handleMessage keeps going.
        handler.sendEmptyMessageDelayed(MSG_TICK, checkIntervalMs);
        recording = true;
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecording(String why) {
        if (!recording) {
            return false;
        }
        // Cleared before teardown, so a repeat call returns false even if the teardown below
        // throws.
        recording = false;
        try {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            virtualDisplay.release();
            mediaProjection.stop();
        } catch (Exception e) {
            // If stop fails, the recorder, display and projection are still released.
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            virtualDisplay.release();
            mediaProjection.stop();
        }
        mediaProjection = null;
        // Drops any pending tick so that no check runs on a stopped session.
        handler.removeMessages(MSG_TICK);
        ScreenHelper.stopRecordingState(why);
        // Recordings of three seconds or less are discarded instead of published
        if (elapsedTicks <= 3) {
            File videoFile = new File(outputPath);
            if (videoFile.exists()) {
                FileUtils.deleteFile(videoFile, true);
            }
        } else {
            insertVideoToMediaStore(outputPath);
        }
        // Reset so the next session starts counting from zero.
        elapsedTicks = 0;
        return true;
    }
}

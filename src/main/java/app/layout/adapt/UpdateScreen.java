/*
 * Drives the loading window's views through one shared instance. init must run with the activity
 * and LoadManager's handler before any other method, since every step looks views up on that
 * activity. Each window is shown or hidden by switching its layout between VISIBLE and GONE.
 * Button clicks feed back into LoadManager: update continues the flow, the error button retries
 * the download, restart relaunches the process, and restart-later resumes with message 18.
 */
package app.layout.adapt;

import app.config.MessageCode;
import app.loader.LoadManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import my.alvinex.common.R;

/**
 * The loading window (layout loadingwnd): logo, loading rotation, progress, and the update tip,
 * error, restart and quit windows with their buttons.
 */
public class UpdateScreen implements View.OnClickListener {
    /**
     * Set lazily by getInstance; the activity and handler it holds come from the last init call.
     */
    public static UpdateScreen instance;

    /**
     * In milliseconds; showLogoAndNotify uses it as the message delay.
     */
    public static long logoMillis = 1500;

    public Activity activity;
    public Handler handler;

    public static UpdateScreen getInstance() {
        if (instance == null) {
            instance = new UpdateScreen();
        }
        return instance;
    }

    /**
     * context must be an Activity, or the cast throws; calling init again rebinds the shared
     * instance to the new activity.
     */
    public void init(Context context, Handler handler) {
        this.activity = (Activity) context;
        this.handler = handler;
        // Every listed button must exist in the activity's layout, since a null from findViewById
        // throws here.
        for (int id : new int[]{R.id.btnupdate, R.id.btnupdateCancel, R.id.errorTip_btn,
                R.id.btnrestart, R.id.btnrestartlater, R.id.btnQuit, R.id.btnCancelQuit}) {
            activity.findViewById(id).setOnClickListener(this);
        }
        LayoutAdapter.adaptLayout(activity);
    }

    private void show(int id, boolean visible) {
        activity.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private View spinner() {
        // The spinner is the first child of loading_rotate_layout; the animation runs on that
        // child, not on the layout.
        return ((ViewGroup) activity.findViewById(R.id.loading_rotate_layout)).getChildAt(0);
    }

    /** Shows the logo; when its time is up LoadManager gets message 12. */
    public void showLogoAndNotify() {
        show(R.id.logo_layout, true);
        handler.sendEmptyMessageDelayed(12, logoMillis);
    }

    public void showFirstWindow() {
        show(R.id.logo_layout, false);
        show(R.id.loading_rotate_layout, true);
    }

    public void startLoadingRotation() {
        View spinner = spinner();
        // An attached animation means the spinner is already turning, so a repeat call doesn't
        // restart it from 0 degrees.
        if (spinner.getAnimation() != null) {
            return;
        }
        // Pivots at half the view's own width and height, so the spinner turns about its centre,
        // one turn per 1000 ms, forever, at even speed.
        RotateAnimation rotation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(rotation);
    }

    public void hideLoading() {
        spinner().clearAnimation();
        show(R.id.loading_rotate_layout, false);
    }

    public void showUpdateLoading() {
        show(R.id.updateloadingWnd, true);
    }

    /** Progress of one update stage; ScoreCalculator weighs the stage's share, the APK download (70) shows its own. */
    public void updateProgress(int stage, int percent, String text) {
        show(R.id.updateloadingWnd, true);
        // Other stages scale percent by the weight over 100 and truncate; for example, percent 50
        // with a weight of 80 shows 40.
        int shown = stage == 70 ? percent : (int) (percent * ScoreCalculator.getWeightedPercent(percent, stage) / 100f);
        ((TextView) activity.findViewById(R.id.downProgressLabel)).setText(text + " " + shown + "%");
    }

    public void showUpdateTip(float sizeMb) {
        ((TextView) activity.findViewById(R.id.updateDesc)).setText(activity.getString(R.string.update_desc, sizeMb));
        show(R.id.updateTipWnd_layout, true);
    }

    public void showError(int code, Object obj) {
        ((TextView) activity.findViewById(R.id.errorTip_code)).setText(obj == null ? String.valueOf(code) : code + " " + obj);
        show(R.id.errorTipWnd_layout, true);
    }

    public void showRestartTip(boolean visible) {
        show(R.id.restartTipWnd_layout, visible);
    }

    public void showNoExitDialog() {
        show(R.id.quitGameWnd_layout, true);
    }

    public void resetViews() {
        spinner().clearAnimation();
        for (int id : new int[]{R.id.logo_layout, R.id.loading_rotate_layout, R.id.updateloadingWnd,
                R.id.updateTipWnd_layout, R.id.errorTipWnd_layout, R.id.restartTipWnd_layout, R.id.quitGameWnd_layout}) {
            show(id, false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnupdate) {
            show(R.id.updateTipWnd_layout, false);
            // Closing the tip counts as consent, and tryAdvance continues the flow.
            LoadManager.getInstance().tryAdvance();
        } else if (id == R.id.errorTip_btn) {
            show(R.id.errorTipWnd_layout, false);
            // Clearing currentCode before retrying stops checkVersionState from reporting the old
            // failure again.
            MessageCode.currentCode = 0;
            LoadManager.getInstance().loader.retryDownload();
        } else if (id == R.id.btnrestart) {
            // Launches the app's own launch intent in a fresh, cleared task, then kills this
            // process so the next start runs in a new process.
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launch);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (id == R.id.btnrestartlater) {
            show(R.id.restartTipWnd_layout, false);
            // Declining clears LoadManager.restartPending and sends message 18 so the flow goes on
            // without a restart.
            LoadManager.getInstance().restartPending = false;
            LoadManager.getInstance().sendEmptyMessage(18);
        } else if (id == R.id.btnCancelQuit) {
            show(R.id.quitGameWnd_layout, false);
        } else {
            // btnupdateCancel, btnQuit
            activity.finish();
        }
    }
}

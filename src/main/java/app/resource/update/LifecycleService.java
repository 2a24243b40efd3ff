/*
 * Downloads an update APK on a FileDownloader thread and hands it to the system installer. There
 * are two entry points: push reports progress and errors to the loading window, and startUpdate
 * reports progress to the game and errors to the log. The busy flag lets only one download run,
 * and every listener outcome clears it. When install permission is missing, the settings page
 * opens and apkPath is kept, so handleResult, called from onResume or the activity result,
 * finishes the install.
 */
package app.resource.update;

import app.download.DownloadListener;
import app.download.FileDownloader;
import app.download.ThreadRegistry;
import app.game.boot.loader.install.ApkInstaller;
import app.layout.adapt.UpdateScreen;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.Logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.base.OldMethod;

/**
 * APK更新任务
 * 下载整个安装包，交给系统安装器；未允许安装未知应用时先打开设置页（请求码 100）
 */
public class LifecycleService extends BaseUpdateTask {
    public static final int REQUEST_INSTALL_PERMISSION = 100;

    /** 已下载、等待安装的 APK */
    public String apkPath;

    /** 一次只下载一个 APK */
    public boolean busy = false;

    /**
     * Download callbacks arrive on the downloader thread; this handler moves the install onto the
     * main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    /**
     * 强更或小包更新："url#version"，进度显示在加载窗口
     */
    public void push(String urlAndVersion) {
        if (busy) {
            return;
        }
        // Example: "u#1.2.3" downloads u into update_1.2.3.apk; without a '#' the file is
        // update_.apk.
        String[] parts = urlAndVersion.split("#");
        UpdateScreen.getInstance().showUpdateLoading();
        // Sends 0 of 1 first so the window shows 0% before any byte arrives;
        // UpdateScreen.updateProgress shows stage 70 unweighted.
        AppUtil.sendProgress(context, 70, 0L, 1L, "soft_update_apk");
        download(parts[0], "update_" + (parts.length > 1 ? parts[1] : "") + ".apk", new ApkDownload() {
            @Override
            public void onProgress(float offset, float total) {
                AppUtil.sendProgress(context, 70, (long) offset, (long) total, "soft_update_apk");
            }

            @Override
            public void onError(Exception e) {
                busy = false;
                // Socket and unknown-host exceptions report 7004 and any other exception reports
                // 7002, both through LoadManager message 100.
                AppUtil.sendMessage(e instanceof SocketException || e instanceof UnknownHostException ? 7004 : 7002, null);
            }

            @Override
            public void onFailure(int responseCode) {
                busy = false;
                // The HTTP code is offset into the error code; for example, 404 becomes 7001404.
                AppUtil.sendMessage(responseCode + 7001000, null);
            }
        });
    }

    /**
     * 游戏内更新按钮："installUrl#afterUrl"，进度通过 DownLoading 发给游戏
     */
    public void startUpdate(String urls) {
        if (busy) {
            return;
        }
        String url = urls.split("#")[0];
        // Only the part before '#' is used, and the file takes the URL's last path segment as its
        // name, e.g. ".../game.apk#x" saves game.apk.
        download(url, Uri.parse(url).getLastPathSegment(), new ApkDownload() {
            @Override
            public void onProgress(float offset, float total) {
                // Progress goes to the game as a fraction from 0 to 1, and a non-positive total
                // reports 0.
                OldMethod.DownLoadingAPK(total > 0 ? offset / total : 0f);
            }

            @Override
            public void onError(Exception e) {
                busy = false;
                Logger.reportError("APK下载失败 " + e.getMessage());
            }

            @Override
            public void onFailure(int responseCode) {
                busy = false;
                Logger.reportError("APK下载失败 Code:" + responseCode);
            }
        });
    }

    /** A finished APK download goes to the installer on the main thread. */
    private abstract class ApkDownload implements DownloadListener {
        @Override
        public void onFinish(final File file) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // busy is cleared on the main thread just before install, so a new download
                    // can start once the installer is under way.
                    busy = false;
                    install(file.getAbsolutePath());
                }
            });
        }
    }

    private void download(String url, String name, DownloadListener listener) {
        busy = true;
        // Saves to <external files>/apk/<name>; getExternalFilesPath has no trailing slash, hence
        // the leading '/'.
        File target = new File(AppUtil.getExternalFilesPath(context) + "/apk", name);
        Thread downloader = new FileDownloader(url, target, listener);
        ThreadRegistry.register(downloader);
        downloader.start();
    }

    public boolean canInstall() {
        // Before Android O there is no per-app unknown-sources permission, so installing is always
        // allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    public void install(String path) {
        apkPath = path;
        if (canInstall()) {
            handleResult();
            return;
        }
        // Opens the settings page for this package with request code 100; apkPath stays set so
        // handleResult can install on return.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
        ApkInstaller.startForResult(context, intent, REQUEST_INSTALL_PERMISSION);
    }

    /**
     * 从“安装未知应用”设置页返回：已允许则立即安装
     */
    public void handleResult() {
        // If nothing is waiting, or permission is still denied, this returns and keeps apkPath so
        // a later resume tries again.
        if (apkPath == null || !canInstall()) {
            return;
        }
        ApkInstaller.prepareInstall(context);
        ApkInstaller.startInstaller(context, apkPath);
        // Clearing the path after starting the installer stops the next onResume from launching it
        // again.
        apkPath = null;
    }

    /**
     * Covers ApkInstaller.startForResult's new-task path, where no activity result comes back from
     * the settings page.
     */
    public void onResume() {
        handleResult();
    }
}

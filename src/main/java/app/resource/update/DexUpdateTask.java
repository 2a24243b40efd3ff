/*
 * Downloads a dex archive, unpacks it into the dex patch directory and clears old dex files, but
 * only on devices whose SDK level is at most AppConfig.dexLimitLevel. startDexUpdate stores the
 * URL, version and progress flag in the public fields. It then calls loadDex, which compares the
 * version stored in AppBootstrap.versionInfo with the target, wipes the assets bin directory and
 * calls downloadDex. The download runs on its own registered thread. On success its callback
 * writes the new version into AppBootstrap.versionInfo, refreshes it and sends message 26; on
 * failure it reports a numbered message through AppUtil.sendMessage.
 */
package app.resource.update;

import app.config.AppConfig;
import app.config.ResourcePath;
import app.constants.error.ErrorCode;
import app.loader.AppBootstrap;
import app.loader.LoadManager;
import app.game.boot.loader.install.DexInstaller;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.Logger;
import app.download.ThreadRegistry;
import app.download.UnzipListener;
import app.download.ZipDownloader;
import app.util.hash.FileUtils;
import app.update.version.local.WebVersionStore;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Dex文件更新任务
 * 负责管理Dex代码的下载、校验、加载
 */
public class DexUpdateTask extends BaseUpdateTask {

    /** Dex 文件下载地址 */
    public String dexUrl;

    /** Dex 版本号 */
    public String dexVersion;

    /** 为 true 时显示进度 */
    public boolean forced = false;

    /**
     * 对目录中每个 dex 文件调用 DexInstaller
     *
     * @param dexPath Dex 文件所在目录
     */
    private void deleteOldDex(String dexPath) {
        // Every public method repeats this SDK gate, so above dexLimitLevel nothing in the class
        // runs.
        if (Build.VERSION.SDK_INT > AppConfig.dexLimitLevel) {
            return;
        }
        File dexDir = new File(dexPath);
        if (dexDir.exists()) {
            File[] dexFiles = dexDir.listFiles();
            for (File dexFile : dexFiles) {
                // Matching is on the path suffix only, so any name ending in dex, with or without
                // a dot, is passed to DexInstaller.
                if (dexFile.getAbsolutePath().endsWith("dex")) {
                    DexInstaller.deleteDexFile(context, dexFile);
                }
            }
        }
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    /**
     * 本地 Dex 版本低于目标版本时清理资源目录并下载 Dex
     */
    public void loadDex() {
        if (Build.VERSION.SDK_INT > AppConfig.dexLimitLevel) {
            return;
        }
        // The download goes ahead only when compareVersions returns exactly -1; for example, a
        // stored 1.2 against a target of 1.2 returns here, and unlike downloadDex this return
        // sends no message to LoadManager.
        if (AppUtil.compareVersions(AppBootstrap.versionInfo.dexVersion.newVersion, dexVersion) != -1) {
            return;
        }
        // The assets bin directory is wiped before the download begins, not after it succeeds.
        FileUtils.deleteFiles(new File(ResourcePath.getAssetsBinPath(context)), true);
        downloadDex(dexUrl, dexVersion, forced);
    }

    /**
     * 检查 Dex 安装状态
     * 通过版本号对比判断是否需要重新安装
     */
    public void checkDexInstalled() {
        if (Build.VERSION.SDK_INT > AppConfig.dexLimitLevel) {
            return;
        }
        // Installed dex files are deleted only when the app version name compares below the stored
        // dex version (result -1).
        if (AppUtil.compareVersions(AppUtil.getVersionName(context), AppBootstrap.versionInfo.dexVersion.newVersion) == -1) {
            deleteOldDex(ResourcePath.getDexPatchPath(context));
        }
    }

    /**
     * 下载并解压 Dex 文件
     * 处理 Dex 文件的下载、解压和版本管理
     *
     * @param url 下载地址
     * @param version Dex 版本号
     * @param showProgress 是否显示进度
     */
    public void downloadDex(String url, final String version, final boolean showProgress) {
        if (Build.VERSION.SDK_INT > AppConfig.dexLimitLevel) {
            return;
        }
        // Missing context, version or URL is not reported as an error: the method sends message
        // 26, the same message a finished download sends, and returns.
        if (context == null || version == null || version.isEmpty() || url == null || url.isEmpty()) {
            LoadManager.getInstance().sendEmptyMessage(26);
            return;
        }
        final String outputPath;
        // Repeats the version check from loadDex, so a direct caller cannot replace a dex that is
        // already at or above the requested version.
        if (AppUtil.compareVersions(AppBootstrap.versionInfo.dexVersion.newVersion, version) != -1) {
            LoadManager.getInstance().sendEmptyMessage(26);
            return;
        } else {
            outputPath = ResourcePath.getDexPatchPath(context);
        }

        // Progress is sent as 0 of 1 before the download and 1 of 1 after it, with nothing in
        // between, because onProgress is empty.
        if(showProgress)
            AppUtil.sendProgress(context, 30, 0L, 1L, "soft_update_dex");
        Thread unzipDex = new ZipDownloader(url, outputPath, new UnzipListener() {
            @Override
            public void onProgress(int progress, int fileSize) {
            }

            @Override
            public void onFinish() {
                if(showProgress)
                    AppUtil.sendProgress(context, 30, 1L, 1L, "soft_update_dex");
                // Runs on the downloader thread; the stored dex version changes only after the
                // archive has been fully unpacked, so a failed download leaves the old version
                // recorded.
                WebVersionStore localVersionInfo = AppBootstrap.versionInfo;
                localVersionInfo.dexVersion.newVersion = version;
                localVersionInfo.refresh();
                LoadManager.getInstance().sendEmptyMessage(26);
            }

            @Override
            public void onError(Exception e) {
                AppConfig.resourceSource = ErrorCode.dex_Load_Failed;
                Logger.reportError("dex_Load_Failed   " + e.getMessage());
                // Network-level exceptions map to 4004 and any other exception to 4002.
                if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                    AppUtil.sendMessage(4004, null);
                } else {
                    AppUtil.sendMessage(4002, null);
                }
            }

            @Override
            public void onEntry(String entryName) {
                AppConfig.resourceSource = ErrorCode.dex_Load_Failed;
                Logger.logError("Dex压缩包文件校验失败" + entryName);
                // The name of the entry that failed validation is passed as the message payload.
                AppUtil.sendMessage(4005, entryName);
            }

            @Override
            public void onUnzipError(Exception e) {
                AppConfig.resourceSource = ErrorCode.dex_Load_Failed;
                AppUtil.sendMessage(4003, null);
            }

            @Override
            public void onFailure(int statusCode) {
                AppConfig.resourceSource = ErrorCode.dex_Load_Failed;
                // Status codes are offset into this task's range; for example, status 404 becomes
                // 4001404.
                AppUtil.sendMessage(statusCode + 4001000, null);
            }
        });
        ThreadRegistry.register(unzipDex);
        unzipDex.start();
    }

    /**
     * 执行 Dex 更新流程
     * 检查是否需要更新 Dex 文件
     *
     * @param url Dex 文件的 URL
     * @param version Dex 版本号
     * @param forced 是否显示进度
     */
    public void startDexUpdate(String url, String version, boolean forced) {
        if (Build.VERSION.SDK_INT > AppConfig.dexLimitLevel) {
            return;
        }
        // These fields are the only way loadDex receives its arguments, so they must be set before
        // it runs.
        this.dexUrl = url;
        this.dexVersion = version;
        this.forced = forced;
        loadDex();
    }
}

/*
 * Downloads a native library archive, unpacks it into the patch lib directory for
 * AppConfig.cpuArch and then records the new library version in AppBootstrap.versionInfo.
 * startSoUpdateWith stores the URL and progress flag on the task and writes the target version to
 * the shared AppConfig.soVersion, which startSoUpdate and finishSoUpdate both read. If the stored
 * version is not below the target, startSoUpdate sends message 24 at once. Otherwise a
 * ZipDownloader thread runs, and its callback either finishes the update or reports a numbered
 * message. loadSoPatcher separately loads the unpacked library through SoInstaller, at most once
 * per task.
 */
package app.resource.update;

import app.config.AppConfig;
import app.config.ResourcePath;
import app.constants.error.ErrorCode;
import app.layout.adapt.UpdateScreen;
import app.loader.AppBootstrap;
import app.loader.LoadManager;
import app.game.boot.loader.install.SoInstaller;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.Logger;
import app.download.ThreadRegistry;
import app.download.UnzipListener;
import app.download.ZipDownloader;

import android.content.Context;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * SO库更新任务
 * 负责管理游戏原生库（.so文件）的下载、解压和安装
 */
public class SoUpdateTask extends BaseUpdateTask {


    /** SO 下载地址 */
    public String url;

    /** 强制更新标志 */
    public boolean forced = false;

    /** SO库加载标志 */
    public boolean soLoaded = false;

    /**
     * 完成 SO 库更新流程
     * 保存版本信息，强制更新时通知 LoadManager
     */
    private void finishSoUpdate() {

        // Raises the stored version to the target unless the stored one already compares higher
        // (result 1), so this method never moves it backwards.
        if (AppUtil.compareVersions(AppBootstrap.versionInfo.libSoVersion.newVersion, AppConfig.soVersion) != 1) {
            AppBootstrap.versionInfo.libSoVersion.newVersion = AppConfig.soVersion;
        }
        AppBootstrap.versionInfo.refresh();

        // Without forced, no message 24 is sent here, unlike the early return in startSoUpdate.
        if (forced) {
            LoadManager.getInstance().sendEmptyMessage(24);
        }
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    /**
     * 启动 SO 库更新流程
     * 检测游戏版本和 SO 库版本，决定是否需要更新
     */
    public void startSoUpdate() {
        if (AppUtil.compareVersions(AppBootstrap.versionInfo.libSoVersion.newVersion, AppConfig.soVersion) != -1) {
            LoadManager.getInstance().sendEmptyMessage(24);
            return;
        }
        AppConfig.resourceSource = ErrorCode.so_Loading;
        downloadSo(null);
    }

    /**
     * 加载 SO 库补丁
     * 只执行一次；SO 版本高于应用版本时加载补丁库
     *
     * @return 加载状态码
     */
    public int loadSoPatcher() {
        // Later calls return 200 without loading again, even if the first attempt ended with 5008.
        if (soLoaded) {
            return 200;
        }
        soLoaded = true;
        int status = 200;
        // The patch library is loaded only when the app version name compares below the stored
        // library version.
        if (AppUtil.compareVersions(AppUtil.getVersionName(context), AppBootstrap.versionInfo.libSoVersion.newVersion) == -1) {
            Logger.logErrorIfEnabled("加载SoPatcher,路径：" + ResourcePath.getPatchBaseLibPath(context, AppConfig.cpuArch));
            try {
                SoInstaller.installSo(context, ResourcePath.getPatchBaseLibPath(context, AppConfig.cpuArch));
            } catch (Throwable ex) {
                status = 5008;
                Logger.logException("加载So异常", ex);
            }
        }
        return status;
    }

    /**
     * 下载 SO 库文件
     * 通过 ZipDownloader 下载并解压 SO 库文件，支持在后台线程执行
     *
     * @param lostList 未使用
     */
    public void downloadSo(final List<String> lostList){
        if(forced)
            UpdateScreen.getInstance().showUpdateLoading();
        final File unzipPath = new File(ResourcePath.getPatchBaseLibPath(context, AppConfig.cpuArch));
        // The opening progress of 0 of 1 is sent whether or not forced is set, while later
        // progress updates depend on it.
        AppUtil.sendProgress(context, 10, 0L, 1L, "soft_update_libso");
        Thread downloader = new ZipDownloader(url, unzipPath, new UnzipListener() {
            @Override
            public void onProgress(int current, int total) {
                // 解压进度
                if (forced)
                    AppUtil.sendProgress(context, 10, current, total, "soft_update_libso");
            }

            @Override
            public void onFinish() {
                if (forced)
                    AppUtil.sendProgress(context, 10, 1L, 1L, "soft_update_libso");
                finishSoUpdate();
            }

            @Override
            public void onError(Exception ex) {
                AppConfig.resourceSource = ErrorCode.so_Load_Failed;
                Logger.reportError(url + "  startDownServerUpdate   " + ex.getMessage());
                // Network-level exceptions give 5005, and any other exception gives 5002.
                if (ex instanceof SocketException || ex instanceof UnknownHostException || ex instanceof ProtocolException) {
                    AppUtil.sendMessage(5005, null);
                } else {
                    AppUtil.sendMessage(5002, null);
                }
            }

            @Override
            public void onEntry(String entryName) {
                AppConfig.resourceSource = ErrorCode.so_Load_Failed;
                Logger.logError("lib压缩包文件校验失败" + entryName);
                // The name of the entry that failed validation is passed as the message payload.
                AppUtil.sendMessage(5006, entryName);
            }

            @Override
            public void onUnzipError(Exception e) {
                AppConfig.resourceSource = ErrorCode.so_Load_Failed;
                Logger.reportError(url + "    " + e.getMessage());
                AppUtil.sendMessage(5003, null);
            }

            @Override
            public void onFailure(int statusCode) {
                AppConfig.resourceSource = ErrorCode.so_Load_Failed;
                // Status codes are offset into this task's range; for example, 404 becomes
                // 5001404.
                AppUtil.sendMessage(statusCode + 5001000, null);
            }
        });
        ThreadRegistry.register(downloader);
        downloader.start();
    }


    public void startSoUpdateWith(String url, String soVersion, boolean forced) {
        this.url = url;
        // The target version goes into the shared AppConfig, not a field, so startSoUpdate and
        // finishSoUpdate read it from there.
        AppConfig.soVersion = soVersion;
        this.forced = forced;
        startSoUpdate();
    }
}

/*
 * Brings the app's resources up to AppConfig.assetsVersion by producing a patch APK and then
 * recording the new version. startZipUpdate chooses a path: with the server's apkAssetsFlag set, a
 * ready file is downloaded. Otherwise an archive is unpacked into the original resource directory,
 * and ApkBuilder turns that directory into a file at the download cache path. Both paths end in
 * finishZipUpdate, which renames the file to the cache APK path, saves the versions and sends
 * message 20. The build path needs unzipSourceApk to have filled the original resource directory
 * first, and checkZipInstalled later installs the APK.
 */
package app.resource.update;

import app.config.AppConfig;
import app.config.ResourcePath;
import app.constants.error.ErrorCode;
import app.layout.adapt.UpdateScreen;
import app.loader.AppBootstrap;
import app.loader.LoadManager;
import app.game.boot.loader.install.ApkInstaller;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.Logger;
import app.download.ApkBuilder;
import app.download.DownloadListener;
import app.download.FileDownloader;
import app.download.ProgressListener;
import app.download.ThreadRegistry;
import app.download.UnzipListener;
import app.download.Unzipper;
import app.download.ZipCallback;
import app.download.ZipDownloader;
import app.util.hash.FileUtils;

import android.content.Context;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Zip包更新任务
 * 负责管理热资源包的下载、解压和安装
 */
public class ZipUpdateTask extends BaseUpdateTask {
    
    /** 服务器资源包下载地址 */
    public String url;

    /** ZIP 文件下载器（下载完成后触发后续流程） */
    public ZipDownloader downloader;

    /** 为 true 时显示更新界面和进度 */
    public boolean forced = false;

    /**
     * 将文件下载到下载缓存路径，完成后进入 finishZipUpdate
     */
    private void downloadAssetsApk() {
        // The same cache path is the FileDownloader target here and the ApkBuilder output in
        // buildPatchApk, so moveZipFile handles the result of either path.
        String baseDownloadCachePath = ResourcePath.getBaseDownloadCachePath(context);

        Thread apkDownloader = new FileDownloader(url, baseDownloadCachePath, new DownloadListener() {
            @Override
            public void onProgress(float progress, float fileSize) {
                if (forced)
                    AppUtil.sendProgress(context, 40, (int) progress, (int) fileSize, "soft_update_res");
            }

            @Override
            public void onFinish(File file) {
                // The file argument is ignored; finishZipUpdate finds the download through the
                // fixed cache path instead.
                finishZipUpdate();
            }

            @Override
            public void onFailure(int status) {
                AppConfig.resourceSource = ErrorCode.androidAssest_failed;
                // Status codes are offset into this task's range; for example, 404 becomes
                // 3001404.
                AppUtil.sendMessage(status + 3001000, null);
            }

            @Override
            public void onError(Exception e) {
                AppConfig.resourceSource = ErrorCode.androidAssest_failed;
                Logger.reportError(url + "   " + e.getMessage());
                if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                    // Network-level exceptions give 3005, and any other exception gives 3002.
                    AppUtil.sendMessage(3005, null);
                } else {
                    AppUtil.sendMessage(3002, null);
                }
            }
        });
        ThreadRegistry.register(apkDownloader);
        apkDownloader.start();
    }

    /**
     * 将缓存的 APK 移到补丁路径并安装
     */
    private void installPatchApk() {
        String baseCacheApk = ResourcePath.getBaseCacheApkPath(context);
        String basePatchApk = ResourcePath.getBasePatchApkPath(context);
        File fileSourceCache = new File(baseCacheApk);
        // The existing patch APK is deleted so the cache APK can take its name; when there is no
        // cache file, whatever is already at the patch path is installed as it is.
        if (fileSourceCache.exists()) {
            File fileBackup = new File(basePatchApk);
            if (fileBackup.exists()) {
                fileBackup.delete();
            }
            fileSourceCache.renameTo(fileBackup);
        }
        File file = new File(basePatchApk);
        if (file.exists()) {
            // Any Throwable from preparing or installing is logged and not rethrown.
            try {
                ApkInstaller.prepareInstall(context);
                ApkInstaller.installApk(context, file.getAbsolutePath());
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    /**
     * ZIP 更新完成回调
     * 负责版本号更新和资源刷新
     */
    public void finishZipUpdate() {

        // The build-finished progress is skipped on the apkAssetsFlag path, because no ApkBuilder
        // ran there.
        if (forced) {
            if (!LoadManager.getInstance().loader.serverVersionInfo.apkAssetsFlag) {
                AppUtil.sendProgress(context, 60, 1L, 1L, "soft_update_zipapkfinish");
            }
        }

        // The file is moved before the versions are saved and before message 20 is sent.
        moveZipFile();

        // patchAssetsVersion is set unconditionally, while the bootstrap version below is only
        // ever raised; for example, a stored 2.0 stays 2.0 when the target is 1.5.
        LoadManager.getInstance().loader.localVersionInfo.patchAssetsVersion = AppConfig.assetsVersion;
        LoadManager.getInstance().loader.refresh();

        if (AppUtil.compareVersions(AppBootstrap.versionInfo.assetsVersion.newVersion, AppConfig.assetsVersion) != 1) {
            AppBootstrap.versionInfo.assetsVersion.newVersion = AppConfig.assetsVersion;
        }
        AppBootstrap.versionInfo.refresh();
        LoadManager.getInstance().sendEmptyMessage(20);
    }

    /**
     * 移动下载的 ZIP 文件到指定位置
     */
    public void moveZipFile() {
        String baseDownloadCachePath = ResourcePath.getBaseDownloadCachePath(context);
        String baseCacheApk = ResourcePath.getBaseCacheApkPath(context);
        File fileBase = new File(baseDownloadCachePath);
        // The old cache APK is deleted first, so the rename replaces it rather than leaving the
        // previous file in place.
        if (fileBase.exists()) {
            File fileSource = new File(baseCacheApk);
            if (fileSource.exists()) {
                fileSource.delete();
            }
            fileBase.renameTo(fileSource);
        }
    }

    /**
     * 开始 Zip 包更新的主要流程
     * 判断版本和资源状态，安排后续的下载操作
     */
    public void startZipUpdate() {
        // Any result other than -1 means the stored assets version is at or above the target, so
        // the update is skipped with message 20.
        if (AppUtil.compareVersions(AppBootstrap.versionInfo.assetsVersion.newVersion, AppConfig.assetsVersion) != -1) {
            LoadManager.getInstance().sendEmptyMessage(20);
            return;
        }
        if (LoadManager.getInstance().loader.serverVersionInfo.apkAssetsFlag) {
            downloadAssetsApk();
        } else {
            if (LoadManager.getInstance().loader.serverVersionInfo.versionFlag) {
                // When versionFlag is set, the assets bin directory is wiped before the archive
                // download starts.
                FileUtils.deleteFiles(new File(ResourcePath.getAssetsBinPath(context)), true);
            }
            downloadResources(null);
        }
    }

    /**
     * 启动 ApkBuilder，完成后进入 finishZipUpdate
     */
    public void buildPatchApk() {
        ApkBuilder builder = new ApkBuilder(
                new File(ResourcePath.getOriginalResourcePath(context)),
                ResourcePath.getBaseDownloadCachePath(context),
                new ZipCallback() {
                    @Override
                    public void onProgress(long progress, long fileSize) {
                        if (forced) {
                            AppUtil.sendProgress(context, 60, progress, fileSize, "soft_update_zipapk");
                        }
                    }

                    @Override
                    public void onFinish() {
                        finishZipUpdate();
                    }

                    @Override
                    public void onError() {
                        // A build error only sends 3004; unlike the download callbacks, it does
                        // not change resourceSource.
                        AppUtil.sendMessage(3004, null);
                    }

                });
        // skipSo is copied from AppConfig before start, so the builder thread has it from its
        // first step.
        builder.skipSo = AppConfig.skipSoInPatchApk;
        ThreadRegistry.register(builder);
        builder.start();
    }

    /**
     * 检查 Zip 包安装状态
     * 通过版本号对比判断是否需要重新安装
     */
    public void checkZipInstalled() {
        // The patch APK is installed only when the app version name compares below the stored
        // assets version.
        if (AppUtil.compareVersions(AppUtil.getVersionName(context), AppBootstrap.versionInfo.assetsVersion.newVersion) == -1) {
            installPatchApk();
        }
    }

    /**
     * 解压原始应用资源文件
     * 将 APK 中的资源分离到独立目录，支持排除特殊资源文件
     *
     * @param progress 是否显示进度
     */
    public void unzipSourceApk(final boolean progress) {
        // When the loader reports that no patch update is needed, message 22 is sent at once, the
        // same message a successful unpack sends.
        if (!LoadManager.getInstance().loader.needsPatchUpdate()) {
            LoadManager.getInstance().sendEmptyMessage(22);
            return;
        }
        Logger.logErrorIfEnabled("解压原始APK");
        if (progress) {
            UpdateScreen.getInstance().showUpdateLoading();
        }
        File file = new File(AppBootstrap.sourceApkPath);
        // A missing source APK reports 2002 and sends neither message 22 nor message 23 to
        // LoadManager.
        if (!file.exists()) {
            AppUtil.sendMessage(2002, null);
            Logger.logError("原始apk未找到");
            return;
        }
        Unzipper unzipper = new Unzipper(AppBootstrap.sourceApkPath, ResourcePath.getOriginalResourcePath(context),
                new ProgressListener() {
                    @Override
                    public void onError(Exception ex) {
                        AppConfig.resourceSource = ErrorCode.sourceAPK_Unzip_Failed;
                        AppUtil.sendMessage(2001, null);
                    }

                    @Override
                    public void onProgress(int current, int totalCount) {
                        if (progress)
                            AppUtil.sendProgress(context, 50, current, totalCount, "soft_update_unzipapk");
                    }

                    @Override
                    public void onSuccess() {
                        if (progress)
                            AppUtil.sendProgress(context, 50, 1L, 1L, "soft_update_unzipapkfinish");
                        Logger.logErrorIfEnabled("realSourceDirUnzip success");
                        // originalApkUnzipped is set and loader.refresh() is called before message
                        // 22 is sent, so the flag is already set when the next stage is notified.
                        LoadManager.getInstance().loader.localVersionInfo.originalApkUnzipped = true;
                        LoadManager.getInstance().loader.refresh();
                        LoadManager.getInstance().sendEmptyMessage(22);
                    }

                    @Override
                    public void onEmptyInput() {
                        // Empty input reports 2001 like onError, but also sends 23 to LoadManager,
                        // which onError does not.
                        AppConfig.resourceSource = ErrorCode.sourceAPK_Unzip_Failed;
                        AppUtil.sendMessage(2001, null);

                        LoadManager.getInstance().sendEmptyMessage(23);
                    }
                });
        // 不随原始 APK 一起解压的文件
        List<String> listExcludes = new ArrayList<>();
        // These archives stay out of the original resource directory, and so out of the APK that
        // buildPatchApk builds from it.
        listExcludes.add("CommonRes2019.zip");
        listExcludes.add("IndependentRes2019_WZ.zip");
        listExcludes.add("IndependentRes2019_HJ.zip");
        unzipper.setExcludes(listExcludes);

        ThreadRegistry.register(unzipper);
        unzipper.start();
    }

    /**
     * 下载资源包并解压到原始资源目录，完成后进入 buildPatchApk
     *
     * @param lostList 未使用
     */
    public void downloadResources(final List<String> lostList) {
        final String assetsPath = ResourcePath.getOriginalResourcePath(context);

        if (forced) {
            UpdateScreen.getInstance().showUpdateLoading();
        }

        if(forced)
            AppUtil.sendProgress(context, 40, 0L, 1L, "soft_update_res");

        // This is kept in the downloader field, unlike the other download threads, so the running
        // ZipDownloader stays reachable from the task.
        downloader = new ZipDownloader(url, assetsPath, new UnzipListener() {
            @Override
            public void onProgress(int progress, int fileSize) {
                if (forced) {
                    AppUtil.sendProgress(context, 40, progress, fileSize, "soft_update_res");
                }
            }

            @Override
            public void onFinish() {
                if (forced) {
                    AppUtil.sendProgress(context, 40, 1L, 1L, "soft_update_res");
                }
                // Unpacking has finished, so the patch APK is built from the original resources
                // together with the newly unpacked files.
                buildPatchApk();
            }

            @Override
            public void onError(Exception e) {
                AppConfig.resourceSource = ErrorCode.androidAssest_failed;
                Logger.reportError(url + "   " + e.getMessage());
                if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                    AppUtil.sendMessage(3005, null);
                } else {
                    AppUtil.sendMessage(3002, null);
                }
            }

            @Override
            public void onEntry(String entryName) {
                AppConfig.resourceSource = ErrorCode.androidAssest_failed;
                Logger.logError("hotRes压缩包文件校验失败" + entryName);
                // The name of the entry that failed validation is passed with 3006 as the message
                // payload.
                AppUtil.sendMessage(3006, entryName);
            }

            @Override
            public void onUnzipError(Exception e) {
                AppConfig.resourceSource = ErrorCode.androidAssest_failed;
                AppUtil.sendMessage(3003, null);
            }

            @Override
            public void onFailure(int statusCode) {
                AppConfig.resourceSource = ErrorCode.androidAssest_failed;
                AppUtil.sendMessage(statusCode + 3001000, null);
            }
        });
        ThreadRegistry.register(downloader);
        downloader.start();
    }

    /**
     * 保存参数并启动 Zip 包更新流程
     */
    public void startUpdate(String url, String assetsVersion, boolean forced) {
        this.url = url;
        // The target version goes into the shared AppConfig, where startZipUpdate and
        // finishZipUpdate read it.
        AppConfig.assetsVersion = assetsVersion;
        this.forced = forced;
        startZipUpdate();
    }
}

/*
 * Brings the necessary resources up to date in two stages: it unzips a bundled archive, then
 * downloads a server archive when compareSpecialResVersion returns -1. runUpdate picks the first
 * stage from the install flags and the stored local version, and the unzip stage's onSuccess calls
 * downloadResources, so both paths end in the same version check. Results are reported by setting
 * AppConfig.resourceSource, posting 14 (done or already current) or 15 (failure) to LoadManager,
 * and sending numeric codes through AppUtil.sendMessage. attachContext must run first, because
 * every other method reads loader and context.
 */
package app.resource.update;

import app.config.AppConfig;
import app.constants.error.ErrorCode;
import app.download.ProgressListener;
import app.download.ThreadRegistry;
import app.download.UnzipListener;
import app.download.Unzipper;
import app.download.ZipDownloader;
import app.loader.AppBootstrap.ResourceHelper;
import app.loader.LoadManager;
import app.resource.update.base.BaseUpdateTask;
import app.update.version.local.LocalVersionLoader;
import app.util.AppUtil;
import app.util.Logger;

import android.content.Context;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ResourceUpdater extends BaseUpdateTask {

    public LocalVersionLoader loader;
    public boolean started = false;
    /**
     * Stored by runUpdate and reused by startUpdate; it only decides whether unzip progress is
     * forwarded to the UI.
     */
    public boolean force;
    public ZipDownloader downloader;
    public Unzipper unzipper = null;
    public Context context;

    @Override
    public void attachContext(Context context) {
        this.context = context;
        loader = LoadManager.getInstance().loader;
    }

    public void downloadResources() {
        // Only a result of -1 starts a download; any other result is treated as current and posts
        // 14 at once.
        if (loader.compareSpecialResVersion() == -1) {
            // Stops a bundled unzip thread that may still be registered; on the normal path
            // onSuccess has already interrupted it.
            if (unzipper != null)
                unzipper.interrupt();
            downloader = new ZipDownloader(loader.serverVersionInfo.unityNecessaryResUrl, AppUtil.getExternalRootPath(context) + "files/", new UnzipListener() {
                @Override
                public void onUnzipError(Exception e) {
                    AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Failed;
                    Logger.reportError("checkNecessaryResUpdate unzipError   " + e.getMessage());
                    AppUtil.sendMessage(6003, null);
                }

                @Override
                public void onError(Exception e) {
                    AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Failed;
                    Logger.reportError("checkNecessaryResUpdate  loadError    " + e.getMessage());
                    // Socket, unknown-host and protocol exceptions are reported as 6004 and every
                    // other error as 6002, and both then post 15.
                    if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                        AppUtil.sendMessage(6004, null);
                    } else {
                        AppUtil.sendMessage(6002, null);
                    }
                    LoadManager.getInstance().sendEmptyMessage(15);
                }

                @Override
                public void onProgress(int total, int current) {
                    if (loader.localVersionInfo.changed) {

                    }
                }

                @Override
                public void onFinish() {
                    downloader.interrupt();
                    // The server version is copied only on finish, so after a failed download
                    // compareSpecialResVersion still sees the old local version.
                    loader.localVersionInfo.specialResVersion = loader.serverVersionInfo.specialResVersion;
                    loader.refresh();
                    AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Success;
                    LoadManager.getInstance().sendEmptyMessage(14);
                }

                @Override
                public void onEntry(String name) {
                    // A file that fails the archive check is reported with its name as 6005;
                    // unlike onError, this handler posts no 15 itself.
                    AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Failed;
                    Logger.logError("SpecialRes压缩包文件校验失败" + name);
                    AppUtil.sendMessage(6005, name);
                }

                @Override
                public void onFailure(int errorCode) {
                    LoadManager.getInstance().sendEmptyMessage(15);
                    // The downloader's code is offset into the 6001000 range, e.g. errorCode 2 is
                    // sent as 6001002.
                    AppUtil.sendMessage(errorCode + 6001000, null);
                }
            });
            ThreadRegistry.register(downloader);
            downloader.start();
        } else {
            LoadManager.getInstance().sendEmptyMessage(14);
        }
    }

    public void startUpdate() {
        // Reuses the force value from the last runUpdate call, which is false until one has run.
        runUpdate(force);
    }

    public void runUpdate(boolean force) {
        started = true;
        this.force = force;
        // The bundled unzip runs on a first or cover install, or when the local version is still
        // "0"; otherwise only the server version check runs.
        if (!AppConfig.firstInstall && !AppConfig.coverInstall && !loader.localVersionInfo.specialResVersion.equals("0")) {
            downloadResources();
        } else {
            unzipBundledResources();
        }
    }


    //走首次安装解压流程
    public void unzipBundledResources() {
        String channelCode = AppConfig.channel;
        // The asset name includes the channel, e.g. channel "abc" reads
        // "/assets/IndependentRes2019_abc.zip"; if no such asset exists, it goes straight to the
        // download stage.
        InputStream input = ResourceUpdater.class.getResourceAsStream("/assets/IndependentRes2019_" + channelCode + ".zip");
        if (input == null) {
            downloadResources();
        } else {
            ResourceHelper.prepareResources();
            unzipper = new Unzipper(input, AppUtil.getExternalFilesPath(context), new ProgressListener() {
                @Override
                public void onError(Exception ex) {
                    AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Failed;
                    Logger.reportError("首次安装/覆盖安装重新解压unity必要资源   " + ex.getMessage());
                    AppUtil.sendMessage(6003, null);
                    LoadManager.getInstance().sendEmptyMessage(15);
                }

                @Override
                public void onProgress(int total, int progress) {
                    // Progress goes out only on a forced update.
                    if (force)
                        AppUtil.sendProgress(context, 3, total, progress, "Unzip_SpecialRes");
                }

                @Override
                public void onSuccess() {
                    // Recording the app version means a later runUpdate skips this unzip unless an
                    // install flag is set, and downloadResources then compares it with the server
                    // version.
                    loader.localVersionInfo.specialResVersion = AppConfig.appVersion;
                    loader.refresh();
                    unzipper.interrupt();
                    downloadResources();
                }

                @Override
                public void onEmptyInput() {
                    AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Failed;
                    AppUtil.sendMessage(6003, null);
                    LoadManager.getInstance().sendEmptyMessage(15);
                }
            });
            ThreadRegistry.register(unzipper);
            unzipper.start();
        }
    }
}

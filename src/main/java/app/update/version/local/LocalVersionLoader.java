/*
 * Works out the app's install state and fetches the server version list. loadLocalVersion reads
 * the stored version record. A missing or unreadable record counts as a first install, and a newer
 * app counts as a cover install; both wipe cached files and write a default record. It then sets a
 * new WebVersionStore as AppBootstrap.versionInfo and downloads from serverUrl on a background
 * thread. The reply picks serverVersionInfo and LoadManager gets message 2 on success or 3 on
 * failure. The comparison and push methods read serverVersionInfo, so they belong after a
 * successful parse.
 */
package app.update.version.local;

import app.charmap.CharSubstitution;
import app.config.AppConfig;
import app.config.MessageCode;
import app.constants.error.ErrorCode;
import app.layout.adapt.UpdateScreen;
import app.loader.AppBootstrap;
import app.loader.LoadManager;
import app.resource.update.LifecycleService;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.Logger;
import app.download.StreamListener;
import app.download.StreamLoader;
import app.download.ThreadRegistry;
import app.util.hash.FileUtils;
import app.version.update.VersionInfo;
import app.version.update.VersionStore;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载版本描述文件，本地及服务器版本信息
 */
public class LocalVersionLoader extends VersionStore {

    /**
     * Set by loadLocalVersion from the stored file, or rebuilt by deleteOldFiles whenever the
     * cache is cleared.
     */
    public VersionInfo localVersionInfo;
    /**
     * Stays null until parseServerConfig succeeds.
     */
    public VersionInfo serverVersionInfo;
    /**
     * Assigned by applyServerUrl and reused by retryDownload; null makes startDownload show the
     * no-exit dialog instead of downloading.
     */
    public String serverUrl;
    public float downloadSize = 0;

    public LocalVersionLoader(Context context) {
        // The record is VersionFile.json under the version directory, not the same-named file
        // directly under the external files path that deleteOldFiles also removes.
        super(context, "VersionFile.json", AppUtil.getVersionDirPath(context));
    }

    // 清理旧版本文件缓存
    private void deleteOldFiles() {
        // 删除版本描述文件
        File oldFile = new File(AppUtil.getExternalFilesPath(context), "VersionFile.json");
        if (oldFile.exists()) FileUtils.delete(oldFile, true);
        // 删除资源列表与缓存列表文件
        File resourceListFile = new File(AppUtil.getExternalFilesPath(context), "ResourceList.txt");
        if (resourceListFile.exists()) FileUtils.delete(resourceListFile, true);
        File cacheListFile = new File(AppUtil.getExternalFilesPath(context), "CacheList.txt");
        if (cacheListFile.exists()) FileUtils.delete(cacheListFile, true);
        File versionDir = new File(AppUtil.getVersionDirPath(context));
        if (versionDir.exists()) FileUtils.delete(versionDir, true);
        // The reset record uses the current app version as both patch and apk version, so a
        // following checkCoverInstall finds no newer app; special resource version "0" is the
        // marker compareSpecialResVersion tests for.
        localVersionInfo = new VersionInfo();
        localVersionInfo.patchAssetsVersion = localVersionInfo.apkVersion =
                AppConfig.appVersion;
        localVersionInfo.specialResVersion = "0";
        refresh();
    }

    @Override
    public void refresh() {
        // apkVersion is written from AppConfig.appVersion rather than from localVersionInfo, so
        // after a save the stored value matches the running app and the next checkCoverInstall
        // does not fire.
        JSONObject json = new JSONObject();
        try {
            json.put("apkVersion", AppConfig.appVersion);
            json.put("patchAssest_version", localVersionInfo.patchAssetsVersion);
            json.put("specialResVersion", localVersionInfo.specialResVersion);
            json.put("unzipcount", localVersionInfo.unzipCount);
            json.put("isOriginalAPKUnziped", localVersionInfo.originalApkUnzipped);
        } catch (JSONException e) {
            Logger.logException("本地资源版本配置存储失败", e);
        }
        // Runs even after a put failed, so the file may then hold only the keys added before it.
        FileUtils.writeFile(json.toString(), versionFile);
    }

    @Override
    public void initialize() { }

    @Override
    public void check() { }

    /**
     * Needs serverUrl set first, as applyServerUrl does, because it ends by calling
     * startDownload(serverUrl).
     */
    public void loadLocalVersion() {
        Logger.logErrorIfEnabled("LoadClientVersion versionFile path = " + versionFile.getAbsolutePath());
        if (versionFile.exists()) {
            JSONObject objVersion = FileUtils.readJson(versionFile);
            try {
                localVersionInfo = new VersionInfo(objVersion);
            } catch (JSONException e) {
                Logger.logException(versionFile.getAbsolutePath() + "转换json异常", e);
                // 版本文件损坏，按首次安装处理
                markFirstInstall();
            }
            String appVersion = AppUtil.getVersionName(context);
            // 确保热更版本不低于安装包版本
            if (AppUtil.compareVersions(appVersion, localVersionInfo.patchAssetsVersion) == 1) {
                // For example app 1.2.0 against a stored 1.1.5 gives 1, so the patch version
                // becomes 1.2.0; this raise is not written to the file here.
                localVersionInfo.patchAssetsVersion = appVersion;
            }
        } else {
            Logger.logErrorIfEnabled("is first install ");
            markFirstInstall();
        }
        // 检查是否为覆盖安装
        checkCoverInstall();
        // Each load or retry replaces AppBootstrap.versionInfo with a new store whose initialize
        // is not called here, so its version fields stay unset until initialize or check runs.
        AppBootstrap.versionInfo = new WebVersionStore(context);
        startDownload(serverUrl);
    }

    public void startDownload(String serverUrl) {
        // 无版本链接
        if (serverUrl == null) {
            UpdateScreen.getInstance().showNoExitDialog();
            return;
        }
        // Each outcome ends in a LoadManager message: 3 from the failure and error callbacks, 2 or
        // 3 from parseServerConfig.
        Thread thread = new StreamLoader(serverUrl, new StreamListener() {
            @Override
            public void onFailure(int statusCode) {
                AppConfig.resourceSource = ErrorCode.Versoin_Download_Failed;
                // Before a hot update is applied the raw status is kept in
                // MessageCode.currentCode; afterwards it is sent offset by 1001000, so a 404
                // becomes 1001404.
                if (!AppConfig.hotUpdateApplied) {
                    MessageCode.currentCode = statusCode;
                } else {
                    AppUtil.sendMessage(statusCode + 1001000, null);
                }
                LoadManager.getInstance().sendEmptyMessage(3);
            }

            @Override
            public void onError(Exception e) {
                AppConfig.resourceSource = ErrorCode.Versoin_Download_Failed;
                Logger.reportError("Versoin_Download_Failed   " + e.getMessage());
                // 网络连接异常
                if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                    AppUtil.sendMessage(1003, null);
                } else {
                    AppUtil.sendMessage(1001, null);
                }
                LoadManager.getInstance().sendEmptyMessage(3);
            }

            @Override
            public void onStream(InputStream stream) {
                parseServerConfig(stream);
            }

            @Override
            public void onProgress(float progress, float total) {
            }
        });
        ThreadRegistry.register(thread);
        thread.start();
    }

    /**
     * Re-runs the whole load with the same URL, so the local file is re-read and the install
     * checks repeat before downloading again.
     */
    public void retryDownload() {
        applyServerUrl(serverUrl);
    }

    public void applyServerUrl(String address) {
        serverUrl = address;
        loadLocalVersion();
    }

    public void parseServerConfig(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            // The response passes through CharSubstitution.translate before JSON parsing, and the
            // translated text is kept in AppConfig.serverConfig.
            AppConfig.serverConfig = CharSubstitution.translate(FileUtils.readAll(reader));
            try {
                JSONObject data = new JSONObject(AppConfig.serverConfig);
                JSONArray array = data.getJSONArray("VersionList");
                // findVersionConfig returns null when no entry matches; the result goes to
                // VersionInfo as is.
                JSONObject version = findVersionConfig(AppConfig.appVersion, array);
                serverVersionInfo = new VersionInfo(version);
                serverVersionInfo.resolveVersions(localVersionInfo);
                downloadSize = AppBootstrap.computeDownloadSize(serverVersionInfo);
                // Sent only after serverVersionInfo and downloadSize are both set.
                LoadManager.getInstance().sendEmptyMessage(2);
            } catch (JSONException e) {
                Logger.logException("服务器配置文件加载错误,请检查配置文件格式与内容", e);
                // A parse failure before a hot update only records Versoin_Parse_Failed; after one
                // it sends 1002 and leaves resourceSource untouched.
                if (!AppConfig.hotUpdateApplied) {
                    AppConfig.resourceSource = ErrorCode.Versoin_Parse_Failed;
                } else {
                    AppUtil.sendMessage(1002, null);
                }
                LoadManager.getInstance().sendEmptyMessage(3);
            } finally {
                // The reader and the stream are closed in separate tries so a failure closing one
                // still lets the other close.
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logException("加载服务器配置文件，关闭缓冲区异常", e);
                }
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.logException("加载服务器配置文件，关闭输入流常", e);
                }
            }
        } catch (Exception e) {
            // Other failures while reading the response are reported like a failed download.
            Logger.logException("加载服务器配置文件异常", e);
            // This catch also receives non-JSON exceptions from the inner block, after its finally
            // has closed the streams.
            AppConfig.resourceSource = ErrorCode.Versoin_Download_Failed;
            AppUtil.sendMessage(1001, null);
            LoadManager.getInstance().sendEmptyMessage(3);
        }
    }

    public void clearCache() {
        deleteOldFiles();
    }

    public void markFirstInstall() {
        // Nothing here clears firstInstall again during the run.
        AppConfig.firstInstall = true;
        clearCache();
    }

    // 覆盖安装处理
    public void checkCoverInstall() {
        // A cover install is an app version higher than the apkVersion stored in the file.
        // coverInstall then forces needsPatchUpdate to return true.
        if (AppUtil.compareVersions(AppConfig.appVersion, localVersionInfo.apkVersion) == 1) {
            Logger.logErrorIfEnabled("is cover install ");
            // For example app 1.3.0 against a stored apkVersion of 1.2.0 gives 1, so coverInstall
            // is set and the record is reset to 1.3.0.
            AppConfig.coverInstall = true;
            clearCache();
        }
    }

    // 比较本地与服务器补丁资源版本
    public boolean needsPatchUpdate() {
        // A patch is needed only when the local patch version is below the server's and either a
        // cover install set coverInstall or the original APK is not yet unzipped.
        if (AppUtil.compareVersions(localVersionInfo.patchAssetsVersion, serverVersionInfo.patchAssetsVersion)
                == -1) {
            // Example: local 1.0.1, server 1.0.2, no cover install and originalApkUnzipped true
            // give false; with originalApkUnzipped false the result is true.
            if (AppConfig.coverInstall || !localVersionInfo.originalApkUnzipped)
                return true;
        }
        return false;
    }

    /**
     * Entries are keyed by their version string, so a repeated version keeps the last entry, and
     * an entry without version throws JSONException to the caller. Lookup tries the exact package
     * version, then its truncateToThreeParts form, then the entry named default, and otherwise
     * logs and returns null.
     */
    public JSONObject findVersionConfig(String packageVersion, JSONArray versionSet) throws JSONException {
        JSONObject version = null;
        if (versionSet == null) {
            return version;
        }
        HashMap<String, String> versionMap = new HashMap<>();
        for (int i = 0; i < versionSet.length(); i++) {
            JSONObject jsonVersion = versionSet.getJSONObject(i);
            versionMap.put(jsonVersion.getString("version"), jsonVersion.toString());
        }
        String truncated = AppUtil.truncateToThreeParts(packageVersion);
        if (versionMap.containsKey(packageVersion)) {
            version = new JSONObject(versionMap.get(packageVersion));
        } else if (versionMap.containsKey(truncated)) {
            version = new JSONObject(versionMap.get(truncated));
        } else if (versionMap.containsKey("default")) {
            version = new JSONObject(versionMap.get("default"));
        } else {
            Log.e("错误", "未找到对应包版本号配置信息");
        }
        return version;
    }

    public boolean hasNewerPackage() {
        String truncated = AppUtil.truncateToThreeParts(AppConfig.appVersion);
        // True only when the truncated app version is behind the server's newVersion.
        return AppUtil.compareVersions(truncated, serverVersionInfo.newVersion) == -1;
    }

    public boolean needsResourceUpdate() {
        String truncated = AppUtil.truncateToThreeParts(AppConfig.appVersion);
        // Reads dexVersion from the WebVersionStore set in loadLocalVersion, so that store must
        // have been initialized first.
        boolean dexNeedsUpdate = AppUtil.compareVersions(AppBootstrap.versionInfo.dexVersion.newVersion, serverVersionInfo.dexVersion) == -1
                && Build.VERSION.SDK_INT >= AppConfig.dexLimitLevel;
        // && binds tighter than ||: true when the hot apk version is ahead, or when dex is behind
        // on an SDK at or above dexLimitLevel and openAndroidUpdate is on.
        return AppUtil.compareVersions(truncated, serverVersionInfo.hotApkVersion) == -1
                || dexNeedsUpdate && serverVersionInfo.openAndroidUpdate;
    }

    public int compareSpecialResVersion() {
        // "0" is the marker deleteOldFiles writes when no special resource version is installed.
        if ("0".equals(localVersionInfo.specialResVersion)) {
            // 本地无特殊资源版本，与安装包版本比较
            return comparePackageVersion();
        } else {
            // 比较本地与远端特殊资源包版本
            return AppUtil.compareVersions(localVersionInfo.specialResVersion, serverVersionInfo.specialResVersion);
        }
    }

    // 比较安装包与特殊版本
    public int comparePackageVersion() {
        return AppUtil.compareVersions(AppConfig.appVersion, serverVersionInfo.specialResVersion);
    }

    public void pushStrongUpdatePath() {
        // The link is resUrl plus newApkUrl, with the target version appended after #.
        String strongUpdatePath = serverVersionInfo.resUrl + serverVersionInfo.newApkUrl + "#" +
                serverVersionInfo.newVersion;
        Logger.logErrorIfEnabled("强更路径 " + strongUpdatePath);
        BaseUpdateTask.getTask(LifecycleService.class).push(strongUpdatePath);
    }

    public void pushPatchUpdatePath() {
        // Unlike the strong update path, hotApkUrl has no resUrl prefix.
        String patchUpdatePath = serverVersionInfo.hotApkUrl + "#"
                + serverVersionInfo.hotApkVersion;
        Logger.logErrorIfEnabled("小包更新路径 " + patchUpdatePath);
        BaseUpdateTask.getTask(LifecycleService.class).push(patchUpdatePath);
    }
}

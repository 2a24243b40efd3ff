/*
 * Declares the loading flow's events: success and failure pairs for version, necessary resources,
 * source APK unzip, assets, dex and native libraries, plus progress, errors, the update and
 * force-update windows, download size and custom messages.
 */
package app.update.listener;

import android.os.Message;

/**
 * The loading steps LoadManager's handler dispatches, one callback per message.
 */
public interface LoadListener {
    void onError(Message msg);

    void onSoLoadFailed();

    void onForceUpdate();

    void onHotUpdateApplied();

    void onNecessaryResLoaded();

    void onSourceApkUnzipped();

    void onVersionLoadError();

    void onProgress(int stage, int percent, Object text);

    void onShowUpdateWindow();

    void onSourceApkUnzipFailed();

    void onCustomMessage(Object obj);

    void onAssetsLoaded();

    void onDexLoaded();

    void onAssetsLoadFailed();

    void onDownloadSizeReady();

    void onSoLoaded();

    void onVersionLoaded();

    void onNecessaryResLoadFailed();
}

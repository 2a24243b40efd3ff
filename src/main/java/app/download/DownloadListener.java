/*
 * FileDownloader callbacks: byte progress, finished file, thrown exception, or an unaccepted HTTP
 * code.
 */
package app.download;

import java.io.File;

public interface DownloadListener {
    void onProgress(float offset, float total);

    void onFinish(File file);

    void onError(Exception e);

    void onFailure(int responseCode);
}

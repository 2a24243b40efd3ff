/*
 * ApkBuilder callbacks: bytes done of total, finished, or failed.
 */
package app.download;

public interface ZipCallback {
    void onProgress(long done, long total);
    void onFinish();
    void onError();
}

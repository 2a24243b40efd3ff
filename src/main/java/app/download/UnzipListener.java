/*
 * Callbacks for download-and-unzip: progress, finish, errors, HTTP failure, entry paths.
 */
package app.download;

public interface UnzipListener {
    void onProgress(int surplus, int total);

    void onFinish();

    void onError(Exception e);

    void onUnzipError(Exception e);

    void onFailure(int responseCode);

    void onEntry(String entryPath);
}

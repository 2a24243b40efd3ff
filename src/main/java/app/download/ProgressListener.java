/*
 * Callbacks for extraction progress, completion, failure and missing input.
 */
package app.download;

public interface ProgressListener {
    public void onSuccess();
    public void onError(Exception err);
    public void onProgress(int done, int total);
    public void onEmptyInput();
}

/*
 * StreamLoader callbacks: open response body, progress, exception, or non-200 response code.
 */
package app.download;

import java.io.InputStream;

public interface StreamListener {
    void onStream(InputStream stream);

    void onProgress(float progress, float max);

    void onError(Exception e);

    void onFailure(int responseCode);
}

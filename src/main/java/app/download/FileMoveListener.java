/*
 * Callbacks a mover thread uses to report its completion and errors.
 */
package app.download;

import java.io.File;

public interface FileMoveListener
{
    void onComplete(File file);

    void onError(Exception e);

    void onFinish();
}

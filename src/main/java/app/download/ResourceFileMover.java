/*
 * Copies a resource found through the context's class to a file, using FileMover's stream-copying
 * path.
 */
package app.download;

import android.content.Context;

import java.io.File;

public class ResourceFileMover extends FileMover
{

    public ResourceFileMover(Context context,  String resourcePath, File targetFile, FileMoveListener listener)
    {
        super(context.getClass().getResourceAsStream(resourcePath), targetFile, listener);
    }
}

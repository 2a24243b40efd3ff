/*
 * Copies a file bundled on the class-loader path under /res/drawable/ into the app's external
 * files directory. It also resolves Android resource ids by name through Resources.getIdentifier.
 * getResourceId passes a ResourceType to the matching per-type lookup.
 */
package app.config;

import app.util.AppUtil;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
    public enum ResourceType {
        id, string, layout
    }

    /**
     * The target path is the external files path joined directly to targetFile with no separator
     * added, so targetFile supplies any leading slash. An existing target is left untouched unless
     * overwrite is true, in which case it is deleted and rewritten.
     */
    public static void copyResource(Context context, String sourceFile, String targetFile, boolean overwrite) {
        File targetFilePath = new File(AppUtil.getExternalFilesPath(context)+targetFile);
        if (targetFilePath.exists()) {
            if (overwrite) {
                targetFilePath.delete();
            } else {
                return;
            }
        }

        // The parent folders must exist before FileOutputStream can create the file.
        File parent = targetFilePath.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        // When the resource is absent this stream is null, and the read inside the try then
        // throws. The catch below removes the empty file that was already created.
        InputStream inputStream = context.getClass().getResourceAsStream("/res/drawable/" + sourceFile);
        byte[] cache = new byte[2048];
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(targetFilePath);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            int nRead = 0;
            // Each pass reads at most 1024 bytes, even though the buffer holds 2048.
            while ((nRead = inputStream.read(cache, 0, 1024)) != -1) {
                bufferedOutputStream.write(cache, 0, nRead);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // 不留下不完整的目标文件
            targetFilePath.delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getIdentifier returns 0 when the package has no resource of that name and type. Callers
     * should treat 0 as "not found".
     */
    public static int getDrawableId(Context context, String resourceName) {
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    public static int getViewId(Context context, String viewName) {
        return context.getResources().getIdentifier(viewName, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String stringId) {
        return context.getResources().getIdentifier(stringId, "string", context.getPackageName());
    }

    /**
     * Any type that matches none of the branches, including null, returns 0, which is the same
     * result as a name that was not found.
     */
    public static int getResourceId(Context context, String id, ResourceType type) {
        int result = 0;

        if (type == ResourceType.id) {
            result = getViewId(context, id);
        } else if (type == ResourceType.string) {
            result = getStringId(context, id);
        } else if (type == ResourceType.layout) {
            result = getLayoutId(context, id);
        }

        return result;
    }
}

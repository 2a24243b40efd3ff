/*
 * Deletes a patch dex non-recursively; a failed delete is only logged with its path, so callers
 * get no failure signal.
 */
package app.game.boot.loader.install;

import app.util.Logger;
import app.util.hash.FileUtils;

import android.content.Context;

import java.io.File;

public class DexInstaller {

    /** Removes an installed patch dex so that the next start loads a fresh one. */
    public static void deleteDexFile(Context context, File dexFile) {
        if (!FileUtils.delete(dexFile, false)) {
            Logger.logError("dex删除失败" + dexFile.getAbsolutePath());
        }
    }
}

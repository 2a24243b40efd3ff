/*
 * Abstract base for a version file kept on disk. Subclasses supply check, initialize and refresh.
 * Both constructors assign context and versionFile and then call initialize, so initialize runs
 * before the subclass constructor body and before its field initializers. Subclass fields are
 * therefore still at their defaults inside initialize.
 */
package app.version.update;

import app.util.Logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public abstract class VersionStore {
    public Context context;
    public String versionFileName = "versionFile";
    public String versionFolderName = "version_folder";
    public File versionFile;
    public abstract void check();

    public abstract void initialize();

    public abstract void refresh();

    /**
     * Returns "" when the package manager cannot find this package.
     */
    public String getAppVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logException("应用内置版本号获取失败", ex);
        }
        return "";
    }

    public String getVersionFileName() {
        return versionFileName;
    }

    public VersionStore(Context context, String versionFileName) {
        this.context = context;
        this.versionFileName = versionFileName;
        // getDir creates this private directory, and the file is placed inside it.
        File versionDir = context.getDir(versionFolderName, Context.MODE_PRIVATE);
        if (!versionDir.exists()) {
            versionDir.mkdirs();
        }
        this.versionFile = new File(versionDir, this.versionFileName);
        this.initialize();
    }

    /**
     * folderPath is used as given and is never created, and versionFolderName plays no part in
     * this path.
     */
    public VersionStore(Context context, String versionFileName, String folderPath) {
        this.context = context;
        this.versionFileName = versionFileName;
        this.versionFile = new File(folderPath, this.versionFileName);
        this.initialize();
    }
}

/*
 * Builds file-system paths under three private app directories: original resources, dex patches
 * and asset patches. context.getDir creates only the top directory. Every deeper segment is plain
 * string joining, so callers must create those folders themselves. Asset-patch paths sit under a
 * folder named for the package name plus a suffix of "-1" with a channel subfolder, "-2" or
 * "-Cache".
 */
package app.config;

import app.util.AppUtil;

import android.content.Context;

import java.io.File;

public class ResourcePath {
    public static final String originalResourceDir = "original_resource";
    public static final String dexPatchDir = "dex_patch";
    /**
     * The on-disk folder name is spelled "assest_patch". Changing the spelling would point to a
     * different directory and leave any stored patches behind.
     */
    public static final String assetPatchDir = "assest_patch";

    public static String getDexPatchPath(Context context) {
        File path = context.getDir(dexPatchDir, Context.MODE_PRIVATE);
        return path.getPath();
    }

    public static String getBasePatchApkPath(Context context) {
        // For a package p and channel "HJ" this gives <assest_patch dir>/p-1/HJ/base.apk. The
        // channel is read at call time, so changing AppConfig.channel changes every path that uses
        // it.
        String targetPath = context.getDir(assetPatchDir, Context.MODE_PRIVATE).getPath() + "/" + AppUtil.getAppPackageName(context) + "-1" + "/" + AppConfig.channel + "/base.apk";
        return targetPath;
    }

    public static String getBaseCacheApkPath(Context context) {
        String targetPath = context.getDir(assetPatchDir, Context.MODE_PRIVATE).getPath() + "/" + AppUtil.getAppPackageName(context) + "-1" + "/" + AppConfig.channel + "/baseCache.apk";
        return targetPath;
    }

    public static String getBaseDownloadCachePath(Context context) {
        String targetPath = context.getDir(assetPatchDir, Context.MODE_PRIVATE).getPath() + "/" + AppUtil.getAppPackageName(context) + "-1" + "/" + AppConfig.channel + "/baseDownCache.apk";
        return targetPath;
    }

    /**
     * Unlike getOriginalResourcePath, this result ends with a trailing slash, so callers append
     * file names directly.
     */
    public static String getAssetsBinPath(Context context) {
        File resPath = context.getDir(originalResourceDir, Context.MODE_PRIVATE);
        return resPath.getAbsolutePath() + "/assets/bin/";
    }

    public static String getOriginalResourcePath(Context context) {
        File resPath = context.getDir(originalResourceDir, Context.MODE_PRIVATE);
        return resPath.getAbsolutePath();
    }

    /**
     * The arch value becomes a folder segment, so "arm64-v8a" gives <original_resource
     * dir>/lib/arm64-v8a/ with a trailing slash.
     */
    public static String getOriginalLibPath(Context context, String arch) {
        File resPath = context.getDir(originalResourceDir, Context.MODE_PRIVATE);
        return resPath.getAbsolutePath() + "/lib/"+arch+"/";
    }

    public static String getPatchLibPath(Context context, String arch) {
        // These lib paths use getPath, not getAbsolutePath, and they have no trailing slash.
        String targetPath = context.getDir(assetPatchDir, Context.MODE_PRIVATE).getPath() + "/" + AppUtil.getAppPackageName(context) + "-2/lib";
        return targetPath;
    }

    public static String getCacheLibPath(Context context, String arch) {
        String targetPath = context.getDir(assetPatchDir, Context.MODE_PRIVATE).getPath() + "/" + AppUtil.getAppPackageName(context) + "-Cache/lib";
        return targetPath;
    }

    public static String getPatchBaseLibPath(Context context, String arch){
        String targetPath = context.getDir(assetPatchDir, Context.MODE_PRIVATE).getPath() + "/" + AppUtil.getAppPackageName(context) + "-1" + "/" + AppConfig.channel + "/lib";
        return targetPath;
    }
}

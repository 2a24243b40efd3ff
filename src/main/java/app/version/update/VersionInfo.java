/*
 * Turns a version JSON object into version strings, download URLs and flags, and writes some
 * values into AppConfig. The constructor calls its parsers in a fixed order. parseVersions must
 * run first because parseUrls appends cdnVersion to every URL. The local-version override sits
 * between them. applyAppConfig and parseUnzipCount then read the remaining keys. A key that is
 * absent or empty keeps the field default, except that each URL falls back to a built-in file
 * name. resolveVersions runs later to pick the patch assets version and URL.
 */
package app.version.update;

import app.config.AppConfig;
import app.loader.AppBootstrap;
import app.util.AppUtil;
import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
    public String newVersion = "";
    public String resUrl = "";
    public String newApkUrl = "";
    public String apkVersion = "";
    public String resVersion = "";
    public String hotApkVersion = "";
    public String hotApkUrl = "";
    public String md5Map = "";
    /**
     * This is filled only from "unzipcount". It stays 0 when that key is absent or empty.
     */
    public int unzipCount = 0;
    public String cdnVersion = "";
    public boolean originalApkUnzipped = false;
    public boolean openUpdateTip = true;
    public boolean apkAssetsFlag = false;
    public String libVersion = "";
    public String libSoUrl = "";
    public String patchAssetsVersion = "";
    public String patchAssetsUrl = "";
    public String dllVersion = "";
    public String dmVersionUrl = "";
    public String specialResVersion = "";
    public String unityNecessaryResUrl = "";
    public boolean versionFlag = true;
    public boolean hotFlag = true;
    public String dexVersion = "";
    public String dexUrl = "";
    public boolean openAndroidUpdate = true;
    public String resListUrl = "";
    /**
     * These default file names are used as the URL path whenever the JSON has no value for the
     * matching key.
     */
    public String specialResName = "SpecialRes.zip";
    public String necessaryResName = "necessaryGameResName.zip";
    public String assetsName = "assets.zip";
    public String dmName = "dm.zip";
    public String hotDexName = "hotdex.zip";
    public String resListName = "ResourceList.txt";
    public String defaultNewApkName = "new.apk";
    public boolean il2cppEnabled = true;
    /**
     * resolveVersions sets this so its selection runs at most once per instance.
     */
    public boolean applied = false;
    public boolean changed = false;

    //只执行一次，按源apk内置版本选择资源补丁的版本和地址
    public void resolveVersions(VersionInfo compareInfo) {
        // The flag is set before the comparisons, so later calls return at once even if the first
        // call changed nothing.
        if (applied) return;
        applied = true;
        // If the source apk version compares as -1 against patchAssetsVersion, the patch track is
        // kept, and the version is raised to dllVersion when that compares as 1. Otherwise, if the
        // source compares as -1 against dllVersion, the version and URL switch to the dll and dm
        // values and versionFlag becomes false. If neither case holds, nothing changes.
        if (AppUtil.compareVersions(AppBootstrap.ResourceHelper.SourceApkState.sourceVersion, this.patchAssetsVersion) == -1) {
            this.versionFlag = true;
            if (AppUtil.compareVersions(this.dllVersion, this.patchAssetsVersion) == 1) {
                this.patchAssetsVersion = this.dllVersion;
            }
        } else if (AppUtil.compareVersions(AppBootstrap.ResourceHelper.SourceApkState.sourceVersion, this.dllVersion) == -1) {
            this.versionFlag = false;
            this.patchAssetsVersion = this.dllVersion;
            // dmVersionUrl comes from parseUrls, so on an instance built without JSON this copies
            // an empty string.
            this.patchAssetsUrl = this.dmVersionUrl;
        }
    }

    private void parseVersions(JSONObject json) throws JSONException {
        // Every key below is read only when it is present and non-empty, so an empty value never
        // overwrites a default.
        if (json.has("apkVersion") && !json.getString("apkVersion").isEmpty()) {
            this.apkVersion = json.getString("apkVersion");
        }

        if (json.has("resVersion") && !json.getString("resVersion").isEmpty()) {
            this.resVersion = json.getString("resVersion");
        }

        if (json.has("newVersion") && !json.getString("newVersion").isEmpty()) {
            this.newVersion = json.getString("newVersion");
        }

        if (json.has("hotapk_version") && !json.getString("hotapk_version").isEmpty()) {
            this.hotApkVersion = json.getString("hotapk_version");
        }

        // Unlike the others, this key is taken even when its value is empty, so an empty string
        // replaces any earlier dexVersion.
        if (json.has("dex_version")) {
            this.dexVersion = json.getString("dex_version");
        }

        if (json.has("patchAssest_version") && !json.getString("patchAssest_version").isEmpty()) {
            this.patchAssetsVersion = json.getString("patchAssest_version");
        }

        if (json.has("dllVersion") && !json.getString("dllVersion").isEmpty()) {
            this.dllVersion = json.getString("dllVersion");
        }

        if (json.has("cdnVersion") && !json.getString("cdnVersion").isEmpty()) {
            this.cdnVersion = json.getString("cdnVersion");
        }

        if (json.has("specialResVersion") && !json.getString("specialResVersion").isEmpty()) {
            this.specialResVersion = json.getString("specialResVersion");
        }

        if (json.has("libVersion") && !json.getString("libVersion").isEmpty()) {
            this.libVersion = json.getString("libVersion");
        }

        if (json.has("patchAssest_version") && !json.getString("patchAssest_version").isEmpty()) {
            this.patchAssetsVersion = json.getString("patchAssest_version");
        }

        // Only the exact text "true" sets the flag. Values such as "1" or "TRUE" set it to false.
        if (json.has("ApkAssest") && !json.getString("ApkAssest").isEmpty()) {
            String flagValue = json.getString("ApkAssest");
            this.apkAssetsFlag = flagValue.equals("true");
        }
    }

    private void parseUrls(JSONObject json) throws JSONException {
        // resUrl must be parsed first, because every URL below is built as resUrl + path +
        // cdnVersion with no separator added. For example, resUrl "base/" with cdnVersion "7" and
        // no dex_url gives dexUrl "base/hotdex.zip7".
        if (json.has("resUrl") && !json.getString("resUrl").isEmpty()) {
            this.resUrl = json.getString("resUrl");
        }

        if (json.has("dex_url") && !json.getString("dex_url").isEmpty()) {
            this.dexUrl = this.resUrl + json.getString("dex_url") + this.cdnVersion;
        } else {
            this.dexUrl = this.resUrl + hotDexName + this.cdnVersion;
        }

        if (json.has("libSoUrl") && !json.getString("libSoUrl").isEmpty()) {
            // Here the JSON value is a folder prefix, and the file name for the architecture is
            // appended. For example, "lib/" with cpuArch "arm64" gives resUrl +
            // "lib/hotLib_arm64-v8a.zip" + cdnVersion.
            this.libSoUrl = this.resUrl + json.getString("libSoUrl") + getHotLibName() + this.cdnVersion;
        } else {
            this.libSoUrl = this.resUrl + getHotLibName() + this.cdnVersion;
        }

        if (json.has("hotAPKUrl") && !json.getString("hotAPKUrl").isEmpty()) {
            this.hotApkUrl = this.resUrl + json.getString("hotAPKUrl") + getHotApkName() + this.cdnVersion;
        } else {
            this.hotApkUrl = this.resUrl + getHotApkName() + this.cdnVersion;
        }

        if (json.has("resList") && !json.getString("resList").isEmpty()) {
            this.resListUrl = this.resUrl + json.getString("resList") + this.cdnVersion;
        } else {
            this.resListUrl = this.resUrl + resListName + this.cdnVersion;
        }

        if (json.has("unityNecessaryResPath") && !json.getString("unityNecessaryResPath").isEmpty()) {
            this.unityNecessaryResUrl = this.resUrl + json.getString("unityNecessaryResPath") + this.cdnVersion;
        } else {
            this.unityNecessaryResUrl = this.resUrl + getIndependentResName() + this.cdnVersion;
        }

        if (json.has("patchAssest_url") && !json.getString("patchAssest_url").isEmpty()) {
            this.patchAssetsUrl = this.resUrl + json.getString("patchAssest_url") + this.cdnVersion;
        } else {
            this.patchAssetsUrl = this.resUrl + assetsName + this.cdnVersion;
        }

        if (json.has("dmVersion_url") && !json.getString("dmVersion_url").isEmpty()) {
            this.dmVersionUrl = this.resUrl + json.getString("dmVersion_url") + this.cdnVersion;
        } else {
            this.dmVersionUrl = this.resUrl + dmName + this.cdnVersion;
        }

        // md5map is not prefixed with resUrl. When the key is present but empty, the result is
        // cdnVersion alone. When the key is absent, the field stays "".
        if (json.has("md5map")) {
            this.md5Map = json.getString("md5map") + cdnVersion;
        }

        // newApk is used without resUrl. When it is missing, the result is "new.apk" followed by
        // cdnVersion.
        if (json.has("newApk") && !json.getString("newApk").isEmpty()) {
            this.newApkUrl = json.getString("newApk") + cdnVersion;
        } else {
            this.newApkUrl = defaultNewApkName + cdnVersion;
        }
    }

    private void applyAppConfig(JSONObject json) throws JSONException {
        // This value and dexLimitLevel are not guarded, so a non-numeric value makes getInt throw
        // a JSONException out of the constructor. The four guarded settings below keep their
        // previous value instead.
        if (json.has("restartAfterUpdate") && !json.getString("restartAfterUpdate").isEmpty()) {
            AppConfig.restartAfterUpdate = json.getInt("restartAfterUpdate");
        }

        if (json.has("dexLimitLevel") && !json.getString("dexLimitLevel").isEmpty()) {
            AppConfig.dexLimitLevel = json.getInt("dexLimitLevel");
        } else {
            // An absent or empty key sets 99999, replacing AppConfig's earlier value.
            AppConfig.dexLimitLevel = 99999;
        }

        try {
            if (json.has("showUpdateWndSize") && !json.getString("showUpdateWndSize").isEmpty()) {
                AppConfig.showUpdateWndSize = json.getInt("showUpdateWndSize");
            }
        } catch (Exception ignored) {
        }

        try {
            if (json.has("PlatformID") && !json.getString("PlatformID").isEmpty()) {
                AppConfig.platformId = json.getInt("PlatformID");
            }
        } catch (Exception ignored) {
        }

        try {
            if (json.has("splashSpeed") && !json.getString("splashSpeed").isEmpty()) {
                AppConfig.splashSpeed = json.getInt("splashSpeed");
            }
        } catch (Exception ignored) {
        }

        try {
            if (json.has("updateSpeed") && !json.getString("updateSpeed").isEmpty()) {
                AppConfig.updateSpeed = json.getInt("updateSpeed");
            }
        } catch (Exception ignored) {
        }

        // This is read with getBoolean even when the value is empty, so any value that is not a
        // boolean or a "true"/"false" string throws out of the constructor.
        if (json.has("isOriginalAPKUnziped")) {
            this.originalApkUnzipped = json.getBoolean("isOriginalAPKUnziped");
        }

        if (json.has("IsOpenAndroidUpdateTip") && !json.getString("IsOpenAndroidUpdateTip").isEmpty()) {
            // Only "0" disables the tip. Any other non-empty value enables it, so "false" yields
            // true. The same rule applies to the three flags below.
            this.openUpdateTip = !json.getString("IsOpenAndroidUpdateTip").equals("0");
        }

        if (json.has("isOpenAndroidUpdate") && !json.getString("isOpenAndroidUpdate").isEmpty()) {
            this.openAndroidUpdate = !json.getString("isOpenAndroidUpdate").equals("0");
        }

        if (json.has("isOpenPush") && !json.getString("isOpenPush").isEmpty()) {
            AppConfig.openPush = !json.getString("isOpenPush").equals("0");
        }

        if (json.has("IL2CPP") && !json.getString("IL2CPP").isEmpty()) {
            this.il2cppEnabled = !json.getString("IL2CPP").equals("0");
        }
    }

    private void parseUnzipCount(JSONObject json) throws JSONException {
        // A non-numeric count throws a JSONException out of the constructor.
        if (json.has("unzipcount") && !json.getString("unzipcount").isEmpty()) {
            this.unzipCount = json.getInt("unzipcount");
        }
    }

    /**
     * Exact matches only. The default "arm", or any unknown arch, gets the generic hotLib.zip.
     */
    private String getHotLibName() {
        if (AppConfig.cpuArch.equals("x86")) {
            return "hotLib_x86.zip";
        }

        if (AppConfig.cpuArch.equals("arm64")) {
            return "hotLib_arm64-v8a.zip";
        }

        return "hotLib.zip";
    }

    private String getHotApkName() {
        if (AppConfig.cpuArch.equals("x86")) {
            return "hotApk_x86.apk";
        }

        return "hotApk.apk";
    }

    private String getIndependentResName() {
        // Putting the constant first avoids a NullPointerException, so a null channel falls
        // through to the HJ name.
        if ("WZ".equals(AppConfig.channel)) {
            return "IndependentRes2019_WZ.zip";
        }

        return "IndependentRes2019_HJ.zip";
    }

    /**
     * A null json is logged and leaves every field at its default, the same as the no-argument
     * constructor.
     */
    public VersionInfo(JSONObject json) throws JSONException {
        if (json == null) {
            Logger.logError("版本信息传入为空");
            return;
        }

        parseVersions(json);
        // The override runs after parseVersions, so AppConfig.appVersion replaces both the JSON
        // lib version and the JSON patch assets version.
        if (AppConfig.useLocalVersion) {
            this.libVersion = AppConfig.appVersion;
            this.patchAssetsVersion = this.libVersion;
        }

        parseUrls(json);
        applyAppConfig(json);
        parseUnzipCount(json);
    }

    /**
     * All URLs stay empty and no AppConfig value is touched.
     */
    public VersionInfo() {
    }
}

/*
 * Keeps three version pairs, for assets, dex and so libraries, in WBVersion.txt as a JSON object
 * whose values are each pair's own JSON string. initialize seeds the file with the app version
 * when it is absent, loads the pairs, and resets all three to the app version when the app is
 * newer than any of them. refresh saves only once every pair reports isNewer, and check resets all
 * three in memory.
 */
package app.update.version.local;

import app.util.AppUtil;
import app.util.Logger;
import app.util.hash.FileUtils;
import app.update.version.VersionInfo;
import app.version.update.VersionStore;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

// 资源、Dex 与 So 库版本信息管理
public class WebVersionStore extends VersionStore {
    public VersionInfo assetsVersion;
    public VersionInfo dexVersion;
    public VersionInfo libSoVersion;

    public WebVersionStore(Context context) {
        super(context, "WBVersion.txt", AppUtil.getVersionDirPath(context));
    }

    @Override
    public void initialize() {
        // 初始化安装包版本
        if (!versionFile.exists()) {
            check();
            saveLocalConfig();
        }
        JSONObject objVersion = FileUtils.readJson(versionFile);
        // 文件缺少或无法解析的项保留安装包版本
        check();
        try {
            if (objVersion.has("AssetsVersionInfo")) {
                // getString is needed because saveLocalConfig stores each pair as a string, not a
                // nested object.
                assetsVersion = new VersionInfo(objVersion.getString("AssetsVersionInfo"));
            }
            if (objVersion.has("DexVersionInfo")) {
                dexVersion = new VersionInfo(objVersion.getString("DexVersionInfo"));
            }
            if (objVersion.has("LibSoVersionInfo")) {
                libSoVersion = new VersionInfo(objVersion.getString("LibSoVersionInfo"));
            }
        } catch (JSONException e) {
            Logger.logException("本地配置解析失败", e);
        }
        // 安装包版本更高时重置版本信息
        String appVersion = getAppVersionName();
        // Example: app 2.0 with a stored assets version of 1.5 gives a positive result, so all
        // three pairs go back to 2.0, in memory only.
        if (AppUtil.compareVersions(appVersion, assetsVersion.localVersion) > 0 ||
                AppUtil.compareVersions(appVersion, dexVersion.localVersion) > 0 ||
                AppUtil.compareVersions(appVersion, libSoVersion.localVersion) > 0) {
            check();
        }
    }

    @Override
    public void refresh() {
        if (assetsVersion.isNewer() && dexVersion.isNewer() && libSoVersion.isNewer()) {
            // 只有版本都已经更新完毕才进行缓存
            saveLocalConfig();
        }
    }

    @Override
    public void check() {
        assetsVersion = new VersionInfo();
        assetsVersion.setVersion(getAppVersionName());
        dexVersion = new VersionInfo();
        dexVersion.setVersion(getAppVersionName());
        libSoVersion = new VersionInfo();
        libSoVersion.setVersion(getAppVersionName());
    }

    public void saveLocalConfig() {
        JSONObject text = new JSONObject();
        try {
            text.put("AssetsVersionInfo", assetsVersion.toJsonString());
            text.put("DexVersionInfo", dexVersion.toJsonString());
            text.put("LibSoVersionInfo", libSoVersion.toJsonString());
        } catch (JSONException e) {
            Logger.logException("本地配置存储失败", e);
        }
        FileUtils.writeFile(text.toString(), versionFile);
    }
}

/*
 * Holds two version strings, the one in use and the one to reach, and turns them into, and back
 * from, a JSON object string with the keys localVersion and newVersion.
 */
package app.update.version;

import app.util.AppUtil;
import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源版本信息管理
 */
public class VersionInfo {
    /**
     * Both start empty, so the no-argument constructor leaves empty strings until setVersion is
     * called.
     */
    public String localVersion = "";
    public String newVersion = "";

    public VersionInfo() {
    }

    public void setVersion(String version) {
        localVersion = version;
        newVersion = version;
    }

    /**
     * A missing key leaves that field empty; malformed input is only logged.
     */
    public VersionInfo(String json) {
        try {
            JSONObject versionJson = new JSONObject(json);
            if (versionJson.has("localVersion")) {
                this.localVersion = versionJson.getString("localVersion");
            }
            if (versionJson.has("newVersion")) {
                newVersion = versionJson.getString("newVersion");
            }
        } catch (JSONException e) {
            Logger.logException("加载json异常\n" + json, e);
        }
    }

    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("localVersion", localVersion);
            object.put("newVersion", newVersion);
        } catch (JSONException e) {
            Logger.logException("json转string异常", e);
        }
        // If a put fails, the string holds only the keys added before the failure.
        return object.toString();
    }

    public boolean isNewer() {
        // True unless compareVersions reports -1 for (localVersion, newVersion), that is, whenever
        // local is not behind new.
        return AppUtil.compareVersions(localVersion, newVersion) != -1;
    }

    @Override
    public String toString() {
        return "localVersion:" + localVersion + " newVersion" + newVersion;
    }
}

/*
 * Downloads a JSON manifest that maps bare file names to an MD5 or a version number, then checks
 * local files against it. init must set remoteUrl before startDownload is called. The download
 * runs on a registered StreamLoader thread and fills manifest and parsed, and every outcome
 * notifies LoadManager. While no manifest is loaded, the checks pass; once one exists, a file is
 * valid only if its name is listed and its hash or version matches.
 */
package app.util;

import app.charmap.CharSubstitution;
import app.loader.LoadManager;
import app.download.StreamListener;
import app.download.StreamLoader;
import app.download.ThreadRegistry;
import app.util.hash.FileUtils;
import app.util.hash.Md5Utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceVerifier {

    public static ResourceVerifier instance;
    public JSONObject manifest;
    public Context context;
    public boolean parsed;
    public String remoteUrl;
    public boolean downloading = false;

    /**
     * 获取单例实例
     */
    public static ResourceVerifier getInstance() {
        // Created on the first call; after that every caller shares this one instance and its
        // manifest.
        if (instance == null) {
            instance = new ResourceVerifier();
        }
        return instance;
    }

    public void startDownload() {
        // The flag drops a second call while a download is running; every listener outcome clears
        // it, so a failed download can be started again.
        if (this.downloading) return;
        this.downloading = true;
        Thread streamLoader = new StreamLoader(remoteUrl, new StreamListener() {
            @Override
            public void onError(Exception e) {
                downloading = false;
                // The same message is sent on error, failure and success, so the receiver must
                // look at parsed or manifest to learn the result.
                LoadManager.getInstance().sendEmptyMessage(28);
            }

            @Override
            public void onStream(InputStream stream) {
                loadManifest(stream);
                downloading = false;
                LoadManager.getInstance().sendEmptyMessage(28);
            }

            @Override
            public void onProgress(float total, float cur) {
            }

            @Override
            public void onFailure(int status) {
                downloading = false;
                LoadManager.getInstance().sendEmptyMessage(28);
            }
        });
        ThreadRegistry.register(streamLoader);
        streamLoader.start();
    }

    private void loadManifest(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String data = FileUtils.readAll(reader);
        data = CharSubstitution.translate(data);
        // parsed is set before parsing and cleared on a JSON error; manifest then keeps whatever
        // it held before.
        this.parsed = true;
        try {
            this.manifest = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            this.parsed = false;
        }
    }

    /**
     * 校验文件MD5
     */
    public boolean verifyMd5(File file) {
        // 如果校验文件失败，则不进行验证
        if (this.manifest == null) return true;

        // This check looks only at manifest, not at parsed; a null or missing file fails.
        if (file == null || !file.exists()) return false;
        String fullPath = file.getAbsolutePath();
        // The name is the text after the last '/': "/data/res/a.bin" gives "a.bin", and a path
        // ending in '/' is rejected.
        int pos = fullPath.lastIndexOf("/") + 1;
        if (pos >= fullPath.length()) return false;
        String filename = fullPath.substring(pos);
        if (!this.manifest.has(filename)) return false;
        // Both hashes are lowercased, so a difference in the case of hex digits does not cause a
        // mismatch.
        String localMd5 = Md5Utils.md5OfPath(fullPath).toLowerCase();
        String jsonMd5 = null;
        try {
            jsonMd5 = this.manifest.getString(filename).toLowerCase();
        } catch (JSONException e) {
            return false;
        }
        if (localMd5 == null || localMd5.isEmpty() || !localMd5.equals(jsonMd5)) {
            Logger.logError("文件MD5校验失败，本地：" + localMd5 + "远端：" + jsonMd5);
            return false;
        }
        return true;
    }

    /**
     * 校验指定文件合法性
     */
    public boolean isFileValid(String path, InputStream readStream) {
        // 如果校验文件失败，则不进行验证
        if (!this.parsed) return true;

        if (this.manifest == null) return true;

        if (path == null || path.isEmpty()) return false;
        File targetFile = new File(path);
        if (!targetFile.exists()) return false;
        // With no '/' in the path, pos is 0 and the whole path is used as the name.
        int pos = path.lastIndexOf("/") + 1;
        if (pos >= path.length()) return false;
        String filename = path.substring(pos);
        if (!this.manifest.has(filename)) return false;
        String localMd5 = Md5Utils.md5OfPath(path).toLowerCase();
        String jsonMd5 = null;
        try {
            jsonMd5 = this.manifest.getString(filename).toLowerCase();
        } catch (JSONException e) {
            return false;
        }
        if (localMd5 == null || localMd5.isEmpty() || !localMd5.equals(jsonMd5)) return false;
        return true;
    }

    public void init(Context context, String remoteUrl) {
        this.context = context;
        this.remoteUrl = remoteUrl;
    }

    /**
     * 校验文件version
     */
    public boolean isVersionValid(String path, int fileVersion) {
        // 如果校验文件失败，则不进行验证
        if (!this.parsed) return true;

        if (this.manifest == null) return true;

        if (path == null || path.isEmpty()) return false;
        int pos = path.lastIndexOf("/") + 1;
        if (pos >= path.length()) return false;

        // Non-positive versions always fail; this check never looks at whether the file exists.
        if (fileVersion <= 0) {
            return false;
        }
        String filename = path.substring(pos);
        if (!this.manifest.has(filename)) return false;
        String jsonVersion = null;
        try {
            jsonVersion = this.manifest.getString(filename).toLowerCase();
        } catch (JSONException e) {
            return false;
        }

        // The manifest entry must be a decimal integer string; anything else makes parseInt throw
        // out of this method.
        if (fileVersion != Integer.parseInt(jsonVersion)) {
            return false;
        }
        return true;
    }


}

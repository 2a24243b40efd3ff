/*
 * Packs a folder tree into a zip archive and reports byte progress, then completion or failure,
 * through a ZipCallback. buildApk walks the tree twice: calculateSize sums file sizes into
 * totalBytes, then addToZip writes each entry and adds to doneBytes. Both walks apply skipSo, so
 * the two counts cover the same files. The build runs on a new thread through start() or on the
 * caller's thread through startBuild().
 */
package app.download;

import app.constants.Constants;
import app.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApkBuilder extends Thread{


    /**
     * 从那个文件夹开始打包
     */
    public File sourceDir;

    public ZipCallback callback;

    /**
     * 输出文件位置
     */
    public File targetFile;

    /**
     * APk压缩当前状态
     */
    public int state=Constants.BuildState.FINISH;

    /**
     * 进度计算
     */
    public long totalBytes=0;
    public long doneBytes=0;

    /**
     * 跳过.so文件
     */
    public boolean skipSo=false;

    /**
     * 将指定文件夹打包成zip或者apk
     *
     * @param sourceDir
     * @param targetDir
     */
    public ApkBuilder(File sourceDir, String targetDir, ZipCallback callback) {
        this.sourceDir = sourceDir;
        this.targetFile = new File(targetDir);
        this.callback = callback;
    }

    private void calculateSize(File sourceFile) {

        if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                calculateSize(files[i]);
            }
        } else {
            if (skipSo&&sourceFile.getName().contains(".so")){
                return;
            }
            totalBytes += sourceFile.length();
        }
    }


    private void buildApk() {
        // Missing parent folders are created first, because FileOutputStream fails when the folder
        // does not exist.
        if (!targetFile.getParentFile().exists()) targetFile.getParentFile().mkdirs();
        ZipOutputStream out = null;
        try {
            FileOutputStream fos = new FileOutputStream(targetFile);
            out = new ZipOutputStream(new BufferedOutputStream(fos));
            // Both counters are reset so that a second build on the same object starts from zero.
            totalBytes = 0;
            calculateSize(sourceDir);
            doneBytes = 0;
            // An empty name makes sourceDir itself the root, so entry names are relative to it:
            // sourceDir/lib/x.bin becomes the entry lib/x.bin.
            addToZip(out, sourceDir, "");
            // The stream is closed before onFinish, so the archive is complete when the callback
            // fires; callback is called without a null check and must be set.
            out.close();
            callback.onFinish();
        } catch (IOException e) {
            Logger.reportError("构建APK异常:"+e.getMessage());
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            callback.onError();
        }
    }

    /**
     * A non-root folder gets its own entry ending in /, so empty folders are kept, including a
     * folder left empty by skipped .so files.
     */
    public void addToZip(ZipOutputStream out, File baseFile, String directoryName) throws IOException {

        if (baseFile.isDirectory()) {
            File[] files = baseFile.listFiles();
            if (directoryName.length() != 0) out.putNextEntry(new ZipEntry(directoryName + "/"));
            String prefix = directoryName.length() == 0 ? "" : directoryName + "/";
            for (int i = 0; i < files.length; i++) {
                addToZip(out, files[i], prefix + files[i].getName());
            }
        } else {
            if (skipSo&&baseFile.getName().contains(".so")){
                return;
            }
            FileInputStream in = new FileInputStream(baseFile);
            try {
                out.putNextEntry(new ZipEntry(directoryName));
                int byteCount;
                byte[] buffer = new byte[1024];
                while (true) {
                    byteCount = in.read(buffer);
                    if (byteCount <= 0)
                        break;
                    out.write(buffer, 0, byteCount);
                    doneBytes += byteCount;
                    // Progress is reported after every chunk of up to 1024 bytes, on whichever
                    // thread runs the build.
                    callback.onProgress(doneBytes, totalBytes);
                }
            } finally {
                in.close();
            }
        }
    }

    public void startBuild() {
        buildApk();
    }


    @Override
    public void run() {
        buildApk();
    }
}

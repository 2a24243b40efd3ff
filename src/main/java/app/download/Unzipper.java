/*
 * Extracts a zip archive, given either as a file path or as an open stream, into an output
 * directory, optionally on its own thread. extract and run both dispatch on whether input is set.
 * The chosen method then walks the entries, skipping directories, names containing parent steps or
 * resolving outside the output directory, and excluded file names, and it strips an optional
 * prefix. Progress is estimated in compressed bytes: each written chunk is scaled down by the
 * entry's size ratio and passed through addProgress to the listener. The setters must be called
 * before extraction starts; at the end the listener gets onProgress(1, 1), then onSuccess or
 * onError according to status.
 */
package app.download;

import app.constants.Constants;
import app.util.Logger;
import app.util.hash.FileUtils;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 解压文件类
 * 用户可以直接启动本程序进行解压文件的操作
 * 也可手动为其设置压缩文件以及解压文件
 * 配置完成之后，调用extract方法即可
 */
public class Unzipper extends Thread {
    /**
     * Defaults to true; when false an existing target file is left untouched and its compressed
     * size still counts as progress.
     */
    public boolean overwrite;
    /**
     * Exact file names, matched against the last path component only, to skip; null, the
     * constructor default, excludes nothing.
     */
    public List<String> excludes;
    /**
     * Leading text removed from entry names that start with it, e.g. prefix "pkg/" turns
     * "pkg/a/b.txt" into "a/b.txt" under outputDir.
     */
    public String prefix;

    /**
     * 压缩文件路径
     */
    public String zipPath;

    /**
     * When non-null this stream is extracted instead of zipPath, and it is closed once extraction
     * finishes.
     */
    public InputStream input;

    /**
     * 输出文件目录
     */
    public String outputDir;

    /**
     * Both counters are in compressed bytes; in file mode totalBytes starts as the whole archive
     * length and shrinks by each excluded entry's compressed size.
     */
    public long totalBytes;
    public long doneBytes;
    public ProgressListener listener;

    /**
     * Starts as SUCCESS and becomes FAILURE when an IOException ends extraction; it picks the
     * final listener callback.
     */
    public int status;

    /**
     * File mode: input stays null, so extract and run read the archive from zipPath.
     */
    public Unzipper(String zipPath, String outputPath, ProgressListener listener) {
        this.overwrite = true;
        this.excludes = null;
        this.status = Constants.UnzipState.SUCCESS;
        this.zipPath = zipPath;
        this.input = null;
        this.outputDir = outputPath;
        this.listener = listener;
    }

    /**
     * Stream mode: zipPath stays null and input drives extraction.
     */
    public Unzipper(InputStream input, String outputPath, ProgressListener listener) {
        this.overwrite = true;
        this.excludes = null;
        this.status = Constants.UnzipState.SUCCESS;
        this.zipPath = null;
        this.input = input;
        this.outputDir = outputPath;
        this.listener = listener;
    }

    /**
     * Adds value and clamps at totalBytes, so estimate rounding never reports more than the total;
     * e.g. total 5000, done 4900, value 256 gives 5000. Both counts are cast to int before
     * reaching the listener.
     */
    private void addProgress(long value) {
        this.doneBytes += value;
        if (this.doneBytes >= this.totalBytes) {
            this.doneBytes = this.totalBytes;
        }

        if (this.listener != null) {
            this.listener.onProgress((int) this.doneBytes, (int) this.totalBytes);
        }
    }

    /**
     * Compares only the file's own name, exactly and case-sensitively, against each exclude, so
     * "a.txt" excludes every a.txt in any folder.
     */
    public boolean isIncluded(File file) {
        if (this.excludes != null) {
            for (int i = 0; i < this.excludes.size(); i++) {
                String exclude = this.excludes.get(i);
                if (file.getName().equals(exclude)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is
     * re-appended because getCanonicalPath drops it; without it, outputDir "/data/out" would also
     * accept "/data/outside/x".
     */
    private boolean isInsideOutputDir(File file) throws IOException {
        String base = new File(this.outputDir + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    // 以仅含该项的新列表替换原有排除列表
    public void addExclude(String exclude) {
        this.excludes = new ArrayList<>();
        this.excludes.add(exclude);
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list affect extraction.
     */
    public void setExcludes(List<String> excludes) {
        this.excludes = excludes;
    }

    /**
     * 启动解压缩
     */
    public void extract() {
        // Runs on the caller's thread; run does the same dispatch when the object is started as a
        // thread.
        if (this.input == null) {
            this.extractZip();
        } else {
            this.extractStream();
        }

    }

    /**
     * 解压缩zip文件
     */
    public void extractZip() {
        File file = new File(this.zipPath);
        // The archive's full file length, headers included, serves as the progress total.
        this.totalBytes = file.length();
        ZipFile zipFile = null;
        Enumeration<? extends ZipEntry> entries = null;
        ZipEntry entry = null;
        InputStream zin = null;
        OutputStream out = null;
        FileOutputStream os = null;
        IOException err = null;
        try {
            zipFile = new ZipFile(this.zipPath);
            for (entries = zipFile.entries(); entries.hasMoreElements(); ) {
                entry = entries.nextElement();
                String name = entry.getName();
                //跳过可能造成目录穿越的条目
                if (name.contains("../")) continue;
                //跳过空名称及目录
                if (name == null || name.trim().equals("") || entry.isDirectory()) continue;

                // Stripping happens before the containment and exclusion checks, so both see the
                // shortened path.
                if (this.prefix != null && name.startsWith(this.prefix)) {
                    name = name.substring(this.prefix.length());
                }

                File dir;
                int length = (int) entry.getCompressedSize();
                dir = new File(this.outputDir + File.separator + name);
                if (!isInsideOutputDir(dir)) continue;
                if (!isIncluded(dir)) {
                    // Removing an excluded entry's compressed size keeps the total reachable by
                    // the entries actually written.
                    this.totalBytes -= length;
                    continue;
                }

                // Ratio of uncompressed to compressed size, used to turn written bytes back into
                // compressed bytes; e.g. size 4000 and compressed size 1000 give 4.0, so a
                // 1024-byte chunk reports 256.
                double compressRatio = 1.0 * entry.getSize() / length;

                // Parent folders are created for nested names such as "a/b.txt", since directory
                // entries themselves are skipped.
                dir = new File(dir.getParent());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File target = new File(outputDir + File.separator + name);
                if (target.exists()) {
                    // Skipped existing files still count their compressed size, so progress can
                    // reach the total.
                    if (!this.overwrite) {
                        addProgress(length);
                        continue;
                    }
                    FileUtils.delete(target, false);
                }

                target.createNewFile();

                byte[] buffer = new byte[2048];
                // Streams are reassigned for each entry and closed at the end of each pass; the
                // finally block covers the ones left open when an IOException interrupts a copy.
                os = new FileOutputStream(target);
                out = new BufferedOutputStream(os);
                zin = zipFile.getInputStream(entry);
                int off = 0;
                // Reads at most 1024 bytes per call into the 2048-byte buffer; -1 marks the end of
                // this entry's data.
                while ((off = zin.read(buffer, 0, 1024)) != -1) {
                    out.write(buffer, 0, off);

                    int consumed = (int) (off / compressRatio);
                    addProgress(consumed);
                }
                out.close();
                os.close();
                zin.close();
            }
            // Forces a complete bar, however the ratio estimate ended up.
            if (this.listener != null) {
                this.listener.onProgress(1, 1);
            }
            // The status picks the callback below: SUCCESS here, FAILURE on an IOException.
            this.status = Constants.UnzipState.SUCCESS;
        } catch (IOException e) {
            // The message goes to Logger.reportError, and the exception is kept for onError.
            this.status = Constants.UnzipState.FAILURE;
            Logger.reportError("解压进程异常:" + e.getMessage());
            err = e;
        } finally {
            /**
             * 释放资源
             */
            if (null != out) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.logError("关闭输出流缓冲区buffer异常：" + ex);
                }
            }

            if (null != os) {
                try {
                    os.close();
                } catch (IOException ex) {
                    Logger.logError("关闭输出流异常：" + ex);
                }
            }

            if (null != zin) {
                try {
                    zin.close();
                } catch (IOException ex) {
                    Logger.logError("关闭压缩输入流异常：" + ex);
                }
            }

            if (null != zipFile) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                    Logger.logError("关闭压缩文件异常：" + ex);
                }
            }

            try {
                // input is normally null here, since extract and run choose extractZip only when
                // it is null.
                if (null != input) {
                    input.close();
                }
            } catch (IOException ex) {
                Logger.logError("关闭输入流异常：" + ex);
            }
        }
        // Callbacks run only after every resource above has been closed.
        if (this.listener != null) {
            if (status == Constants.UnzipState.SUCCESS) {
                this.listener.onSuccess();
            }
            if (status == Constants.UnzipState.FAILURE) {
                this.listener.onError(err);
            }
        }
    }

    public void extractStream() {
        // Reached only when called directly, as extract and run send null input to extractZip; the
        // listener then gets onEmptyInput instead of onSuccess or onError.
        if (input == null) {
            Logger.logError("unzip输入流为空");
            if (this.listener != null) {
                this.listener.onEmptyInput();
            }
            return;
        }
        ZipInputStream zin = new ZipInputStream(input);
        try {
            // available() is used as the total; if it throws, 1 keeps the total positive.
            this.totalBytes = input.available();
        } catch (IOException ex) {
            this.totalBytes = 1;
            Logger.logException("获取输入流大小失败", ex);
        }
        ZipEntry entry = null;
        OutputStream out = null;
        FileOutputStream os = null;
        IOException err = null;
        try {

            // getNextEntry positions the stream at the next entry's data, so the inner read loop
            // consumes exactly that entry.
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();

                //跳过可能造成目录穿越的条目
                if (name.contains("../")) continue;
                //跳过空名称及目录
                if (name == null || name.trim().equals("") || entry.isDirectory()) continue;

                if (this.prefix != null && name.startsWith(this.prefix)) {
                    name = name.substring(this.prefix.length());
                }

                File dir;
                int length = (int) entry.getCompressedSize();
                dir = new File(this.outputDir + File.separator + name);
                // Same filtering order as extractZip: traversal text, empty names and directories,
                // prefix, containment, then exclusions.
                if (!isInsideOutputDir(dir)) continue;
                if (!isIncluded(dir)) {
                    this.totalBytes -= length;
                    continue;
                }

                double compressRatio = 1.0 * entry.getSize() / length;

                dir = new File(dir.getParent());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File target = new File(outputDir + File.separator + name);
                if (target.exists()) {
                    if (!this.overwrite) {
                        addProgress(length);
                        continue;
                    }
                    FileUtils.delete(target, false);
                }

                target.createNewFile();

                byte[] buffer = new byte[2048];
                os = new FileOutputStream(target);
                out = new BufferedOutputStream(os);
                int off = 0;
                // zin returns -1 at the end of the current entry, not at the end of the whole
                // stream.
                while ((off = zin.read(buffer, 0, 1024)) != -1) {
                    out.write(buffer, 0, off);

                    int consumed = (int) (off / compressRatio);
                    addProgress(consumed);
                }
                // Only the output streams are closed per entry; zin stays open for the following
                // entries.
                out.close();
                os.close();
            }
            if (this.listener != null) {
                this.listener.onProgress(1, 1);
            }
            this.status = Constants.UnzipState.SUCCESS;
        } catch (IOException e) {
            this.status = Constants.UnzipState.FAILURE;
            Logger.reportError("解压进程异常:" + e.getMessage());
            err = e;
        } finally {
            /**
             * 释放资源
             */
            if (null != out) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.logError("关闭输出流缓冲区buffer异常：" + ex);
                }
            }

            if (null != os) {
                try {
                    os.close();
                } catch (IOException ex) {
                    Logger.logError("关闭输出流异常：" + ex);
                }
            }

            // Closing zin also closes the wrapped input; the separate close of input follows.
            try {
                if (null != zin) {
                    zin.close();
                }
            } catch (IOException ex) {
                Logger.logError("关闭压缩输入流异常：" + ex);
            }

            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException ex) {
                Logger.logError("关闭输入流异常：" + ex);
            }
        }

        if (this.listener != null) {
            if (status == Constants.UnzipState.SUCCESS) {
                this.listener.onSuccess();
            }
            if (status == Constants.UnzipState.FAILURE) {
                this.listener.onError(err);
            }
        }
    }

    /**
     * Entry point when started as a thread, with the same dispatch as extract.
     */
    @Override
    public void run() {
        if (this.input == null) {
            this.extractZip();
        } else {
            this.extractStream();
        }
    }

}

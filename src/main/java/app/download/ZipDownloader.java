/*
 * Downloads a zip over HTTP on its own thread and extracts it into targetDir while the bytes
 * arrive, without keeping a copy of the archive on disk. run opens a GET with 60-second timeouts.
 * On a 200 response it records the content length, passes the body to unzip, then calls onFinish.
 * unzip walks the entries, drops names that could leave targetDir or that match skipEntries, and
 * writes each file entry. Progress is counted in compressed bytes against the content length
 * through addProgress.
 */
package app.download;

import app.util.Logger;
import app.util.hash.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDownloader extends Thread {

    /**
     * 下载地址
     */
    public URL url;
    /**
     * 解压到的文件夹
     */
    public File targetDir;

    /**
     * 跳过的文件的名字
     * 比如skipEntries.add("res/");
     */
    public List<String> skipEntries = new ArrayList<>();

    public UnzipListener listener;

    public InputStream is;

    public ZipInputStream zis;

    public OutputStream os;

    public HttpURLConnection conn;

    /**
     * 解压完成状态，默认 0
     */
    public int isFinish = 0;

    public Exception e = null;
    /**
     * Content length of the response, or -1 when the server sends none; addProgress clamps only
     * when it is positive.
     */
    public int totalLength=0;

    public ZipDownloader(String httpurl, String dir, UnzipListener listener) {
        try {
            this.url = new URL(httpurl);
        }catch (MalformedURLException e){
            Logger.logException("url格式异常"+httpurl,e);
        }
        this.listener = listener;
        targetDir = new File(dir);
    }

    public ZipDownloader(String httpurl, File dir, UnzipListener listener) {
        try {
            this.url = new URL(httpurl);
        }catch (MalformedURLException e){
            Logger.logException("url格式异常"+httpurl,e);
        }
        this.listener = listener;
        targetDir = dir;
    }

    public void addSkipEntry(String name) {
        skipEntries.add(name);
    }

    public void clearSkipEntries() {
        skipEntries.clear();
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setConnectTimeout(60000);  //设置连接超时时间
            connection.setReadTimeout(60000);     //设置读取超时时间
            connection.setUseCaches(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            int respCode=connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                totalLength=connection.getContentLength();
                // 获得输入流,以字节的方式
                stream = connection.getInputStream();
                //解压
                unzip(stream);
                stream.close();
                connection.disconnect();
                if (listener!=null){
                    // An exception thrown while extracting skips onFinish and goes to the catch,
                    // which calls onError.
                    listener.onFinish();
                }
            }else {
                if (listener!=null){
                    listener.onFailure(respCode);
                }
                Logger.logError("请求失败,Code为:"+respCode+"  httpUrl= "+url.getPath());
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            if (listener!=null){
                listener.onError(ioe);
            }
            Logger.reportError(url+" 下载文件异常  ioe:"+ioe.getMessage());
        }finally {
            if (stream!=null){
                try {
                    stream.close();
                }catch (IOException e){
                    Logger.logException("关闭输入流异常"+url.getPath(),e);
                }
            }
            if (connection!=null){
                connection.disconnect();
            }
        }
    }

    /**
     * Running count of compressed bytes accounted for, compared against totalLength.
     */
    public int extractedBytes=0;

    /**
     * Progress is clamped at a known totalLength. For example, a total of 500 with 480 done plus 40
     * more reports 500.
     */
    private void addProgress(long len){
        extractedBytes+=len;
        if (totalLength>0&&extractedBytes>=totalLength){
            extractedBytes = totalLength;
        }
        if(listener!=null){
            listener.onProgress(extractedBytes, totalLength);
        }
    }


    /**
     * Canonical paths resolve .. and links before the comparison. The trailing separator keeps a
     * sibling folder from matching: with base /data/out, /data/out2/a fails while /data/out/a
     * passes.
     */
    private boolean isInsideTargetDir(File entryFile) throws IOException {
        String base = targetDir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return entryFile.getCanonicalPath().startsWith(prefix);
    }

    /**
     * A name ending in "/" skips that folder with everything in it; any other name skips that
     * entry alone.
     */
    private boolean isSkipped(String entryPath) {
        for (String skip : skipEntries) {
            if (entryPath.equals(skip) || skip.endsWith("/") && entryPath.startsWith(skip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 不进行关闭
     *
     * @param in 解压文件的输入流
     */
    private void unzip(InputStream in) throws IOException {
        // A null stream ends extraction with only a log line, and run still calls onFinish
        // afterwards.
        if (in == null) {
            Logger.logError("unzipStart输入流为空");
            return;
        }
        zis = new ZipInputStream(in);
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {

            String entryPath = zipEntry.getName();
            // Names containing ../ are dropped without adding progress; isInsideTargetDir below
            // catches other ways out of targetDir.
            if (entryPath.contains("../")) {
                continue;
            }
            long packedSize = zipEntry.getCompressedSize();
            // Ratio of uncompressed to compressed size, used to turn written bytes back into
            // downloaded bytes: size 4000 and compressed 1000 give 4.0, so a 1024-byte write adds
            // 256.
            double scale = zipEntry.getSize() * 1.0 / packedSize;
            if (isSkipped(entryPath)) {
                // A skipped entry still counts its compressed size, so progress can reach the
                // total without the entry being extracted.
                addProgress(packedSize);
                continue;
            }
            // Directory entries create nothing themselves; folders are made on demand from each
            // file's parent.
            if (!zipEntry.isDirectory()) {
                File entryFile = new File(targetDir + File.separator + entryPath);
                if (!isInsideTargetDir(entryFile)) {
                    continue;
                }

                //保证父文件或父级文件夹存在
                File parent = entryFile.getParentFile();
                if (!parent.exists())
                    parent.mkdirs();
                if (entryFile.exists()) {
                    FileUtils.delete(entryFile, false);
                }
                // A failure here is only logged; the FileOutputStream below then throws if the
                // file still cannot be created, which ends the run in onError.
                try {
                    entryFile.createNewFile();
                } catch (IOException e) {
                    Logger.logException(targetDir + File.separator + entryPath + "    ", e);
                }

                int len = 0;
                byte[] buffer = new byte[2048];

                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(entryFile));
                try {
                    // zis.read returns -1 at the end of the current entry, not of the whole
                    // archive, so the next getNextEntry continues from there.
                    while ((len = zis.read(buffer, 0, 1024)) != -1) {
                        outputStream.write(buffer, 0, len);
                        addProgress((int) (len / scale));
                    }
                } finally {
                    outputStream.close();
                }
            }
        }
    }

}

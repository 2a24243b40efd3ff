/*
 * Downloads one URL into a local file on its own thread and reports the outcome to a
 * DownloadListener. run replaces any existing file and requests the bytes from offset onward. It
 * then copies the body in 2048-byte chunks while advancing offset. The result is kept in state and
 * respCode, and the matching listener method is called after the streams and connection are
 * closed. cancel only sets a flag that the copy loop checks between chunks.
 */
package app.download;

import android.os.Environment;

import app.constants.Constants;
import app.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader extends Thread {
    /**
     * 下载地址
     */
    public URL url;
    /**
     * 保存文件地址
     */
    public File file;

    /**
     * 是否暂停,停止
     */
    public volatile boolean isPause = false;

    public DownloadListener listener;

    public InputStream is;

    public OutputStream os;

    /**
     * Start byte for the range request; run adds every chunk written to it, so afterwards it holds
     * the start value plus the bytes copied.
     */
    public int offset;

    public HttpURLConnection conn;

    /**
     * 下载完成状态
     * 完成, 失败, 异常
     */
    public int state;

    public int respCode = 0;
    public Exception e = null;

    /**
     * A malformed address is only logged and leaves url null; if storage is mounted, run then ends
     * in its catch block and reports through onError.
     */
    public FileDownloader(String httpurl,String path, DownloadListener listener) {
        try {
            this.url = new URL(httpurl);
        }catch (MalformedURLException e){
            Logger.logException("url格式错误"+httpurl,e);
        }
        this.file=new File(path);
        this.listener = listener;
    }
    public FileDownloader(String httpurl,File file, DownloadListener listener) {
        try {
            this.url = new URL(httpurl);
        }catch (MalformedURLException e){
            Logger.logException("url格式错误"+httpurl,e);
        }
        this.file=file;
        this.listener = listener;
    }

    public FileDownloader(URL httpurl, File file, DownloadListener listener) {
        this.url = httpurl;
        this.file = file;
        this.listener = listener;
    }

    /**
     * Takes effect at the next chunk boundary; the loop then stops without reading -1, so state is
     * not set to FINISH and onFinish is not called.
     */
    public void cancel() {
        isPause = true;
    }

    @Override
    public void run() {
        try {
            // Without mounted storage this only logs. state stays 0 and the listener gets no
            // callback.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Logger.logError("没有SD卡读取权限");
            } else {
                // The file is always written from its start (append is false below), so any
                // existing copy is removed first.
                if (file.exists())
                    file.delete();
                File f = new File(file.getParent());
                if (!f.exists())
                    f.mkdirs();

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(1000 * 120); // 120秒超时
                conn.setUseCaches(true); // 开启缓存
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.addRequestProperty("If-Range", "( entity-tag | HTTP-date )");
                conn.addRequestProperty("range", "bytes=" + offset + "-");
                conn.connect();// 连接
                respCode = conn.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_PARTIAL
                        || respCode == HttpURLConnection.HTTP_OK) {// 200或206
                    // getContentLength is -1 when the server sends no length; otherwise total is
                    // offset plus the body length, so offset 0 and a 5000-byte body give 5000.
                    long length = conn.getContentLength();
                    long total = offset + length;
                    is = conn.getInputStream();
                    os = new BufferedOutputStream(new FileOutputStream(file, false));
                    int len = 0;
                    byte[] buffer = new byte[2048];
                    while (!isPause && (len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        offset += len;
                        if (listener != null)
                            listener.onProgress(offset, total);
                    }
                    os.close();
                    is.close();
                    // len is -1 only when the body was read to its end; a pause leaves it at its
                    // last value.
                    if (len == -1) {
                        state = Constants.DownloadState.FINISH;
                    }

                } else {
                    state = Constants.DownloadState.FAILURE;
                }
            }
        } catch (Exception e) {
            state = Constants.DownloadState.ERROR;
            this.e = e;
            Logger.reportError(url+" HttpDownload下载失败:"+e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logException("关闭HTTP输入流异常"+url,e);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.logException("关闭HTTP输出流异常"+url,e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Callbacks run after cleanup, on this thread; the three state checks exclude each other,
        // so at most one fires, and a paused run fires none.
        if (listener != null) {
            if (state == Constants.DownloadState.FINISH)
                listener.onFinish(file);
            if (state == Constants.DownloadState.FAILURE) {
                listener.onFailure(respCode);
            }
            if (state == Constants.DownloadState.ERROR && e != null) {
                listener.onError(e);
            }
        }
    }
}

/*
 * Wraps android.util.Log under one shared tag and adds remote error reporting. TAG and enabled are
 * mutable statics shared by all callers, and only logErrorIfEnabled checks enabled. reportError
 * logs the message locally and then hands a text report to sendPost. sendPost posts it on a new
 * background thread, so the caller never waits for the network or sees its failures.
 */
package app.util;

import app.config.AppConfig;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Logger {

    public static String TAG = "WZCQ-LOG";

    public static boolean enabled = true;

    /**
     * 打印错误日志
     */
    public static void logErrorIfEnabled(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logException(String message, Throwable exception) {
        Log.e(TAG, message, exception);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    /**
     * 上报错误信息
     */
    public static void reportError(String message) {
        // The report prefixes the value of AppConfig.channelName under the PackageName label.
        String reportMessage = "Android Error -- PackageName:" + AppConfig.channelName + "   Error:" + message;
        logError(message);
        // getBytes() without a charset encodes the report with the platform default charset.
        Logger.sendPost("http://report.example:3001/", reportMessage.getBytes());
    }

    public static void logWarning(String msg, Throwable exception) {
        Log.w(TAG, msg, exception);
    }

    public static void sendPost(final String reqUrl, final byte[] data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (data != null && data.length >= 0) {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(reqUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(30 * 1000);
                        conn.setReadTimeout(30 * 1000);
                        conn.setUseCaches(false);
                        OutputStream out = conn.getOutputStream();
                        out.write(data);
                        out.flush();
                        out.close();
                        // Reading the response code makes the connection send the request and wait
                        // for the answer; the body itself is never read.
                        conn.getResponseCode();
                    } catch (MalformedURLException e) {
                        // Failures are only logged, under a separate tag, because nothing on this
                        // thread can return them to the caller.
                        Log.e("HttpUtility", "MalformedURLException doUploadPost", e);
                    } catch (IOException e) {
                        Log.e("HttpUtility", "IOException doUploadPost", e);
                    } catch (Exception e) {
                        Log.e("HttpUtility", "Exception doUploadPost", e);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }
        };
        // Each call starts its own new thread.
        new Thread(runnable).start();
    }
}

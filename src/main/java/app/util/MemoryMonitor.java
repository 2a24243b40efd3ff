/*
 * Answers memory questions about the device and process through ActivityManager, and reads total
 * RAM statically from /proc/meminfo. Both constructors store the context and fetch
 * ActivityManager. A null context leaves both null, and the instance methods then return 0, false
 * or an empty string. Every query refills the one shared MemoryInfo object, so it holds the values
 * of the latest call. Sizes are returned in kilobytes.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MemoryMonitor {
    public Context context = null;

    public ActivityManager activityManager = null;
    public ActivityManager.MemoryInfo memoryInfo;

    public MemoryMonitor(Activity context) {
        if (context == null) return;
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
    }

    public MemoryMonitor(Context context) {
        if (context == null) return;
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
    }

    public long getUsableMemory() {
        if (activityManager == null) return 0;
        activityManager.getMemoryInfo(memoryInfo);
        // Memory above the low-memory threshold, in kB: an availMem of 3,145,728 bytes and a
        // threshold of 1,048,576 bytes give 2048. The result goes negative once availMem drops
        // below the threshold.
        return (memoryInfo.availMem - memoryInfo.threshold) / 1024;
    }

    public long getDalvikPrivateDirty(int pid) {
        // Guards on context, which is set together with activityManager; any failure of the query
        // gives 0.
        if (context == null) return 0;
        try {
            Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[]{pid});
            return memoryInfos[0].dalvikPrivateDirty;
        } catch (Exception e) {
            return 0;
        }
    }

    public long getLowMemThreshold() {
        if (activityManager == null) return 0;
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.threshold / 1024;
    }

    /**
     * 得到可用内存
     */
    public long getAvailableMemory() {
        if (activityManager == null) return 0;
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / 1024;
    }

    /**
     * 判断是不是处于低内存状态
     */
    public boolean isLowMemory() {
        if (activityManager == null) return false;
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    /**
     * 读取全部内存总大小
     *
     * @return kb为单位的内存大小
     */
    public static long readTotalMemory() {
        String memTotal = null;
        BufferedReader reader = null;
        try {
            // Only the first line is read, which in /proc/meminfo holds the MemTotal entry.
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8);
            String line = reader.readLine();
            if (line != null) {
                memTotal = line;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Parses the number between ':' and the first 'k', so "MemTotal:  3809036 kB" gives
        // 3809036. A null line, a missing marker or a value past the int range falls into the
        // catch and gives 0.
        try {
            int start = memTotal.indexOf(':');
            int end = memTotal.indexOf('k');
            return Integer.parseInt(memTotal.substring(start + 1, end).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private String formatSize(long size) {
        if (context == null) return "";
        return Formatter.formatFileSize(context, size);
    }

    /**
     * 当前进程号，供 getDalvikPrivateDirty 使用
     */
    public int getPid() {
        return android.os.Process.myPid();
    }

    /**
     * 用户应用列表中有该包名时返回 1，否则 0
     */
    public int checkCount(String targetPackage, List<AppInfo> newAppPackages) {
        // A null list, or an entry with a null package name, throws NullPointerException instead
        // of returning 0.
        for (AppInfo app : newAppPackages) {
            if (app.getPackageName().equals(targetPackage)) {
                return 1;
            }
        }
        return 0;
    }


}

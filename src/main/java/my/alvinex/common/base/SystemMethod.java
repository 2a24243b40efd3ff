/*
 * Extends the Unity activity with device queries that Unity reads as return values: battery,
 * Wi-Fi, device and OS details, memory figures, permissions and installed-app checks. init must
 * run first, since it creates the memory monitor and registers a battery receiver that pushes each
 * battery change to Unity as JSON; onDestroy unregisters it. The memory getters fall back to 0 or
 * false while the monitor is null.
 */
package my.alvinex.common.base;

import app.unity.bridge.UnityBridge;
import app.config.AppConfig;
import app.util.AppInfo;
import app.util.ChannelUtils;
import app.util.DeviceUtils;
import app.util.Logger;
import app.util.MemoryMonitor;
import app.util.PackageScanner;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMethod extends OldMethod {

    public TelephonyManager tm;
    public MemoryMonitor memoryUtility;
    /**
     * Stays -1 until the first battery broadcast arrives, so callers can tell "no reading yet"
     * apart from a real level.
     */
    public int intLevel = -1;
    public int intScale;
    public int pid;

    @Override
    public void init() {
        super.init();
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        memoryUtility = new MemoryMonitor(this);
        pid = memoryUtility.getPid();

        //屏幕一直开启
        try {
            // Both calls share one try, so if adding the window flag throws, the battery receiver
            // is never registered.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // 注销电量广播；init 未能注册时忽略
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered; the
            // empty catch absorbs it.
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * 注名广播受体
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Level defaults to 0 and scale to 100 when the extras are absent; a level of 45
                // on scale 100 is sent to Unity as {"intLevel":45,"intScale":100}.
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("intLevel", intLevel);
                    jsonObject.put("intScale", intScale);
                    UnityBridge.sendCallback(UnityBridge.batteryChangedMethod, jsonObject.toString());

                } catch (JSONException e) {
                    Logger.logException("\u901a\u77e5\u7535\u91cfjson\u6570\u636e\u683c\u5f0f\u5f02\u5e38", e);

                }
            }
        }

    };

    public int getBattery() {
        // Returns the raw level from the last broadcast, not a percentage; divide by intScale to
        // get one, and expect -1 before any broadcast has arrived.
        return intLevel;
    }

    /**
     * android获取当前已连接的wifi
     */
    public int isWifiConnect() {
        // Any exception, including a null NetworkInfo when Wi-Fi is unsupported, yields 0, so
        // callers only ever see 1 for connected or 0 otherwise.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifiNetInfo.isConnected()) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * 获取设备品牌
     */
    public String getDeviceBrand() {
        return DeviceUtils.getBrand();
    }


    /**
     * 获取系统语言
     */
    public String getSystemLanguage() {
        return DeviceUtils.getLanguage();
    }

    /**
     * 获取系统版本
     */
    public String getSystemVersion() {
        return DeviceUtils.getOsVersion();
    }

    /**
     * 获取API 的level
     */
    public int getSelfAPI() {
        return Build.VERSION.SDK_INT;
    }

    public int GetDeviceConfigurationInfo(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        if(info!=null){
            // reqGlEsVersion packs the OpenGL ES major version in the high 16 bits and the minor
            // in the low 16, so 0x30002 means 3.2; 0 is returned when no info is available.
            return info.reqGlEsVersion;
        }
        return 0;
    }

    /**
     * 获取检测的属性
     */
    public long getMemoryThreshold() {
        if (memoryUtility == null)
            return 0L;
        return memoryUtility.getLowMemThreshold();
    }

    /**
     * 剩余可用空间
     */
    public long getMemoryLimitResidue() {
        if (memoryUtility == null)
            return 0L;
        return memoryUtility.getUsableMemory();
    }

    /**
     * 当前系统的内存
     */
    public long SystemAvaialbeMemorySize() {
        if (memoryUtility == null)
            return 0L;
        return memoryUtility.getAvailableMemory();
    }


    /**
     * 系统总内存
     */
    public long GetSystemeMemoryTotalSize() {
        if (memoryUtility == null)
            return 0L;
        // The total comes from a static read, but the null check still makes this return 0 until
        // init has created the monitor.
        return MemoryMonitor.readTotalMemory();
    }

    /**
     * 是否处于低内存状态
     */
    public boolean isLowMemory() {
        if (memoryUtility == null)
            return false;
        return memoryUtility.isLowMemory();
    }

    /**
     * 进程占用的内存
     */
    public long GetProcessMemoryInfo() {

        if (memoryUtility == null)
            return 0L;
        return memoryUtility.getDalvikPrivateDirty(pid);
    }

    /**
     * 手机型号
     */
    public String getSystemModel() {
        return DeviceUtils.getModel();
    }

    /**
     * 设备唯一标识号
     */
    public String getDeviceId_2() {
        return ChannelUtils.getDeviceId(this);
    }

    public boolean DisplayCutout(){
        return DeviceUtils.hasNotch(this);
    }

    public int getStatusBarHeight(){

        return DeviceUtils.getStatusBarHeight(this);

    }

    public int checkSHSelfPermission(String permission){

        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return ContextCompat.checkSelfPermission(this, permission);

    }

    public void requestSHPermissions(String permission){
        // Asks for one permission per call and returns at once; the user's answer comes back to
        // the activity tagged with request code 321.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 321);
    }

    public int CheckProgress(String packageName){

        // Scans the user-installed apps on every call and passes that list, with the package name,
        // to memoryUtility.checkCount; before init the result is 0.
        PackageScanner packageScanner= new PackageScanner();
        List<AppInfo> list =packageScanner.listUserApps(this.getPackageManager());

        if (memoryUtility != null)
        {
            return  memoryUtility.checkCount(packageName, list);
        }
        return 0;

    }

    public int getVoiceVersion(){
        // Returns the configured AppConfig.downloadThreads value unchanged.
        return AppConfig.downloadThreads;
    }
}

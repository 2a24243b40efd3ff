/*
 * Abstract activity base that a platform subclass extends to supply login, payment and account
 * hooks, while this class handles startup, full-screen mode, display-cutout measurement and
 * resource-update queries. onCreate sets the log level, runs the parent init, enters full screen,
 * calls the subclass's initOnCreate, schedules a resource update check 100 ms later and installs
 * an insets listener. The shared notchHeight field is written by the insets listeners and read by
 * GetMobileConfig, which packs the real screen size and notch height into JSON; after a
 * configuration change the recomputed values are pushed through sendCallback under "RefreshAdapt".
 * Other methods report AppConfig values, probe for public methods by reflection, request audio
 * permission, and kill or restart the process.
 */
package my.alvinex.common;

import app.config.AppConfig;
import app.resource.update.ResUpdateTask;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.hash.FileUtils;
import app.permission.PermissionCallback;
import app.permission.PermissionHelper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import my.alvinex.common.base.SystemMethod;

import org.json.JSONObject;

public abstract class MainActivityBase extends SystemMethod {
    //初始化方法
    public abstract void initOnCreate();
    //登录
    public abstract void login();
    public void Transferred() {}
    //游戏版本
    public int getGameVersion(){
        return 2;
    }
    //账号登录
    public abstract void login(String payInfo);
    //登录服务器
    public void loginServer(String ext) {}
    //切换账号
    public abstract void changeAccount();
    //登出
    public abstract void logout();
    //注销账号
    public abstract void logoutAccount();
    //支付
    public abstract void pay(String payInfo);
    //是否安装
    public boolean CheckInstall(String installType) {
        return false;
    }
    //上传扩展数据
    public abstract void submitExtendData(String extendData);
    //显示绑定手机页面
    public void showBindPhonePage(String bindInfo) {}
    //上传角色信息
    public void CreateRole(String extendData) {}
    //推送
    public void SendToken(String sendToken) {}
    //购买上报
    public void submitmyBuyData(String json) {}
    //获取实名制
    public String getVerifiedStatus(){
        return "";
    }
    //进入游戏
    public void enterGame(String json) {}
    //打开游戏平台
    public void startGameCenter() {
    }

    /**
     * Uses getRealMetrics, so the size includes areas covered by system bars; for example
     * realWidth 1080, realHeight 2340 and notchHeight 0 before any cutout has been measured. If a
     * put throws, the fields added so far are still returned.
     */
    public String GetMobileConfig() {
        JSONObject jsonObject = new JSONObject();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        try {
            jsonObject.put("realWidth", dm.widthPixels);
            jsonObject.put("realHeight", dm.heightPixels);
            jsonObject.put("notchHeight", notchHeight);
        } catch (Exception ignored) {
        }
        return jsonObject.toString();
    }

    /**
     * Pixels from the larger side safe inset; 0 means either not yet measured or no cutout with
     * bounding rects.
     */
    public int notchHeight = 0;

    /**
     * Only acts on API 28 and above, and returns early once a nonzero height is stored, so the
     * listener is not installed again.
     */
    public void getNotchParams() {
        //9.0全面屏设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (notchHeight != 0) {
                return;
            }
            // Setting a listener replaces any earlier one on the decor view, so the listener from
            // onConfigurationChanged later supersedes this one.
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        // Later insets passes are ignored once a height is stored.
                        if (notchHeight != 0) {
                            return insets;
                        }
                        int left = cutout.getSafeInsetLeft();
                        int right = cutout.getSafeInsetRight();
                        int top = cutout.getSafeInsetTop();
                        int bottom = cutout.getSafeInsetBottom();

                        Log.e("TAG", "安全区域距离屏幕左边的距离 SafeInsetLeft:" + left);
                        Log.e("TAG", "安全区域距离屏幕右部的距离 SafeInsetRight:" + right);
                        Log.e("TAG", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + top);
                        Log.e("TAG", "安全区域距离屏幕底部的距离 SafeInsetBottom:" + bottom);
                        //有关刘海屏的API
                        List<Rect> rects = cutout.getBoundingRects();
                        if (rects == null || rects.size() == 0) {
                            Log.e("TAG", "不是刘海屏");
                        } else {
                            // Uses the larger horizontal inset, not the top one: left 0, right 88,
                            // top 0 gives 88. A cutout with zero side insets leaves 0, so the
                            // early return above does not fire and the next pass measures again.
                            notchHeight = Math.max(left, right);
                            Log.e("TAG", "刘海屏数量:" + rects.size() + "  notchHeight=" + notchHeight);
                            for (Rect rect : rects) {
                                Log.e("TAG", "刘海屏区域：" + rect);
                            }
                        }
                    }
                    return insets;
                }
            });
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is reapplied each time the window regains focus, not only once in onCreate.
        if (hasFocus) {
            AppUtil.setupFullScreen(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //9.0全面屏设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This listener has no early return, so it recomputes on every insets pass after a
            // configuration change. It only overwrites notchHeight when bounding rects exist, so
            // an earlier nonzero value stays if the new cutout reports none.
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout == null) {
                        return insets;
                    }
                    int left = cutout.getSafeInsetLeft();
                    int right = cutout.getSafeInsetRight();
                    int top = cutout.getSafeInsetTop();
                    int bottom = cutout.getSafeInsetBottom();

                    Log.e("TAG", "安全区域距离屏幕左边的距离 SafeInsetLeft:" + left);
                    Log.e("TAG", "安全区域距离屏幕右部的距离 SafeInsetRight:" + right);
                    Log.e("TAG", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + top);
                    Log.e("TAG", "安全区域距离屏幕底部的距离 SafeInsetBottom:" + bottom);
                    //有关刘海屏的API
                    List<Rect> rects = cutout.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        Log.e("TAG", "不是刘海屏");
                    } else {
                        notchHeight = Math.max(left, right);
                    }
                    // Sent on every pass that has a cutout, even when the height is unchanged;
                    // passes without a cutout return before reaching this.
                    sendCallback("RefreshAdapt", GetMobileConfig());
                    return insets;
                }
            });
        }
    }

    //获取平台版本
    public String getCurAPKVersion() {
        return AppConfig.appVersion;
    }

    public int getCommonLibVersion() {
        // Reports the log level field, which onCreate sets to 2, as the library version.
        return AppConfig.logLevel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before super.init() and initOnCreate run, and later reported by
        // getCommonLibVersion.
        AppConfig.logLevel = 2;
        super.init();
        AppUtil.setupFullScreen(this);

        initOnCreate();

        // The Handler binds to the calling thread's looper, the main thread here, so the update
        // starts on the main thread at least 100 ms after onCreate returns; false is passed to
        // startResUpdateIfNeeded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseUpdateTask.getTask(ResUpdateTask.class).startResUpdateIfNeeded(false);
            }
        }, 100);

        // Runs after initOnCreate, so the subclass's setup finishes before the cutout listener is
        // installed.
        getNotchParams();
    }

    /**
     * Deletes the three directories as a chain: each later one is only removed if the previous
     * deletion returned true. If CommonRes does not exist, del stays false and the other two are
     * left untouched.
     */
    private void checkAndDelOldDir() {
        boolean del = false;
        String path = AppUtil.getExternalFilesPath(this) + "/CommonRes";
        File dir = new File(path);
        if (dir.exists()) {
            del = FileUtils.deleteDirectory(dir);
        }
        if (del) {
            path = AppUtil.getExternalFilesPath(this) + "/IndependentRes_HJ";
            dir = new File(path);
            if (dir.exists()) {
                del = FileUtils.deleteDirectory(dir);
            }
        }
        if (del) {
            path = AppUtil.getExternalFilesPath(this) + "/IndependentRes_WZ";
            dir = new File(path);
            if (dir.exists()) {
                FileUtils.deleteDirectory(dir);
            }
        }
    }

    /**
     * getMethod searches only public methods, inherited ones included, of the runtime subclass.
     * "Share" must have an (int, String) signature; any other name must have no parameters, so a
     * name that exists only with parameters yields false.
     */
    public boolean IsContainsMethod(String szMethod) {
        boolean hasMethod = false;
        Method method;
        try {
            if ("Share".equals(szMethod)) {
                method = getClass().getMethod(szMethod, int.class, String.class);
            } else {
                method = getClass().getMethod(szMethod);
            }
            if (method != null) {
                hasMethod = true;
            }
        } catch (NoSuchMethodException e) {
        }
        return hasMethod;
    }

    public void killProcess() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
        }
    }


    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void restartApplication(String from) {
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.putExtra("REBOOT", "reboot");
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    public String getApplicationName() {
        return this.getPackageName();
    }

    public String getCurABI() {
        return AppConfig.cpuArch;
    }


    public void selectVersion(int what) {
        // The argument is ignored; the same empty IsCompleteSwitch callback is sent every time.
        sendCallback("IsCompleteSwitch", "");
    }

    public String getVersionCode() {
        return AppConfig.appVersion;
    }

    public String getDefaultPackageName() {
        return AppConfig.channelName;
    }

    /**
     * Returns "1" while the update task reports more resources to fetch, otherwise "-1".
     */
    public String CheckAssestVersion() {
        if (BaseUpdateTask.getTask(ResUpdateTask.class).hasMoreResources()) {
            return "1";
        }
        return "-1";
    }

    public int CheckAssestUnZiping() {
        // Passes through the update task's current index, which callers poll to follow unzipping.
        return BaseUpdateTask.getTask(ResUpdateTask.class).currentIndex();
    }

    public String GetServerConfigData() {
        return AppConfig.serverConfig;
    }

    public void GetServerVersionURL() {
    }

    /**
     * Returns the permission state at call time. When it is missing, an asynchronous request
     * starts and false is returned; both callbacks are empty, so callers must query again later to
     * see a grant.
     */
    public boolean reqAudioPermission() {
        boolean isHas = PermissionHelper.getInstance().hasPermissions(this, Manifest.permission.RECORD_AUDIO);
        if (!isHas) {
            PermissionHelper.getInstance().requestPermissionsWithRationale(this, new String[]{Manifest.permission.RECORD_AUDIO}, PermissionHelper.REQUEST_AUDIO, new PermissionCallback() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied(List<String> deniedPerms) {
                }
            });
        }
        return isHas;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to PermissionHelper so it can resolve the request it started, such
        // as REQUEST_AUDIO, after the framework's own handling in super.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

}

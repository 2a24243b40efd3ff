/*
 * Checks and requests Android runtime permissions for an activity, with explanatory dialogs and a
 * way to the app's settings page. A request starts with requestPermissionsWithRationale, which
 * saves the caller's callback on the shared instance and either calls onGranted at once or asks
 * the system for the permissions. The activity must forward the system answer to
 * onRequestPermissionsResult, which rechecks the permissions and, by request code, calls onGranted
 * or passes the still-denied ones to handleDeniedPermissions. That method builds its dialogs
 * through showDialog; they either ask again or open the settings page.
 */
package app.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    // 请求码
    // 存储读取请求码
    public static final int REQUEST_STORAGE_READ = 1;
    // 存储写入请求码
    public static final int REQUEST_STORAGE_WRITE = 2;
    // 录音
    public static final int REQUEST_AUDIO = 3;
    // 获取手机状态
    public static final int REQUEST_PHONE_STATE = 4;
    // 多权限请求码
    public static final int REQUEST_MULTIPLE = 5;
    // 浮窗权限请求码
    public static final int REQUEST_OVERLAY = 6;
    // 访问AccountManager请求码
    public static final int REQUEST_ACCOUNTS = 7;

    // 需申请的读存储权限
    public String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
    // 需申请的写存储权限
    public String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // 需申请的录音权限
    public String recordAudioPermission = Manifest.permission.RECORD_AUDIO;
    // 需申请的手机状态读取权限
    public String readPhoneStatePermission = Manifest.permission.READ_PHONE_STATE;

    /**
     * Preset sets for callers to pass in; under REQUEST_MULTIPLE a still-denied entry here leads
     * to the storage or phone-state dialogs in handleDeniedPermissions.
     */
    public static final String[] STORAGE_PHONE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Callback of the most recent requestPermissionsWithRationale call; a later call replaces it,
     * so the answer to an earlier pending request goes to the newer callback.
     */
    public PermissionCallback callback;

    public static PermissionHelper instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards, so
     * the callback saved during a request is still there when the activity forwards the result.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * 返回未授权的权限列表，Android 6.0 以下返回null
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        // Below Android 6.0 (API 23) no check runs and null is returned instead of an empty list.
        // Example: on API 23 or later with READ_PHONE_STATE granted and RECORD_AUDIO not, the
        // input {READ_PHONE_STATE, RECORD_AUDIO} yields [RECORD_AUDIO], keeping input order.
        List<String> deniedPermissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deniedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                int ret = context.checkSelfPermission(permission);
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
        }

        return deniedPermissions;
    }

    // 请求手机状态读取权限
    public boolean requestPhonePermission(Activity activity) {
        // Returns whether the permission is already held; when it is not, the system request is
        // only started here, and its answer reaches the activity, which must pass it to
        // onRequestPermissionsResult, where REQUEST_PHONE_STATE calls onGranted whatever the
        // answer if a callback is set.
        String[] permission = new String[]{readPhoneStatePermission};
        boolean hasPermission = hasPermissions(activity, permission);
        if (!hasPermission) {
            // 没有权限，申请权限。
            ActivityCompat.requestPermissions(activity, permission, REQUEST_PHONE_STATE);
        }

        return hasPermission;
    }

    // 判断权限是否全部已授权
    public boolean hasPermissions(Activity activity,String... permissions) {
        // Android 6.0 以下权限默认
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions only exist from API 23, so older versions report everything as
            // granted.
            return true;
        }

        // Denied entries are collected only to be logged; the result depends just on whether any
        // were found, so an empty argument list gives true.
        List<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            int ret = ContextCompat.checkSelfPermission(activity, permission);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                Log.d("=拒绝权限=", permission);
                deniedPermissions.add(permission);
            }
        }

        return deniedPermissions.size() == 0;
    }

    /**
     * Must be called from the activity's own onRequestPermissionsResult. grantResults is not read:
     * denial is rechecked through getDeniedPermissions, and an empty permissions array makes the
     * call do nothing.
     */
    public void onRequestPermissionsResult(Activity activity,int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length > 0) {
            // 未授权权限
            List<String> deniedPermissions = getDeniedPermissions(activity, permissions);

            switch (requestCode) {
                // A still-denied microphone result opens the explanation or settings dialog;
                // otherwise the stored callback hears that the permission is granted.
                case REQUEST_AUDIO:
                    // 录音权限
                    if(deniedPermissions.size() > 0) {
                        // 有未授权权限，弹出对话框提示用户授权
                        handleDeniedPermissions(activity,REQUEST_AUDIO, deniedPermissions);
                    }else{
                        // 授权成功，继续
                        if(callback!=null){
                            callback.onGranted();
                        }
                    }
                    break;

                // Storage codes call onGranted whether or not the user allowed the permissions;
                // storage denial dialogs only come from the audio, accounts and
                // multiple-permission paths.
                case REQUEST_STORAGE_WRITE:
                case REQUEST_STORAGE_READ:
                    // 存储权限，直接继续
                    if(callback!=null){
                        callback.onGranted();
                    }
                    break;

                // Phone state is treated as optional, so a denial is passed over and onGranted is
                // called just as for a grant.
                case REQUEST_PHONE_STATE:
                    // 获取手机状态信息权限，不影响使用，直接过掉
                    if(callback!=null){
                        callback.onGranted();
                    }
                    break;

                // Example: REQUEST_MULTIPLE with STORAGE_PHONE_PERMISSIONS where both storage
                // entries are denied and READ_PHONE_STATE is granted gives a denied list of the
                // two storage entries, so handleDeniedPermissions shows one storage dialog whose
                // confirm asks for both again.
                case REQUEST_ACCOUNTS:
                case REQUEST_MULTIPLE:
                    // 多权限请求
                    if(deniedPermissions.size() > 0) {
                        // 有未授权权限，弹出对话框提示用户授权
                        handleDeniedPermissions(activity,requestCode,deniedPermissions);
                    }else{
                        if(callback!=null){
                            callback.onGranted();
                        }
                    }
                    break;

                // Other codes, including REQUEST_OVERLAY, which openOverlaySettings uses as an
                // activity-result code, are only logged and no callback runs.
                default:
                    Log.d("=未知权限请求码，不予处理=", requestCode + "");
            }
        }
    }

    // 打开浮窗权限设置
    @TargetApi(Build.VERSION_CODES.M)
    public void openOverlaySettings(Activity activity){
        // Opens the system screen for drawing over other apps, scoped to this package by the
        // package: URI; the outcome returns to the activity's onActivityResult with
        // REQUEST_OVERLAY, not through the permission result path.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY);
    }

    /**
     * 请求权限统一入口
     */
    public void requestPermissionsWithRationale(final Activity activity,final String[] permissions, final int requestCode,@NonNull PermissionCallback callback){
        // Saved before any check so the later onRequestPermissionsResult call can reach it.
        this.callback = callback;

        // 检查权限
        List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
        // Null from getDeniedPermissions (below API 23) and an empty list both fall to the direct
        // onGranted call below.
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            // 申请权限
            if(requestCode == REQUEST_AUDIO){
                // 录音权限，使用Dialog
                showDialog(activity, "还未授权麦克风权限", "麦克风权限可用于游戏语音沟通、语音内容发布、是否前往设置", "取消", "确认", new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirming asks for the full array passed in, not only the denied
                        // entries; cancelling does nothing, so neither callback method is called.
                        ActivityCompat.requestPermissions(activity,permissions,requestCode);
                    }

                    @Override
                    public void cancel() {

                    }
                }).show();
            }else{
                // Other request codes skip the pre-prompt and ask the system at once; the answer
                // returns through onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(activity,permissions,requestCode);
            }

        }else{
            // 权限已经获取，直接回调
            this.callback.onGranted();
        }

    }

    /**
     * 权限处理、分发
     */
    public void handleDeniedPermissions(final Activity activity,final int requestCode,List<String> deniedPermissions) {
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            // Every rationale dialog asks again for this whole array, so one confirm re-requests
            // all denied permissions, not only the one the dialog names.
            final String[] permissions = deniedPermissions.toArray(new String[deniedPermissions
                    .size()]);

            // Each branch below ends the loop with break, so at most one dialog appears: the one
            // for the first denied entry that is storage, phone state, microphone or accounts;
            // entries of other kinds are passed over.
            for (final String permission : deniedPermissions) {

                if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // After a denial, false means the system will not show its prompt again, so
                    // the other branch sends the user to the app settings page instead of
                    // requesting.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity , permission)) {
                        showDialog(activity, "申请权限", "APP需要存储权限存放APP相关资源，授权后才能正常运行APP", null, "确定",
                                   new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }

                            @Override
                            public void cancel() {
                                // Storage is required to run, so declining either storage dialog
                                // closes the activity.
                                activity.finish();
                            }
                        }).show();
                        break;
                    } else {
                        showDialog(activity, "存储权限不可用", "请开启存储权限", "取消", "立即开启", new
                                DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        openAppDetailsSettings(activity,requestCode);
                                    }

                                    @Override
                                    public void cancel() {
                                        activity.finish();
                                    }
                                }).show();
                        break;
                    }

                }else if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity ,
                                                                            permission)) {
                        showDialog(activity, "申请权限", "需要设备信息权限标识您的身份", "取消", "确定",
                                   new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }

                            @Override
                            public void cancel() {
                                // Declining the phone-state rationale closes the activity only for
                                // REQUEST_MULTIPLE; for other codes the dialog just closes and no
                                // callback runs.
                                if(REQUEST_MULTIPLE == requestCode){
                                    activity.finish();
                                }
                            }
                        }).show();
                        break;
                    } else {
                        showDialog(activity, "获取设备信息权限不可用", "请开启设备信息权限", "取消", "立即开启",
                                   new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                openAppDetailsSettings(activity,requestCode);
                            }

                            // Declining a settings dialog for phone state, microphone or accounts
                            // leaves the activity open and reports nothing to the callback.
                            @Override
                            public void cancel() {

                            }
                        }).show();
                        break;
                    }
                } else if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity ,
                                                                            permission)) {
                        showDialog(activity, "申请权限", "需要开启录音权限才能使用该功能", "取消", "确定",
                                   new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }

                            @Override
                            public void cancel() {

                            }
                        }).show();
                        break;
                    } else {
                        showDialog(activity, "录音权限不可用", "请开启录音权限", "取消", "立即开启",
                                   new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                openAppDetailsSettings(activity,requestCode);
                            }

                            @Override
                            public void cancel() {

                            }
                        }).show();
                        break;
                    }
                } else if (permission.equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)){
                    // 获取账号
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity ,
                            permission)) {
                        showDialog(activity, "申请权限", "需要开启获取账号权限", "取消", "确定",
                                new DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                }).show();
                        break;
                    } else {
                        showDialog(activity, "获取账号权限不可用", "请开启获取账号权限", "取消", "立即开启",
                                new DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        openAppDetailsSettings(activity,requestCode);
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                }).show();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds but does not show the dialog; callers call show(). Being not cancelable, it ignores
     * back press and outside touches, so one of the two buttons, each running its DialogCallback
     * method and then dismissing, is the only way out.
     */
    public Dialog showDialog(Context context, String title, String message,
                             String cancelName, String confirmName,
                             final DialogCallback callback) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(confirmName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(cancelName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.cancel();
                        dialog.dismiss();
                    }
                })
                .create();

        return alertDialog;
    }

    // 打开应用详情设置页
    private void openAppDetailsSettings(Activity activity,int requestCode) {
        // The request code passed in is reused, so the activity's onActivityResult sees the same
        // code the permission request used; nothing here rechecks permissions on return.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Button actions for showDialog: onConfirm for the positive button, cancel for the negative
     * one.
     */
    public interface DialogCallback {
        void onConfirm();
        void cancel();
    }
}

/*
 * Base launch activity that asks for storage and phone-state permissions, if needed, before
 * calling the subclass's EnterGame. onCreate goes full screen and, when needSuperCheckPermission
 * is set, runs CheckPermissions. Permission results pass through PermissionHelper; a result with
 * request code 1 runs the check again. A result from the APK install request sets
 * beginInstallNewApk, and the next onResume then waits 2 seconds and shows a dialog whose only
 * button kills the process.
 */
package my.alvinex.common;

import app.game.boot.loader.install.ApkInstaller;
import app.loader.LoadManager;
import app.resource.update.LifecycleService;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.Logger;
import app.permission.PermissionCallback;
import app.permission.PermissionHelper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.List;

public abstract class FirstActivityBase extends Activity{
	public AlertDialog dialog;
	public String[] PrivacyPermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE
	};

	public List<String> permissionList = null;
	/**
	 * onCreate reads these flags, so a subclass must set them before super.onCreate runs.
	 */
	public  boolean isOnCreateFullScene = true;
	/**
	 * Off by default, so by default EnterGame runs at once without a permission request.
	 */
	public boolean needReqPermission = false;
	public boolean needSuperCheckPermission = true;
	public boolean beginInstallNewApk = false;
	private void showApkInstallFailedTip() {
		dialog = new AlertDialog.Builder(this).setTitle("更新失败")
				.setMessage("应用安装失败，请手动重启应用后再试")
				.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setCancelable(false).show();
	}
	public void CheckPermissions(){
		if(needReqPermission) {
			// Request code 1 matches the case in onActivityResult that repeats this check; if
			// permission is denied, nothing happens and the game is not entered.
			PermissionHelper.getInstance().requestPermissionsWithRationale(this, PrivacyPermissions, 1,new PermissionCallback(){

				@Override
				public void onGranted() {
					EnterGame();
				}

				@Override
				public void onDenied(List<String> permissions) {


				}
			});
		}
		else EnterGame();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case LifecycleService.REQUEST_INSTALL_PERMISSION:
				// Back from the unknown-sources setting: the result goes to the LifecycleService
				// update task, if one exists.
				if(LoadManager.getInstance()!=null&&BaseUpdateTask.getTask(LifecycleService.class)!=null){
					// getTask is called a second time here and relies on returning the same
					// non-null task the guard just checked.
					BaseUpdateTask.getTask(LifecycleService.class).handleResult();
				}
				break;
			case ApkInstaller.REQUEST_INSTALL:
				Logger.logError("REQUEST_CODE_UNKNOWN_APP_CANCEL");
				// The install-failure tip is not shown here but in the next onResume, when the
				// activity is back in front.
				beginInstallNewApk = true;

				break;
			case 1:
				CheckPermissions();
				break;
		}


	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding to PermissionHelper is what lets the PermissionCallback in CheckPermissions
		// fire.
		PermissionHelper.getInstance().onRequestPermissionsResult(this,requestCode,permissions,grantResults);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isOnCreateFullScene)
			AppUtil.setupFullScreen(this);
		if(needSuperCheckPermission) {
			CheckPermissions();
		}



	}
	public abstract void EnterGame();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and calls LoadManager.getInstance() without a null check.
		LoadManager.getInstance().notifyResumed();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (beginInstallNewApk){
			// The flag is cleared first so that a later resume does not show the tip again.
			beginInstallNewApk = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showApkInstallFailedTip();
				}
			}, 2000);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Full screen is set again each time the window regains focus, as dialogs and other
		// windows can change it.
		if(hasFocus)
			AppUtil.setupFullScreen(this);
	}
}

/*
 * Keeps the Unity object and method names used for callbacks, sends string messages to the Unity
 * player, and switches between activities. sendCallback passes one of the method-name fields and
 * an argument to UnitySendMessage. startActivityAndFinish resets the update screen views unless
 * AppConfig.largeUpdate is set, stops the registered threads, then starts the target activity and
 * closes the caller.
 */
package app.unity.bridge;

import app.config.AppConfig;
import app.download.ThreadRegistry;
import app.layout.adapt.UpdateScreen;
import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import my.alvinex.common.R;

public class UnityBridge {
    //unity回调
    public static String callbackTarget = "(KYsdk_callback)";
    public static String initCallbackMethod = "";

    public static String onLoginSuccessMethod = "OnAndroidLoginSuccess";
    public static String onLogoutAccountMethod = "OnLogoutAccount";
    public static String payCallbackMethod = "";
    public static String quitGameMethod = "QuitGame";
    public static String getFileTotalSizeMethod = "GetFileTotalSize";
    public static String bindPhoneMethod = "BindPhone";
    public static String downLoadingMethod = "DownLoading";
    public static String onMovingFileMethod = "OnMovingFile";
    public static String copyFileCompleteMethod = "CopyFileComplete";
    public static String batteryChangedMethod = "ACTION_BATTERY_CHANGED";

    /**
     * The context must be an Activity: it is cast for finish and the transition, so any other
     * Context throws ClassCastException after the new activity has already started.
     */
    public static void startActivityAndFinish(Context activity, Class<?> dstActivity){
        if(!AppConfig.largeUpdate) {
            UpdateScreen.getInstance().resetViews();
        }

        ThreadRegistry.stopAll();
        activity.startActivity(
                new Intent(activity, dstActivity));
        ((Activity) activity).finish();
        ((Activity) activity).overridePendingTransition(R.anim.normal, R.anim.normal);
    }

    public static void sendCallback(String method,String param){
        try {
            // A null argument is sent as an empty string.
            if(param == null){
                param = "";
            }
            UnityPlayer.UnitySendMessage(callbackTarget,method,param);
        } catch (Exception e) {
            Logger.logError("sendCallback "+method+" error : "+param);
        }
    }

}

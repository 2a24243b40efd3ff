/*
 * Adds Unity-facing helpers on top of BaseMethod: reading the Android ID, starting a resource
 * update on the main thread, copying a file and reporting its size, and relaying progress values.
 * Results reach Unity either through UnityBridge.sendCallback or directly through
 * UnityPlayer.UnitySendMessage to UnityBridge.callbackTarget.
 */
package my.alvinex.common.base;

import app.unity.bridge.UnityBridge;
import app.resource.update.LifecycleService;
import app.resource.update.base.BaseUpdateTask;
import app.util.ChannelUtils;
import app.util.Logger;
import app.util.hash.FileUtils;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OldMethod extends BaseMethod {


   @Override
   public void init(){

   }

   /**
    * android 获取 deviceID
    */
   public  String getAndroidID() {
      return ChannelUtils.getAndroidId(this);
   }

   /*
    * 发送进度回调
    */
   public static void SendPercentCallback(float percent) {
      UnityBridge.sendCallback(UnityBridge.onMovingFileMethod, String.valueOf(percent));
   }


   public void onUpdateClick(String installUrl, String afterUrl){


      // Bound to the main looper, so the update task starts on the UI thread whichever thread
      // calls this method.
      Handler handler = new Handler(this.getMainLooper()) {
         @Override
         public void handleMessage(Message msg) {
            BaseUpdateTask.getTask(LifecycleService.class).startUpdate(msg.obj.toString());
            super.handleMessage(msg);
         };
      };

      Message msg = new Message();
      // Both URLs travel as one string joined by '#'; for example "a.apk" and "b" become
      // "a.apk#b", which is what startUpdate receives.
      msg.obj = installUrl + "#" +afterUrl;
      handler.sendMessage(msg);
   }

   public void copyFile(String json) {

      try {

         // Malformed JSON or a missing SourcePath or TargetPath key throws JSONException, which is
         // only logged, so Unity gets no completion message in that case.
         JSONObject jsonObject = new JSONObject(json);

         final String sourcePath = jsonObject.getString("SourcePath");
         final String targetPath = jsonObject.getString("TargetPath");
         FileUtils.with(this).copy(sourcePath, targetPath).start(new FileUtils.CopyCallback() {
            @Override
            public void onSuccess() {
               // Reports the target's size after a successful copy; a failed copy reports "0", the
               // same text that an empty target would give.
               long size = GetFileSize(targetPath);
               UnityPlayer.UnitySendMessage(UnityBridge.callbackTarget, UnityBridge.copyFileCompleteMethod,String.valueOf(size));
            }

            @Override
            public void onError(String res) {
               UnityPlayer.UnitySendMessage(UnityBridge.callbackTarget, UnityBridge.copyFileCompleteMethod,"0");
            }
         });
      } catch (JSONException e) {
         Logger.logErrorIfEnabled(e.getMessage());
      }
   }

   public  long GetFileSize(String filePath) {
      File file = new File(filePath);
      if (file.exists()) {
         try (FileInputStream fis = new FileInputStream(file)) {
            // The size is the stream's available() count; a missing file or an I/O error falls
            // through to the final return of 0.
            return fis.available();
         } catch (FileNotFoundException exc) {
            Logger.logException(filePath + "\u672a\u627e\u5230", exc);
         } catch (IOException exc) {
            Logger.logException("\u83b7\u53d6\u6587\u4ef6\u5927\u5c0f\u5f02\u5e38" + filePath, exc);
         }
      }
      return 0;
   }

   public static void DownLoadingAPK(float percent) {
      UnityBridge.sendCallback(UnityBridge.downLoadingMethod, String.valueOf(percent));
   }



}

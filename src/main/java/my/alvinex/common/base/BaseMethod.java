/*
 * Abstract Unity player activity that turns native events into Unity messages. Each send helper
 * forwards a string to UnityBridge.sendCallback under a fixed method name taken from UnityBridge,
 * and subclasses supply init. The login helper packs its fields into JSON before sending, and
 * finishGame ends the activity and then the process.
 */
package my.alvinex.common.base;

import app.unity.bridge.UnityBridge;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

public abstract class BaseMethod extends UnityPlayerActivity {

    public abstract void init();

    public void finishGame(){
        try{
            finish();
            // System.exit(0) ends the whole process right after finish; any exception from either
            // call is ignored.
            System.exit(0);
        }
        catch(Exception e){

        }
    }

    public void sendCallback(final String method, final String message){
        UnityBridge.sendCallback(method, message);
    }

    /**
     * 初始化回调
     */
    public void sendInitCallback(String message) {
        UnityBridge.sendCallback(UnityBridge.initCallbackMethod, message);
    }

    /**
     * 登录回调
     */
    public void sendLoginCallback(String message) {
        UnityBridge.sendCallback(UnityBridge.onLoginSuccessMethod, message);
    }

    /**
     * 注销回调
     */
    public void sendLogoutCallback(String message) {
        UnityBridge.sendCallback(UnityBridge.onLogoutAccountMethod, message);
    }

    /**
     * 支付回调
     */
    public void sendPayCallback(String message) {
        UnityBridge.sendCallback(UnityBridge.payCallbackMethod, message);
    }

    /**
     * 打开退出界面
     */
    public void sendOpenQuitWndCallback() {
        // The quit-window notice has no payload, so null is sent as the message.
        UnityBridge.sendCallback(UnityBridge.quitGameMethod, null);
    }



    public void onLoginSuccessCallBack(String userId, String Token, String type, String time, String ext, String Code, String sign) {
        JSONObject jsonObject =new JSONObject();
        try{
            jsonObject.put("userid",userId);
            jsonObject.put("Token", Token);
            // userid and Token are put unconditionally, while the five remaining fields are added
            // only when non-null, so a receiver must allow those keys to be absent.
            if(type !=null){
                jsonObject.put("type",type);
            }
            if(time !=null){
                jsonObject.put("time",time);
            }
            if(ext !=null){
                jsonObject.put("ext",ext);
            }
            if(Code !=null){
                jsonObject.put("Code",Code);
            }
            if(sign != null){
                jsonObject.put("sign",sign);
            }

        }
        catch (Exception e){
        }

        // Sent even if a put threw, carrying whatever fields were added before the failure.
        UnityBridge.sendCallback(UnityBridge.onLoginSuccessMethod, jsonObject.toString());
    }

}

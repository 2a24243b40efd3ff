/*
 * Connects the game activity to the UC game SDK for login, logout, exit, account switching,
 * payment and role-data reporting. initOnCreate registers eventReceiver, whose Subscribe-annotated
 * handlers turn SDK events into calls back into this class: the event-1 handler calls login(), the
 * event-4 handler forwards the session id through sendCallback, and the event-15 handler finishes
 * the activity. login() depends on an initialized SDK; when the SDK reports it is not initialized,
 * login() runs InitSDK, and the event-1 handler then calls login() again, so init and login form
 * one chain. onDestroy unregisters the receiver, which ends all event delivery.
 */
package com.AlviNex.wzcq.aligames;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import my.alvinex.common.MainActivityBase;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MainActivityBase {

    public static final String TAG = "MainActivity";
    /**
     * Callback name handed to sendCallback together with the JSON login payload built in the
     * event-4 handler.
     */
    public static final String CALLBACK_LOGIN = "OnLoginSuc";

    // SDK 事件回调
    public SDKEventReceiver eventReceiver= new SDKEventReceiver() {

        // The SDK matches each private handler below to an event by its Subscribe number, and only
        // while this object is registered, that is, between initOnCreate and onDestroy.
        @Subscribe(event = 1)
        private void onInitSucc() {
            // This is how a login retries after init: login() runs InitSDK when the SDK is not
            // initialized, and this handler then calls login() once more.
            login();
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            Toast.makeText(MainActivity.this, "init fail", Toast.LENGTH_SHORT).show();
            // The init-failure dialog offers a single button that ends the process, so the game
            // never carries on without an SDK.
            handleInitFail();
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            sendLogoutCallback("");
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {

        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // For a sid of "abc" the payload sent is {"OpenUid":"abc"}; a failure while building
            // it is swallowed and nothing is sent.
            JSONObject data = new JSONObject();
            try {
                data.put("OpenUid", sid);
                sendCallback(CALLBACK_LOGIN, data.toString());
            }
            catch (Exception e) {
            }
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String data) {
        }

        @Subscribe(event = 7)
        private void onPaySucc(OrderInfo order) {
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo order) {
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            // Finishing here is the last step of logout(), which asks the SDK to exit and waits
            // for this event.
            finish();
        }

        @Subscribe(event = 16)
        private void onExitCanceled() {
        	//do nothing
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String logoutResult) {
            // The account switch runs through changeAccount, which asks the SDK to log out.
            changeAccount();
        }
    };

    // initialize SDK
    private void InitSDK() {
        // The outcome is not returned; it comes back through eventReceiver's event-1 and event-2
        // handlers.
        ParamInfo gameInfo = new ParamInfo();
        gameInfo.setGameId(776660);
        gameInfo.setOrientation(UCOrientation.LANDSCAPE);   //是否启用横屏
        SDKParams params = new SDKParams();
        params.put("gameParams", gameInfo);
        params.put("game_had_request_permission", false);
        try {
            UCGameSdk.defaultSdk().initSdk(this, params,false);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    private void handleInitFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ucsdk_init_error));
        builder.setPositiveButton(getString(R.string.soft_update_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        Dialog dialog = builder.create();
        // With cancel turned off the back key cannot close the dialog, so the button is the only
        // way out.
        dialog.setCancelable(false);
        dialog.show();
    }
    @Override
    public void changeAccount() {

        try {
			UCGameSdk.defaultSdk().logout(MainActivity.this, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void initOnCreate() {

        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
    }

    @Override
    public void login() {

        try {
            // The null second argument passes no extra login parameters; the result arrives later
            // through the event-4 or event-5 handler.
            UCGameSdk.defaultSdk().login(MainActivity.this, null);

        } catch (AliLackActivityException e) {
        	Log.i(TAG, "activity is null");
        } catch (AliNotInitException e) {
        	Log.i(TAG, "login check no init ");
            // Starts SDK init so that the event-1 handler can repeat this login once init has
            // finished.
            InitSDK();
        }
    }

    @Override
    public void logout() {
    	try {
			// Asks the SDK to exit instead of logging out; the event-15 handler then finishes the
			// activity, and the event-16 handler leaves it running.
			UCGameSdk.defaultSdk().exit(MainActivity.this, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void logoutAccount() {try {

        // Makes the same SDK logout call as changeAccount; the event-13 handler reports the result
        // through sendLogoutCallback.
        UCGameSdk.defaultSdk().logout(MainActivity.this, null);

    } catch (AliLackActivityException e) {
        e.printStackTrace();
    } catch (AliNotInitException e) {
        e.printStackTrace();
    }
    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "destroy");
        // Unregistering before super.onDestroy stops handlers from reaching this activity while it
        // is being torn down.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
        eventReceiver = null;
        super.onDestroy();
    }

    @Override
    public void pay(String jsonStr) {
        try {
            // jsonStr must contain string keys game_Role_Id, app_order_Id, amount, notify_Uri, sid
            // and sign; if any is missing a JSONException is thrown and logged, and no pay call is
            // made.
            JSONObject jobj = new JSONObject(jsonStr);
            String game_Role_Id = jobj.getString("game_Role_Id");
            String app_order_Id = jobj.getString("app_order_Id");
            String amount = jobj.getString("amount");
            // Appends two decimals to a whole amount, e.g. "6" becomes "6.00"; "6.5" stays as
            // it is.
            if (!amount.contains("."))
                amount = amount + ".00";
            String notify_Uri = jobj.getString("notify_Uri");
            String sid = jobj.getString("sid");
            String signStr = jobj.getString("sign");
            // The "sign" value is itself a JSON string, and only its inner "sign" field is passed
            // on.
            JSONObject jsonObject = new JSONObject(signStr);
            String sign = jsonObject.getString("sign");

            // 构建订单参数
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("accountId", game_Role_Id);
            sdkParams.put("cpOrderId", app_order_Id);
            sdkParams.put("amount", amount);
            sdkParams.put("notifyUrl", notify_Uri);
            // The session id goes into callbackInfo.
            sdkParams.put("callbackInfo", sid);
            sdkParams.put("signType", "MD5");
            sdkParams.put("sign",sign);
            // 调用充值接口
            UCGameSdk.defaultSdk().pay(this, sdkParams);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException " + ex.getMessage());
            ex.printStackTrace();
        } catch (AliNotInitException ex) {
            Log.e(TAG, "AliNotInitException " + ex.getMessage());
            ex.printStackTrace();
        } catch (AliLackActivityException ex) {
            Log.e(TAG, "AliLackActivityException " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other exception is logged too, so pay never throws to its caller.
            Log.e(TAG, "Exception " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void submitExtendData(String extendDataStr) {
        try {
            JSONObject jsonObject = new JSONObject(extendDataStr);

            SDKParams data = new SDKParams();
            // 必接参数
            data.put("roleId", jsonObject.getString("roleID")); // 角色ID
            data.put("roleName", jsonObject.getString("roleName")); // 角色名
            // roleLevel comes in as a string and is sent to the SDK as a long.
            data.put("roleLevel", Long.parseLong(jsonObject.getString("roleLevel"))); // 角色等级
            // The incoming time is in milliseconds and is cut down to whole seconds by integer
            // division, so 5999 becomes 5.
            data.put("roleCTime", jsonObject.getLong("createRoleTime") / 1000); // 建立角色时间
            data.put("zoneId", jsonObject.getString("serverID")); // 游戏区ID
            data.put("zoneName", jsonObject.getString("serverName")); // 游戏区名

            // 提交扩展数据
            UCGameSdk.defaultSdk().submitRoleData(this, data);

        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored; the no-argument login() runs the whole SDK login flow.
     */
    @Override
    public void login(String loginJsonStr) {
        //do nothing
    }
}

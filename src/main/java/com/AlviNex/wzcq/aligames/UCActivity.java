/*
 * A launch activity that starts the UC game SDK and then hands control to FirstActivity. onCreate
 * reads any launch data, registers eventReceiver and calls InitSDK. The SDK reports the result
 * through the receiver. On success it starts FirstActivity and finishes itself. On failure it
 * posts message 1 to mHandler, which shows a dialog that ends the process. If the intent shows an
 * existing instance was brought to the front, the activity sets mRepeatCreate and finishes before
 * touching the SDK, and its lifecycle methods return early.
 */
package com.AlviNex.wzcq.aligames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

public class UCActivity extends Activity {

    public Context mContext;
    /**
     * Launch data taken from the intent's data URI, or from its "data" string extra if the URI is
     * empty; it is stored here but not used further.
     */
    public String pullupInfo;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mRepeatCreate) {
            return;
        }

    }

    /**
     * Set only in onCreate for a brought-to-front launch; onDestroy checks it so a receiver that
     * was never registered is not unregistered.
     */
    public boolean mRepeatCreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        pullupInfo = intent.getDataString();
        if (TextUtils.isEmpty(pullupInfo)) {
            pullupInfo = intent.getStringExtra("data");
        }
        // 已有实例被带到前台时，直接结束本次创建
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            mRepeatCreate = true;
            finish();
            return;
        }
        // Registration must come before InitSDK so that the init result events reach
        // eventReceiver.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        InitSDK();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRepeatCreate) {
            return;
        }
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
     }

    @Override
    public void onPause() {
        super.onPause();
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRepeatCreate) {
            return;
        }
    }

    /**
     * 检测网络是否可用
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Handler() with no arguments binds to the Looper of the thread that builds the activity, so
     * messages are handled on that thread.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 is the init-failure signal from onInitFailed; the dialog cannot be
                // cancelled, and its single button ends the process.
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.ucsdk_init_error));
                    builder.setPositiveButton(getString(R.string.soft_update_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            System.exit(0);
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                default:
                    break;
            }

        }
    };

    // SDK 初始化结果回调
    public SDKEventReceiver eventReceiver= new SDKEventReceiver() {

        @Subscribe(event = 1)
        private void onInitSucc() {
            // After a successful init the game moves on to FirstActivity, and this launch activity
            // removes itself from the back stack.
            Intent intent = new Intent(mContext, FirstActivity.class);
            mContext.startActivity(intent);
            finish();
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            // The handler sends only a message and leaves the dialog to mHandler.
            mHandler.sendEmptyMessage(1);
        }
    };

    public void InitSDK() {
        ParamInfo gameInfo = new ParamInfo();
        gameInfo.setGameId(776660);
        gameInfo.setOrientation(UCOrientation.LANDSCAPE);   //是否启用横屏
        SDKParams params = new SDKParams();
        params.put("gameParams", gameInfo);
        params.put("game_had_request_permission", false);
        try {
            // Init errors other than a missing activity come back as the event-2 callback, not as
            // exceptions.
            UCGameSdk.defaultSdk().initSdk(this, params);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }
}

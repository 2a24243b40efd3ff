/*
 * Stand-in for the UC game SDK (the sign-in and payment service is not rebuilt here).
 * It keeps the SDK's rules that the app relies on: init needs an activity, a game id and a
 * network; login, logout, exit, pay and role data need init first. Events go to the registered
 * receivers' @Subscribe methods on the main thread. Payment answers unpaid (event 8) unless a
 * test's own call to setPaid(true) says otherwise.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

public class UCGameSdk {
    public static final String TAG = "UCGameSdk";

    private static UCGameSdk sdk;
    private static boolean paid = false;

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean initialized = false;
    private String sid;

    public static synchronized UCGameSdk defaultSdk() {
        if (sdk == null) {
            sdk = new UCGameSdk();
        }
        return sdk;
    }

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        initSdk(activity, params, true);
    }

    public void initSdk(Activity activity, SDKParams params, boolean requestPermission) throws AliLackActivityException {
        requireActivity(activity);
        Object game = params.get("gameParams");
        if (!(game instanceof ParamInfo) || ((ParamInfo) game).getGameId() <= 0) {
            fire(2, "gameParams without a game id");
            return;
        }
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            fire(2, "network unavailable");
            return;
        }
        initialized = true;
        fire(1);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        sid = UUID.randomUUID().toString().replace("-", "");
        fire(4, sid);
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        if (sid == null) {
            fire(14);
            return;
        }
        sid = null;
        fire(13);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        fire(15);
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        require(params, "accountId", "cpOrderId", "amount", "notifyUrl", "callbackInfo", "signType", "sign");
        float amount = Float.parseFloat(params.get("amount").toString());
        OrderInfo order = new OrderInfo(UUID.randomUUID().toString(), params.get("cpOrderId").toString(), amount);
        fire(paid ? 7 : 8, order);
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        Log.i(TAG, "submitRoleData " + params);
    }

    /** Raises an SDK event, as the SDK's own pages do (an account switch, say). */
    public void fire(final int event, final Object... args) {
        Log.i(TAG, "event " + event + " " + Arrays.toString(args));
        for (final SDKEventReceiver receiver : receivers) {
            for (final Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || subscribe.event() != event) {
                    continue;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.setAccessible(true);
                            method.invoke(receiver, Arrays.copyOf(args, method.getParameterTypes().length));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
    }

    private static void require(SDKParams params, String... keys) {
        for (String key : keys) {
            if (params.get(key) == null || params.get(key).toString().isEmpty()) {
                throw new IllegalArgumentException("missing " + key);
            }
        }
    }

    private static void requireActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("activity is null");
        }
    }

    private void requireReady(Activity activity) throws AliLackActivityException, AliNotInitException {
        requireActivity(activity);
        if (!initialized) {
            throw new AliNotInitException("sdk not initialized");
        }
    }
}

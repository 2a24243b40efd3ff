/*
 * Exercises MainActivity's bridge to UCGameSdk. Each game call goes through the SDK singleton,
 * which posts its events to the game's receivers on the main looper. The test checks either the
 * Unity messages the game sends back or the lines UCGameSdk logs under its TAG. Because events
 * arrive through posted runnables, message checks are awaited with run, while role data is logged
 * synchronously and checked at once.
 */
package com.AlviNex.wzcq.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.AppTestBase;
import app.config.AppConfig;

import cn.uc.gamesdk.UCGameSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class SdkBridgeTest extends AppTestBase {

    private MainActivity game() {
        AppConfig.unzipped = true;
        device.enter(new Intent(device.app, MainActivity.class));
        return (MainActivity) device.current;
    }

    /**
     * UCGameSdk logs every fired event as "event N [args]" and every role submission as
     * "submitRoleData params", so this list shows which SDK calls took place.
     */
    private List<String> sdkLog() {
        return ShadowLog.getLogsForTag(UCGameSdk.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Matches by prefix, so the argument text after the opening parenthesis may be given only in
     * part.
     */
    private boolean unityGot(String message) {
        return device.unityMessages().stream().anyMatch(m -> m.startsWith("(KYsdk_callback)." + message));
    }

    /**
     * The sign value is itself a JSON string, {"sign":"abc"}, nested inside the order JSON.
     */
    private static final String PAY = "{\"game_Role_Id\":\"r1\",\"app_order_Id\":\"o1\",\"amount\":\"6\","
            + "\"notify_Uri\":\"http://127.0.0.1/notify\",\"sid\":\"s1\",\"sign\":\"{\\\"sign\\\":\\\"abc\\\"}\"}";

    @Test
    public void loginBeforeInitInitsTheSdkThenSendsTheOpenUid() {
        MainActivity game = game();
        // UCGameSdk.login throws AliNotInitException until initSdk has succeeded, so an OnLoginSuc
        // shows that the game initialised the SDK on its own first.
        game.login();
        assertTrue(run(() -> unityGot("OnLoginSuc({\"OpenUid\":\"")));
    }

    @Test
    public void logoutSwitchAndExit() {
        MainActivity game = game();
        game.login();
        assertTrue(run(() -> unityGot("OnLoginSuc(")));
        game.logoutAccount();
        assertTrue(run(() -> unityGot("OnLogoutAccount()")));

        game.login();
        // Waits for the third Unity message, the second OnLoginSuc, before raising event 23; the
        // result of this wait is not asserted.
        run(() -> device.unityMessages().size() == 3);
        // Event 23 is raised directly on the SDK singleton, and the game is expected to answer it
        // with a second OnLogoutAccount.
        UCGameSdk.defaultSdk().fire(23, "switch");
        assertTrue(run(() -> device.unityMessages().stream().filter(m -> m.contains("OnLogoutAccount")).count() == 2));

        // Unlike logoutAccount, logout is expected to end the game by finishing the activity.
        game.logout();
        assertTrue(run(game::isFinishing));
    }

    @Test
    public void payBuildsTheOrderAndTheSdkAnswersUnpaidUnlessSet() {
        MainActivity game = game();
        game.login();
        assertTrue(run(() -> unityGot("OnLoginSuc(")));
        // Without setPaid, the SDK answers every pay with event 8.
        game.pay(PAY);
        assertTrue(run(() -> sdkLog().stream().anyMatch(m -> m.startsWith("event 8"))));

        // paid is static state in UCGameSdk, and nothing in this test sets it back to false.
        UCGameSdk.setPaid(true);
        game.pay(PAY);
        assertTrue(run(() -> sdkLog().stream().anyMatch(m -> m.startsWith("event 7"))));
        // an amount with its own decimals
        game.pay(PAY.replace("\"6\"", "\"6.5\""));
        // The amount 6.5 has to reach the SDK with its decimals and parse as a float there, which
        // gives a second event 7.
        assertTrue(run(() -> sdkLog().stream().filter(m -> m.startsWith("event 7")).count() == 2));

        int events = sdkLog().size();
        // Only the outer key is renamed, because the inner one is escaped, so the order lacks sign
        // and no SDK event is expected. The run condition never holds, so the call only gives
        // queued work time before the counts are compared.
        game.pay(PAY.replace("\"sign\"", "\"signature\""));
        run(() -> false, 200);
        assertEquals(events, sdkLog().size());
    }

    @Test
    public void roleDataIsSubmittedOnlyWhenComplete() {
        MainActivity game = game();
        game.login();
        assertTrue(run(() -> unityGot("OnLoginSuc(")));
        game.submitExtendData("{\"roleID\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"12\",\"createRoleTime\":1600000000500,"
                + "\"serverID\":\"3\",\"serverName\":\"east\"}");
        // createRoleTime is in milliseconds, and roleCTime is expected in whole seconds:
        // 1600000000500 / 1000 = 1600000000.
        assertTrue(sdkLog().stream().anyMatch(m -> m.startsWith("submitRoleData") && m.contains("roleLevel=12") && m.contains("roleCTime=1600000000")));
        game.submitExtendData("{\"roleID\":\"r2\",\"roleName\":\"\",\"roleLevel\":\"1\",\"createRoleTime\":1600000000500,"
                + "\"serverID\":\"3\",\"serverName\":\"east\"}");
        // An empty roleName still counts as present, so r2 is submitted.
        assertTrue(sdkLog().stream().anyMatch(m -> m.startsWith("submitRoleData") && m.contains("roleId=r2")));
        int lines = sdkLog().size();
        game.submitExtendData("{\"roleID\":\"r1\"}");
        // With only roleID given, nothing reaches submitRoleData.
        assertEquals(lines, sdkLog().size());
    }

    @Test
    public void launcherShowsTheExitDialogWhenInitFails() {
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, initSdk fires event 2 instead of 1. The launcher is expected to
        // show an alert whose positive button uses the soft_update_cancel text, while the activity
        // stays open.
        shadowOf(cm).setActiveNetworkInfo(null);
        device.launch();
        assertTrue(run(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(device.app.getString(R.string.soft_update_cancel), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(device.current.isFinishing());
    }
}

/*
 * Drives the started game through engine commands and checks what comes back. Login (1001) runs
 * against the platform server, payment (1006) is checked through its order fields and payment-log
 * line, exit (1024) through its confirm dialog, and the other codes must reach the SDK listener as
 * named log lines. Each test starts the game, sends commands with sendToEngine and waits on
 * engine-log lines or pumped conditions. The server is stopped after every test.
 */
package com.bravalio.platform.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.bravalio.platform.android.Constant;
import com.bravalio.stub.PlatformServer;
import com.norlavex.host.Device;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.test.GameTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The engine's SDK commands through the started game, its login listener and the 360 channel. */
public class CNGameActivitySdkTest extends GameTestBase {

    @After
    public void stopServer() {
        PlatformServer.stop();
    }

    /**
     * Starts the server on the shared port, then the game, and sends the login command. It returns
     * the engine's login-callback line, whether the login succeeded or failed.
     */
    private String login() throws Exception {
        CNQihooTest.startServer();
        startGame();
        sendToEngine("1001");
        // The awaited prefix ends with a space, so the returned line holds the callback name and
        // its argument, e.g. 0@id@session.
        return waitForEngine("nativeRunScript " + CNGameActivity.SCRIPT_LOGIN_CALLBACK + " ");
    }

    @Test
    public void loginFromTheEngineAnswersTheUserAndSessionOrTheFailure() throws Exception {
        String answer = login();
        // A non-empty id shows the login stored its user in Constant.CURRENT_USER.
        assertTrue(!Constant.CURRENT_USER.getUserId().isEmpty());
        assertEquals("nativeRunScript Channel_login_callback 0@" + Constant.CURRENT_USER.getUserId() + "@"
                + Constant.CURRENT_USER.getSession(), answer);
        // mid 2101 marks the login request as the last one the platform server received.
        assertEquals("2101", PlatformServer.lastParams("/platform").get("mid"));

        // With no active network, the same command must answer code -1 with the failure text.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sendToEngine("1001");
        waitForEngine("nativeRunScript " + CNGameActivity.SCRIPT_LOGIN_CALLBACK + " -1@login failed");
    }

    @Test
    public void paymentFromTheEngineOrdersAndLogsItsState() throws Exception {
        login();
        // The fields after 1006 are server, amount, gift, pay method and order id, as the asserts
        // on the posted order show.
        sendToEngine("1006@7@6@gift1@alipay@ord-9");
        // The order is posted asynchronously, so this polls for up to 20 s until the last platform
        // request is the 2102 order.
        assertTrue(Device.pumpUntil(() -> PlatformServer.lastParams("/platform") != null
                && "2102".equals(PlatformServer.lastParams("/platform").get("mid")), 20000));
        Map<String, String> order = PlatformServer.lastParams("/platform");
        assertEquals(Constant.CURRENT_USER.getUserId(), order.get("uid"));
        assertEquals("7", order.get("server_id"));
        assertEquals("6", order.get("pay_amount"));
        assertEquals("gift1", order.get("giftbag_id"));
        assertEquals("alipay", order.get("pay_method_data"));
        assertEquals("ord-9", new JSONObject(order.get("game_data")).getString("extra"));
        String state = "Channel:qihoo|State:start|OrderId:ord-9";
        // The state callback carries the state line followed by the whole original command.
        waitForEngine("nativeRunScript Channel_logChargeState_callback " + state + "|1006@7@6@gift1@alipay@ord-9");
        // paymentlog.txt gets the same state after a pipe, ending in CRLF.
        assertTrue(new String(Files.readAllBytes(resFile("paymentlog.txt").toPath()), StandardCharsets.UTF_8)
                .contains("|" + state + "\r\n"));
    }

    @Test
    public void exitFromTheEngineShowsTheChannelsExitDialog() {
        startGame();
        // 1024 is the exit command; the channel's confirm dialog must be showing within 10 s.
        sendToEngine("1024");
        assertTrue(Device.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
        // Confirming must finish the activity after a short pump.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump(50);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOtherSdkCommandsReachTheListenerTyped() {
        // Each pair holds a command code and the name the listener logs it under.
        String[][] commands = {{"1002", "sdkLogout"}, {"1003", "sdkUserCenter"}, {"1004", "sdkChangeAccount"},
                {"1005", "sdkSetToolBox"}, {"1011", "sdkEnterGameData"}, {"1012", "sdkCreateRoleData"},
                {"1013", "sdkLogoutData"}, {"1014", "sdkExitGameData"}, {"1015", "sdkRoleLevelUpData"},
                {"1021", "sdkStartApp"}, {"1022", "sdkLoginSucceed"}, {"1023", "sdkRegisterSucceed"},
                {"1026", "returnLogin"}, {"1028", "sdkShare"}, {"1031", "sdkStatisticData"}};
        startGame();
        // Turns log printing on so the listener's lines reach ShadowLog.
        AGMDebugUtil.setPrintLog(true);
        for (String[] command : commands) {
            // All commands go out before any check, and each line is then searched for on its own,
            // so the order they are logged in does not matter.
            sendToEngine(command[0] + "@a@");
        }
        for (String[] command : commands) {
            String line = command[1] + ": " + command[0] + "@a@";
            // Each expected line is "name: code@a@" under the engine's log tag, e.g. "sdkLogout:
            // 1002@a@".
            assertTrue(line, Device.pumpUntil(() -> ShadowLog.getLogsForTag(AGMDebugUtil.TAG_STRING_LIBSNSGAME)
                    .stream().anyMatch(l -> l.msg.equals(line)), 10000));
        }
    }
}

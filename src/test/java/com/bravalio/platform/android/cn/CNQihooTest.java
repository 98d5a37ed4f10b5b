/*
 * Tests the 360 channel class on its own, on a plain host activity. channel.json from assets fills
 * the Constant statics, a platform server answers on a fixed port, and a listener records the
 * login result. Login and payment are called directly and waited on by pumping. Payment results
 * come back as toasts, and the posted order is read from the server's last parameters. Network
 * loss, a stopped server, bad fields and the back-button exit dialog cover the failure paths.
 */
package com.bravalio.platform.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.stub.PlatformServer;
import com.norlavex.host.Device;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.test.GameTestBase;

import java.net.BindException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The 360 channel: login and payment through the 360 SDK and the platform server, exit dialog. */
public class CNQihooTest extends GameTestBase {
    /**
     * The same fixed port is used by CNGameActivitySdkTest through startServer.
     */
    static final int PORT = 18086;

    private Activity host;
    private CNQihoo channel;
    /**
     * volatile so that values the listener sets are visible to the pumping wait.
     */
    private volatile XinydUser user;
    private volatile String failure;

    /** The server on the port the shipped settings name; another run may hold it for a while. */
    static void startServer() throws Exception {
        // Retries a bind failure every 100 ms: attempts 0 to 299 sleep and attempt 300 rethrows,
        // so it waits about 30 s for a port that is still held.
        for (int i = 0; ; i++) {
            try {
                PlatformServer.start(PORT);
                return;
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void setUpChannel() throws Exception {
        startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The shipped channel.json supplies the platform URL, channel id and channel name before
        // the channel is built.
        JSONObject settings = new JSONObject(new String(AGMFileUtil.readByteFromAssets(host, "channel.json"), "UTF-8"));
        Constant.platformURL = settings.getString("platformURL");
        Constant.channelID = settings.optInt("channelID");
        Constant.channel = settings.optString("channel");
        Constant.activity = host;
        channel = new CNQihoo(host, settings);
        // The listener keeps the user on success, or "code@message" on failure; tests read
        // whichever is set.
        channel.getParams().setLoginListener(new CNChannelParams.LoginListener() {
            @Override
            public void onComplete(XinydResponse response, XinydUser u) {
                user = u;
            }

            @Override
            public void onFail(int code, String message) {
                failure = code + "@" + message;
            }
        });
    }

    @After
    public void stopServer() {
        PlatformServer.stop();
    }

    private void login() {
        channel.login(host);
        // Returns once either field is set, and fails after 20 s.
        assertTrue("login answered", Device.pumpUntil(() -> user != null || failure != null, 20000));
    }

    private String payAndWaitForToast(String server, String amount, String gift, String method) {
        // Clearing toasts first keeps an earlier payment's toast from being read as this one's.
        ShadowToast.reset();
        channel.pay(host, server, amount, gift, method);
        assertTrue("a toast", Device.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginReachesThe360SdkAndThePlatformAndGivesTheUser() throws Exception {
        login();
        assertNull(failure);
        assertFalse(user.getUserId().isEmpty());
        assertFalse(user.getSession().isEmpty());
        assertEquals(user, Constant.CURRENT_USER);
        Map<String, String> sent = PlatformServer.lastParams("/platform");
        assertEquals("2101", sent.get("mid"));
        assertEquals("qihoo", sent.get("sdk_type"));
        assertFalse(new JSONObject(sent.get("login_info")).getString("access_token").isEmpty());
    }

    @Test
    public void payPostsTheOrderOpensThe360PaymentAndSaysUnpaid() throws Exception {
        login();
        // purchaseExtra comes back in the order as game_data.extra.
        Constant.purchaseExtra = "ord-1";
        // Without the SDK's paid flag set, the payment ends in the failure toast.
        assertEquals(XinydUtils.getWords("Stored value failure"), payAndWaitForToast("7", "6", "gift1", "alipay"));
        Map<String, String> order = PlatformServer.lastParams("/platform");
        assertEquals("2102", order.get("mid"));
        assertEquals(user.getUserId(), order.get("uid"));
        assertEquals("7", order.get("server_id"));
        assertEquals("6", order.get("pay_amount"));
        assertEquals("gift1", order.get("giftbag_id"));
        assertEquals("alipay", order.get("pay_method_data"));
        // payment_id, currency, sdk_id and the channel name come from the channel, not from the
        // pay arguments.
        assertEquals("1", order.get("payment_id"));
        assertEquals("CNY", order.get("currency_name"));
        JSONObject game = new JSONObject(order.get("game_data"));
        assertEquals("360", game.getString("sdk_id"));
        assertEquals("ord-1", game.getString("extra"));
        assertEquals("qihoo", new JSONObject(order.get("extra_data")).getString("channel"));
        // The opening of the 360 payment is seen only through its log line under tag XinydSDK.
        assertTrue("the 360 payment was opened with the order", ShadowLog.getLogsForTag("XinydSDK")
                .stream().anyMatch(l -> l.msg.equals("start Qihoo pay")));
    }

    @Test
    public void aPaidAnswerGivesTheSuccessToast() throws Exception {
        // Sets a static flag on the 360 SDK's Matrix class so its payment answers paid.
        setStatic("com.qihoo.gamecenter.sdk.matrix.Matrix", "paid", true);
        login();
        assertEquals(XinydUtils.getWords("Stored value success"), payAndWaitForToast("7", "6", "", ""));
    }

    @Test
    public void aPaymentMissingAFieldIsNotOrderedAndOneRefusedShowsTheServersMessage() {
        login();
        // An empty server id stops the payment before ordering, so the last request is still the
        // login's 2101.
        assertEquals(XinydUtils.getWords("Stored value failure"), payAndWaitForToast("", "6", "gift1", "alipay"));
        assertEquals("no order was posted", "2101", PlatformServer.lastParams("/platform").get("mid"));
        // A non-numeric amount is posted but refused, and the toast shows the server's own
        // message.
        assertEquals("bad pay_amount", payAndWaitForToast("7", "six", "gift1", "alipay"));
    }

    @Test
    public void withoutNetworkThe360LoginFailsAndThePlatformIsNotAsked() {
        ConnectivityManager manager = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the SDK login fail before any platform call.
        shadowOf(manager).setActiveNetworkInfo(null);
        login();
        assertEquals("-1@login failed", failure);
        assertNull(user);
        assertNull(PlatformServer.lastParams("/platform"));
    }

    @Test
    public void withoutAnAnswerFromThePlatformPaymentAndLoginFail() {
        login();
        // Stopping the server after login leaves the 360 side working but the platform
        // unreachable.
        PlatformServer.stop();
        assertEquals(XinydUtils.getWords("Stored value failure"), payAndWaitForToast("7", "6", "gift1", "alipay"));
        // user is cleared so the second login's wait ends only on its own result.
        user = null;
        login();
        assertEquals("-1@login failed", failure);
        // A failed platform login leaves CURRENT_USER with an empty id.
        assertEquals("", Constant.CURRENT_USER.getUserId());
    }

    @Test
    public void backShowsTheExitChoiceAndExitDestroysAndFinishes() {
        // Back opens the exit choice; the negative button continues and the positive one exits.
        channel.onBackPressed();
        Device.pump(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.pump(50);
        assertFalse("continue keeps the game", host.isFinishing());

        channel.onBackPressed();
        Device.pump(50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump(50);
        assertTrue(host.isFinishing());
        login();
        assertEquals("the 360 SDK was destroyed", "-1@login failed", failure);
    }
}

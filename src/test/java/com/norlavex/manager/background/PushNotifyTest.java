/*
 * Drives push notifications end to end against a local HTTPS push server. Commands 55 and 56 from
 * the engine turn a repeating alarm on and off and store the flag through AGMPropConfig. Each
 * firing of that alarm starts AGMNotificationService, which queries the server. With the game in
 * front the service hands a message's flag and script to the engine; in the background it posts
 * notifications, fetching big pictures from a second local HTTP server. Messages are registered
 * with PlatformServer before the service runs, and a third test checks how stored config values
 * become the alarm period.
 */
package com.norlavex.manager.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bravalio.stub.PlatformServer;
import com.norlavex.host.Device;
import com.norlavex.manager.bean.AGMPropConfig;
import com.norlavex.manager.bean.AGMPropGame;
import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.test.GameTestBase;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Push notifications (55 / 56): the config flag, the polling alarm, the service asking the push server. */
public class PushNotifyTest extends GameTestBase {
    /**
     * The first two tests point notifyUrl at localhost with this port, so the port has to be known
     * before the server starts.
     */
    private static final int PORT = 18093;
    /**
     * Compared with a notification's EXTRA_TEMPLATE extra to recognise the one built with the big
     * picture style.
     */
    private static final String BIG_PICTURE = "android.app.Notification$BigPictureStyle";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the second test starts this image server; the null check in stopServers covers the
     * others.
     */
    private HttpServer images;

    /**
     * Runs after every test, even a failing one, so both servers are shut down before the next
     * test binds its ports.
     */
    @After
    public void stopServers() {
        PlatformServer.stop();
        if (images != null) {
            images.stop(0);
        }
    }

    @Test
    public void pushOnPollsTheServerAndHandsTheMessageToTheGameInFrontAndPushOffStopsPolling() throws Exception {
        startGame();
        AGMPropGame.Create().setValue("notifyUrl", "localhost:" + PORT);
        startPushServer();
        // A pushMode 1 message of msgType 0 carrying a flag and a '#'-separated script, which
        // should reach the engine rather than the tray while the game is in front.
        PlatformServer.addPushMessage(message("Hi", 0, 1).put("nativeFlagKey", "gift=7").put("runScripts", "Notify_open#mail").toString());
        // 55 turns push on; the alarm only appears once the command has been handled, hence the
        // wait.
        sendToEngine("55");
        assertTrue(Device.pumpUntil(() -> pollingAlarm(context) != null, 10000));
        assertEquals("true", AGMPropConfig.Create().getNotifyFlag());
        // With no interval configured the period is 600000 ms, that is 10 × 60000, ten minutes.
        assertEquals(600000, pollingAlarm(context).interval);

        // The test fires the alarm itself by starting the service with the intent saved in the
        // alarm's PendingIntent.
        Intent fired = shadowOf(pollingAlarm(context).operation).getSavedIntent();
        Robolectric.buildService(AGMNotificationService.class, fired).create().startCommand(0, 1);
        // The flag reaches the engine as the string eglsNotifyValue, and Notify_open#mail runs as
        // script Notify_open with argument mail, the '#' splitting name from argument.
        waitForEngine("nativeSetString eglsNotifyValue=gift=7");
        waitForEngine("nativeRunScript Notify_open mail");
        assertTrue(LocalNotifyTest.notifications(context).isEmpty());

        // 56 cancels the alarm and stores false as the flag.
        sendToEngine("56");
        assertTrue(Device.pumpUntil(() -> pollingAlarm(context) == null, 10000));
        assertEquals("false", AGMPropConfig.Create().getNotifyFlag());
    }

    @Test
    public void outOfFrontEachKindIsShownAndWholeServerMessagesOnlyOnce() throws Exception {
        // No game is started here, so storage and game.prop are set up by hand; the CRLF lines
        // give the game, the language later sent as the locale parameter, and the push address.
        joinStorage();
        resFile("").mkdirs();
        Files.write(resFile("game.prop").toPath(), ("game=agmgame\r\nlanguage=zh_CN\r\nnotifyUrl=localhost:" + PORT + "\r\n").getBytes());
        byte[] png = png();
        // Port 0 lets the system pick a free port, which the Pic message then embeds in its
        // bigImageUrl; every request gets the same 4x3 PNG.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        startPushServer();
        // the picture arrives last: it must not take the place of the messages posted meanwhile
        PlatformServer.addPushMessage(message("Pic", 1, 1)
                .put("bigImageUrl", "http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png").toString());
        PlatformServer.addPushMessage(message("Hi", 0, 1).put("nativeFlagKey", "gift=7").put("runScripts", "Notify_open#mail").toString());
        // The three messages use msgType 1, 0 and 2; News alone uses pushMode 0 and carries the
        // title, text and summary of a big text style.
        String wholeServer = message("News", 2, 0).put("bigTxtTitle", "Big").put("bigTxtContent", "Long text")
                .put("bigTxtSummary", "Sum").toString();
        PlatformServer.addPushMessage(wholeServer);
        // Puts the game in the background so the service posts notifications instead of calling
        // the engine.
        LocalNotifyTest.inBackground(context);

        // Built without an intent, unlike the alarm path of the first test; the two startCommand
        // calls on the same service stand for two polls.
        ServiceController<AGMNotificationService> service = Robolectric.buildService(AGMNotificationService.class).create();
        service.startCommand(0, 1);
        // Waits for all three, including Pic, whose picture download may finish after the others
        // have been posted.
        Map<String, Notification> shown = shownAfterPicture(3);
        assertEquals(3, shown.size());
        // The locale parameter of the query comes from the language line of game.prop.
        assertEquals("zh_CN", PlatformServer.lastParams("/push/service/client/queryAll").get("locale"));
        // Opening Hi launches this package with the flag and the script as extras; here the script
        // keeps its '#', unlike on the engine path.
        Intent open = shadowOf(shown.get("Hi").contentIntent).getSavedIntent();
        assertEquals(context.getPackageName(), open.getComponent().getPackageName());
        assertEquals("gift=7", open.getStringExtra("eglsNotifyValue"));
        assertEquals("Notify_open#mail", open.getStringExtra("eglsNotifyScript"));
        assertEquals("Hi text", shown.get("Hi").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification news = shown.get("News");
        assertEquals("Big", news.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Long text", news.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Sum", news.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // 4 is the width of the PNG the image server returns, so the bitmap is the downloaded
        // picture.
        assertEquals(4, ((Bitmap) shown.get("Pic").extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // The pushMode 0 message is kept verbatim as the first element of a JSON array in
        // message.txt under the res root; the second poll below shows it is not posted again.
        assertEquals(wholeServer, new JSONArray(new String(Files.readAllBytes(resFile("message.txt").toPath()),
                StandardCharsets.UTF_8)).getString(0));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        service.startCommand(0, 2);
        shown = shownAfterPicture(2);
        assertEquals(2, shown.size());
        // Hi and Pic are posted again, but News, already recorded, is not.
        assertNull(shown.get("News"));
    }

    @Test
    public void theConfigFileKeepsSetValuesIgnoresBlankOnesAndGivesThePollingIntervalInMinutes() throws Exception {
        joinStorage();
        AGMPropConfig config = AGMPropConfig.Create();
        config.setNotifyFlag("true");
        // The blank type is not stored and reads back as empty, while "0" is kept as a value.
        config.setNotifyType(" ");
        config.setNotifyInterval("0");
        // A fresh instance reads what the earlier one stored, so values outlive the instance that
        // set them.
        AGMPropConfig again = AGMPropConfig.Create();
        // An empty flag leaves the stored true in place.
        again.setNotifyFlag("");
        assertEquals("true", again.getNotifyFlag());
        assertEquals("", again.getNotifyType());
        assertEquals("0", again.getNotifyInterval());
        assertEquals("true", AGMPropConfig.Create().getNotifyFlag());

        // Starting the notify service reads the interval: 0 schedules no alarm.
        AGMNotificationReceiver.startEglsNotifyService(context);
        assertNull("an interval of 0 leaves polling off", pollingAlarm(context));
        // 5 minutes become a period of 5 × 60000 = 300000 ms; the same call also stores type 1
        // where none was set.
        again.setNotifyInterval("5");
        AGMNotificationReceiver.startEglsNotifyService(context);
        assertEquals(300000, pollingAlarm(context).interval);
        assertEquals("1", AGMPropConfig.Create().getNotifyType());
    }

    /** The notifications shown, by title, once the big picture and at least count of them have come. */
    private Map<String, Notification> shownAfterPicture(int count) {
        // The wait's result is not checked; callers assert the size themselves, so a timeout shows
        // up as a wrong count.
        Device.pumpUntil(() -> LocalNotifyTest.notifications(context).size() >= count
                && LocalNotifyTest.notifications(context).stream()
                .anyMatch(n -> BIG_PICTURE.equals(n.extras.getString(Notification.EXTRA_TEMPLATE))), 10000);
        // A short extra pump lets notifications still in flight be posted before the snapshot is
        // taken.
        Device.pump(100);
        Map<String, Notification> shown = new HashMap<String, Notification>();
        for (Notification notification : LocalNotifyTest.notifications(context)) {
            // Titles are the keys, so two notifications with one title would keep only the later
            // one.
            shown.put(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), notification);
        }
        return shown;
    }

    /** The push server stand-in, over HTTPS, with the device trusting its certificate. */
    private static void startPushServer() throws Exception {
        Device.trustServerCertificate();
        PlatformServer.startPush(PORT);
    }

    /**
     * Called by the tests that do not start the game, before they touch files under the res root
     * or AGMPropConfig.
     */
    private void joinStorage() {
        Device.mountStorage(64);
        AGMAdministrator.setPackageName(context.getPackageName());
    }

    /**
     * The content is always the title plus " text", which is why Hi reads "Hi text"; every message
     * links to entering the game.
     */
    private static JSONObject message(String title, int msgType, int pushMode) throws JSONException {
        return new JSONObject().put("title", title).put("content", title + " text").put("msgType", msgType)
                .put("linkType", AGMNotifyMsgData.LinkType_enterGame).put("pushMode", pushMode);
    }

    /**
     * Encodes a blank 4x3 RGB image; its width of 4 identifies the downloaded picture.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The repeating alarm that starts AGMNotificationService, or null. */
    static ScheduledAlarm pollingAlarm(Context context) {
        // Returns the first scheduled alarm whose PendingIntent targets AGMNotificationService,
        // skipping alarms set for other components.
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AGMNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}

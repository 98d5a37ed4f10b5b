/*
 * Starts the game through GameTestBase, sends engine commands as '@'-separated strings, and checks
 * what reaches Android or comes back to the engine as logged native calls. Activities the app
 * starts are collected in order from the application shadow, exits are caught with a temporary
 * SecurityManager, and alarms, vibration, sensors and installed packages are read through
 * Robolectric shadows. The last two tests drive AGMVideoPlayActivity directly.
 */
package com.norlavex.manager.components;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.VideoView;

import com.bravalio.platform.android.cn.CNGameActivity;
import com.norlavex.host.Device;
import com.norlavex.manager.background.AGMRestartService;
import com.norlavex.manager.performances.AGMVideoPlayActivity;
import com.norlavex.test.GameTestBase;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

/** Commands from the engine (AGMNativeHandler), sent through the started game. */
public class AGMNativeHandlerTest extends GameTestBase {
    /**
     * Keeps every activity start seen by started(), since the shadow hands each one out only once.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    @Test
    public void exitTellsThePlatformEndsTheEngineAndExitsWithZero() throws Exception {
        startGame();
        // The SDK has to be up before 99 so the test can show that exiting tears it down.
        assertTrue(Device.pumpUntil(() -> sdkInitialised(), 5000));
        sendToEngine("99");
        // 99 ends with System.exit(0), which awaitExit catches instead of letting it stop the JVM.
        assertEquals(0, awaitExit());
        assertFalse("exitgame destroyed the SDK", sdkInitialised());
        waitForEngine("nativeDone");
    }

    @Test
    public void restartSetsAnAlarmForTheRestartServiceWhichLaunchesTheGame() {
        startGame();
        // 98 exits like 99 but first schedules an alarm for AGMRestartService.
        sendToEngine("98");
        assertEquals(0, awaitExit());
        waitForEngine("nativeDone");
        // The next scheduled alarm is taken as the restart one; its saved intent names the
        // service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AGMRestartService.class.getName(), service.getComponent().getClassName());

        // Running the service with that intent launches CNGameActivity.
        Robolectric.buildService(AGMRestartService.class, service).create().startCommand(0, 1);
        assertEquals(CNGameActivity.class.getName(), started().get(0).getComponent().getClassName());
    }

    @Test
    public void vibrateOpenUrlAndUpdateApkReachTheSystem() throws Exception {
        startGame();
        File apk = resFile("update/game.apk");
        apk.getParentFile().mkdirs();
        // One byte is enough, since only the file's path goes into the installer intent.
        Files.write(apk.toPath(), new byte[] {1});
        // The missing APK is sent first: if it opened anything, started() would end up with three
        // intents.
        sendToEngine("101@update/missing.apk");
        sendToEngine("120@300");
        sendToEngine("100@https://example.org/news?id=7");
        sendToEngine("101@update/game.apk");
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // The 300 ms vibration and the two starts may come in any order, so the wait checks them
        // together; the extra 200 ms pump gives a late third start time to show.
        assertTrue(Device.pumpUntil(() -> vibrator.getMilliseconds() == 300 && started().size() == 2, 10000));
        Device.pump(200);
        assertEquals("the missing APK opens nothing", 2, started().size());
        // The page intent has no MIME type, which tells the two apart without relying on start
        // order.
        Intent page = started().get(0).getType() == null ? started().get(0) : started().get(1);
        Intent install = started().get(0) == page ? started().get(1) : started().get(0);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.org/news?id=7", page.getDataString());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a file URI of the APK under the res root.
        assertEquals(Uri.fromFile(apk), install.getData());
    }

    @Test
    public void appListsAndApkLabelsGoToTheirScripts() {
        startGame();
        // Chess Club is a user app and Sys Tool carries FLAG_SYSTEM.
        install("com.example.chess", "Chess Club", 0);
        install("com.example.tool", "Sys Tool", ApplicationInfo.FLAG_SYSTEM);
        // The one running process lists an installed package and one that is not installed; only
        // the installed one yields a label.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("chess", 42, new String[] {"com.example.chess", "com.example.gone"})));
        // 1041 asks for running apps, 1042 for installed ones and 1043 for one package's label;
        // each answer goes to the script named in the command.
        sendToEngine("1041@running_cb");
        sendToEngine("1042@installed_cb");
        sendToEngine("1043@label_cb@com.example.chess");
        // Labels lose their spaces, so Chess Club is sent as ChessClub, and com.example.gone adds
        // nothing.
        assertEquals("nativeRunScript running_cb ChessClub", waitForEngine("nativeRunScript running_cb"));
        // The label answer joins package and label with '@'.
        assertEquals("nativeRunScript label_cb com.example.chess@ChessClub", waitForEngine("nativeRunScript label_cb"));
        // The installed list is '|'-separated and its order is not checked.
        List<String> installed = Arrays.asList(waitForEngine("nativeRunScript installed_cb ")
                .substring("nativeRunScript installed_cb ".length()).split("\\|"));
        assertTrue(installed.toString(), installed.contains("ChessClub"));
        assertFalse("system apps are left out", installed.contains("SysTool"));
    }

    @Test
    public void httpGetAndPostHandTheStatusAndBodyToTheScript() throws Exception {
        // An echo server on the loopback address and a free port answers with method, raw query
        // and body, so each script result shows how the request was made.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + ":" + exchange.getRequestURI().getRawQuery() + ":"
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            startGame();
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/echo";
            // The callback script sits among the fields and the URL comes last, keeping its own
            // '@', as the echoed query a=1@b shows.
            sendToEngine("2002@get@5000@get_cb@4@" + url + "?a=1@b");
            // For post the query moves into the body: the echo shows a null raw query and
            // name=x&v=1 as the body.
            sendToEngine("2002@post@5000@post_cb@4@" + url + "?name=x&v=1");
            sendToEngine("2002@post@5000@bare_cb@4@" + url);
            String get = waitForEngine("nativeRunScriptByteArray get_cb");
            assertTrue(get, get.endsWith(" status=200 body=GET:a=1@b:"));
            String post = waitForEngine("nativeRunScriptByteArray post_cb");
            assertTrue(post, post.endsWith(" status=200 body=POST:null:name=x&v=1"));
            String bare = waitForEngine("nativeRunScriptByteArray bare_cb");
            assertTrue("a post without a query posts no fields: " + bare, bare.endsWith(" status=200 body=POST:null:"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void launchDataLibVersionAndResPathGoBackToTheEngine() {
        // The launch URI's query names the script and the part after '#' becomes its argument,
        // giving hero_open 42.
        startGame(new Intent(Intent.ACTION_VIEW, Uri.parse("agmgame://launch?hero_open#42")));
        sendToEngine("2007");
        sendToEngine("104");
        sendToEngine("abc@1");  // bad ids reach the default branch; the polling goes on
        // A message starting with '@' has an invalid id as well.
        sendToEngine("@2001");
        sendToEngine("2001");
        waitForEngine("nativeRunScript hero_open 42");
        // 104's answer is the res root's absolute path with a trailing '/'.
        assertEquals("nativeSendResult " + resFile("").getAbsolutePath() + "/", waitForEngine("nativeSendResult"));
        waitForEngine("nativeRunScript integration_lib_set 3@1@0");
    }

    @Test
    public void sharesAndTheImageCommandUseFilesUnderTheResRoot() throws Exception {
        startGame();
        File picture = resFile("share/pic.png");
        File out = resFile("share/out.png");
        picture.getParentFile().mkdirs();
        // A 40x20 picture under the res root; the paths in the commands are relative to it.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Type 0 shares text and type 1 shares the file named in the last field; the text share
        // leaves that field empty.
        sendToEngine("2006@0@Share with@Title@Hello there@");
        sendToEngine("2006@1@Share with@Title@Look@share/pic.png");
        // 2005 reads share/pic.png and writes share/out.png with a text described by the JSON; the
        // output keeps the source width of 40.
        sendToEngine("2005@0@share/pic.png@share/out.png@5@15@0@{\"text\":\"Hi\",\"size\":12}");
        // Waits until both choosers have started and out.png has content.
        assertTrue(Device.pumpUntil(() -> started().size() == 2 && out.length() > 0, 10000));
        for (Intent chooser : started()) {
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
            // Each chooser wraps a send intent, and its MIME type tells the text share from the
            // image share.
            if (send.getType().equals("text/plain")) {
                assertEquals("Hello there", send.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertEquals("image/*", send.getType());
                assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
        assertEquals(40, ImageIO.read(out).getWidth());
    }

    @Test
    public void recordingSendsTheMicrophoneDataUntilStopped() throws Exception {
        // Each read sleeps 20 ms and fills the whole buffer, so data arrives steadily rather than
        // in one burst.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep(20);  // the microphone gives its data as time goes by
                return size;
            }
        });
        startGame();
        sendToEngine("140");
        // Waits for the first data to reach the engine before stopping.
        waitForEngine("nativeSendRecordData <");
        sendToEngine("141");
        waitForEngine("message 141");
        // The first 300 ms lets sends already under way finish; the count must then stay the same
        // over the next 300 ms.
        sleep(300);
        long sent = recordLines();
        sleep(300);
        assertEquals("nothing is sent after the stop", sent, recordLines());
    }

    @Test
    public void videoCommandStartsThePlayerWhoseSkipButtonFinishesIt() {
        startGame();
        // The last field 1 asks for the skip button; the video path is resolved under the res
        // root.
        sendToEngine("150@video/intro.mp4@1");
        assertTrue(Device.pumpUntil(() -> !started().isEmpty(), 10000));
        Intent play = started().get(0);
        assertEquals(AGMVideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(resFile("video/intro.mp4").getAbsolutePath(), play.getStringExtra("videourl"));
        assertEquals(1, play.getIntExtra("isshowbtn", 0));

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the player has a sensor to listen to; the listener count
        // before it starts is the baseline.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        int listening = shadowOf(sensors).getListeners().size();
        ActivityController<AGMVideoPlayActivity> playing = Robolectric.buildActivity(AGMVideoPlayActivity.class, play).setup();
        AGMVideoPlayActivity player = playing.get();
        assertEquals("the player follows the rotation", listening + 1, shadowOf(sensors).getListeners().size());
        VideoView video = player.findViewById(id("egls_videoview"));
        assertEquals(play.getStringExtra("videourl"), shadowOf(video).getVideoURIString());
        View skip = player.findViewById(id("egls_skip"));
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Pressing skip finishes the activity.
        skip.performClick();
        assertTrue(player.isFinishing());
        // Driving the rest of the lifecycle shows the listener is removed once the player is
        // destroyed.
        playing.pause().stop().destroy();
        assertEquals("the finished player no longer listens to the sensor", listening, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void thePlayerFinishesWhenPlaybackEndsAndAtOnceWithoutUrl() {
        // Without isshowbtn the skip button is hidden, so only the end of playback finishes the
        // player.
        Intent play = new Intent(RuntimeEnvironment.getApplication(), AGMVideoPlayActivity.class).putExtra("videourl", "/data/intro.mp4");
        AGMVideoPlayActivity player = Robolectric.buildActivity(AGMVideoPlayActivity.class, play).setup().get();
        assertEquals(View.GONE, player.findViewById(id("egls_skip")).getVisibility());
        assertFalse(player.isFinishing());
        // Calls the completion listener the player set on its VideoView, as at the end of
        // playback.
        shadowOf((VideoView) player.findViewById(id("egls_videoview"))).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        // A blank URL makes the player finish during setup.
        play.putExtra("videourl", " ");
        assertTrue(Robolectric.buildActivity(AGMVideoPlayActivity.class, play).setup().get().isFinishing());
    }

    /** Runs the main looper with System.exit refused; the status the app asked to exit with. */
    private static int awaitExit() {
        // Integer.MIN_VALUE marks that no exit has been asked for yet.
        int[] status = {Integer.MIN_VALUE};
        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed, so the old manager can be put back afterwards; only exit is
        // refused, after its status is recorded.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // The SecurityException thrown inside System.exit can surface from the pumping itself,
            // where it is caught below.
            Device.pumpUntil(() -> status[0] != Integer.MIN_VALUE, 10000);
        } catch (SecurityException refused) {
            // the exit was asked on the main looper
        } finally {
            // Restored in finally so later tests exit and check permissions as before.
            System.setSecurityManager(before);
        }
        // Still Integer.MIN_VALUE if no exit came within the wait.
        return status[0];
    }

    private static boolean sdkInitialised() {
        try {
            // Reads the SDK class's static field by reflection, hence the null receiver; a missing
            // field fails the test.
            Field field = Matrix.class.getDeclaredField("initialised");
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activities started so far, in order. */
    private List<Intent> started() {
        // getNextStartedActivity removes each intent it returns, so they are moved into the list
        // and every call sees the whole history.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label the app list commands read back, and flags decide system
        // or user app.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // Gives 0 if the name is not an id in this package's resources.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static long recordLines() {
        // Counts every nativeSendRecordData line the engine has logged so far.
        return engineLog().stream().filter(line -> line.startsWith("[engine] nativeSendRecordData")).count();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupted flag that Thread.sleep cleared when it threw.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Covers the debug switches read at game start: the god modes in EGLS/egls.prop, the log flag in
 * user.prop, and the off state when neither is present. Each is checked by whether debuglog.txt
 * gets written and which log value the engine receives. Redeemer mode also starts the watcher
 * service, whose floating icon opens a log window fed by package-scoped broadcasts. Tests reach
 * its views through the window manager shadow and count registered receivers. Logcat parsing is
 * tested through a fed AGM_LOGCAT file and directly through makeLog, and the payment-state log
 * through AGMDebugUtil.
 */
package com.norlavex.manager.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norlavex.host.Device;
import com.norlavex.manager.bean.AGMLog;
import com.norlavex.manager.components.AGMFloatManager;
import com.norlavex.manager.components.AGMGlobal;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.test.GameTestBase;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** God mode from EGLS/egls.prop, the other log switches, the floating log window and the payment log. */
public class GodModeTest extends GameTestBase {

    @Test
    public void redeemerModeStartsTheWatcherWhoseLogWindowShowsCleansAndCloses() throws Exception {
        // Written before startGame so the start reads the flag.
        write(new File(Environment.getExternalStorageDirectory(), "EGLS/egls.prop"), "OpenGodModeForRedeemer=true\r\n");
        startGame();
        assertTrue(AGMGlobal.isGodModeForRedeemer);
        assertLogging(true);
        Intent started;
        // Other started services are skipped; running out of started intents fails the assert.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the watcher service is started", started);
        } while (!AGMWatcherService.class.getName().equals(started.getComponent().getClassName()));

        // Robolectric only records started services, so the watcher is created by hand to show its
        // icon.
        Robolectric.buildService(AGMWatcherService.class).create();
        View icon = windowView("floatview_main_imageview_icon");
        assertNotNull("the floating icon is shown", icon);
        assertEquals("Android 8+ takes only overlays", WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) icon.getRootView().getLayoutParams()).type);
        TextView text = openLogWindow(icon);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) text.getRootView().getLayoutParams()).type);
        // Opening the window registers exactly one log receiver.
        assertEquals(1, logReceivers());

        // A status 0 broadcast carries one HTML-formatted line for the window.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.norlavex.watcher.log")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("status", 0).putExtra("currentLog", "<font color='#ff0000'>[E]boom</font><br>"));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // The font tag becomes a colour span and <br> a line break, which trim removes.
        assertEquals("[E]boom", text.getText().toString().trim());

        // Clean empties the text and sets the service's isStartClean flag.
        windowView("ib_watcher_clean").performClick();
        assertEquals("", text.getText().toString());
        assertTrue(AGMWatcherService.isStartClean);
        windowView("ib_watcher_close").performClick();
        assertNull("close removes the log window", windowView("tv_watcher_content"));
        assertNotNull(windowView("floatview_main_imageview_icon"));
        assertEquals("close stops listening", 0, logReceivers());

        // Reopening registers a receiver again; the floating manager's pause then removes both
        // windows and the receiver.
        openLogWindow(icon);
        assertEquals(1, logReceivers());
        AGMFloatManager.getInstance().onPause();
        assertNull("a pause hides the icon and the window", windowView("tv_watcher_content"));
        assertEquals("and stops listening", 0, logReceivers());
    }

    @Test
    public void theLogReaderShowsThisProcesssLinesColouredAndSendsThemToThisAppAlone() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "EGLS/egls.prop"), "OpenGodModeForRedeemer=true\r\n");
        startGame();
        // With pid 4321, only the first line's pid matches this process, so the pid 999 line is
        // dropped.
        ShadowProcess.setPid(4321);
        // AGM_LOGCAT in the engine files is read as the logcat output.
        write(Device.engineFile("AGM_LOGCAT"), "12-17 16:13:01.234  4321  4399 E libsnsgame: boom\n"
                + "12-17 16:13:01.240   999   999 I other: not ours\n");
        ServiceController<AGMWatcherService> watcher = Robolectric.buildService(AGMWatcherService.class).create();
        TextView text = openLogWindow(windowView("floatview_main_imageview_icon"));
        // startCommand starts the reading; the text arrives asynchronously and is polled for up to
        // 10 s.
        watcher.startCommand(0, 1);
        assertTrue(Device.pumpUntil(() -> text.getText().toString().contains("[E]boom"), 10000));
        assertEquals("[E]boom", text.getText().toString().trim());
        ForegroundColorSpan[] colours = ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class);
        // The span on the E line is opaque red.
        assertEquals(0xffff0000, colours[0].getForegroundColor());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.norlavex.watcher.log".equals(i.getAction())));
        // Every log broadcast, not just one, must be addressed to this package.
        for (Intent intent : sent) {
            if ("com.norlavex.watcher.log".equals(intent.getAction())) {
                assertEquals("the log goes to this app alone", RuntimeEnvironment.getApplication().getPackageName(), intent.getPackage());
            }
        }
    }

    @Test
    public void aLogcatLineIsParsedIntoLevelAndContent() throws Exception {
        // makeLog is private, so it is called by reflection on a fresh service.
        Method makeLog = AGMWatcherService.class.getDeclaredMethod("makeLog", String.class, AGMLog.class);
        makeLog.setAccessible(true);
        AGMLog log = new AGMLog();
        // The logcat fields are date, time, pid, tid, level and tag. The content is the level in
        // brackets plus the message after "libsnsgame: ", with its inner spaces kept.
        makeLog.invoke(new AGMWatcherService(), "12-17 16:13:01.234  4321  4399 W libsnsgame: runScripts: a   para:b", log);
        assertEquals("W", log.getLogType());
        assertEquals("[W]runScripts: a   para:b", log.getLogContent());
    }

    @Test
    public void goodGuyModeTurnsTheLogOnHereAndInTheEngine() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "EGLS/egls.prop"), "OpenGodModeForGoodGuy=true\r\n");
        startGame();
        assertTrue(AGMGlobal.isGodModeForGoodGuy);
        // Good-guy mode turns logging on without setting the redeemer flag.
        assertFalse(AGMGlobal.isGodModeForRedeemer);
        assertLogging(true);
        waitForEngine("nativeSetString log=true");
    }

    @Test
    public void theUserPropLogFlagTurnsTheLogOn() throws Exception {
        // The flag sits in user.prop in the res root, not in egls.prop.
        write(new File(Environment.getExternalStorageDirectory(), "Android/data/com.norlavex.lib/files/user.prop"), "log=true\r\n");
        startGame();
        assertLogging(true);
        waitForEngine("nativeSetString log=true");
    }

    @Test
    public void withoutFlagsTheManifestDebugModeZeroKeepsTheLogOff() {
        startGame();
        assertLogging(false);
        waitForEngine("nativeSetString log=false");
        // log=false is sent and log=true never is.
        assertNull(engineLine("nativeSetString log=true"));
    }

    @Test
    public void thePaymentStateIsLoggedOnlyWithChannelStateAndOrder() throws Exception {
        startGame();
        // Each of these calls lacks a channel, a state or an order: the channel is empty, the
        // state blank, or the order null. None of them writes the log.
        AGMDebugUtil.storePaymentState("", "paid", "o1", "x");
        AGMDebugUtil.storePaymentState("360", " ", "o1", "x");
        AGMDebugUtil.storePaymentState("360", "paid", null, "x");
        assertFalse(resFile("paymentlog.txt").exists());
        // With all three present, one line is written; the fourth argument goes only to the engine
        // callback.
        AGMDebugUtil.storePaymentState("360", "paid", "o2", "ext");
        String line = new String(Files.readAllBytes(resFile("paymentlog.txt").toPath()), StandardCharsets.UTF_8);
        // The line is Time with 19 digits and dashes, then channel, state and order, separated by
        // pipes and ending in CRLF.
        assertTrue(line, line.matches("Time:[-0-9]{19}\\|Channel:360\\|State:paid\\|OrderId:o2\r\n"));
        waitForEngine("nativeRunScript Channel_logChargeState_callback Channel:360|State:paid|OrderId:o2|ext");
        // Only the complete call reached the engine.
        assertEquals(1, engineLog().stream().filter(l -> l.contains("Channel_logChargeState_callback")).count());
    }

    /** Printing and storing together: a debug line reaches debuglog.txt only when storing is on. */
    private static void assertLogging(boolean on) {
        assertEquals(on, AGMDebugUtil.getLogIsOpen());
        AGMDebugUtil.storeDebugLog("probe");
        assertEquals(on, resFile("debuglog.txt").exists());
    }

    /** Taps the floating icon; the log window it opens. */
    private static TextView openLogWindow(View icon) {
        // A down followed by an up at the same spot, with no time between, counts as a tap.
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        TextView text = (TextView) windowView("tv_watcher_content");
        assertNotNull("a tap on the icon opens the log window", text);
        return text;
    }

    /** Receivers registered for the log broadcasts. */
    private static long logReceivers() {
        // Counts receivers whose filter names the log action, which shows whether the window is
        // listening.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.norlavex.watcher.log")).count();
    }

    /**
     * Finds a view by resource name in every window added through the window manager, and returns
     * null when no window holds it, as after a close.
     */
    private static View windowView(String idName) {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        for (View view : views) {
            View found = view.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Both times are now and the point is 0,0 in the view, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        // Idling runs whatever the touch posted, such as opening the window.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders such as EGLS are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}

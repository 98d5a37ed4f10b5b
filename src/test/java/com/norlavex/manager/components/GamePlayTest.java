/*
 * Drives a started game Activity through its life cycle, launch intents, surface, touch, keys,
 * gamepad, engine input states, device broadcasts, media changes and sensor tilts, and checks what
 * reaches the engine by reading the lines it printed. Each test begins with startGame from the
 * base class, which mounts and grants storage, builds the Activity and waits for the game view and
 * a ready 800 by 480 surface. Checks go through waitForEngine, which returns the first matching
 * line in the whole log, so clearEngineLog is called wherever an earlier line with the same prefix
 * would satisfy a wait too soon. States driven by the engine are fed through engineInput and
 * sendToEngine, and the tests run frames or pump the looper before checking their effect.
 */
package com.norlavex.manager.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.text.InputType;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norlavex.host.Device;
import com.norlavex.lib.DemoGLSurfaceView;
import com.norlavex.lib.DemoRenderer;
import com.norlavex.manager.performances.AGMVideoPlayActivity;
import com.norlavex.test.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The running game: life cycle, renderer, touch, keys, input box, device events, rotation. */
public class GamePlayTest extends GameTestBase {

    @Test
    public void theLifeCycleReachesTheEngine() {
        startGame();
        // Pausing must reach the engine and let go of the wake lock.
        controller.pause();
        waitForEngine("nativePause");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Clearing the log means the wait below can match only a nativeResume printed after this
        // point, not any earlier one.
        clearEngineLog();
        controller.resume();
        waitForEngine("nativeResume");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Runs the rest of the life cycle; the loop then checks that no registered receiver whose
        // description names AGMControllerReceiver is left after destroy.
        controller.pause().stop().destroy();
        for (Object receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.toString().contains("AGMControllerReceiver"));
        }
    }

    @Test
    public void aGameActivityCreatedAgainShowsTheGameAndHearsTheDevice() {
        startGame();
        // The singletons are reset only before each test, not between these two starts, so the
        // view container must now hand out a game view built on the second Activity rather than
        // the destroyed one.
        controller.pause().stop().destroy();
        startGame();
        assertSame(activity, AGMViewContainer.getInstance().getGameView().getContext());
        clearEngineLog();
        // Level 30 on a scale of 60 is 30 * 100 / 60 = 50, so the engine gets batteryLevel=50;
        // this shows the receiver of the second Activity is live.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60));
        Device.pump(50);
        waitForEngine("nativeSetString batteryLevel=50");
        controller.pause().stop().destroy();
    }

    @Test
    public void aUriIntentRunsTheScriptItsQueryNames() {
        startGame();
        // The query names the script and the fragment becomes its argument: ?Game_open#level3 runs
        // Game_open with level3.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("agmgame://launch?Game_open#level3")));
        waitForEngine("nativeRunScript Game_open level3");
    }

    @Test
    public void aLaunchFromAPushNotificationHandsItsExtrasToTheEngine() {
        // The notify value is passed on as a string, and the notify script is split at '#' into
        // script and argument, so Notify_open#7 becomes Notify_open 7.
        startGame(new Intent(RuntimeEnvironment.getApplication(), com.bravalio.platform.android.cn.CNGameActivity.class)
                .putExtra("eglsNotifyValue", "gift7").putExtra("eglsNotifyScript", "Notify_open#7"));
        waitForEngine("nativeSetString eglsNotifyValue=gift7");
        waitForEngine("nativeRunScript Notify_open 7");
    }

    @Test
    public void theSurfacePlacesTheInputBoxAndARecreatedSurfaceReloads() {
        startGame();
        // Waits for the engine's asset manager line before the margins are read.
        waitForEngine("nativeSetAssetMgr set");
        // With WIDTH 800 the box starts at (800 - 620) / 2 = 90, and the confirm button starts at
        // 800 / 2 + 310 = 710, which is 90 + 620, the right edge of a 620-wide box centred on the
        // screen.
        assertEquals((WIDTH - 620) / 2, ((RelativeLayout.LayoutParams) inputBox().getLayoutParams()).leftMargin);
        assertEquals(WIDTH / 2 + 310, ((RelativeLayout.LayoutParams) confirmButton().getLayoutParams()).leftMargin);
        // A second surface creation must make the engine reload at the surface size of 800 by 480.
        Device.renderer().onSurfaceCreated(Device.GL, null);
        waitForEngine("nativeReload 800 480");
    }

    @Test
    public void engineInputStatesShowAndHideTheInputBox() {
        startGame();
        // Input state 1 carries the text to show; two frames run before the box is checked.
        engineInput("1 hello");
        Device.frames(2);
        assertEquals(View.VISIBLE, inputBox().getVisibility());
        assertEquals("hello", inputBox().getText().toString());
        // State 2 hides the box and passes its current text to the engine.
        engineInput("2");
        Device.frames(2);
        assertEquals(View.INVISIBLE, inputBox().getVisibility());
        waitForEngine("nativeSetInputString hello");
    }

    @Test
    public void theEnginesExitStateAsksAsTheSettingsSay() {
        startGame();
        // With default settings, exit state 3 shows the app's own dialog with the exit message;
        // its negative button must close it.
        engineInput("3");
        Device.frames(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("egls_agm_talk_exitgame"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.pump(50);
        assertFalse(dialog.isShowing());

        // With game type 0 the same state asks the game's script to show its exit dialog instead.
        AGMController.getInstance().getAGMSetting().setGameType(0);
        engineInput("3");
        Device.frames(2);
        waitForEngine("nativeRunScript System_showExitDialog 0");

        // With the SDK exit method on, a new dialog must appear; the wait compares against the
        // earlier dialog so that one does not count.
        AGMController.getInstance().getAGMSetting().setUseSDKExitMethod(true);
        engineInput("3");
        Device.frames(2);
        Device.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 5000);
        assertEquals("退出游戏", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theRockerIsSentOnlyPastItsDeadZone() {
        startGame();
        // With the rocker open, the first frame sees (3000, -4000), which must not be sent, and
        // the second sees (3000, -4500), which must be.
        DemoRenderer.IS_OPEN_ROCKER = true;
        DemoRenderer.rockerCurrentX = 3000;
        DemoRenderer.rockerCurrentY = -4000;
        Device.frames(1);
        DemoRenderer.rockerCurrentY = -4500;
        Device.frames(1);
        waitForEngine("nativeKeyRock 3000 -4500");
        // Checked after the wait has passed, so the first position has had its frame and was still
        // not sent.
        assertNull(engineLine("nativeKeyRock 3000 -4000"));
    }

    @Test
    public void touchesGoToTheEngineAsPointerEvents() {
        startGame();
        DemoGLSurfaceView view = AGMViewContainer.getInstance().getGameView();
        // Down, move and up for one pointer become pressed, dragged and released for pointer 0 at
        // each event's x and y.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 30, 40, 0));
        waitForEngine("nativePointerPressed 0 10 20");
        waitForEngine("nativePointerDragged 0 30 40");
        waitForEngine("nativePointerReleased 0 30 40");
    }

    @Test
    public void keysAreRemappedForTheEngineAndBackIsConsumed() {
        startGame();
        DemoGLSurfaceView view = AGMViewContainer.getInstance().getGameView();
        // Gamepad button A reaches the engine as DPAD_CENTER.
        view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        waitForEngine("nativeKeyDown " + KeyEvent.KEYCODE_DPAD_CENTER);
        // Back is consumed on both down and up, and its up is passed to the engine.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        waitForEngine("nativeKeyUp " + KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void aPadsDpadDrivesTheEnginesVirtualPointer() {
        startGame();
        // The key is marked as coming from a gamepad: D-pad right turns on the engine's virtual
        // pointer, and one frame later the pointer has moved to 408, 240.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        waitForEngine("nativeSetVirtualPointerEnable 1");
        Device.frames(1);
        waitForEngine("nativeVirtualPointerMove 408 240");
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // Button A from a pad presses at the pointer's current place, the same 408, 240.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        waitForEngine("nativeVirtualPointerPressed 408 240");
        // Volume up, not from a pad, is left unconsumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void theInputBoxFromTheEngineSendsItsTextOnEachWayOfClosing() {
        startGame();
        // Code 300 shows the text as given, so the text between the code and the two trailing
        // fields keeps its '@'; Enter closes the box and sends it.
        showInput("300@a@b@1@20", "a@b");
        inputBox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForEngine("nativeSetInputString a@b");

        // Code 303 URL-decodes the text, %20 to a space and %40 to '@'; Done on the keyboard sends
        // it.
        showInput("303@a%20b%40c@0@10", "a b@c");
        inputBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForEngine("nativeSetInputString a b@c");

        // The last field caps the length: five characters leave longe, and the confirm button
        // sends it.
        showInput("300@longer than five@0@5", "longe");
        confirmButton().performClick();
        waitForEngine("nativeSetInputString longe");

        showInput("300@x@0@5", "x");
        // Message 301 closes the open box from the engine's side, and the text still goes to the
        // engine.
        sendToEngine("301");
        Device.pumpUntil(() -> inputBox().getVisibility() != View.VISIBLE, 5000);
        waitForEngine("nativeSetInputString x");

        // a text that is not URL-encoded shows empty; a web address takes a text keyboard
        showInput("303@50%@3@20", "");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, inputBox().getInputType());
    }

    @Test
    public void batteryAndNetworkChangesReachTheEngine() {
        startGame();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60));
        Device.pump(50);
        waitForEngine("nativeSetString batteryLevel=50");
        // While the battery charges, the word charging replaces the percentage.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        Device.pump(50);
        waitForEngine("nativeSetString batteryLevel=charging");

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network gives netState=wifi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.pump(50);
        waitForEngine("nativeSetString netState=wifi");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // With Wi-Fi disconnected and the mobile info removed, no network is left, so the state
        // becomes none.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.pump(50);
        waitForEngine("nativeSetString netState=none");
    }

    @Test
    public void aNewScreenshotIsReportedToTheGame() {
        startGame();
        // Seconds rather than milliseconds, so the row's date reads as the current time.
        final long now = System.currentTimeMillis() / 1000;
        // Registered under the media authority so the app's media queries reach this provider.
        // query fills one row in the order of whatever projection the app asks for, so the app
        // must ask for exactly these five values in this order; MatrixCursor rejects a row whose
        // length differs from the column count.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] {7, "/sdcard/Pictures/Screenshots/shot.png", "shot.png", now, "image/png"});
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // A change on the external images URI makes the game report the new file's path to its
        // script callback as Screenshot|path.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitForEngine("nativeRunScript Device_operation_callback Screenshot|/sdcard/Pictures/Screenshots/shot.png");
    }

    @Test
    public void turningTheDeviceFlipsBetweenTheTwoLandscapes() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the game starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startGame();
        // the device starts the Activity in the orientation its manifest asks for
        activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Gravity of -9.8 along x flips the Activity to reverse landscape, and 9.8 flips it back.
        tilt(sensors, -9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        tilt(sensors, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The video Activity follows the tilt the same way.
        AGMVideoPlayActivity video = Robolectric.buildActivity(AGMVideoPlayActivity.class,
                new Intent().putExtra("videourl", "/sdcard/intro.mp4")).setup().get();
        video.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        tilt(sensors, -9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, video.getRequestedOrientation());
    }

    /** Gravity along the device's x axis: -9.8 turns it to 90 degrees, 9.8 to 270. */
    private static void tilt(SensorManager sensors, float x) {
        // Built by reflection with a values array of three; only x is set below, so y and z stay
        // 0.
        SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class,
                ReflectionHelpers.ClassParameter.from(int.class, 3));
        event.values[0] = x;
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    private static KeyEvent padKey(int action, int code) {
        // All other fields are zero; the source marks the event as coming from a gamepad.
        return new KeyEvent(0, 0, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private void showInput(String message, String expectedText) {
        sendToEngine(message);
        // Waits up to five seconds for the engine's message to open the box.
        Device.pumpUntil(() -> inputBox().getVisibility() == View.VISIBLE, 5000);
        assertEquals(expectedText, inputBox().getText().toString());
    }

    private static EditText inputBox() {
        // Child 1 of the game view's parent, as the confirm button is child 2; both depend on the
        // order in which the layout adds its children.
        return (EditText) ((ViewGroup) AGMViewContainer.getInstance().getGameView().getParent()).getChildAt(1);
    }

    private static Button confirmButton() {
        return (Button) ((ViewGroup) AGMViewContainer.getInstance().getGameView().getParent()).getChildAt(2);
    }
}

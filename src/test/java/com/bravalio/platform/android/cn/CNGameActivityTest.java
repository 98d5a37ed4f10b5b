/*
 * Checks the game activity's start. With storage ready, the resources are released into the
 * external res root, the engine library is copied into the app's files, and the engine gets the
 * path, platform and screen size. Other tests arrange storage through Device before launching and
 * expect a tip dialog for no storage, too little space, no engine file for the ABI, or a missing
 * font file. The last tests walk the storage permission through grant, refusal and the settings
 * screen.
 */
package com.bravalio.platform.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.norlavex.host.Device;
import com.norlavex.test.GameTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: permission, resources, engine, game view, and the start's error paths. */
public class CNGameActivityTest extends GameTestBase {

    @Test
    public void startReleasesTheResourcesLoadsTheEngineAndShowsTheGame() {
        startGame();
        assertTrue(resFile("version.prop").isFile());
        assertTrue(resFile("game.prop").isFile());
        assertTrue(resFile("fonts/font.prop").isFile());
        // The engine library lands in internal files, not in the external res root.
        assertTrue(new File(activity.getFilesDir(), "libgame.so").isFile());
        // substring(16) drops the 16-character "nativeSetString " prefix, leaving path= with the
        // res root and a trailing slash.
        assertEquals("path=" + resFile("").getAbsolutePath() + "/", waitForEngine("nativeSetString path=").substring(16));
        waitForEngine("nativeSetString platform=android");
        // 800 480 is the screen size the engine is initialised and resized to.
        waitForEngine("nativeInit 800 480");
        waitForEngine("nativeResize 800 480");
    }

    @Test
    public void withoutStorageTheStartSaysSoAndStops() {
        // With the permission granted but no storage mounted, the tip is the no-sdcard text with
        // no suffix.
        Device.grantStorage();
        launch();
        assertDialog("egls_agm_talk_nosdcard", "");
    }

    @Test
    public void withTooLittleSpaceTheFirstStartSaysHowMuchIsFree() {
        // 100 free is too little for a first start, so the tip ends with the free amount, "100m".
        Device.mountStorage(100);
        Device.grantStorage();
        launch();
        assertDialog("egls_agm_talk_sdcardsmall", "100m");
    }

    @Test
    public void withoutAnEngineFileForTheDeviceTheStartSaysItCannotLoad() {
        Device.mountStorage(1024);
        Device.grantStorage();
        // the res root's folder for the device's ABI holds no engine file, only a folder
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.norlavex.lib/files/libs/"
                + Build.SUPPORTED_ABIS[0] + "/old").mkdirs();
        launch();
        assertDialog("egls_agm_talk_libloadfail", "");
    }

    @Test
    public void aMissingFontFileIsReleasedAgainAfterTheDialog() throws Exception {
        Device.mountStorage(1024);
        Device.grantStorage();
        File res = new File(Environment.getExternalStorageDirectory(), "Android/data/com.norlavex.lib/files");
        res.mkdirs();
        // A version.prop without fonts/font.prop makes the start ask to release the resources
        // again.
        Files.write(new File(res, "version.prop").toPath(), "version=1\n".getBytes());
        // launched from a notification: its script goes to the engine once the game is on
        controller = Robolectric.buildActivity(CNGameActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CNGameActivity.class).putExtra("eglsNotifyScript", "Notify_open#7")).setup();
        activity = controller.get();
        AlertDialog dialog = assertDialog("egls_agm_talk_resreinit", "");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming re-releases the resources, and the game must show within 20 s with font.prop
        // back in place.
        assertTrue(Device.pumpUntil(Device::isGameShown, 20000));
        assertTrue(new File(res, "fonts/font.prop").isFile());
        // Waiting 1.5 s more gives any repeated release time to happen before the count.
        Device.pump(1500);
        // The extra "Notify_open#7" reaches the engine as script Notify_open with argument 7.
        assertEquals("the release finishes once", 1,
                engineLog().stream().filter(l -> l.contains("nativeRunScript Notify_open 7")).count());
    }

    @Test
    public void theStorageRequestGrantedGoesOnWithTheStart() {
        Device.mountStorage(1024);
        launch();
        // Storage is mounted but not granted, so the start first asks for WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Device.grantStorage();
        // 1001 is the request code the activity answers; the grant lets the start continue.
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Device.pumpUntil(Device::isGameShown, 20000));
    }

    @Test
    public void theStorageRefusedAsksForTheSettingsAndGoesOnWhenGrantedThere() {
        Device.mountStorage(1024);
        launch();
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // After a refusal, the negative button quits the game and the positive one leads to the
        // system settings.
        assertEquals("退出遊戲", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump(50);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        while (settings.getComponent() == null) {
            settings = shadowOf(activity).getNextStartedActivity();  // the permission request comes first
        }
        assertEquals("com.android.settings", settings.getComponent().getPackageName());

        Device.grantStorage();
        // Pausing and resuming makes the activity check the permission again; once it is granted,
        // the dialog closes and the game shows.
        controller.pause().resume();
        assertTrue(Device.pumpUntil(Device::isGameShown, 20000));
        assertTrue(!dialog.isShowing());
    }

    /**
     * Waits up to 20 s for a showing dialog that is not a progress dialog. It then checks that the
     * message is the named string plus the suffix and that the title is the tip string. The wait's
     * result is not asserted, so a missing dialog fails at assertNotNull instead.
     */
    private AlertDialog assertDialog(String messageName, String suffix) {
        // ProgressDialog extends AlertDialog, so this check is needed to skip a progress dialog
        // shown meanwhile.
        Device.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(string(messageName) + suffix, shadowOf(dialog).getMessage().toString());
        assertEquals(string("egls_agm_text_tip"), shadowOf(dialog).getTitle().toString());
        return dialog;
    }
}

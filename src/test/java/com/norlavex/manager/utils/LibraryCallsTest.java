/*
 * Calls the file, preference, language and dialog helpers directly, without starting the game.
 * Each test builds only what it needs, such as mounted storage or a plain Activity, and checks the
 * helper's result, the file it wrote or the dialog it showed. The dialog tests run the looper
 * after a click so the button's callback has run before the list of calls is checked.
 */
package com.norlavex.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.norlavex.host.Device;
import com.norlavex.manager.bean.AGMPropBase;
import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.test.GameTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stand-alone helpers: property files, SharedPreferences, first run, language indexes, dialogs. */
public class LibraryCallsTest extends GameTestBase {

    @Test
    public void aPropertyFileIsSavedWithCrLfAndLoadedBack() throws Exception {
        Device.mountStorage(1024);
        // The package name is set before saving; resFile then reads the file back from
        // AGMFileUtil's res root.
        AGMAdministrator.setPackageName("com.norlavex.lib");
        HashMap<String, String> saved = new HashMap<String, String>();
        saved.put("version", "3");
        saved.put("url", "http://h/p?a=b");
        // Chinese and accented characters must come back from the load unchanged.
        saved.put("name", "勇者 Élan");
        assertTrue(AGMFileUtil.savePropertyFile("conf/test.prop", saved));
        String text = new String(Files.readAllBytes(resFile("conf/test.prop").toPath()), StandardCharsets.UTF_8);
        // Each entry ends in CR LF, and the '=' and '?' inside the URL value stay as written.
        assertTrue(text, text.contains("version=3\r\n") && text.contains("url=http://h/p?a=b\r\n"));
        HashMap<String, String> loaded = new HashMap<String, String>();
        AGMFileUtil.loadPropertyFile("conf/test.prop", loaded);
        assertEquals(saved, loaded);

        loaded.clear();
        // Lines may end in LF or CR LF, and a key with nothing after '=' loads as an empty value.
        AGMFileUtil.loadPropertyData("a=1\nb=2\r\nc=".getBytes(StandardCharsets.UTF_8), loaded);
        // A HashMap puts these one-letter keys in a, b, c order, so the printed form is fixed.
        assertEquals("{a=1, b=2, c=}", loaded.toString());
    }

    @Test
    public void sharedPreferencesKeepIntsStringsAndBooleansAndFirstRunIsTrueOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", 3);
        params.put("name", "n");
        params.put("on", true);
        // Only the int, string and boolean values are kept; the double and the null are missing
        // from what is read back.
        params.put("ratio", 0.5);
        params.put("none", null);
        AGMFileUtil.setSharedPreference(activity, "agm", params);
        // A TreeMap sorts the keys, so the printed form does not depend on the order the helper
        // returns them in.
        assertEquals("{count=3, name=n, on=true}", new TreeMap<String, Object>(
                AGMFileUtil.getSharedPreference(activity, "agm")).toString());

        // The first call reports a first run and records it, so the second call on the same
        // Activity gets false.
        assertTrue(AGMFileUtil.isFirstRun(activity));
        assertFalse(AGMFileUtil.isFirstRun(activity));
    }

    @Test
    public void languageIndexesAndStrings() {
        // Indexes run from 1 for zh_CN to 11 for fr_CA; an unknown name gives -1.
        assertEquals(1, AGMPropBase.getLanguageIndexByStr("zh_CN"));
        assertEquals("zh_CN", AGMPropBase.getLanguageStrByIndex(AGMPropBase.getLanguageIndexByStr("zh_CN")));
        assertEquals(2, AGMPropBase.getLanguageIndexByStr("en_US"));
        assertEquals(11, AGMPropBase.getLanguageIndexByStr("fr_CA"));
        assertEquals(-1, AGMPropBase.getLanguageIndexByStr("xx_XX"));
        assertEquals("zh_CN", AGMPropBase.getLanguageStrByIndex(1));
        assertEquals("fr_CA", AGMPropBase.getLanguageStrByIndex(11));
        // Index 0 and anything outside 1 to 11 give an empty string.
        assertEquals("", AGMPropBase.getLanguageStrByIndex(0));
        assertEquals("", AGMPropBase.getLanguageStrByIndex(12));
        assertEquals("", AGMPropBase.getLanguageStrByIndex(-1));
    }

    @Test
    public void theTwoButtonDialogShowsItsTextsAndRunsTheCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<String>();
        AGMDialogUtil.showDialog(activity, "T", "M", "Go", (d, w) -> calls.add("ok" + w), "Stop", (d, w) -> calls.add("no" + w));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("T", shadowOf(dialog).getTitle().toString());
        assertEquals("M", shadowOf(dialog).getMessage().toString());
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Stop", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The two-button form can be cancelled.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.pump(20);
        // The listener receives the button's which value: -2 for negative, -1 for positive.
        assertEquals("[no-2]", calls.toString());

        // Null texts fall back to the app's sure and cancel strings, and a null message shows as
        // empty.
        AGMDialogUtil.showDialog(activity, null, null, null, (d, w) -> { }, null, (d, w) -> { });
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("egls_agm_text_sure"), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(string("egls_agm_text_cancle"), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theOneButtonDialogCannotBeCancelledAndRunsItsCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<String>();
        // The one-button form with a null label also uses the sure string.
        AGMDialogUtil.showDialog(activity, "T", "M", null, (d, w) -> calls.add("ok" + w));
        Device.pump(20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The shown dialog is kept by the helper and returned by getEGLSDialog.
        assertEquals(AGMDialogUtil.getEGLSDialog(), dialog);
        assertEquals(string("egls_agm_text_sure"), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button exists but is hidden, and the dialog cannot be dismissed by back or
        // an outside touch.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump(20);
        // -1 is BUTTON_POSITIVE, the only button that was clicked.
        assertEquals("[ok-1]", calls.toString());
    }
}

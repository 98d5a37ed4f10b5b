package com.norlavex.test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.cn.CNGameActivity;
import com.norlavex.host.Device;
import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.utils.AGMFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the game as the device would and talks to the engine stand-in through its files
 * (AGM_ENGINE_LOG, AGM_ENGINE_MESSAGES, AGM_ENGINE_INPUT). Robolectric keeps the app's static state
 * between tests of one sandbox, so the process-wide singletons are reset before each test, as a new
 * process would have them. The engine library stays loaded in the sandbox, as a loaded library does:
 * loading a second copy would split the engine's state between copies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class GameTestBase {
    protected static final int WIDTH = 800;
    protected static final int HEIGHT = 480;

    protected ActivityController<CNGameActivity> controller;
    protected CNGameActivity activity;

    private static final String[][] PROCESS_STATE = {
            {"com.norlavex.manager.components.AGMController", "instance", "agmSetting"},
            {"com.norlavex.manager.components.AGMViewContainer", "instance"},
            {"com.norlavex.manager.components.AGMResManager", "instance"},
            {"com.norlavex.manager.components.AGMAdministrator", "gameActivity", "gamePackageName",
                    "gameApplicationInfo", "gameAppName", "isRefuseOpen", "isNeedCheckPermission",
                    "onRuntimePermissionCheckCallback", "gameInitData", "gameResumeData"},
            {"com.norlavex.manager.utils.AGMFileUtil", "resRootDir", "dataPteDir", "soFileType"},
            {"com.norlavex.manager.components.AGMGlobal", "isGodModeForGoodGuy", "isGodModeForRedeemer",
                    "STATUS_CONNECTION", "STATUS_WIFI", "STATUS_GPRS"},
            {"com.norlavex.manager.utils.AGMDialogUtil", "eglsDialog"},
            {"com.norlavex.manager.db.AGMDBManager", "instance", "mDatabaseHelper"},
            {"com.norlavex.manager.components.AGMInputKeyControl", "instance"},
            {"com.norlavex.manager.components.AGMFloatManager", "instance"},
            {"com.norlavex.manager.background.AGMLocalNotifyService", "mManager", "mNotification", "g_isServiceRun"},
            {"com.norlavex.manager.background.AGMWatcherService", "isGetLogThreadRunning", "isStartClean"},
            {"com.norlavex.manager.views.AGMWatcherView", "windowManager", "watcherLayoutParams",
                    "iconLayoutParams", "isOpenMenu"},
            {"com.norlavex.manager.utils.AGMDebugUtil", "isStoreLogOpen", "isPrintLogOpen"},
            {"com.bravalio.platform.android.Constant", "CURRENT_USER", "activity"},
            {"com.qihoo.gamecenter.sdk.matrix.Matrix", "paid"},
            {"com.norlavex.lib.DemoRenderer", "IS_OPEN_ROCKER", "rockerCurrentX", "rockerCurrentY"},
    };

    @Before
    public void resetProcess() throws Exception {
        for (String[] fields : PROCESS_STATE) {
            Class<?> type = Class.forName(fields[0]);
            for (int i = 1; i < fields.length; i++) {
                Field field = type.getDeclaredField(fields[i]);
                field.setAccessible(true);
                Class<?> t = field.getType();
                field.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null);
            }
        }
        setStatic("com.norlavex.manager.components.AGMAdministrator", "PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE", -1);
        setStatic("com.norlavex.manager.components.AGMResManager", "gIsNeedResCheck", true);
        setStatic("com.norlavex.lib.DemoGLSurfaceView", "settings", new HashMap<String, String>());
        Constant.purchaseExtra = "";
        // A loaded engine reads its files on from where it stopped: let it use up what an earlier
        // test left; a new one starts at their beginning, so they start empty.
        Field loaded = AGMNativeManager.class.getDeclaredField("mIsLibLoaded");
        loaded.setAccessible(true);
        if (loaded.getBoolean(null)) {
            while (AGMNativeManager.nativeGetInputState() != 0) {
                // skip
            }
            while (AGMNativeManager.nativeGetMessage() != null) {
                // skip
            }
        } else {
            Files.write(Device.engineFile("AGM_ENGINE_MESSAGES").toPath(), new byte[0]);
            Files.write(Device.engineFile("AGM_ENGINE_INPUT").toPath(), new byte[0]);
        }
        clearEngineLog();
    }

    protected static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Storage mounted with room, permission granted: the Activity starts and shows the game view. */
    protected CNGameActivity startGame() {
        return startGame(null);
    }

    /** As startGame(), launched with the given intent (null: the launcher's). */
    protected CNGameActivity startGame(Intent intent) {
        Device.mountStorage(1024);
        Device.grantStorage();
        controller = Robolectric.buildActivity(CNGameActivity.class, intent).setup();
        activity = controller.get();
        assertTrue("the game view is shown", Device.pumpUntil(Device::isGameShown, 20000));
        Device.surfaceReady(WIDTH, HEIGHT);
        return activity;
    }

    protected CNGameActivity launch() {
        controller = Robolectric.buildActivity(CNGameActivity.class).setup();
        activity = controller.get();
        return activity;
    }


    /** A string resource of the app, by name. */
    protected static String string(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** A file under the game's res root. */
    protected static File resFile(String path) {
        return new File(AGMFileUtil.getResRootDir(), path);
    }

    /** The engine's next message, as if the game had sent it. */
    protected static void sendToEngine(String message) {
        Device.feedEngine("AGM_ENGINE_MESSAGES", message);
    }

    /** The engine's next input state line, e.g. "1 text". */
    protected static void engineInput(String line) {
        Device.feedEngine("AGM_ENGINE_INPUT", line);
    }

    /** The first line the engine printed that starts with prefix (after "[engine] "), waiting for it. */
    protected static String waitForEngine(String prefix) {
        String[] found = new String[1];
        Device.pumpUntil(() -> (found[0] = engineLine(prefix)) != null, 10000);
        if (found[0] == null) {
            fail("the engine got no " + prefix + "; it got " + engineLog());
        }
        return found[0];
    }

    /** Forgets what the engine printed so far. */
    protected static void clearEngineLog() {
        try {
            Files.write(Device.engineFile("AGM_ENGINE_LOG").toPath(), new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String engineLine(String prefix) {
        for (String line : engineLog()) {
            if (line.startsWith("[engine] " + prefix)) {
                return line.substring("[engine] ".length());
            }
        }
        return null;
    }

    protected static List<String> engineLog() {
        try {
            return Files.readAllLines(Device.engineFile("AGM_ENGINE_LOG").toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

}

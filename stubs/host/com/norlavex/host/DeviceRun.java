package com.norlavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravalio.platform.android.cn.CNGameActivity;
import com.bravalio.stub.PlatformServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device when the game is started from the command line (README): it runs the
 * game's Activity under Robolectric with the platform server stand-in on 127.0.0.1:18086, mounts
 * storage with -Drun.freeMb of free space, drives the GL surface and frames, feeds the engine the
 * lines of the file -Drun.messages names ("input N text" lines become engine input states, the
 * others engine messages), and prints what the screen shows whenever it changes.
 */
public final class DeviceRun {
    private static final int WIDTH = 800;
    private static final int HEIGHT = 480;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w800dp-h480dp-land")
    public static class Session {
        private Activity activity;
        private String lastScreen = "";

        @Test
        public void run() throws IOException {
            File messages = Device.engineFile("AGM_ENGINE_MESSAGES");
            File input = Device.engineFile("AGM_ENGINE_INPUT");
            Files.write(messages.toPath(), new byte[0]);
            Files.write(input.toPath(), new byte[0]);
            PlatformServer.start(18086);
            Device.mountStorage(Long.parseLong(System.getProperty("run.freeMb", "1024")));
            Device.grantStorage();
            activity = Robolectric.buildActivity(CNGameActivity.class).setup().get();

            boolean started = Device.pumpUntil(() -> {
                show();
                return Device.isGameShown();
            }, 20000);
            if (started) {
                Device.surfaceReady(WIDTH, HEIGHT);
                show();
                for (String line : readLines(System.getProperty("run.messages", ""))) {
                    boolean isInput = line.startsWith("input ");
                    String feed = isInput ? line.substring(6) : line;
                    System.out.println("[run] to engine: " + feed);
                    Device.feedEngine(isInput ? "AGM_ENGINE_INPUT" : "AGM_ENGINE_MESSAGES", feed);
                    play(500);
                }
            }
            play(2000);
            PlatformServer.stop();
        }

        /** Frames and the main looper for a while, as the device runs them. */
        private void play(long millis) {
            // On a device, GLSurfaceView calls the renderer on its own GL thread at its own pace.
            // Here each pass draws one frame on this test thread, and only while the game view is
            // attached. It then runs about 20 ms of main-looper work, so the frame rate depends on
            // how long each pass takes.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                if (Device.isGameShown()) {
                    Device.frames(1);
                }
                Device.pump(20);
                show();
            }
        }

        /** Prints the screen when it has changed: content, dialog, toast, activity started. */
        private void show() {
            StringBuilder screen = new StringBuilder("[screen] content: ");
            describe(activity.findViewById(android.R.id.content), screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                screen.append("\n[screen] dialog: ").append(shadowOf(dialog).getTitle());
                if (dialog instanceof AlertDialog) {
                    AlertDialog alert = (AlertDialog) dialog;
                    screen.append(" | ").append(shadowOf(alert).getMessage());
                    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = alert.getButton(which);
                        if (button != null && button.getVisibility() == View.VISIBLE) {
                            screen.append(" [").append(button.getText()).append(']');
                        }
                    }
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                screen.append("\n[screen] toast: ").append(ShadowToast.getTextOfLatestToast());
            }
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null) {
                screen.append("\n[screen] started: ").append(started);
            }
            if (!screen.toString().equals(lastScreen)) {
                lastScreen = screen.toString();
                System.out.println(lastScreen);
            }
        }

        private static void describe(View view, StringBuilder out) {
            out.append(view.getClass().getSimpleName());
            if (view.getVisibility() != View.VISIBLE) {
                out.append("(hidden)");
            }
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                ViewGroup group = (ViewGroup) view;
                out.append('[');
                for (int i = 0; i < group.getChildCount(); i++) {
                    out.append(i > 0 ? ", " : "");
                    describe(group.getChildAt(i), out);
                }
                out.append(']');
            }
        }

        private static List<String> readLines(String path) throws IOException {
            if (path.isEmpty()) {
                return Collections.emptyList();
            }
            return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        }
    }
}

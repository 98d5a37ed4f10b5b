package com.norlavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.bravalio.stub.PlatformServer;
import com.norlavex.lib.DemoGLSurfaceView;
import com.norlavex.lib.DemoRenderer;
import com.norlavex.manager.components.AGMViewContainer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the device's part of a run under Robolectric (the host): external storage, the
 * storage permission, the main looper, and the GL surface and frames, which Robolectric does not
 * drive. It plays nothing itself; the game's own code does the work.
 */
public final class Device {
    private static final int BLOCK_SIZE = 4096;

    /** A GL that accepts every call; the engine stand-in draws nothing. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    private Device() {
    }

    /** Mounts external storage with the given free space. */
    public static void mountStorage(long freeMegabytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int freeBlocks = (int) (freeMegabytes * 1024 * 1024 / BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks * 2, freeBlocks, freeBlocks);
    }

    /** The user has allowed the storage permission before the start. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The device trusts the certificate of the server stand-ins (https/server.p12), as a
     * certificate its user installed: HTTPS connections opened with the defaults accept it.
     */
    public static void trustServerCertificate() {
        try {
            KeyStore keys = PlatformServer.keys();
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("server", keys.getCertificate(keys.aliases().nextElement()));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done is true; false when it is not within timeoutMillis. */
    public static boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for a while. */
    public static void pump(long millis) {
        pumpUntil(() -> false, millis);
    }

    /** The game view's renderer, as the GL thread would call it. */
    public static DemoRenderer renderer() {
        try {
            Field field = DemoGLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (DemoRenderer) field.get(AGMViewContainer.getInstance().getGameView());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The surface is created and gets its size, as when the game view is first shown. */
    public static void surfaceReady(int width, int height) {
        renderer().onSurfaceCreated(GL, null);
        renderer().onSurfaceChanged(GL, width, height);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames, running the main looper after each. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            renderer().onDrawFrame(GL);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The game view is on the screen: its layout is the Activity's content. */
    public static boolean isGameShown() {
        DemoGLSurfaceView view = AGMViewContainer.getInstance().getGameView();
        return view != null && view.isAttachedToWindow();
    }

    /** Appends a line to the engine stand-in's file that variable names (AGM_ENGINE_MESSAGES, AGM_ENGINE_INPUT). */
    public static void feedEngine(String variable, String line) {
        try (FileWriter writer = new FileWriter(engineFile(variable), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file of the engine stand-in named by an environment variable, e.g. AGM_ENGINE_LOG. */
    public static File engineFile(String variable) {
        String path = System.getenv(variable);
        return path == null ? null : new File(path);
    }
}

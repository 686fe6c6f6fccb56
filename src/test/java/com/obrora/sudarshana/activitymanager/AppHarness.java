package com.obrora.sudarshana.activitymanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Runs the app as a user would under Robolectric, against stubs/server started fresh for each run. */
public class AppHarness {
    /** Registered in stubs/server/seed.json: Fabric and Yarn, every right. */
    public static final String DEVICE = "a11ce0000000f001";

    static Process server;
    static final File DATA = new File(System.getProperty("server.dir", "target/server"), "data");

    /** Starts stubs/server with its seed data only; it keeps what the app saves until the next start. */
    public static void startServer() throws Exception {
        stopServer();
        if (DATA.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(DATA.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        String ip = System.getProperty("server.ip", "127.0.0.1");
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "-Dsun.net.httpserver.maxReqHeaderSize=268435456", "-cp",
                System.getProperty("server.classpath"), "stubserver.Server", ip, "443",
                new File(DATA.getParentFile(), "keystore.p12").getPath(), "activitymanager",
                "stubs/server/seed.json", DATA.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DATA.getParentFile(), "server.log"))).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, 443), 500);
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new IllegalStateException("stubs/server did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** The file stubs/server keeps under its data folder (outbox, www/...). */
    public static File serverFile(String path) {
        return new File(DATA, path);
    }

    /** Starts the launcher on a device with that ANDROID_ID, follows it to MainActivity and lets the device check finish. */
    public static MainActivity launch(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        SplashVideo splash = Robolectric.buildActivity(SplashVideo.class).setup().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        return main;
    }

    /** Waits until no AsyncTask is running and the main looper has nothing left to do. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !handingOver()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            sleep(20);
        }
    }

    /**
     * Whether an AsyncTask thread is running outside a task: one handed a task through the pool's
     * SynchronousQueue (or just started for it) before it counts as active, or one handing the next task
     * of the serial executor on. An idle one waits.
     */
    static boolean handingOver() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AsyncTask #")
                && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING);
    }

    /** Keeps the app running until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
        settle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps a drawer item, as the user does. */
    public static Fragment open(MainActivity main, int navItem) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(navItem, 0);
        settle();
        return shown(main);
    }

    /** The fragment on screen. */
    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Taps a button of the dialog on screen (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }
}

/*
 * Test helpers that run an external camera program as a child process, write JPEG photos with EXIF
 * dates into its folder, fake the phone's Wi-Fi scan and connection through Robolectric shadows,
 * and drive the main looper until a condition holds. The constructor blocks until the program
 * prints "ready", and close must be called to stop it. log reads camera.log from the same folder
 * that the program receives as CAMERA_DIR. connect chains the pieces: start the app, scan, tap
 * Connect, run the looper until the switch dialog shows, then join the network.
 */
package com.syreria.app.photo_receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helpers: the camera stand-in run as a process, the Wi-Fi around the phone, the main looper. */
final class TestCamera implements AutoCloseable {
    /**
     * Shared between the child process, through CAMERA_DIR, and log(), which reads camera.log from
     * it.
     */
    final File dir;
    private final Process process;

    /** Starts the camera stand-in on a folder that holds the given photos. */
    TestCamera(File dir, int mode, boolean busy) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("camera.program"));
        builder.environment().put("CAMERA_DIR", dir.getPath());
        builder.environment().put("CAMERA_MODE", String.valueOf(mode));
        builder.environment().put("CAMERA_BUSY", busy ? "1" : "0");
        // Merging stderr into stdout means an error printed by the program arrives as the first
        // line and ends up in the exception message.
        builder.redirectErrorStream(true);
        process = builder.start();
        // Blocks until the first line arrives; if the program exits without output, readLine gives
        // null and the message reads "camera: null".
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!"ready".equals(line)) {
            throw new IOException("camera: " + line);
        }
    }

    /** Writes count JPEG photos; the first dated of them taken at 2024:05:06 07:08:n (n from 1). */
    static File photos(File dir, int count, int dated) throws IOException {
        dir.mkdirs();
        for (int n = 1; n <= count; n++) {
            // Four-digit padding gives names such as DSCF0001.JPG and DSCF0012.JPG.
            File file = new File(dir, String.format("DSCF%04d.JPG", n));
            Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            // Red varies per photo, so the files differ; for example n=7 gives 280 % 256 = 24.
            bitmap.eraseColor(Color.rgb(40 * n % 256, 90, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // With count 3 and dated 2, photos 1 and 2 get 07:08:01 and 07:08:02, and photo 3
            // carries no DateTime tag.
            if (n <= dated) {
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_DATETIME, String.format("2024:05:06 07:08:%02d", n));
                exif.saveAttributes();
            }
        }
        return dir;
    }

    /** What the phone asked of the camera so far. */
    String log() {
        try {
            File file = new File(dir, "camera.log");
            // Gives an empty string while nothing has been logged yet.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting after destroy ensures the process has exited before the test moves on.
        process.waitFor();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the phone's Wi-Fi scan finds: SSIDs with their signal levels. */
    static void scan(Object... ssidsAndLevels) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        // Expects alternating String and Integer arguments; an odd count fails on the missing
        // level.
        for (int i = 0; i < ssidsAndLevels.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = (String) ssidsAndLevels[i];
            result.level = (Integer) ssidsAndLevels[i + 1];
            results.add(result);
        }
        // Replaces the whole scan list each call.
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** The phone joins the network of the given SSID, which carries the camera's address. */
    static void join(Context context, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is marked as Wi-Fi and every other one as cellular, so
        // capability checks single out the joined network.
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(network.equals(connectivity.getActiveNetwork())
                    ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        }
    }

    /** Starts the app, taps Connect with a camera in the scan, and joins its network. */
    static TopActivity connect(String ssid) throws InterruptedException {
        TopActivity top = StartTest.startApp(context());
        scan(ssid, -50);
        top.connectButton.performClick();
        until(() -> showing(top.switchDialog), 30);
        join(top, ssid);
        return top;
    }

    static boolean showing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /** Runs the main looper, task by task, with its clock kept to real time, until done holds. */
    static void until(BooleanSupplier done, int seconds) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // last marks the wall time already credited to the shadow clock.
        long last = System.currentTimeMillis();
        long end = last + seconds * 1000L;
        while (!done.getAsBoolean()) {
            // Pending tasks run back to back, without sleeping or checking the deadline.
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            // The deadline is only checked when the looper is idle, so one long task can overrun
            // it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Credits the real time elapsed, about 10 ms per pass plus overhead, so a task posted
            // with a 500 ms delay becomes due after roughly 500 real ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
        }
    }
}

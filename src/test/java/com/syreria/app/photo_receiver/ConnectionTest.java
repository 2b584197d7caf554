/*
 * Drives the top screen's connect flow under Robolectric. The scan helper feeds Wi-Fi scan results
 * as pairs of SSID and signal level. TestCamera answers as the camera over a temporary folder of
 * photos and logs each command it gets. until is given a condition and a limit in seconds. The
 * tests check the dialogs kept in top.shownDialogs under their ConnectMessage key, whether the
 * connect button is enabled, the configured network and the camera log. The rescan case also reads
 * ControlFFIR's static startScanCount and isRestartScan directly to decide when to change the scan
 * results.
 */
package com.syreria.app.photo_receiver;

import static com.syreria.app.photo_receiver.TestCamera.join;
import static com.syreria.app.photo_receiver.TestCamera.scan;
import static com.syreria.app.photo_receiver.TestCamera.showing;
import static com.syreria.app.photo_receiver.TestCamera.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

/** The connection issue's jobs: search, connect, refusals, cancel, GPS assist. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Each test gets fresh directories here, which are passed to TestCamera.photos or used empty
     * as the camera's photo folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This is reassigned in each phase because every startApp or connect call builds a new
     * TopActivity, and the lambdas read the field so they see the latest one.
     */
    private TopActivity top;

    @Test
    public void searchPicksStrongestCameraOrEndsNotFoundAndCancelStopsIt() throws Exception {
        top = StartTest.startApp(context);
        // Of the two camera networks, the one at -40 beats the one at -70. HomeNetwork at -30 is
        // the strongest of all, yet it is not the network that ends up configured.
        scan("FUJIFILM-A", -70, "FUJIFILM-B", -40, "HomeNetwork", -30);
        top.connectButton.performClick();
        // The button stays disabled while a search runs, so a second tap cannot start another
        // search.
        assertFalse(top.connectButton.isEnabled());
        until(() -> showing(top.shownDialogs.get(ConnectMessage.connectionRequest)), 10);
        until(() -> showing(top.switchDialog), 30);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Configured network SSIDs are kept in quotes, so the expected value is the quoted name of
        // the -40 network.
        assertEquals("\"FUJIFILM-B\"", wifi.getConfiguredNetworks().get(0).SSID);

        top = StartTest.startApp(context);
        scan("HomeNetwork", -30);
        top.connectButton.performClick();
        until(() -> showing(top.shownDialogs.get(ConnectMessage.connectionRequest)), 10);
        // After cancel the button is still disabled at first and comes back later. No not-found
        // dialog appears, so cancel stops the search instead of ending it as a failure.
        top.shownDialogs.get(ConnectMessage.connectionRequest).findViewById(R.id.buttonCancel).performClick();
        assertFalse(top.connectButton.isEnabled());
        until(() -> top.connectButton.isEnabled(), 30);
        assertFalse(showing(top.shownDialogs.get(ConnectMessage.notFoundError)));

        top.connectButton.performClick();
        // With only HomeNetwork in the scan, a search that is allowed to run on ends in the
        // not-found dialog.
        until(() -> showing(top.shownDialogs.get(ConnectMessage.notFoundError)), 40);
    }

    @Test
    public void cameraMissingFromRescanIsSearchedForAgainAndFound() throws Exception {
        top = StartTest.startApp(context);
        scan("FUJIFILM-X100", -50);
        top.connectButton.performClick();
        boolean[] rescanning = {false};
        // the camera drops out of the rescan's results, then shows up in the next scan
        until(() -> {
            // When the first scan result has been counted and the rescan flag is set, the camera
            // is taken out of the results, and it comes back once the flag clears. This makes the
            // search look again after the camera went missing. rescanning is a one-element array
            // so that the lambda can change it through an effectively final reference.
            if (ControlFFIR.startScanCount == 1 && ControlFFIR.isRestartScan && !rescanning[0]) {
                rescanning[0] = true;
                scan("HomeNetwork", -30);
            } else if (rescanning[0] && !ControlFFIR.isRestartScan) {
                scan("FUJIFILM-X100", -50);
            }
            return showing(top.switchDialog);
        }, 30);
        // This shows that the rescan phase really happened, so the pass is not just a first-scan
        // success.
        assertTrue(rescanning[0]);
        assertFalse(showing(top.shownDialogs.get(ConnectMessage.notFoundError)));
    }

    @Test
    public void connectSetsCameraModeAndOpensReceiveScreenAtFirstPhoto() throws Exception {
        // The folder holds two photos, both dated. The second argument changes what the app sends
        // to the camera, and false means the camera does not report busy.
        try (TestCamera camera = new TestCamera(TestCamera.photos(folder.newFolder(), 2, 2), 1, false)) {
            top = TestCamera.connect("FUJIFILM-X100");
            until(() -> shadowOf(top).peekNextStartedActivity() != null, 30);
            Intent receive = shadowOf(top).getNextStartedActivity();
            assertEquals(ImageReceiveActivity.class.getName(), receive.getComponent().getClassName());
            // The receive screen gets the name shown on the top screen as its name extra.
            assertEquals(top.nameEdit.getText().toString(), receive.getStringExtra("name"));
            assertTrue(camera.log().startsWith("open\nmode 1\n"));
            // the descriptor went over to the SDK: no wrapper is left open to close it once collected
            assertFalse(ShadowCloseGuard.getErrors().stream().anyMatch(opened -> Arrays.stream(opened.getStackTrace())
                    .anyMatch(frame -> frame.getMethodName().equals("fromSocket"))));
        }
        try (TestCamera camera = new TestCamera(TestCamera.photos(folder.newFolder(), 2, 2), 4, false)) {
            top = TestCamera.connect("FUJIFILM-X100");
            until(() -> shadowOf(top).peekNextStartedActivity() != null, 30);
            // With 4 as the second argument, the log starts with mode 8 followed by a version
            // line, unlike the mode 1 start above.
            assertTrue(camera.log().startsWith("open\nmode 8\nversion 57121 3\n"));
        }
    }

    @Test
    public void modeMismatchOrNoPhotosClosesCameraAndBringsButtonBack() throws Exception {
        // With 2 as the second argument the app shows the mismatch dialog. With an empty folder it
        // shows the no-file dialog. In both cases the log must be exactly open then close, so
        // nothing else was sent before closing.
        try (TestCamera camera = new TestCamera(TestCamera.photos(folder.newFolder(), 1, 1), 2, false)) {
            top = TestCamera.connect("FUJIFILM-X100");
            until(() -> showing(top.shownDialogs.get(ConnectMessage.mismatchSetting)) && top.connectButton.isEnabled(), 30);
            until(() -> camera.log().equals("open\nclose\n"), 10);
        }
        try (TestCamera camera = new TestCamera(folder.newFolder(), 4, false)) {
            top = TestCamera.connect("FUJIFILM-X100");
            until(() -> showing(top.shownDialogs.get(ConnectMessage.noFile)) && top.connectButton.isEnabled(), 30);
            until(() -> camera.log().equals("open\nclose\n"), 10);
        }
    }

    @Test
    public void busyOrAbsentCameraShowsItsDialogAndOkBringsButtonBack() throws Exception {
        // The true argument makes the camera answer open with busy, which its log records as open
        // busy.
        try (TestCamera camera = new TestCamera(folder.newFolder(), 1, true)) {
            top = TestCamera.connect("FUJIFILM-X100");
            until(() -> showing(top.shownDialogs.get(ConnectMessage.busy)), 30);
            assertTrue(camera.log().contains("open busy"));
        }
        // buttonConnect is the button that dismisses this dialog, and pressing it must re-enable
        // the connect button.
        top.shownDialogs.get(ConnectMessage.busy).findViewById(R.id.buttonConnect).performClick();
        until(() -> top.connectButton.isEnabled(), 10);

        // The try block has already closed the camera, so nothing answers and the attempt ends in
        // the can-not-connect dialog, allowed up to 60 seconds.
        top = TestCamera.connect("FUJIFILM-X100");
        until(() -> showing(top.shownDialogs.get(ConnectMessage.canNotConnect)), 60);
        top.shownDialogs.get(ConnectMessage.canNotConnect).findViewById(R.id.buttonConnect).performClick();
        until(() -> top.connectButton.isEnabled(), 10);
    }

    @Test
    public void cancelWhileConnectingClosesCameraAndBringsButtonBack() throws Exception {
        try (TestCamera camera = new TestCamera(TestCamera.photos(folder.newFolder(), 1, 1), 1, false)) {
            top = TestCamera.connect("FUJIFILM-X100");
            until(() -> showing(top.shownDialogs.get(ConnectMessage.connecting)), 30);
            assertFalse(top.connectButton.isEnabled());
            // Cancel on the connecting dialog must close the camera and start no receive screen.
            // The exact log shows that nothing was sent between open and close.
            top.shownDialogs.get(ConnectMessage.connecting).findViewById(R.id.buttonCancel).performClick();
            until(() -> top.connectButton.isEnabled() && camera.log().endsWith("close\n"), 10);
            assertEquals("open\nclose\n", camera.log());
            assertNull(shadowOf(top).getNextStartedActivity());
        }
    }

    @Test
    @Config(qualifiers = "de")
    public void gpsAssistSendsLastKnownPositionToCameraUntilStopped() throws Exception {
        try (TestCamera camera = new TestCamera(folder.newFolder(), 17, false)) {
            top = StartTest.startApp(context);
            scan("FUJIFILM-GPS", -50);
            join(top, "FUJIFILM-GPS");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // In the camera log, 35.5 becomes 3530.000000, that is 35 degrees and 0.5 × 60 = 30
            // minutes. 139.75 becomes 13945.000000, that is 139 degrees and 0.75 × 60 = 45
            // minutes.
            location.setLatitude(35.5);
            location.setLongitude(139.75);
            location.setTime(System.currentTimeMillis());
            // The app reads this last known GPS fix from the LocationManager, so it is set through
            // the shadow.
            shadowOf((LocationManager) top.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            List<Integer> messages = new ArrayList<Integer>();
            ControlFFIR control = ControlFFIR.GetInstance();
            // Each message the controller posts is recorded by its what value, so the test can
            // wait for message 14 together with a close in the camera log.
            control.SetHandler(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));

            control.StartGPSAssist("FUJIFILM-GPS", "phone-id");
            until(() -> messages.contains(14) && camera.log().contains("close"), 60);
            // written with points whatever the phone's language
            assertTrue(camera.log().contains("gps 3530.000000,N|13945.000000,E|00000.00,M|000.0,K|"));
            // Stopping after the assist has ended returns 0 and leaves the status at unassist.
            assertEquals(0L, control.StopGPSAssist());
            assertEquals(GpsAssistState.unassist, control.m_GPSAssistStatus);
        }
    }
}

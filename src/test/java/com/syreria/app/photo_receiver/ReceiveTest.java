/*
 * Runs the receive screen against TestCamera. The receive helper starts the app, connects, takes
 * the intent for the receive screen and builds the screen from it. The local until redraws the
 * decor view into one reused bitmap on every poll, so layout and drawing code run as they would on
 * a display. The tests check files in saveDir, the media-scan calls recorded by
 * StartTest.MediaProvider, the latest AlertDialog and the camera log. The @After hook closes any
 * camera a test opened, so a failed assertion still releases it.
 */
package com.syreria.app.photo_receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

/** The receive screen's jobs, from the top screen through the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the folder under external storage where the app stores received photos. Some tests
     * fill it in advance to force name collisions.
     */
    private final File saveDir = new File(Environment.getExternalStorageDirectory(), "fujifilm/Photo Receiver");
    private TestCamera camera;
    private ImageReceiveActivity screen;
    /**
     * The bitmap is created once from the decor view's size on the first poll and redrawn on each
     * later poll.
     */
    private Bitmap frame;

    @After
    public void stopCamera() throws InterruptedException {
        if (camera != null) {
            camera.close();
        }
    }

    /** From the app's start to the receive screen, with a camera of count photos (dated of them with a date). */
    private void receive(int count, int dated, int freeBlocks) throws Exception {
        // Registers the test media provider under the media authority. SCANNED is static and
        // outlives each test, so it is cleared first.
        Robolectric.setupContentProvider(StartTest.MediaProvider.class, "media");
        StartTest.MediaProvider.SCANNED.clear();
        // External storage reports 100000 blocks in total and freeBlocks of them free and
        // available, so a freeBlocks of 0 leaves no room for any photo.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
        camera = new TestCamera(TestCamera.photos(folder.newFolder(), count, dated), 1, false);
        TopActivity top = TestCamera.connect("FUJIFILM-X100");
        TestCamera.until(() -> shadowOf(top).peekNextStartedActivity() != null, 30);
        // on a phone the screen has its focus long before the first photo arrives
        ShadowChoreographer.setPaused(true);
        screen = Robolectric.buildActivity(ImageReceiveActivity.class, shadowOf(top).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        ShadowChoreographer.setPaused(false);
    }

    /** Runs the screen, drawing it as a display does, until done holds. */
    private void until(BooleanSupplier done, int seconds) throws InterruptedException {
        // Each poll draws the whole window before testing done, so a drawing failure shows up
        // while the wait is running.
        TestCamera.until(() -> {
            View root = screen.getWindow().getDecorView();
            if (frame == null) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
            return done.getAsBoolean();
        }, seconds);
    }

    /**
     * The session counts as ended when the close, gallery, share and reconnect buttons are all
     * shown and the terminate button is GONE, not merely invisible.
     */
    private boolean ended() {
        return screen.closeButton.isShown() && screen.galleryButton.isShown() && screen.shareButton.isShown()
                && screen.reconnectButton.isShown() && screen.terminateButton.getVisibility() == View.GONE;
    }

    /**
     * This is the most recently created AlertDialog. It can be null before any dialog and may
     * already be dismissed, which is why callers also check isShowing.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Fills the saved-photos message with count. The end dialog's text is compared with this.
     */
    private String savedMessage(int count) {
        return String.format(context.getString(R.string.DLG_TEXT_IMAGE_SAVED_SMARTPHONE), count);
    }

    private byte[] photo(int n) throws Exception {
        // Reads photo n from the camera's folder by its four-digit name. For example, 3 gives
        // DSCF0003.JPG.
        return Files.readAllBytes(new File(camera.dir, String.format("DSCF%04d.JPG", n)).toPath());
    }

    @Test
    public void receivesSavesAndShowsEachPhotoThenEndsWhenCameraEndsSession() throws Exception {
        saveDir.mkdirs();
        // Taking the first photo's name in advance forces the app to save that photo under the
        // name with (2) added.
        Files.write(new File(saveDir, "2024_0506_07080100.jpg").toPath(), new byte[] {1, 2, 3});
        // Three photos, of which the first two are dated, with plenty of free space.
        receive(3, 2, 100000);
        until(() -> screen.thumbnailLayout1.getChildCount() == 1, 30);
        assertEquals(String.format(screen.receiveCompleteText, 1), screen.receiveCompleteView.getText().toString());
        // The first photo's date shows as 2024.05.06, which matches the 2024_0506 part of its file
        // name.
        assertEquals(String.format(screen.dateTakenText, "2024.05.06"), screen.dateTakenView.getText().toString());
        until(() -> screen.combineView.getDrawable() != null, 10);

        until(this::ended, 60);
        assertEquals(savedMessage(3), message(dialog()));
        assertEquals(3, screen.thumbnailLayout1.getChildCount());
        // The third photo's thumbnail is child 0, so each new thumbnail is put in front of the
        // older ones.
        assertSame(screen.thumbnails[2], ((BitmapDrawable) ((ImageView) screen.thumbnailLayout1.getChildAt(0)).getDrawable()).getBitmap());
        // Dated photos are named by their capture time with 00 appended: 2024_0506_070801 gives
        // 2024_0506_07080100.jpg. The first photo clashes with the file made above and gets (2),
        // while the second does not clash.
        File first = new File(saveDir, "2024_0506_07080100(2).jpg");
        File second = new File(saveDir, "2024_0506_07080200.jpg");
        assertArrayEquals(photo(1), Files.readAllBytes(first.toPath()));
        assertArrayEquals(photo(2), Files.readAllBytes(second.toPath()));
        File third = new File(screen.savedPaths[2]);
        // The undated third photo is named by the time of saving in the same pattern, so only the
        // shape of its name can be checked.
        assertTrue(third.getName(), third.getName().matches("\\d{4}_\\d{4}_\\d{6}00\\.jpg"));
        assertArrayEquals(photo(3), Files.readAllBytes(third.toPath()));
        // Each saved file reaches the media scanner, and for the first photo it is the renamed
        // path that is handed over.
        until(() -> StartTest.MediaProvider.SCANNED.size() == 3, 10);
        assertTrue(StartTest.MediaProvider.SCANNED.contains(first.getPath()));
    }

    @Test
    public void photoWithoutDateKeepsOneSavedInTheSameSecond() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        saveDir.mkdirs();
        // photos without a date saved just before, named by this second and the next two
        File[] earlier = new File[3];
        long now = System.currentTimeMillis();
        for (int s = 0; s < earlier.length; s++) {
            // These names use the app's own pattern for now, now + 1 s and now + 2 s, so any
            // second within that span in which the save runs already has a file.
            earlier[s] = new File(saveDir, new SimpleDateFormat("yyyy_MMdd_HHmmss'00.jpg'").format(new Date(now + s * 1000L)));
            Files.write(earlier[s].toPath(), new byte[] {(byte) s});
        }
        byte[] photo = {7, 8, 9};
        // saveImageBytes must choose a name that overwrites none of the three. The loop below
        // proves their contents are unchanged.
        String path = ReceiverUtils.saveImageBytes(photo, photo.length);
        assertArrayEquals(photo, Files.readAllBytes(new File(path).toPath()));
        for (int s = 0; s < earlier.length; s++) {
            assertArrayEquals(new byte[] {(byte) s}, Files.readAllBytes(earlier[s].toPath()));
        }
    }

    @Test
    public void dropShadowShiftsThePhotoByItsDirectionWithoutResizingIt() {
        // The 100 × 100 photo is blue with a red 50 × 50 top-left quarter, so the red pixel at
        // (49, 49) marks where the photo has moved.
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        // the direction, then how far the photo moves right and down: 3% of the longer side
        for (int[] shift : new int[][] {{0, 0, 0}, {90, 0, 3}, {180, 3, 3}, {270, 3, 0}}) {
            // 3% of 100 is 3. Direction 90 puts the red corner at (49, 52) and direction 180 puts
            // it at (52, 52). Blue just right of and below that corner shows the photo was moved
            // and not scaled.
            Bitmap shadowed = ReceiverUtils.addDropShadow(photo, shift[0]);
            int x = 49 + shift[1];
            int y = 49 + shift[2];
            assertEquals("direction " + shift[0], Color.RED, shadowed.getPixel(x, y));
            assertEquals("direction " + shift[0], Color.BLUE, shadowed.getPixel(x + 1, y));
            assertEquals("direction " + shift[0], Color.BLUE, shadowed.getPixel(x, y + 1));
        }
    }

    @Test
    public void thirtiethPhotoClosesCameraAndOkOnLimitDialogEndsScreen() throws Exception {
        // Thirty-one photos are one more than the limit of 30 named in the dialog, so the camera
        // still has a photo to offer when the limit is reached.
        receive(31, 31, 100000);
        String over = String.format(context.getString(R.string.DLG_TEXT_IMAGE_OVER), 30);
        // Thirty photos are received before this dialog appears, hence the 150-second limit.
        until(() -> dialog() != null && dialog().isShowing() && message(dialog()).equals(over), 150);
        assertEquals(30, screen.savedCount);
        until(() -> camera.log().endsWith("close\n"), 10);
        // On the limit dialog the negative button is the one that leads to the end state.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(this::ended, 10);
    }

    @Test
    public void photoThatDoesNotFitClosesCameraAndSavesNothing() throws Exception {
        // With zero free blocks the first photo does not fit. The test expects the memory-full
        // dialog, a closed camera, and nothing saved or scanned.
        receive(2, 2, 0);
        String full = context.getString(R.string.DLG_TEXT_MEMORY_FULL);
        until(() -> dialog() != null && dialog().isShowing() && message(dialog()).equals(full), 30);
        until(() -> camera.log().endsWith("close\n"), 10);
        assertEquals(0, screen.savedCount);
        // saveDir may not exist at all, and a missing folder or an empty one both pass.
        assertFalse(saveDir.exists() && saveDir.list().length > 0);
        assertTrue(StartTest.MediaProvider.SCANNED.isEmpty());
    }

    @Test
    public void terminateAsksWithSsidCancelKeepsReceivingAndOkOrBackEndsConnection() throws Exception {
        receive(5, 5, 100000);
        until(() -> screen.savedCount == 1, 30);
        screen.terminateButton.performClick();
        // The confirmation shows the connected network's SSID on the line above the disconnect
        // question.
        String ssid = ((WifiManager) screen.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        assertEquals(ssid + "\n" + context.getString(R.string.DLG_TEXT_DISCONNECT), message(dialog()));
        // Negative cancels the question, and receiving goes on, which the count reaching 2 proves.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> screen.savedCount == 2, 30);

        // Back asks the same question. Positive then shows the saved-count message, reaches the
        // end state and closes the camera.
        screen.onBackPressed();
        AlertDialog confirm = dialog();
        assertEquals(ssid + "\n" + context.getString(R.string.DLG_TEXT_DISCONNECT), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> savedMessage(screen.savedCount).equals(message(dialog())), 10);
        until(() -> ended() && camera.log().endsWith("close\n"), 30);
    }

    @Test
    public void leavingCameraNetworkShowsSavedCountAndEndsConnection() throws Exception {
        receive(5, 5, 100000);
        until(() -> screen.savedCount == 1, 30);
        // Moving to another network while receiving must end the session as the terminate button
        // does, with the saved-count dialog, the end state and a closed camera.
        TestCamera.join(screen, "HomeNetwork");
        until(() -> dialog() != null && savedMessage(screen.savedCount).equals(message(dialog())), 10);
        until(() -> ended() && camera.log().endsWith("close\n"), 30);
    }

    @Test
    public void reconnectOpensTopScreenThatSearchesAgain() throws Exception {
        receive(1, 1, 100000);
        until(this::ended, 30);
        screen.reconnectButton.performClick();
        // Reconnect finishes this screen and passes its fileName on to the top screen as the name
        // extra.
        assertTrue(screen.isFinishing());
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.fileName, intent.getStringExtra("name"));
        // still on the camera's network, the new search leads straight back to the camera
        TopActivity top = Robolectric.buildActivity(TopActivity.class, intent).setup().windowFocusChanged(true).get();
        TestCamera.until(() -> shadowOf(top).peekNextStartedActivity() != null, 30);
        assertEquals(ImageReceiveActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        // Splitting on open gives one more piece than there are opens, because the log starts with
        // open. Two connections give three pieces, and minus one that is 2.
        assertEquals(2, camera.log().split("open").length - 1);
    }

    /**
     * A ResolveInfo that names one activity, enough for the package manager shadow to return it
     * for a matching intent.
     */
    private static ResolveInfo app(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        return info;
    }

    @Test
    public void galleryStartsTheOneGalleryOrChosenOneOnPhotoFolder() throws Exception {
        receive(1, 1, 100000);
        until(this::ended, 30);
        screen.galleryButton.performClick();
        // With no app answering ACTION_PICK, no activity is started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Uri folderUri = Uri.parse("file://" + saveDir.getPath());
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(pick, app("com.example.gallery", "com.example.gallery.Pick"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, app("com.example.gallery", "com.example.gallery.Home"));
        screen.galleryButton.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        // With a single pick app, its launcher activity Home is started rather than Pick, with the
        // photo folder's file URI as its data.
        assertEquals(new ComponentName("com.example.gallery", "com.example.gallery.Home"), started.getComponent());
        assertEquals(folderUri, started.getData());
        // When a file URI may not leave the app, the same app still opens, now with no data.
        started = startedWithFileUriRefused(() -> screen.galleryButton.performClick());
        assertEquals(new ComponentName("com.example.gallery", "com.example.gallery.Home"), started.getComponent());
        assertNull(started.getData());

        shadowOf(context.getPackageManager()).addResolveInfoForIntent(pick, app("com.example.photos", "com.example.photos.Pick"));
        screen.galleryButton.performClick();
        // With two pick apps, a pick-activity chooser is started for a result, and the component
        // it returns is then started on the folder.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setComponent(new ComponentName("com.example.photos", "com.example.photos.Pick")));
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.photos", "com.example.photos.Pick"), started.getComponent());
        assertEquals(folderUri, started.getData());
        started = startedWithFileUriRefused(() -> shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setComponent(new ComponentName("com.example.photos", "com.example.photos.Pick"))));
        assertEquals(new ComponentName("com.example.photos", "com.example.photos.Pick"), started.getComponent());
        assertNull(started.getData());
    }

    /** Runs the action where, as on newer platform versions, a plain file address may not leave the app; returns the activity started last. */
    private Intent startedWithFileUriRefused(Runnable action) {
        // While this is on, starting an intent that carries a file URI throws. It is turned off in
        // finally so the later steps are not affected.
        StrictMode.enableDeathOnFileUriExposure();
        try {
            action.run();
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void shareOffersThePhotosSavedInThisSession() throws Exception {
        receive(2, 2, 100000);
        until(this::ended, 30);
        screen.shareButton.performClick();
        // The chooser wraps one multiple-send intent for JPEG images with a file URI for each
        // saved path, in savedPaths order.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/jpeg", share.getType());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(Uri.parse("file://" + screen.savedPaths[1]), uris.get(1));
    }

    @Test
    public void tappingPhotoAreaSwitchesBetweenDetailsAndThumbnails() throws Exception {
        receive(1, 1, 100000);
        until(this::ended, 30);
        View area = screen.findViewById(R.id.viewSwitchArea);
        // The first tap hides the details and shows the thumbnails, and the second tap switches
        // back.
        area.performClick();
        assertEquals(View.GONE, screen.receiveCompleteLayout.getVisibility());
        assertTrue(screen.thumbnailLayout1.isShown());
        area.performClick();
        assertTrue(screen.receiveCompleteLayout.isShown());
        assertEquals(View.GONE, screen.thumbnailLayout1.getVisibility());
    }

    @Test
    public void closeFinishesTheApp() throws Exception {
        receive(1, 1, 100000);
        until(this::ended, 30);
        // Close ends the screen itself rather than starting another one.
        screen.closeButton.performClick();
        assertTrue(screen.isFinishing());
    }
}

/*
 * Checks what happens at app start. startApp resolves the launcher intent, runs the splash until
 * it finishes and hands over, and returns a focused TopActivity; ConnectionTest, ReceiveTest and
 * AppStart start the app through it. The tests cover the default and saved name, the name field's
 * filter and save, the introduction page and mail intent, the debug log switched on by the name,
 * and the photo-type fix. For the fix, MediaProvider answers media-store queries from an in-memory
 * SQLite table and records media-scan calls in SCANNED.
 */
package com.syreria.app.photo_receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build issue's jobs: start, name, introduction and mail, debug log, photo-type fix. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the next startApp already reads the new name under the
     * myName key.
     */
    private void saveName(String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("myName", name).commit();
    }

    /** Starts the app from its launcher and lets the splash hand over to the top screen. */
    static TopActivity startApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash's looper is advanced by 1.5 seconds, after which the splash must be finishing
        // and must have started TopActivity.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        // The window is given focus as on a device, since the top screen reacts to gaining focus.
        return Robolectric.buildActivity(TopActivity.class, next).setup().windowFocusChanged(true).get();
    }

    @Test
    public void splashShowsTitleThenTopScreenShowsDeviceNameOrSavedName() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.linearLayoutSplashRoot).getBackground());
        assertNotNull(((ImageView) splash.findViewById(R.id.imageViewTitle)).getDrawable());

        // The default name is the device model followed by the date suffix, cut to 26 characters.
        // For example, a model ABC with fields 2024, 5 and 6 gives ABC-2024.0506, which is short
        // enough to stay whole.
        String expected = Build.MODEL + ReceiverUtils.formatDate("-%04d.%02d%02d");
        assertEquals(expected.substring(0, Math.min(26, expected.length())), startApp(context).nameEdit.getText().toString());

        saveName("MyPhone");
        assertEquals("MyPhone", startApp(context).nameEdit.getText().toString());
    }

    @Test
    public void nameFieldFiltersInputAndEditorActionSavesChangedName() {
        saveName("OldName");
        TopActivity top = startApp(context);
        top.nameEdit.setText("");
        // Typed piece by piece, the space, backslash and é are refused, so only ab and c remain.
        // Appending 28 digits is then capped at 26 characters in all.
        for (String typed : new String[] {"ab", " ", "\\", "\u00e9", "c"}) {
            top.nameEdit.append(typed);
        }
        assertEquals("abc", top.nameEdit.getText().toString());
        top.nameEdit.append("0123456789012345678901234567");
        assertEquals(26, top.nameEdit.getText().length());

        top.nameEdit.setText("");
        // Done on an empty name keeps the saved OldName, while Done on NewName replaces it.
        top.nameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("OldName", startApp(context).nameEdit.getText().toString());

        top.nameEdit.setText("NewName");
        top.nameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("NewName", startApp(context).nameEdit.getText().toString());
    }

    @Test
    public void introductionViewsOpenBrowserAndMailButtonOpensComposer() {
        TopActivity top = startApp(context);
        // Both the app-name image and the introduction image open the in-app browser, which loads
        // the introduction URL.
        top.findViewById(R.id.imageViewButtonAppName).performClick();
        assertEquals(RoadWebBrowserActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        top.findViewById(R.id.imageViewButtonIntroduction).performClick();
        Intent browser = shadowOf(top).getNextStartedActivity();
        assertEquals(RoadWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        RoadWebBrowserActivity web = Robolectric.buildActivity(RoadWebBrowserActivity.class, browser).setup().get();
        String url = context.getString(R.string.WEB_APP_INTRODUCTION_URL);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webViewAppIntroduction)).getLastLoadedUrl());

        // The mail's body is the message text with the introduction URL on its own line.
        top.findViewById(R.id.buttonMail).performClick();
        Intent mail = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(context.getString(R.string.MAIL_TEXT_TITLE), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context.getString(R.string.MAIL_TEXT_MESSAGE) + "\n" + url, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void debugNameTurnsLoggingOnAndAnyOtherNameKeepsItOff() throws Exception {
        // This is the same path as DebugLog.FILE_PATH under external storage.
        File log = new File(Environment.getExternalStorageDirectory(), "fujifilm/PhotoReceiverDebug.txt");
        // The name ffdbgPhone switches logging on, so the start writes a line containing
        // Application Name to the log.
        saveName("ffdbgPhone");
        startApp(context);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Application Name"));

        // the next start is a new process, where logging begins off
        ReceiverUtils.setDebugEnabled(false);
        // The file is removed so that its absence afterwards proves nothing was written.
        log.delete();
        saveName("Phone");
        startApp(context);
        assertFalse(log.exists());
    }

    /** The media provider that a phone has, as far as the photo-type fix uses it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * It is static so tests can read it without a handle to the provider instance that
         * Robolectric creates, and it is a thread-safe list because the test polls it while the
         * app adds to it.
         */
        static final List<String> SCANNED = new CopyOnWriteArrayList<String>();
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // The database is in memory, with one table holding only the two columns the fix
            // queries and updates.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_data TEXT, mime_type TEXT)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the URI, as a content provider's insert returns.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("images", values, selection, args);
        }

        /** The media scanner hands each file over through this call. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only media-scan calls are recorded, and every call returns null.
            if (MediaStore.SCAN_FILE_CALL.equals(method)) {
                SCANNED.add(arg);
            }
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private String mimeOf(ContentResolver resolver, String path) {
        // The cursor holds the row whose _data equals path. moveToFirst is not checked because
        // each path queried was inserted before.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"mime_type"}, "_data = ?", new String[] {path}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void photoTypeFixRunsOnceTheMarkerCanBeMade() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ContentResolver resolver = context.getContentResolver();
        String root = Environment.getExternalStorageDirectory().getPath();
        String[] paths = {root + "/fujifilm/Photo Receiver/a.jpg", root + "/fujifilm/Photo Receiver/old/b.jpg",
                root + "/DCIM/c.jpg", root + "/fujifilm/Photo Receiver/d.png"};
        for (String path : paths) {
            ContentValues row = new ContentValues();
            row.put("_data", path);
            row.put("mime_type", "image/*");
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        new File(root, "fujifilm").delete();
        startApp(context);
        assertEquals("image/*", mimeOf(resolver, paths[0]));

        new File(root, "fujifilm").mkdirs();
        // With the parent folder back, this start runs the fix.
        startApp(context);
        assertEquals("image/jpeg", mimeOf(resolver, paths[0]));
        assertEquals("image/jpeg", mimeOf(resolver, paths[1]));
        assertEquals("image/*", mimeOf(resolver, paths[2]));
        assertEquals("image/*", mimeOf(resolver, paths[3]));
    }
}

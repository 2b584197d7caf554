package com.syreria.app.photo_receiver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README (mvn test -Dtest=AppStart): starts the app from its launcher
 * under Robolectric, lets the splash hand over to the top screen, writes that screen to
 * target/top-screen.png and prints what it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TopActivity top = StartTest.startApp(RuntimeEnvironment.getApplication());
        View root = top.getWindow().getDecorView();
        // the layout pass that the top screen's sizing on focus asked for
        org.robolectric.Shadows.shadowOf(top.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/top-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The top screen (" + root.getWidth() + " x " + root.getHeight() + ") is in " + png.getAbsolutePath() + "; it shows:");
        describe(root);
    }

    private static void describe(View view) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("  image " + id + (view.isClickable() ? " (tappable)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.syreria.app.photo_receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashShowsTitleThenTopScreenShowsDeviceName() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.linearLayoutSplashRoot).getBackground());
        assertNotNull(((ImageView) splash.findViewById(R.id.imageViewTitle)).getDrawable());
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
        String expected = Build.MODEL + ReceiverUtils.formatDate("-%04d.%02d%02d");
        assertEquals(expected.substring(0, Math.min(26, expected.length())), top.nameEdit.getText().toString());
    }
}

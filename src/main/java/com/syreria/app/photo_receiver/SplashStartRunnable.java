/*
 * Run by the splash screen to hand over to TopActivity. It sets the debug flag from the saved
 * name, starts TopActivity with the application name, clears ReceiverUtils.appContext and finishes
 * the splash activity.
 */
package com.syreria.app.photo_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SplashStartRunnable implements Runnable {
    final SplashActivity activity;

    SplashStartRunnable(SplashActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            Context context = ReceiverUtils.appContext;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String name = prefs.getString("myName", null);
            // With no saved name, the debug flag keeps its current value.
            if (name != null) {
                // A saved name starting with "ffdbg" turns debug logging on
                if (name.startsWith("ffdbg")) {
                    ReceiverUtils.setDebugEnabled(true);
                } else {
                    ReceiverUtils.setDebugEnabled(false);
                }
            }
            // The saved name only decides the debug flag; the "name" extra takes the application
            // name.
            name = SplashActivity.getApplicationName();
            Intent intent = new Intent(activity.getApplication(), TopActivity.class);
            intent.putExtra("name", name);
            activity.startActivity(intent);
        } catch (Exception ex) {
            ReceiverUtils.logError("スプラッシュ", ex);
        }
        // These two steps follow the catch, so the splash closes even when starting TopActivity
        // fails, and the catch's log call runs while appContext is still set.
        ReceiverUtils.appContext = null;
        activity.finish();
    }
}

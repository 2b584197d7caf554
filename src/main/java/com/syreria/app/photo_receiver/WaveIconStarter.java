/*
 * Runnable that posts a fresh WaveIconTask for one icon and dialog message to the handler, so the
 * animation frames are drawn on that handler's thread.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;
import android.widget.ImageView;

final class WaveIconStarter implements Runnable {
    final TopActivity activity;
    private final Handler handler;
    private final ImageView icon;
    private final ConnectMessage message;

    WaveIconStarter(TopActivity activity, Handler handler, ImageView icon, ConnectMessage message) {
        this.activity = activity;
        this.handler = handler;
        this.icon = icon;
        this.message = message;
    }

    @Override
    public final void run() {
        this.handler.post(new WaveIconTask(this, this.icon, this.message, this.handler));
    }
}

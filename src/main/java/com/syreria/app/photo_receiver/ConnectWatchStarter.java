/*
 * Runnable that hands a fresh ConnectWatchTask to the given handler, so the connection check runs
 * on that handler's thread whichever thread runs this.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;

final class ConnectWatchStarter implements Runnable {
    final TopActivity activity;
    private final Handler handler;

    ConnectWatchStarter(TopActivity activity,  Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.post(new ConnectWatchTask(this, handler));
    }
}

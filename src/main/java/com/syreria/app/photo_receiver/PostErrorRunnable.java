/*
 * Passes the not-found error to a handler: each run posts a NotFoundErrorRunnable, which reads the
 * top activity through this object.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;

final class PostErrorRunnable implements Runnable {
    private final Handler handler;
    final TopActivity activity;

    PostErrorRunnable(TopActivity activity, Handler handler) {
        super();
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.post(new NotFoundErrorRunnable(this));
    }
}

/*
 * Passes the finished-connection UI work to a handler: each run posts a new ConnectDoneRunnable
 * carrying the dialog and the notify flag. That runnable reaches the activity through this
 * object's activity field.
 */
package com.syreria.app.photo_receiver;

import android.app.AlertDialog;
import android.os.Handler;

final class PostDismissRunnable implements Runnable {
    private final Handler handler;
    private final AlertDialog dialog;
    private final boolean notify;
    final ImageReceiveActivity activity;

    PostDismissRunnable(ImageReceiveActivity activity, Handler handler, AlertDialog dialog, boolean notify) {
        super();
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.notify = notify;
    }

    @Override
    public final void run() {
        handler.post(new ConnectDoneRunnable(this, dialog, notify));
    }
}

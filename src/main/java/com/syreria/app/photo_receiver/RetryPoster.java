/*
 * Runnable that schedules the activity's undoTask on the handler after pollIntervalMs, the same
 * reschedule CloseCameraWaitTask makes when its dialog is gone.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;

final class RetryPoster implements Runnable {
    final TopActivity activity;
    private final Handler handler;

    RetryPoster(TopActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.postDelayed(this.activity.undoTask, this.activity.pollIntervalMs);
    }
}

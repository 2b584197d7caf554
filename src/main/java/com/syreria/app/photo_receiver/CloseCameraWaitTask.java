/*
 * Handler task that finishes closing the camera connection while its dialog is still on screen: it
 * restores the connect button, calls the controller's Close and then dismisses the dialog. If the
 * dialog is already gone, it only schedules the activity's undoTask again after pollIntervalMs.
 */
package com.syreria.app.photo_receiver;

import android.app.AlertDialog;
import android.os.Handler;

final class CloseCameraWaitTask implements Runnable {
    final TopActivity activity;
    private final AlertDialog dialog;
    private final Handler handler;

    CloseCameraWaitTask(TopActivity activity, AlertDialog dialog, Handler handler) {
        this.activity = activity;
        this.dialog = dialog;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            if(this.dialog.isShowing()) {
                // The connect button is enabled again before Close, and the dialog is dismissed only
                // after Close returns.
                this.activity.connectButton.setEnabled(true);
                this.activity.connectButton.setImageResource(R.drawable.connect_buttons);
                this.activity.ffirControl.Close();
                this.dialog.dismiss();
            } else {
                this.handler.postDelayed(this.activity.undoTask, this.activity.pollIntervalMs);
            }
        } catch(Exception e) {
            // An exception from Close or the views is logged and not rethrown, and no further poll
            // is scheduled after it.
            ReceiverUtils.logError("カメラ切断", e);
        }

    }
}

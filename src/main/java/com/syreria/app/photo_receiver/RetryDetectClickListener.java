/*
 * Retry button handler that runs a new camera search directly inside the click callback, then
 * dismisses the dialog stored under its message.
 */
package com.syreria.app.photo_receiver;

import android.view.View;

final class RetryDetectClickListener implements View.OnClickListener {
    final TopActivity activity;
    private final ConnectMessage message;

    RetryDetectClickListener(TopActivity activity, ConnectMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        // This uses the same filter string and 3000 ms limit as SearchCameraTask, and the click
        // thread waits until Detect returns.
        long error = this.activity.ffirControl.Detect("FUJIFILM-", 3000L);
        // On SDK_ERROR the canNotConnect dialog is shown. The retry dialog is dismissed either way.
        if(ControlFFIR.SDK_ERROR == error) {
            this.activity.showDialog(ConnectMessage.canNotConnect);
        }

        this.activity.shownDialogs.get(this.message).dismiss();
    }
}

/*
 * Click handler that opens the disconnect dialog of ImageReceiveActivity; any exception thrown
 * while showing it is logged rather than passed to the view system.
 */
package com.syreria.app.photo_receiver;

import android.view.View;

final class DisconnectClickListener implements View.OnClickListener {
    final ImageReceiveActivity activity;

    DisconnectClickListener(ImageReceiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            this.activity.showDisconnectDialog();
        } catch(Exception e) {
            ReceiverUtils.logError("接続終了", e);
        }

    }
}

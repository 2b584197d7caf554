/*
 * Back-key handler for the connect dialog that aborts a pending socket creation and marks the
 * activity as closing.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ConnectDialogKeyListener implements DialogInterface.OnKeyListener {
    final TopActivity activity;

    ConnectDialogKeyListener(TopActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves the event unconsumed.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            this.activity.ffirControl.CancelCreateSocket();
            // ConnectWatchTask and OpenCameraTask check this flag, clear it and then send
            // msgEnableButton instead of their normal result.
            this.activity.closing = true;
            this.activity.connectButton.setEnabled(false);
            this.activity.connectButton.setImageResource(R.drawable.connect_button_d);
            dialog.cancel();
        }

        return false;
    }
}

/*
 * Back-key handler that dismisses the dialog and then reports its ConnectMessage to
 * onStateChanged, the reverse order of DialogDismissClickListener; other keys pass through
 * untouched.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogDismissKeyListener implements DialogInterface.OnKeyListener {
    final TopActivity activity;
    private final ConnectMessage message;

    DialogDismissKeyListener(TopActivity activity, ConnectMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves the event unconsumed.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            // The dialog passed in is the one dismissed, not a shownDialogs entry, so this works
            // even when the map holds no entry for the message.
            dialog.dismiss();
            this.activity.onStateChanged(this.message);
        }

        return false;
    }
}

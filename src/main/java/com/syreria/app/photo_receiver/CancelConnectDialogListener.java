/*
 * Dialog button handler that gives up a pending connection on the top screen: it cancels socket
 * creation, marks the activity as closing, disables the connect button and shows its disabled
 * image, then cancels the dialog.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;

final class CancelConnectDialogListener implements DialogInterface.OnClickListener {
    final TopActivity activity;

    CancelConnectDialogListener(TopActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.ffirControl.CancelCreateSocket();
        activity.closing = true;

        activity.connectButton.setEnabled(false);
        activity.connectButton.setImageResource(R.drawable.connect_button_d);
        dialog.cancel();
    }
}

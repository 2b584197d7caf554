/*
 * Dialog button handler on the receive screen: any button hides the arrow images and then opens
 * the saved dialog with the argument true.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final ImageReceiveActivity activity;

    ConfirmDialogListener(ImageReceiveActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.hideArrows();
        activity.showSavedDialog(true);
    }
}

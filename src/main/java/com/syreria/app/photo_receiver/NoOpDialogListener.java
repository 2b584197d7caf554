/*
 * Dialog button handler whose click performs no action of its own.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
    final ImageReceiveActivity activity;

    NoOpDialogListener(ImageReceiveActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}

/*
 * Click handler for a dialog button that reports its ConnectMessage to onStateChanged before
 * dismissing the dialog stored under that message; a missing map entry throws
 * NullPointerException.
 */
package com.syreria.app.photo_receiver;

import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener {
    final TopActivity activity;
    private final ConnectMessage message;

    DialogDismissClickListener(TopActivity activity, ConnectMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        this.activity.onStateChanged(this.message);
        this.activity.shownDialogs.get(this.message).dismiss();
    }
}

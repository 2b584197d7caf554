/*
 * Puts the receive screen into its finished state after PostDismissRunnable posts this to a
 * handler. It dismisses the wait dialog, hides the arrows, SSID panel, wait message, progress
 * image and terminate button, and shows the close, gallery, share and reconnect buttons. The
 * parent field gives it the activity.
 */
package com.syreria.app.photo_receiver;

import android.app.AlertDialog;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

final class ConnectDoneRunnable implements Runnable {
    private final AlertDialog dialog;
    private final boolean notify;
    final PostDismissRunnable parent;

    ConnectDoneRunnable(PostDismissRunnable parent, AlertDialog dialog, boolean notify) {
        super();
        this.parent = parent;
        this.dialog = dialog;
        this.notify = notify;
    }

    @Override
    public final void run() {
        try {
            dialog.dismiss();
            parent.activity.hideArrows();

            parent.activity.closeButton.setVisibility(View.VISIBLE);
            parent.activity.galleryButton.setVisibility(View.VISIBLE);
            parent.activity.shareButton.setVisibility(View.VISIBLE);

            // findViewById searches the activity's current layout, and a null result throws at the
            // next line.
            LinearLayout layout = (LinearLayout) parent.activity.findViewById(R.id.linearLayoutSSID);
            layout.setVisibility(View.INVISIBLE);

            parent.activity.waitMessage.setVisibility(View.INVISIBLE);
            parent.activity.progressImage.setVisibility(View.INVISIBLE);
            parent.activity.terminateButton.setVisibility(View.GONE);
            parent.activity.reconnectButton.setVisibility(View.VISIBLE);

            // msgOtherError is sent only when notify is set; the views change either way.
            if (notify) {
                Message msg = Message.obtain();
                msg.what = parent.activity.msgOtherError;
                parent.activity.messageHandler.sendMessage(msg);
            }
        } catch (Exception ex) {
            // Any exception is logged here, and the view changes and message after the failing
            // step do not run.
            ReceiverUtils.logError("接続終了", ex);
        }
    }
}

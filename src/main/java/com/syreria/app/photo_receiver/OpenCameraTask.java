package com.syreria.app.photo_receiver;

import android.os.Message;

/**
 * Opens the camera connection and reports the outcome to callbackHandler as a message code.
 */
final class OpenCameraTask implements Runnable {
    final TopActivity activity;

    OpenCameraTask(TopActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // Uses the name field as the identifier and a 35000 ms timeout. Back-key cancellation
            // can set closing while this blocks.
            long errorCode = this.activity.ffirControl.Open(this.activity.nameEdit.getText().toString(), 35000);
            // The user cancelled during Open. Send 101, and if Open succeeded anyway, offer the
            // undo dialog.
            if(this.activity.closing) {
                this.activity.closing = false;
                Message m = Message.obtain();
                m.what = 101;
                this.activity.callbackHandler.sendMessage(m);
                if(0L == errorCode) {
                    this.activity.showUndoDialog();
                }
            } else {
                this.activity.switchDialog.dismiss();
                Message m = Message.obtain();
                // Error 4102 is passed through as its own code. Any other non-zero result becomes
                // 103, and success becomes 102.
                if(0L != errorCode) {
                    if(4102L == errorCode) {
                        m.what = 4102;
                        this.activity.callbackHandler.sendMessage(m);
                    } else {
                        m.what = 103;
                        this.activity.callbackHandler.sendMessage(m);
                    }
                } else {
                    m.what = 102;
                    this.activity.callbackHandler.sendMessage(m);
                }
            }
        } catch(Exception e) {
            ReceiverUtils.logError("カメラ接続", e);
        }

    }
}

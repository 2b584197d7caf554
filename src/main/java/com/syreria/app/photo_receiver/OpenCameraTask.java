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
            long errorCode = this.activity.ffirControl.Open(this.activity.nameEdit.getText().toString(), this.activity.timeoutMs);
            // The user cancelled during Open. Send msgEnableButton, and if Open succeeded anyway, offer the
            // undo dialog.
            if(this.activity.closing) {
                this.activity.closing = false;
                Message m = Message.obtain();
                m.what = this.activity.msgEnableButton;
                this.activity.callbackHandler.sendMessage(m);
                if(0L == errorCode) {
                    this.activity.showUndoDialog();
                }
            } else {
                this.activity.switchDialog.dismiss();
                Message m = Message.obtain();
                // The busy error is passed through as its own code. Any other non-zero result becomes
                // msgCannotConnect, and success becomes msgConnecting.
                if(0L != errorCode) {
                    if(ControlFFIR.SDK_ERRCODE_BUSY == errorCode) {
                        m.what = ControlFFIR.SDK_ERRCODE_BUSY;
                        this.activity.callbackHandler.sendMessage(m);
                    } else {
                        m.what = this.activity.msgCannotConnect;
                        this.activity.callbackHandler.sendMessage(m);
                    }
                } else {
                    m.what = this.activity.msgConnecting;
                    this.activity.callbackHandler.sendMessage(m);
                }
            }
        } catch(Exception e) {
            ReceiverUtils.logError("カメラ接続", e);
        }

    }
}

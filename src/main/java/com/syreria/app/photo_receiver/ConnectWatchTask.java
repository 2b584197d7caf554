/*
 * One poll of the connect state: it starts the connect thread when the switch dialog is up,
 * acknowledges a cancel flagged by closing, or otherwise reschedules the activity's switchApTask
 * after pollIntervalMs.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;
import android.os.Message;

final class ConnectWatchTask implements Runnable {
    final ConnectWatchStarter owner;
    private final Handler handler;

    ConnectWatchTask(ConnectWatchStarter owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            // While the switch dialog is showing, startConnectThread runs and no repost is made here.
            if(this.owner.activity.switchDialog.isShowing()) {
                this.owner.activity.startConnectThread();
            } else if(this.owner.activity.closing) {
                // The flag is cleared before msgEnableButton is sent, so a single back-key cancel
                // is reported only once.
                this.owner.activity.closing = false;
                Message m = Message.obtain();
                m.what = this.owner.activity.msgEnableButton;
                this.owner.activity.callbackHandler.sendMessage(m);
            } else {
                // Neither condition holds yet, so the check is tried again later through
                // switchApTask.
                this.handler.postDelayed(this.owner.activity.switchApTask, this.owner.activity.pollIntervalMs);
            }
        } catch(Exception e) {
            ReceiverUtils.logError("接続切り替え", e);
        }

    }
}

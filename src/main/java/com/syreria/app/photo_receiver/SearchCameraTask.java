/*
 * Handler task that searches for a camera with a fixed SSID filter and a 3000 ms limit, and logs
 * any exception.
 */
package com.syreria.app.photo_receiver;

final class SearchCameraTask implements Runnable {
    final SearchThreadStarter owner;

    SearchCameraTask(SearchThreadStarter owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            long errorCode = this.owner.owner.activity.ffirControl.Detect("FUJIFILM-", 3000L);
            // Only SDK_ERROR shows the canNotConnect dialog. Other results produce no dialog here.
            if(ControlFFIR.SDK_ERROR == errorCode) {
                this.owner.owner.activity.showDialog(ConnectMessage.canNotConnect);
            }
        } catch(Exception e) {
            ReceiverUtils.logError("カメラ検索", e);
        }

    }
}

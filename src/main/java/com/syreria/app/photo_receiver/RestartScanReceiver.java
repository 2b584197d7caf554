package com.syreria.app.photo_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the rescan that CameraFilter starts and picks the camera from them.
 */
final class RestartScanReceiver extends BroadcastReceiver {
    final ControlFFIR controller;

    RestartScanReceiver(ControlFFIR controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.controller.searchCamera();
    }
}

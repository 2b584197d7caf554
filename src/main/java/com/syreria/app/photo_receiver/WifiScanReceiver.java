package com.syreria.app.photo_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the scan results of a detection: each result is counted and run through CameraFilter.
 */
final class WifiScanReceiver extends BroadcastReceiver {
    final ControlFFIR controller;

    WifiScanReceiver(ControlFFIR controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ControlFFIR.startScanCount++;
        this.controller.CameraFilter();
    }
}

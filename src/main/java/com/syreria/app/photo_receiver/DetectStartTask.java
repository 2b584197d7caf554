/*
 * Starts a camera search on the controller: it announces SDK_EVENTTYPE_SEARCHING, marks detection
 * as running, adjusts the Wi-Fi setting, launches a DetectWaitTask watchdog thread and then starts
 * the scan. Any exception along the way is reported as SDK_EVENTTYPE_ERROR and leaves the state
 * undetected.
 */
package com.syreria.app.photo_receiver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Message;

final class DetectStartTask implements Runnable {
    final ControlFFIR controller;

    DetectStartTask(ControlFFIR controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Message l_msg = Message.obtain();
        // The searching message is sent before detection starts.
        l_msg.what = ControlFFIR.SDK_EVENTTYPE_SEARCHING;
        ControlFFIR.s_handler.sendMessage(l_msg);
        // Set before the watchdog starts because DetectWaitTask only loops while the state is
        // detecting; if it were set later, the watchdog could exit at once.
        this.controller.m_detectStatus = DetectState.detecting;

        try {
            this.controller.m_detectStartTime = System.currentTimeMillis();
            WifiManager l_wifiMan = (WifiManager)ControlFFIR.s_activity.getSystemService(Context.WIFI_SERVICE);
            this.controller.changeWifiSetting(l_wifiMan, true);
            // The watchdog starts before startScan so its 20-second count is already running while
            // the scan runs.
            Thread t = new Thread(new DetectWaitTask(this));
            t.start();
            this.controller.startScan(l_wifiMan, false);
        } catch (Exception e) {
            // On failure, the error message with arg1 0 and the target SSID is sent, and the state
            // becomes undetected.
            Message l_resultMsg = Message.obtain();
            l_resultMsg.what = ControlFFIR.SDK_EVENTTYPE_ERROR;
            l_resultMsg.arg1 = 0;
            l_resultMsg.obj = ControlFFIR.strTargetSSID;
            ControlFFIR.s_handler.sendMessage(l_resultMsg);
            this.controller.m_detectStatus = DetectState.undetected;
        }

    }
}

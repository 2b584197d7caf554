/*
 * Background loop that keeps a camera found, connected and sent GPS info until
 * m_bIsStopGPSAssistFlg is set. Each pass detects when idle, waits for detection to finish, drops
 * a result whose SSID differs from the filter, opens a connection, sends GPS info while connected,
 * then sleeps 200 ms when connected or 10 s otherwise. The stop flag is checked between steps.
 */
package com.syreria.app.photo_receiver;

final class GpsAssistTask implements Runnable {
    final ControlFFIR controller;

    GpsAssistTask(ControlFFIR controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        try {
            this.controller.m_GPSAssistStatus = GpsAssistState.assisting;

            while(!this.controller.m_bIsStopGPSAssistFlg) {
                // With && short-circuiting, Detect runs only when neither connected nor searching;
                // SDK_ERROR from it resets the state to undetect for the next pass.
                if((this.controller.m_connStatus == ConnectionState.unconnect || this.controller.m_connStatus == ConnectionState.unconnected) && (this.controller.m_detectStatus == DetectState.undetect || this.controller.m_detectStatus == DetectState.undetected) && this.controller.Detect(ControlFFIR.s_strCameraSSIDFilter, 20000L) == ControlFFIR.SDK_ERROR) {
                    this.controller.m_detectStatus = DetectState.undetect;
                }

                // Polls every 100 ms with no limit of its own until detection leaves the detecting
                // state.
                while(this.controller.m_detectStatus == DetectState.detecting) {
                    Thread.sleep(100L);
                }

                // The match ignores case, and a null detected SSID counts as a mismatch, so only a
                // search that found the filter SSID keeps the detected state.
                if(!ControlFFIR.s_strCameraSSIDFilter.equalsIgnoreCase(ControlFFIR.s_strDetectedCameraSSID)) {
                    this.controller.m_detectStatus = DetectState.undetect;
                }

                if(this.controller.m_bIsStopGPSAssistFlg) {
                    break;
                }

                // Any non-zero result from Open resets both states, so the next pass starts over
                // from detection.
                if((this.controller.m_connStatus == ConnectionState.unconnect || this.controller.m_connStatus == ConnectionState.unconnected) && this.controller.m_detectStatus == DetectState.detected && 0L != this.controller.Open(this.controller.m_strSmartPhoneID, 20000)) {
                    this.controller.m_connStatus = ConnectionState.unconnect;
                    this.controller.m_detectStatus = DetectState.undetect;
                }

                if(this.controller.m_bIsStopGPSAssistFlg) {
                    break;
                }

                if(this.controller.m_connStatus == ConnectionState.connected) {
                    this.controller.SetCameraGPSInfo();
                }

                if(this.controller.m_bIsStopGPSAssistFlg) {
                    break;
                }

                if(this.controller.m_connStatus == ConnectionState.connected) {
                    if(ControlFFIR.m_bIsClosedRequest) {
                        ControlFFIR.m_bIsClosedRequest = false;
                        this.controller.m_connStatus = ConnectionState.unconnect;
                        this.controller.m_detectStatus = DetectState.undetect;
                        // A close request seen while connected resets both states and waits 10 s
                        // before the next search.
                        Thread.sleep(10000L);
                    } else {
                        Thread.sleep(200L);
                    }
                } else {
                    Thread.sleep(10000L);
                }
            }

            // Close is skipped when an error callback or close request already ended the link;
            // those flags are cleared instead so the next run starts without them.
            if(this.controller.m_connStatus == ConnectionState.connected && !ControlFFIR.m_bIsErrorCallBack && !ControlFFIR.m_bIsClosedRequest) {
                this.controller.Close();
            } else {
                if(ControlFFIR.m_bIsErrorCallBack) {
                    ControlFFIR.m_bIsErrorCallBack = false;
                }

                if(ControlFFIR.m_bIsClosedRequest) {
                    ControlFFIR.m_bIsClosedRequest = false;
                }
            }
        } catch (Exception e) {
        }

        // This runs after the catch, so the state returns to unassist even when an exception,
        // including an interrupted sleep, ended the loop and skipped the closing step.
        this.controller.m_GPSAssistStatus = GpsAssistState.unassist;
    }
}

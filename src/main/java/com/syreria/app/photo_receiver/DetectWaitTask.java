/*
 * Watchdog for one search that counts up to 20 seconds while the controller is detecting, then
 * raises ControlFFIR.isDetectCancel. On the next pass it unregisters the active broadcast receiver
 * and sends the search-complete event. If detection leaves the detecting state first, the loop
 * ends without either step.
 */
package com.syreria.app.photo_receiver;

final class DetectWaitTask implements Runnable {
    final DetectStartTask owner;
    Object lock;

    DetectWaitTask(DetectStartTask owner) {
        this.owner = owner;
        this.lock = new Object();
    }

    @Override
    public final void run() {
        long l_waitTime = 0L;

        while(l_waitTime <= 20000L && this.owner.controller.m_detectStatus == DetectState.detecting) {
            try {
                if(!ControlFFIR.isDetectCancel) {
                    synchronized(this.lock) {
                        // Each wait adds a full 1000 ms whether it times out or is woken early, so
                        // the 20 s budget is counted in passes, not measured.
                        this.lock.wait(1000L);
                        l_waitTime += 1000L;
                    }

                    if(l_waitTime >= 20000L) {
                        // Trace: after the 20th wait l_waitTime is 20000 and the flag is set; the
                        // loop test 20000 <= 20000 still passes, so the cancel branch runs on the
                        // following pass.
                        ControlFFIR.isDetectCancel = true;
                    }
                } else {
                    ReceiverUtils.logDebug(ControlFFIR.class.getSimpleName(), "Search Cancel Detect.");
                    this.owner.controller.unregisterBroadcastReceiver(!ControlFFIR.isRestartScan?this.owner.controller.mBroadcastReceiver:this.owner.controller.mRestartBroadcastReceiver);
                    this.owner.controller.SendEventSearchComplete();
                    break;
                }
            } catch (InterruptedException e) {
                // The interrupted wait added no time, so the loop simply tries again with the same
                // count.
                ReceiverUtils.logDebug(ControlFFIR.class.getSimpleName(), "Observe Thread Wait Failed.");
            }
        }
    }
}

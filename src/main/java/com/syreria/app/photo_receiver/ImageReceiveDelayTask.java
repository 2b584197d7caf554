/*
 * Delayed step that queues an ImageReceiveCompletion on the same handler, placing it behind
 * anything already waiting there instead of running it inline.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;

final class ImageReceiveDelayTask implements Runnable {
    final ImageReceiveAnimationListener owner;
    private final Handler handler;

    ImageReceiveDelayTask(ImageReceiveAnimationListener owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.post(new ImageReceiveCompletion(this));
    }
}

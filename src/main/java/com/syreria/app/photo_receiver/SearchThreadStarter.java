/*
 * Body of the thread started by SearchCameraClickListener; it only posts a SearchCameraTask to the
 * handler, so the search itself runs on that handler's thread.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;

final class SearchThreadStarter implements Runnable {
    final SearchCameraClickListener owner;
    private final Handler handler;

    SearchThreadStarter(SearchCameraClickListener owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.post(new SearchCameraTask(this));
    }
}

/*
 * Click handler that finishes the receive activity and then kills the app's own process, so no
 * part of the app keeps running after the click.
 */
package com.syreria.app.photo_receiver;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {
    final ImageReceiveActivity activity;

    ExitClickListener(ImageReceiveActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

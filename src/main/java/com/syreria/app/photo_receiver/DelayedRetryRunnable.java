/*
 * Reposts the activity's pendingTask on the given Handler, delayed by the activity's retryDelay in
 * milliseconds, each time it runs.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;

final class DelayedRetryRunnable implements Runnable {
	final ImageReceiveActivity activity;
	private final Handler handler;
	DelayedRetryRunnable(ImageReceiveActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}
	
	@Override
	public final void run() {
		handler.postDelayed( activity.pendingTask, activity.retryDelay );
	}
}

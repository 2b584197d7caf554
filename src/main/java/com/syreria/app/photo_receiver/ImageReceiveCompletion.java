/*
 * Runs once the receive animation ends. It merges the activity's sampleBitmap into the image,
 * starts the next arrow animation if images are still pending, and then updates the wait indicator
 * and counts one image as finished.
 */
package com.syreria.app.photo_receiver;

import android.os.Message;

// アニメーション完了後の後処理
final class ImageReceiveCompletion implements Runnable {
	final ImageReceiveDelayTask parent;
	ImageReceiveCompletion(ImageReceiveDelayTask task) {
		parent = task;
	}
	
	public final void run() {
		try {
			ImageReceiveActivity.combineImage( parent.owner.activity, parent.owner.activity.sampleBitmap );
			// msgArrowAnimate is sent only while pendingCount is positive.
			if( 0 < parent.owner.activity.pendingCount ) {
				Message msg = Message.obtain();
				msg.what = parent.owner.activity.msgArrowAnimate;
				parent.owner.activity.uiHandler.sendMessage( msg );
			}
			parent.owner.activity.updateWaitVisibility();
			// Only the success path increments finishedCount; both catch blocks skip it and call
			// showSavedDialog(true) instead.
			++parent.owner.activity.finishedCount;
		}
		catch ( Exception ex ) {
			ReceiverUtils.logError( "画像受信アニメーション", ex );
			parent.owner.activity.showSavedDialog( true );
		}
		catch ( OutOfMemoryError ex ) {
			// ここもOOME発生が想定されるポイント
			ReceiverUtils.logError( "画像受信アニメーション", ex );
			parent.owner.activity.showSavedDialog( true );
		}
	}
}

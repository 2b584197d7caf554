/*
 * Runs on a Handler after a camera disconnect while the save-destination dialog may be open. If
 * the dialog is showing, it flags the activity to finish, closes the receiver once, dismisses the
 * dialog, and shows a follow-up dialog picked by the stop reason. Otherwise it reposts the
 * activity's pendingTask after retryDelay.
 */
package com.syreria.app.photo_receiver;

import android.app.AlertDialog;
import android.os.Handler;

// カメラ切断用
final class CameraDisconnectCheck implements Runnable {
	final ImageReceiveActivity activity;
	private final Handler handler;
	private final AlertDialog dialog;
	private final StopReason reason;
	CameraDisconnectCheck(ImageReceiveActivity activity, final AlertDialog dialog,
			final StopReason reason, final Handler handler) {
		this.activity = activity;
		this.dialog = dialog;
		this.reason = reason;
		this.handler = handler;
	}
	
	// カメラ切断用
	// 保存先選択ダイアログ（カメラ切断時）
	public final void run() {
		try {
			if ( this.dialog.isShowing() ) {
				// Setting this makes the next Wi-Fi monitor run stop rescheduling itself and clear
				// the flag.
				activity.finishRequested = true;
				// The completed flag keeps Close from running twice, whichever path closed the
				// receiver first.
				if ( !activity.completed ) {
					// 正常完了時にはClose済
					activity.receiverControl.Close();
					activity.completed = true;
				}
				this.dialog.dismiss();
				// Reasons other than limit and memoryFull show no further dialog.
				if ( StopReason.limit == this.reason ) {
					ImageReceiveActivity.showImageOverDialog(activity);
				}
				else if ( StopReason.memoryFull == this.reason ) {
					ImageReceiveActivity.showMemoryFullDialog(activity);
				}
			}
			else {
				// 選択完了まで続く
				handler.postDelayed( activity.pendingTask, activity.retryDelay );
			}
		}
		catch ( Exception e ) {
			// Errors are only logged, and no retry is posted in that case.
			ReceiverUtils.logError( "カメラ切断", e );
		}
	}
}

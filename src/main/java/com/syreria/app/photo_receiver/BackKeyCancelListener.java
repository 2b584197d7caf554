/*
 * Handles keys on the saved dialog: the BACK key dismisses it and calls the activity's
 * showSavedDialog with false.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;
import android.view.KeyEvent;

// 保存済みダイアログのキャンセル
final class BackKeyCancelListener implements DialogInterface.OnKeyListener {
	final ImageReceiveActivity activity;
	BackKeyCancelListener(ImageReceiveActivity activity) {
		this.activity = activity;
	}
	
	// 保存済みダイアログ
	// back操作処理
	@Override
	public final boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
		if( KeyEvent.KEYCODE_BACK == keyCode ) {
			dialog.dismiss();
			activity.showSavedDialog( false );
		}
		// Returning false leaves the key event unconsumed, so the dialog's own key handling still
		// runs.
		return false;
	}
}

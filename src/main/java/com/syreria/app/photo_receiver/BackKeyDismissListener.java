/*
 * Handles keys on the save-destination dialog the same way: BACK dismisses it and calls
 * showSavedDialog(false) on the activity.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;
import android.view.KeyEvent;

// 保存先選択ダイアログのサスペンドイベント
final class BackKeyDismissListener implements DialogInterface.OnKeyListener {
	final ImageReceiveActivity activity;
	BackKeyDismissListener(ImageReceiveActivity activity) {
		this.activity = activity;
	}
	
	// 保存先選択ダイアログ
	// BACK操作（サスペンド）
	@Override
	public final boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
		if( KeyEvent.KEYCODE_BACK == keyCode ) {
			dialog.dismiss();
			activity.showSavedDialog( false );
		}
		// False means the event is not consumed here, so the dialog's default handling also sees
		// the BACK key.
		return false;
	}
}

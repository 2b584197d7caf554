/*
 * Cancel button of the save-destination dialog: a click calls showSavedDialog(false), the same
 * call the BACK key listeners make.
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;

// 保存先選択ダイアログのキャンセルボタン
final class CancelButtonListener implements DialogInterface.OnClickListener {
	final ImageReceiveActivity activity;
	CancelButtonListener(ImageReceiveActivity activity) {
		this.activity = activity;
	}
	
	// 保存先選択ダイアログ
	// キャンセルボタン
	@Override
	public final void onClick( final DialogInterface dialog, int which ) {
		activity.showSavedDialog( false );
	}
}

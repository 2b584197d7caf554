/*
 * Cancel button of the saved dialog: a click ignores the dialog and button index and only calls
 * showSavedDialog(false).
 */
package com.syreria.app.photo_receiver;

import android.content.DialogInterface;

// 保存済みダイアログのボタン操作
final class CancelClickListener implements DialogInterface.OnClickListener {
	final ImageReceiveActivity activity;
	CancelClickListener(ImageReceiveActivity activity) {
		this.activity = activity;
	}
	
	// キャンセルボタン
	@Override
	public final void onClick( final DialogInterface dialog, int which ) {
		activity.showSavedDialog( false );
	}
}

/*
 * Runs after a dialog is shown, creating a WifiConnectionMonitor for the given SSID and posting it
 * to the handler at once to start the connection checks.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;

// ダイアログ表示後の接続監視
final class WifiCheckPoster implements Runnable {
	final ImageReceiveActivity activity;
	private final Handler handler;
	private final String ssid;
	WifiCheckPoster(ImageReceiveActivity activity, Handler handler, String ssid) {
		this.activity = activity;
		this.handler = handler;
		this.ssid = ssid;
	}
	
	// 接続監視
	@Override
	public final void run() {
		Runnable checkWifi = new WifiConnectionMonitor( this, this.ssid, handler );
		handler.post( checkWifi );
	}
}

/*
 * Checks once whether Wi-Fi is on and still connected to the expected SSID. While it is, it
 * reschedules the activity's connectionMonitor after monitorDelay; if not, it sends
 * msgSaveAndClose to the UI handler. A set finishRequested flag ends the checks instead.
 */
package com.syreria.app.photo_receiver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

final class WifiConnectionMonitor implements Runnable {
	final WifiCheckPoster poster;
	private final String ssid;
	private final Handler handler;
	WifiConnectionMonitor(WifiCheckPoster poster, String ssid, Handler handler) {
		this.poster = poster;
		this.ssid = ssid;
		this.handler = handler;
	}
	
	// 接続監視
	@Override
	public final void run() {
		try {
			if ( poster.activity.finishRequested ) {
				// Clearing the flag consumes the stop request, so a later monitoring round starts
				// without it.
				poster.activity.finishRequested = false;
				return;
			}
			WifiManager wm = ( WifiManager )poster.activity.getSystemService( Context.WIFI_SERVICE );
			// The comparison is exact, so ssid must match the form getSSID returns, including any
			// surrounding quotes.
			if ( wm.isWifiEnabled() && this.ssid.equals(
				wm.getConnectionInfo().getSSID() )
			) {
				// 1秒後にまたチェックする
				handler.postDelayed( poster.activity.connectionMonitor, poster.activity.monitorDelay );
			}
			else {
				// 切断を通知
				poster.activity.finishRequested = false;
				// This is a one-time notice: no further check is posted after it.
				Message msg = Message.obtain();
				msg.what = poster.activity.msgSaveAndClose;
				poster.activity.uiHandler.sendMessage( msg );
			}
		}
		catch ( Exception e )  {
			ReceiverUtils.logError( "接続監視", e );
		}
	}
}

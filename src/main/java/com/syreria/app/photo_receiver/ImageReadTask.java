package com.syreria.app.photo_receiver;

import android.os.Message;

// 画像情報と画像データを受信し、結果をUIに通知する
final class ImageReadTask implements Runnable {
	final ImageReceiveActivity activity;
	ImageReadTask(ImageReceiveActivity activity) {
		this.activity = activity;
	}
	
	public final void run() {
		try {
			ReceiverUtils.logMemoryUsage( "Heap(受信開始)" );
			ImageInfo imageInfo = new ImageInfo();
			// 画像情報を取得
			activity.readControl.ReadImageInfo(
				1,
				null,
				imageInfo
			);
			// dataSize sizes a Java array, so it must fit an int; negatives and values above
			// Integer.MAX_VALUE are rejected before allocating.
			if ( imageInfo.dataSize < 0 || imageInfo.dataSize > Integer.MAX_VALUE ) {
				throw new Exception( "画像サイズが不正です。" );
			}
			activity.expectedLength = ( int )( imageInfo.dataSize );
			activity.receiveBuffer = new byte[]{ ( byte )0xf8, ( byte )0x9f };
			// This full-size allocation is where OutOfMemoryError is expected; that path sends
			// msgResetView but leaves finishedCount unchanged.
			activity.receiveBuffer = new byte[ activity.expectedLength ];
			// データブロック受信
			long ret = activity.readControl.ReadImage(
				1,
				activity.receiveBuffer,
				activity.expectedLength
			);
			// Any nonzero ReadImage result counts as failure and is reported as msgResetView
			// instead of msgStart.
			if ( 0 != ret ) {
				throw new Exception( "画像取得に失敗しました。" );
			}
			Message msg = Message.obtain();
			msg.what = activity.msgStart;
			activity.uiHandler.sendMessage( msg );
		}
		catch ( Exception ex ) {
			activity.updateWaitVisibility();
			++activity.finishedCount;
			// 失敗通知
			Message msg = Message.obtain();
			msg.what = activity.msgResetView;
			activity.uiHandler.sendMessage( msg );
			ReceiverUtils.logError( "画像受信", ex );
		}
		catch ( OutOfMemoryError ex ) {
			// OOMEが出るポイント
			Message msg = Message.obtain();
			msg.what = activity.msgResetView;
			activity.uiHandler.sendMessage( msg );
			ReceiverUtils.logError( "画像受信", ex );
			activity.showSavedDialog( true );
		}
	}
}

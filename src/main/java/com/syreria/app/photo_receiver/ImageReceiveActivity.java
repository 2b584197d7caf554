/*
 * Runs the screen that receives photos from a camera and stacks them into a growing collage.
 * ControlFFIR events and the activity's own message codes all arrive in handleMessage. An
 * add-image event starts one receive cycle: the arrow animation plus an ImageReadTask thread. A
 * receive-complete event saves the bytes, registers the file, builds a square thumbnail and a
 * shadowed preview, then starts an animation whose listener gets the image index. The flags busy,
 * animationCount, finishedCount and pendingCount keep to one cycle at a time. onWindowFocusChanged
 * fills thumbnailSize and gridOffsets, which the receive and drawing path reads.
 */
package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

/**
 * Implements Handler.Callback so that both uiHandler and messageHandler, built in onCreate,
 * deliver to the same handleMessage.
 */
public class ImageReceiveActivity extends Activity implements Handler.Callback {
	
	/**
	 * Extra tilt in degrees, added to the EXIF rotation of each stacked image. It is picked by
	 * (savedCount - 1) % 5, so the sixth image reuses the first entry's tilt of 0.
	 */
	private final int[] rotationOffsets = {
	        0, 5, -15, -4, 12
	};

	/**
	 * Positions on the 640x940 reference screen, which onWindowFocusChanged turns into pixel
	 * offsets in gridOffsets. For example, {370, 470} lies 50 px right of the reference centre
	 * (320, 470), which is 0.078125 of the width, and 0 px below it.
	 */
	private final int[][] positions = {
	        {320, 480}, {370, 470}, {312, 446}, {367, 434}, {323, 450}
	};
	
	// 矢印画像
	TextView waitMessage;
	ImageView progressImage;
	ImageView arrowImage1;
	ImageView arrowImage2;
	ImageView arrowImage3;
    // 受信画像
	private ImageView receiveImage;
	/**
	 * Shows the collage bitmap that drawRotatedImage paints and that combineImage reads back for
	 * the next image.
	 */
	ImageView combineView;
	// 受信完了・撮影日時のテキスト
    TextView receiveCompleteView;
    TextView dateTakenView;
    String receiveCompleteText;
	String dateTakenText; 
	
    // 撮影情報のレイアウト
    RelativeLayout receiveCompleteLayout;
    RelativeLayout dateTakenLayout;
    
    // ボタン
    Button terminateButton;
    Button reconnectButton;
    Button closeButton;
    Button galleryButton;
    Button shareButton;
    // 背景
    LinearLayout rootLayout;
    BitmapDrawable backgroundDrawable;
    Bitmap backgroundBitmap;
    Bitmap tiledBitmap;
    // サムネイル
    LinearLayout thumbnailLayout1;
    LinearLayout thumbnailLayout2;
    int thumbnailSize;
    /**
     * One slot per allowed image (maxImages is 30), written at index savedCount - 1 when a
     * thumbnail is built.
     */
    Bitmap[] thumbnails = new Bitmap[30];
    
    // スイッチエリア
    private View switchArea;
    
    // カメラ制御
	ControlFFIR readControl;
	ControlFFIR receiverControl;
	
    // カメラ通信のハンドラー
    Handler messageHandler;
    Handler uiHandler;
    
    // 基準画面サイズ
    private final int referenceWidth = 640;
    /**
     * Together with referenceWidth, this gives the reference centre (320, 470) that positions is
     * measured from.
     */
    private final int referenceHeight = 940;
    private final int boxWidth = 480;
    private final int boxHeight = 480;
    
    // 結果取得用の値
    final int activityRequestCode = 1001;
    final String fileUriPrefix = "file://";
    final String savePath = "/fujifilm/Photo Receiver";
    
    /**
     * These codes share the msg.what space with the ControlFFIR event constants, because both
     * switches in handleMessage test the same field.
     */
    final int msgStart = 201;
    final int msgResetView = 202;
    final int msgSaveAndClose = 203;
    final int msgOtherError = 204;
    final int msgArrowAnimate = 205;
    
    // 最大受信枚数
    final int maxImages = 30;
 
    // 接続監視
    final int monitorDelay = 1000;
    final int retryDelay = 500;
    /**
     * Created in onCreate as a WifiCheckPoster and first posted after monitorDelay milliseconds.
     */
    Runnable connectionMonitor;
    String fileName;
    String currentPath;
    /**
     * Byte count that a finished transfer must report in msg.arg1. Any other value makes the
     * receive-complete case treat the transfer as failed.
     */
    int expectedLength;
    Bitmap sampleBitmap;
    /**
     * Bytes given to saveImageBytes together with expectedLength. The field is replaced by a new
     * small array once they are saved.
     */
    byte[] receiveBuffer;
    
    // 受信開始数
    private int animationCount = 0;
    
    // 保存済み枚数
    int savedCount = 0;
    /**
     * Set by the save-and-close message and by camera disconnect before the saved-count dialog is
     * shown.
     */
    boolean finishRequested = false;
    
    /**
     * True while a receive cycle is running. It is set when the arrow message is posted and
     * cleared here only on failure paths.
     */
    boolean busy = false;
    /**
     * Counts add-image requests not yet served: raised by every add-image event and lowered by
     * every arrow-animation message.
     */
    public int pendingCount = 0;
    
    /**
     * Makes the layout sizing in onWindowFocusChanged run only on the first focus change.
     */
    private boolean firstFocus = true;
    /**
     * Once msgOtherError sets this, handleMessage returns at once for every later message.
     */
    private boolean stopped = false;
    /**
     * Holds the paths of saved files in receive order. It is written at savedCount before the
     * increment, so the first file lands at index 0.
     */
    String[] savedPaths = new String[maxImages];
    
    // ********************************
    // ユーティリティ
    // ********************************
    // 接続終了確認
    final void showDisconnectDialog() {
    	// Asks whether to end the connection, showing the current SSID above the message. OK goes
    	// to ConfirmDialogListener and Cancel to NoOpDialogListener. If the heap runs out, the
    	// code falls back to the saved-count dialog with finishing.
    	try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			
			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			alertDialog.setMessage(wifiInfo.getSSID() 
									+ "\n" + getText(R.string.DLG_TEXT_DISCONNECT).toString());
			
			alertDialog.setPositiveButton(getText(R.string.DLG_BUTTON_OK).toString(), new ConfirmDialogListener(this));
			alertDialog.setNegativeButton(getText(R.string.DLG_BUTTON_CANCEL).toString(), new NoOpDialogListener(this));
			alertDialog.show();
			
		} catch (Exception e) {
			ReceiverUtils.logError("接続終了確認ダイアログ", e);
		} catch (OutOfMemoryError e) {
			ReceiverUtils.logError("接続終了確認ダイアログ", e);
			showSavedDialog(true);
		}
	}
	
    // 受信終了数（成功・失敗とも）
	int finishedCount = 0;
	/**
	 * Pixel offsets for the five stacking slots. They stay zero until onWindowFocusChanged scales
	 * positions to the display.
	 */
	private int[][] gridOffsets = {new int[2], new int[2], new int[2], new int[2], new int[2]};
	// ローテート表示
	final void drawRotatedImage(Bitmap original, Bitmap combined) {
    	// Paints original onto combined, fitted into receiveImage's box with its aspect kept,
    	// centred in combineView and shifted by the slot offset. It is then turned by the EXIF
    	// rotation plus the slot tilt. Example: a 300x300 box and a 4000x3000 photo give width 300
    	// and height 300*3000/4000 = 225. In a 720x1000 combineView, left = 210 and top = 387,
    	// each plus the offset. savedCount must already be at least 1, because the slot is
    	// savedCount - 1.
    	Canvas canvas = new Canvas(combined);
    	// ImageViewのサイズを取得
		int width = receiveImage.getWidth();
		int height = receiveImage.getHeight();
    	
    	// 縦横サイズを調整
		if (height > width) {
			// A box taller than it is wide gets its maximum height capped at the photo's own
			// height.
			receiveImage.setMaxHeight(original.getHeight());
		}
		// resize to rotate
		if (original.getWidth() > original.getHeight()) {
			height = (width * original.getHeight()) / original.getWidth();
		} else {
			width = (height * original.getWidth()) / original.getHeight();
		}
		
		// The slot index wraps over the five offsets. The seventh image (savedCount 7) uses slot
		// 1, the same as the second.
		final int left = (combineView.getWidth() - width) / 2 + gridOffsets[(savedCount - 1) % gridOffsets.length][0];
		final int top = (combineView.getHeight() - height) / 2 + gridOffsets[(savedCount - 1) % gridOffsets.length][1];
		// ローテート
		canvas.rotate(this.readExifRotation() + rotationOffsets[(savedCount - 1) % rotationOffsets.length],
				width/2 + left, height/2 + top);
		// ペーストする領域
		Rect src = new Rect(0,0,original.getWidth(),original.getHeight());
		// ペースト先座標
		Rect dst = new Rect(left, top, left + width, top + height);
		// ペースト
		canvas.drawBitmap(original, src, dst, null);
		// Setting the result on combineView is what lets the next combineImage call copy it and
		// draw the next photo on top.
		combineView.setImageBitmap(combined);
	}

	/**
	 * Shows a connection-release message that this method never dismisses itself. It stores a
	 * CameraDisconnectCheck built with that dialog, the reason and a new main-thread Handler in
	 * pendingTask. It then starts a DelayedRetryRunnable thread given the same Handler.
	 */
	void showUndoConnectDialog(final StopReason reason) {
    	try {
    		// 接続解除中ダイアログを表示
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    		alertDialogBuilder.setMessage(getResources().getString(R.string.DLG_TEXT_UNDO_CONNECT));
    		
    		final AlertDialog alertDialog = alertDialogBuilder.create();
    		alertDialog.show();
    		
    		Handler dialogHandler = new Handler();
    		pendingTask = new CameraDisconnectCheck(this, alertDialog, reason, dialogHandler);
    		new Thread(new DelayedRetryRunnable(this, dialogHandler)).start();
    		
    	} catch (Exception e) {
    		ReceiverUtils.logError("カメラ接続のクローズ", e);
    	}
    }
	/**
	 * Replaced on every showUndoConnectDialog call; only the latest check is kept.
	 */
	Runnable pendingTask;

	/**
	 * Shows how many images were saved, formatted from savedCount. PostDismissRunnable gets the
	 * dialog and willFinish and runs 1500 ms later. Many out-of-memory handlers here call this
	 * with true as their fallback.
	 */
	void showSavedDialog(boolean willFinish) {
    	try {
    		// 画像受信数表示ダイアログを表示
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    		alertDialogBuilder.setMessage(String.format(getResources().getString(R.string.DLG_TEXT_IMAGE_SAVED_SMARTPHONE), savedCount));
    		
    		final AlertDialog alertDialog = alertDialogBuilder.create();
    		alertDialog.show();
    		
    		final Handler alertHandler = new Handler();
    		
    		Runnable dismissDialog = new PostDismissRunnable(this, alertHandler, alertDialog, willFinish);
    		alertHandler.postDelayed(dismissDialog, 1500);
    		
    	} catch (Exception e) {
    		ReceiverUtils.logError("接続終了ダイアログ", e);
    	}
    }

    // ********************************
    // 他クラスから呼ばれる処理
    // ********************************
	// 受信上限到達ダイアログ
	static void showImageOverDialog(ImageReceiveActivity activity) {
		// Static, so other classes can raise it with the activity. The message is formatted with
		// maxImages, which is 30. The OK button and the key listener each get their own listener
		// tied to the activity.
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setMessage(String.format(activity.getResources().getString(R.string.DLG_TEXT_IMAGE_OVER), activity.maxImages));
			alertDialog.setNegativeButton(activity.getText(R.string.DLG_BUTTON_OK).toString(), new CancelClickListener(activity));
			alertDialog.setOnKeyListener(new BackKeyCancelListener(activity));
			alertDialog.show();
		} catch (Exception e) {
			ReceiverUtils.logError("上限到達エラーダイアログ", e);
		} catch (OutOfMemoryError e) {
			ReceiverUtils.logError("上限到達エラーダイアログ", e);
			activity.showSavedDialog(true);
		}
	}

	// 容量不足ダイアログ
	static void showMemoryFullDialog(ImageReceiveActivity activity) {
		// Same pattern as the limit dialog, with no format arguments. The OK button gets
		// CancelButtonListener and keys get BackKeyDismissListener.
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setMessage(activity.getResources().getString(R.string.DLG_TEXT_MEMORY_FULL));
			alertDialog.setNegativeButton(activity.getText(R.string.DLG_BUTTON_OK).toString(), new CancelButtonListener(activity));
			alertDialog.setOnKeyListener(new BackKeyDismissListener(activity));
			alertDialog.show();
		} catch (Exception e) {
			ReceiverUtils.logError("容量不足エラーダイアログ", e);
		} catch (OutOfMemoryError e) {
			ReceiverUtils.logError("容量不足エラーダイアログ", e);
			activity.showSavedDialog(true);
		}
	}

	// 受信画像を重ねて表示
	static void combineImage(ImageReceiveActivity activity, Bitmap bitmap) {
		// Keeps one collage in combineView. The first saved image is drawn onto a blank ARGB_8888
		// bitmap the size of the view. Each later image is drawn onto a mutable copy of the bitmap
		// already shown, so all earlier photos stay underneath.
		try {
			if (activity.savedCount == 1) {
				activity.drawRotatedImage(bitmap,
						Bitmap.createBitmap(activity.combineView.getWidth(), activity.combineView.getHeight(), Bitmap.Config.ARGB_8888));
			} else {
				Bitmap current = ((BitmapDrawable) activity.combineView.getDrawable()).getBitmap();
				// The copy is taken before the shown bitmap is recycled. The view is then emptied
				// so it never draws the recycled bitmap before drawRotatedImage sets the new one.
				Bitmap combined = current.copy(Bitmap.Config.ARGB_8888, true);
				if (current != null && !current.isRecycled()) {
					current.recycle();
				}
				activity.combineView.setImageDrawable(null);
				activity.drawRotatedImage(bitmap, combined);
			}
		} catch (Exception e) {
			ReceiverUtils.logError("画像結合", e);
		} catch (OutOfMemoryError e) {
			ReceiverUtils.logError("画像結合", e);
			activity.showSavedDialog(true);
		}
	}

	// サムネイルを先頭に追加（1段目が一杯なら末尾を2段目へ移す）
	static void addThumbnailView(ImageReceiveActivity activity, Bitmap bitmap, int index) {
		// Row 1 holds up to 15 thumbnails, with the newest first. From the 16th image (index 15)
		// on, row 1's last child moves to the front of row 2 before the new view goes to the front
		// of row 1. This matches the 15-per-row width used for thumbnailSize.
		if (index >= 15) {
			View last = activity.thumbnailLayout1.getChildAt(14);
			activity.thumbnailLayout1.removeViewAt(14);
			activity.thumbnailLayout2.addView(last, 0);
		}
		ImageView view = new ImageView(activity.getApplicationContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(activity.thumbnailSize, activity.thumbnailSize));
		view.setImageBitmap(bitmap);
		activity.thumbnailLayout1.addView(view, 0);
	}

    // 矢印を消す
    final void hideArrows() {
        // Clearing the animations matters because the arrow animations repeat forever; hiding
        // alone would leave them attached.
        arrowImage1.setVisibility(View.INVISIBLE);
        arrowImage2.setVisibility(View.INVISIBLE);
        arrowImage3.setVisibility(View.INVISIBLE);

        arrowImage1.clearAnimation();
        arrowImage2.clearAnimation();
        arrowImage3.clearAnimation();
    } 
	
    // EXIFから縦横情報を取得
	private int readExifRotation() {
		// Maps the EXIF orientation of the file at currentPath to 90, 180 or 270 degrees. Any
		// other value, including the mirrored orientations, gives 0. A missing tag makes
		// Integer.valueOf throw NumberFormatException, which the catch logs before 0 is returned.
		int rotation = 0;
		try {
			ExifInterface exifInfo = new ExifInterface(currentPath);
			String orientationString = exifInfo.getAttribute(ExifInterface.TAG_ORIENTATION);
			
			int orientation = Integer.valueOf(orientationString);
			
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			default:
				break;
			}
			
		} catch (Exception e) {
			ReceiverUtils.logError("EXIF縦横情報取得", e);
		} catch(OutOfMemoryError e){
			ReceiverUtils.logError("EXIF縦横情報取得", e);
			showSavedDialog(true);
		}

		return rotation;
	}
	
	// 受信待機中のメッセージ表示を更新
    final void updateWaitVisibility() {
        try {
            // A visible reconnect button marks a connection error, and then the waiting text and
            // spinner are hidden.
            boolean connectError = reconnectButton.isShown();

            waitMessage.setVisibility(connectError ? View.INVISIBLE : View.VISIBLE);
            progressImage.setVisibility(connectError ? View.INVISIBLE : View.VISIBLE);

        } catch (Exception e) {
            ReceiverUtils.logError("受信待機中", e);
        } catch (OutOfMemoryError e) {
        	ReceiverUtils.logError("受信待機中", e);
        	showSavedDialog(true);
        }
    }

	@Override
	public boolean handleMessage(Message msg) {
		// After msgOtherError, every message, including camera events, is dropped here.
		if (stopped) {
			return false;
		}

		// This first switch handles add-image and receive-complete. All other codes go to the
		// second switch below, which runs for every message that gets past the stopped check.
		switch (msg.what) {
        // A new receive cycle is posted only when none is running and every cycle started so far
        // (animationCount) has also been counted in finishedCount. Otherwise the request is
        // only recorded in pendingCount, which the msgArrowAnimate case decrements.
        case ControlFFIR.SDK_EVENTTYPE_ADDIMAGE:
            // 矢印アニメーションと受信の開始を要求
            if (!busy && finishedCount == animationCount) {
                // Trace: at start busy is false and both counts are 0, so the arrow message is
                // posted and pendingCount becomes 1. The arrow case then sets pendingCount to 0
                // and animationCount to 1. A second add-image during that cycle only raises
                // pendingCount.
                Message arrowAnim = Message.obtain();
                arrowAnim.what = msgArrowAnimate;
                messageHandler.sendMessage(arrowAnim);
                busy = true;
            }
            pendingCount++;
            break;
	            
			case ControlFFIR.SDK_EVENTTYPE_RECEIVE_COMPLETE:
	            // 転送完了: 受信サイズを照合
	            try {
	                int current = msg.arg1;

	                // arg1 holds the received byte count. If it differs from expectedLength the
	                // transfer counts as failed: busy is cleared and finishedCount rises, so the
	                // next code 1 can start a cycle again.
	                if (this.expectedLength != current) {
	                    busy = false;
	                    finishedCount++;
	                    this.hideArrows();
	                    this.updateWaitVisibility();
	                } else {
		                // The success path: save the bytes, register the file, record the path,
		                // then build the thumbnail and preview.
		                ReceiverUtils.logMemoryUsage("Heap(受信完了)");
		                // 写真の保存
		                String saved = ReceiverUtils.saveImageBytes(this.receiveBuffer, this.expectedLength);
		                this.receiveBuffer = new byte[]{(byte) 0xf8, (byte) 0x9f};
		                
		                // A null path is handled as storage overflow. The arrows are hidden,
		                // connection release starts with the memory-full reason, and the break
		                // leaves the first switch.
		                if (saved == null) {
		                	// オーバーフロー対応
		                    this.hideArrows();
		                	this.showUndoConnectDialog(StopReason.memoryFull);
		                	break;
		                }
		                
		                // メディア登録
		                new MediaScanClient(this.getApplicationContext(), saved, "image/jpeg");
		                
		                // パスを記録
		                this.currentPath = saved;
		                // The path is recorded before the increment, so savedPaths and thumbnails
		                // share the index savedCount - 1.
		                this.savedPaths[this.savedCount] = saved;
		                this.savedCount++;
	
	                    // サムネイル画像の生成
	                    try {
							// 受信完了テキストを消す
			                receiveCompleteView.setVisibility(View.INVISIBLE);
							dateTakenView.setVisibility(View.INVISIBLE);
							
		                    int targetIndex = savedCount - 1;
		                    Bitmap[] thumbs = this.thumbnails;
		                    String currentPath = this.currentPath;
		                    
		                    Bitmap rawBitmap = null;
		                    
		                    BitmapFactory.Options bmpFac = new BitmapFactory.Options();
		                    bmpFac.inJustDecodeBounds = true;
		                    // Decoding with inJustDecodeBounds only fills outWidth and outHeight,
		                    // so the size is known without loading any pixels.
		                    BitmapFactory.decodeFile(currentPath, bmpFac);
		                    int scaleX = bmpFac.outWidth / thumbnailSize + 1;		// 画像横サイズから横比率割り出し
		                    int scaleY = bmpFac.outHeight / thumbnailSize + 1;	// 画像縦サイズから縦比率割り出し
		                    // Taking the smaller ratio keeps the short side at least
		                    // thumbnailSize. For a 4000x3000 photo and thumbnailSize 46, scaleX is
		                    // 87 and scaleY is 66, so 66 is used. The decoder rounds inSampleSize
		                    // down to a power of two, here 64, which gives about 63x47.
		                    int scale = Math.min(scaleX, scaleY);  // 縦横比率のうち、小さい方を縮小比率とする
		        
		                    bmpFac.inJustDecodeBounds = false;
		                    bmpFac.inSampleSize = scale;
		                    rawBitmap = BitmapFactory.decodeFile(currentPath, bmpFac);
		        
		                    // 指定サイズに縮小したbitmapを、正方形の格好に切り取る
		                    int w = rawBitmap.getWidth();
		                    int h = rawBitmap.getHeight();
		                    // The shorter side sets the square edge, and zoom scales that edge to
		                    // exactly thumbnailSize pixels.
		                    int edge = Math.min(w, h); 
		                    float zoom = (float)thumbnailSize / (float)edge;
		                    Matrix m = new Matrix();
		                    m.postScale(zoom, zoom);
		                  					
		                    int rotation = readExifRotation();																// EXIFから縦と横の情報を取得
		                    m.postRotate(rotation);
		                    
		                    int offsetX = w > h ? (w - h) / 2 : 0;		// 横幅が長い場合、左右を切り取る
		                    int offsetY = w > h ? 0 : (h - w) / 2;		// 縦幅が長い場合、上下を切り取る
		                    
		                    // Cuts the centred square and applies the scale and EXIF rotation in
		                    // one step. For 63x47, offsetX is (63-47)/2 = 8 and offsetY is 0.
		                    Bitmap thumb = Bitmap.createBitmap(rawBitmap, offsetX, offsetY, edge, edge, m, true);
		                    // createBitmap can hand back the source bitmap itself, so the source
		                    // is recycled only when a new bitmap came back.
		                    if (!thumb.equals(rawBitmap) && rawBitmap != null && !rawBitmap.isRecycled()) {
			        			rawBitmap.recycle();
			        		}
		                    // サムネイル画像を保持しておく
		                    thumbs[targetIndex] = thumb;
		                    
		                    
							// 小サイズで変換し、アニメーションの準備
			    			try {
			            		ReceiverUtils.logMemoryUsage("Heap(サムネイル加工開始)");
			            		if (this.sampleBitmap != null && !this.sampleBitmap.isRecycled()) {
			            			this.sampleBitmap.recycle();
			            			this.sampleBitmap = null;
			            		}
			            		
			                    // 元画像のファイルパス
			                    String fPath = this.currentPath;
			                    BitmapFactory.Options options = new BitmapFactory.Options();
			                    // 画像サイズを取得
			                    options.inJustDecodeBounds = true;
			                    BitmapFactory.decodeFile(fPath, options);
			        
			                    // Using the larger ratio makes both sides fit receiveImage. For
			                    // 4000x3000 into 300x300 this is max(14, 11) = 14, and the decoder
			                    // rounds it down to 8.
			                    int r = Math.max(options.outWidth / receiveImage.getWidth() + 1,			// 画像横サイズからViewの横比率割り出し
			                    		options.outHeight / receiveImage.getHeight() + 1);		// 画像縦サイズからViewの縦比率割り出し
			        			// 縮小画像生成
			        			options.inJustDecodeBounds = false;
			        			options.inSampleSize = r;
			        			
			        			if (this.sampleBitmap != null && !this.sampleBitmap.isRecycled()) {
				        			this.sampleBitmap.recycle();
				        			this.sampleBitmap = null;
				        		}
			        			this.sampleBitmap = BitmapFactory.decodeFile(fPath, options);
			        			ReceiverUtils.logMemoryUsage("Heap(サムネイル生成完了)");
			        			
			        			// A mutable ARGB_8888 copy is made first, so sampleBitmap can be
			        			// recycled and replaced by the shadowed version built from the
			        			// copy. The copy is then recycled too.
			        			Bitmap bmp = this.sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
			        			// 影付き画像を生成
	                    		if (this.sampleBitmap != null && !this.sampleBitmap.isRecycled()) {
				        			this.sampleBitmap.recycle();
				        			this.sampleBitmap = null;
				        		}
	                    		this.sampleBitmap = ReceiverUtils.addDropShadow(bmp, this.readExifRotation());
	                    		// 不要 Bitmap 削除
		                    	if (bmp != null && !bmp.isRecycled()) {
		                    		bmp.recycle();
		                    	}
		                    	ReceiverUtils.logMemoryUsage("Heap(サムネイル影追加完了)");
			        		} catch (Exception e) {
			        			ReceiverUtils.logError("サムネイル加工", e);
	                        } catch (OutOfMemoryError e) {
	                        	ReceiverUtils.logError("サムネイル加工", e);
	                        	showSavedDialog(true);
	                        }
			        		
		        			// アニメーションとその後の処理
		                    AnimationSet set = new AnimationSet(true);
		                    hideArrows();
		                    
		                    receiveImage.startAnimation(set);
		
		                    set.setAnimationListener(new ImageReceiveAnimationListener(this, targetIndex));
	                    } catch (Exception e) {
	                        // A failure anywhere in building the thumbnail or starting the
	                        // animation ends with the saved-count dialog and finishing.
	                        ReceiverUtils.logError("画像受信アニメーション", e);
	                        showSavedDialog(true);
                        } catch(OutOfMemoryError e){
                        	ReceiverUtils.logError("画像受信アニメーション", e);
                            showSavedDialog(true);
                        }

	                }
	            } catch (Exception e) {
	                // Any exception while handling the completion counts the cycle as finished, so
	                // a later add-image can start a new one.
	                busy = false;
	                finishedCount++;
	                ReceiverUtils.logError("本画像転送完了", e);
	            } catch (OutOfMemoryError e) {
	            	ReceiverUtils.logError("本画像転送完了", e);
	            	showSavedDialog(true);
	            }
				break;
            }

		// Handles the arrow-start message, the camera error and disconnect events, and the
		// activity's own reset, close and error codes.
		switch (msg.what) {
        // The counters move even at the limit. Only when fewer than 30 images are saved are the
        // old preview and image cleared, the arrows started and a new ImageReadTask thread
        // launched.
        case msgArrowAnimate:
            try {
                // pendingCount drops for the request being served. animationCount counts started
                // cycles and is compared with finishedCount in case 1.
                pendingCount--;

                animationCount++;

                // 保存枚数が最大未満のとき
                if (savedCount < maxImages) {

                	// Recycles the previous shadowed preview before a new cycle, so only one
                	// preview bitmap is held at a time.
                	if (this.sampleBitmap != null && !sampleBitmap.isRecycled()) {
            			this.sampleBitmap.recycle();
            			this.sampleBitmap = null;
            		}

                	// 受信画像の表示をクリア
            		if (this.receiveImage != null) {
            			// Clearing the shown image keeps receiveImage from drawing the recycled
            			// preview.
            			this.receiveImage.setImageDrawable(null);
            		}

                    // 矢印アニメーションの再開
                    try {
                        // 文字消去
                        this.waitMessage.setVisibility(View.INVISIBLE);
                        this.progressImage.setVisibility(View.INVISIBLE);

                        // 画像表示
                        this.arrowImage1.setVisibility(View.VISIBLE);
                        this.arrowImage2.setVisibility(View.VISIBLE);
                        this.arrowImage3.setVisibility(View.VISIBLE);

                        // 定数設定
                        final float arrowGap = 31;
                        // All three arrows start 31 px up. Over 800 ms they move to -30, 0 and +30
                        // px while fading from 1 to 0.1, restarting forever, so they end 30 px
                        // apart.
                        final float arrowStep = 30;

                        final long arrowDuration = 800;

                        // アニメーションパーツ生成＆実行
                        TranslateAnimation ta1 = new TranslateAnimation(
                                0, 0, -arrowGap, -arrowStep);
                        ta1.setDuration(arrowDuration);
                        ta1.setRepeatMode(Animation.RESTART);
                        ta1.setRepeatCount(Animation.INFINITE);
                        AlphaAnimation aa1 = new AlphaAnimation(
                                1, 0.1f);
                        aa1.setDuration(arrowDuration);
                        aa1.setRepeatMode(Animation.RESTART);
                        aa1.setRepeatCount(Animation.INFINITE);
                        // An AnimationSet built with true shares one interpolator between its fade
                        // and move.
                        AnimationSet set1 = new AnimationSet(true);
                        set1.addAnimation(aa1);
                        set1.addAnimation(ta1);
                        this.arrowImage1.startAnimation(set1);

                        TranslateAnimation ta2 = new TranslateAnimation(
                                0, 0, -arrowGap, 0);
                        ta2.setDuration(arrowDuration);
                        ta2.setRepeatMode(Animation.RESTART);
                        ta2.setRepeatCount(Animation.INFINITE);
                        AlphaAnimation aa2 = new AlphaAnimation(
                                1, 0.1f);
                        aa2.setDuration(arrowDuration);
                        aa2.setRepeatMode(Animation.RESTART);
                        aa2.setRepeatCount(Animation.INFINITE);
                        AnimationSet set2 = new AnimationSet(true);
                        set2.addAnimation(aa2);
                        set2.addAnimation(ta2);
                        this.arrowImage2.startAnimation(set2);
                        
                        TranslateAnimation ta3 = new TranslateAnimation(
                                0, 0, -arrowGap, arrowStep);
                        ta3.setDuration(arrowDuration);
                        ta3.setRepeatMode(Animation.RESTART);
                        ta3.setRepeatCount(Animation.INFINITE);
                        AlphaAnimation aa3 = new AlphaAnimation(
                                1, 0.1f);
                        aa3.setDuration(arrowDuration);
                        aa3.setRepeatMode(Animation.RESTART);
                        aa3.setRepeatCount(Animation.INFINITE);
                        AnimationSet set3 = new AnimationSet(true);
                        set3.addAnimation(aa3);
                        set3.addAnimation(ta3);
                        this.arrowImage3.startAnimation(set3);

                    } catch (Exception e) {
                        ReceiverUtils.logError("矢印アニメーション", e);
                    } catch(OutOfMemoryError e){
                        this.showSavedDialog(true);
                        ReceiverUtils.logError("矢印アニメーション", e);
                    }

                    // 受信スレッド開始
                    new Thread(new ImageReadTask(this)).start();
                }

            } catch (Exception e) {
                // A failure before the read thread starts is counted as a finished cycle with busy
                // cleared, and the waiting text comes back.
                busy = false;
                finishedCount++;

                this.hideArrows();
                this.updateWaitVisibility();
                ReceiverUtils.logError("画像受信", e);
            } catch (OutOfMemoryError e) {
                this.hideArrows();
                this.updateWaitVisibility();
                ReceiverUtils.logError("画像受信", e);
                this.showSavedDialog(true);
            }
            break;

			// Command or receive errors from the camera hide the arrows and close through the
			// saved-count dialog with finishing.
			case ControlFFIR.SDK_EVENTTYPE_ERROR:
	            //コマンドが送信出来なかったり、受信が出来なかったとき
	            try {
	                this.hideArrows();
	                showSavedDialog(true);
	            } catch (Exception e) {
	               ReceiverUtils.logError("カメラorSDKエラー", e);
	            } catch(OutOfMemoryError e){
                    ReceiverUtils.logError("カメラorSDKエラー", e);
                    this.showSavedDialog(true);
	            }
	            break;

            // Hides the arrows and lets the reconnect button's visibility decide whether the
            // waiting text shows.
            case msgResetView:
                // 再接続結果を受けた後の処理
                this.hideArrows();

                // 待機中メッセージの表示状態を変更
                this.updateWaitVisibility();
                break;

            case msgSaveAndClose:
            	finishRequested = true;
                showSavedDialog(true);
                break;

            case msgOtherError:
                // Setting stopped first makes every message after this one ignored while the
                // connection is released.
                stopped = true;
                showUndoConnectDialog(StopReason.other);
                break;
            case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
            	// Unlike the other close paths, the dialog here is shown with willFinish false.
            	completed = true;
            	finishRequested = true;
            	showSavedDialog(false);
            	break;
		}
		
		// Always returns false, whichever case ran.
		return false;
	}

	/**
	 * Set only by the camera-disconnect event in this class.
	 */
	boolean completed = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == activityRequestCode && data != null) { 

			try {

				Intent restartIntent = new Intent(Intent.ACTION_MAIN);
				restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				PackageManager pm = getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(restartIntent,
						PackageManager.MATCH_DEFAULT_ONLY);

				// After the loop, componentInfo holds the last entry examined even when nothing
				// matched. componentSet is what decides whether it is used.
				ResolveInfo componentInfo = new ResolveInfo();
				boolean componentSet = false;

				// メインActivityのListに対し反復処理
				// リストに同じActivityがいる場合は、
				// そのActivityの情報を componentInfo に入れる
				for (Iterator<ResolveInfo> iterator = list.iterator(); iterator.hasNext();){
					componentInfo = iterator.next();
					// 指定のActivityがある場合
					if(componentInfo.activityInfo.packageName.equals(data.getComponent().getPackageName())){
						componentSet = true;
						break;
					}
				}

				// A fresh intent drops the launcher category that was only needed for the lookup.
				restartIntent = new Intent(Intent.ACTION_MAIN);

				// MainActivityにComponentNameをセットする処理
				// 指定のActivityがある場合は、そのActivityのハンドラをセット
				// 無い場合は、デフォルトハンドラをセット
				if (componentSet) {
                    restartIntent.setClassName(componentInfo.activityInfo.packageName,
                            componentInfo.activityInfo.name);
                } else {
                    restartIntent.setComponent(data.getComponent());
                }

                try{
			        restartIntent.setData(Uri.parse(this.fileUriPrefix +
			        		Environment.getExternalStorageDirectory().toString() + this.savePath));
                    startActivity(restartIntent);
                }catch(Exception e){
                    // If the first start throws (newer platform versions refuse a plain file
                    // address), the intent is started once more without the data, outside any
                    // local catch.
                    restartIntent.setData(null);
                    startActivity(restartIntent);
                }

			} catch (Exception e) {
				ReceiverUtils.logError("onActivityResult", e);
			} catch(OutOfMemoryError e){
				ReceiverUtils.logError("onActivityResult", e);
				showSavedDialog(true);
			}
		}
	}

	@Override 
	public void onBackPressed(){
		// A visible terminate button means the connection is still up, so the user is asked to
		// confirm first. Otherwise the activity finishes and the process is killed before super
		// runs.
		if( terminateButton.isShown() ){
			showDisconnectDialog(); 	// 接続中は接続終了を確認
		}
		else {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Without the required permissions the screen finishes and the process is killed before
    	// any layout is set.
    	if (!ReceiverUtils.hasRequiredPermissions(this)) {
    		finish();
			android.os.Process.killProcess(android.os.Process.myPid());
    		return;
    	}
    	
		setContentView(R.layout.image_recieve);
		
		// Stored in a static field of ReceiverUtils, so that field refers to this activity from
		// here on.
		ReceiverUtils.appContext = this;
		
		try {
            ReceiverUtils.logMemoryUsage("Heap(受信画面遷移)");
			// SSIDを取得
			TextView ssidText = (TextView)findViewById(R.id.textViewSSID);
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ssidText.setText(wifiInfo.getSSID());

			// 画面サイズを取得しておく
			WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			int width = display.getWidth();		  // 画面の横幅を取得
			int height = display.getHeight();		// 画面の高さを取得
			
			backgroundBitmap = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.background_image);
			
			rootLayout = (LinearLayout)findViewById(R.id.linearLayoutImageReceiveRoot);
			
			// 背景が画面より高い場合は縮小
			if (height < backgroundBitmap.getHeight()) {
				float zoom = (float) height / backgroundBitmap.getHeight();
				Matrix m = new Matrix();
		        m.postScale(zoom, zoom);
		        int bx = backgroundBitmap.getHeight() * width /height;
		        int sx = bx > backgroundBitmap.getWidth() ? backgroundBitmap.getWidth() : bx;
		        int sy = backgroundBitmap.getHeight();
		        tiledBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, sx, sy, m, true);
		        
		        // 不要 Bitmap 削除
                if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                	backgroundBitmap.recycle();
                	backgroundBitmap = null;
                }
                
				backgroundDrawable = new BitmapDrawable(tiledBitmap);
		    	// 画面の横幅が画像より大きい場合に、横方向繰り返し
				if (width > tiledBitmap.getWidth()) {
		    		backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
				}
			} else {
				backgroundDrawable = new BitmapDrawable(backgroundBitmap);
		    	// 画面の横幅が画像より大きい場合に、横方向繰り返し
				if (width > backgroundBitmap.getWidth()) {
					backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
				}
			}
			
			rootLayout.setBackgroundDrawable(backgroundDrawable);
			
			waitMessage = (TextView)findViewById(R.id.textViewWaitMessage);
			progressImage = (ImageView)findViewById(R.id.imageViewProgress);
			arrowImage1 = (ImageView)findViewById(R.id.imageViewArrow1);
			arrowImage2 = (ImageView)findViewById(R.id.imageViewArrow2);
			arrowImage3 = (ImageView)findViewById(R.id.imageViewArrow3);
			receiveCompleteView = (TextView) findViewById(R.id.textViewReceiveComplete);
			dateTakenView = (TextView) findViewById(R.id.textViewDateTaken);
			receiveImage = (ImageView)findViewById(R.id.imageViewReceive);
			combineView = (ImageView)findViewById(R.id.imageViewConbine);

			// 受信完了・撮影日時のテキストを保持しておく
			this.receiveCompleteText = receiveCompleteView.getText().toString();
			this.dateTakenText = dateTakenView.getText().toString();
			
			terminateButton = (Button)findViewById(R.id.buttonConnectionTermination);
			reconnectButton = (Button)findViewById(R.id.buttonReconnection);
			closeButton = (Button)findViewById(R.id.buttonClose);
			galleryButton = (Button)findViewById(R.id.buttonGallery);
			shareButton = (Button)findViewById(R.id.buttonShare);
			receiveCompleteLayout = (RelativeLayout)findViewById(R.id.relativeLayoutReceiveComplete);
			dateTakenLayout = (RelativeLayout)findViewById(R.id.relativeLayoutDateTaken);
			thumbnailLayout1 = (LinearLayout)findViewById(R.id.linearLayoutThumbnail1);
			thumbnailLayout2 = (LinearLayout)findViewById(R.id.linearLayoutThumbnail2);
			switchArea = findViewById(R.id.viewSwitchArea);

			// 矢印を見えなくする
			waitMessage.setVisibility(View.INVISIBLE);
			progressImage.setVisibility(View.INVISIBLE);
			arrowImage1.setVisibility(View.INVISIBLE);
			arrowImage2.setVisibility(View.INVISIBLE);
			arrowImage3.setVisibility(View.INVISIBLE);
			receiveCompleteView.setVisibility(View.INVISIBLE);
			dateTakenView.setVisibility(View.INVISIBLE);
			
			// ボタンを見えなくする
			
			closeButton.setVisibility(View.INVISIBLE);
			galleryButton.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			
			// 再接続ボタンを見えなくする
			reconnectButton.setVisibility(View.GONE);
			
			// サムネイルレイアウトを見えなくする
			thumbnailLayout1.setVisibility(View.GONE);
			thumbnailLayout2.setVisibility(View.GONE);
			
			
			// ボタン押下時イベント定義
			terminateButton.setOnClickListener(new DisconnectClickListener(this));
			reconnectButton.setOnClickListener(new ResetClickListener(this));
			closeButton.setOnClickListener(new ExitClickListener(this));
			galleryButton.setOnClickListener(new PickImageClickListener(this));
			shareButton.setOnClickListener(new ShareClickListener(this));
			
			switchArea.setOnClickListener(new TogglePanelClickListener(this));
					
			// 呼び出し元から渡された名前を保持
			this.fileName = getIntent().getExtras().get("name").toString();

			
			receiverControl  = ControlFFIR.GetInstance();
			
			// 通信障害チェック
			boolean stateError = receiverControl.isReceiveLastError();
			
			receiverControl.SetActivity(this);
			
			// ハンドラ取得
			uiHandler = new Handler(this);
			receiverControl.SetHandler(uiHandler);
			
			
			readControl  = ControlFFIR.GetInstance();
			readControl.SetActivity(this);
			
			// Created in onCreate on the main thread, so this handler and uiHandler both run
			// handleMessage on the main looper.
			messageHandler = new Handler(this);

			final String ssid = wifiManager.getConnectionInfo().getSSID();
    		
			try{
				Handler monitorPoster = new Handler();
				// The SSID is captured now so the monitor can compare later connections against
				// it.
				connectionMonitor = new WifiCheckPoster(this, monitorPoster, ssid);
				monitorPoster.postDelayed(connectionMonitor, monitorDelay);
				
			}catch (Exception e) {
				ReceiverUtils.logError("接続監視スレッド", e);
			}
			
			// After a communication error no first cycle is started and terminating is disabled.
			// Otherwise an add-image message sent to itself starts the first receive.
			if (stateError) {
				// 通信エラーの場合
				terminateButton.setEnabled(false);
			} else {
				Message m = Message.obtain();
				m.what = ControlFFIR.SDK_EVENTTYPE_ADDIMAGE;
				messageHandler.sendMessage(m);
			}

		} catch (Exception e) {
			ReceiverUtils.logError("受信画面", e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReceiverUtils.logDebug("ImageReceiveActivity", "ImageReceiveActivity::onDestroy");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only the first call does any work; later calls return before even reaching super.
		if (firstFocus) {
			firstFocus = false;
		} else {
			return;
		}
		super.onWindowFocusChanged(hasFocus);
		
		try {
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
	
			// テキストが収まるように、フォント最適化
			// 矢印のサイズを取得
			LinearLayout rcLayout = (LinearLayout)findViewById(R.id.linearLayoutReceiveComplete);
			// scale relates the arrow's measured height to 75. For example, a 150 px arrow gives
			// 0.5, and a 600 px layout then gives a text width of 300.
			float scale = 75f / (float)arrowImage1.getHeight();
			int width = (int)((float)rcLayout.getWidth() * scale);
			TextView waitMessage = (TextView) findViewById(R.id.textViewWaitMessage);
			int textSize = ReceiverUtils.fitTextSize(waitMessage.getText().toString(), width, display.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));
			// Text is only shrunk, never enlarged: the new size applies only when the scaled
			// current size is larger than the fitted one.
			if (waitMessage.getTextSize() * scale > textSize) {
				waitMessage.setTextSize(textSize);
			}
			TextView receiveComplete = (TextView) findViewById(R.id.textViewReceiveComplete);
			TextView dateTaken = (TextView) findViewById(R.id.textViewDateTaken);
			textSize = ReceiverUtils.fitTextSize(receiveComplete.getText().toString(), width * 2, display.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));
			if (receiveComplete.getTextSize() * scale > textSize) {
				receiveComplete.setTextSize(textSize);
				dateTaken.setTextSize(textSize);
			}
			
			int margin = (int)(10f / scale);
			// Fifteen thumbnails per row. A 720 px display with scale 0.5 gives a margin of 20 and
			// thumbnailSize (720-20)/15 = 46.
			thumbnailSize = (display.getWidth() - margin) / 15;
			
			// 下部レイアウトの高さを調整
			RelativeLayout bottomLayout = (RelativeLayout)findViewById(R.id.relativeLayoutBottom);
			// Starts at two thumbnail rows. The bottom layout keeps its own height if the info
			// layouts are taller than that; otherwise the terminate button's height is added.
			int layoutHeight = thumbnailSize * 2;
			if (receiveCompleteLayout.getHeight() + dateTakenLayout.getHeight() > layoutHeight) {
				layoutHeight = bottomLayout.getHeight();
			} else {
				layoutHeight += terminateButton.getHeight();
			} 
			LinearLayout.LayoutParams relative = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutHeight);
			relative.gravity = Gravity.BOTTOM;
			bottomLayout.setLayoutParams(relative);				
			
			// サムネイル層のサイズを変更
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, thumbnailSize);
			layoutParams.gravity = Gravity.BOTTOM;
			thumbnailLayout1.setLayoutParams(layoutParams);
			thumbnailLayout2.setLayoutParams(layoutParams);
			
			int maxOffsetX = 0, maxOffsetY = 0;
			for (int i = 0; i < positions.length; i++) {
				// Worked case on 720x1280 with {312, 446}: the x rate (312-320)/640 = -0.0125
				// gives -9. The y rate (446-470)/940 ≈ -0.0255 gives -32, since int casts cut
				// toward zero.
				float offsetRate = (float)(positions[i][0] - referenceWidth / 2) / (float)referenceWidth;
				gridOffsets[i][0] = (int)(display.getWidth() * offsetRate);
				if (Math.abs(gridOffsets[i][0]) > maxOffsetX) {
					maxOffsetX = Math.abs(gridOffsets[i][0]);
				}
				offsetRate = (float)(positions[i][1] - referenceHeight / 2) / (float)referenceHeight;
				gridOffsets[i][1] = (int)(display.getHeight() * offsetRate);
				if (Math.abs(gridOffsets[i][1]) > maxOffsetY) {
					maxOffsetY = Math.abs(gridOffsets[i][1]);
				}
			}
			
			// 更新中の写真のサイズを調整
			ViewGroup.LayoutParams params = receiveImage.getLayoutParams();
			int maxWidth = (int)(display.getWidth() * 0.75f);
			int maxHeight = (int)(display.getHeight() * 0.5106383f);
			// The preview is square. If its height plus three times the largest y offset overflows
			// the switch area, the side is the smaller switch-area dimension after subtracting
			// three times the matching largest offset. Otherwise it is the smaller of the two
			// screen-based maxima.
			if (maxHeight + maxOffsetY * 3 > switchArea.getHeight()) {
				params.width = Math.min(switchArea.getWidth() - maxOffsetX * 3, switchArea.getHeight() - maxOffsetY * 3);
				params.height = params.width;
			} else {
				params.width = Math.min(maxWidth, maxHeight);
				params.height = params.width;
			}
			receiveImage.setLayoutParams(params);
			ReceiverUtils.logMemoryUsage("Heap(受信画面生成)");
		} catch (Exception e) {
			ReceiverUtils.logError("文字サイズ調整", e);
		}
	}
}

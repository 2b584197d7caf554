/*
 * Runs the start screen: it sets up the background and the saved user name, then drives camera
 * detection and connection through the ControlFFIR singleton. onCreate restores the name from
 * default SharedPreferences, falling back to the "name" intent extra. onWindowFocusChanged sizes
 * views once they have been measured, and starts detection when the activity is launched with the
 * reconnection extra. ControlFFIR events and the activity's own message codes all arrive in
 * handleMessage, in this order: searching dialog, search result, prompt to switch Wi-Fi to the
 * found AP, connect thread, connecting dialog, camera-mode checks, and finally the image receive
 * screen. initDialogs must fill stateDialogs before showDialog reads it, and shownDialogs keeps
 * the last dialog of each type so that cancel, back and onResume can reach it.
 */
package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Implements Handler.Callback so that one handleMessage serves ControlFFIR events and the
 * activity's own msgEnableButton, msgConnecting and msgCannotConnect codes, which share the
 * msg.what space.
 */
public class TopActivity extends Activity implements Handler.Callback {

	/** アクティビティのコンテキスト */
	Context activityContext = this;

	/** ControlFFIRからの通知用ハンドラ */
	Handler callbackHandler;
	
	/** バックグランドビットマップ表示 */
	private Bitmap backgroundBitmap;
	/**
	 * Set only when the display is shorter than the background image, otherwise null; it is
	 * recycled with the other bitmaps when the receive screen starts.
	 */
	private Bitmap scaledBitmap;
	private BitmapDrawable backgroundDrawable;
	private LinearLayout fullLayout;
	/**
	 * Singleton obtained in onCreate; every detection, close, mode and version call goes through
	 * it.
	 */
	ControlFFIR ffirControl;
	
	/** 自機の名前入力欄 */
	EditTextEx nameEdit;
	
	/** 自機の名前の最大長 */
	private final int maxNameLength = 26;
	
	/** 自機名入力フィルタ */
	@SuppressWarnings("rawtypes") 
	private final InputFilter[] nameFilters = new InputFilter[] {
			new AsciiInputFilter(), new InputFilter.LengthFilter(maxNameLength)};

	/** 自機の名前のキー */
	private final String myNameKey = "myName";
	
	/** 自機の名前 */
	String myName;
	
	/** アクセスポイント名 */
	private String apName;

	/** 空白の表示名 */
	private final String blankName = " ";

	/** 待ち時間(1秒) */
	private final int pollDelayMs = 1000;

	/** 待ち時間(0.5秒) */
	private final int shortDelayMs = 500;
	
	/** 接続ボタン：活性化 */
	final int msgEnableButton = 101;
	
	/** 接続中ダイアログ表示 */
	final int msgConnecting = 102;
	
	/** 接続不可ダイアログ表示 */
	final int msgCannotConnect = 103;

	/** 表示ダイアログ */
	private AlertDialog.Builder dialogBuilder;
	
	/** ダイアログ表示内容 */
	private final Dictionary<ConnectMessage, ConnectionInfo> stateDialogs = new Hashtable<ConnectMessage, ConnectionInfo>();

	/** 表示したダイアログ */
	Dictionary<ConnectMessage, AlertDialog> shownDialogs = new Hashtable<ConnectMessage, AlertDialog>();

	/** アクセスポイント切り替えダイアログ */
	AlertDialog switchDialog;

	/** 接続中アイコン更新タスク */
	Runnable connectingTask;

	/** AP切り替えタイマータスク */
	Runnable switchApTask;

	/** 接続取消タスク */
	Runnable undoTask;
	
	/** タイムアウト(35秒) */
	final int timeoutMs = 35000;
	
	/** 待ちの間隔 */
	final int delayMs = 1000;

	/** 0.5秒 */
	final int pollIntervalMs = 500;

	/** 未取得 */
	private final int noErrorCode = -1;
	
	/** 成功フラグ */
	private final int resultOk = 0;
	
	/** 失敗フラグ */
	private final int resultError = 1;

	/** 初回初期化フラグ */
	private boolean initPending = true;
	
	/** 検出取り消しフラグ */
	private boolean connectionCanceled = false;
	
	/** 閉じましたフラグ */
	boolean closing = false;
	
	/** 画像受信中フラグ */
	boolean receiving = false;
	
	/** カメラ内画像の有無（-1:未取得、0:なし、1:あり） */
	private int imagesInCamera = -1;
	
	/** 接続中アイコンのコマ */
	int waveFrame = 0;

	/** アプリ接続画面の初期化 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The whole body, super.onCreate included, runs only while initPending is still true;
        // onWindowFocusChanged clears the flag on the first focus change.
        if (initPending) {
        	super.onCreate(savedInstanceState);
        	
        	// Static context that ReceiverUtils reads; it is cleared again just before finish in
        	// the image-received case.
        	ReceiverUtils.appContext = this;
        	
            try {
            	// 必要なパーミッションが許可されていることを確認
            	if (!ReceiverUtils.hasRequiredPermissions(this)) {
            		// パーミッションが不足している場合はアプリを終了
            		finish();
            		// finish alone would leave the process running, so it is killed outright when
            		// a required permission is missing.
            		android.os.Process.killProcess(android.os.Process.myPid());
            	} else {
            		// ソフトキーボードの表示を抑止
            		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        			setContentView(R.layout.top);

        			// 画面サイズの取得
        			Display disp = ((WindowManager)
        					getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        			// Raw display size in pixels, used below to decide whether the background must
        			// be scaled and tiled.
        			@SuppressWarnings("deprecation") int dispWidth = disp.getWidth();
        			@SuppressWarnings("deprecation") int dispHeight = disp.getHeight();
            		
        			// resources/drawable配下の画像取得
        			backgroundBitmap = BitmapFactory.decodeResource(
        					getApplicationContext().getResources(), R.drawable.background_image);
        			
        			fullLayout = (LinearLayout)findViewById(R.id.linearLayoutFull);
        	    	// Scales only when the screen is shorter than the image. Example: dispHeight
        	    	// 800, image 1600 tall and 1000 wide, dispWidth 480: scale 0.5, copyWidth
        	    	// 480*1600/800 = 960 (under 1000, so kept), and rows 0 to 799 are scaled to a
        	    	// 480x400 bitmap.
        	    	if (dispHeight < backgroundBitmap.getHeight()) {
        	    		// 画像アスペクト比率の算出
        	    		float scale = ((float)dispHeight) / ((float)backgroundBitmap.getHeight());
        		    	// A uniform scale keeps the aspect ratio, so the image height maps onto
        		    	// the display height.
        		    	Matrix matrix = new Matrix();
        		    	matrix.postScale(scale, scale);
        		    	// 画像本体のスケーリング＋縦方向１／２サイズのトリミング
        		    	int copyWidth = dispWidth * backgroundBitmap.getHeight() / dispHeight;
        		    	// スケーリング後の画像本体を生成
        		    	final int bitmapWidth = copyWidth > backgroundBitmap.getWidth() ? backgroundBitmap.getWidth() : copyWidth;
        		    	// Only the top half of the source rows is copied, so the scaled result is
        		    	// half the display height.
        		    	final int bitmapHeight = backgroundBitmap.getHeight() / 2;
        		    	// createBitmap crops first and then applies the matrix, giving about
        		    	// bitmapWidth*scale by bitmapHeight*scale pixels.
        		    	this.scaledBitmap = Bitmap.createBitmap(
        		    			backgroundBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        		    	// The original is no longer drawn once the scaled copy exists, so its
        		    	// pixel memory is freed here.
        		    	if (null != backgroundBitmap && !backgroundBitmap.isRecycled()) {
        		    		backgroundBitmap.recycle();
        		    	}
        		    	// 背景設定
        		    	backgroundDrawable = new BitmapDrawable(scaledBitmap);
        		    	
        		    	// 横幅が足りない場合のみ繰り返し
        		    	if (dispWidth > this.scaledBitmap.getWidth()) {
        		    		// Tiles only horizontally, and only when the scaled image is narrower
        		    		// than the screen, so it never repeats on wide images.
        		    		backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
        		    	}
        	    	} else {
        	    		// 背景設定
        	    		backgroundDrawable = new BitmapDrawable(backgroundBitmap);
        	    		
        	    		// 横幅が足りない場合のみ繰り返し
        		    	if (dispWidth > backgroundBitmap.getWidth()) {
        		    		// Same horizontal tiling rule for the unscaled image.
        		    		backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
        		    	}
        	    	}
        	    	// 背景設定
        	    	fullLayout.setBackgroundDrawable(backgroundDrawable);
        			
        			// ControlSDKのシングルトンを取得して、ステータスをクリア
        			ffirControl = ControlFFIR.GetInstance();
        			// Clears any event recorded from an earlier session before this activity and
        			// its handler are attached.
        			ffirControl.clearLastEvent();
        			// アクティビティ、ハンドラを設定
        			ffirControl.SetActivity(this);
        			// Both handlers are built on the main thread with this callback, so SDK events
        			// and internal messages are all handled on the UI thread.
        			this.callbackHandler = new Handler(this);
        			ffirControl.SetHandler(callbackHandler);
        			// uiHandler is the target of msgEnableButton from the dialog buttons.
        			uiHandler = new Handler(this);

        			// 自機の名前取得
        			nameEdit = (EditTextEx) findViewById(R.id.editTextMyName);
        			// A saved name wins. Only when none is stored, or it is empty, is the "name"
        			// intent extra used, and that path needs the launching intent to carry extras.
        			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        			myName = sp.getString(myNameKey, null);
        			if (null == myName || myName.equals("")) {
        				// The extra is used only for display here and is not written to
        				// preferences until the user edits it.
        				myName = getIntent().getExtras().get("name").toString();
        			}
        			nameEdit.setText(myName);
        			// 自機名表示欄
        			nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        				// Handles the keyboard action on the name field: it saves, reverts or
        				// keeps the name and then hides the keyboard.
        				@Override
        				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        					String newValue = textView.getText().toString();
        					// Stores only a non-empty value that differs from the current name; an
        					// empty entry is replaced by the held name and nothing is saved.
        					if (!newValue.equals("") && !newValue.equals(TopActivity.this.myName)) {
        						// ユーザー入力された名前を保存
        						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
        								TopActivity.this.activityContext);
        						sp.edit().putString(TopActivity.this.myNameKey,
        								TopActivity.this.nameEdit.getText().toString()).commit();
        					} else if (newValue.equals("")) {
        						// 空の名前をキャンセルして元の値に置き換え
        						newValue = TopActivity.this.myName;
        					}
        					// Updates the in-memory name only when it changed, so an empty entry
        					// leaves myName untouched.
        					if (!newValue.equals(TopActivity.this.myName)) {
        						TopActivity.this.myName = newValue;
        					}
        					
        					// ソフトキーボードを閉じる
        					InputMethodManager imm =
        							(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        					// Hides the soft keyboard that the action key left open.
        					imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
        					
        					// Returning true consumes the editor action, so the default handling
        					// does not run.
        					return true;
        				}
        			});        			
        			// Tapping the field throws away unsaved typing by restoring the held name.
        			nameEdit.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					// 現在の名前で入力欄を初期化
        					TopActivity.this.nameEdit.setText(TopActivity.this.myName);
        					// Reads back the text that was just set, so myName keeps the value
        					// filters allow.
        					TopActivity.this.myName = nameEdit.getText().toString();
        				}
        			});
        			// Input is limited to what AsciiInputFilter lets through and to at most
        			// maxNameLength (26) characters.
        			nameEdit.setFilters(nameFilters);
        			// Moving to the end and then to 0 leaves the cursor at the start of the name.
        			nameEdit.setSelection(nameEdit.getText().length());
        			nameEdit.setSelection(0);

        			// アプリ名
        			ImageView imageAppName = (ImageView) findViewById(R.id.imageViewButtonAppName);
        			imageAppName.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					// アプリ紹介＆バージョン表示ページ
        					Intent intent = new Intent();
        					// Opens the intro and version page through an explicit class name
        					// inside this package.
        					intent.setClassName("com.syreria.app.photo_receiver",
        							"com.syreria.app.photo_receiver.RoadWebBrowserActivity");
        					startActivity(intent);
        				}
        			});
        			
        			// 接続ボタン
        			connectButton = (ImageView) findViewById(R.id.imageViewButtonConnection);
        			// Starts a detection from the connect button.
        			connectButton.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					// Disables the button first so taps cannot stack detections, and
        					// builds the dialog contents before Detect, because showDialog reads
        					// stateDialogs.
        					try {
        						// ボタンを非活性化
        						connectButton.setEnabled(false);
        						connectButton.setImageResource(R.drawable.connect_button_d);
        						// 接続中ダイアログなどを用意
        						initDialogs();
        						// カメラの検出開始
        						if (ControlFFIR.SDK_ERROR == ffirControl.Detect("FUJIFILM-", 3000L)) {
        							// An immediate SDK_ERROR result shows the error dialog at
        							// once; any other result arrives later as events in
        							// handleMessage.
        							showDialog(ConnectMessage.canNotConnect);
        						}
        					} catch (Exception e) {
        						// Exceptions are only logged, so a failure after the button is
        						// disabled leaves it disabled.
        						ReceiverUtils.logError("接続ボタン", e);
        					}
        				}
        			});
        			
        			// 使い方ボタン
        			ImageView imageIntroduction
        					= (ImageView) findViewById(R.id.imageViewButtonIntroduction);
        			// The usage button opens a browser page through StartBrowserClickListener.
        			imageIntroduction.setOnClickListener(new StartBrowserClickListener(this));

        			// メールボタン
        			findViewById(R.id.buttonMail).setOnClickListener(new SendMailClickListener(this));
        		}
            } catch (Exception e) {
            	// Any setup failure is logged and the screen stays partly initialised.
            	ReceiverUtils.logError("初期画面", e);
            }
        }
	}
	
	/** アプリ接続画面の最終初期化 */
	@SuppressWarnings("deprecation")
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Runs once, on the first focus change, because view sizes are known only after the first
		// layout pass.
		if (initPending) {
	        initPending = false;
	        // super is called only on this first pass; later focus changes do nothing here.
	        super.onWindowFocusChanged(hasFocus);
			try {
				// 画面サイズ取得用
				Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE))
						.getDefaultDisplay();
				
				// 文字描画領域にあわせてフォントサイズを調節
		    	float zoom = 20.0f / (float) ((TextView)findViewById(
		    			R.id.textViewVersionInfoTmp)).getHeight();
		    	
		    	//　アプリ名の設置
				int height =(disp.getHeight()/2)/3;
				// The app-name strip gets one sixth of the display height; on a 1280-pixel screen
				// that is 640/3 = 213.
				LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAppName);
				LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, height);
	    		layout.setLayoutParams(lp0);
	    		
	    		//　色付き画像の大きさをもとにする
	    		// 位置は左上原点で,左%,上%で計算
	    		 int f_x = 21;
	    		 // The name field is placed at 21% of the bottom image's width and 77% of its
	    		 // height; for a 600x400 image the margins are 126 and 308.
	    		 int f_y = 77;
				 RelativeLayout.LayoutParams   params  = new
				 RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						 				   RelativeLayout.LayoutParams.WRAP_CONTENT);
				 //　下部画像用レイアウトを取得
				 ImageView ib = (ImageView) findViewById(R.id.imageViewBottom);
				 params.setMargins(ib.getWidth()   *  f_x/100,
			 			  		   ib.getHeight() * f_y/100,
			 			  		   0, 0);
				 // The new margins take effect on the next layout pass.
				 nameEdit.setLayoutParams(params);
		    	// 名前エディット
		    	int width = disp.getWidth();
		    	// The name field is 67% of the display width and 6% of its height; on 720x1280
		    	// that is 482 by 76.
		    	nameEdit.setWidth(   width * 67/100);
		    	nameEdit.setHeight( disp.getHeight() * 6/100);
		    	// zoom is 20 divided by the height of the hidden sample text view, so the font
		    	// size follows the field height in that ratio.
		    	int fontsize = (int)(nameEdit.getHeight() * zoom);
		    	// fitTextSize receives the display width, the starting size and an anti-aliased
		    	// Paint; its result becomes the field's text size.
		    	int ruler = ReceiverUtils.fitTextSize(
		    			nameEdit.getText().toString().substring(0,0)
		    			, width, fontsize, new Paint(Paint.ANTI_ALIAS_FLAG));
		    	nameEdit.setTextSize(ruler);
		    	
		    	// 接続・紹介ボタン
				height = disp.getHeight() / 2;
				// The buttons share the lower half of the screen. unit is 30% of that half: 640
				// gives 192.
				int unit = height * 3 / 10;
				// ボタン①
				LinearLayout layoutConnection
						= (LinearLayout) findViewById(R.id.linearLayoutConnection);
				LinearLayout layoutIntro
						= (LinearLayout) findViewById(R.id.linearLayoutIntroduction);
				
				// Centres the connection row inside one unit; a 120-pixel row gives (192-120)/2 =
				// 36.
				int offset = (unit - layoutConnection.getHeight()) / 2;
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
	    		// Connection row top margin is height/20 + offset: 32 + 36 = 68 with the numbers
	    		// above.
	    		lp1.setMargins(0, height/20 + offset, 0, 0);
	    		layoutConnection.setLayoutParams(lp1);
				// ボタン②
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The intro row starts one unit lower, at 192 + 36 = 228.
				lp2.setMargins(0, unit + offset, 0, 0);
				layoutIntro.setLayoutParams(lp2);
				
	    		// 受信画面からの遷移の場合
			 	try {
					// Coming back from the receive screen: the extra is keyed by the toString of
					// ReconnectMode.recconection.
					Bundle intentParam = getIntent().getExtras();
					if (null != intentParam) {
						// Intentのパラメーターから接続モードを取得
						Object connectModeParameter = intentParam.get(ReconnectMode.recconection
								.toString());
						if (null != connectModeParameter) {
							ReconnectMode reConnect = (ReconnectMode)connectModeParameter;
					    	// Only that mode starts a new detection automatically. Unlike the
					    	// button path, the connect button is not disabled first.
					    	if (ReconnectMode.recconection == reConnect) {
					    		// 接続中ダイアログなどを用意
								initDialogs();

								// 受信遷移
								if (ControlFFIR.SDK_ERROR == ffirControl.Detect("FUJIFILM-", 3000L)) {
									// The same SDK_ERROR check as the connect button.
									showDialog(ConnectMessage.canNotConnect);
								}
					    	}
					    }
					}
				} catch (Exception e) {
					// The reconnect path has its own try, so a failure there still leaves the
					// layout above in place.
					ReceiverUtils.logError("受信画面からの再接続", e);
				}
			} catch (Exception e) {
				ReceiverUtils.logError("初期画面", e);
			}
			// Logs heap usage once after first-time setup.
			ReceiverUtils.logMemoryUsage("Heap(初期)");
		}
	}

	/** 接続ボタン */
	ImageView connectButton;
	
	/** UIスレッド用ハンドラ */
	private Handler uiHandler;

	/** ダイアログ初期化 */
	final void initDialogs() {
		// Dialog contents are rebuilt on every connect attempt. setImageId holds a drawable id and
		// setMessageId a string id, as showDialog reads them. apName may still be null on the first
		// attempt.
		try {
			// 自機の名前（未入力の場合は保持している名前を使う）
			String myName = this.nameEdit.getText().toString();
			// An empty field falls back to the held name, so the dialogs always show a name.
			if (myName.equals("")) {
				myName = this.myName;
			}

			// The busy, connecting and disconnect entries carry apName as their title; the
			// search-complete handler later updates these three labels.
			ConnectionInfo connectBusy = new ConnectionInfo(this);
			connectBusy.setCameraIcon();
			connectBusy.setLabel(apName);
			connectBusy.setImageId(R.drawable.ic_dialog_alert);
			connectBusy.setMessageId(R.string.DLG_TEXT_BUSY);
			connectBusy.setText(myName);
			stateDialogs.put(ConnectMessage.busy, connectBusy);
			
			ConnectionInfo connect = new ConnectionInfo(this);
			connect.setCameraIcon();
			connect.setLabel(apName);
			connect.setImageId(R.drawable.wave1_icon);
			connect.setMessageId(R.string.DLG_TEXT_CONNECTING);
			connect.setText(myName);
			stateDialogs.put(ConnectMessage.connecting, connect);

			ConnectionInfo connectError = new ConnectionInfo(this);
			connectError.setCameraIcon();
			connectError.setLabel(apName);
			connectError.setImageId(R.drawable.ic_dialog_alert);
			connectError.setMessageId(R.string.DLG_TEXT_CAN_NOT_CONNECT);
			connectError.setText(myName);
			stateDialogs.put(ConnectMessage.disconnect, connectError);

			// The search and not-found dialogs use the one-space blankName as their title, because
			// no AP is known yet.
			ConnectionInfo connectingRequest = new ConnectionInfo(this);
			connectingRequest.setCameraIcon();
			connectingRequest.setLabel(blankName);
			connectingRequest.setImageId(R.drawable.wave1_icon);
			connectingRequest.setMessageId(R.string.DLG_TEXT_SEARCHING);
			connectingRequest.setText(myName);
			stateDialogs.put(ConnectMessage.connectionRequest, connectingRequest);

			ConnectionInfo connectNotfound = new ConnectionInfo(this);
			connectNotfound.setCameraIcon();
			connectNotfound.setLabel(blankName);
			connectNotfound.setImageId(R.drawable.ic_dialog_alert);
			connectNotfound.setMessageId(R.string.DLG_TEXT_NOT_FOUND);
			connectNotfound.setText(myName);
			stateDialogs.put(ConnectMessage.notFoundError, connectNotfound);

			// 以下はAPが不明なので、AP名は設定しない
			ConnectionInfo connectCameraError = new ConnectionInfo(this);
			// canNotConnect has no camera icon and no name text; showDialog also hides its name
			// rows.
			connectCameraError.setImageId(R.drawable.ic_dialog_alert);
			connectCameraError.setMessageId(R.string.DLG_TEXT_CAN_NOT_CONNECT);
			stateDialogs.put(ConnectMessage.canNotConnect, connectCameraError);

			// noFile and mismatchSetting hold the name, but showDialog hides the name rows for
			// these types too.
			ConnectionInfo connectNoFile = new ConnectionInfo(this);
			connectNoFile.setImageId(R.drawable.ic_dialog_alert);
			connectNoFile.setMessageId(R.string.DLG_TEXT_CAMERA_NO_FILE);
			connectNoFile.setText(myName);
			stateDialogs.put(ConnectMessage.noFile, connectNoFile);

			ConnectionInfo connectMismatch = new ConnectionInfo(this);
			connectMismatch.setImageId(R.drawable.ic_dialog_alert);
			connectMismatch.setMessageId(R.string.DIG_TEXT_MISMATCH_SETTING);
			connectMismatch.setText(myName);
			stateDialogs.put(ConnectMessage.mismatchSetting, connectMismatch);
		} catch (Exception e) {
			ReceiverUtils.logError("ダイアログの初期化", e);
		}
	}
	
	/** ダイアログ表示（表示したDialogは表示を維持する） */
	final void showDialog(final ConnectMessage type) {
		// If initDialogs has not stored an entry for this type, info is null, the next calls
		// throw, and the exception is only logged, so no dialog appears.
		try {
			final ConnectionInfo info = stateDialogs.get(type);
			final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			View layout = inflater.inflate(R.layout.connect_dialog,
					(ViewGroup) findViewById(R.id.layout_root));

			final ImageView message = (ImageView) layout.findViewById(R.id.imageViewMessage);
			// getImageId is used as a drawable id and getMessageId as a string id, matching the
			// setters in initDialogs.
			message.setImageResource(info.getImageId());
			TextView name = (TextView) layout.findViewById(R.id.textViewMessage);
			name.setText(info.getMessageId());
			TextView myId = (TextView) layout.findViewById(R.id.textViewMyName);
			myId.setText(info.getText());
			Button buttonConnect = (Button) layout.findViewById(R.id.buttonConnect);
			Button buttonCancel = (Button) layout.findViewById(R.id.buttonCancel);
			
			// Each call builds a new builder held in a field; its listeners capture this call's
			// type.
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(info.getIconId());
			dialogBuilder.setTitle(info.getLabel());
			dialogBuilder.setView(layout);
			// ボタンイベントを追加
			buttonCancel.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					try {
						// Cancel first undoes the search or connection tied to this dialog type,
						// then closes the dialog stored for that type.
						onStateChanged(type);
						
						// ダイアログを閉じる
						shownDialogs.get(type).dismiss();
					} catch (Exception e) {
						ReceiverUtils.logError("「接続取消」ボタン", e);
					}
				}
			});
			// 戻るボタンのイベントを追加
			dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is acted on only for ACTION_DOWN. It runs the same undo as Cancel and
					// returns true so the key goes no further.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							try {
								onStateChanged(type);
								// ダイアログを閉じる
								shownDialogs.get(type).dismiss();
							} catch (Exception e) {
								ReceiverUtils.logError("ダイアログ表示", e);
							}
							
							return true;
						default:
							break;
						}
					}
					// Other keys are not consumed.
					return false;
				}
			});
			
			// キャンセルなし
			dialogBuilder.setCancelable(false);
			
			// 表示種別ごとのボタンイベントを追加
			switch (type) {
			// Error dialogs without a name hide the name rows and then fall through, so they also
			// get the connect-button handler below.
			case canNotConnect:
			case noFile:
			case mismatchSetting:
				// 名前表示を隠す
				LinearLayout lineCenterLayout = (LinearLayout)layout.findViewById(
						R.id.linearLayoutLineCenter);
				lineCenterLayout.setVisibility(View.GONE);
				LinearLayout myNameLayout = (LinearLayout)layout.findViewById(
	    				R.id.linearLayoutMyName);
				myNameLayout.setVisibility(View.GONE);
				// fall through
			case busy:
			case disconnect:
			case notFoundError:
				// On these dialogs the connect button only closes the dialog and re-enables the
				// main connect button through msgEnableButton in handleMessage.
				buttonConnect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// ダイアログを終了
							shownDialogs.get(type).dismiss();
							// ボタンを活性化
							uiHandler.sendEmptyMessage(msgEnableButton);
						} catch (Exception e) {
							ReceiverUtils.logError("「接続」ボタン", e);
						}
					}
				});
				break;
			// Progress dialogs have no connect button; only Cancel or back can leave them.
			case connecting:
			case connectionRequest:
				// 接続ボタンを隠す
				RelativeLayout connectButtonLayout
						= (RelativeLayout) layout.findViewById(R.id.relativeLayoutButtonConnect);
				connectButtonLayout.setVisibility(View.GONE);
				// アイコン更新タイマー
				final Handler handler = new Handler();
				// The icon steps through the wave images every 1 s while the dialog of this type
				// is showing and stops once it is dismissed.
				connectingTask = new WaveIconStarter(this, handler, message, type);
				// The wave animation starts delayMs (1 s) after the dialog is created.
				handler.postDelayed(connectingTask, delayMs);
				break;
			default:
				break;
			}

			// Replaces any earlier dialog of the same type in the map; an older one still showing
			// can then no longer be reached through shownDialogs.
			this.shownDialogs.put(type, dialogBuilder.create());
			this.shownDialogs.get(type).show();
		} catch (Exception e) {
			ReceiverUtils.logError("ダイアログ表示", e);
		}
	}

	/** 接続取消ダイアログ表示 */
	final void showUndoDialog() {
		try {
			// The Handler below binds to the calling thread's Looper, so this must be called from
			// a thread that has one; callers here run on the UI thread.
			AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
			builder.setMessage(getResources().getString(
					R.string.DLG_TEXT_UNDO_CONNECT));

			// A plain message dialog with no buttons; CloseCameraWaitTask receives it to close it
			// later.
			final AlertDialog dialog = builder.create();
			dialog.show();
			
			// The handler belongs to the calling thread, so undoTask runs there 0.5 s after the
			// background thread posts it: it closes the camera and enables the connect button.
			final Handler handler = new Handler();
			undoTask = new CloseCameraWaitTask(this, dialog, handler);
			
			// 一定時間後に取消処理を実行
			Thread thread = new Thread(new RetryPoster(this, handler));
			// Returns at once; the wait happens on the new thread, not on the UI thread.
			thread.start();
		} catch (Exception e) {
			ReceiverUtils.logError("カメラ接続のクローズ", e);
		}
    }
	
	/** 表示中のダイアログの状態に応じて接続を取り消す */
	final void onStateChanged(ConnectMessage previous) {
		// Cancelling a search stops detection and keeps the button disabled. It is re-enabled when
		// message 9 arrives and consumes connectionCanceled. Cancelling while connecting closes
		// the camera and re-enables the button about 0.5 s later through the undo dialog.
		if (ConnectMessage.connectionRequest == previous) {
			// Stops detection and sets the flag that the search-complete handler consumes instead
			// of showing a result.
			ffirControl.CancelDetect();
			connectionCanceled = true;
			connectButton.setEnabled(false);
			connectButton.setImageResource(R.drawable.connect_button_d);
		} else if (ConnectMessage.connecting == previous) {
			// Other dialog types cancel nothing here.
			showUndoDialog();
		}
	}

	/** カメラ接続スレッドを開始 */
	void startConnectThread() {
		// Called once the device has joined the camera's AP, from the polling task in the
		// search-complete handler.
		try {
			// The thread opens the camera and posts the result (msgConnecting, msgCannotConnect or
			// 4102). The dialog itself is created on the handler's thread in handleMessage.
			new Thread(new OpenCameraTask(this)).start();
		} catch (Exception e) {
			ReceiverUtils.logError("カメラ接続スレッド", e);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back on this screen ends the whole process, not just the activity.
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		// After a resume, each dialog that is still showing is dismissed and shown again so that
		// it is redrawn.
		super.onResume();
		// 表示中のダイアログを再表示
		ConnectMessage[] msgArray = ConnectMessage.values();
		for (ConnectMessage msg : msgArray) {
			// Types never shown have no map entry and are skipped.
			if(null != shownDialogs.get(msg) && shownDialogs.get(msg).isShowing()) {
				// ダイアログを再描画
				shownDialogs.get(msg).dismiss();
				shownDialogs.get(msg).show();
			}
		}
	}

	/** メインスレッドメッセージ */
	@Override
	public boolean handleMessage(Message msg) {
		// Every branch returns false. For a Handler built with this callback, false lets
		// Handler.handleMessage run as well, and the plain Handler version does nothing.
		switch (msg.what) {
		// An SDK error closes any search, switch or connecting dialog before the error dialog is
		// shown.
		case ControlFFIR.SDK_EVENTTYPE_ERROR:
			// カメラまたはSDKのエラー
			try {
				if (shownDialogs.get(ConnectMessage.connectionRequest) != null
						&& shownDialogs.get(ConnectMessage.connectionRequest).isShowing()) {
					shownDialogs.get(ConnectMessage.connectionRequest).dismiss();
				}
				if (switchDialog != null && switchDialog.isShowing()) {
					switchDialog.dismiss();
				}
				if (shownDialogs.get(ConnectMessage.connecting) != null
						&& shownDialogs.get(ConnectMessage.connecting).isShowing()) {
					shownDialogs.get(ConnectMessage.connecting).dismiss();
				}
				// arg1 is widened to long to compare against the ControlFFIR error codes. Busy and
				// communication errors get their own dialogs; every other code shows
				// canNotConnect.
				long error = msg.arg1;
				if (ControlFFIR.SDK_ERRCODE_BUSY == error) {
					showDialog(ConnectMessage.busy);
				} else if (ControlFFIR.SDK_ERRCODE_COMMUNICATION == error) {
					showDialog(ConnectMessage.disconnect);
				} else {
					showDialog(ConnectMessage.canNotConnect);
				}
				// The undo dialog then closes the camera and re-enables the connect button.
				showUndoDialog();
			} catch (Exception e) {
				ReceiverUtils.logError("カメラorSDKエラー", e);
			}
			break;
		// Fired when the camera starts sending images; the activity hands over to
		// ImageReceiveActivity and releases its own resources.
		case ControlFFIR.SDK_EVENTTYPE_ADDIMAGE:
			// 画像受信画面に遷移
			try {
				// Detaches the handler so that later SDK events do not reach this finishing
				// activity.
				ffirControl.SetHandler(null);
				Intent intent = new Intent(
						getApplication(), ImageReceiveActivity.class);
				// Passes the name currently in the field, not the saved one.
				intent.putExtra("name", nameEdit.getText().toString());
				startActivity(intent);
				shownDialogs.get(ConnectMessage.connecting).dismiss();
				receiving = true;
				
				ReceiverUtils.logMemoryUsage("Heap(接続中)");
				// Frees each bitmap that is still live; the null and isRecycled checks cover the
				// cases where onCreate already recycled the original.
				if (null != backgroundBitmap && !backgroundBitmap.isRecycled()) {
					backgroundBitmap.recycle();
					backgroundBitmap = null;
				}
				if (null != scaledBitmap && !scaledBitmap.isRecycled()) {
					scaledBitmap.recycle();
					scaledBitmap = null;
				}
				if (null != backgroundDrawable && null != backgroundDrawable.getBitmap()) {
					if (!backgroundDrawable.getBitmap().isRecycled()) {
						backgroundDrawable.getBitmap().recycle();
					}
				}
				if (null != fullLayout) {
					fullLayout.setBackgroundDrawable(null);
					fullLayout = null;
				}
				// Drops the connect button's image so that its drawable can be released with the
				// other views.
				connectButton.setImageDrawable(null);
				// レイアウト上に定義したViewのDrawableリソースを破棄
				ReceiverUtils.releaseViewDrawables(findViewById(R.id.linearLayoutTopRoot));
				
				this.shownDialogs.remove(ConnectMessage.connecting);
				this.shownDialogs.remove(ConnectMessage.connectionRequest);
				// From here on shownDialogs is null; only the disconnect case below checks for
				// that.
				this.shownDialogs = null;
				activityContext = null;
				ReceiverUtils.logMemoryUsage("Heap(メモリ解放)");

				// Clears the static context set in onCreate.
				ReceiverUtils.appContext = null;
				
				finish();
			} catch (Exception e) {
				ReceiverUtils.logError("カメラ画像送信", e);
			}
			break;	
		// A camera disconnect marks receiving and shows the disconnect dialog.
		case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
			// 切断通知
			receiving = true;
			// Once the activity has handed over to the receive screen, the disconnect is recorded
			// as ControlFFIR's last event.
			if (shownDialogs == null) {
				ControlFFIR.setLastEvent(ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT, ControlFFIR.SDK_ERRCODE_NOERR);
			} else if (shownDialogs.get(ConnectMessage.connecting) != null
					&& shownDialogs.get(ConnectMessage.connecting).isShowing()) {
				shownDialogs.get(ConnectMessage.connecting).dismiss();
			}
			showDialog(ConnectMessage.disconnect);
			break;
		// Detection started: shows the searching dialog and resets the image flag, so a count from
		// an earlier attempt is not reused.
		case ControlFFIR.SDK_EVENTTYPE_SEARCHING:
			// 検出開始
			showDialog(ConnectMessage.connectionRequest);
			imagesInCamera = -1;
			break;
		case ControlFFIR.SDK_EVENTTYPE_SEARCH_COMPLETE:
			// 検出終了
			try {
				// A search cancelled by the user ends here: the flag is consumed, the button is
				// re-enabled, and no result dialog is shown.
				if (connectionCanceled) {
					connectionCanceled = false;
					connectButton.setEnabled(true);
					connectButton.setImageResource(R.drawable.connect_buttons);
					break;
				}
				// 検出中ダイアログを閉じる
				if (shownDialogs.get(ConnectMessage.connectionRequest) != null) {
					shownDialogs.get(ConnectMessage.connectionRequest).dismiss();
				}
				// No camera was found: the not-found dialog is shown 0.5 s later, posted from a
				// background thread to a handler made here on the UI thread.
				if (msg.arg1 == 0) {
					// カメラが見つからなかった
					final Handler handler = new Handler();
					Thread thread = new Thread(
							new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(shortDelayMs);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(ConnectMessage.notFoundError);
									}
								});
							} catch (Exception e) {
								ReceiverUtils.logError("検出終了", e);
							}
						}
					});
					thread.start();
					break;
				}
				// APの情報を設定していく
				this.apName = msg.obj.toString();
				String ap = this.apName;
				try {
					stateDialogs.get(ConnectMessage.busy).setLabel(ap);
					stateDialogs.get(ConnectMessage.connecting).setLabel(ap);
					stateDialogs.get(ConnectMessage.disconnect).setLabel(ap);
				} catch (Exception e) {
					ReceiverUtils.logError("ダイアログの更新", e);
				}
				
				// AP切り替えを促すダイアログ
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.DLG_TEXT_SWITCH_AP)
							.setNegativeButton(R.string.DLG_BUTTON_CANCEL,
									new DialogInterface.
													OnClickListener() {
										public void onClick(
													DialogInterface dialog,
															int id) {
											dialog.dismiss();
											// ボタンを活性化
											uiHandler.sendEmptyMessage(msgEnableButton);
										}
									}
							)
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
													int keyCode,
													KeyEvent event) {
								if (event.getAction() ==
													KeyEvent.ACTION_DOWN) {
									switch (keyCode) {
									case KeyEvent.KEYCODE_BACK:
										// Back is swallowed, so only Cancel or the polling task
										// can close this prompt.
										return true;
									default:
										break;
									}
								}
								return false;
							}
						})
						.setCancelable(false);
				switchDialog = builder.create();
				switchDialog.show();

				// APの切り替えを監視
				final Handler alertHandler = new Handler();
				// Polls the current Wi-Fi SSID, first after 0.5 s and then every 1 s.
				switchApTask = new Runnable() {
					@Override
					public void run() {
						try {
							// Polling stops once the prompt is no longer showing, whether Cancel
							// or an SDK error closed it.
							if (!switchDialog.isShowing()) {
								return;
							}
							WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
							String ssid = wifi.getConnectionInfo().getSSID();
							// The SSID is compared with its quotes removed, because WifiManager
							// can return it wrapped in double quotes.
							if (null != ssid && ssid.replace("\"", "").equals(apName)) {
								// 切り替え完了したのでカメラへ接続
								switchDialog.dismiss();
								// Connects only after the device has joined the AP; the connect
								// thread then posts the next message.
								startConnectThread();
							} else {
								alertHandler.postDelayed(this, pollDelayMs);
							}
						} catch (Exception e) {
							ReceiverUtils.logError("AP切り替え監視", e);
						}
					}
				};
				alertHandler.postDelayed(switchApTask, shortDelayMs);
			} catch (Exception e) {
				ReceiverUtils.logError("検索終了", e);
			}
			break;
		// Checks the camera's mode before switching it to receiving.
		case ControlFFIR.SDK_EVENTTYPE_GET_CAMERA_MODE: {
			// カメラ接続通知
			long functionMode = 0L;
			try {
				ReceiverUtils.logDebug("フォトレシーバー", "カメラモード取得");
				// IMAGE_RECEIVE mode goes straight to the set-mode step. The neutral modes also
				// need the image flag to be known and positive. Every other mode is rejected as a
				// mismatch.
				if (msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_RECEIVE) {
					if (msg.arg1 != ControlFFIR.SDK_MODE_NEUTRAL && msg.arg1 != ControlFFIR.SDK_MODE_NEUTRAL20) {
						if (msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_VIEW && msg.arg1 != ControlFFIR.SDK_MODE_GPS_SET) {
							ReceiverUtils.logDebug("フォトレシーバー",
									"【障害】未知のカメラモードを受け取った");
							// A mode outside the known list is first reported to ControlFFIR as
							// SDK_MODE_UNKNOWN.
							ffirControl.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
						}
						ReceiverUtils.logDebug("フォトレシーバー", "【障害】カメラモードに相違");
						// Each rejection follows the same order: close the camera, show the undo
						// dialog (which re-enables the button), close the connecting dialog, then
						// show the error.
						ffirControl.Close();
						onStateChanged(ConnectMessage.connecting);
						shownDialogs.get(ConnectMessage.connecting).dismiss();
						showDialog(ConnectMessage.mismatchSetting);
						break;
					}
					// imagesInCamera comes from message 15 and is reset to -1 at each detection
					// start (message 8). Modes 4 and 6 need it to have arrived and to report images.
					if (imagesInCamera == -1) {
						ReceiverUtils.logDebug("フォトレシーバー", "Handleが取得できない");
						ffirControl.Close();
						onStateChanged(ConnectMessage.connecting);
						shownDialogs.get(ConnectMessage.connecting).dismiss();
						showDialog(ConnectMessage.mismatchSetting);
						break;
					}
					if (imagesInCamera == 0) {
						ReceiverUtils.logDebug("フォトレシーバー", "カメラ内に画像がない");
						ffirControl.Close();
						onStateChanged(ConnectMessage.connecting);
						shownDialogs.get(ConnectMessage.connecting).dismiss();
						showDialog(ConnectMessage.noFile);
						break;
					}
				}
				ReceiverUtils.logDebug("フォトレシーバー",
						"カメラに\"１コマ送信／複数コマ送信\"を設定");
				// Each accepted mode asks the camera for its matching receive mode;
				// SetFunctionMode returns 0 on success.
				if (msg.arg1 == ControlFFIR.SDK_MODE_IMAGE_RECEIVE) {
					functionMode = ffirControl.SetFunctionMode(ControlFFIR.SDK_MODE_IMAGE_RECEIVE);
				} else if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL || msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL20) {
					ReceiverUtils.logDebug("フォトレシーバー", "画像受信Ver1.2モードをカメラに通知");
					functionMode = ffirControl.SetFunctionMode(ControlFFIR.SDK_MODE_NEUTRAL_IMAGE_RECEIVE);
				}

				ReceiverUtils.logDebug("フォトレシーバー", "カメラモードを設定 " + functionMode);
				// A non-zero result is a failure. The error dialog is skipped when ControlFFIR
				// reports the camera already closed.
				if (0L != functionMode) {
					if (!ControlFFIR.isClosedFlg()) {
						ReceiverUtils.logDebug("フォトレシーバー", "【障害】カメラモード設定失敗");
						ffirControl.Close();
						onStateChanged(ConnectMessage.connecting);
						shownDialogs.get(ConnectMessage.connecting).dismiss();
						showDialog(ConnectMessage.canNotConnect);
					}
					break;
				}
				// Only the neutral modes reach this step; they read the photo-receive version pair
				// and then set that version entry to ReceiverUtils.minFreeSpace.
				if (msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_RECEIVE && msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_VIEW) {
					ArrayList<Long> listVersion = ffirControl.GetFunctionVersion(ControlFFIR.Fpcsh_VersionPhotoReceive);
					long acVersion = listVersion.get(0), acRelative = listVersion.get(1);
					ffirControl.SetFunctionVersion(ControlFFIR.Fpcsh_VersionPhotoReceive, ReceiverUtils.minFreeSpace);
				}
			} catch (Exception e) {
				ReceiverUtils.logError("カメラ接続通知", e);
			}
			break;
		}
		// Records whether the camera holds images: arg1 0 means none, and any other value means at
		// least one.
		case ControlFFIR.SDK_EVENTTYPE_IMAGE_RECEIVE:
			// カメラ内画像の有無
			if (msg.arg1 == 0) {
				imagesInCamera = 0;
				break;
			}
			imagesInCamera = 1;
			break;
		// Re-enables the connect button and restores its normal image.
		case msgEnableButton:
			connectButton.setEnabled(true);
			connectButton.setImageResource(R.drawable.connect_buttons);
			break;
		// Posted by the connect thread once the camera is open.
		case msgConnecting:
			showDialog(ConnectMessage.connecting);
			break;
		case msgCannotConnect:
			showDialog(ConnectMessage.canNotConnect);
			break;
		// A busy code sent directly as msg.what shows the same busy dialog as the error path.
		case ControlFFIR.SDK_ERRCODE_BUSY:
			showDialog(ConnectMessage.busy);
			break;
		default:
			break;
		}
		// Always false, as noted at the top of this method.
		return false;
	}

}

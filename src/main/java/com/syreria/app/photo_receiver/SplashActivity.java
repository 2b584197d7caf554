/*
 * Shows the splash screen and then hands control to SplashStartRunnable after a fixed delay. When
 * the permissions are held, onCreate fits a background image to the display height, sizes the
 * title image to the display width and schedules the transition. It also repairs MediaStore MIME
 * types of saved jpg files, guarded by a marker file so this runs once. The bitmaps and drawables
 * created in onCreate are kept in fields so that onDestroy can recycle and detach them.
 */
package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

/**
 * スプラッシュアクティビティ
 *
 */
public class SplashActivity extends Activity {
	
	/* 定数 */
	
	/**
	 * 日付フォーマット
	 */
	private final String dateFormat = "-%04d.%02d%02d";
	
	/**
	 * 名前キー
	 */
	private final String appNameKey = "myName";
	
	/**
	 * アプリ名最大文字数
	 */
	private final int maxNameLength = 26;
	
	/**
	 * 遷移開始の遅延設定(ミリ秒)
	 */
	private final int splashDelayMs = 1500;
	
	/**
	 * フジフォルダ名
	 */
	private final String folderName = "/fujifilm";
	
	/**
	 * アプリフォルダ名(PhotoReceiver保存用)
	 */
	private final String appDirName = "/Photo Receiver";
	
	/**
	 * MIMETYPEチェック済みファイル名
	 */
	private final String markerFileName = "/MimeTypeChecked.txt";
	
	/**
	 * ファイル検索用検索パターン　　%　はワイルドカード
	 */
	private final String fileNamePattern = "/%.jpg";

    //ルートレイアウト
    private LinearLayout rootLayout;
	
	/**
	 * 背景画像
	 */
	private Bitmap backgroundBitmap;
	
	/**
	 * 背景画像(スケール)
	 */
	private Bitmap scaledBackground;
	
	/**
	 * 背景画像ドローアブル
	 */
	private BitmapDrawable backgroundDrawable;
	
	//タイトル画像
	private ImageView titleImage;
	
	/**
	 * サブ画像領域
	 */
	private Bitmap spareBitmap;


	/**
	 * アプリケーション名取得(最大26文字)
	 * @return アプリケーション名
	 */
	static String getApplicationName() {
		// The suffix is a dash, a four-digit year, a dot and two two-digit fields, 10 characters
		// when each fits its width; a 20-character model gives 30 characters, and the cut keeps
		// the first 26, dropping the last 4 of the suffix.
		String name = Build.MODEL + ReceiverUtils.formatDate("-%04d.%02d%02d");
		if (name.length() > 26) {
			name = name.substring(0, 26);
		}
		ReceiverUtils.logDebug("Application Name", name);
		return name;
	}


	/**
	 * 復帰ボタン押去
	 */
	@Override
	public void onBackPressed() {
		// Back finishes this activity and then ends the whole process rather than returning to a
		// previous screen.
		finish();
		
		android.os.Process.killProcess(android.os.Process.myPid());
		
		super.onBackPressed();
	}
	
	
	/**
	 * アクティビティ初期化処理
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//アプリケーションのコンテキスト保存(どのアクティビティでも参照可能にする為)
		ReceiverUtils.appContext = this;

		// Any exception during setup, including a failure to create the marker file, is only
		// logged, so the screen can stay up without a background or without the scheduled
		// transition.
		try {
			//アプリ実行に必要な状態ではない場合アプリ終了
			if(!ReceiverUtils.hasRequiredPermissions(this)) {
				//アプリ終了
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				//このアプリケーションプロセスを終了させ、アプリケーションの状態をクリーンにする
				
			}
			else {
				setContentView(R.layout.splash);
		

				// ディスプレイサイズ取得
				Display disp = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				int displayWidth = disp.getWidth();
				int displayHeight = disp.getHeight();
		
				//背景取得処理
				backgroundBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.background_image);
				rootLayout = (LinearLayout) findViewById(R.id.linearLayoutSplashRoot);
				// The image is scaled only when it is taller than the display; a shorter image is
				// used at its own size.
				if (displayHeight < backgroundBitmap.getHeight()) {
					//高さの比率を取得
					float scale = (float)displayHeight / (float)backgroundBitmap.getHeight();

					//Matrixで縮小
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
			
					int width;
					//表示幅に相当する切り出し幅(元画像の幅が上限)
					width = ((backgroundBitmap.getHeight() * displayWidth) / displayHeight);
					if (width > (backgroundBitmap.getWidth()))
						width = backgroundBitmap.getWidth();
			
					scaledBackground = Bitmap.createBitmap(backgroundBitmap, 0, 0, width, backgroundBitmap.getHeight() , matrix, true);
					// Only the scaled copy is used from here on, so the original's pixels can be
					// freed at once; onDestroy's isRecycled check then skips it.
					backgroundBitmap.recycle();
					backgroundDrawable = new BitmapDrawable(scaledBackground);
					if (displayWidth > scaledBackground.getWidth())
						backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
				}
				else{
					backgroundDrawable = new BitmapDrawable(backgroundBitmap);
					if (displayWidth > backgroundBitmap.getWidth())
						backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
				}
				//画像をセット
				rootLayout.setBackgroundDrawable(backgroundDrawable);

				//タイトル画像表示処理
				displayWidth = disp.getWidth();
				int displayTitleWidth = 0;
				int displayTitleHeight = 0;

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the title image's dimensions are read into outWidth and outHeight; no
				// pixels are allocated.
				options.inJustDecodeBounds = true;
		
				BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.openning_image, options);
				displayTitleWidth = displayWidth;
				// The height keeps the aspect ratio at full display width: a 600x200 image on a
				// 720-wide display gets 720x240.
				displayTitleHeight = (options.outHeight * displayTitleWidth) / options.outWidth;
		
				//タイトル画像設定
				titleImage = (ImageView) findViewById(R.id.imageViewTitle);
				//イメージビューのアスペクト比を維持したまま、アクティビティの幅と高さにあったサイズにリサイズする
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayTitleWidth, displayTitleHeight);
				titleImage.setLayoutParams(layoutParams);
		
				//ハンドラ生成
				Handler handler = new Handler();
				// The Handler is created on the UI thread, so the runnable runs there 1500 ms
				// later; the MIME repair below runs synchronously before that.
				handler.postDelayed(new SplashStartRunnable(this), splashDelayMs);
		
				{
					// createNewFile returns true only when the marker did not exist yet, so the
					// update runs once per marker; if the folder is missing it throws and the
					// outer catch logs it.
					File externalDir = new File(Environment.getExternalStorageDirectory().toString() , folderName);
					//チェック済みファイル
					File f = new File(externalDir.getPath().toString(), markerFileName);
					//チェックマークがなければ復旧作業を行う
					if (f.createNewFile()){
						ContentResolver contentResolver = getContentResolver();
						Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						String where = MediaStore.MediaColumns.DATA + " like ? AND " + MediaStore.MediaColumns.MIME_TYPE + " = ?";
						String path = externalDir.getPath() + appDirName + fileNamePattern;

						//mime_typeがimage/*の*.jpgをimage/jpegに更新する(一度だけ実施)
						ContentValues value = new ContentValues();
						value.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
						// Returns the number of MediaStore rows that were changed, which is only
						// logged.
						int updateNum = contentResolver.update(uri, value, where, new String[]{path, "image/*"});
						ReceiverUtils.logDebug("InitializeActivity MIMETYPE変更数", String.valueOf(updateNum));
					}
				}
	        }
		} catch (Exception e) {
			ReceiverUtils.logError("スプラッシュ", e);
		}
	}
	
	
	/**
	 * ページ破棄時処理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//背景画像解放処理
		if (backgroundBitmap != null) {
			// The original is already recycled when the scaled branch ran, so this check prevents
			// a second recycle.
			if (!backgroundBitmap.isRecycled()) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
		}

		//背景画像解放処理
		if (scaledBackground != null) {
			if (!scaledBackground.isRecycled()) {
				scaledBackground.recycle();
				scaledBackground = null;
			}
		}

		//画像解放
		if ((backgroundDrawable != null) && (backgroundDrawable.getBitmap() != null)
				&& (!backgroundDrawable.getBitmap().isRecycled())) {
			backgroundDrawable.getBitmap().recycle();
		}
		//画像参照解放
		if (rootLayout != null) {
			// The background is detached before the field is cleared so the layout no longer holds
			// the recycled bitmap.
			rootLayout.setBackgroundDrawable(null);
			rootLayout = null;
		}
		
		//サブ画像解放
		if (spareBitmap != null) {
			if(!spareBitmap.isRecycled()){
        		spareBitmap.recycle();
        		spareBitmap = null;
        	}
		}

		//タイトル画像解放
		if (titleImage != null) {
			// Clearing the drawable releases the view's reference to the title image.
			titleImage.setImageDrawable(null);
			titleImage = null;
		}

		//全てのデータ（Drawableデータ）を開放する。
		ReceiverUtils.releaseViewDrawables(findViewById(R.id.linearLayoutSplashRoot));
	}
}

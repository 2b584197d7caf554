/*
 * Shows an introduction web page inside this app, but only when ReceiverUtils reports the required
 * permissions; otherwise the activity finishes and kills its own process. onCreate inflates the
 * layout, finds the WebView and passes it to setWebViewSettings, which loads the URL held in a
 * string resource. onDestroy stops the load, detaches the clients, destroys the view and releases
 * drawables under the root layout.
 */
package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 説明WEBブラウザアクティビティ
 *
 */
public class RoadWebBrowserActivity extends Activity {
	
	//Webビュー
	private WebView webView;
	
	/**
	 * アクティビティ初期化処理
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//アプリ実行に必要な状態ではない場合アプリ終了
		if(!ReceiverUtils.hasRequiredPermissions(this)) {
			//アプリ終了
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			//このアプリケーションプロセスを終了させ、アプリケーションの状態をクリーンにする

		}
		//必要な状態の場合、コンテントビュー設定
		else {
			setContentView(R.layout.app_introduction);
			
			//アプリ紹介表示用WebViewを取得
			webView = (WebView)findViewById(R.id.webViewAppIntroduction);
			
			//WebView設定
			setWebViewSettings(webView);
		}
	}


	/**
	 * WebView設定
	 */
	private void setWebViewSettings(WebView webView){
		//アプリ紹介ページのURL
		String roadSiteUrl = getResources().getString(R.string.WEB_APP_INTRODUCTION_URL);
		
		// A plain WebViewClient keeps links that the page opens inside this WebView instead of
		// handing them to an external browser.
		webView.setWebViewClient(new WebViewClient());
		
		//アプリ紹介ページを読み込む
		webView.loadUrl(roadSiteUrl);
		
		//ページを標準の拡大で表示する
		webView.getSettings().setLoadWithOverviewMode(true);

		//WebViewの画面サイズをデバイスサイズに合わせる
		webView.getSettings().setUseWideViewPort(true);
		
		//JavaScriptを利用する設定
		webView.getSettings().setJavaScriptEnabled(true);
	}
	
	
	/**
	 * ページ破棄時処理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//ウェブページのロードの停止
		webView.stopLoading();
		
		// Clients are cleared before destroy so the WebView keeps no callbacks into this activity
		// once it is gone.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		
		// Webview コンテキストメニュー無効化
		unregisterForContextMenu(webView);
		
		//WebView破棄
		webView.destroy();
		webView = null;

		//全てのデータ（Drawableデータ）を開放する。
		ReceiverUtils.releaseViewDrawables(findViewById(R.id.linearLayoutAppIntroductionRoot));
	}
}

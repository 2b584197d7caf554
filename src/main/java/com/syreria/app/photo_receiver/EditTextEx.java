package com.syreria.app.photo_receiver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * EditText拡張
 *
 */
public class EditTextEx extends AutoCompleteTextView {
	
	private boolean backArmed = false;

	/**
	 * コンストラクタ
	 * @param context インスタンス化元コンテキスト
	 */
	public EditTextEx(Context context) {
		super(context);
	}
	
	/**
	 * コンストラクタ
	 * @param context インスタンス化元コンテキスト
	 * @param attrs 属性セット
	 */
	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 復帰ボタン有効化 指定
	 * @param backArmed 復帰ボタン有効化
	 */
	public final void setBackArmed(boolean backArmed) {
		this.backArmed = backArmed;
	}
	
	/**
	 * 復帰ボタン有効化取得
	 * @return 復帰ボタン有効化
	 */
	public final boolean getBackArmed() {
		return backArmed;
	}
	
	/**
	 * 候補ドロップダウン表示中か
	 * @return 表示中の場合true
	 */
	public final boolean isDropDownShowing() {
		return isPopupShowing();
	}

	/**
	 * 候補ドロップダウンの表示・非表示
	 * @param show 表示する場合true
	 */
	public final void showDropDown(boolean show) {
		if (show) {
			showDropDown();
		} else {
			dismissDropDown();
		}
	}

	/**
	 * 復帰ボタン押去
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back with an empty field is consumed here, so the keyboard stays open; otherwise the
		// armed flag is cleared and the key passes on. Both key down and key up reach this check.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//入力欄が空の場合
			if (getText().toString().equals(""))
				//何もしない
				return true;
			else {
				//無効にする
				backArmed = false;
			}
		}
		
		return super.onKeyPreIme(keyCode, event);
	}
}

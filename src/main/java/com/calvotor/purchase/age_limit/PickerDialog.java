/*
 * Shows a year-and-month input dialog through one lazily created shared instance and reports the
 * outcome to a PickerViewObserver. setActivity must be called before showAgeLimitDialog.
 * showAgeLimitDialog builds two range-checked NumberPickers from an AgeLimitDialogData and keeps
 * the shown AlertDialog in mDialog. OK, Cancel and the Back or Search key each report a status and
 * clear that field. The static OnPause dismisses any dialog still referenced there and returns
 * whether it did.
 */
package com.calvotor.purchase.age_limit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calvotor.purchase.age_limit.util.PickerViewObserver;

/**
 * ピッカーダイアログ管理クラス
 * @note    唯一のPickerDialogインスタンスを管理
 */
@SuppressLint("NewApi")
public class PickerDialog {
	/** ボタン選択値：決定ボタン */
	public static final int INPUT_STATUS_DONE		= 0;
	/** ボタン選択値：キャンセルボタン */
	public static final int INPUT_STATUS_CANCEL		= 1;
	/** ボタン選択値：やり直し */
	public static final int INPUT_STATUS_RETRY		= 2;

	/**
	 * Set through setActivity; it is the context for every view and for the dialog builder.
	 */
	private Activity activity;
	/**
	 * Set when the dialog is shown, and cleared when a result is reported or when pause dismisses
	 * it. pause acts only while it is non-null.
	 */
	private AlertDialog	mDialog = null;
	private NumberPicker mYearPicker;		//年表示ピッカー
	private NumberPicker mMonthPicker;		//月表示ピッカー
	
	/** シングルトンインスタンス */
	private static PickerDialog mPickerDialog = null;
	
	private PickerDialog()
	{
	}
	
	/** シングルトン取得 */
	public static PickerDialog getInstance()
	{
		// Created on the first call and reused afterwards, so the picker and dialog fields are
		// shared by every caller.
		if (PickerDialog.mPickerDialog == null)
			PickerDialog.mPickerDialog	= new PickerDialog();
		
		return PickerDialog.mPickerDialog;
	}
	
	/** OnPauseイベント */
	public static boolean OnPause()
	{
		// Returns false without creating the instance if getInstance was never called.
		if (PickerDialog.mPickerDialog != null)
			return PickerDialog.mPickerDialog.pause();
		else
			return false;
	}

	/** Activity設定 */
	public void setActivity(Activity _activity)
	{
		activity = _activity;
	}

	/**
	 * ピッカー付き年齢入力ダイアログの表示
	 * @param	dialog_data	ダイアログを生成するのに必要なデータをまとめたオブジェクト
	 */
	public void showAgeLimitDialog(AgeLimitDialogData dialog_data)
	{
		//レイアウトマネージャーを生成
		LinearLayout layout = new LinearLayout(activity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);

		// 最小年
		final int kYearMinVal = dialog_data.year_min_val;

		// 最大年
		final int kYearMaxVal = dialog_data.year_max_val;

		final PickerViewObserver observer = dialog_data.observer;

		// 年入力ピッカー
		NumberPicker yearPicker = new NumberPicker(activity);
		yearPicker.setMinValue(kYearMinVal);
		yearPicker.setMaxValue(kYearMaxVal);
		// With the default data this is the current year, the top of the range, unless setUserData
		// supplied another year.
		yearPicker.setValue(dialog_data.year_now_val);
		yearPicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Blocking descendant focus keeps the picker's text field from taking focus, so values are
		// changed by scrolling rather than by typing.
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Restores the previous value when the new one falls outside the configured range.
				// For example, with a range of 1900 to 2025, a newVal of 2026 is set back to
				// oldVal.
				if(kYearMinVal > newVal || newVal > kYearMaxVal) {
					picker.setValue(oldVal);
				}
			}
		});
		// Kept in a field because the OK handler reads the final value after the builder has
		// finished.
		mYearPicker	= yearPicker;
		layout.addView(mYearPicker);

		// 年入力テキスト
		TextView yearText = new TextView(activity);
		yearText.setText("年");
		yearText.setTextSize(20);
		yearText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		yearText.setGravity(Gravity.CENTER);
		layout.addView(yearText);

		// 月入力ピッカー
		NumberPicker monthPicker = new NumberPicker(activity);
		// The month range is 1 to 12 for every year.
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(dialog_data.month_now_val);
		monthPicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Same guard as for the year: any value outside 1 to 12 is reverted to oldVal.
				if(1 > newVal || newVal > 12) {
					picker.setValue(oldVal);
				}
			}
 
		});
		mMonthPicker	= monthPicker;
		layout.addView(mMonthPicker);

		// 月入力テキスト
		TextView monthText = new TextView(activity);
		monthText.setText("月");
		monthText.setTextSize(20);
		monthText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		monthText.setGravity(Gravity.CENTER);
		layout.addView(monthText);

		// アラートダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		// タイトル
		builder.setTitle("生年月入力");
		//OKボタン
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				// Without an observer nothing is reported and mDialog stays set, though the button
				// press still closes the dialog.
				if(observer != null) {
					int year = mYearPicker.getValue();
					int month = mMonthPicker.getValue();
	            	// Built by concatenation, with both numbers as strings. Year 1990 and month 4
	            	// give {"age_limit":{"year":"1990","month":"4"}}, and the month has no leading
	            	// zero.
	            	String json_data = "{\"age_limit\":{\"year\":\""+ year +"\",\"month\":\""+ month +"\"}}";
	            	
					observer.OnInputAgeLimit(INPUT_STATUS_DONE, json_data);
					mDialog	= null;	//ダイアログインスタンスを解放
				}
            }
        });
		//閉じるボタン
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				// 入力キャンセルを通知する
	    		if(observer != null) {
					// Cancel always sends a null payload, so observers must accept a null
					// inputData with INPUT_STATUS_CANCEL.
					observer.OnInputAgeLimit(INPUT_STATUS_CANCEL, null);
					mDialog	= null;	//ダイアログインスタンスを解放
				}
            }
        });
		
		//バックボタンをハンドリングする
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override  
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	// 押下時のみ通知する（離した時にも呼ばれるため）
		    	if (event.getAction() != KeyEvent.ACTION_DOWN) {
		    		return false;
		    	}
		    	
		    	// Search is handled exactly like Back, and both report a cancel.
		    	switch (keyCode) {
		    	case KeyEvent.KEYCODE_SEARCH:
		    	case KeyEvent.KEYCODE_BACK:
		    		
			    	// 入力キャンセルを通知する
		    		if(observer != null) {
						observer.OnInputAgeLimit(INPUT_STATUS_CANCEL, null);
						mDialog	= null;	//ダイアログインスタンスを解放
					}
		    		break;   
		    	}
		       	// Always returns false, so the dialog still runs its default handling of the key
		       	// after the cancel has been reported.
		       	return false;  
		    }  
		});

		// ビューの設定
		builder.setView(layout);
		
		// ダイアログ表示
		mDialog	= builder.show();
	}
	
	/** OnPauseイベント */
	private boolean pause()
	{
		// A second pause finds the field cleared and returns false.
		if (this.mDialog != null)
		{
			this.mDialog.dismiss();
			this.mDialog = null;
			return true;
		}
		
		return false;
	}
	
}

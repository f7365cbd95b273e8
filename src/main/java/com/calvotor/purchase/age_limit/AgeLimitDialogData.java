/*
 * Holds what PickerDialog reads to build its pickers: the year range, the initial year and month,
 * and the observer that receives the result.
 */
package com.calvotor.purchase.age_limit;

import com.calvotor.purchase.age_limit.util.PickerViewObserver;

import java.util.Calendar;

/**
 * 年齢入力ダイアログのデータクラス
 * @note    年齢入力ダイアログ生成時に使うデータを格納する
 */
public class AgeLimitDialogData {
	//最小年
	public int year_min_val = 1900;
	//最大年
	public int year_max_val = 2014;
	//初期表示の年
	public int year_now_val = 2014;
	//初期表示の月
	public int month_now_val = 1;
	//ピッカーダイアログのobserver
	public PickerViewObserver observer;
	
	public AgeLimitDialogData(PickerViewObserver pickerObserver)
	{
		observer = pickerObserver;
		
		Calendar calendar = Calendar.getInstance();
		// The upper bound comes from the device clock, so the 2014 default is always replaced; the
		// initial year starts there.
		this.year_max_val = calendar.get(Calendar.YEAR);
		this.year_now_val = this.year_max_val;
	}
	
	/** 初期表示日時を設定する */
	public void setUserData(int year, int month)
	{
		this.year_now_val	= year;
		this.month_now_val	= month;
	}
}

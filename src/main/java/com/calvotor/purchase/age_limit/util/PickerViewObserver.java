package com.calvotor.purchase.age_limit.util;

/**
 * ピッカーダイアログの入力を監視するインターフェース
 */
public interface PickerViewObserver {
	/**
	 * 年月入力結果の結果取得
	 * @param   inputStatus：ダイアログ選択ボタン状態
	 * @param	inputData：ユーザー入力データ
	 */
	public void OnInputAgeLimit(int inputStatus, String inputData);
}

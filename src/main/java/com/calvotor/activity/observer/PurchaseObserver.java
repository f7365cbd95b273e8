/*
 * Callback receiving an activity result's request code, result code and data intent.
 */
package com.calvotor.activity.observer;

import android.content.Intent;

public interface PurchaseObserver {
	void onActivityPurchaseResult( int requestCode, int resultCode, Intent data );
}

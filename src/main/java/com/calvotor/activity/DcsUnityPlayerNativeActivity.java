/*
 * Hosts the game and is where billing results enter. onCreate records the newest instance in a
 * static field for getInstance, and onNewIntent replaces the stored intent. onActivityResult
 * forwards every result to whichever PurchaseObserver was registered last.
 */
package com.calvotor.activity;

import android.content.Intent;
import android.os.Bundle;

import com.calvotor.activity.observer.PurchaseObserver;
import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * The game's activity. It keeps the running instance for getInstance() and hands each activity
 * result to the PurchaseObserver given to setIabHelperObserver.
 */
public class DcsUnityPlayerNativeActivity extends UnityPlayerNativeActivity {

	/**
	 * Null until the first onCreate runs.
	 */
	private static DcsUnityPlayerNativeActivity mInstance = null;

	private PurchaseObserver mIabHelperObserver = null;

	public static DcsUnityPlayerNativeActivity getInstance() {
		return mInstance;
	}

	public void setIabHelperObserver( PurchaseObserver observer ) {
		mIabHelperObserver = observer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		mInstance = this;
	}

	@Override
	protected void onNewIntent( Intent intent ) {

		super.onNewIntent( intent );

		// Keeps getIntent returning the newest launch and mid.
		setIntent( intent );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		super.onActivityResult( requestCode, resultCode, data );

		// With no observer registered, results reach only the base class.
		if( mIabHelperObserver != null ) {

			mIabHelperObserver.onActivityPurchaseResult( requestCode, resultCode, data );
		}
	}
}

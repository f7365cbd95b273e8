/*
 * Forwards a launch to the game activity and then finishes, so back never returns to the proxy.
 * Extras are copied only when getExtras is non-null.
 */
package com.calvotor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. It starts DcsUnityPlayerNativeActivity with the extras it was started with, such
 * as a push's launch and mid, and finishes itself.
 */
public class DcsUnityPlayerProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		Intent intent = new Intent( this, DcsUnityPlayerNativeActivity.class );

		Bundle extras = getIntent().getExtras();

		if( extras != null ) {

			intent.putExtras( extras );
		}

		startActivity( intent );

		finish();
	}
}

/*
 * Records a URL-scheme callback and then hands control to DcsUnityPlayerProxyActivity. onCreate
 * and onNewIntent both pass their intent to UrlSchemeSetting. It saves the intent's data URI under
 * "URLScheme" in SharedPreferences named after the package, stores this activity in the static
 * thisActivity and posts a handler message 50 ms later. The static handler then starts the proxy
 * activity, finishes the stored activity and clears the field.
 */
package com.calvotor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class UrlSchemeCallbackActivity extends Activity {
	
	private static Activity thisActivity = null;
	
	private static Handler mMoveActivityHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			
			// Skips a second queued message that runs after the first has already finished the
			// activity and cleared the field.
			if( thisActivity != null ) {
				
				Class<?> createdActivityClass;
				
				try {
					
					createdActivityClass = Class.forName( "com.calvotor.activity.DcsUnityPlayerProxyActivity" );
		    		   
		    		Intent intent = new Intent( thisActivity.getApplication(), createdActivityClass );
		    		
		    		thisActivity.startActivity( intent );
	    		
				} catch( Exception exception ) {
					
					exception.printStackTrace();
					
				} finally {
					
					// In finally so the callback activity closes even when starting the proxy
					// fails.
					thisActivity.finish();
					
					thisActivity = null;
					
				}
				
				Log.e("Unity", "UrlSchemeCallbackActivity end");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		Log.e("Unity", "UrlSchemeCallbackActivity create");
		UrlSchemeSetting( getIntent() );
	}
	
	@Override
	protected void onNewIntent( Intent intent ) {
		
		super.onNewIntent( intent );
		
		// Replaces the stored intent so later getIntent calls see the new callback URL.
		setIntent( intent );
		
		UrlSchemeSetting( intent );
	}
	
	@Override
	public void onBackPressed() {
		
		if( thisActivity != null ) {
		
			super.onBackPressed();
		}
	}
	
	private void UrlSchemeSetting( Intent intent ) {
		
		try {
			
			SharedPreferences pref = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE );
			
			SharedPreferences.Editor editor = pref.edit();
			
			Uri callbackUrl = intent.getData();
			
			if( callbackUrl != null ) {
				
				editor.putString("URLScheme", callbackUrl.toString());
				editor.commit();
			}
			
		} catch (Exception ex) {
			
	        ex.printStackTrace();
	        
		} finally {
			
			// In finally so the hand-off is scheduled even if reading the intent or writing the
			// preference throws.
			thisActivity = this;
			
			mMoveActivityHandler.sendEmptyMessageDelayed(0, 50);
		}
	}
}

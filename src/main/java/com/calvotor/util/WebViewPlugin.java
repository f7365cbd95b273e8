/*
 * Hosts a WebView inside the Unity player's activity and lets the game drive it through plain
 * method calls. Init must run first: it creates the hidden view, adds it to a FrameLayout shared
 * by all instances, and installs clients that report each load's result to the WebGUI object.
 * Every other method posts its work to the UI thread and uses mWebView there, so each assumes
 * Init's runnable has already run. keydown and keyup turn the game's small key codes into Android
 * key events for the focused child.
 */
package com.calvotor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin {
	/**
	 * Codes the game passes to keydown and keyup: 0 maps to delete, and 1 to 4 map to the
	 * directional pad.
	 */
	private static final int KeyCodeBack	= 0;
	private static final int KeyCodeLeft	= 1;
	private static final int KeyCodeRight	= 2;
	private static final int KeyCodeUp		= 3;
	private static final int KeyCodeDown	= 4;
	private WebView	mWebView;
	/**
	 * The load result sent to Unity. LoadURL sets it to 1 and onReceivedError sets it to -1.
	 */
	private int	mErrorCode	= 1;
	/**
	 * Lets only the first onPageFinished after LoadURL send a report, including when the error
	 * handler's blank page finishes later.
	 */
	private boolean	mLoaded	= false;
	/**
	 * Static so every instance adds its WebView to one container, which is attached to the
	 * activity only once.
	 */
	private static FrameLayout layout = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	public void Init(final String gameObject) {
		// View creation is posted to the UI thread, so Init returns before mWebView exists.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView	=  new WebView(activity);
				// Starts hidden; enable(true) shows it.
				mWebView.setVisibility(View.GONE);
				mWebView.setFocusable(true);
				mWebView.setFocusableInTouchMode(true);
				mWebView.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setVerticalScrollBarEnabled(true);
				mWebView.setVerticalScrollbarOverlay(true);
				mWebView.setHorizontalScrollBarEnabled(true);
				mWebView.setHorizontalScrollbarOverlay(true);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					if (layout == null) {
						layout = new FrameLayout(activity);
						activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						layout.setFocusable(true);
						layout.setFocusableInTouchMode(true);
					}
					layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
				} else {
					// The container is created and attached on the first Init only; later calls
					// reuse it.
					if (layout == null) {
						layout = new FrameLayout(activity);
						activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						layout.setFocusable(true);
						layout.setFocusableInTouchMode(true);
					}
					layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
				}
				mWebView.setWebChromeClient(new WebChromeClient());
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						Log.d("Unity", "onPageFinished 1");
						if (!mLoaded) {
							Log.d("Unity", "onPageFinished 2");
							// The message carries mErrorCode as text, either "1" or "-1".
							UnityPlayer.UnitySendMessage("WebGUI", "setLoadedStateFromNative", "" + mErrorCode);
							mLoaded = true;
						}
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Log.d("Unity", "onReceivedError");
						mErrorCode	= -1;
						// Replaces the failed content with an empty plain-text page; any report
						// sent after this point carries -1.
						mWebView.loadData("", "text/plain", "utf8");
					}
				});
				// Before 4.2 page script could call any public method of the bridge, not only the
				// @JavascriptInterface ones, so the bridge is added from 4.2 on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// The gameObject name given to Init is handed to the bridge, which page script
					// sees under the name Unity.
					mWebView.addJavascriptInterface(new WebViewPluginInterface(gameObject), "Unity");
				}
				
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setPluginState(WebSettings.PluginState.ON);
				// Appends two comma-separated tokens to the platform's default user agent string.
				webSettings.setUserAgentString(webSettings.getUserAgentString() + "," + "SEGA_AGENT" + "," + "SEGA_WEB");
				
				// Consuming every long click suppresses the default long-press handling, such as
				// text selection.
				mWebView.setOnLongClickListener(new View.OnLongClickListener(){
					public boolean onLongClick(View v) {
						return true;
					}
				});
			}
		});
	}
	
	public void Destroy() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					// Only the WebView is removed; the shared container stays attached for a later
					// Init.
					layout.removeView(mWebView);
					mWebView.destroy();
					mWebView	= null;
				}
			}
		});
	}
	
	public void LoadURL(final String url) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reset before loading so the next finished page reports again, starting from the
				// success code.
				mErrorCode	= 1;
				mLoaded		= false;
				Log.d("Unity", "LoadURL");
				mWebView.loadUrl(url);
			}
		});
	}
	
	public void SetMargins(int left, int top, int right, int bottom) {
		// Built on the caller's thread and applied on the UI thread. The margins inset the view
		// inside the full-screen container: for example, (0, 100, 0, 0) leaves the top 100 pixels
		// uncovered.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);
		
		final Activity	activity	= UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.setLayoutParams(params);
			}
		});
	}
	
	public void enable(final boolean visibility) {
		final Activity	activity	= UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visibility) {
					mWebView.setVisibility(View.VISIBLE);
					// Focus goes to the container first and then to the WebView, which Init made
					// focusable.
					layout.requestFocus();
					mWebView.requestFocus();
				} else {
					mWebView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void keydown(int keyCode) {
		final int outCode;
		// Unknown codes return before anything is posted.
		switch (keyCode) {
		case KeyCodeBack:
			outCode = KeyEvent.KEYCODE_DEL;
			break;
		case KeyCodeLeft:
			outCode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case KeyCodeRight:
			outCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		case KeyCodeUp:
			outCode	= KeyEvent.KEYCODE_DPAD_UP;
			break;
		case KeyCodeDown:
			outCode	= KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		default:
			return;
		}
		final Activity	activity	= UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Keys go to the WebView's focused child rather than to the WebView itself; if
				// there is no focused child, the key is dropped.
				View v	= mWebView.getFocusedChild();
				if (v != null) {
					KeyEvent	event	= new KeyEvent(KeyEvent.ACTION_DOWN, outCode);
					v.onKeyDown(outCode, event);
				}
			}
		});
	}
	
	public void keyup(int keyCode) {
		final int outCode;
		switch (keyCode) {
		case KeyCodeBack:
			outCode = KeyEvent.KEYCODE_DEL;
			break;
		case KeyCodeLeft:
			outCode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case KeyCodeRight:
			outCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		case KeyCodeUp:
			outCode	= KeyEvent.KEYCODE_DPAD_UP;
			break;
		case KeyCodeDown:
			outCode	= KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		default:
			return;
		}
		final Activity	activity	= UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View v	= mWebView.getFocusedChild();
				if (v != null) {
					// Mirrors keydown with ACTION_UP, so one press from the game needs both calls
					// with the same code.
					KeyEvent	event	= new KeyEvent(KeyEvent.ACTION_UP, outCode);
					v.onKeyUp(outCode, event);
				}
			}
		});
	}
}

/*
 * Exposed to a web page's JavaScript. Each call forwards the string unchanged to the fixed method
 * CallFromJS of the one game object chosen at construction.
 */
package com.calvotor.util;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/**
 * The page's JavaScript object "Unity": Unity.call(message) sends the message to the game object
 * given to WebViewPlugin.Init.
 */
public class WebViewPluginInterface {
	private final String mGameObject;

	public WebViewPluginInterface(final String gameObject) {
		mGameObject = gameObject;
	}

	@JavascriptInterface
	public void call(String message) {
		UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
	}
}

/*
 * Tests WebViewPlugin under Robolectric by launching a fresh game through GameHost and
 * initialising the plug-in over it for each test. After each plug-in call the main looper is idled
 * so queued UI work has run before anything is checked. The tests fire the WebViewClient callbacks
 * and the "Unity" script interface themselves, then compare the list from GameHost.unityMessages
 * with the "object.method: message" strings they expect.
 */
package com.calvotor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.calvotor.GameHost;
import com.calvotor.activity.DcsUnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** Robolectric's WebView stands in for the browser engine: the tests play its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
	private WebViewPlugin plugin;
	/**
	 * The single WebView that Init adds to the game's window; every test works on it.
	 */
	private WebView webView;

	@Before
	public void initOverTheGame() throws Exception {
		// The plug-in keeps the frame it adds to the game in a static field; each test has a new game.
		Field layout = WebViewPlugin.class.getDeclaredField("layout");
		layout.setAccessible(true);
		// A null receiver is accepted here only because the field is static.
		layout.set(null, null);
		DcsUnityPlayerNativeActivity game = GameHost.launch(new Intent());
		plugin = new WebViewPlugin();
		plugin.Init("WebPage");
		// Idling runs whatever work is queued on the UI thread, so the view lookup below sees what
		// Init added.
		shadowOf(Looper.getMainLooper()).idle();
		// Index 0 is correct here because the new game's window holds only this plug-in's WebView.
		webView = GameHost.findViews(game.getWindow().getDecorView(), WebView.class).get(0);
	}

	@Test
	public void loadedPageReportsItsStateOnceALoad() {
		// A page stays hidden until enable(true) is called, even before anything loads.
		assertEquals(View.GONE, webView.getVisibility());
		plugin.LoadURL("https://example.com/news");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Two finish callbacks for the same load still give one message below, so the loaded state
		// is reported once per LoadURL.
		client.onPageFinished(webView, "https://example.com/news");
		client.onPageFinished(webView, "https://example.com/news");
		assertEquals(Collections.singletonList("WebGUI.setLoadedStateFromNative: 1"), GameHost.unityMessages());

		plugin.LoadURL("https://example.com/gone");
		shadowOf(Looper.getMainLooper()).idle();
		// An error that arrives before the finish callback turns that load's report into -1
		// instead of 1.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup failed", "https://example.com/gone");
		client.onPageFinished(webView, "https://example.com/gone");
		// unityMessages keeps earlier messages, so the first load's report is still at the head of
		// the list.
		assertEquals(Arrays.asList("WebGUI.setLoadedStateFromNative: 1", "WebGUI.setLoadedStateFromNative: -1"), GameHost.unityMessages());
	}

	@Test
	public void pageCallReachesTheGameObjectFromJellyBeanMR1() {
		((WebViewPluginInterface) shadowOf(webView).getJavascriptInterface("Unity")).call("closed");
		// The script's argument reaches the object name given to Init, through the CallFromJS
		// method.
		assertEquals(Collections.singletonList("WebPage.CallFromJS: closed"), GameHost.unityMessages());

		// Before 4.2 a page's script can reach every public method of the bridge, not only the
		// annotated ones.
		int sdk = Build.VERSION.SDK_INT;
		// Only this Init runs with the platform reported as JELLY_BEAN. The finally block restores
		// the real value even if Init throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		try {
			new WebViewPlugin().Init("WebPage");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// The second plug-in adds its own WebView under the same root, and index 1 is taken to be
		// that view.
		WebView oldPlatformView = GameHost.findViews(webView.getRootView(), WebView.class).get(1);
		// Init on the older platform never registers the bridge, so the page has no "Unity" object
		// to call.
		assertNull(shadowOf(oldPlatformView).getJavascriptInterface("Unity"));
	}

	@Test
	public void marginsVisibilityAndDestroy() {
		// The arguments are left, top, right and bottom, in that order, and become the FrameLayout
		// margins checked below.
		plugin.SetMargins(10, 20, 30, 40);
		plugin.enable(true);
		shadowOf(Looper.getMainLooper()).idle();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
		assertEquals(View.VISIBLE, webView.getVisibility());

		plugin.enable(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, webView.getVisibility());

		plugin.Destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Destroy detaches the WebView from the frame, so it no longer has a parent.
		assertNull(webView.getParent());
	}
}

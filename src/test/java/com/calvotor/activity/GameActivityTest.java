/*
 * Checks the start-up chain: the proxy hands push extras to the game activity, the static
 * references are set, and a later launch replaces the intent. It also checks that
 * UrlSchemeCallbackActivity stores a URL under URLScheme in the app's private preferences before
 * starting the launcher.
 */
package com.calvotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvotor.GameHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void launcherStartsTheGameActivityWithItsExtras() {
		// launch and mid are the extras a push puts on its notification intent, so this is the
		// path a tapped notification takes.
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN).putExtra("launch", "event").putExtra("mid", "42");
		ActivityController<DcsUnityPlayerProxyActivity> proxy = Robolectric.buildActivity(DcsUnityPlayerProxyActivity.class, launcherIntent).setup();
		Intent started = shadowOf(proxy.get()).getNextStartedActivity();
		// True because the proxy called finish within onCreate.
		assertTrue(proxy.get().isFinishing());
		assertEquals(DcsUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("event", started.getStringExtra("launch"));
		assertEquals("42", started.getStringExtra("mid"));

		ActivityController<DcsUnityPlayerNativeActivity> game = Robolectric.buildActivity(DcsUnityPlayerNativeActivity.class, started).setup();
		// Both static references are already set once setup has returned.
		assertSame(game.get(), UnityPlayer.currentActivity);
		assertSame(game.get(), DcsUnityPlayerNativeActivity.getInstance());

		// A later launch reaches the running game activity, which then reads the newest mid.
		game.newIntent(new Intent().putExtra("mid", "43"));
		// Without setIntent in onNewIntent, getIntent would still return the first launch with mid
		// 42.
		assertEquals("43", game.get().getIntent().getStringExtra("mid"));
	}

	@Test
	public void urlSchemeIsStoredThenTheLauncherStarts() {
		Context context = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("calvotordcs://open?code=7"));
		UrlSchemeCallbackActivity activity = Robolectric.buildActivity(UrlSchemeCallbackActivity.class, view).setup().get();
		// The whole URI string, query included, is stored under URLScheme in preferences named
		// after the package.
		assertEquals("calvotordcs://open?code=7", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("URLScheme", null));

		// Advances the main looper 50 ms so any delayed work the activity queued runs before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(activity.isFinishing());
		// The started proxy is read from the application's queue of started activities.
		assertEquals(DcsUnityPlayerProxyActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// Started again with no URI, the stored one stays.
		Robolectric.buildActivity(UrlSchemeCallbackActivity.class, new Intent()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("calvotordcs://open?code=7", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("URLScheme", null));
	}
}

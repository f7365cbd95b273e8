/*
 * Shared test helpers that keep no state of their own. launch runs the real two-activity start,
 * installPlayStore registers a PlayStore object so IabHelper.startSetup finds and binds it, and
 * await pumps the main looper while worker threads finish.
 */
package com.calvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;
import com.calvotor.activity.DcsUnityPlayerNativeActivity;
import com.calvotor.activity.DcsUnityPlayerProxyActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's parts in the tests and the example: Android's launcher, the Play Store's
 * installation, and the game's scripts that receive UnitySendMessage.
 */
public final class GameHost {

	private GameHost() {
	}

	/** Starts the app as the launcher does and returns the game activity that it started. */
	public static DcsUnityPlayerNativeActivity launch(Intent launcherIntent) {
		// setup drives the proxy through create, start and resume, so its onCreate has already
		// started the game activity and called finish.
		DcsUnityPlayerProxyActivity proxy = Robolectric.buildActivity(DcsUnityPlayerProxyActivity.class, launcherIntent).setup().get();
		Intent started = shadowOf(proxy).getNextStartedActivity();
		// Built from the very intent the proxy started, so the game sees exactly the extras the
		// proxy copied.
		return Robolectric.buildActivity(DcsUnityPlayerNativeActivity.class, started).setup().get();
	}

	/** Installs the Play Store stand-in as the device's billing service. */
	public static PlayStore installPlayStore() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		PlayStore store = new PlayStore(application);
		// Both registrations below are keyed by this intent, which must match the one startSetup
		// builds: same action, same package.
		Intent bindIntent = new Intent(PlayStore.BIND_ACTION).setPackage(PlayStore.PACKAGE);
		ComponentName component = new ComponentName(PlayStore.PACKAGE, "InAppBillingService");
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = component.getPackageName();
		resolveInfo.serviceInfo.name = component.getClassName();
		// Without this entry queryIntentServices finds nothing and startSetup reports billing
		// unavailable at once.
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(bindIntent, resolveInfo);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, store);
		return store;
	}

	/** The views of the given class under root, in layout order. */
	public static <T extends View> List<T> findViews(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A matching view is returned without searching its children, so a match nested inside
		// another match is not listed.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** What the game's scripts have received, oldest first: "gameObject.method: message". */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Runs the UI thread's queue until done is true, letting the billing helper's worker threads
	 * post their results; at most five seconds.
	 */
	public static void await(Callable<Boolean> done) throws Exception {
		// Wall-clock limit. On timeout await returns without failing, leaving the caller's
		// assertions to fail.
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.call() && System.currentTimeMillis() < deadline) {
			// idle runs what worker threads have posted so far, and the sleep gives them time to
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

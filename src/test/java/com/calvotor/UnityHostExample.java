/*
 * Runs the same sequence a Unity script would and prints, rather than asserts, what the game
 * receives, so its output is for reading, not checking.
 */
package com.calvotor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calvotor.activity.DcsUnityPlayerNativeActivity;
import com.calvotor.purchase.PurchasePlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Unity loads this plug-in and can't run here, so this does the host's part.
 * It starts the app as Android's launcher does, installs the Play Store stand-in, makes the calls
 * that a Unity script makes, and prints each UnitySendMessage that they caused. Its name keeps it
 * out of the plain test run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		DcsUnityPlayerNativeActivity game = GameHost.launch(new Intent(Intent.ACTION_MAIN));
		// The suffix appears only when the launched activity is the one
		// UnityPlayer.currentActivity points at.
		System.out.println("Launched: " + game.getClass().getSimpleName() + (UnityPlayer.currentActivity == game ? " is UnityPlayer.currentActivity" : ""));
		// Installed after launch but before init, because init's setup is what queries and binds
		// the store.
		GameHost.installPlayStore();

		PurchasePlugin shop = new PurchasePlugin();
		shop.init("Shop");
		// Runs the bind connection and the setup listener so the helper is set up before the buy.
		shadowOf(Looper.getMainLooper()).idle();
		shop.buyProduct("gem");
		// The purchase screen is only requested and no activity result is fed back, so no
		// transaction is ever kept.
		shadowOf(Looper.getMainLooper()).idle();

		for (String message : GameHost.unityMessages()) {
			System.out.println("UnitySendMessage " + message);
		}
		System.out.println("The store's purchase screen is open and nobody pays: getTransaction() = " + shop.getTransaction());
	}
}

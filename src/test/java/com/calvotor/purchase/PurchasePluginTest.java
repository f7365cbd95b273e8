/*
 * Drives PurchasePlugin as a Unity script would, against a launched game activity and, where
 * installed, the PlayStore object. It asserts on UnitySendMessage calls to the Shop game object.
 * It covers a paid purchase that is reported, kept until finishTransaction and consumed, purchases
 * with no store and with a cancel, and the age confirm, birth picker, server error and system
 * dialogs under buttons, back and pause.
 */
package com.calvotor.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.NumberPicker;

import com.android.vending.billing.PlayStore;
import com.calvotor.GameHost;
import com.calvotor.activity.DcsUnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
	private static final String PURCHASING = "Shop.OnPluginPaymentTransaction: PaymentTransactionPurchasing";
	private static final String FAILED = "Shop.OnPluginPaymentTransaction: PaymentTransactionFailed";
	/**
	 * Sent by cancelling both the picker and the server error dialog, so tests count it with
	 * frequency.
	 */
	private static final String INPUT_CANCEL = "Shop.OnPluginInputAgeLimitFailed: InputAgeLimitCancel";

	private DcsUnityPlayerNativeActivity game;
	private PurchasePlugin plugin;

	@Before
	public void launchTheGame() {
		game = GameHost.launch(new Intent());
		plugin = new PurchasePlugin();
	}

	private boolean owned(PlayStore store) {
		// Owned means the store still lists an item; after a consume the list is empty.
		return !store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
	}

	@Test
	public void paidPurchaseIsReportedKeptAndConsumed() throws Exception {
		final PlayStore store = GameHost.installPlayStore();
		plugin.init("Shop");
		// Runs the bind connection so setup finishes before the buy.
		shadowOf(Looper.getMainLooper()).idle();
		plugin.buyProduct("gem");
		// The purchase screen is requested under 10001, and the result below must come back under
		// the same code.
		assertEquals(10001, shadowOf(game).getLastIntentSenderRequest().requestCode);

		Intent paid = store.pay("gem");
		// Delivered through the game activity, which passes it to the registered PurchaseObserver.
		shadowOf(game).callOnActivityResult(10001, Activity.RESULT_OK, paid);
		// Consuming runs on a worker thread, so the test waits until the store no longer lists
		// gem.
		GameHost.await(() -> !owned(store));

		assertEquals(Arrays.asList(PURCHASING, "Shop.OnPluginPaymentTransaction: PaymentTransactionPurchased"), GameHost.unityMessages());
		assertFalse(owned(store));
		// Once the purchase is kept, getTransaction is set and the signed data and signature equal
		// the store's extras.
		assertEquals("1", plugin.getTransaction());
		assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), plugin.getSignedData());
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), plugin.getSignature());

		// Until the game finishes the transaction, a buy asks it to verify the kept one.
		plugin.buyProduct("gem");
		// Index 2 is Verify, not a second Purchasing, so no new flow started.
		assertEquals("Shop.OnPluginPaymentTransaction: PaymentTransactionVerify", GameHost.unityMessages().get(2));
		plugin.finishTransaction();
		// finishTransaction clears the kept transaction, after which a buy starts a new flow with
		// Purchasing.
		assertNull(plugin.getTransaction());
		plugin.buyProduct("gem");
		assertEquals(PURCHASING, GameHost.unityMessages().get(3));
	}

	@Test
	public void noStoreAndACancelledPurchaseFail() throws Exception {
		plugin.init("Shop");
		// With no store, setup fails at once, so the buy reports Purchasing then Failed without
		// opening a screen.
		plugin.buyProduct("gem");
		assertEquals(Arrays.asList(PURCHASING, FAILED), GameHost.unityMessages());

		GameHost.installPlayStore();
		// init runs again after installing the store so a fresh setup can bind it.
		plugin.init("Shop");
		shadowOf(Looper.getMainLooper()).idle();
		plugin.buyProduct("gem");
		// A cancel arrives with no data; it is reported as Failed and no transaction is kept.
		shadowOf(game).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(PURCHASING, FAILED, PURCHASING, FAILED), GameHost.unityMessages());
		assertNull(plugin.getTransaction());
	}

	private AlertDialog shownDialog() {
		// Dialogs appear through the main looper, so it runs before the latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Clicks the dialog's button and then runs what the click posted.
	 */
	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses and releases the back key, as a user does. */
	private void pressBack(AlertDialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastMessage() {
		List<String> messages = GameHost.unityMessages();
		return messages.get(messages.size() - 1);
	}

	@Test
	public void ageConfirmAnswersOkOrCancelOnBack() {
		plugin.init("Shop");
		plugin.showAlertConfrim("Age", "Are you 20 or over?");
		press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Shop.OnPluginConfrimAgeLimit: ConfrimAgeLimitOK", lastMessage());

		plugin.showAlertConfrim("Age", "Are you 20 or over?");
		AlertDialog dialog = shownDialog();
		// Back alone must both close the dialog and send the Cancel answer.
		pressBack(dialog);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Shop.OnPluginConfrimAgeLimit: ConfrimAgeLimitOK", "Shop.OnPluginConfrimAgeLimit: ConfrimAgeLimitCancel"), GameHost.unityMessages());
	}

	@Test
	public void birthPickerOpensOnTheGivenMonthAndSendsTheChoice() {
		plugin.init("Shop");
		// Year and month go in as strings, and the two pickers open on them as numbers: 1990 and
		// 4.
		plugin.showPickerInput("1990", "4", false);
		AlertDialog dialog = shownDialog();
		List<NumberPicker> pickers = GameHost.findViews(dialog.getWindow().getDecorView(), NumberPicker.class);
		assertEquals(1990, pickers.get(0).getValue());
		assertEquals(4, pickers.get(1).getValue());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The choice goes back as JSON with year and month as strings.
		assertEquals("Shop.OnPluginInputAgeLimitCompleted: {\"age_limit\":{\"year\":\"1990\",\"month\":\"4\"}}", lastMessage());

		plugin.showPickerInput(null, null, true);
		// With null year and month only the cancel answers are checked, not where the pickers
		// open.
		press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(INPUT_CANCEL, lastMessage());

		plugin.showPickerInput(null, null, true);
		pressBack(shownDialog());
		// Negative and back each sent one InputAgeLimitCancel, so two are counted.
		assertEquals(2, Collections.frequency(GameHost.unityMessages(), INPUT_CANCEL));
	}

	@Test
	public void serverErrorOffersRetryAndCancelOnTheButtonOrBack() {
		plugin.init("Shop");
		plugin.showAlertSVError("Error", "The server did not answer.");
		// Positive asks to retry, while negative and back both send the same cancel the picker
		// uses.
		press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Shop.OnPluginInputAgeLimitFailed: InputAgeLimitRetry", lastMessage());

		plugin.showAlertSVError("Error", "The server did not answer.");
		press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(INPUT_CANCEL, lastMessage());

		plugin.showAlertSVError("Error", "The server did not answer.");
		pressBack(shownDialog());
		assertEquals(2, Collections.frequency(GameHost.unityMessages(), INPUT_CANCEL));
	}

	@Test
	public void systemDialogShowsItsTitleAndMessage() {
		// Static and called without init, since no answer is sent to a game object.
		PurchasePlugin.showSystemDialog("Maintenance", "Back at noon.");
		AlertDialog dialog = shownDialog();
		assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
		assertEquals("Back at noon.", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void pauseClosesOpenDialogsAsCancelled() {
		plugin.init("Shop");
		plugin.showAlertConfrim("Age", "Are you 20 or over?");
		AlertDialog confirm = shownDialog();
		// Pause closes whichever dialog is open and sends the same cancel answer that back would.
		PurchasePlugin.OnPuase();
		assertFalse(confirm.isShowing());
		assertEquals("Shop.OnPluginConfrimAgeLimit: ConfrimAgeLimitCancel", lastMessage());

		plugin.showPickerInput(null, null, true);
		AlertDialog picker = shownDialog();
		PurchasePlugin.OnPuase();
		assertFalse(picker.isShowing());
		assertEquals(INPUT_CANCEL, lastMessage());
	}
}

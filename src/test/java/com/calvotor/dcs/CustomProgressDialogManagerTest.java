/*
 * Drives the loading dialog through its static manager in order: a running game activity,
 * createInstance, show, dismiss, deleteInstance. The dialog must animate while shown, stay up
 * after back and stop animating once dismissed.
 */
package com.calvotor.dcs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.calvotor.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomProgressDialogManagerTest {

	@Test
	public void loadingDialogShowsItsAnimationUntilDismissed() {
		GameHost.launch(new Intent());
		CustomProgressDialogManager.createInstance();
		CustomProgressDialogManager.show();
		// The dialog is read only after the main looper runs what show queued.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomProgressDialog);
		assertTrue(dialog.isShowing());
		// The first ImageView under the decor view carries the frame animation as its background.
		AnimationDrawable animation = (AnimationDrawable) GameHost.findViews(dialog.getWindow().getDecorView(), ImageView.class).get(0).getBackground();
		assertTrue(animation.isRunning());

		// Back is sent as a down and up pair, and the dialog must still be showing after both.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());

		CustomProgressDialogManager.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(animation.isRunning());
		CustomProgressDialogManager.deleteInstance();
	}
}

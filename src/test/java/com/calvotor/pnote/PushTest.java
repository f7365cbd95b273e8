/*
 * Each test broadcasts a RECEIVE intent with a push's extras, runs the main looper and reads
 * notification id 0. Together they check the title, text and badge count, the launcher intent the
 * notification opens, the silent-push text, and that the intent service releases the wake lock the
 * receiver took.
 */
package com.calvotor.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.calvotor.activity.DcsUnityPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** GCM's servers can't be reached: each test sends the RECEIVE broadcast that they would send. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application application = RuntimeEnvironment.getApplication();

	private Notification receive(Intent push) {
		// Sent as an ordered broadcast; the null permission lets any receiver registered for the
		// action get it.
		application.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"), null);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every push is read back from id 0, the id the notification is posted under.
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void pushPostsANotificationThatOpensTheLauncher() {
		Notification notification = receive(new Intent().putExtra("alert", "A new event").putExtra("badge", "3").putExtra("launch", "event").putExtra("mid", "42"));

		// The receiver passes the push on by starting GCMIntentService.
		assertEquals(GCMIntentService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
		assertEquals("DCS", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A new event", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// badge "3" becomes notification.number 3.
		assertEquals(3, notification.number);
		// The PendingIntent's saved intent shows what tapping opens: the proxy, carrying launch
		// and mid for the game.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DcsUnityPlayerProxyActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("event", opened.getStringExtra("launch"));
		assertEquals("42", opened.getStringExtra("mid"));
	}

	@Test
	public void pushWithoutABadgeIsShownWithNoCount() {
		Notification notification = receive(new Intent().putExtra("alert", "A new event"));

		assertEquals("A new event", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With no badge extra, number keeps its default 0.
		assertEquals(0, notification.number);
	}

	@Test
	public void silentPushTellsTheTimeItArrived() {
		// content-available with no alert is a silent push, whose text starts with the
		// arrival-time prefix.
		Notification notification = receive(new Intent().putExtra("content-available", "1"));

		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Receive Silent Noti at "));
	}

	@Test
	public void intentServiceHandlesThePushAndReleasesTheWakeLock() {
		receive(new Intent().putExtra("alert", "A new event").putExtra("badge", "1"));
		Intent started = shadowOf(application).getNextStartedService();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The receiver holds the wake lock while the service is pending.
		assertTrue(wakeLock.isHeld());

		// onHandleIntent is called directly on the test thread with the same intent the receiver
		// started the service with.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);

		assertFalse(wakeLock.isHeld());
		// The last Pnote log line records the handled message, its type first.
		assertTrue(ShadowLog.getLogsForTag("Pnote").get(ShadowLog.getLogsForTag("Pnote").size() - 1).msg.startsWith("messageType: gcm,"));
	}
}

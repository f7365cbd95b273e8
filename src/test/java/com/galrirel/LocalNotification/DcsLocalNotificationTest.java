/*
 * Tests that DcsLocalNotification schedules its reminder with AlarmManager and that firing the
 * alarm posts a notification. The Robolectric shadows of both system services let the tests
 * inspect their state and fire the stored PendingIntent. A game activity is launched before each
 * test.
 */
package com.galrirel.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvotor.GameHost;
import com.calvotor.activity.DcsUnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DcsLocalNotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void launchTheGame() {
		GameHost.launch(new Intent());
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void setMessageSchedulesOneAlarmThatPostsTheNotificationThatOpensTheApp() throws Exception {
		DcsLocalNotification.SetMessage(5, 2030, 0, 2, 9, 30, 0, "Morning", "First");
		// Month 11 is December.
		DcsLocalNotification.SetMessage(7, 2030, 11, 24, 18, 0, 0, "Dinner", "Come back");

		// The two calls use different ids, yet only one alarm remains: the later schedule replaces
		// the earlier one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar expected = Calendar.getInstance();
		expected.set(2030, Calendar.DECEMBER, 24, 18, 0, 0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// A fresh Calendar keeps the current milliseconds after set, so both times are compared in
		// whole seconds. For example, 437 ms left in expected disappears when divided by 1000.
		assertEquals(expected.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);

		// Sending the operation plays the alarm going off. Idling then lets the receiver post the
		// notification under the id given to SetMessage, which is 7.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(notifications).getNotification(7);
		assertEquals("Dinner", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(notification.contentIntent).isActivity());
		// Tapping the notification opens the proxy activity, not the native one.
		assertEquals(DcsUnityPlayerProxyActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void clearSettingCancelsTheAlarmAndTheShownNotifications() {
		// This notification is posted directly, not through the plug-in. ClearSetting removes it
		// anyway, so it cancels every shown notification.
		notifications.notify(3, new Notification());
		DcsLocalNotification.SetMessage(7, 2030, 11, 24, 18, 0, 0, "Dinner", "Come back");

		DcsLocalNotification.ClearSetting();

		// No remaining alarm means the pending schedule was cancelled.
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}

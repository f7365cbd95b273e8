/*
 * Receives push broadcasts, forwards each one to GCMIntentService under a wake lock and, in the
 * same call, builds a status-bar notification from the extras. analyzeIntent logs the extras, then
 * takes one of two paths. A payload carrying "content-available" gets a timestamp message with
 * badge 0; otherwise the "alert" and "badge" extras are used. Both paths pass the "launch" and
 * "mid" extras to generateNotification, which attaches them to an intent for
 * DcsUnityPlayerProxyActivity.
 */
package com.calvotor.pnote;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "Pnote";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmIntentService will handle the intent.
		Log.d(TAG, context.getPackageName());
		Log.d(TAG, GCMIntentService.class.getName());
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);

		analyzeIntent(context, intent);

	}

	protected void analyzeIntent(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Iterator<String> it = extras.keySet().iterator();
		while (it.hasNext()) {
			// Each key is logged inside its own try, so an exception on one key is logged and the
			// loop continues.
			try {
				String key = it.next();
				Log.d(TAG, key);
				Log.d(TAG, key + " = " + extras.getString(key));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

		}
		String launch = extras.getString("launch");
		String mid = extras.getString("mid");
		// Only the presence of "content-available" matters here, not its value.
		if( extras.getString("content-available") != null )
		{

			String message = DateFormat.format("yyyy/MM/dd,  E, kk:mm:ss", Calendar.getInstance()).toString();

			message = "Receive Silent Noti at " + message;

			try {

				// Badge 0 sets the notification count to 0, since generateNotification applies any
				// value of zero or more.
				generateNotification(context, message, 0 , launch, mid);

			}catch (Exception ee){

				Log.e(TAG, "silent except:" + ee.getMessage());

			}

		}
		else
		{

			String message = extras.getString("alert");
			String badgeText = extras.getString("badge");
			// The badge extra is decimal integer text, for example "3" gives 3. Without one, or
			// with another text, the count stays unset.
			int badge;
			try {
				badge = Integer.parseInt(badgeText);
			} catch (NumberFormatException e) {
				badge = -1;
			}
			extras.getString("sound");
			// Create and fire Notification
			try {

				generateNotification(context, message, badge , launch, mid);

			}catch (Exception ee){

				Log.e(TAG, "except:" + ee.getMessage());

			}

		}
	}

	private static void generateNotification(Context context, String message, int badge, String launchOption, String mid) throws ClassNotFoundException {
		Resources res = context.getResources();
		int icon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null)
			Log.e(TAG, "not found notificationManager");
		Log.d(TAG, "icon=" + icon);
		Log.d(TAG, "when=" + when);
		Log.d(TAG, "message=" + message);
		@SuppressWarnings("deprecation")
		Notification notification = new Notification(icon, message, when);
	
		String title = context.getString(res.getIdentifier("app_name", "string", context.getPackageName()));
		Log.d(TAG, "title=" + title);
		
		Class<?> createdActivityClass;
		// Resolved by name; a missing class throws ClassNotFoundException, which analyzeIntent
		// catches and logs, so no notification appears.
		createdActivityClass = Class.forName( "com.calvotor.activity.DcsUnityPlayerProxyActivity" );
		Intent notificationIntent = new Intent(context, createdActivityClass);
		if( badge >= 0 )
		{
			notification.number = badge;
		}

		if( launchOption != null ) {
			notificationIntent.putExtra("launch", launchOption);
		}

		if( mid != null ) {
			notificationIntent.putExtra("mid", mid);
		}


		// With FLAG_ACTIVITY_SINGLE_TOP, a proxy activity already on top receives the extras
		// through onNewIntent instead of a new instance being started.
		notificationIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		// Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and replace its extras
		// with the latest launch and mid values.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		                                                 notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Notification id 0 is fixed, so each push replaces the previous one instead of stacking.
		notificationManager.notify(0, notification);
	}



}

/*
 * Handles the intents that GcmBroadcastReceiver starts. It reads each message type with
 * GoogleCloudMessaging and logs the extras for send-error, deleted and normal messages. The
 * notification itself is built in the receiver, not here. Processing ends with
 * completeWakefulIntent, which releases the receiver's wake lock.
 */
package com.calvotor.pnote;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	private static final String TAG = "Pnote";

	public GCMIntentService() {
		// The sender ID doubles as the worker thread's name.
		super(PnoteUtil.GetSenderID());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
			}
		}


		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}

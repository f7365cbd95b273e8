/*
 * Gives one shared instance that reads a pushed intent's message type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served): only
 * what GCMIntentService calls. The message type is read from the pushed intent.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging mInstance = null;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GoogleCloudMessaging();
		}
		return mInstance;
	}

	/** The intent's message_type extra; a plain message has none. */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}

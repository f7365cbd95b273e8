/*
 * Passes Unity messages to the log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the game's host supplies: only what the
 * plug-in calls. UnitySendMessage logs each message under its own tag, where the example and the
 * tests read what the game's scripts would receive.
 */
public class UnityPlayer {
	public static final String TAG = "UnitySendMessage";

	/** The game's activity, set by UnityPlayerNativeActivity when it is created. */
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, gameObject + "." + methodName + ": " + message);
	}
}

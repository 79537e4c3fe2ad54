/*
 * Turns intent extras into a one-shot JSON string for the game. onCreate feeds the launch intent
 * of UnityPlayer.currentActivity to onNewIntent, which copies every extra into a map and
 * serializes it with JSONObject, and getNotificationData hands the string over and empties the
 * slot.
 */
package com.cyravo.applinks;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the extras of an intent opened from a notification, as one JSON object string, until the
 * game fetches them.
 */
public class NotificationReceiver {
	private static String _notificationData;

	/**
	 * Handles the launching intent on a fresh start; a re-created activity has handled it already.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			onNewIntent(com.unity3d.player.UnityPlayer.currentActivity.getIntent());
		}
	}

	/**
	 * An intent with no extras changes nothing.
	 */
	public static void onNewIntent(Intent intent) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		// Any intent with extras is taken, whether or not it came from a notification, and it
		// replaces data not yet fetched; an empty Bundle is skipped in the same way as a missing
		// one.
		if (extras != null && !extras.isEmpty()) {
			Map<String, Object> data = new HashMap<String, Object>();
			for (String key : extras.keySet()) {
				data.put(key, extras.get(key));
			}
			// Example: extras campaign="winter" and reward=5 give a two-key object in which reward
			// stays a number.
			_notificationData = new JSONObject(data).toString();
		}
	}

	/**
	 * Called by the game. Returns the kept notification data once, or null when none waits.
	 */
	public static String getNotificationData() {
		String notificationData = _notificationData;
		_notificationData = null;
		return notificationData;
	}
}

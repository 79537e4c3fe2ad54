/*
 * Turns launch and re-launch intents into a one-shot link for the game. onCreate passes the launch
 * intent of UnityPlayer.currentActivity to onNewIntent, which keeps the data URI as a string, and
 * getAppLink hands it over and empties the slot. onCreate dereferences currentActivity, so that
 * field must already hold the activity.
 */
package com.cyravo.applinks;

import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps the app link that launched or reopened the game until the game fetches it.
 */
public class AppLinkHandler {
	private static String _appLink;

	/**
	 * Handles the launching intent on a fresh start; a re-created activity has handled it already.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			onNewIntent(com.unity3d.player.UnityPlayer.currentActivity.getIntent());
		}
	}

	/**
	 * An intent whose data is a URI carries an app link; one without data changes nothing.
	 */
	public static void onNewIntent(Intent intent) {
		if (intent != null && intent.getData() != null) {
			// A newer link replaces one the game has not fetched yet.
			_appLink = intent.getData().toString();
		}
	}

	/**
	 * Called by the game. Returns the kept link once, or null when none waits.
	 */
	public static String getAppLink() {
		String appLink = _appLink;
		_appLink = null;
		return appLink;
	}
}

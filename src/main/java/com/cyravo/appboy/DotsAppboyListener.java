/*
 * Holds at most one in-app message JSON in a static slot that every listener instance shares. Each
 * arrival overwrites a message the game has not fetched, and getInAppMessage reads the slot and
 * then empties it, so only the latest message reaches the game.
 */
package com.cyravo.appboy;

import com.appboy.unity.AppboyUnityNativeInAppMessageManagerListener;

/**
 * Keeps each in-app message that arrives until the game fetches it.
 */
public class DotsAppboyListener implements AppboyUnityNativeInAppMessageManagerListener.UnityInAppMessageListener {
	private static String _inAppMessage;

	@Override
	public void onInAppMessageReceived(String inAppMessageJson) {
		_inAppMessage = inAppMessageJson;
	}

	/**
	 * Called by the game. Returns the kept in-app message once, or null when none waits.
	 */
	public static String getInAppMessage() {
		String inAppMessage = _inAppMessage;
		_inAppMessage = null;
		return inAppMessage;
	}
}

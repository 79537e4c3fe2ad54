/*
 * Unity player activity built on the Appboy native base. It runs the superclass handling, then
 * passes each creation bundle and each new intent to AppLinkHandler and then NotificationReceiver.
 * On creation it also installs a DotsAppboyListener as the Unity in-app message listener.
 */
package com.cyravo.plus;

import android.content.Intent;
import android.os.Bundle;

import com.appboy.unity.AppboyUnityNativeInAppMessageManagerListener;
import com.appboy.unity.AppboyUnityPlayerNativeActivity;
import com.cyravo.appboy.DotsAppboyListener;
import com.cyravo.applinks.AppLinkHandler;
import com.cyravo.applinks.NotificationReceiver;

public class PlusActivity extends AppboyUnityPlayerNativeActivity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLinkHandler.onNewIntent(intent);
		NotificationReceiver.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppLinkHandler.onCreate(savedInstanceState);
        NotificationReceiver.onCreate(savedInstanceState);
        AppboyUnityNativeInAppMessageManagerListener.getInstance().setUnityInAppMessageListener(new DotsAppboyListener());
	}
}

package com.appboy.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the engagement SDK's Unity player activity: it makes itself the game's current
 * activity when it is created, as Unity's player does when the game starts.
 */
public class AppboyUnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's player activity, this makes no UnityPlayer view.
        UnityPlayer.currentActivity = this;
    }
}

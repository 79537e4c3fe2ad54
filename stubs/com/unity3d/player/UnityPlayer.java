package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer: only the activity that the game runs in.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}

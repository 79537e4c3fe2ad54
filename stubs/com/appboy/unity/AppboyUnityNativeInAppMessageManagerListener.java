package com.appboy.unity;

/**
 * Stand-in for the engagement SDK's in-app message manager listener: it holds the game's listener
 * and hands it each in-app message that arrives.
 */
public class AppboyUnityNativeInAppMessageManagerListener {
    /** Receives each arriving in-app message as its JSON string. */
    public interface UnityInAppMessageListener {
        void onInAppMessageReceived(String inAppMessageJson);
    }

    private static final AppboyUnityNativeInAppMessageManagerListener _instance = new AppboyUnityNativeInAppMessageManagerListener();
    private UnityInAppMessageListener _listener;

    public static AppboyUnityNativeInAppMessageManagerListener getInstance() {
        return _instance;
    }

    public void setUnityInAppMessageListener(UnityInAppMessageListener listener) {
        _listener = listener;
    }

    /** What the SDK calls when an in-app message arrives. */
    public void deliverInAppMessage(String inAppMessageJson) {
        if (_listener != null) {
            _listener.onInAppMessageReceived(inAppMessageJson);
        }
    }
}

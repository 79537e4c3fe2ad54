package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Play services' advertising ID service: the device's ID is a random UUID made once
 * and kept; limited ad tracking is off unless a test sets it. Like the service, it refuses calls
 * from the main thread.
 */
public class AdvertisingIdClient {
    private static final String _ID = UUID.randomUUID().toString();
    private static boolean _limitAdTrackingEnabled;

    public static final class Info {
        private final String _id;
        private final boolean _limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            _id = id;
            _limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return _id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return _limitAdTrackingEnabled;
        }
    }

    /**
     * The context is ignored and no checked exception is declared, unlike Play services, which
     * binds its service through the context and can throw IOException.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Advertising ID requested on the main thread");
        }
        return new Info(_ID, _limitAdTrackingEnabled);
    }

    /** For tests: the user's limited ad tracking setting. */
    public static void setLimitAdTrackingEnabled(boolean limitAdTrackingEnabled) {
        _limitAdTrackingEnabled = limitAdTrackingEnabled;
    }
}

/*
 * Stand-in for the Crashlytics crash-reporting SDK (not served by any registry; a reporting
 * service, not rebuilt). Keys, log lines and exceptions go to the Android log instead of a
 * remote service. Only the members the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new ConcurrentHashMap<>();

    private Crashlytics() {
    }

    public static void setInt(String key, int value) {
        keys.put(key, Integer.toString(value));
    }

    public static void setString(String key, String value) {
        keys.put(key, String.valueOf(value));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal " + keys, throwable);
    }
}

package dssl.client.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import dssl.client.MainActivity;

import timber.log.Timber;

/**
 * What a presenter reaches of the app through its doorway: the context, its strings, the main
 * thread and the logs.
 */
public class BasicDoorway {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Context getContext() {
        return MainActivity.context;
    }

    public String getPackageName() {
        return getContext().getPackageName();
    }

    public String getContextString(int id) {
        return getContext().getString(id);
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void logDebug(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    public void crashLog(String message) {
        Crashlytics.log(Log.INFO, getClass().getSimpleName(), message);
    }
}

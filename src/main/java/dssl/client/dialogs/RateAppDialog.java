package dssl.client.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import dssl.client.R;

/**
 * The two store dialogs of the main screen. The rate dialog asks for a rating once the app has
 * been started often enough over enough days, until the user rates it or declines; "later" starts
 * the count again. The update dialog shows a new-version message from the cloud: once per message,
 * or, when the message is critical, every time and without a way to dismiss it but the store.
 */
public final class RateAppDialog {

    static final String PREFERENCES = "rate_app";
    static final String KEY_LAUNCHES = "launches";
    static final String KEY_FIRST_LAUNCH = "first_launch";
    static final String KEY_DONT_SHOW = "dont_show";
    static final String KEY_LAST_UPDATE_MESSAGE = "last_update_message";

    static final int LAUNCHES_UNTIL_PROMPT = 10;
    static final long DAYS_UNTIL_PROMPT = 7;
    private static final long DAY_MS = 24L * 3600 * 1000;

    /** The dialog last shown and the activity it belongs to, so that one activity shows one at a time. */
    private static AlertDialog shownDialog = null;
    private static WeakReference<Activity> shownFor = new WeakReference<>(null);

    private RateAppDialog() { }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Counts a start of the app, and remembers the first one. */
    public static void onStart(Activity activity) {
        SharedPreferences prefs = preferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0)
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        editor.apply();
    }

    static boolean shouldShowRateDialog(SharedPreferences prefs, long now) {
        if (prefs.getBoolean(KEY_DONT_SHOW, false))
            return false;
        long first = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        return first > 0 && prefs.getInt(KEY_LAUNCHES, 0) >= LAUNCHES_UNTIL_PROMPT
                && now - first >= DAYS_UNTIL_PROMPT * DAY_MS;
    }

    public static void showRateDialogIfNeeded(Activity activity) {
        final SharedPreferences prefs = preferences(activity);
        if (isDialogShown(activity) || !shouldShowRateDialog(prefs, System.currentTimeMillis()))
            return;
        remember(new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    openStorePage(activity);
                })
                .setNeutralButton(R.string.rate_app_later, (dialog, which) ->
                        prefs.edit().putInt(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply())
                .setNegativeButton(R.string.no, (dialog, which) ->
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply())
                .show(), activity);
    }

    /**
     * Shows the cloud's new-version message. An empty message, or a non-critical one already shown
     * once, shows nothing.
     */
    public static void showUpdateVersionDialogIfNeeded(Activity activity, String message, boolean critical) {
        if (message == null || message.isEmpty() || activity.isFinishing())
            return;
        SharedPreferences prefs = preferences(activity);
        if (!critical && message.equals(prefs.getString(KEY_LAST_UPDATE_MESSAGE, null)))
            return;
        if (isDialogShown(activity))
            shownDialog.dismiss();
        prefs.edit().putString(KEY_LAST_UPDATE_MESSAGE, message).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_alert)
                .setMessage(message)
                .setCancelable(!critical)
                .setPositiveButton(R.string.proceed, (dialog, which) -> openStorePage(activity));
        if (!critical)
            builder.setNegativeButton(R.string.cancel, null);
        remember(builder.show(), activity);
    }

    private static boolean isDialogShown(Activity activity) {
        return shownDialog != null && shownDialog.isShowing() && shownFor.get() == activity;
    }

    private static void remember(AlertDialog dialog, Activity activity) {
        shownDialog = dialog;
        shownFor = new WeakReference<>(activity);
    }

    /** The app's page in the store app, or in the browser when there is no store app. */
    private static void openStorePage(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}

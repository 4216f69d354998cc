package dssl.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import dssl.client.MainActivity;

/** Resource look-ups that do not fail while the app's context is gone. */
public final class ResourceUtils {
    private ResourceUtils() { }

    /** The colour, or black when there is no context or no such colour. */
    public static int safeGetColor(int colorId) {
        Context context = MainActivity.context;
        if (context == null)
            return Color.BLACK;
        try {
            return ContextCompat.getColor(context, colorId);
        } catch (Resources.NotFoundException e) {
            return Color.BLACK;
        }
    }

    /** True when no channel is marked favourite (Channel keeps them in "FavPrefs"). */
    public static boolean isFavouritesSectionEmpty(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FavPrefs", Context.MODE_PRIVATE);
        return prefs.getAll().isEmpty();
    }
}

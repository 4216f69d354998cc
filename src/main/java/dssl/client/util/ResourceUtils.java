package dssl.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import dssl.client.MainActivity;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resource look-ups that do not fail while the app's context is gone. */
public final class ResourceUtils {
    private static final Pattern STRING_REFERENCE = Pattern.compile("@string/([A-Za-z0-9_]+)");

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

    /** Density-independent pixels in pixels. */
    public static float dp2px(Resources resources, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /** The text of an asset file (UTF-8), or "" when it cannot be read. */
    public static String loadAssetAsString(Context context, String name) {
        try (InputStream stream = context.getAssets().open(name)) {
            return new String(IOUtils.toByteArray(stream), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Puts each "@string/name" of the text in the app's language; unknown names stay. */
    public static String replaceResourceStrings(Context context, String text) {
        Matcher matcher = STRING_REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int id = context.getResources().getIdentifier(matcher.group(1), "string", context.getPackageName());
            String value = id == 0 ? matcher.group() : context.getString(id);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** True when no channel is marked favourite (Channel keeps them in "FavPrefs"). */
    public static boolean isFavouritesSectionEmpty(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FavPrefs", Context.MODE_PRIVATE);
        return prefs.getAll().isEmpty();
    }
}

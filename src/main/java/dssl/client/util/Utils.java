/*
 * Gathers independent static helpers: touch geometry, float rounding, dp-to-pixel conversion,
 * regex checks for IP addresses and coordinate pairs, sharing and clipboard copy, currency
 * symbols, device-class resolution, null-safe emptiness checks, and key and id generation. Several
 * of them read static fields of MainActivity (context, display_metrics, settings), which must be
 * set before those helpers are called. getResolvedDeviceBehavior is the single decision point
 * behind isTabletDevice and isPhoneDevice, combining TV detection, the user's setting and a test
 * of screen size and density.
 */
package dssl.client.util;

import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import dssl.client.MainActivity;
import dssl.client.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Currency;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import timber.log.Timber;

public abstract class Utils {
	private static final Pattern ipPattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	/**
	 * Requires two decimal numbers, each with an optional minus sign and fraction, separated by a
	 * comma with optional spaces, e.g. "-12.5, 30". The values themselves are not range-checked.
	 */
	private static final Pattern coordinatesPattern = Pattern.compile("^\\-?\\d+(?:\\.\\d+)?\\s*,\\s*\\-?\\d+(?:\\.\\d+)?$");

	/**
	 * Joins the public Pictures directory and the screenshot_folder string resource with a '/'.
	 */
	public static String getScreenshotsFolderPath(Context context) {
		return String.format("%s/%s", Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), context.getString(R.string.screenshot_folder));
	}

	/**
	 * Returns the mean Euclidean distance of the first count pointers from (center_x, center_y).
	 * For example, pointers at (0,0) and (6,8) around (3,4) each lie 5 away, giving 5. count must
	 * not exceed the event's pointer count, and a count of 0 yields NaN from 0/0.
	 */
	public static float variance(MotionEvent event, int count, float center_x, float center_y) {
		float avg_dist = 0.0f;
		for(int i = 0; i < count; i++) {
			float x = event.getX(i) - center_x;
			float y = event.getY(i) - center_y;
			double dist = Math.sqrt(x*x+y*y);
			avg_dist += dist;
		}
		avg_dist = avg_dist / count;
		return avg_dist;
	}

	/**
	 * Rounds the float's exact binary value half to even, then converts back to float. For
	 * example, 1.25f to one place gives 1.2 and 1.75f gives 1.8. The result is the nearest float,
	 * not an exact decimal.
	 */
	public static float roundFloat(float value, int decimalPlace) {
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(decimalPlace, RoundingMode.HALF_EVEN);

		return bd.floatValue();
	}

	/**
	 * Scales by MainActivity.display_metrics.density and rounds to the nearest pixel, so 4 dp at
	 * density 2.0 is 8 px. display_metrics must already be set.
	 */
	public static int pixelSizeFromDp(float dp) {
		return Math.round(dp * MainActivity.display_metrics.density);
	}

	/**
	 * Replaces the view's background with a white rectangle outline 4 dp wide, dashed as 5 px
	 * drawn and 10 px skipped.
	 */
	public static void showAsDebugView(View v) {
		ShapeDrawable pad = new ShapeDrawable(new RectShape());
		Paint p = pad.getPaint();
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(pixelSizeFromDp(4.0f));
		p.setPathEffect(new DashPathEffect(new float[]{5,10}, 0));
		v.setBackgroundDrawable(pad);
	}

	public static boolean validateIp(String ip) {
		Matcher matcher = ipPattern.matcher(ip);
		return matcher.matches();
	}

	public static boolean validateCoordinates(String text) {
		// An empty string passes, so the field may be left blank. A null text is not accepted,
		// because isEmpty() is called on it.
		if(text.isEmpty()) return true;
		Matcher matcher = coordinatesPattern.matcher(text);
		return matcher.matches();
	}

	public static void engageShareIntent(String text) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");
		// Opens a chooser titled with publish_in for a plain-text ACTION_SEND, started from
		// MainActivity.context.
		ContextCompat.startActivity(MainActivity.context, Intent.createChooser(shareIntent, MainActivity.context.getText(R.string.publish_in)), null);
	}

	public static void copyToClipboard(String text) {
		copyToClipboard(text, "Copy");
	}

	public static void copyToClipboard(String text, String label) {
		ClipboardManager clipboard = (ClipboardManager) MainActivity.context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(label, text);
		clipboard.setPrimaryClip(clip);
	}

	// Accepts the value either as a non-zero number or as a boolean
	public static boolean optBoolean(JSONObject json, String name, boolean fallback) {
		// A non-zero number such as 1 gives true through optInt. For a boolean true, optInt gives
		// 0, so optBoolean decides. A missing key ends in the fallback.
		return json.optInt(name)!=0 || json.optBoolean(name, fallback);
	}

	public static String getCurrencySymbol(String currencyCode) {
		String currencySymbol;
		// Five codes map to fixed symbols that do not depend on the locale. Other codes use
		// Currency's symbol for the default locale, and a code that Currency rejects is logged and
		// returned unchanged. A null code throws as soon as the switch reads it.
		switch (currencyCode) {
			case "EUR":
				currencySymbol = "€";
				break;
			case "USD":
				currencySymbol = "$";
				break;
			case "GBP":
				currencySymbol = "£";
				break;
			case "UAH":
				currencySymbol = "₴";
				break;
			case "RUB":
				currencySymbol = "₽";
				break;
			default:
				try {
					currencySymbol = Currency.getInstance(currencyCode).getSymbol();
					// This break skips the fallback assignment when the lookup succeeds.
					break;
				} catch (Exception e) {
					String message = e.getMessage();
					Timber.d("getCurrencySymbol", message != null ? message : "Failed to get currency symbol (unknown error)");
				}
				currencySymbol = currencyCode;
				break;
		}
		return currencySymbol;
	}

	public static boolean isTabletDevice(@NonNull Context context) {
		return (getResolvedDeviceBehavior(context) == DeviceBehavior.TABLET);
	}

	public static boolean isPhoneDevice(@NonNull Context context) {
		return (getResolvedDeviceBehavior(context) == DeviceBehavior.PHONE);
	}

	private static boolean isAndroidTV(@NonNull Context context) {
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
	}

	/**
	 * A TV always resolves to TABLET. When settings are not loaded, or the setting is AUTO, the
	 * density test decides. An explicit PHONE or TABLET is returned as is, and any other value
	 * gives PHONE.
	 */
	public static DeviceBehavior getResolvedDeviceBehavior(@NonNull Context context) {
		DeviceBehavior deviceBehavior;
		if (isAndroidTV(context)) return DeviceBehavior.TABLET;
		if (MainActivity.settings == null) {
			return isTabletDensity(context) ? DeviceBehavior.TABLET : DeviceBehavior.PHONE ;
		}
		deviceBehavior = MainActivity.settings.app.device_behavior;
		switch (deviceBehavior) {
			case AUTO: {
				return (isTabletDensity(context) ? DeviceBehavior.TABLET : DeviceBehavior.PHONE);
			}
			case PHONE:
				return DeviceBehavior.PHONE;
			case TABLET:
				return DeviceBehavior.TABLET;
			default:
				return DeviceBehavior.PHONE;
		}
	}

	/**
	 * True only for extra-large screens at mdpi, hdpi or xhdpi, since DENSITY_DEFAULT equals
	 * DENSITY_MEDIUM. An extra-large xxhdpi screen therefore counts as a phone.
	 */
	public static boolean isTabletDensity(@NonNull Context context) {
		if(!isXLargeScreen(context)) return false;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;
        return densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
               densityDpi == DisplayMetrics.DENSITY_HIGH ||
               densityDpi == DisplayMetrics.DENSITY_DEFAULT ||
               densityDpi == DisplayMetrics.DENSITY_XHIGH;
	}

	public static boolean isXLargeScreen(@NonNull Context context) {
		// Masks the size bits out of screenLayout, so large, normal and small screens all give
		// false.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * A null collection and a size of zero are both treated as empty, as in the two overloads
	 * below.
	 */
	public static <E> boolean isEmpty(Collection<E> collection) {
		return collection == null || collection.size() == 0;
	}

	public static <E> boolean isEmpty(SparseArray<E> array) {
		return array == null || array.size() == 0;
	}

	public static <K, V> boolean isEmpty(Map<K, V> map) {
		return map == null || map.size() == 0;
	}

	public static int generateLocalId() {
		// The id comes from a random UUID folded into 32 bits, so two calls can return the same
		// id.
		return Math.abs(UUID.randomUUID().hashCode());
	}

	@NonNull
	public static String createConnectionKey(@NonNull String container, @NonNull String eventType) {
		// Joins the two parts with a hyphen, so ("12", "motion") gives "12-motion". The int
		// overload gives the same key as passing the id's decimal string.
		return String.format("%s-%s", container, eventType);
	}

	@NonNull
	public static String createConnectionKey(int containerId, @NonNull String eventType) {
		return createConnectionKey(String.valueOf(containerId), eventType);
	}

	public static boolean intToBool(int i) {
		return (i != 0);
	}
}

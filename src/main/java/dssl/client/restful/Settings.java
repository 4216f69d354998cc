package dssl.client.restful;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.analytics.settings.SettingsEvent;
import dssl.client.data.CameraRepository;
import dssl.client.data.ServerRepository;
import dssl.client.data.TemplateRepository;
import dssl.client.db.MainDatabase;
import dssl.client.db.entity.ServerEntity;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.ChangeServerGuidEvent;
import dssl.client.events.ChannelsModified;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.EnumerateRegistrators;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.operators.ChainWithOperator;
import dssl.client.util.CloudConnectionManager;
import dssl.client.util.DeviceBehavior;
import dssl.client.util.Utils;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class Settings {
    /**
     * A stored previous build number below this threshold makes the constructor set migrateToDb,
     * so loadCache reads the legacy JSON file into the database instead of loading from the
     * database.
     */
    private static final int FIRST_SETTINGS_DATABASE_VERSION = 4602;

	/**
	 * Every overload is a no-op, so a subclass overrides only the kinds it wants. enumerateServers
	 * and enumerateTemplates call look on snapshots taken under the lock, so look runs with that
	 * lock released.
	 */
	public static class Visitor {
		public void look(Server server) {}
		public void look(Template template) {}
		public void look(Channel channel) {}
		public void look(LostChannel channel) {}
	}

    /**
     * Pairs a server guid with its channel map so a single serverChannelsStream item tells
     * subscribers which server the map belongs to; getChannelAsync filters on the guid.
     */
    private static final class ServerChannels {
	    @NonNull
	    private String serverGuid;
	    @NonNull
	    private Server.Channels channels;

	    ServerChannels(@NonNull String serverGuid, @NonNull Server.Channels channels) {
		    this.serverGuid = serverGuid;
		    this.channels = channels;
	    }

	    @NonNull
	    String getServerGuid() {
		    return serverGuid;
	    }

	    @NonNull
	    Server.Channels getChannels() {
		    return channels;
	    }
    }

	/**
	 * The constructor first sets defaults from resources and constants, then overlays whatever
	 * SharedPreferences holds. The ATTRIBUTE_* strings are keys inside a JSON object (write,
	 * migratePreferencesFromFile), while the PREFERENCE_KEY_* strings are SharedPreferences keys;
	 * the two sets differ.
	 */
	public static class Application {
		private static final String ATTRIBUTE_PROFILE_NAME = "profile";
		private static final String ATTRIBUTE_CUSTOM_FPS = "custom_fps";
		private static final String ATTRIBUTE_CUSTOM_QUALITY = "custom_quality";
		private static final String ATTRIBUTE_KEEP_ASPECT_RATIO = "keep_aspect_ratio";
		private static final String ATTRIBUTE_HIDE_BUTTONS_TIMEOUT = "hide_buttons_timeout";
		private static final String ATTRIBUTE_SHOW_OSD_INFO = "show_osd_info";
		private static final String ATTRIBUTE_SHOW_CHANNEL_NAME = "show_channel_name";
		private static final String ATTRIBUTE_USE_FLIPROTATE = "use_fliprotate";
		private static final String ATTRIBUTE_SHOW_LOST_CHANNELS = "show_lost_channels";
		private static final String ATTRIBUTE_SHOW_DISABLED_CHANNELS = "show_disabled_channels";
		private static final String ATTRIBUTE_KEEP_SCREEN_ON = "keep_screen_on";
		private static final String ATTRIBUTE_HEALTH_NOTIFICATIONS = "health_notify_level";
		private static final String ATTRIBUTE_RTSP_ARCHIVE = "allow_rtsp_archive_stream";
		private static final String ATTRIBUTE_DEVICE_BEHAVIOR = "device_behavior";
		private static final String ATTRIBUTE_ENABLE_PIN = "enable_pin";
        private static final String ATTRIBUTE_ENABLE_FINGERPRINT = "enable_fingerprint";
        private static final String ATTRIBUTE_PIN_TIMEOUT = "pin_timeout";
        private static final String ATTRIBUTE_SHOW_BOTTOM_TAB_BAR = "show_bottom_tab_bar";
		private static final String ATTRIBUTE_HIDE_STATUSBAR = "hide_status_bar";
		private static final String ATTRIBUTE_HARDWARE_DECODER = "hardware_decoder";

		/**
		 * SharedPreferences keys read by loadFromSharedPreference; they are public, so other
		 * classes can read or write the same entries.
		 */
		public static final String PREFERENCE_KEY_CUSTOM_QUALITY = "preference_key_custom_quality";
		public static final String PREFERENCE_KEY_CUSTOM_FPS = "preference_key_custom_fps";
		public static final String PREFERENCE_KEY_AUDIO_RECEIVE_METHOD = "preference_key_audio_receive_method";
		public static final String PREFERENCE_KEY_PROFILE_NAME = "preference_key_profile";
		public static final String PREFERENCE_KEY_HIDE_BUTTONS_TIMEOUT = "preference_key_hide_buttons_timeout";
		public static final String PREFERENCE_KEY_KEEP_ASPECT_RATIO = "preference_key_keep_aspect_ratio";
		public static final String PREFERENCE_KEY_SHOW_OSD_INFO = "preference_key_show_osd_info";
		public static final String PREFERENCE_KEY_SHOW_CHANNEL_NAME = "preference_key_show_channel_name";
		public static final String PREFERENCE_KEY_USE_FLIPROTATE = "preference_key_use_fliprotate";
		public static final String PREFERENCE_KEY_SHOW_DISABLED_CHANNELS = "preference_key_show_disabled_channels";
		public static final String PREFERENCE_KEY_SHOW_LOST_CHANNELS = "preference_key_show_lost_channels";
		public static final String PREFERENCE_KEY_KEEP_SCREEN_ON = "preference_key_keep_screen_on";
		public static final String PREFERENCE_KEY_HEALTH_NOTIFICATIONS = "preference_key_health_notify_level";
		public static final String PREFERENCE_KEY_ALLOW_RTSP_ARCHIVE = "preference_key_allow_rtsp_archive_stream";
		public static final String PREFERENCE_KEY_DEVICE_BEHAVIOR = "preference_key_rotation_priority";
		public static final String PREFERENCE_KEY_ENABLE_PIN = "preference_key_previous_enable_pin";
        public static final String PREFERENCE_KEY_ENABLE_FINGERPRINT = "preference_key_enable_fingerprint";
        public static final String PREFERENCE_KEY_PIN_TIMEOUT = "preference_key_pin_timeout";
		public static final String PREFERENCE_KEY_MIGRATE_VERSION = "preference_key_migrate_version";
		public static final String PREFERENCE_KEY_SHOW_BOTTOM_TAB_BAR = "preference_key_bottom_tab_bar";
		public static final String PREFERENCE_KEY_HIDE_STATUSBAR = "preference_key_hide_status_bar";

        /**
         * Written by the Settings constructor on each construction and compared there against
         * FIRST_SETTINGS_DATABASE_VERSION.
         */
        public static final String PREFERENCE_KEY_PREVIOUS_BUILD_NUMBER = "preference_key_previous_build_number";
		public static final String PREFERENCE_KEY_REQUEST_AUDIO = "preference_key_request_audio";
		/**
		 * Its stored int is copied into MainActivity.touchSecretCounter while preferences load.
		 */
		public static final String PREFERENCE_KEY_DEBUG_SECRET = "preference_key_debug_secret_counter";

		public static final String PREFERENCE_KEY_HARDWARE_DECODER = "preference_key_hardware_decoder";

        /**
         * Set to true once the settings analytics event has been logged, which stops
         * loadFromSharedPreference from logging it again while the flag stays stored.
         */
        public static final String PREFERENCE_KEY_SETTINGS_ANALYTICS_COLLECTED = "preference_key_settings_analytics";
		public static final String PREFERENCE_KEY_CHANNEL_ASPECT_RATIO = "preference_key_chanel_aspect_ratio";

		/**
		 * Pairs a SharedPreferences key with the string resource for its title. getName yields the
		 * English title, which is used for analytics attribute names, while getLocalizedName
		 * yields the title in the device language.
		 */
		public enum PreferenceKey {
            EnablePin(PREFERENCE_KEY_ENABLE_PIN, R.string.enable_pin),
            EnableFingerprint(PREFERENCE_KEY_ENABLE_FINGERPRINT, R.string.enable_fingerprint),
			PinTimeout(PREFERENCE_KEY_PIN_TIMEOUT, R.string.pin_timeout),
			ProfileName(PREFERENCE_KEY_PROFILE_NAME, R.string.select_profile),
			CustomQuality(PREFERENCE_KEY_CUSTOM_QUALITY, R.string.custom_profile_quality),
			RequestAudio(PREFERENCE_KEY_REQUEST_AUDIO, R.string.requesting_audio_from_server),
			CustomFps(PREFERENCE_KEY_CUSTOM_FPS, R.string.select_fps),
			KeepAspectRatio(PREFERENCE_KEY_KEEP_ASPECT_RATIO, R.string.keep_aspect_ratio),
			KeepScreenOn(PREFERENCE_KEY_KEEP_SCREEN_ON, R.string.keep_screen_on),
			HideButtonsTimeout(PREFERENCE_KEY_HIDE_BUTTONS_TIMEOUT, R.string.hide_buttons_timeout),
			ShowOsdInfo(PREFERENCE_KEY_SHOW_OSD_INFO, R.string.show_osd),
			ShowChannelName(PREFERENCE_KEY_SHOW_CHANNEL_NAME, R.string.show_channel_name),
			UseFliprotate(PREFERENCE_KEY_USE_FLIPROTATE, R.string.use_fliprotate),
			ShowLostChannels(PREFERENCE_KEY_SHOW_LOST_CHANNELS, R.string.show_lost_channels),
			ShowDisabledChannels(PREFERENCE_KEY_SHOW_DISABLED_CHANNELS, R.string.show_disabled_channels),
			HealthNotifications(PREFERENCE_KEY_HEALTH_NOTIFICATIONS, R.string.healths_notification_level),
			RtspArchive(PREFERENCE_KEY_ALLOW_RTSP_ARCHIVE, R.string.rtsp_stream_archive_support),
			DeviceBehavior(PREFERENCE_KEY_DEVICE_BEHAVIOR, R.string.rotation_priority_title),
			ShowBottomTabBar(PREFERENCE_KEY_SHOW_BOTTOM_TAB_BAR, R.string.show_bottom_tab_bar),
			UseHardwareDecoder(PREFERENCE_KEY_HARDWARE_DECODER, R.string.title_use_hardware_decoder);

			final String preferenceKey;
			final int preferenceNameId;

			PreferenceKey(String preferenceKey, int preferenceNameId) {
				this.preferenceKey = preferenceKey;
				this.preferenceNameId = preferenceNameId;
			}

			/**
			 * On API 17 and above it returns the title resolved in English, so analytics names do
			 * not vary with the device locale. Below 17 it returns the raw key instead; for
			 * example ProfileName then gives "preference_key_profile".
			 */
			public String getName() {
				String name = preferenceKey;
				if (Build.VERSION.SDK_INT >= 17) {
					name = getNameMR1();
				}
				return name;
			}

			/**
			 * Copies the current Configuration, forces its locale to English and builds a
			 * configuration context from the copy. The lookup therefore ignores the device
			 * language without changing the app's own configuration. A new context is created on
			 * each call.
			 */
			@RequiresApi(17)
			private String getNameMR1() {
				final Resources defaultResources =
					TrassirApp.getAppComponent().provideContext()
					.getResources();
				final Configuration defaultConfiguration = defaultResources.getConfiguration();

				final Configuration engConfiguration = new Configuration(defaultConfiguration);
				engConfiguration.setLocale(Locale.ENGLISH);

				Context engContext = TrassirApp.getAppComponent().provideContext().createConfigurationContext(engConfiguration);

				return engContext.getResources().getString(preferenceNameId);
			}

			public String getKey() {
				return preferenceKey;
			}

			public String getLocalizedName() {
				return TrassirApp.getAppComponent().provideContext().getString(preferenceNameId);
			}
		}

		/**
		 * Public fields mirror the stored preferences. fps_limit and quality_limit hold entries of
		 * string-array resources (matched in getFpsLimit and getQualityLimit), not numbers, and
		 * profile_name is compared against literal profile names.
		 */
		public String profile_name;
		public String fps_limit;
		public String quality_limit;
		public boolean aspect_ratio;
		public String hide_buttons_timeout;
		public boolean show_osd;
		public boolean show_channel_name;
		public boolean use_fliprotate;
		public boolean show_lost_channels;
		public boolean show_disabled_channels;
		public String health_notification_level;
		public boolean keep_screen_on;
		public boolean allow_rtsp_archive_streaming;
		public boolean enable_pin;
		public DeviceBehavior device_behavior;
        public boolean show_bottom_tab_bar;

		public int custom_fps;
		public int custom_bitrate;

		public boolean requestAudio;
		/**
		 * Read only to turn an older stored audio string into requestAudio.
		 */
		@Deprecated
		public String audio_receive_method;

		public boolean hide_statusbar;

		public boolean hardwareAcceleratedVideo;

		/**
		 * Defaults are set before loading, so each preferences.getX call falls back to the value
		 * already in the field when its key is absent.
		 */
		public Application(Context context) {
			final Resources resources = context.getResources();
			profile_name = resources.getString(R.string.default_profile);
			hide_buttons_timeout = resources.getString(R.string.default_hide_buttons_timeout);
			fps_limit = resources.getString(R.string.default_fps_limit);
			quality_limit = resources.getString(R.string.default_quality_limit);

			audio_receive_method = resources.getString(R.string.default_audio_method);
			requestAudio = true;

			aspect_ratio = true;
			keep_screen_on = true;
			show_osd = true;
			show_channel_name = true;
			use_fliprotate = true;
			show_lost_channels = false;
			show_disabled_channels = false;
			allow_rtsp_archive_streaming = true;
			// Hardware decoding defaults to on only from Lollipop (API 21) upward.
			hardwareAcceleratedVideo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
			health_notification_level = resources.getString(R.string.default_healths_notification);

			device_behavior = DeviceBehavior.AUTO;

			enable_pin = false;
			show_bottom_tab_bar = true;

			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			loadFromSharedPreference(context, preferences);
		}

		/**
		 * Each read passes the current field as the default, so a missing key keeps the
		 * constructor's default. The method also converts the older audio setting and logs the
		 * analytics event at most once.
		 */
		private void loadFromSharedPreference(Context context, final SharedPreferences preferences) {
			// Captured before the audio conversion below can write a key, so a fresh install with
			// nothing stored still counts as empty and skips the analytics event.
			final boolean isEmpty = preferences.getAll().isEmpty();
			final boolean isAnalyticsLogged = preferences.getBoolean(PREFERENCE_KEY_SETTINGS_ANALYTICS_COLLECTED, false);

			profile_name = preferences.getString(PREFERENCE_KEY_PROFILE_NAME, profile_name);
			hide_buttons_timeout = preferences.getString(PREFERENCE_KEY_HIDE_BUTTONS_TIMEOUT, hide_buttons_timeout);
			fps_limit = preferences.getString(PREFERENCE_KEY_CUSTOM_FPS, fps_limit);
			quality_limit = preferences.getString(PREFERENCE_KEY_CUSTOM_QUALITY, quality_limit);

			// old used value PREFERENCE_KEY_AUDIO_RECEIVE_METHOD;
			if (!preferences.contains(PREFERENCE_KEY_REQUEST_AUDIO) && preferences.contains(PREFERENCE_KEY_AUDIO_RECEIVE_METHOD)) {
				audio_receive_method = preferences.getString(PREFERENCE_KEY_AUDIO_RECEIVE_METHOD, audio_receive_method);
				requestAudio = !audio_receive_method.contentEquals(context.getString(R.string.audio_method_item_no_audio));
				preferences.edit().putBoolean(PREFERENCE_KEY_REQUEST_AUDIO, requestAudio).apply();
			} else {
				requestAudio = preferences.getBoolean(PREFERENCE_KEY_REQUEST_AUDIO, true);
			}

			aspect_ratio = preferences.getBoolean(PREFERENCE_KEY_KEEP_ASPECT_RATIO, aspect_ratio);
			keep_screen_on = preferences.getBoolean(PREFERENCE_KEY_KEEP_SCREEN_ON, keep_screen_on);
			show_osd = preferences.getBoolean(PREFERENCE_KEY_SHOW_OSD_INFO, show_osd);
			show_channel_name = preferences.getBoolean(PREFERENCE_KEY_SHOW_CHANNEL_NAME, show_channel_name);
			use_fliprotate = preferences.getBoolean(PREFERENCE_KEY_USE_FLIPROTATE, use_fliprotate);
			show_lost_channels = preferences.getBoolean(PREFERENCE_KEY_SHOW_LOST_CHANNELS, show_lost_channels);
			show_disabled_channels = preferences.getBoolean(PREFERENCE_KEY_SHOW_DISABLED_CHANNELS, show_disabled_channels);
			health_notification_level = preferences.getString(PREFERENCE_KEY_HEALTH_NOTIFICATIONS, health_notification_level);
			allow_rtsp_archive_streaming = preferences.getBoolean(PREFERENCE_KEY_ALLOW_RTSP_ARCHIVE, allow_rtsp_archive_streaming);
			hardwareAcceleratedVideo = preferences.getBoolean(PREFERENCE_KEY_HARDWARE_DECODER, hardwareAcceleratedVideo);

			// The stored string is parsed by DeviceBehavior.getBehaviorFromString; when the key is
			// absent, the current AUTO default's toString is parsed instead.
			device_behavior = DeviceBehavior.getBehaviorFromString(
				preferences.getString(PREFERENCE_KEY_DEVICE_BEHAVIOR, device_behavior.toString()));

			enable_pin = preferences.getBoolean(PREFERENCE_KEY_ENABLE_PIN, enable_pin);

			show_bottom_tab_bar = preferences.getBoolean(PREFERENCE_KEY_SHOW_BOTTOM_TAB_BAR, show_bottom_tab_bar);

			// MainActivity.touchSecretCounter is static, so loading preferences overwrites it for
			// the whole app; it keeps its current value when the key is missing.
			MainActivity.touchSecretCounter = preferences.getInt(PREFERENCE_KEY_DEBUG_SECRET, MainActivity.touchSecretCounter);

			// The event is logged only when some preferences were already stored and the flag is
			// not set yet. Names come from PreferenceKey.getName, so they are English titles on
			// API 17 and above.
			if (!isEmpty && !isAnalyticsLogged) {
				final SettingsEvent.EventBuilder eventBuilder = SettingsEvent.getBuilder()
						.appendAttribute(PreferenceKey.ProfileName.getName(), profile_name)
						.appendAttribute(PreferenceKey.CustomFps.getName(), fps_limit)
						.appendAttribute(PreferenceKey.CustomQuality.getName(), quality_limit)
						.appendAttribute(PreferenceKey.RequestAudio.getName(), requestAudio)
						.appendAttribute(PreferenceKey.RtspArchive.getName(), allow_rtsp_archive_streaming)
						.appendAttribute(PreferenceKey.DeviceBehavior.getName(), device_behavior.name())
						.appendAttribute(PreferenceKey.ShowChannelName.getName(), show_channel_name)
						.appendAttribute(PreferenceKey.ShowOsdInfo.getName(), show_osd)
						.appendAttribute(PreferenceKey.KeepAspectRatio.getName(), aspect_ratio)
						.appendAttribute(PreferenceKey.UseFliprotate.getName(), use_fliprotate)
						.appendAttribute(PreferenceKey.KeepScreenOn.getName(), keep_screen_on)
						.appendAttribute(PreferenceKey.ShowDisabledChannels.getName(), show_disabled_channels)
						.appendAttribute(PreferenceKey.ShowLostChannels.getName(), show_lost_channels)
                        .appendAttribute(PreferenceKey.ShowBottomTabBar.getName(), show_bottom_tab_bar)
						.appendAttribute(PreferenceKey.HealthNotifications.getName(), health_notification_level)
						.appendAttribute(PreferenceKey.EnablePin.getName(), enable_pin);

				// The PIN timeout and fingerprint attributes are added only when the PIN is
				// enabled; when their keys are absent they fall back to 30000 ms and true.
				if (enable_pin) {
					eventBuilder.appendAttribute(PreferenceKey.PinTimeout.getName(),
							Long.valueOf(preferences.getLong("TIMEOUT_MILLIS_PREFERENCE_KEY", 30000L)))
							.appendAttribute(PreferenceKey.EnableFingerprint.getName(),
									preferences.getBoolean("FINGERPRINT_AUTH_ENABLED_PREFERENCE_KEY", true));
				}
				eventBuilder.log();

				// The flag is written with apply, which is asynchronous, right after the event is
				// logged; later loads then read isAnalyticsLogged as true.
				preferences.edit().putBoolean(PREFERENCE_KEY_SETTINGS_ANALYTICS_COLLECTED, true).apply();
			}
		}

		/**
		 * Serialises the fields into the given object under the ATTRIBUTE_* keys, except
		 * requestAudio, which goes in as a string under its preference key. Any JSON failure is
		 * logged and leaves the object partly filled.
		 */
		@Deprecated
		public void write(JSONObject json) {
			try {
				json.put(ATTRIBUTE_PROFILE_NAME, profile_name);
				json.put(ATTRIBUTE_CUSTOM_FPS, fps_limit);
				json.put(ATTRIBUTE_CUSTOM_QUALITY, quality_limit);
				json.put(PREFERENCE_KEY_REQUEST_AUDIO, String.valueOf(requestAudio));
				json.put(ATTRIBUTE_KEEP_ASPECT_RATIO, aspect_ratio);
				json.put(ATTRIBUTE_HIDE_BUTTONS_TIMEOUT, hide_buttons_timeout);
				json.put(ATTRIBUTE_SHOW_OSD_INFO, show_osd);
				json.put(ATTRIBUTE_SHOW_CHANNEL_NAME, show_channel_name);
				json.put(ATTRIBUTE_USE_FLIPROTATE, use_fliprotate);
				json.put(ATTRIBUTE_SHOW_LOST_CHANNELS, show_lost_channels);
				json.put(ATTRIBUTE_SHOW_DISABLED_CHANNELS, show_disabled_channels);
				json.put(ATTRIBUTE_HEALTH_NOTIFICATIONS, health_notification_level);
				json.put(ATTRIBUTE_RTSP_ARCHIVE, allow_rtsp_archive_streaming);
				json.put(ATTRIBUTE_HARDWARE_DECODER, hardwareAcceleratedVideo);
				json.put(ATTRIBUTE_DEVICE_BEHAVIOR, device_behavior);
				json.put(ATTRIBUTE_ENABLE_PIN, enable_pin);
				json.put(ATTRIBUTE_SHOW_BOTTOM_TAB_BAR, show_bottom_tab_bar);
			} catch (Exception exception) {
				Timber.e(exception);
			}
		}

		@Deprecated
		private void markAsMigrated(SharedPreferences preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(PREFERENCE_KEY_MIGRATE_VERSION, 1);
			editor.commit();
		}

		@Deprecated
		private void migratePreferencesFromFile(JSONObject source, SharedPreferences preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(PREFERENCE_KEY_MIGRATE_VERSION, 1);

			profile_name = source.optString(ATTRIBUTE_PROFILE_NAME, profile_name);
			// For example, an old profile "high" ends up as "automat", and an old "normal" as
			// "economy".
			if (profile_name.compareTo("normal") == 0) {
				profile_name = "economy";
			} else {
				profile_name = "automat";
			}
			editor.putString(PREFERENCE_KEY_PROFILE_NAME, profile_name);

			hide_buttons_timeout = source.optString(ATTRIBUTE_HIDE_BUTTONS_TIMEOUT, hide_buttons_timeout);
			editor.putString(PREFERENCE_KEY_HIDE_BUTTONS_TIMEOUT, hide_buttons_timeout);

			fps_limit = source.optString(ATTRIBUTE_CUSTOM_FPS, fps_limit);
			if (fps_limit.compareTo("five") == 0) {
				fps_limit = "optimal";
			}
			editor.putString(PREFERENCE_KEY_CUSTOM_FPS, fps_limit);

			quality_limit = source.optString(ATTRIBUTE_CUSTOM_QUALITY, quality_limit);
			editor.putString(PREFERENCE_KEY_CUSTOM_QUALITY, quality_limit);

			aspect_ratio = source.optBoolean(ATTRIBUTE_KEEP_ASPECT_RATIO, aspect_ratio);
			editor.putBoolean(PREFERENCE_KEY_KEEP_ASPECT_RATIO, aspect_ratio);

			keep_screen_on = source.optBoolean(ATTRIBUTE_KEEP_SCREEN_ON, keep_screen_on);
			editor.putBoolean(PREFERENCE_KEY_KEEP_SCREEN_ON, keep_screen_on);

			show_osd = source.optBoolean(ATTRIBUTE_SHOW_OSD_INFO, show_osd);
			editor.putBoolean(PREFERENCE_KEY_SHOW_OSD_INFO, show_osd);

			show_channel_name = source.optBoolean(ATTRIBUTE_SHOW_CHANNEL_NAME, show_channel_name);
			editor.putBoolean(PREFERENCE_KEY_SHOW_CHANNEL_NAME, show_channel_name);

			use_fliprotate = source.optBoolean(ATTRIBUTE_USE_FLIPROTATE, use_fliprotate);
			editor.putBoolean(PREFERENCE_KEY_USE_FLIPROTATE, use_fliprotate);

			show_lost_channels = source.optBoolean(ATTRIBUTE_SHOW_LOST_CHANNELS, show_lost_channels);
			editor.putBoolean(PREFERENCE_KEY_SHOW_LOST_CHANNELS, show_lost_channels);

			show_disabled_channels = source.optBoolean(ATTRIBUTE_SHOW_DISABLED_CHANNELS, show_disabled_channels);
			editor.putBoolean(PREFERENCE_KEY_SHOW_DISABLED_CHANNELS, show_disabled_channels);

			health_notification_level = source.optString(ATTRIBUTE_HEALTH_NOTIFICATIONS, health_notification_level);
			editor.putString(PREFERENCE_KEY_HEALTH_NOTIFICATIONS, health_notification_level);

			allow_rtsp_archive_streaming = source.optBoolean(ATTRIBUTE_RTSP_ARCHIVE, allow_rtsp_archive_streaming);
			editor.putBoolean(PREFERENCE_KEY_ALLOW_RTSP_ARCHIVE, allow_rtsp_archive_streaming);

			// Enum valueOf throws IllegalArgumentException for a string that names no constant.
			// Nothing here catches it, so the exception leaves before commit and none of the
			// staged values are stored.
			device_behavior = DeviceBehavior.valueOf(source.optString(ATTRIBUTE_DEVICE_BEHAVIOR, device_behavior.toString()));
			editor.putString(PREFERENCE_KEY_DEVICE_BEHAVIOR, device_behavior.toString());

			enable_pin = source.optBoolean(ATTRIBUTE_ENABLE_PIN, enable_pin);
			editor.putBoolean(PREFERENCE_KEY_ENABLE_PIN, enable_pin);

			show_bottom_tab_bar = source.optBoolean(PREFERENCE_KEY_SHOW_BOTTOM_TAB_BAR, show_bottom_tab_bar);
			editor.putBoolean(PREFERENCE_KEY_SHOW_BOTTOM_TAB_BAR, show_bottom_tab_bar);

			editor.commit();
		}

		/**
		 * Only the profile "automat" prefers the main stream and only "economy" prefers the sub
		 * stream; any other profile name gives false from both methods.
		 */
		public boolean isPrefferedToMainStream() {
			if (profile_name.equals("automat")) {
				return true;
			}
			return false;
		}

		public boolean isPrefferedToSubStream() {
			if (profile_name.equals("economy")) {
				return true;
			}
			return false;
		}

		/**
		 * A stream counts as recoded when either the frame-interval limit or the quality limit
		 * applies.
		 */
		public boolean isRecodingStream() {
			return isFramerateRecodingStream() || isQualityRecodingStream();
		}

		/**
		 * Compares the interval in milliseconds. A mapped value of 200 gives true, while 85 itself
		 * and 0 (no limit) give false.
		 */
		public boolean isFramerateRecodingStream() {
			return getFpsLimit() > 85;
		}

		public boolean isQualityRecodingStream() {
			if (quality_limit.compareTo("normal") == 0) {
				return true;
			}

			if (quality_limit.compareTo("low") == 0) {
				return true;
			}

			return false;
		}

		/**
		 * Finds the index of quality_limit in R.array.quality_limits and returns quality_values at
		 * that same index, so the two arrays must stay aligned entry for entry. An empty or
		 * unmatched value gives -1. The method needs MainActivity.context to be set.
		 */
		public int getQualityLimit() {
			final int[] quality_values = new int[] { -1, 95, 84, 40 };
			// -1 crop jpg - no limit     95 jpg good - best quality (without webP)     84 jpg normal     40 jpg - low
			if (quality_limit.length() == 0) {
				return -1;
			}

			final Resources resources = MainActivity.context.getResources();
			final String[] profiles = resources.getStringArray(R.array.quality_limits);
			for (int i = 0; i < profiles.length; ++i) {
				if (profiles[i].equals(quality_limit))
					return quality_values[i];
			}
			return -1;
		}

		/**
		 * Same index lookup as getQualityLimit, against R.array.fps_limits. For example, a value
		 * equal to the third array entry returns 200. An empty or unmatched value gives 0.
		 */
		public long getFpsLimit() { // in milliseconds
			// Values follow the order of the fps_limits string array
			final long[] fps_values = new long[] {
				0, 85, 200, 250, 333, 500, 1000, 3000, 7000, 15000, 30000, 60000
			};
			// 0 - get all frames without timeout     85 - better framerate for this profile values

			if (fps_limit.length() == 0) {
				return 0;
			}

			final Resources resources = MainActivity.context.getResources();
			final String[] profiles = resources.getStringArray(R.array.fps_limits);
			for (int i = 0; i < profiles.length; ++i) {
				if (profiles[i].equals(fps_limit)) {
					return fps_values[i];
				}
			}
			return 0;
		}

		public boolean isRequestingAudio() {
			return requestAudio;
		}

		/**
		 * Stores the behaviour lowercased with commit, so it reaches disk before the process ends.
		 * It then leaves the current screen and clears it, schedules a fresh MainActivity in a new
		 * cleared task through a PendingIntent, and calls System.exit(0).
		 */
		public void setBehavior(DeviceBehavior behavior) {
			device_behavior = behavior;

			MainActivity.current_screen.leave();
			MainActivity.current_screen = null;

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).edit();
			editor.putString(PREFERENCE_KEY_DEVICE_BEHAVIOR, device_behavior.name().toLowerCase());
			editor.commit();

			Intent intent = new Intent(MainActivity.context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pending_intent = PendingIntent.getActivity(MainActivity.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			try {
				pending_intent.send();
				System.exit(0);
			} catch (NullPointerException exception) {
				exception.printStackTrace();
			} catch (PendingIntent.CanceledException exception) {
				exception.printStackTrace();
			}
		}

		public void setTabletBehavior() {
			setBehavior(DeviceBehavior.TABLET);
		}

		public void setPhoneBehavior() {
			setBehavior(DeviceBehavior.PHONE);
		}
	};

	/**
	 * Notified synchronously on the caller's thread by addTemplate, updateTemplate and
	 * removeTemplate; the public list is walked by index without a lock.
	 */
	public interface TemplatesListener {
		public void onAdded(Template template);
		public void onUpdate(Template template);
		public void onRemoved(Template template);
	};

	/**
	 * The legacy file names, read only by loadSettingsFromFileToDb; the tmp file is used only when
	 * the main file is missing.
	 */
	private static final String SETTINGS_TMP_FILE = "tmp_settings.json";
	private static final String SETTINGS_FILE = "settings.json";

	/**
	 * Top-level keys of the legacy JSON settings file.
	 */
	private static final String ATTRIBUTE_SERVERS = "servers";
	private static final String ATTRIBUTE_TEMPLATES = "templates";
	private static final String ATTRIBUTE_CHANNELS = "channels";
	private static final String ATTRIBUTE_ZOMBIES = "zombies";
	private static final String ATTRIBUTE_NEXT_TEMPLATE_NUM = "next_template";
	private static final String ATTRIBUTE_SERVER_CHANNELS = "server_channels";
	private static final String ATTRIBUTE_SERVER_ID = "server_id";

	/**
	 * Filled from integer resources in the constructor.
	 */
	public int defaultSdkPort;
	public int defaultVideoPort;

	public Application app = null;
	public ArrayList<TemplatesListener> template_listeners = new ArrayList<TemplatesListener>();

	/**
	 * Keyed by each server's localId. Several entries can share the same guid (Server.id), and
	 * getAddedServersById gathers them all.
	 */
	private SparseArray<Server> servers = new SparseArray<>();
	private final ReentrantLock serversGuard = new ReentrantLock();
	/**
	 * Set from the legacy file during migration, defaulting to 1.
	 */
	public int next_template_number = 1;
	private SparseArray<Template> templates = new SparseArray<>();
	private final ReentrantLock templatesGuard = new ReentrantLock();

	/**
	 * Keyed by server connection key, not by guid.
	 */
	private HashMap<String, Health> healths = new HashMap<>();
	private final ReentrantLock healthsGuard = new ReentrantLock();

	/**
	 * The outer key is the server guid; inside, each Server.Channels is keyed by channel id within
	 * that server.
	 */
	private HashMap<String, Server.Channels> channels = new HashMap<>();
	private final ReentrantLock channelsGuard = new ReentrantLock();
	/**
	 * A PublishSubject does not replay, so only subscribers present at the moment a map is stored
	 * see it; this is why getChannelAsync checks the maps first. close completes the subject.
	 */
	private final PublishSubject<ServerChannels> serverChannelsStream = PublishSubject.create();

	/**
	 * Keyed by the full ChannelId.getId(), unlike the channel maps, which are keyed by
	 * getChannelId.
	 */
	private HashMap<String, LostChannel> zombies = new HashMap<>();
	private final ReentrantLock zombiesGuard = new ReentrantLock();

	private ServerRepository serverRepository;
	private CameraRepository cameraRepository;
    private TemplateRepository templateRepository;
	private CompositeDisposable compositeDisposable = new CompositeDisposable();
	/**
	 * True only when a previous build number is stored and is below the threshold; on a fresh
	 * install the key is absent, so it stays false.
	 */
	private boolean migrateToDb = false;
	/**
	 * Set to true by the first loadCache call and never reset, so isLoaded reports that loading
	 * has started, not that it has finished.
	 */
	private AtomicBoolean isLoadingCache = new AtomicBoolean(false);
	private CloudConnectionManager ccm;

	/**
	 * Builds the preferences, the three repositories over MainDatabase DAOs and the default ports,
	 * then decides migrateToDb. For example, a stored build 4500 gives true, a stored 4676 gives
	 * false, and no stored value gives false.
	 */
	public Settings(Context context) {
		app = new Application(context);
		final MainDatabase db = MainDatabase.getInstance();

		serverRepository = new ServerRepository(
			db.getCloudUsersDao(),
			db.getServersDao(),
			db.getChannelsDao(),
			db.getCloudServerOfflineCapabilitiesDao()
		);

        cameraRepository = new CameraRepository(
            db.getCamerasDao(),
            db.getChannelsDao()
        );

        templateRepository = new TemplateRepository(
            db.getTemplateDao(),
            db.getTemplateChannelsDao()
        );

		defaultSdkPort = context.getResources().getInteger(R.integer.default_server_port);
		defaultVideoPort = context.getResources().getInteger(R.integer.default_video_port);

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.contains(Application.PREFERENCE_KEY_PREVIOUS_BUILD_NUMBER)) {
            int previousBuildNumber = sharedPreferences.getInt(Application.PREFERENCE_KEY_PREVIOUS_BUILD_NUMBER, 0);
            migrateToDb = previousBuildNumber < FIRST_SETTINGS_DATABASE_VERSION;
        }

        // Written after the comparison on every construction, so each launch compares against the
        // previous launch's value; once 4676 is stored, later launches skip migration.
        sharedPreferences.edit().putInt(Application.PREFERENCE_KEY_PREVIOUS_BUILD_NUMBER, 4676).apply();

		ccm = TrassirApp.getAppComponent().provideCCM();
	}

	/**
	 * Unsubscribes cloud servers and clears the map under the lock, then completes the stream. Any
	 * getChannelAsync Single still waiting then fails with NoSuchElementException from
	 * firstOrError. Finally it disposes the composite.
	 */
	public void close() {
		serversGuard.lock();
		try {
			for (int i = 0; i < servers.size(); ++i) {
				final Server server = servers.valueAt(i);
				if (server instanceof CloudTrassir) {
					((CloudTrassir) server).unsubscribe();
				}
			}
			servers.clear();
		} finally {
			serversGuard.unlock();
		}

		serverChannelsStream.onComplete();
		compositeDisposable.dispose();
	}

	// Thumbnail manipulation
	public Bitmap readThumbnail(ChannelId channelId) {
	    Bitmap map = null;
	    BufferedInputStream stream = null;

	    File thumbs = new File( MainActivity.context.getCacheDir(), "thumbnails" );

	    try {
	        File file = new File(thumbs, channelId.getId() + ".thumbnail");
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                stream = new BufferedInputStream(fileInputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

		if (stream != null) {
            map = BitmapFactory.decodeStream(stream);
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

	    return map;
    }

	/**
	 * Unlike the other thumbnail methods, this one checks in the directory the caller passes
	 * rather than the cache path.
	 */
	public boolean existsThumbnail(ChannelId channelId, File thumbnails) {
		File file = new File(thumbnails, channelId.getId() + ".thumbnail");
		return file.exists();
    }

    /**
     * Creates the directory when needed and returns quietly when there is no old file. An existing
     * target is deleted first so the rename does not collide with a stale file. The results of
     * delete and renameTo are not checked.
     */
    public void renameThumbnail(String oldChannelId, String channelId) {
	    File thumbs = new File( MainActivity.context.getCacheDir(), "thumbnails" );
	    if (!thumbs.exists()) {
		    thumbs.mkdirs();
	    }

		File thumbnailPath = new File(thumbs, oldChannelId + ".thumbnail");
		if (!thumbnailPath.exists()) return;

	    File newThumbnail = new File(thumbnailPath.getParent(), channelId + ".thumbnail");
	    if (newThumbnail.exists()) {
			newThumbnail.delete();
	    }

	    thumbnailPath.renameTo(newThumbnail);
    }

    /**
     * Null or recycled bitmaps are skipped. It returns early when the directory or the file cannot
     * be created. PNG is lossless, so the quality argument of 100 has no effect on it. Any
     * exception is printed, not thrown.
     */
    public void writeThumbnail(ChannelId channelId, Bitmap bitmap) {
	    try {
		    if (bitmap != null && !bitmap.isRecycled()) {
			    File thumbs = new File( MainActivity.context.getCacheDir(), "thumbnails" );

				if (!thumbs.exists()) {
					if (!thumbs.mkdirs()) {
						return;
					}
				}

				String name = channelId.getId() + ".thumbnail";
				File file = new File(thumbs, name);

				if (!file.exists()) {
					if (!file.createNewFile()) {
						return;
					}
				}

				FileOutputStream fileOutputStream = new FileOutputStream(file);
				boolean good = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				if (good) {
					fileOutputStream.flush();
				}
				fileOutputStream.close();
		    }
	    } catch (Exception exception) {
		    exception.printStackTrace();
	    }
	}

    /**
     * Prunes rather than writes. It lists the file names of every channel of every added server,
     * plus those of lost channels that some template still contains, then deletes every other file
     * in the directory. For example, a lost channel in no template loses its thumbnail here.
     */
    public void writeThumbnails() {
    	try {
		    HashSet<String> servers = getServerIds();
		    ArrayList<String> ids = new ArrayList<>();
		    for (String server : servers) {
			    Server.Channels channels = getServerChannels(server);
			    if (channels != null) {
				    for (Map.Entry<String, Channel> channel : channels.entrySet()) {
					    ids.add(channel.getValue().id.getId() + ".thumbnail");
				    }
			    }
		    }

		    HashSet<LostChannel> zombies = cloneZombies();
		    if (zombies != null) {
			    SparseArray<Template> l_templates = cloneTemplates();
			    for (LostChannel channel : zombies) {
				    for (int i = 0; i < l_templates.size(); ++i) {
					    Template template = l_templates.valueAt(i);
					    if (template.containsChannel(channel.id)) {
						    ids.add(channel.id.getId() + ".thumbnail");
						    break;
					    }
				    }
			    }
		    }

		    File thumbs = new File( MainActivity.context.getCacheDir(), "thumbnails" );

		    if (!thumbs.exists()) {
			    thumbs.mkdirs();
		    }

		    removeLostThumbnails(thumbs, ids);
	    } catch (OutOfMemoryError error) {
    		error.printStackTrace();
	    } catch (Exception exception) {
    		exception.printStackTrace();
	    }
    }

    /**
     * Deletes each file whose name is not in actuals; the list lookup is linear, so cost grows
     * with files times ids.
     */
    private void removeLostThumbnails(File thumbnails, ArrayList<String> actuals) {
    	File[] files = thumbnails.listFiles();
    	for (File file : files) {
    		if (!actuals.contains(file.getName())) {
    			file.delete();
		    }
		}
    }

	/**
	 * Looks for an exact name among the app's private files returned by fileList.
	 */
	private boolean checkFileExists(String name) {
		final String[] names = MainActivity.context.fileList();
		for (String str : names) {
			if (str.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public boolean isLoaded() {
		return isLoadingCache.get();
	}

	/**
	 * Only the first call loads. Later calls run the runnable at once, even while the first load
	 * is still in progress. The migration path runs synchronously and then skips the database
	 * chain entirely.
	 */
	public void loadCache(final Runnable runnable) {
		if (!isLoadingCache.compareAndSet(false, true)) {
			runnable.run();
			return;
		}

		if (migrateToDb) {
			loadSettingsFromFileToDb();
			runnable.run();
			return;
		}

		// Cloud.enable is read once and passed to both the placeholder load and the channel load.
		Cloud cloud = Cloud.getInstance();
		final boolean isReadyConnect = cloud.enable;

		final Settings settings = this;
		// Each doOnSuccess stores one stage's result, in order: servers, cloud camera
		// placeholders, channels, templates. doFinally runs the runnable when the chain ends,
		// whether it succeeded or failed, and onErrorComplete turns an error into completion so
		// subscribe needs no error handler.
		serverRepository.loadAddedServers()
				.doOnSuccess(settings::setRegistrators)
				.lift(new ChainWithOperator<>(cameraRepository.loadCameraPlaceholders(isReadyConnect)))
				.doOnSuccess(settings::setCameraPlaceholders)
				.lift(new ChainWithOperator<>(serverRepository.loadAllChannels(isReadyConnect)))
				.doOnSuccess(settings::setChannels)
				.lift(new ChainWithOperator<>(templateRepository.loadAllTemplates()))
				.doOnSuccess(settings::setTemplates)
				.doFinally(runnable::run)
				.onErrorComplete()
				.subscribe();
	}

	/**
	 * Reads the main file, or the tmp file only if the main one is missing, and parses it as JSON.
	 * Each section fills its in-memory map and is saved to a repository. An exception stops the
	 * remaining sections, but sections already saved stay saved. Session renewal follows in a
	 * separate step.
	 */
	private void loadSettingsFromFileToDb() {
		final List<Registrator> allRegistrators = new ArrayList<>();
		try {
			final boolean isReadySettings = checkFileExists(SETTINGS_FILE);
			final boolean isReadyTmpSettings = checkFileExists(SETTINGS_TMP_FILE);
			String settingsFileName = SETTINGS_FILE;
			if (!isReadySettings && !isReadyTmpSettings) {
				Timber.e("Can't find settings file");
				return;
			} else if (!isReadySettings && isReadyTmpSettings) {
				settingsFileName = SETTINGS_TMP_FILE;
			}

			FileInputStream input = TrassirApp.getAppComponent().provideContext().openFileInput(settingsFileName);
			// The size reported by available() is taken as the whole file, and the bytes are read
			// with a single read call.
			byte[] rawdata = new byte[ input.available() ];

			input.read(rawdata);
			input.close();

			JSONObject json = new JSONObject( new String(rawdata) );
			JSONArray jsonServers = json.optJSONArray(ATTRIBUTE_SERVERS);
			if ( jsonServers != null ) {
				for (int i = 0; i < jsonServers.length(); ++i) {
					final JSONObject jsonServer = jsonServers.optJSONObject(i);
					if ( jsonServer == null ) continue;

					// Each server goes into the map under its own short lock section and is also
					// collected for a single repository save.
					final Registrator server = Registrator.load(MainActivity.connection, jsonServer);
					serversGuard.lock();
					try {
						servers.put(server.localId, server);
					} finally {
						serversGuard.unlock();
					}

					allRegistrators.add(server);
				}

				serverRepository.saveAllServers(allRegistrators);
			}

			final JSONArray jsonChannels = json.optJSONArray(ATTRIBUTE_CHANNELS);
			if (jsonChannels != null) {
				final List<Channel> allChannels = new ArrayList<>();
				// Legacy channels are grouped per server entry. Each channel's server field is
				// overwritten with the enclosing server_id, which is an empty string when the key
				// is missing.
				for (int i = 0; i != jsonChannels.length(); ++i) {
					final JSONObject jsonServer = jsonChannels.optJSONObject(i);
					if ( jsonServer == null ) continue;
					final String serverId = jsonServer.optString(ATTRIBUTE_SERVER_ID, "");

					final JSONArray serverChannels = jsonServer.optJSONArray(ATTRIBUTE_SERVER_CHANNELS);
					if (serverChannels == null) continue;

					final Server.Channels channels = new Server.Channels();
					for (int j = 0; j != serverChannels.length(); ++j) {
						final JSONObject jsonChannel = serverChannels.optJSONObject(j);
						if (jsonChannel == null) continue;
						final Channel channel = new Channel(jsonChannel);
						channel.id.server = serverId;
						channels.put(channel.id.getChannelId(), channel);
						allChannels.add(channel);
					}

					channelsGuard.lock();
					try {
						// Stores the map and emits it on the stream while holding the lock, as
						// setServerChannels does.
						this.channels.put(serverId, channels);
						serverChannelsStream.onNext(new ServerChannels(serverId, channels));
					} finally {
						channelsGuard.unlock();
					}

				}

				serverRepository.saveChannels(allChannels);
			}

			next_template_number = json.optInt(ATTRIBUTE_NEXT_TEMPLATE_NUM, 1);

			final JSONArray jsonTemplates = json.optJSONArray(ATTRIBUTE_TEMPLATES);
			if (jsonTemplates != null) {
                final List<Template> allTemplates = new ArrayList<>();
                for (int i = 0; i < jsonTemplates.length(); ++i) {
					final JSONObject jsonTemplate = jsonTemplates.optJSONObject(i);
					if ( jsonTemplate == null ) continue;

					final Template template = new Template(jsonTemplate);
					templatesGuard.lock();
					try {
						templates.put(template.getLocalId(), template);
					} finally {
						templatesGuard.unlock();
					}

					allTemplates.add(template);
				}

                templateRepository.saveTemplates(allTemplates);
			}

			// Lost channels are saved through the same saveChannels call as live channels.
			final JSONArray jsonZombies = json.optJSONArray(ATTRIBUTE_ZOMBIES);
			if (jsonZombies != null) {
				final List<Channel> allChannels = new ArrayList<>();
				for (int i = 0; i < jsonZombies.length(); ++i) {
					final JSONObject jsonZombie = jsonZombies.optJSONObject(i);
					if ( jsonZombie == null ) continue;

					final LostChannel channel = new LostChannel(jsonZombie);
					zombiesGuard.lock();
					try {
						zombies.put(channel.id.getId(), channel);
					} finally {
						zombiesGuard.unlock();
					}

					allChannels.add(channel);
				}

				serverRepository.saveChannels(allChannels);
			}
		} catch (Exception exception) {
			Timber.e(exception, "Can't read settings file");
		}

		// A separate try keeps a renewal failure from affecting the migrated data. Sessions renew
		// only with a connection and an available network, and only for enabled servers that are
		// not CloudTrassir and are ready for renewal. The list is empty if parsing failed before
		// the servers section.
		try {
			final boolean isActivePingServer = MainActivity.connection != null && NetworkAvailability.isAvailable();
			for (Server server : allRegistrators) {
				if (isActivePingServer && server.enable && !(server instanceof CloudTrassir) && server.isReadyForRenewSession()) {
					server.renewSession(null);
				}
			}
		} catch (Exception exception) {
			Timber.e(exception);
		}
	}

	/**
	 * A localId of -1 means the server is neither kept in the map nor saved, yet the Create event
	 * is still sent and -1 is returned.
	 */
	public int addServer(Registrator server) {
		if (server.localId != -1) {
			serversGuard.lock();
			try {
				servers.put(server.localId, server);
				serverRepository.saveServer(server);
			} finally {
				serversGuard.unlock();
			}
		}

		SubscriptionWindow.getRegistratorSubscription(server.connectionKey()).send(server, Subscribe.Tags.Create);

		return server.localId;
	}

	/**
	 * blockingGet blocks the calling thread until the repository answers. When no entity exists,
	 * it returns a new model carrying only the guid.
	 */
	public CloudTrassirModel createCloudTrassirModel(String guid) {
		ServerEntity entity = serverRepository.getCloudServer(guid).blockingGet();
		if (entity != null) {
			return new CloudTrassirModel(entity);
		} else {
			CloudTrassirModel model = new CloudTrassirModel();
			model.setGuid(guid);
			return model;
		}
	}

	public Server getServer(int local_id) {
		serversGuard.lock();
		try {
			return servers.get(local_id);
		} finally {
			serversGuard.unlock();
		}
	}

	/**
	 * Built from a snapshot; servers sharing a connection key collapse into one entry.
	 */
	public HashSet<String> getServerConnectionKeys() {
		HashSet<String> result = new HashSet<String>();

		SparseArray<Server> local_servers = cloneServers();
		for (int i = 0; i < local_servers.size(); ++i) {
			Server server = local_servers.valueAt(i);
			result.add(server.connectionKey());
		}

		return result;
	}

	/**
	 * Linear search of a snapshot that returns the first server with an equal connection key, or
	 * null.
	 */
	public Server getServerConnection(String connection_key) {
		SparseArray<Server> local_servers = cloneServers();
		for (int i = 0; i < local_servers.size(); ++i) {
			Server server = local_servers.valueAt(i);
			if (server.connectionKey().compareTo(connection_key) == 0) {
				return server;
			}
		}

		return null;
	}

	public Server getStrongConnection(ChannelId id) {
		return getStrongConnection(id, true);
	}

	/**
	 * When the strong server is a CloudCamera, this switches to its vtrassir server if the channel
	 * has a non-empty tariff and either the caller passed maybe_vtrassir false or the channel's
	 * service is active. For example, with a tariff and an inactive service, true keeps the camera
	 * while false gives vtrassir.
	 */
	public Server getStrongConnection(ChannelId id, boolean maybe_vtrassir) {
		if (id == null) return null;

		Server result = getStrongServer(id);
		if (result instanceof CloudCamera) {
			Channel channel = result.getChannel(id.channel);
			boolean want_vtrassir = channel != null && channel.tariff != null && channel.tariff.length() > 0 && !maybe_vtrassir;
			boolean active_vtrassir = channel != null && channel.tariff != null && channel.tariff.length() > 0 && channel.isActiveService;
			if (want_vtrassir || active_vtrassir) {
				result = ((CloudCamera) result).vtrassir;
			}
		}

		return result;
	}

	/**
	 * When no server resolves id.server, it falls back to a cloud camera with that device guid.
	 */
	@Nullable
	public Server getStrongServer(ChannelId id) {
		if (id == null) return null;

		Server server = getStrongServer(id.server);
		if (server == null) {
			Cloud cloud = Cloud.getInstance();
			if (cloud != null) {
				server = cloud.getCameraByDeviceGuid(id.server);
			}
		}
		return server;
	}

	/**
	 * Chooses between the added server and ccm's server. With no added one, it returns ccm's,
	 * which may be null. A disabled-connection added server yields ccm's if present. Otherwise the
	 * added one wins when it is online or ccm's is missing or offline; only an offline added
	 * server against an online ccm server returns ccm's.
	 */
	@Nullable
	public Server getStrongServer(String guid) {
		Server added = getStrongAddedServerById(guid);
		Server ccmServ = ccm.getServerById(guid);

		if (added == null) {
			return ccmServ;
		}

		if (added.isDisabledConnection()) {
			return ccmServ != null
					? ccmServ
					: added;
		}

		if (added.isOnline() || ccmServ == null || !ccmServ.isOnline()) {
			return added;
		}

		return ccmServ;
	}

	/**
	 * "cloud" maps to the Cloud singleton. Once a result exists, disabled entries are skipped,
	 * though the first entry is taken even if disabled. An online server with its video port
	 * connected wins at once; an online one without it is kept as reserved. If the final result is
	 * offline, the reserve is returned. For example, [A online without video, B offline] gives A.
	 */
	@Nullable
	public Server getStrongAddedServerById(String guid) {
    	if ("cloud".equals(guid)) {
    		return Cloud.getInstance();
		}

    	Server reserved = null;
    	Server result = null;

    	List<Server> servers = getAddedServersById(guid);

    	for (Server server : servers) {
    		if (result != null && !server.enable) {
    			continue;
			}

    		if (server.isOnline()) {
    			if (server.videoport_connected) {
					result = server;
					break;
				} else {
    				reserved = server;
				}
			}
    		result = server;
    	}

    	if (result != null && reserved != null && !result.isOnline()) {
    		return reserved;
		}

    	return result;
    }

	/**
	 * "cloud" gives a one-item list holding the Cloud singleton. Otherwise the result holds every
	 * added server with an equal guid, in ascending localId order, since SparseArray.valueAt
	 * follows key order.
	 */
	public List<Server> getAddedServersById(String guid) {
    	if ("cloud".equals(guid)) {
    		return Collections.<Server>singletonList(Cloud.getInstance());
		}

    	List<Server> result = new ArrayList<>();
		SparseArray<Server> temp_servers = cloneServers();
		for (int i = 0; i < temp_servers.size(); ++i) {
			Server server = temp_servers.valueAt(i);
			if (server.id.equals(guid)) {
				result.add(server);
			}
		}

		return result;
	}

	/**
	 * True when at least one added server with that guid is a CloudTrassir.
	 */
	public boolean isCloudTrassirAdded(@NonNull String serverGuid) {
		for (Server server : getAddedServersById(serverGuid)) {
			if (server instanceof CloudTrassir) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes the entry under the lock and returns quietly if it was absent, else disables it.
	 * With toCcm, template channels are kept and the server is only taken out of the added set.
	 * Without it, the server is deleted, and if no server still resolves the guid, its stored
	 * channels and template references are deleted too. The Delete event, the zombie conversion
	 * and the health removal follow.
	 */
	public void removeServer(int local_id, boolean toCcm) {
		Registrator server = null;

		serversGuard.lock();
		try {
			server = (Registrator)servers.get(local_id);
			servers.remove(local_id);
		} finally {
			serversGuard.unlock();
		}

		if (server == null) {
			return;
		} else {
			server.disable();
		}

		if (server instanceof CloudTrassir) {
			((CloudTrassir) server).unsubscribe();
		}

		// Evaluated after the map removal, so the removed entry cannot count itself; because
		// getStrongServer also asks ccm, a guid that ccm still knows is not treated as last.
		boolean isLastAdded = getStrongServer(server.id) == null;

		if (toCcm) {
			serverRepository.preserveTemplateChannels(server.id);
			serverRepository.removeFromAdded(server);
		} else {
			serverRepository.removeServer(server);
			if (isLastAdded) {
				serverRepository.deleteChannelsForServer(server.id);
				removeServerFromTemplates(server);
			}
		}

		SubscriptionWindow.getRegistratorSubscription(server.connectionKey()).send(server, Subscribe.Tags.Delete);

		// Only when nothing resolves the guid are the in-memory channels moved into the zombies
		// map.
		if (isLastAdded) {
			removeServerChannels(server);
		}

		removeServerHealths(server);
	}

	public boolean hasOnlineServers() {
		serversGuard.lock();
		try {
			for (int i = 0; i < servers.size(); ++i) {
				Server server = servers.valueAt(i);
				if (server.isOnline()) {
					return true;
				}
			}
		} finally {
			serversGuard.unlock();
		}
		return false;
	}

	/**
	 * Returns false while some server is connecting without an error; a server with last_error set
	 * counts as done.
	 */
	public boolean allServersDone() {
		serversGuard.lock();
		try {
			for (int i = 0; i < servers.size(); ++i) {
				Server server = servers.valueAt(i);
				if (server.isActiveConnectingNow() && server.last_error == null) {
					return false;
				}
			}
		} finally {
			serversGuard.unlock();
		}
		return true;
	}

	public boolean anyServerGotError() {
		serversGuard.lock();
		try {
			for (int i = 0; i < servers.size(); ++i) {
				Server server = servers.valueAt(i);
				if (server.last_error != null) {
					return true;
				}
			}
		} finally {
			serversGuard.unlock();
		}
		return false;
	}

	public boolean hasServers() {
		serversGuard.lock();
		try {
			return servers.size() > 0;
		} finally {
			serversGuard.unlock();
		}
	}

	/**
	 * Goes through MainActivity.settings to find the server's guid, then asks the repository
	 * whether any template uses it.
	 */
	public boolean serverChannelsAreUsage(int localId) {
		Server server = MainActivity.settings.getServer(localId);
		return serverRepository.isServerUsedInTemplates(server.id);
	}

	/**
	 * Overwrites any existing id with a fresh one from Utils.generateLocalId. It stores the
	 * template only in memory and notifies listeners after releasing the lock.
	 */
	public int addTemplate(Template template) {
		int local_id = Utils.generateLocalId();
		template.setLocalId(local_id);

		templatesGuard.lock();
		try {
			templates.put(local_id, template);
		} finally {
			templatesGuard.unlock();
		}

		for (int i = 0; i < template_listeners.size(); ++i) {
			template_listeners.get(i).onAdded(template);
		}

		return local_id;
	}

	/**
	 * Leaves the templates map untouched; only the listeners receive the template.
	 */
	public void updateTemplate(final int localId, Template template) {
		for (int i = 0; i < template_listeners.size(); ++i) {
			template_listeners.get(i).onUpdate(template);
		}
	}

	public int getTemplateCount() {
		templatesGuard.lock();
		try {
			return templates.size();
		} finally {
			templatesGuard.unlock();
		}
	}

	public Template getTemplate(int localId) {
		templatesGuard.lock();
		try {
			return templates.get(localId);
		} finally {
			templatesGuard.unlock();
		}
	}

	/**
	 * name must not be null, since name.equals is called on it. It returns the first match in key
	 * order, or null.
	 */
	public Template getTemplateByName(String name) {
		templatesGuard.lock();
		try {
			for (int i = 0; i < templates.size(); ++i) {
				Template template = templates.get(templates.keyAt(i));
				if (name.equals(template.getName())) {
					return template;
				}
			}
			return null;
		} finally {
			templatesGuard.unlock();
		}
	}

	/**
	 * Listeners are notified even when no template had that id, in which case they receive null.
	 */
	public void removeTemplate(int localId) {
		Template template;

		templatesGuard.lock();
		try {
			template = templates.get(localId);
			templates.remove(localId);
		} finally {
			templatesGuard.unlock();
		}

		for (int i = 0; i < template_listeners.size(); ++i) {
			template_listeners.get(i).onRemoved(template);
		}
	}

	/**
	 * A shallow copy holding the same Server objects, so callers can iterate while other threads
	 * change the map.
	 */
	private SparseArray<Server> cloneServers() {
		SparseArray<Server> result = new SparseArray<Server>();
		serversGuard.lock();
		try {
			for (int i = 0; i < servers.size(); ++i) {
				result.put(servers.keyAt(i), servers.valueAt(i));
			}
		} finally {
			serversGuard.unlock();
		}
		return result;
	}

	private SparseArray<Template> cloneTemplates() {
		SparseArray<Template> result = new SparseArray<Template>();
		templatesGuard.lock();
		try {
			for (int i = 0; i < templates.size(); ++i) {
				result.put(templates.keyAt(i), templates.valueAt(i));
			}
		} finally {
			templatesGuard.unlock();
		}
		return result;
	}

	/**
	 * Returns a new set, never null, holding the same LostChannel objects.
	 */
	public HashSet<LostChannel> cloneZombies() {
		zombiesGuard.lock();
		try {
			return new HashSet<LostChannel>(zombies.values());
		} finally {
			zombiesGuard.unlock();
		}
	}

	/**
	 * With okay_only, disabled servers are skipped.
	 */
	public void enumerateServers(Visitor visitor, boolean okay_only) {
		SparseArray<Server> tmp = cloneServers();
		for (int i = 0; i < tmp.size(); ++i) {
			Server server = tmp.valueAt(i);
			if (okay_only && !server.enable) continue;
			visitor.look(server);
		}
	}

	public void enumerateTemplates(Visitor visitor) {
		SparseArray<Template> tmp = cloneTemplates();
		for (int i = 0; i < tmp.size(); ++i) {
			visitor.look(tmp.valueAt(i));
		}
	}

	/**
	 * With okay_only, the guid must resolve to an enabled strong server. The per-server map is
	 * walked directly rather than as a copy, with the channels lock already released.
	 */
	public void enumerateChannels(String server_id, Visitor visitor, boolean okay_only) {
		if (okay_only) {
			Server server = getStrongServer(server_id);
			if (server == null || !server.enable) return;
		}

		Server.Channels server_channels = getServerChannels(server_id);
		if (server_channels != null) {
			for (HashMap.Entry<String, Channel> items : server_channels.entrySet()) {
				visitor.look(items.getValue());
			}
		}
	}

	public void enumerateChannels(Visitor visitor, boolean okay_only) {
		for (String server_id : getServerIds()) {
			enumerateChannels(server_id, visitor, okay_only);
		}
	}

	/**
	 * Visits a per-server copy, so the visitor can add or remove lost channels without disturbing
	 * this loop. The overload below only covers guids of added servers, so lost channels of fully
	 * removed servers are not visited.
	 */
	public void enumerateZombies(String server_id, Visitor visitor, boolean okay_only) {
		if (okay_only) {
			Server server = getStrongServer(server_id);
			if (server == null || !server.enable) return;
		}

		Server.LostChannels server_zombies = cloneServerZombies(server_id);
		for (HashMap.Entry<String, LostChannel> items : server_zombies.entrySet()) {
			visitor.look(items.getValue());
		}
	}

	public void enumerateZombies(Visitor visitor, boolean okay_only) {
		for (String server_id : getServerIds()) {
			enumerateZombies(server_id, visitor, okay_only);
		}
	}

	/**
	 * The distinct guids of the added servers, taken from a snapshot.
	 */
	public HashSet<String> getServerIds() {
		HashSet<String> result = new HashSet<String>();
		SparseArray<Server> temp_servers = cloneServers();
		for (int i = 0; i < temp_servers.size(); ++i) {
			Server server = temp_servers.valueAt(i);
			result.add(server.id);
		}
		return result;
	}

	/**
	 * The repository is updated first. The old connection key is read before the id changes,
	 * because renewConnectionKey recomputes it. Delete goes out on the old key and Create on the
	 * new one. If nothing still resolves the old guid, its template channels are kept in storage
	 * and its in-memory channels become zombies. A final event on the Finish tag carries both keys
	 * and guids.
	 */
	public void changeServerId(Registrator registrator, String newId) {
		String oldId = registrator.id;
		serverRepository.updateServerGuid(registrator, newId);
		String oldConnectionKey = registrator.connectionKey();

		SubscriptionWindow.getRegistratorSubscription(oldConnectionKey).send(registrator, Subscribe.Tags.Delete);

		registrator.id = newId;
		registrator.renewConnectionKey();

		String newConnectionKey = registrator.connectionKey();
		SubscriptionWindow.getRegistratorSubscription(newConnectionKey).send(registrator, Subscribe.Tags.Create);

		if (getStrongServer(oldId) == null) {
			serverRepository.preserveTemplateChannels(oldId);
			removeServerChannels(oldId);
		}

		ChangeServerGuidEvent event = new ChangeServerGuidEvent();
		event.oldServerConnectionKey = oldConnectionKey;
		event.newServerConnectionKey = newConnectionKey;
		event.oldServerGuid = oldId;
		event.newServerGuid = newId;
		SubscriptionWindow.getRegistratorSubscription().send(event, Subscribe.Tags.Finish);
	}

	/**
	 * Replaces a server's whole map and emits it while locked. It then removes the zombie entry of
	 * each live channel, so channels that came back stop counting as lost, and broadcasts
	 * ChannelsModified.
	 */
	public void setServerChannels(String server_id, Server.Channels channels) {
		channelsGuard.lock();
		try {
			this.channels.put(server_id, channels);
			serverChannelsStream.onNext(new ServerChannels(server_id, channels));
		} finally {
			channelsGuard.unlock();
		}

		for (HashMap.Entry<String, Channel> items : channels.entrySet()) {
			removeZombieChannel(items.getValue().id);
		}

		SubscriptionWindow.getChannelSubscription().send(new ChannelsModified(), Subscribe.Tags.Create);
	}

	/**
	 * Returns the stored map itself, not a copy, or null when no channels are recorded for that
	 * guid.
	 */
	public Server.Channels getServerChannels(String server_id) {
		channelsGuard.lock();
		try {
			return channels.get(server_id);
		} finally {
			channelsGuard.unlock();
		}
	}

	/**
	 * Counts every channel across servers, including channels with no stream available.
	 */
	public int getOverallNumberOfChannels() {
		int overall = 0;

		channelsGuard.lock();
		try {
			for (HashMap.Entry<String, Server.Channels> items : channels.entrySet() ) {
				Server.Channels perServer = items.getValue();
				overall += perServer.entrySet().size();
			}
		} finally {
			channelsGuard.unlock();
		}

		return overall;
	}

	/**
	 * Counts channels with a main or sub stream, skipping cloud-originated channels whose server
	 * is not added as a CloudTrassir. isCloudTrassirAdded takes the servers lock while the
	 * channels lock is held, so the lock order here is channels, then servers.
	 */
	public int getLiveNumberOfChannels() {
		int overall = 0;

		channelsGuard.lock();
		try {
			for (HashMap.Entry<String, Server.Channels> items : channels.entrySet() ) {
				Server.Channels perServer = items.getValue();
				for (HashMap.Entry<String, Channel> camera_items : perServer.entrySet()) {
					Channel camera = camera_items.getValue();
					if (camera.id.fromCloudTrassir && !MainActivity.settings.isCloudTrassirAdded(camera.id.server)) {
						continue;
					}

					if (camera.isMainStreamAvailable() || camera.isSubStreamAvailable()) {
						++overall;
					}
				}
			}
		} finally {
			channelsGuard.unlock();
		}

		return overall;
	}

	public void removeZombieChannel(ChannelId channelId) {
		zombiesGuard.lock();
		try {
			zombies.remove(channelId.getId());
		} finally {
			zombiesGuard.unlock();
		}
	}

	/**
	 * If the channel is already lost, it is updated in place and marked removed, and no event is
	 * sent. Otherwise a new LostChannel copy is stored under the full id and a Create event goes
	 * to that channel's subscription.
	 */
	public void addRemovedChannel(Channel source) {
		LostChannel result = getLostChannel(source.id);

		if (result != null) {
			result.copyFrom(source);
			result.setRemoved(true);
		} else {
			result = new LostChannel(source);
			result.setRemoved(true);
			zombiesGuard.lock();
			try {
				zombies.put(result.id.getId(), result);
			} finally {
				zombiesGuard.unlock();
			}
			SubscriptionWindow.getChannelSubscription(result.id).send(result, Subscribe.Tags.Create);
		}
	}

	/**
	 * Like addRemovedChannel, but it stores the given object itself rather than a copy, and leaves
	 * its removed flag as it is.
	 */
	public void addZombieChannel(LostChannel source) {
		LostChannel result = getLostChannel(source.id);
		if (result != null) {
			result.copyFrom(source);
		} else {
			result = source;
			zombiesGuard.lock();
			try {
				zombies.put(result.id.getId(), result);
			} finally {
				zombiesGuard.unlock();
			}
			SubscriptionWindow.getChannelSubscription(result.id).send(result, Subscribe.Tags.Create);
		}
	}

	/**
	 * Filters a snapshot by server guid; the result is keyed by full channel id.
	 */
	public Server.LostChannels cloneServerZombies(String server_id) {
		Server.LostChannels result = new Server.LostChannels();
		HashSet<LostChannel> temp_zombies = cloneZombies();
		if (temp_zombies != null) {
			for (LostChannel channel : temp_zombies) {
				if (channel.id.server.equals(server_id)) {
					result.put(channel.id.getId(), channel);
				}
			}
		}
		return result;
	}

	public int getAddedServersCount(String serverId) {
		List<Server> servers = getAddedServersById(serverId);
		return servers.size();
	}

	/**
	 * A null server is ignored; the entry is removed by connection key.
	 */
	public void removeServerHealths(Server server) {
		if (server == null) {
			return;
		}

		healthsGuard.lock();
		try {
			healths.remove(server.connectionKey());
		} finally {
			healthsGuard.unlock();
		}
	}

	/**
	 * Drops every lost channel that no template contains, deleting its thumbnail through
	 * MainActivity.thumbnails before removing it from the map.
	 */
	public void removeUnusedZombieChannels() {
		HashSet<LostChannel> temp_zombies = cloneZombies();
		if (temp_zombies != null) {
			SparseArray<Template> l_templates = cloneTemplates();
			for (LostChannel channel : temp_zombies) {
				boolean remove = false;

				boolean template_found = false;
				for (int i = 0; i < l_templates.size(); ++i) {
					if (l_templates.valueAt(i).containsChannel(channel.id)) {
						template_found = true;
						break;
					}
				}
				if (!template_found) {
					remove = true;
				}

				if (remove) {
					MainActivity.thumbnails.removeThumbnail(channel.id);
					zombiesGuard.lock();
					try {
						zombies.remove(channel.id.getId());
					} finally {
						zombiesGuard.unlock();
					}
				}
			}
		}
	}
	/**
	 * Takes the server's map out under the channels lock, then stores each channel as a new
	 * LostChannel under the full id, replacing any existing one. Because these are two separate
	 * lock sections, a channel briefly sits in neither map.
	 */
	private void removeServerChannels(String serverId) {
		Server.Channels server_channels = null;

		channelsGuard.lock();
		try {
			server_channels = channels.remove(serverId);
		} finally {
			channelsGuard.unlock();
		}

		if (server_channels == null) return;

		for (HashMap.Entry<String, Channel> items : server_channels.entrySet()) {
			Channel existing = items.getValue();
			if (existing != null) {
				zombiesGuard.lock();
				try {
					zombies.put(existing.id.getId(), new LostChannel(existing));
				} finally {
					zombiesGuard.unlock();
				}
			}
		}
	}
	/**
	 * A null server is ignored; otherwise this delegates by guid.
	 */
	public void removeServerChannels(Server server) {
		if (server != null) {
			removeServerChannels(server.id);
		}
	}

	/**
	 * Each template's removeServerChannels returns the ids it dropped. They are collected across
	 * all templates and deleted from template storage in a single repository call.
	 */
	private void removeServerFromTemplates(@NonNull Server server) {
		SparseArray<Template> l_templates = MainActivity.settings.cloneTemplates();
		List<String> channels = new ArrayList<>();

		for (int i = 0; i < l_templates.size(); ++i) {
			channels.addAll(l_templates.valueAt(i).removeServerChannels(server.id));
		}

		templateRepository.deleteChannelsFromAllTemplates(channels);
	}

	/**
	 * Live channels are checked first, then lost ones; the result is null if neither has the id.
	 */
	@Nullable
	public Channel getLiveOrLostChannel(ChannelId id) {
		Channel result = getChannel(id);
		if (result == null) {
			result = getLostChannel(id);
		}

		return result;
	}

	/**
	 * Returns at once when the channel is known. Otherwise it waits for the next stream emission
	 * for that server and picks the channel from it. RxJava 2 rejects a null from map, so if that
	 * emission lacks the channel the Single fails. With no emission it waits until close, then
	 * fails with NoSuchElementException.
	 */
	public Single<Channel> getChannelAsync(@NonNull ChannelId id) {
		Channel channel = getLiveOrLostChannel(id);
		if (channel != null ) {
			return Single.just(channel);
		}

		return serverChannelsStream.filter(serverChannels -> serverChannels.getServerGuid().equals(id.server))
				.map(serverChannels -> serverChannels.getChannels().get(id.getChannelId()))
				.firstOrError();
	}

	/**
	 * An empty server guid is resolved through whoseChannel and written back into the caller's
	 * ChannelId. If no server has the channel, the guid stays empty and the lookup uses the empty
	 * key.
	 */
	public Channel getChannel(ChannelId id) {
		if (id == null) return null;

		if (id.server.isEmpty()) {
			id.server = whoseChannel(id.getChannelId());
		}
		Server.Channels perserver = getServerChannels(id.server);
		if (perserver == null) {
			return null;
		}
		return perserver.get(id.getChannelId());
	}

	/**
	 * The double-brace anonymous list is filled while the lock is held. It is a new list, but it
	 * holds the shared Channel objects and keeps a reference to this Settings.
	 */
	public List<Channel> getAllChannels() {
		channelsGuard.lock();

		try {
			return new ArrayList<Channel>() {{
				for (Iterator<Server.Channels> it = Settings.this.channels.values().iterator(); it.hasNext();) {
					Server.Channels serverChannels = it.next();
					addAll(serverChannels.values());
				}
			}};
		} finally {
			channelsGuard.unlock();
		}
	}

	/**
	 * Looks up by the full getId(), matching how zombies are keyed.
	 */
	public LostChannel getLostChannel(ChannelId id) {
		if (id == null) return null;

		zombiesGuard.lock();
		try {
			return zombies.get(id.getId());
		} finally {
			zombiesGuard.unlock();
		}
	}

	// Finds which server has this channel
	@NonNull
	public String whoseChannel(String channel_id) {
		HashSet<String> servers = getServerIds();
		for (String server_id : servers) {
			Server.Channels perserver = getServerChannels(server_id);
			if (perserver != null) {
				for (HashMap.Entry<String, Channel> items : perserver.entrySet()) {
					if (items.getValue().id.getChannelId().equals(channel_id)) {
						return server_id;
					}
				}
			}
		}

		return "";
	}

	/**
	 * Keyed by connection key, matching removeServerHealths.
	 */
	public Health getServerHealth(String key) {
		healthsGuard.lock();
		try {
			return healths.get(key);
		} finally {
			healthsGuard.unlock();
		}
	}
	public void setServerHealth(String key, Health health) {
		healthsGuard.lock();
		try {
			healths.put(key, health);
		} finally {
			healthsGuard.unlock();
		}
	}

	/**
	 * When a server drops, each other enabled, offline entry with the same guid renews its
	 * session, giving getStrongAddedServerById another candidate.
	 */
	public void selectNewStrongServer(Server disconnectedServer) {
		if (disconnectedServer == null || disconnectedServer.id == null || disconnectedServer.id.length() == 0) {
			return;
		}

		SparseArray<Server> local_servers = cloneServers();
		for (int i = 0; i < local_servers.size(); ++i) {
			Server server = local_servers.valueAt(i);
			if (server.id.equals(disconnectedServer.id) && server.localId != disconnectedServer.localId &&
					server.enable && !server.isOnline()) {
				server.renewSession(null);
			}
		}
	}

	/**
	 * Puts the loaded servers into the map, replacing any with the same localId, then renews
	 * sessions under the same conditions as the migration path.
	 */
	private void setRegistrators(List<Registrator> registrators) {
		serversGuard.lock();

		try {
			for (Server server : registrators) {
				servers.put(server.localId, server);
			}
		} finally {
			serversGuard.unlock();
		}

		try {
			boolean isActivePingServer = MainActivity.connection != null && NetworkAvailability.isAvailable();
			for (Registrator server : registrators) {
				if (isActivePingServer && server.enable && !(server instanceof CloudTrassir) && server.isReadyForRenewSession()) {
					server.renewSession(null);
				}
			}
		} catch (Exception exception) {
			Timber.e(exception, "Failed to notify servers produced");
		}
	}

	private void setCameraPlaceholders(List<CloudCameraPlaceholder> placeholders) {
		Cloud cloud = Cloud.getInstance();

		for (CloudCameraPlaceholder placeholder : placeholders) {
			cloud.addCameraPlaceholder(placeholder);
		}
	}

	/**
	 * Splits the loaded list: LostChannel instances go to zombies by full id, and the rest are
	 * grouped by server guid into new maps keyed by channel id. putAll replaces each loaded
	 * server's map wholesale and leaves other servers alone. Each map is emitted while the lock is
	 * held.
	 */
	private void setChannels(List<Channel> allChannels) {
		Map<String, Server.Channels> tempChannels = new HashMap<>();
		Map<String, LostChannel> tempZombies = new HashMap<>();

		for (Channel channel : allChannels) {
			if (channel instanceof LostChannel) {
				tempZombies.put(channel.id.getId(), (LostChannel) channel);
			} else {
				Server.Channels serverChannels = tempChannels.get(channel.id.server);
				if (serverChannels == null) {
					serverChannels = new Server.Channels();
					tempChannels.put(channel.id.server, serverChannels);
				}

				serverChannels.put(channel.id.getChannelId(), channel);
			}
		}

		zombiesGuard.lock();
		try {
			zombies.putAll(tempZombies);
		} finally {
			zombiesGuard.unlock();
		}

		channelsGuard.lock();
		try {
			channels.putAll(tempChannels);
			for (Map.Entry<String, Server.Channels> entry : tempChannels.entrySet()) {
				serverChannelsStream.onNext(new ServerChannels(entry.getKey(), entry.getValue()));
			}
		} finally {
			channelsGuard.unlock();
		}
	}

	/**
	 * Templates are keyed by their own localId; an existing entry with the same id is replaced.
	 */
	private void setTemplates(List<Template> allTemplates) {
		templatesGuard.lock();
		try {
            for (Template template : allTemplates) {
				templates.put(template.getLocalId(), template);
            }
		} finally {
			templatesGuard.unlock();
		}
	}

	public class RegistratorStorage {
		@Produce
		public Registrator enumerateRegistrators(final EventDispatcher dispatcher) {
			final Request request = MainActivity.connection.makeBackgroundRequest("enumerateRegistrators");
			request.addHandler(new BaseResponseHandler() {
				@Override
				public void running(Request request) {
					SubscriptionWindow.getRegistratorSubscription().send(new EnumerateRegistrators(), Subscribe.Tags.Running);
				}

				@Override
				public void process(Response response) {
					MainActivity.settings.enumerateServers(new Visitor() {
						@Override
						public void look(Server server) {
							dispatcher.dispatch(server);
						}
					}, false);
				}

				@Override
				public void reset(Response response) {
					SubscriptionWindow.getRegistratorSubscription().send(new EnumerateRegistrators(), Subscribe.Tags.Finish);
				}
			});
			request.execute();
			return null;
		}
	}

	public class ChannelStorage {
		@Produce
		public Channel enumerateChannels(final EventDispatcher dispatcher) {
			// With a channelId in the params, the answer is synchronous: null when the disallowed
			// server state applies, else the live channel. Without one, a background request does
			// the enumeration.
			final EnumerateChannels.Params params = (EnumerateChannels.Params) dispatcher.params();
			if (params != null && params.channelId != null) {
				if (!params.allowFromDisabledServers || !params.allowFromOfflineServers) {
					Server server = MainActivity.settings.getStrongServer(params.channelId);
					if (!params.allowFromDisabledServers && (server == null || !server.enable)) return null;
					if (!params.allowFromOfflineServers && (server == null || !server.isOnline())) return null;
				}
				return MainActivity.settings.getChannel(params.channelId);
			}

			final Request request = MainActivity.connection.makeBackgroundRequest("enumerateChannels");

			request.addHandler(new BaseResponseHandler() {
				// One event object is sent for the Running, Processed and Finish signals of the
				// request.
				private EnumerateChannels enumerateChannelEvent = new EnumerateChannels();
				@Override
				public void running(Request request) {
					SubscriptionWindow.getChannelSubscription().send(enumerateChannelEvent, Subscribe.Tags.Running);
				}

				@Override
				public void process(Response response) {
					for (String server_id : getServerIds()) {
                        Timber.d("processing channels from server id: " + server_id);
						Server server;
						// allowFromCcmServers false limits the lookup to added servers; otherwise
						// getStrongServer can also return a ccm server.
						if (params != null && !params.allowFromCcmServers) {
                            server = Settings.this.getStrongAddedServerById(server_id);
						} else {
						    server = Settings.this.getStrongServer(server_id);
                        }
						if (params != null && (!params.allowFromDisabledServers || !params.allowFromOfflineServers)) {
							if (!params.allowFromDisabledServers && (server == null || !server.enable)) {
                                Timber.d("processing channels from disable server id: " + server_id);
                                continue;
                            }
							if (!params.allowFromOfflineServers && (server == null || !server.isOnline())) {
                                Timber.d("processing channels from offline server id: " + server_id);
                                continue;
                            }
						}

						// Channels with a non-empty remote_guid count as network channels and pass
						// only when the server shows them; a null server disallows them.
						boolean allow_network = server != null && server.showNetworkChannels;

						Server.Channels perserver = getServerChannels(server_id);
						if (perserver != null) {
						    Timber.d("processing channels from good server id: " + server_id + " found " + perserver.size());
							for (HashMap.Entry<String, Channel> items : perserver.entrySet()) {
								Channel channel = items.getValue();
								// Because && binds tighter than ||, a channel is skipped when it
								// has no streams and zombies are not allowed, or when it is a
								// network channel that is not allowed. With null params, every
								// channel is dispatched.
								if (params != null && (
                                        !params.allowZombieChannels && channel.noStreamsAvailable()
                                                || !allow_network && channel.remote_guid != null && channel.remote_guid.length() > 0
                                )) {
									continue;
								}
								dispatcher.dispatch(channel);
							}
						} else {
                            Timber.d("processing channels not found from server id: " + server_id);
                        }
					}

					// After the added servers, cloud camera channels are dispatched, and then the
					// Processed event is sent.
					Cloud cloud = Cloud.getInstance();
					cloud.enumerateCloudCameraChannels(dispatcher);

					SubscriptionWindow.getChannelSubscription().send(enumerateChannelEvent, Subscribe.Tags.Processed);
				}

				@Override
				public void reset(Response response) {
					SubscriptionWindow.getChannelSubscription().send(enumerateChannelEvent, Subscribe.Tags.Finish);
				}
			});

			request.execute();
			return null;
		}
	}

	/**
	 * One producer of each kind per Settings; as inner classes they see this instance, though some
	 * calls go through MainActivity.settings instead.
	 */
	public RegistratorStorage registratorsProducer = new RegistratorStorage();
	public ChannelStorage channelsProducer = new ChannelStorage();
}

/*
 * Mirrors application preferences into the shared in-memory settings object
 * MainActivity.settings.app and reports each new value through SettingsEvent.log. Each handler
 * receives the SharedPreferences and the changed key, reads the stored value with the current
 * in-memory value as the default, assigns it to the matching field and then logs it. Some handlers
 * also apply the change at once: the bottom tab bar visibility, the screen-on window flag and the
 * health notification level. The hardware decoder handler may hand off to
 * ChangeHardwareAccelerationAlert, which then does the logging itself once the user answers.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.analytics.settings.SettingsEvent;
import dssl.client.restful.Settings;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.util.DeviceBehavior;

/**
 * Handlers reach the activity only through the static MainActivity.context, cast to MainActivity,
 * AppCompatActivity or Activity, so that context must be such an activity when they run or the
 * cast throws ClassCastException.
 */
public class AppSettingsChangeListener extends BasePreferenceScreen.InvokedChangeListener {

    /**
     * Stored only so hardware_decoder can pass it on to the confirmation dialog.
     */
    private BasePreferenceScreen settingsScreen;
    public AppSettingsChangeListener(BasePreferenceScreen screen) {
        settingsScreen = screen;
    }

    public void profile(final SharedPreferences sharedPreferences, String preferenceKey) {
        // When the key is missing, the current profile name is the default, so the field keeps its
        // value instead of becoming null; every handler here uses the same fallback of the current
        // in-memory value.
        MainActivity.settings.app.profile_name = sharedPreferences.getString(preferenceKey, MainActivity.settings.app.profile_name);
        SettingsEvent.log(Settings.Application.PreferenceKey.ProfileName.getName(), MainActivity.settings.app.profile_name);
    }

    public void custom_fps(final SharedPreferences sharedPreferences, String preferenceKey) {
        // The FPS limit is kept as the raw preference string; nothing is parsed here.
        MainActivity.settings.app.fps_limit = sharedPreferences.getString(preferenceKey, MainActivity.settings.app.fps_limit);
        SettingsEvent.log(Settings.Application.PreferenceKey.CustomFps.getName(), MainActivity.settings.app.fps_limit);
    }

    public void custom_quality(final SharedPreferences sharedPreferences, String preferenceKey) {
        // Quality limit is likewise stored as a string, unparsed.
        MainActivity.settings.app.quality_limit = sharedPreferences.getString(preferenceKey, MainActivity.settings.app.quality_limit);
        SettingsEvent.log(Settings.Application.PreferenceKey.CustomQuality.getName(), MainActivity.settings.app.quality_limit);
    }

    public void request_audio(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.requestAudio = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.requestAudio);
        SettingsEvent.log(Settings.Application.PreferenceKey.RequestAudio.getName(), MainActivity.settings.app.requestAudio);
    }

    public void show_osd_info(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.show_osd = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.show_osd);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowOsdInfo.getName(), MainActivity.settings.app.show_osd);
    }

    public void show_channel_name(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.show_channel_name = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.show_channel_name);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowChannelName.getName(), MainActivity.settings.app.show_channel_name);
    }

    public void use_fliprotate(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.use_fliprotate = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.use_fliprotate);
        SettingsEvent.log(Settings.Application.PreferenceKey.UseFliprotate.getName(), MainActivity.settings.app.use_fliprotate);
    }

    public void show_lost_channels(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.show_lost_channels = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.show_lost_channels);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowLostChannels.getName(), MainActivity.settings.app.show_lost_channels);
    }

    public void bottom_tab_bar(final SharedPreferences sharedPreferences, String preferenceKey) {
        // The new visibility is pushed to MainActivity before logging, which requires
        // MainActivity.context to be a MainActivity.
        MainActivity.settings.app.show_bottom_tab_bar = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.show_bottom_tab_bar);
        ((MainActivity) MainActivity.context).setBottomTabBarVisibilityIfPossible(MainActivity.settings.app.show_bottom_tab_bar);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowBottomTabBar.getName(), MainActivity.settings.app.show_bottom_tab_bar);
    }

    public void rotation_priority(final SharedPreferences sharedPreferences, String preferenceKey) {
        // The default is the current behavior's string form, so a missing key feeds that text to
        // getBehaviorFromString.
        final String preferenceString = sharedPreferences.getString(preferenceKey, MainActivity.settings.app.device_behavior.toString());
        final DeviceBehavior behavior = DeviceBehavior.getBehaviorFromString(preferenceString);

        MainActivity.settings.app.setBehavior(behavior);
        // The logged value is read back from device_behavior after setBehavior, so it is what
        // setBehavior stored rather than the raw preference string.
        SettingsEvent.log(Settings.Application.PreferenceKey.DeviceBehavior.getName(), MainActivity.settings.app.device_behavior.name());
    }

    public void show_disabled_channels(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.show_disabled_channels = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.show_disabled_channels);
        SettingsEvent.log(Settings.Application.PreferenceKey.ShowDisabledChannels.getName(), MainActivity.settings.app.show_disabled_channels);
    }

    public void allow_rtsp_archive_stream(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.allow_rtsp_archive_streaming = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.allow_rtsp_archive_streaming);
        SettingsEvent.log(Settings.Application.PreferenceKey.RtspArchive.getName(), MainActivity.settings.app.allow_rtsp_archive_streaming);
    }

    public void hardware_decoder(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.hardwareAcceleratedVideo = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.hardwareAcceleratedVideo);
        // Only below API 21 (Lollipop) does turning hardware decoding on need confirmation;
        // turning it off, or any change on newer versions, is logged straight away in the else
        // branch.
        boolean needCheck = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        if (MainActivity.settings.app.hardwareAcceleratedVideo && needCheck) {
            // The dialog needs a FragmentManager, taken from MainActivity.context cast to
            // AppCompatActivity.
            FragmentManager fm = ((AppCompatActivity)MainActivity.context).getSupportFragmentManager();
            ChangeHardwareAccelerationAlert dialog = new ChangeHardwareAccelerationAlert();
            // The negative button writes false back under this key, so the dialog needs both the
            // preferences object and the key.
            dialog.sharedPreferences = sharedPreferences;
            dialog.preferenceKey = preferenceKey;
            dialog.settings = settingsScreen;
            // Keep the same instance, and so these fields, across configuration changes.
            dialog.setRetainInstance(true);
            // Nothing is logged on this path; logging happens in whichever dialog button is
            // pressed.
            dialog.show(fm, ChangeHardwareAccelerationAlert.class.getSimpleName());
        } else {
            SettingsEvent.log(Settings.Application.PreferenceKey.UseHardwareDecoder.getName(), MainActivity.settings.app.hardwareAcceleratedVideo);
        }
    }

    public void keep_aspect_ratio(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.aspect_ratio = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.aspect_ratio);
        SettingsEvent.log(Settings.Application.PreferenceKey.KeepAspectRatio.getName(), MainActivity.settings.app.aspect_ratio);
    }

    public void keep_screen_on(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.keep_screen_on = sharedPreferences.getBoolean(preferenceKey, MainActivity.settings.app.keep_screen_on);
        // The window flag is added or cleared right away so the current window follows the new
        // value without waiting for another screen.
        if (MainActivity.settings.app.keep_screen_on) {
            ((Activity) MainActivity.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ((Activity) MainActivity.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        SettingsEvent.log(Settings.Application.PreferenceKey.KeepScreenOn.getName(), MainActivity.settings.app.keep_screen_on);
    }

    public void health_notify_level(final SharedPreferences sharedPreferences, String preferenceKey) {
        MainActivity.settings.app.health_notification_level = sharedPreferences.getString(preferenceKey, MainActivity.settings.app.health_notification_level);
        // Called only after the field is assigned, so anything it reads from settings sees the new
        // level.
        MainActivity.onChangeHealthNotificationLevel();
        SettingsEvent.log(Settings.Application.PreferenceKey.HealthNotifications.getName(), MainActivity.settings.app.health_notification_level);
    }

    public void hide_buttons_timeout(final SharedPreferences sharedPreferences, String preferenceKey) {
        // The timeout stays in string form, as stored in the preference.
        MainActivity.settings.app.hide_buttons_timeout = sharedPreferences.getString(preferenceKey, MainActivity.settings.app.hide_buttons_timeout);
        SettingsEvent.log(Settings.Application.PreferenceKey.HideButtonsTimeout.getName(), MainActivity.settings.app.hide_buttons_timeout);
    }

    /**
     * Confirmation dialog for enabling hardware decoding on old API levels. Its three fields are
     * filled in by hardware_decoder before show and are not written to any Bundle; they survive
     * configuration changes only through the retained instance.
     */
    public static class ChangeHardwareAccelerationAlert extends DialogFragment {

        SharedPreferences sharedPreferences;
        String preferenceKey;
        BasePreferenceScreen settings;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
            // Yes keeps hardware decoding on and just logs it; No turns it off in memory and in
            // storage before logging false.
            builder.setMessage(R.string.message_alert_hardware_acceleration_api_16)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, id) -> {
                        SettingsEvent.log(Settings.Application.PreferenceKey.UseHardwareDecoder.getName(), MainActivity.settings.app.hardwareAcceleratedVideo);
                        dismiss();
                    }).setNegativeButton(R.string.no, (dialog, id) -> {
                        // The in-memory flag is reset first so the log call below reports false,
                        // then the same value is persisted so the next read of this key agrees.
                        MainActivity.settings.app.hardwareAcceleratedVideo = false;
                        sharedPreferences.edit().putBoolean(preferenceKey, false).apply();
                        SettingsEvent.log(Settings.Application.PreferenceKey.UseHardwareDecoder.getName(), MainActivity.settings.app.hardwareAcceleratedVideo);
                        dismiss();
                    });
            return builder.create();
        }
    }

}

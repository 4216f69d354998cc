/*
 * Builds Crashlytics Answers CustomEvent objects named "Settings event" from key/value attributes
 * and writes their string form to Timber at info level. The static log overloads all lead into the
 * map version, turning booleans into "Yes"/"No" and longs into decimal text. EventBuilder gathers
 * attributes across chained calls with the same conversions and logs once.
 */
package dssl.client.analytics.settings;

import androidx.annotation.NonNull;

import com.crashlytics.android.answers.CustomEvent;

import java.util.HashMap;

import timber.log.Timber;

public class SettingsEvent {

  private static final String SETTINGS_EVENT = "Settings event";

  public static void log(HashMap<String, String> message) {
    CustomEvent event = new CustomEvent(SETTINGS_EVENT);

    for (String messageKey: message.keySet()) {
      event.putCustomAttribute(messageKey, message.get(messageKey));
    }

    Timber.i("Release only event: %s", event.toString());
  }

  public static void log(String key, @NonNull String value) {
    // Wraps the single pair in a one-entry map so it takes the same path as bulk logging.
    log(new HashMap<String, String>(){{put(key, value);}});
  }

  public static void log(String key, boolean value) {
    log(key, value ? "Yes" : "No");
  }

  public static void log(String key, long value) {
    log(key, String.valueOf(value));
  }

  public static class EventBuilder {
    private CustomEvent eventMessage;

    /**
     * Package-private, so callers outside this package obtain builders through getBuilder.
     */
    EventBuilder() {
      eventMessage = new CustomEvent(SETTINGS_EVENT);
    }

    public EventBuilder appendAttribute(String key, @NonNull String value) {
      eventMessage.putCustomAttribute(key, value);
      return this;
    }

    public EventBuilder appendAttribute(String key, boolean value) {
      eventMessage.putCustomAttribute(key, value ? "Yes" : "No");
      return this;
    }

    public EventBuilder appendAttribute(String key, @NonNull Number value) {
      eventMessage.putCustomAttribute(key, String.valueOf(value));
      return this;
    }

    public EventBuilder appendAll(HashMap<String, String> message) {
      for (String messageKey: message.keySet()) {
        eventMessage.putCustomAttribute(messageKey, message.get(messageKey));
      }

      return this;
    }

    /**
     * Can be called more than once; each call logs every attribute collected so far.
     */
    public void log() {
      Timber.i("Release only event: %s", eventMessage.toString());
    }
  }

  public static EventBuilder getBuilder() {
    return new EventBuilder();
  }

}

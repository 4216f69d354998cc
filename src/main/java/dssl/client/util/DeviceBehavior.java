package dssl.client.util;

/** Whether the app lays itself out as a phone or a tablet, or decides by the screen (AUTO). */
public enum DeviceBehavior {
    AUTO, PHONE, TABLET;

    /** Takes the enum names in any case (settings store them in lower case); AUTO otherwise. */
    public static DeviceBehavior getBehaviorFromString(String value) {
        for (DeviceBehavior behavior : values()) {
            if (behavior.name().equalsIgnoreCase(value))
                return behavior;
        }
        return AUTO;
    }
}

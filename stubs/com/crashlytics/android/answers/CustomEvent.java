/*
 * Stand-in for the Answers analytics event of the Crashlytics SDK (not served by any
 * registry; an analytics service, not rebuilt): a named event with its attributes, shown by
 * toString. Only the members the app calls.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}

package com.crashlytics.android.answers;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for an Answers custom event: a name with String and Number attributes.
 */
public class CustomEvent {
    private final String name;
    private final Map<String, Object> attributes = new TreeMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    /**
     * Keys and values are kept unchecked here, while the Answers SDK validates attribute counts
     * and lengths.
     */
    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}

package com.example.plasmaplanner.model;

import java.util.Locale;

public enum MaterialType {
    NORMAL;

    /**
     * Looks up a stored name without regard to case. Null, blank or unknown text gives NORMAL, so
     * the result is never null.
     */
    public static MaterialType fromStoredValue(String value) {
        if (value == null || value.isBlank()) {
            return NORMAL;
        }
        try {
            return MaterialType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NORMAL;
        }
    }
}

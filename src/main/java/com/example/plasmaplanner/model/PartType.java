package com.example.plasmaplanner.model;

import java.util.Locale;

public enum PartType {
    PLASMA_PART,
    CONSUMABLE,
    BOX_SECTION_LENGTH;

    /**
     * Looks up a stored name without regard to case. Null, blank or unknown text gives null, so
     * PartData.Builder falls back to the consumable flag to pick CONSUMABLE or PLASMA_PART.
     */
    public static PartType fromStoredValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return PartType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}

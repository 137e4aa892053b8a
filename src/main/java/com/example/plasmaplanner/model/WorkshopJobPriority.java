/*
 * Six priority levels, 0 to 5, each with a digit display name, a sort weight equal to the level,
 * and a hex colour. NORMAL and URGENT are aliases for the lowest and highest level.
 * fromStoredValue reads loosely written stored text and falls back to NORMAL for anything it
 * cannot match.
 */
package com.example.plasmaplanner.model;

import java.util.List;
import java.util.Locale;

public enum WorkshopJobPriority {
    LEVEL_0("0", 0, "#6b7280"),
    LEVEL_1("1", 1, "#2563eb"),
    LEVEL_2("2", 2, "#0891b2"),
    LEVEL_3("3", 3, "#ca8a04"),
    LEVEL_4("4", 4, "#ea580c"),
    LEVEL_5("5", 5, "#b91c1c");

    /**
     * These are aliases, not extra constants: NORMAL == LEVEL_0 and URGENT == LEVEL_5.
     */
    public static final WorkshopJobPriority NORMAL = LEVEL_0;
    public static final WorkshopJobPriority URGENT = LEVEL_5;

    private final String displayName;
    private final int sortWeight;
    private final String displayColor;

    WorkshopJobPriority(String displayName, int sortWeight, String displayColor) {
        this.displayName = displayName;
        this.sortWeight = sortWeight;
        this.displayColor = displayColor;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayLabel() {
        return "Priority " + displayName;
    }

    public int getLevel() {
        return sortWeight;
    }

    public int getSortWeight() {
        return sortWeight;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public boolean isHighestPriority() {
        return this == URGENT;
    }

    /**
     * The order is fixed here, independent of declaration order.
     */
    public static List<WorkshopJobPriority> highestFirst() {
        return List.of(LEVEL_5, LEVEL_4, LEVEL_3, LEVEL_2, LEVEL_1, LEVEL_0);
    }

    public static WorkshopJobPriority fromStoredValue(String value) {
        if (value == null || value.isBlank()) {
            return NORMAL;
        }
        // Case, dashes and spaces are normalised first. For example, " priority-3 " becomes
        // "PRIORITY_3", then "3", then LEVEL_3.
        String normalized = value.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
        if ("NORMAL".equals(normalized)) {
            return NORMAL;
        }
        if ("URGENT".equals(normalized)) {
            return URGENT;
        }
        if (normalized.startsWith("PRIORITY_")) {
            normalized = normalized.substring("PRIORITY_".length());
        }
        if (normalized.length() == 1 && Character.isDigit(normalized.charAt(0))) {
            int level = Character.digit(normalized.charAt(0), 10);
            if (level >= 0 && level <= 5) {
                // This relies on declaration order matching the level: values()[3] is LEVEL_3.
                return values()[level];
            }
        }
        // This catches constant names such as "LEVEL_4". Input like "7" or "HIGH" falls through to
        // NORMAL.
        try {
            return WorkshopJobPriority.valueOf(normalized);
        } catch (IllegalArgumentException ex) {
            return NORMAL;
        }
    }

    @Override
    public String toString() {
        return displayName;
    }
}

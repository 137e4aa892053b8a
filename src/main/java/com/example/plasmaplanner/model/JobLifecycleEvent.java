/*
 * Represents one lifecycle change of a job, with text fields that are trimmed and never null and a
 * type that falls back to UNKNOWN when absent.
 */
package com.example.plasmaplanner.model;

import java.util.Locale;

public record JobLifecycleEvent(
        String eventId,
        String jobUid,
        String jobName,
        Type type,
        String occurredAt,
        String fromPhase,
        String toPhase
) {
    public enum Type {
        CREATED,
        COMPLETED,
        REOPENED,
        PHASE_CHANGED,
        UNKNOWN;

        /**
         * Parsing ignores case and surrounding spaces, so " completed " maps to COMPLETED, while
         * null, blank or unrecognised text maps to UNKNOWN instead of throwing.
         */
        public static Type fromStoredValue(String value) {
            if (value == null || value.isBlank()) {
                return UNKNOWN;
            }
            try {
                return Type.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return UNKNOWN;
            }
        }
    }

    public JobLifecycleEvent {
        eventId = clean(eventId);
        jobUid = clean(jobUid);
        jobName = clean(jobName);
        type = type == null ? Type.UNKNOWN : type;
        occurredAt = clean(occurredAt);
        fromPhase = clean(fromPhase);
        toPhase = clean(toPhase);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}

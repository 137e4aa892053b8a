/*
 * Turns a stored audit record into text for display, as a one-line form and a multi-line detail
 * form. Both forms put a fallback label wherever a field is null or blank. Fields are stored
 * exactly as given, and the fallbacks apply only while text is built, so for example a null time,
 * device "Saw PC" and null summary give "Unknown time | Saw PC | Change recorded".
 */
package com.example.plasmaplanner.model;

public record AuditLogEntry(
        String entryId,
        String changedAt,
        String deviceName,
        String machineName,
        String actionType,
        String entityType,
        String entityKey,
        String summary,
        String details
) {
    public String displayLine() {
        return String.join(" | ",
                valueOr(changedAt, "Unknown time"),
                valueOr(deviceName, "Unknown device"),
                valueOr(summary, "Change recorded")
        );
    }

    public String detailText() {
        String base = String.join(System.lineSeparator(),
                detailLine("When", changedAt),
                detailLine("Device", deviceName),
                detailLine("Machine", machineName),
                detailLine("Action", actionType),
                detailLine("Entity Type", entityType),
                detailLine("Entity Key", entityKey),
                "",
                valueOr(summary, "Change recorded.")
        );

        // The free-form details follow a blank line only when they are non-blank, so missing
        // details leave the text ending at the summary line.
        if (details != null && !details.isBlank()) {
            return base + System.lineSeparator() + System.lineSeparator() + details;
        }
        return base;
    }

    private static String detailLine(String label, String value) {
        return label + ": " + valueOr(value, "Unknown");
    }

    private static String valueOr(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}

/*
 * Validates a calendar note as it is constructed, so every instance holds a canonical identity and
 * date, a trimmed non-empty title and a bounded body.
 */
package com.example.plasmaplanner.model;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.UUID;

/** Immutable note attached to a calendar day. */
public record CalendarNote(String id, String date, String title, String body, long revision) {
    public CalendarNote {
        // The round-trip comparison rejects identifiers that parse but are not in lowercase
        // canonical form, such as uppercase ones; text that does not parse at all makes
        // UUID.fromString throw IllegalArgumentException itself.
        if (id == null || !UUID.fromString(id).toString().equals(id)) {
            throw new IllegalArgumentException("Invalid note identity.");
        }
        try {
            // Only ISO text that LocalDate prints back unchanged passes, and parse failures are
            // rewrapped so callers see one exception type.
            if (date == null || !LocalDate.parse(date).toString().equals(date)) {
                throw new IllegalArgumentException("Choose a valid date.");
            }
        } catch (DateTimeException invalid) {
            throw new IllegalArgumentException("Choose a valid date.", invalid);
        }
        title = title == null ? "" : title.strip();
        body = body == null ? "" : body.strip();
        if (title.isEmpty() || title.length() > 200) {
            throw new IllegalArgumentException("Enter a title of up to 200 characters.");
        }
        if (body.length() > 20_000) {
            throw new IllegalArgumentException("Keep the note under 20,000 characters.");
        }
        // Valid revisions therefore run from 0 to Long.MAX_VALUE - 1.
        if (revision < 0 || revision == Long.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid note revision.");
        }
    }
}

/*
 * Builds a plain-text audit report for one job from queried deliveries, lifecycle phase events,
 * customer contacts and saved audit entries, and stores it as a filing document row plus a content
 * row. refresh renders the text, hashes its UTF-8 bytes with SHA-256 and writes only when
 * matchesCurrent finds neither an equal stored checksum nor equal stored content once CRLF is
 * turned into LF. isCurrent runs the same render-and-compare without writing. sharedText renders
 * the first three sections with a caller's formatter and a stop-order tie-breaker, and leaves out
 * saved activity. Every section passes through section(), which indents lines and writes a
 * placeholder when a section has none.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.WorkshopJob;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one generated, readable audit log per job, stored as a filing original
 * in the job's filing folder.
 */
public final class JobAuditLog {
    /**
     * Title, filename, category and media type are written into the document row on every upsert.
     */
    public static final String TITLE = "Job audit log";
    public static final String FILENAME = "job-audit-log.txt";
    public static final String CATEGORY = "Audit log";
    public static final String MEDIA_TYPE = "text/plain";
    /**
     * Record and field separators used only by items() to split the packed delivered_items column.
     */
    private static final String RECORD_SEPARATOR = "\u001e";
    private static final String FIELD_SEPARATOR = "\u001f";
    /**
     * Formats in the JVM's default zone; text() and the two-argument stamp() use it, while
     * sharedText() takes the caller's formatter instead.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm")
            .withZone(ZoneId.systemDefault());
    private static final String NOTES = "Generated from saved job activity. Replaced only when the recorded history changes.";

    private JobAuditLog() {
    }

    /** Creates or replaces the live generated log when its content has changed. */
    public static void refresh(Connection connection, WorkshopJob job) throws SQLException {
        // Jobs without a usable uid get no log, and no transaction is opened for them.
        if (job == null || job.getJobUid() == null || job.getJobUid().isBlank()) {
            return;
        }
        // The callback receives its own connection, so the comparison and both writes run on that
        // one connection.
        DatabaseTransactions.run(connection, transaction -> refreshInTransaction(transaction, job));
    }

    private static void refreshInTransaction(Connection connection, WorkshopJob job) throws SQLException {
        // text() has already normalised line endings, so the bytes hashed here are exactly the
        // bytes stored.
        byte[] bytes = text(connection, job).getBytes(StandardCharsets.UTF_8);
        String hash = sha256(bytes);
        // isCurrent passes the same three parts, so both methods look up the same single live row
        // per job uid.
        String documentId = FilingStore.generatedId("job-audit-log", "live", job.getJobUid());
        // Unchanged content means no write at all, so version and created_at keep their earlier
        // values.
        if (matchesCurrent(connection, documentId, bytes, hash)) {
            return;
        }
        // The job's folder is ensured only when a write is actually needed.
        FilingStore.Folder folder = FilingFolderSqlStore.ensureJobFolder(connection, job.getJobUid(), job.getName());
        // A new row starts at version 1, unarchived, with an empty customer_id; on conflict the
        // metadata is replaced, archived is reset to 0 and version is incremented, while
        // customer_id is left as stored.
        try (PreparedStatement upsert = connection.prepareStatement("""
                INSERT INTO filing_documents(document_id, title, filename, media_type, byte_size, sha256,
                                             created_at, category, notes, job_uid, customer_id, archived, version, folder_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', 0, 1, ?)
                ON CONFLICT(document_id) DO UPDATE SET
                    title=excluded.title, filename=excluded.filename, media_type=excluded.media_type,
                    byte_size=excluded.byte_size, sha256=excluded.sha256, created_at=excluded.created_at,
                    category=excluded.category, notes=excluded.notes, job_uid=excluded.job_uid,
                    folder_id=excluded.folder_id, archived=0, version=filing_documents.version+1
                """)) {
            upsert.setString(1, documentId);
            upsert.setString(2, TITLE);
            upsert.setString(3, FILENAME);
            upsert.setString(4, MEDIA_TYPE);
            upsert.setLong(5, bytes.length);
            upsert.setString(6, hash);
            // created_at is reset to the current instant in ISO-8601 form on every rewrite.
            upsert.setString(7, Instant.now().toString());
            upsert.setString(8, CATEGORY);
            upsert.setString(9, NOTES);
            upsert.setString(10, job.getJobUid());
            upsert.setString(11, folder.id());
            upsert.executeUpdate();
        }
        // Content lives in a separate row keyed by the same document id and is replaced whole on
        // conflict.
        try (PreparedStatement content = connection.prepareStatement("INSERT INTO filing_originals(document_id, content) VALUES (?, ?) ON CONFLICT(document_id) DO UPDATE SET content=excluded.content")) {
            content.setString(1, documentId);
            content.setBytes(2, bytes);
            content.executeUpdate();
        }
    }

    /** Returns whether the stored generated log still matches the recorded job state. */
    public static boolean isCurrent(Connection connection, WorkshopJob job) throws SQLException {
        // Returns true for jobs without a uid, matching refresh, which never writes a log for
        // them.
        if (job == null || job.getJobUid() == null || job.getJobUid().isBlank()) {
            return true;
        }
        byte[] bytes = text(connection, job).getBytes(StandardCharsets.UTF_8);
        return matchesCurrent(connection, FilingStore.generatedId("job-audit-log", "live", job.getJobUid()), bytes, sha256(bytes));
    }

    /** Compares by stored checksum, then saved and generated text LF-normalised. */
    private static boolean matchesCurrent(Connection connection, String documentId, byte[] bytes, String hash)
            throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT sha256 FROM filing_documents WHERE document_id=?")) {
            query.setString(1, documentId);
            try (ResultSet rows = query.executeQuery()) {
                // No document row yet means not current, so refresh will create it.
                if (!rows.next()) {
                    return false;
                }
                // Fast path: an equal stored checksum is enough and the content is never read.
                if (hash.equals(rows.getString(1))) {
                    return true;
                }
            }
        }
        // Checksum differs: the stored bytes are compared after turning CRLF into LF, so a saved
        // original holding "a\r\nb" still matches generated "a\nb".
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT content FROM filing_originals WHERE document_id=?")) {
            query.setString(1, documentId);
            try (ResultSet rows = query.executeQuery()) {
                // A document row without a content row counts as not current.
                if (!rows.next()) {
                    return false;
                }
                byte[] existing = rows.getBytes(1);
                return existing != null && Arrays.equals(bytes,
                        new String(existing, StandardCharsets.UTF_8)
                                .replace("\r\n", "\n")
                                .getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Generates the complete log in chronological order within each saved section. */
    public static String text(Connection connection, WorkshopJob job) throws SQLException {
        StringBuilder text = new StringBuilder();
        // Header example: job "Bay 4" with ref "12" gives "Job audit log — Bay 4 (#12)"; a blank
        // ref adds nothing.
        text.append(TITLE).append(" — ").append(job.getName());
        if (job.getJobRef() != null && !job.getJobRef().isBlank()) {
            text.append(" (#").append(job.getJobRef()).append(')');
        }
        text.append('\n').append("Generated from saved job activity.").append('\n');
        // stableOrder is false here, so rows sharing a date and route name have no stop-order
        // tie-break.
        deliveries(connection, job, text, STAMP, false);
        phases(connection, job, text, STAMP);
        contacts(connection, job, text, STAMP);
        activity(connection, job, text);
        // Queried text such as notes may carry CRLF; normalising here keeps the hash independent
        // of stored line endings.
        return text.toString().replace("\r\n", "\n");
    }

    /** Generates the shared view without saved activity, using the caller's formatter. */
    static String sharedText(Connection connection, WorkshopJob job, DateTimeFormatter stamp) throws SQLException {
        // Differs from text(): its own title, a UTC statement, the caller's formatter, stop-order
        // tie-breaking and no SAVED ACTIVITY section.
        StringBuilder text = new StringBuilder("Shared job activity").append(" — ").append(job.getName());
        if (job.getJobRef() != null && !job.getJobRef().isBlank()) {
            text.append(" (#").append(job.getJobRef()).append(')');
        }
        text.append("\nAuthoritative workshop activity. Times shown in UTC.\n");
        deliveries(connection, job, text, stamp, true);
        phases(connection, job, text, stamp);
        contacts(connection, job, text, stamp);
        return text.toString().replace("\r\n", "\n");
    }

    private static void deliveries(
            Connection connection,
            WorkshopJob job,
            StringBuilder text,
            DateTimeFormatter formatter,
            boolean stableOrder) throws SQLException {
        // Pickup stops are excluded and the job name is matched case-insensitively; rows are
        // ordered by scheduled date, or updated_at when that is empty, then route name. The text
        // block ends in a newline, so the optional ", s.stop_order" extends the ORDER BY as a
        // final key.
        String sql = """
                SELECT r.route_name, r.route_status, r.scheduled_date, r.updated_at, s.delivered_items
                FROM delivery_route_stops s
                JOIN delivery_routes r ON r.route_name = s.route_name
                WHERE upper(s.stop_type) <> 'PICKUP' AND lower(s.job_name) = lower(?)
                ORDER BY COALESCE(NULLIF(r.scheduled_date, ''), r.updated_at), r.route_name
                """ + (stableOrder ? ", s.stop_order" : "");
        // Running delivered totals per item line number, kept across all rows in query order, so
        // each row shows what remains after every delivery up to that point.
        Map<Integer, Integer> deliveredByItem = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, job.getName());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    List<Item> items = items(rows.getString("delivered_items"));
                    // Stops whose items are empty or unparsable add no line at all.
                    if (items.isEmpty()) {
                        continue;
                    }
                    StringBuilder line = new StringBuilder();
                    line.append(stamp(rows.getString("scheduled_date"), rows.getString("updated_at"), formatter))
                            .append("  ").append(rows.getString("route_name"))
                            .append(" (").append(rows.getString("route_status")).append(')');
                    for (Item item : items) {
                        int running = deliveredByItem.merge(item.line(), item.delivered(), Integer::sum);
                        line.append('\n').append("    ").append(item.delivered()).append('/').append(item.total())
                                .append(' ').append(item.name());
                        // Clamped at zero, so over-delivery prints "complete" rather than a
                        // negative count.
                        int remaining = Math.max(0, item.total() - running);
                        line.append(remaining > 0 ? "  · remaining " + remaining : "  · complete");
                    }
                    lines.add(line.toString());
                }
            }
        }
        section(text, "DELIVERIES", lines, "No deliveries recorded yet.");
    }

    private static void phases(
            Connection connection,
            WorkshopJob job,
            StringBuilder text,
            DateTimeFormatter formatter) throws SQLException {
        // Ties on occurred_at are broken by event_id so the order is repeatable.
        String sql = """
                SELECT occurred_at, event_type, from_phase, to_phase
                FROM job_lifecycle_events WHERE job_uid = ? ORDER BY occurred_at, event_id
                """;
        List<String> lines = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, job.getJobUid());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // occurred_at serves as both preferred and fallback, so only a missing value
                    // prints "unknown time".
                    StringBuilder line = new StringBuilder(stamp(rows.getString("occurred_at"), rows.getString("occurred_at"), formatter))
                            .append("  ");
                    String to = rows.getString("to_phase");
                    String from = rows.getString("from_phase");
                    // A phase target prints as "to ← from", or just "to" when from is blank;
                    // events with no target print their event type.
                    if (to != null && !to.isBlank()) {
                        line.append(to).append(from == null || from.isBlank() ? "" : " ← " + from);
                    } else {
                        line.append(rows.getString("event_type"));
                    }
                    lines.add(line.toString());
                }
            }
        }
        section(text, "PHASES", lines, "No phase changes recorded yet.");
    }

    private static void contacts(
            Connection connection,
            WorkshopJob job,
            StringBuilder text,
            DateTimeFormatter formatter) throws SQLException {
        String sql = """
                SELECT created_at, contact_method, taken_by, note, follow_up_required
                FROM job_customer_updates WHERE job_name = ? ORDER BY created_at, update_id
                """;
        List<String> lines = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, job.getName());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Blank method, taker or note fall back to fixed words; any nonzero
                    // follow_up_required adds the marker.
                    lines.add(stamp(rows.getString("created_at"), rows.getString("created_at"), formatter) + "  "
                            + blank(rows.getString("contact_method"), "Contact") + " · "
                            + blank(rows.getString("taken_by"), "unknown") + "  "
                            + blank(rows.getString("note"), "No note")
                            + (rows.getInt("follow_up_required") == 0 ? "" : "  · follow-up required"));
                }
            }
        }
        section(text, "CUSTOMER CONTACTS", lines, "No customer contacts recorded yet.");
    }

    private static void activity(Connection connection, WorkshopJob job, StringBuilder text) throws SQLException {
        // Only audit rows typed 'job' whose key equals the job name are included, oldest first.
        String sql = """
                SELECT changed_at, user_name, device_name, machine_name, action_type, summary
                FROM audit_log WHERE entity_type = 'job' AND entity_key = ? ORDER BY changed_at, entry_id
                """;
        List<String> lines = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, job.getName());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // The two-argument stamp always uses STAMP, not a caller's formatter.
                    StringBuilder line = new StringBuilder(stamp(rows.getString("changed_at"), rows.getString("changed_at")))
                            .append("  ").append(rows.getString("action_type"));
                    // Actor is the user name, else the device name, else the machine name; when
                    // all are blank the actor part is omitted.
                    String who = blank(rows.getString("user_name"), "");
                    if (who.isBlank()) {
                        who = blank(rows.getString("device_name"), blank(rows.getString("machine_name"), ""));
                    }
                    if (!who.isBlank()) {
                        line.append(" · ").append(who);
                    }
                    String summary = rows.getString("summary");
                    if (summary != null && !summary.isBlank()) {
                        line.append("  ").append(summary);
                    }
                    lines.add(line.toString());
                }
            }
        }
        section(text, "SAVED ACTIVITY", lines, "No saved activity recorded yet.");
    }

    private static void section(StringBuilder text, String heading, List<String> lines, String empty) {
        // A blank line precedes each heading; lines get a two-space indent, and the continuation
        // lines of a delivery entry keep the four-space indent built into them.
        text.append('\n').append(heading).append('\n');
        if (lines.isEmpty()) {
            text.append("  ").append(empty).append('\n');
            return;
        }
        for (String line : lines) {
            text.append("  ").append(line).append('\n');
        }
    }

    private static String stamp(String preferred, String fallback) {
        return stamp(preferred, fallback, STAMP);
    }

    private static String stamp(String preferred, String fallback, DateTimeFormatter formatter) {
        // The preferred value wins unless null or blank.
        String value = preferred != null && !preferred.isBlank() ? preferred : fallback;
        if (value == null || value.isBlank()) {
            return "unknown time";
        }
        try {
            // Values that do not parse as an Instant are printed raw instead of failing the whole
            // report.
            return formatter.format(Instant.parse(value));
        } catch (RuntimeException unparsable) {
            return value;
        }
    }

    private static List<Item> items(String value) {
        List<Item> items = new ArrayList<>();
        if (value == null || value.isBlank()) {
            return items;
        }
        // Fields are split with limit -1 so trailing empty fields still count toward the required
        // four: line, name, delivered, total; extra fields are ignored.
        for (String record : value.split(RECORD_SEPARATOR)) {
            if (record.isBlank()) {
                continue;
            }
            String[] parts = record.split(FIELD_SEPARATOR, -1);
            if (parts.length < 4) {
                continue;
            }
            String name = parts[1];
            if (name.isBlank()) {
                continue;
            }
            // A bad line or delivered value becomes 0 and a bad total becomes 1, so "x" as the
            // total reads as 1.
            items.add(new Item(integer(parts[0], 0), name, integer(parts[2], 0), integer(parts[3], 1)));
        }
        return items;
    }

    private static int integer(String value, int fallback) {
        try {
            // Surrounding spaces are trimmed; any parse failure yields the fallback.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    private static String blank(String value, String fallback) {
        // Returns the trimmed value, or the fallback when it is null or blank.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String sha256(byte[] bytes) {
        try {
            // Lowercase hex of the digest; SHA-256 is required on every Java platform, so the
            // catch only wraps an unexpected failure.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * One parsed delivered_items record: item line number, name, quantity on this stop and item
     * total.
     */
    private record Item(int line, String name, int delivered, int total) {
    }
}

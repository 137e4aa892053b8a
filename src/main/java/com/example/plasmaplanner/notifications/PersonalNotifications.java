/*
 * Keeps workshop messages that only their author and listed recipients may see, in tables separate
 * from the public feed that JobUpdateStore serves, and merges the two sources for reading.
 * ensureSchema has to run before any other method uses these tables. Each read rebuilds a
 * JobUpdateStore.Update through map, which runs a second query for that message's recipients. add
 * keeps a message id unique across both stores.
 */
package com.example.plasmaplanner.notifications;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Stores and loads workshop messages sent to selected recipients, alongside the public workshop feed. */
public final class PersonalNotifications {
    private PersonalNotifications() {}

    /**
     * Each statement uses IF NOT EXISTS, so calling this again is harmless. An empty resolved_at
     * means the message is still open, and resolve relies on that. The (user_id, update_id) index
     * serves the recipient lookup in loadVisible.
     */
    public static void ensureSchema(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS private_workshop_messages (update_id TEXT PRIMARY KEY, job_uid TEXT NOT NULL, author_id TEXT NOT NULL, author_name TEXT NOT NULL, body TEXT NOT NULL, created_at TEXT NOT NULL, needs_attention INTEGER NOT NULL, resolved_at TEXT NOT NULL DEFAULT '', resolved_by TEXT NOT NULL DEFAULT '')");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS private_workshop_recipients (update_id TEXT NOT NULL, user_id TEXT NOT NULL, PRIMARY KEY(update_id,user_id))");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS private_workshop_recipient_user ON private_workshop_recipients(user_id,update_id)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS workshop_message_archives (update_id TEXT NOT NULL, user_id TEXT NOT NULL, archived_at TEXT NOT NULL, PRIMARY KEY(update_id,user_id))");
        }
    }

    public static Optional<JobUpdateStore.Update> find(Connection c, String id) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT update_id,job_uid,author_id,author_name,body,created_at,needs_attention,resolved_at,resolved_by FROM private_workshop_messages WHERE update_id=?")) {
            p.setString(1, id);
            try (ResultSet rows = p.executeQuery()) {
                // At most one row can match because update_id is the primary key. A row without
                // recipient rows makes map throw instead of giving an empty result.
                return rows.next() ? Optional.of(map(c, rows)) : Optional.empty();
            }
        }
    }

    public static Optional<JobUpdateStore.Update> visible(Connection c, String id, String user) throws SQLException {
        // A public message with this id wins and is returned without checking the user. Only when
        // there is none is a private one looked up, and it is kept only if its visibleTo accepts
        // the user.
        Optional<JobUpdateStore.Update> publicMessage = JobUpdateStore.find(c, id);
        return publicMessage.isPresent() ? publicMessage
                : find(c, id).filter(update -> update.visibleTo(user));
    }

    public static List<JobUpdateStore.Update> loadVisible(Connection c, String user) throws SQLException {
        ArrayList<JobUpdateStore.Update> result = new ArrayList<>(JobUpdateStore.load(c));
        // A private message is picked when the user wrote it or is a recipient, and only while its
        // job_uid is empty or still names a row in jobs.
        try (PreparedStatement p = c.prepareStatement("SELECT u.update_id,u.job_uid,u.author_id,u.author_name,u.body,u.created_at,u.needs_attention,u.resolved_at,u.resolved_by FROM private_workshop_messages u WHERE (u.author_id=? OR EXISTS(SELECT 1 FROM private_workshop_recipients r WHERE r.update_id=u.update_id AND r.user_id=?)) AND (u.job_uid='' OR EXISTS(SELECT 1 FROM jobs j WHERE j.job_uid=u.job_uid)) ORDER BY u.created_at DESC,u.update_id DESC")) {
            p.setString(1, user);
            p.setString(2, user);
            try (ResultSet rows = p.executeQuery()) {
                while (rows.next()) result.add(map(c, rows));
            }
        }
        // The merged list is sorted again because the public and private parts are loaded
        // separately. Reversing the whole comparator puts the latest createdAt first and, on equal
        // strings, the larger id first, matching the SQL ORDER BY.
        result.sort(Comparator.comparing(JobUpdateStore.Update::createdAt).thenComparing(JobUpdateStore.Update::id).reversed());
        return List.copyOf(result);
    }

    public static void add(Connection c, JobUpdateStore.Update update) throws SQLException {
        if (!update.isPrivate()) throw new IllegalArgumentException("Private recipients required.");
        // The id check covers both stores, so find and visible never see two messages under one
        // id.
        if (JobUpdateStore.find(c, update.id()).isPresent() || find(c, update.id()).isPresent()) throw new IllegalArgumentException("Message identifier already exists.");
        try (PreparedStatement p = c.prepareStatement("INSERT INTO private_workshop_messages(update_id,job_uid,author_id,author_name,body,created_at,needs_attention,resolved_at,resolved_by) VALUES(?,?,?,?,?,?,?,?,?)")) {
            p.setString(1, update.id());
            p.setString(2, update.jobUid());
            p.setString(3, update.authorId());
            p.setString(4, update.authorName());
            p.setString(5, update.body());
            p.setString(6, update.createdAt());
            // needs_attention is an INTEGER column, so the flag is stored as 1 or 0, and map reads
            // any nonzero value as true.
            p.setInt(7, update.needsAttention() ? 1 : 0);
            p.setString(8, update.resolvedAt());
            p.setString(9, update.resolvedBy());
            p.executeUpdate();
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO private_workshop_recipients(update_id,user_id) VALUES(?,?)")) {
            // There is one row per recipient. The table's primary key on (update_id, user_id)
            // makes the batch fail if the same user is listed twice.
            for (String recipient : update.privateRecipients()) { p.setString(1, update.id()); p.setString(2, recipient); p.addBatch(); }
            p.executeBatch();
        }
    }

    /** Marks a message resolved only if it has not been resolved already. */
    public static void resolve(Connection c, String id, String user, String at) throws SQLException {
        // A second call, or a call with an unknown id, matches no row and changes nothing without
        // reporting it, so the first resolver and time are kept.
        try (PreparedStatement p = c.prepareStatement("UPDATE private_workshop_messages SET resolved_at=?,resolved_by=? WHERE update_id=? AND resolved_at=''")) {
            p.setString(1, at); p.setString(2, user); p.setString(3, id); p.executeUpdate();
        }
    }

    /** Archives or restores a workshop message for one user only. */
    public static void archive(Connection c, String id, String user, String at, boolean archived)
            throws SQLException {
        // DO NOTHING keeps the first archived_at when a message is archived twice. The DELETE has
        // only two placeholders, so the time is bound only when archiving.
        String sql = archived
                ? "INSERT INTO workshop_message_archives(update_id,user_id,archived_at) VALUES(?,?,?) ON CONFLICT(update_id,user_id) DO NOTHING"
                : "DELETE FROM workshop_message_archives WHERE update_id=? AND user_id=?";
        try (PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, id);
            p.setString(2, user);
            if (archived) p.setString(3, at);
            p.executeUpdate();
        }
    }

    public static Set<String> archives(Connection c, String user) throws SQLException {
        HashSet<String> result = new HashSet<>();
        try (PreparedStatement p = c.prepareStatement("SELECT update_id FROM workshop_message_archives WHERE user_id=?")) {
            p.setString(1, user);
            try (ResultSet rows = p.executeQuery()) { while (rows.next()) result.add(rows.getString(1)); }
        }
        return Set.copyOf(result);
    }

    /**
     * Column 1 of the given row is update_id, which is used to fetch recipients sorted by user_id.
     * A message with no recipient rows raises SQLException.
     */
    private static JobUpdateStore.Update map(Connection c, ResultSet row) throws SQLException {
        ArrayList<String> recipients = new ArrayList<>();
        try (PreparedStatement p = c.prepareStatement("SELECT user_id FROM private_workshop_recipients WHERE update_id=? ORDER BY user_id")) {
            p.setString(1, row.getString(1));
            try (ResultSet rows = p.executeQuery()) { while (rows.next()) recipients.add(rows.getString(1)); }
        }
        if (recipients.isEmpty()) throw new SQLException("Private message has no recipients.");
        return new JobUpdateStore.Update(row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getString(5), row.getString(6), List.of(), row.getInt(7) != 0, row.getString(8), row.getString(9), recipients);
    }
}

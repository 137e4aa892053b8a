/*
 * Stores internal job updates, per-user read receipts and a directory of staff names, using static
 * JDBC methods that each run on a Connection the caller supplies. ensureSchema must run first; it
 * creates the three tables and also calls PersonalNotifications.ensureSchema. Input is checked in
 * the compact constructors of the records, so caller-built updates and rows read back through
 * mapUpdate pass the same checks, and a stored row that breaks them throws while being read. add
 * writes only public updates and, when the id already exists, re-reads the row with find to
 * compare payloads; markRead also accepts ids known to PersonalNotifications.
 */
package com.example.plasmaplanner.notifications;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Internal job update board — persists staff-authored updates, keyed by job_uid
 * (empty for general messages), and the per-user "read" receipts, which are
 * idempotent per (updateId, userId).
 *
 * <p>Also provides a small directory of staff who have observed notification
 * traffic.
 */
public final class JobUpdateStore {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * A non-empty privateRecipients list makes an update private. The table has no column for
     * recipients, so add refuses private updates, and every update read back through mapUpdate is
     * public.
     */
    public record Update(String id,
                         String jobUid,
                         String authorId,
                         String authorName,
                         String body,
                         String createdAt,
                         List<String> mentions,
                         boolean needsAttention,
                         String resolvedAt,
                         String resolvedBy,
                         List<String> privateRecipients) {

        /**
         * Fills privateRecipients with an empty list, so an update built through this constructor
         * is public; mapUpdate uses it for every stored row.
         */
        public Update(String id,
                      String jobUid,
                      String authorId,
                      String authorName,
                      String body,
                      String createdAt,
                      List<String> mentions,
                      boolean needsAttention,
                      String resolvedAt,
                      String resolvedBy) {
            this(id, jobUid, authorId, authorName, body, createdAt, mentions, needsAttention, resolvedAt, resolvedBy, List.of());
        }

        /**
         * Throws IllegalArgumentException on the first rule broken. It also normalises: body is
         * trimmed, null mentions and null resolution fields become empty, and both lists are
         * replaced by immutable copies.
         */
        public Update {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("id required");
            }
            // id must parse as a UUID.
            try {
                UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("id must be a UUID: " + id);
            }
            // An empty jobUid marks a general message and is allowed, but a whitespace-only value
            // is not: "" passes, "   " throws, and 101 characters throws.
            if (jobUid == null || (!jobUid.isEmpty() && jobUid.isBlank()) || jobUid.length() > 100) {
                throw new IllegalArgumentException("jobUid must be empty for a general message or a job identifier");
            }
            if (authorId == null || authorId.isBlank() || authorId.length() > 100) {
                throw new IllegalArgumentException("authorId must be 1..100 chars");
            }
            if (authorName == null || authorName.isBlank() || authorName.length() > 160) {
                throw new IllegalArgumentException("authorName must be 1..160 chars");
            }
            if (body == null) {
                throw new IllegalArgumentException("body required");
            }
            // The length limit applies after trimming, and the trimmed text is what gets stored: "
            // hi  " becomes "hi". This matters for add, which compares bodies after trimming.
            String trimmed = body.trim();
            if (trimmed.isEmpty() || trimmed.length() > 4000) {
                throw new IllegalArgumentException("body must be 1..4000 chars after trim");
            }
            body = trimmed;
            if (createdAt == null) {
                throw new IllegalArgumentException("createdAt required");
            }
            try {
                Instant.parse(createdAt);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("createdAt must be ISO-8601 Instant: " + createdAt);
            }
            // Duplicate mentions are rejected, not silently merged: ["a","a"] gives a set of size
            // 1 against a list of size 2 and throws. The copy keeps the caller's order.
            if (mentions == null) {
                mentions = List.of();
            } else {
                if (mentions.size() > 20) {
                    throw new IllegalArgumentException("mentions must be <= 20");
                }
                LinkedHashSet<String> uniq = new LinkedHashSet<>();
                for (String m : mentions) {
                    if (m == null || m.isBlank() || m.length() > 100) {
                        throw new IllegalArgumentException("each mention must be a non-blank id <= 100 chars");
                    }
                    uniq.add(m);
                }
                if (uniq.size() != mentions.size()) {
                    throw new IllegalArgumentException("mentions must be unique");
                }
                mentions = List.copyOf(uniq);
            }
            // resolvedAt / resolvedBy are an atomic pair: both empty, or both set.
            if (resolvedAt == null) {
                // A null resolvedAt means unresolved, the same as the empty default in the table.
                resolvedAt = "";
            } else if (!resolvedAt.isEmpty()) {
                // Only a non-empty value is parsed, so "" stays valid for an unresolved update.
                try {
                    Instant.parse(resolvedAt);
                } catch (DateTimeParseException e) {
                    throw new IllegalArgumentException("resolvedAt must be ISO-8601 or empty");
                }
            }
            if (resolvedBy == null) {
                resolvedBy = "";
            }
            if (resolvedBy.length() > 100) {
                throw new IllegalArgumentException("resolvedBy too long");
            }
            // These checks run after null became "", so ("", "") passes, while a timestamp with an
            // empty resolvedBy throws, and so does the reverse.
            if (!resolvedAt.isEmpty() && resolvedBy.isEmpty()) {
                throw new IllegalArgumentException("resolvedBy required when resolvedAt set");
            }
            if (resolvedAt.isEmpty() && !resolvedBy.isEmpty()) {
                throw new IllegalArgumentException("resolvedAt required when resolvedBy set");
            }
            // List.copyOf throws NullPointerException on a null element, so a null entry fails
            // here before the blank check below runs.
            privateRecipients = privateRecipients == null ? List.of() : List.copyOf(privateRecipients);
            // Three separate rules: more than 20 entries, any duplicate (the set is smaller than
            // the list), or any entry that is blank or longer than 100 characters.
            if (privateRecipients.size() > 20
                    || new LinkedHashSet<>(privateRecipients).size() != privateRecipients.size()
                    || privateRecipients.stream().anyMatch(value -> value.isBlank() || value.length() > 100)) {
                throw new IllegalArgumentException("Private recipients must be unique staff identifiers, maximum 20.");
            }
        }

        public boolean isPrivate() { return !privateRecipients.isEmpty(); }

        /**
         * Because && binds tighter than ||, the last clause is (user != null && contains(user)),
         * which keeps contains from ever receiving null.
         */
        public boolean visibleTo(String user) {
            // The author always sees their own private update. A public update is visible for any
            // user value, including null; a private one is never visible to null.
            return !isPrivate() || authorId.equals(user) || user != null && privateRecipients.contains(user);
        }
    }

    /**
     * updateId is checked only for being non-blank, not for UUID form or length; markRead checks
     * that it exists.
     */
    public record Read(String updateId, String userId, String readAt) {
        public Read {
            if (updateId == null || updateId.isBlank()) {
                throw new IllegalArgumentException("updateId required");
            }
            if (userId == null || userId.isBlank() || userId.length() > 100) {
                throw new IllegalArgumentException("userId must be 1..100 chars");
            }
            if (readAt == null) {
                throw new IllegalArgumentException("readAt required");
            }
            try {
                Instant.parse(readAt);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("readAt must be ISO-8601 Instant: " + readAt);
            }
        }
    }

    /**
     * Uses the same limits that rememberMember checks, so every row it writes can be read back by
     * members.
     */
    public record Member(String id, String name) {
        public Member {
            if (id == null || id.isBlank() || id.length() > 100) {
                throw new IllegalArgumentException("member id must be 1..100 chars");
            }
            if (name == null || name.isBlank() || name.length() > 160) {
                throw new IllegalArgumentException("member name must be 1..160 chars");
            }
        }
    }

    /**
     * Static methods only; there is no instance state to share.
     */
    private JobUpdateStore() { }

    /**
     * Every statement uses IF NOT EXISTS, so calling this again leaves existing tables and indexes
     * unchanged, even if their columns differ from the definitions here. Table names are fixed
     * constants, never caller input.
     */
    public static void ensureSchema(Connection c) throws SQLException {
        Objects.requireNonNull(c, "connection");
        final String updates = "job_internal_updates";
        final String reads = "job_update_reads";
        final String members = "workshop_notification_members";

        try (Statement s = c.createStatement()) {
            // needs_attention holds 0 or 1, and the resolution columns default to '' to match the
            // record's empty-string convention; mentions are kept as JSON text.
            s.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + updates
                    + " (update_id TEXT PRIMARY KEY,"
                    + "job_uid TEXT NOT NULL,"
                    + "author_id TEXT NOT NULL,"
                    + "author_name TEXT NOT NULL,"
                    + "body TEXT NOT NULL,"
                    + "created_at TEXT NOT NULL,"
                    + "mentions_json TEXT NOT NULL,"
                    + "needs_attention INTEGER NOT NULL DEFAULT 0,"
                    + "resolved_at TEXT NOT NULL DEFAULT '',"
                    + "resolved_by TEXT NOT NULL DEFAULT ''"
                    + ")"
            );
            // Supports the job_uid lookup that load runs against jobs for each non-general update.
            s.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_" + updates + "_job_uid ON " + updates + " (job_uid)"
            );
            // Supports the created_at DESC ordering in load.
            s.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_" + updates + "_created_at ON " + updates + " (created_at)"
            );
            // The composite primary key is the conflict target for markRead, so there is at most
            // one receipt per update and user.
            s.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + reads
                    + " (update_id TEXT NOT NULL,"
                    + "user_id TEXT NOT NULL,"
                    + "read_at TEXT NOT NULL,"
                    + "PRIMARY KEY (update_id, user_id)"
                    + ")"
            );
            s.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_" + reads + "_user ON " + reads + " (user_id)"
            );
            // user_id is the primary key and the conflict target of the upsert in rememberMember.
            s.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + members
                    + " (user_id TEXT PRIMARY KEY,"
                    + "display_name TEXT NOT NULL,"
                    + "seen_at TEXT NOT NULL"
                    + ")"
            );
        }
        // markRead calls PersonalNotifications.find, so that schema has to exist next to these
        // tables.
        PersonalNotifications.ensureSchema(c);
    }

    /** Insert is idempotent on update_id (ON CONFLICT DO NOTHING). */
    public static void add(Connection c, Update update) throws SQLException {
        Objects.requireNonNull(c, "connection");
        Objects.requireNonNull(update, "update");
        // With no recipients column, a stored private update would be read back as public, so it
        // is refused here.
        if (update.isPrivate()) {
            throw new IllegalArgumentException("Private messages cannot enter the workshop feed.");
        }
        final String sql = "INSERT INTO job_internal_updates"
            + " (update_id, job_uid, author_id, author_name, body, created_at,"
            + " mentions_json, needs_attention, resolved_at, resolved_by)"
            + " VALUES (?,?,?,?,?,?,?,?,?,?)"
            + " ON CONFLICT (update_id) DO NOTHING";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, update.id());
            ps.setString(2, update.jobUid());
            ps.setString(3, update.authorId());
            ps.setString(4, update.authorName());
            ps.setString(5, update.body());
            ps.setString(6, update.createdAt());
            ps.setString(7, encodeMentions(update.mentions()));
            ps.setInt(8, update.needsAttention() ? 1 : 0);
            ps.setString(9, update.resolvedAt());
            ps.setString(10, update.resolvedBy());
            // One affected row means a new insert. Zero means the id already exists, and control
            // falls through to the payload comparison.
            int inserted = ps.executeUpdate();
            if (inserted == 1) {
                return;
            }
        }
        // 0 affected rows means the id is already present — verify it is the same payload.
        Optional<Update> existing = find(c, update.id());
        // The row was present when the insert ran but was gone on re-read, for example if it was
        // deleted between the two statements.
        if (existing.isEmpty()) {
            throw new SQLException("update " + update.id() + " disappeared during add");
        }
        Update e = existing.get();
        // authorName, resolvedAt and resolvedBy are not compared. Re-adding the original
        // unresolved payload after the stored row was resolved still counts as the same update and
        // succeeds without touching the resolution.
        if (!e.jobUid().equals(update.jobUid())
                || !e.authorId().equals(update.authorId())
                || !e.body().equals(update.body())
                || !e.createdAt().equals(update.createdAt())
                || !e.mentions().equals(update.mentions())
                || e.needsAttention() != update.needsAttention()) {
            throw new SQLException("update_id " + update.id() + " already exists with different payload");
        }
    }

    /** Resolves a flagged update; unflagged updates are rejected and already-resolved ones stay unchanged. */
    public static void resolve(Connection c, String updateId, String actorId, String at) throws SQLException {
        // at must parse as an Instant; it is stored as given, not reformatted.
        Objects.requireNonNull(c, "connection");
        if (updateId == null || updateId.isBlank()) {
            throw new IllegalArgumentException("updateId required");
        }
        if (actorId == null || actorId.isBlank() || actorId.length() > 100) {
            throw new IllegalArgumentException("actorId must be 1..100 chars");
        }
        if (at == null) {
            throw new IllegalArgumentException("at required");
        }
        try { Instant.parse(at); } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("at must be ISO-8601 Instant: " + at);
        }
        // Unknown ids and unflagged updates both throw IllegalArgumentException before any write.
        Update current = find(c, updateId).orElseThrow(() -> new IllegalArgumentException("Update not found"));
        if (!current.needsAttention()) throw new IllegalArgumentException("Update is not flagged");
        // The WHERE guard keeps the first resolution. A second call matches zero rows, raises no
        // error and leaves the original resolver and time in place, because the affected-row count
        // is ignored.
        final String sql = "UPDATE job_internal_updates SET resolved_at = ?, resolved_by = ?"
            + " WHERE update_id = ? AND (resolved_at IS NULL OR resolved_at = '')";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, at);
            ps.setString(2, actorId);
            ps.setString(3, updateId);
            ps.executeUpdate();
        }
    }

    public static void markRead(Connection c, Read read) throws SQLException {
        Objects.requireNonNull(c, "connection");
        Objects.requireNonNull(read, "read");
        // The id may belong to this table or to a personal notification; the personal lookup runs
        // only when no job update matches. The existence check and the insert are separate
        // statements.
        if (!updateExists(c, read.updateId()) && PersonalNotifications.find(c, read.updateId()).isEmpty()) {
            throw new SQLException("update does not exist: " + read.updateId());
        }
        // A repeated receipt is ignored, so the first readAt is kept for each update and user.
        final String sql = "INSERT INTO job_update_reads (update_id, user_id, read_at)"
            + " VALUES (?,?,?) ON CONFLICT (update_id, user_id) DO NOTHING";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, read.updateId());
            ps.setString(2, read.userId());
            ps.setString(3, read.readAt());
            ps.executeUpdate();
        }
    }

    /**
     * Returns true as soon as any row matches; no columns are mapped.
     */
    private static boolean updateExists(Connection c, String updateId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
            "SELECT 1 FROM job_internal_updates WHERE update_id = ?")) {
            ps.setString(1, updateId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** All updates, newest-first. "General" (empty job_uid) updates always load; job
     *  updates are limited to Jobs that still exist. */
    public static List<Update> load(Connection c) throws SQLException {
        Objects.requireNonNull(c, "connection");
        // General updates always load. Job updates load only while a jobs row with the same uid
        // exists, so updates for removed jobs stay stored but are hidden. update_id breaks ties in
        // created_at, which makes the order stable.
        final String sql = "SELECT u.update_id, u.job_uid, u.author_id, u.author_name,"
            + " u.body, u.created_at, u.mentions_json, u.needs_attention, u.resolved_at, u.resolved_by"
            + " FROM job_internal_updates u"
            + " WHERE u.job_uid = '' OR EXISTS"
            + " (SELECT 1 FROM jobs j WHERE j.job_uid = u.job_uid)"
            + " ORDER BY u.created_at DESC, u.update_id DESC";
        List<Update> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // A stored row that fails record validation throws, and the whole load fails with
                // it.
                out.add(mapUpdate(rs));
            }
        }
        return Collections.unmodifiableList(out);
    }

    public static Set<String> readIds(Connection c, String userId) throws SQLException {
        Objects.requireNonNull(c, "connection");
        // Uses the same 1..100 limit as Read.userId, so any id markRead accepted can be queried.
        if (userId == null || userId.isBlank() || userId.length() > 100) {
            throw new IllegalArgumentException("userId must be 1..100 chars");
        }
        // Returns every receipt for the user, including ids of personal notifications accepted by
        // markRead. There is no ORDER BY, so the set follows whatever order the query returns.
        final String sql = "SELECT update_id FROM job_update_reads WHERE user_id = ?";
        Set<String> out = new LinkedHashSet<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
        }
        return Collections.unmodifiableSet(out);
    }

    public static List<Member> members(Connection c) throws SQLException {
        Objects.requireNonNull(c, "connection");
        // Sorted by display name, then by id, so members with the same name still come back in a
        // fixed order.
        final String sql = "SELECT user_id, display_name FROM workshop_notification_members"
            + " ORDER BY display_name ASC, user_id ASC";
        List<Member> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(new Member(rs.getString(1), rs.getString(2)));
            }
        }
        return Collections.unmodifiableList(out);
    }

    public static void rememberMember(Connection c, String id, String name, String at) throws SQLException {
        Objects.requireNonNull(c, "connection");
        if (id == null || id.isBlank() || id.length() > 100) {
            throw new IllegalArgumentException("id must be 1..100 chars");
        }
        if (name == null || name.isBlank() || name.length() > 160) {
            throw new IllegalArgumentException("name must be 1..160 chars");
        }
        if (at == null) {
            throw new IllegalArgumentException("at required");
        }
        try { Instant.parse(at); } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("at must be ISO-8601 Instant: " + at);
        }
        // Upsert: a repeat call for the same id replaces both the display name and seen_at with
        // the newer values. EXCLUDED is the row that was proposed for insertion.
        final String sql = "INSERT INTO workshop_notification_members (user_id, display_name, seen_at)"
            + " VALUES (?,?,?)"
            + " ON CONFLICT (user_id) DO UPDATE SET"
            + "   display_name = EXCLUDED.display_name,"
            + "   seen_at = EXCLUDED.seen_at";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, name);
            ps.setString(3, at);
            ps.executeUpdate();
        }
    }

    /**
     * Extends SQLException, so callers that already catch SQLException also catch it; the
     * package-private constructor means only this package creates it.
     */
    public static final class MissingJob extends SQLException {
        MissingJob(String jobUid) { super("job not found: " + jobUid); }
    }

    /** Throws MissingJob if no Job has the given uid. */
    public static void requireJob(Connection c, String jobUid) throws SQLException {
        Objects.requireNonNull(c, "connection");
        // Unlike Update, an empty jobUid is rejected here, so this check cannot be used for a
        // general message.
        if (jobUid == null || jobUid.isBlank() || jobUid.length() > 100) {
            throw new IllegalArgumentException("jobUid required");
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM jobs WHERE job_uid = ?")) {
            ps.setString(1, jobUid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new MissingJob(jobUid);
                }
            }
        }
    }

    /**
     * add and resolve both rely on this. An unknown id gives empty, but a stored row that fails
     * validation throws instead of returning empty.
     */
    public static Optional<Update> find(Connection c, String id) throws SQLException {
        Objects.requireNonNull(c, "connection");
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id required");
        }
        final String sql = "SELECT update_id, job_uid, author_id, author_name, body, created_at,"
            + " mentions_json, needs_attention, resolved_at, resolved_by"
            + " FROM job_internal_updates WHERE update_id = ?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapUpdate(rs));
            }
        }
    }

    /**
     * The column positions match the SELECT lists in load and find, which name the same ten
     * columns in the same order; changing either list means changing this mapping too.
     */
    private static Update mapUpdate(ResultSet rs) throws SQLException {
        String id = rs.getString(1);
        String jobUid = rs.getString(2);
        String authorId = rs.getString(3);
        String authorName = rs.getString(4);
        String body = rs.getString(5);
        String createdAt = rs.getString(6);
        String mentionsJson = rs.getString(7);
        int needsAttentionRaw = rs.getInt(8);
        String resolvedAt = rs.getString(9);
        String resolvedBy = rs.getString(10);
        // A NULL from older or hand-written rows is read as unresolved instead of failing the
        // record's pairing check.
        if (resolvedAt == null) resolvedAt = "";
        if (resolvedBy == null) resolvedBy = "";
        List<String> mentions = decodeMentions(mentionsJson);
        // Any non-zero value counts as flagged, so 2 reads as true.
        return new Update(id, jobUid, authorId, authorName, body, createdAt, mentions,
            needsAttentionRaw != 0, resolvedAt, resolvedBy);
    }

    /**
     * ["u1","u2"] becomes the text ["u1","u2"], and an empty list becomes "[]", which
     * decodeMentions reads back as an empty list.
     */
    private static String encodeMentions(List<String> mentions) {
        JsonArray arr = new JsonArray();
        for (String m : mentions) {
            arr.add(m);
        }
        return GSON.toJson(arr);
    }

    private static List<String> decodeMentions(String json) throws SQLException {
        // Length is checked before parsing, so oversized text is refused without building a JSON
        // tree.
        if (json != null && json.length() > 16_000) {
            throw new SQLException("Mention data exceeds maximum size");
        }
        if (json == null || json.isBlank()) {
            throw new SQLException("mentions_json missing");
        }
        JsonElement parsed;
        try {
            // A literal "null" parses to a JSON null element, which the array check below rejects.
            parsed = JsonParser.parseString(json);
        } catch (JsonSyntaxException e) {
            throw new SQLException("mentions_json malformed: " + e.getMessage(), e);
        }
        if (parsed == null || !parsed.isJsonArray()) {
            throw new SQLException("mentions_json must be a JSON array");
        }
        JsonArray arr = parsed.getAsJsonArray();
        // Uses the same limit of 20 as Update, so a row that passes here also passes the record's
        // size rule.
        if (arr.size() > 20) {
            throw new SQLException("mentions_json exceeds 20 entries");
        }
        // LinkedHashSet enforces uniqueness via equals(); duplicates must surface distinctly.
        LinkedHashSet<String> uniq = new LinkedHashSet<>();
        for (JsonElement el : arr) {
            // Numbers, objects and nested arrays are all rejected; only JSON strings count as
            // mention ids.
            if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                throw new SQLException("mentions_json entries must be strings");
            }
            String s = el.getAsString();
            if (s == null || s.isBlank() || s.length() > 100) {
                throw new SQLException("mentions_json entry out of bounds");
            }
            // add returns false for a value already present, which reports a duplicate at the
            // first repeat.
            if (!uniq.add(s)) {
                throw new SQLException("mentions_json contains duplicates");
            }
        }
        // Problems in stored data come out as SQLException, so callers of load and find see them
        // as database failures, not as argument errors.
        return List.copyOf(uniq);
    }
}

/*
 * Handles three Sheet job operations that tie a spreadsheet row, keyed by business, connection and
 * row key, to one saved workshop job identity, and only runs on a connection with auto-commit off.
 * execute checks scopes and arguments, reads any existing binding once, then dispatches: review
 * only proposes a candidate without writing, resolve confirms an existing link, links an
 * equivalent saved job, creates a job under a deterministic identity or returns a review outcome,
 * and bind links a reviewed job whose name and sync version are unchanged. Bindings are
 * insert-only, and both a table trigger and a readback in persist keep a row from being
 * retargeted. Lookups by name or identity throw when more than one job matches.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.model.SheetJobBinding;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.security.DeviceGrant;
import com.example.plasmaplanner.sync.OfflineSyncSupport;
import com.example.plasmaplanner.sync.SyncPayloadSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Resolves Sheet rows to permanent workshop jobs inside the server transaction. */
public final class OnlineSheetJobOperations {
    /**
     * Resolve and bind are writes according to isWrite; review is supported but reads only.
     */
    private static final Set<String> OPERATIONS = Set.of(
            "sheets.job.resolve", "sheets.job.bind", "sheets.job.review");

    private OnlineSheetJobOperations() {
    }

    public static boolean supports(String operation) {
        // The null check is needed because contains on a Set.of set throws NullPointerException
        // for a null argument.
        return operation != null && OPERATIONS.contains(operation);
    }

    public static boolean isWrite(String operation) {
        return "sheets.job.resolve".equals(operation) || "sheets.job.bind".equals(operation);
    }

    /**
     * Idempotent schema setup; the primary key allows at most one binding per business, connection
     * and row key.
     */
    public static void initialize(Connection db) throws SQLException {
        try (Statement statement = db.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS online_sheet_job_bindings (
                        business_id TEXT NOT NULL, connection_id TEXT NOT NULL, source_row_key TEXT NOT NULL,
                        job_uid TEXT NOT NULL, created_at TEXT NOT NULL,
                        PRIMARY KEY(business_id, connection_id, source_row_key))
                    """);
            // Aborts any UPDATE that changes job_uid; an update that writes the same value still
            // passes.
            statement.execute("""
                    CREATE TRIGGER IF NOT EXISTS online_sheet_job_binding_identity_immutable
                    BEFORE UPDATE OF job_uid ON online_sheet_job_bindings
                    WHEN NEW.job_uid <> OLD.job_uid
                    BEGIN SELECT RAISE(ABORT, 'A Sheet row binding cannot target a different job identity'); END
                    """);
        }
    }

    /**
     * The result is the JSON tree of a SheetJobBinding whose status is "resolved", "created" or
     * "review". The operation check comes before the null checks, so an unknown name fails with
     * IllegalArgumentException even when the connection is null.
     */
    public static JsonElement execute(
            Connection db, DeviceGrant grant, String operation, JsonArray args) throws SQLException {
        if (!supports(operation)) {
            throw new IllegalArgumentException("Unsupported Sheet job operation.");
        }
        Objects.requireNonNull(db, "connection");
        Objects.requireNonNull(grant, "grant");
        // These two scopes gate every operation; jobs.update, jobs.create and jobs.complete are
        // checked later, only on the paths that write.
        grant.require("integrations.sheets");
        grant.require("jobs.read");
        // The caller owns the transaction, so the binding read, any job creation and the binding
        // insert commit or roll back together.
        if (db.getAutoCommit()) {
            throw new SQLException("A Sheet job operation requires the server transaction.");
        }
        // Bind takes connection, row key and the reviewed job; resolve and review take connection,
        // row key, the prior-state job or JSON null, and the incoming job.
        OnlineWorkshopProtocol.requireArguments(args, operation.equals("sheets.job.bind") ? 3 : 4);
        String connection = identifier(args, 0, 200);
        String row = identifier(args, 1, 2000);
        // The bound identity, or an empty string when the row has no binding yet.
        String bound = binding(db, grant.businessId(), connection, row);
        SheetJobBinding result = operation.equals("sheets.job.bind")
                ? bind(db, grant, connection, row, bound,
                job(OnlineWorkshopProtocol.argument(args, 2, WorkshopJob.class)))
                : operation.equals("sheets.job.review")
                ? reviewOnly(db, grant.businessId(), connection, row, bound,
                args.get(2).isJsonNull() ? null : job(OnlineWorkshopProtocol.argument(args, 2, WorkshopJob.class)),
                job(OnlineWorkshopProtocol.argument(args, 3, WorkshopJob.class)))
                : resolve(db, grant, connection, row, bound,
                args.get(2).isJsonNull() ? null : job(OnlineWorkshopProtocol.argument(args, 2, WorkshopJob.class)),
                job(OnlineWorkshopProtocol.argument(args, 3, WorkshopJob.class)));
        return OnlineWorkshopProtocol.JSON.toJsonTree(result);
    }

    /**
     * Never writes. With an existing binding it reports the bound job, or a review that keeps the
     * bound identity if that job is gone. Otherwise it looks for a candidate in this order: the
     * supplied identity (incoming before prior state), a name match, then the job saved under this
     * row's deterministic identity. It always returns a review, possibly with no candidate.
     */
    private static SheetJobBinding reviewOnly(Connection db, String business, String connection,
                                              String row, String bound, WorkshopJob base, WorkshopJob incoming) throws SQLException {
        if (!bound.isBlank()) {
            WorkshopJob current = byUid(db, bound);
            return current == null
                    ? review(connection, row, bound, null,
                    "The workshop job originally linked to this Sheet row was deleted. "
                            + "Its name cannot link this row to a replacement job.")
                    : resolved(connection, row, current);
        }
        String incomingUid = incoming.getJobUid();
        String baseUid = base == null ? "" : base.getJobUid();
        if (!incomingUid.isBlank() && !baseUid.isBlank() && !incomingUid.equals(baseUid)) {
            return review(connection, row, "", null,
                    "The incoming Sheet row and its prior state advertise different workshop "
                            + "identities. Review the Sheet connection before continuing.");
        }
        // Example: incoming "" with prior state "abc" gives "abc".
        String suppliedUid = incomingUid.isBlank() ? baseUid : incomingUid;
        WorkshopJob candidate = suppliedUid.isBlank() ? null : byUid(db, suppliedUid);
        if (candidate == null) candidate = candidateByName(db, base, incoming);
        // Finds a job already saved under the identity that resolve would create for this row.
        if (candidate == null) candidate = byUid(db, deterministicUid(business, connection, row));
        return review(connection, row, "", candidate, candidate == null
                ? "The proposed workshop job is no longer available. No job was created or "
                        + "linked while opening this review."
                : "Review the current saved workshop job before explicitly linking this "
                        + "Sheet row.");
    }

    /**
     * Auto-links or creates only when the supplied data leaves no doubt. Every other case returns
     * a review with a reason, except a conflict with an existing binding, which throws.
     */
    private static SheetJobBinding resolve(Connection db, DeviceGrant grant, String connection, String row,
                                           String bound, WorkshopJob base, WorkshopJob incoming) throws SQLException {
        String incomingUid = incoming.getJobUid();
        String baseUid = base == null ? "" : base.getJobUid();
        boolean suppliedMismatch = !incomingUid.isBlank() && !baseUid.isBlank()
                && !incomingUid.equals(baseUid);
        if (!bound.isBlank()) {
            // Any supplied identity must equal the bound one. For example, bound "A" with incoming
            // "B" throws, while blank incoming and prior identities fall through to the bound job.
            if (suppliedMismatch || (!incomingUid.isBlank() && !bound.equals(incomingUid))
                    || (!baseUid.isBlank() && !bound.equals(baseUid))) {
                throw immutableBinding();
            }
            WorkshopJob current = byUid(db, bound);
            // A deleted bound job is never replaced by a name match; the review keeps the old
            // identity.
            if (current == null) return review(connection, row, bound, null,
                    "The workshop job originally linked to this Sheet row was deleted. Its "
                            + "name cannot link this row to a replacement job.");
            return resolved(connection, row, current);
        }
        if (suppliedMismatch) return review(connection, row, "", null,
                "The incoming Sheet row and its prior state advertise different workshop "
                        + "identities. Review the job before linking this row.");
        String suppliedUid = incomingUid.isBlank() ? baseUid : incomingUid;
        WorkshopJob candidate;
        if (!suppliedUid.isBlank()) {
            candidate = byUid(db, suppliedUid);
            // The advertised identity is gone, so the name match is only offered for review and
            // never linked here.
            if (candidate == null) {
                return review(connection, row, "", candidateByName(db, base, incoming),
                        "The advertised workshop identity no longer exists. Review the saved "
                                + "job explicitly; a reused name cannot adopt it automatically.");
            }
        } else {
            candidate = candidateByName(db, base, incoming);
        }
        if (candidate != null) {
            // Links automatically only when the prior Sheet state matches the saved job field for
            // field, and only with the jobs.update scope.
            if (base != null && equivalentBase(base, candidate)) {
                grant.require("jobs.update");
                persist(db, grant.businessId(), connection, row, candidate.getJobUid());
                return resolved(connection, row, candidate);
            }
            return review(connection, row, "", candidate,
                    "This Sheet row is not linked to a workshop identity. Review the current "
                            + "saved job before linking it; the prior Sheet state does not match it.");
        }
        // The prior state named a job that can no longer be found, so nothing is created in its
        // place.
        if (base != null) {
            return review(connection, row, "", null,
                    "The job from the prior Sheet state is no longer present. Review this row "
                            + "before continuing; it will not be recreated automatically.");
        }
        // The identity is derived from business, connection and row key, so a retried resolve for
        // the same row targets the same job.
        String uid = deterministicUid(grant.businessId(), connection, row);
        WorkshopJob collision = byUid(db, uid);
        // The row is unbound at this point, so a job already saved under that identity came from
        // somewhere without a link and is only proposed for review.
        if (collision != null) {
            return review(connection, row, "", collision,
                    "The permanent identity for this Sheet row is already saved without a row "
                            + "link. Review that job explicitly before linking it.");
        }
        // Creating a job needs jobs.create, and a completed incoming job also needs jobs.complete.
        grant.require("jobs.create");
        if (incoming.isCompleted()) grant.require("jobs.complete");
        WorkshopJob created = incoming.toBuilder().jobUid(uid).syncVersion(-1).build();
        WorkshopJobSqlStore.requireExpectedJob(db, created.getName(), created);
        SqlWorkshopDataStore.saveJob(db, created);
        // Reading back returns the stored form with its stored sync version, and throws before any
        // binding is written if the job cannot be read.
        WorkshopJob actual = byUid(db, uid);
        if (actual == null) throw new SQLException("The new Sheet job could not be read back.");
        // The binding is written after the job is saved; persist throws if another binding
        // appeared in the meantime.
        persist(db, grant.businessId(), connection, row, uid);
        return new SheetJobBinding("created", connection, row, uid, actual, null, "");
    }

    /**
     * Explicit link after a review. The expected job must carry a non-blank identity and a
     * non-negative sync version, and the saved job must still have exactly that name and version.
     * The name check here is case-sensitive, unlike the lookup in byName.
     */
    private static SheetJobBinding bind(Connection db, DeviceGrant grant, String connection, String row,
                                        String bound, WorkshopJob expected) throws SQLException {
        // Binding the same identity again is allowed, because persist's insert then does nothing
        // and its readback still matches.
        if (!bound.isBlank() && !bound.equals(expected.getJobUid())) {
            throw immutableBinding();
        }
        grant.require("jobs.update");
        WorkshopJob current = byUid(db, expected.getJobUid());
        if (expected.getJobUid().isBlank() || expected.getSyncVersion() < 0
                || current == null
                || !current.getName().equals(expected.getName())
                || current.getSyncVersion() != expected.getSyncVersion()) {
            throw new SQLException("The reviewed workshop job changed or was deleted. Reload "
                    + "it before linking this Sheet row.");
        }
        persist(db, grant.businessId(), connection, row, current.getJobUid());
        return resolved(connection, row, current);
    }

    /**
     * The prior-state name is tried first; the incoming name is used when there is no prior state
     * or its name matches nothing.
     */
    private static WorkshopJob candidateByName(Connection db, WorkshopJob base, WorkshopJob incoming)
            throws SQLException {
        WorkshopJob candidate = base == null ? null : byName(db, base.getName());
        return candidate == null ? byName(db, incoming.getName()) : candidate;
    }

    private static WorkshopJob byName(Connection db, String name) throws SQLException {
        // The match ignores case, and fetching two rows is enough to detect ambiguity: saved jobs
        // "Gate" and "gate" make a lookup of "GATE" throw.
        try (PreparedStatement query = db.prepareStatement(
                "SELECT name, sync_version FROM jobs WHERE lower(name)=lower(?) ORDER BY name LIMIT 2")) {
            query.setString(1, name);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) return null;
                String savedName = rows.getString(1);
                int version = rows.getInt(2);
                if (rows.next()) throw new SQLException("Multiple workshop jobs use the requested "
                        + "name. Resolve that ambiguity before linking a Sheet row.");
                return savedJob(db, savedName, version);
            }
        }
    }

    private static WorkshopJob byUid(Connection db, String uid) throws SQLException {
        // A blank or null identity returns null without a query, so callers can pass an empty
        // supplied identity directly.
        if (uid == null || uid.isBlank()) return null;
        try (PreparedStatement query = db.prepareStatement(
                "SELECT name, sync_version FROM jobs WHERE job_uid=? ORDER BY name LIMIT 2")) {
            query.setString(1, uid);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) return null;
                String savedName = rows.getString(1);
                int version = rows.getInt(2);
                if (rows.next()) throw new SQLException("Multiple workshop jobs share a "
                        + "permanent identity. Resolve that ambiguity before linking a Sheet row.");
                WorkshopJob current = savedJob(db, savedName, version);
                // The full job is loaded by name, so it is checked again: if it vanished or now
                // carries another identity between the two reads, resolution stops.
                if (current == null || !uid.equals(current.getJobUid())) {
                    throw new SQLException("The selected permanent job identity changed during resolution.");
                }
                return current;
            }
        }
    }

    /**
     * A blank captured payload means no saved job. The sync version comes from the jobs table
     * column rather than from the payload.
     */
    private static WorkshopJob savedJob(Connection db, String name, int version) throws SQLException {
        String payload = OfflineSyncSupport.captureJobBase(db, name);
        return payload.isBlank() ? null : SyncPayloadSupport.deserializeJob(payload).toBuilder()
                .syncVersion(version).build();
    }

    /**
     * Compares the JSON forms with jobUid and syncVersion removed. phaseUpdatedAt is also ignored
     * when the prior state has no timestamp and the same phase name. For example, a prior state in
     * phase "Cut" with no timestamp equals a saved "Cut" job that has one, provided the other
     * fields match.
     */
    private static boolean equivalentBase(WorkshopJob base, WorkshopJob current) {
        JsonObject left = OnlineWorkshopProtocol.JSON.toJsonTree(base).getAsJsonObject();
        JsonObject right = OnlineWorkshopProtocol.JSON.toJsonTree(current).getAsJsonObject();
        for (String property : List.of("jobUid", "syncVersion")) {
            left.remove(property);
            right.remove(property);
        }
        if (base.getPhaseUpdatedAt().isBlank() && base.getPhaseName().equals(current.getPhaseName())) {
            left.remove("phaseUpdatedAt");
            right.remove("phaseUpdatedAt");
        }
        return left.equals(right);
    }

    /**
     * Length prefixes keep different splits apart: business "ab" with connection "c" yields
     * "2:ab1:c", while "a" with "bc" yields "1:a2:bc". nameUUIDFromBytes then gives the same
     * name-based UUID for the same text every time.
     */
    private static String deterministicUid(String business, String connection, String row) {
        String value = "workshop-sheet-job-v1:" + business.length() + ":" + business
                + connection.length() + ":" + connection + row.length() + ":" + row;
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String binding(Connection db, String business, String connection, String row)
            throws SQLException {
        try (PreparedStatement query = db.prepareStatement(
                "SELECT job_uid FROM online_sheet_job_bindings WHERE business_id=? "
                        + "AND connection_id=? AND source_row_key=?")) {
            query.setString(1, business);
            query.setString(2, connection);
            query.setString(3, row);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? rows.getString(1) : "";
            }
        }
    }

    /**
     * Insert-if-absent, then readback. When a binding to another identity exists, DO NOTHING
     * leaves it in place and the readback mismatch throws. When the binding already points to the
     * same identity, the call succeeds without change.
     */
    private static void persist(Connection db, String business, String connection,
                                String row, String uid) throws SQLException {
        if (uid == null || uid.isBlank()) {
            throw new SQLException("A Sheet row can only link to a saved permanent workshop identity.");
        }
        try (PreparedStatement insert = db.prepareStatement(
                "INSERT INTO online_sheet_job_bindings(business_id,connection_id,source_row_key,"
                        + "job_uid,created_at) VALUES(?,?,?,?,?) ON CONFLICT("
                        + "business_id,connection_id,source_row_key) DO NOTHING")) {
            insert.setString(1, business);
            insert.setString(2, connection);
            insert.setString(3, row);
            insert.setString(4, uid);
            insert.setString(5, Instant.now().toString());
            insert.executeUpdate();
        }
        if (!uid.equals(binding(db, business, connection, row))) {
            throw immutableBinding();
        }
    }

    private static SQLException immutableBinding() {
        return new SQLException("This Sheet row is already linked to another permanent "
                + "workshop job identity. That link cannot be retargeted.");
    }

    /**
     * A resolved result carries the job and no candidate.
     */
    private static SheetJobBinding resolved(String connection, String row, WorkshopJob current) {
        return new SheetJobBinding("resolved", connection, row, current.getJobUid(), current, null, "");
    }

    /**
     * A review result carries the candidate and a reason, but no job.
     */
    private static SheetJobBinding review(String connection, String row, String uid,
                                          WorkshopJob candidate, String reason) {
        return new SheetJobBinding("review", connection, row, uid, null, candidate, reason);
    }

    /**
     * Rejects a missing name, a blank name, a name over 2000 characters, and lists over MAX_LIST
     * or with null elements. A NullPointerException from any getter, such as a null list, becomes
     * IllegalArgumentException. The accepted value is rebuilt through its builder.
     */
    private static WorkshopJob job(WorkshopJob value) {
        try {
            if (value == null || value.getName() == null || value.getName().isBlank()
                    || value.getName().length() > 2000 || value.getRequestedProducts().size() > OnlineWorkshopProtocol.MAX_LIST
                    || value.getSummaryLines().size() > OnlineWorkshopProtocol.MAX_LIST
                    || value.getRequestedProducts().stream().anyMatch(Objects::isNull)
                    || value.getSummaryLines().stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("A bounded Sheet job value is required.");
            }
            return value.toBuilder().build();
        } catch (NullPointerException invalid) {
            throw new IllegalArgumentException("Invalid Sheet job value.", invalid);
        }
    }

    private static String identifier(JsonArray args, int index, int maximum) {
        String value = OnlineWorkshopProtocol.text(args, index);
        // Blank values, values over the limit and values containing a NUL character are all
        // rejected.
        if (value.isBlank() || value.length() > maximum || value.indexOf(0) >= 0) {
            throw new IllegalArgumentException("A stable Sheet source identity is required.");
        }
        return value;
    }

}

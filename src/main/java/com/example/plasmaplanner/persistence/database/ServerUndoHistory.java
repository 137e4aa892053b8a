package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Server-owned undo: row comparison catches newer work before anything is restored. */
public final class ServerUndoHistory {
    /**
     * Maps each domain name to the tables whose changes are captured. The list order matters:
     * apply restores rows in this order and deletes inserted rows in the reverse order. The parts
     * domain also covers the product tables, and tables() looks a stored domain up here again at
     * undo time.
     */
    private static final Map<String, List<String>> DOMAINS = Map.of(
            "paperwork", List.of("filing_folders", "filing_documents"),
            "customers", List.of("filing_customers", "filing_job_customers", "filing_documents"),
            "jobs", List.of("jobs", "job_products", "job_summary_lines", "job_customer_updates", "job_group_members"),
            "products", List.of("products", "product_parts", "product_custom_fields", "product_cut_time_samples"),
            "parts", List.of("parts", "part_group_members", "products", "product_parts", "product_custom_fields", "product_cut_time_samples"));
    private record Schema(List<String> columns, List<String> keys) {}
    /** Per-thread cache of table columns and keys, cleared after each capture or undo. */
    private static final ThreadLocal<Map<String, Schema>> SCHEMAS = ThreadLocal.withInitial(HashMap::new);
    /** Prevents reentrant capture while an operation is already being recorded. */
    private static final ThreadLocal<Boolean> CAPTURING = new ThreadLocal<>();

    /**
     * When nothing can be undone, the id and label are empty strings and canUndo is false.
     */
    public record Status(String id, String label, boolean canUndo) {}
    /**
     * A callback used by each(); any SQLException it throws stops the whole pass.
     */
    @FunctionalInterface private interface RowAction { void apply(Delta row) throws SQLException; }

    /**
     * The key is the JSON-array text of the row's primary-key values, for example ["J1"]. A null
     * before image means the operation inserted the row, and a null after image means it deleted
     * the row.
     */
    private record Delta(String table, String key, JsonObject before, JsonObject after) {}

    private ServerUndoHistory() {}

    /**
     * Every statement uses IF NOT EXISTS, so calling this repeatedly is harmless. The index
     * matches the device-scoped lookup that peek runs for the newest pending entry.
     */
    public static void initialize(Connection connection) throws SQLException {
        try (Statement sql = connection.createStatement()) {
            sql.executeUpdate("CREATE TABLE IF NOT EXISTS online_undo_history(sequence INTEGER PRIMARY KEY AUTOINCREMENT,undo_id TEXT NOT NULL UNIQUE,business_id TEXT NOT NULL,installation TEXT NOT NULL,device_id TEXT NOT NULL,label TEXT NOT NULL,domain TEXT NOT NULL,undone INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL)");
            sql.executeUpdate("CREATE INDEX IF NOT EXISTS online_undo_actor ON online_undo_history(business_id,installation,device_id,undone,sequence)");
            sql.executeUpdate("CREATE TABLE IF NOT EXISTS online_undo_folder_guards(undo_id TEXT NOT NULL,folder_id TEXT NOT NULL,parent_hint TEXT NOT NULL,fingerprint TEXT NOT NULL,PRIMARY KEY(undo_id,folder_id))");
            sql.executeUpdate("CREATE TABLE IF NOT EXISTS online_undo_permissions(undo_id TEXT NOT NULL,permission TEXT NOT NULL,PRIMARY KEY(undo_id,permission))");
            sql.executeUpdate("CREATE TABLE IF NOT EXISTS online_undo_rows(undo_id TEXT NOT NULL,table_name TEXT NOT NULL,row_key TEXT NOT NULL,before_json TEXT,after_json TEXT,PRIMARY KEY(undo_id,table_name,row_key))");
        }
    }

    /**
     * Only an active server request is recorded. Domain names not listed in DOMAINS are rejected
     * before any history is written.
     */
    public static void run(Connection connection, String domain, String label,
                           DatabaseTransactions.Operation operation) throws SQLException {
        // Without a request context there is no grant to scope history to, so the operation just
        // runs in a transaction with nothing recorded.
        if (!ServerRequestContext.active()) {
            DatabaseTransactions.run(connection, operation);
            return;
        }
        // A nested call made during a capture runs directly, so its changes are caught by the
        // outer triggers under the outer entry's id.
        if (Boolean.TRUE.equals(CAPTURING.get())) {
            operation.apply(connection);
            return;
        }
        List<String> tables = DOMAINS.get(domain);
        if (tables == null) throw new SQLException("Unsupported undo action.");
        String id = UUID.randomUUID().toString();
        DeviceGrant grant = ServerRequestContext.grant();
        // The history row is written first. If the operation changes nothing, the row is removed
        // again further down.
        try (PreparedStatement history = connection.prepareStatement("INSERT INTO online_undo_history(undo_id,business_id,installation,device_id,label,domain,created_at) VALUES(?,?,?,?,?,?,?)")) {
            history.setString(1, id); history.setString(2, grant.businessId());
            history.setString(3, grant.installationId()); history.setString(4, grant.deviceId());
            history.setString(5, label); history.setString(6, domain);
            history.setString(7, Instant.now().toString()); history.executeUpdate();
        }
        // Every trigger name is recorded before its CREATE runs, so the finally block can drop
        // whatever exists even if creation fails partway.
        ArrayList<String> triggers = new ArrayList<>();
        CAPTURING.set(true);
        try {
            for (String table : tables) {
                List<String> columns = columns(connection, table), keys = keys(connection, table);
                for (String operationName : List.of("INSERT", "UPDATE", "DELETE")) {
                    String trigger = "online_undo_" + table + "_" + operationName.toLowerCase(Locale.ROOT);
                    triggers.add(trigger);
                    // An INSERT has no OLD row and a DELETE has no NEW row, so those images are
                    // SQL NULL.
                    String before = operationName.equals("INSERT") ? "NULL" : json("OLD", columns);
                    String after = operationName.equals("DELETE") ? "NULL" : json("NEW", columns);
                    // The identity is taken from OLD for deletes and from NEW otherwise, for
                    // example json_array(NEW."name") for a table keyed on name.
                    String identity = "json_array(" + String.join(",", keys.stream().map(key -> (operationName.equals("DELETE") ? "OLD." : "NEW.") + quote(key)).toList()) + ")";
                    // Updates that change a primary key are aborted. Otherwise a single row would
                    // appear under two keys, and its before and after images could not be paired.
                    String identityGuard = operationName.equals("UPDATE")
                            ? "SELECT CASE WHEN json_array(" + String.join(",", keys.stream().map(key -> "OLD." + quote(key)).toList()) + ") <> " + identity + " THEN RAISE(ABORT,'Undo identity cannot change') END; "
                            : "";
                    try (Statement sql = connection.createStatement()) {
                        // The ON CONFLICT clause keeps the first before image and overwrites only
                        // the after image. As a result, several changes to one row collapse into
                        // one delta; for example, an insert followed by an update becomes before
                        // NULL with the latest after image.
                        sql.execute("CREATE TEMP TRIGGER " + trigger + " AFTER " + operationName + " ON main." + quote(table) + " BEGIN " + identityGuard + "INSERT INTO online_undo_rows(undo_id,table_name,row_key,before_json,after_json) VALUES('" + id + "','" + table + "'," + identity + "," + before + "," + after + ") ON CONFLICT(undo_id,table_name,row_key) DO UPDATE SET after_json=excluded.after_json; END");
                    }
                }
            }
            operation.apply(connection);
            // The IS operator treats two NULLs as equal. This removes rows that were inserted and
            // then deleted, as well as updates that ended with identical JSON text.
            try (PreparedStatement prune = connection.prepareStatement("DELETE FROM online_undo_rows WHERE undo_id=? AND before_json IS after_json")) {
                prune.setString(1, id); prune.executeUpdate();
            }
            // If no changed rows remain, the entry is dropped, so an operation that changed
            // nothing leaves nothing to undo.
            try (PreparedStatement prune = connection.prepareStatement("DELETE FROM online_undo_history WHERE undo_id=? AND NOT EXISTS(SELECT 1 FROM online_undo_rows WHERE undo_id=?)")) {
                prune.setString(1, id); prune.setString(2, id); prune.executeUpdate();
            }
            // Permissions are gathered into a sorted set so that duplicates across rows are stored
            // only once.
            TreeSet<String> permissions = new TreeSet<>();
            try (PreparedStatement changed = connection.prepareStatement("SELECT table_name,row_key,before_json,after_json FROM online_undo_rows WHERE undo_id=?")) {
                changed.setString(1, id);
                try (ResultSet rows = changed.executeQuery()) {
                    while (rows.next()) {
                        Delta row = new Delta(rows.getString(1), rows.getString(2), parse(rows.getString(3)), parse(rows.getString(4)));
                        permissions.addAll(permissions(connection, id, row));
                        // Each changed folder gets a fingerprint of its state right after the
                        // operation. The after image is used if there is one; otherwise the before
                        // image is used.
                        if (row.table().equals("filing_folders")) {
                            JsonObject folder = row.after() != null ? row.after() : row.before();
                            String folderId = folder.get("folder_id").getAsString(), parentHint = folder.get("parent_id").getAsString();
                            try (PreparedStatement guard = connection.prepareStatement("INSERT INTO online_undo_folder_guards(undo_id,folder_id,parent_hint,fingerprint) VALUES(?,?,?,?)")) {
                                guard.setString(1, id); guard.setString(2, folderId); guard.setString(3, parentHint);
                                guard.setString(4, folderGuard(connection, folderId, parentHint)); guard.executeUpdate();
                            }
                        }
                    }
                }
            }
            try (PreparedStatement permission = connection.prepareStatement("INSERT INTO online_undo_permissions(undo_id,permission) VALUES(?,?)")) {
                for (String required : permissions) { permission.setString(1, id); permission.setString(2, required); permission.addBatch(); }
                permission.executeBatch();
            }
            // Rows belonging to this device's entries beyond its newest fifty are deleted. The
            // entries are ordered by sequence, and in SQLite LIMIT -1 means no limit, so every
            // entry past the offset goes. Undone entries count toward the fifty.
            try (PreparedStatement prune = connection.prepareStatement("DELETE FROM online_undo_rows WHERE undo_id IN(SELECT undo_id FROM online_undo_history WHERE business_id=? AND installation=? AND device_id=? ORDER BY sequence DESC LIMIT -1 OFFSET 50)")) {
                scope(prune, grant, 1); prune.executeUpdate();
            }
            // Guards and permissions are removed across all devices whenever their entry has no
            // rows left.
            try (PreparedStatement prune = connection.prepareStatement("DELETE FROM online_undo_folder_guards WHERE undo_id NOT IN(SELECT undo_id FROM online_undo_rows)")) { prune.executeUpdate(); }
            try (PreparedStatement prune = connection.prepareStatement("DELETE FROM online_undo_permissions WHERE undo_id NOT IN(SELECT undo_id FROM online_undo_rows)")) { prune.executeUpdate(); }
            // This removes the history entries trimmed above, because their rows are gone.
            try (PreparedStatement prune = connection.prepareStatement("DELETE FROM online_undo_history WHERE business_id=? AND installation=? AND device_id=? AND undo_id NOT IN(SELECT undo_id FROM online_undo_rows)")) {
                scope(prune, grant, 1); prune.executeUpdate();
            }
        } finally {
            CAPTURING.remove();
            // Drop the cached schema and the temporary capture triggers.
            SCHEMAS.remove();
            // Each drop uses IF EXISTS because a trigger name may have been recorded without its
            // CREATE having succeeded.
            for (String trigger : triggers) try (Statement sql = connection.createStatement()) { sql.execute("DROP TRIGGER IF EXISTS temp." + trigger); }
        }
    }

    /**
     * Only the single newest pending entry for this exact business, installation and device is
     * ever offered, so undo runs strictly last-in-first-out for each device. If that entry needs a
     * permission the grant lacks, nothing is offered; the code does not fall back to an older
     * entry.
     */
    public static Status peek(Connection connection, DeviceGrant grant) throws SQLException {
        try (PreparedStatement latest = connection.prepareStatement("SELECT undo_id,label FROM online_undo_history WHERE business_id=? AND installation=? AND device_id=? AND undone=0 ORDER BY sequence DESC LIMIT 1")) {
            scope(latest, grant, 1);
            try (ResultSet rows = latest.executeQuery()) {
                if (!rows.next()) return new Status("", "", false);
                String id = rows.getString(1);
                String label = rows.getString(2);
                // Hide the action when the current grant lacks a recorded permission.
                try { require(connection, grant, id); return new Status(id, label, true); }
                catch (SecurityException missingPermission) { return new Status("", "", false); }
            }
        }
    }

    /**
     * The schema cache is cleared whether the undo succeeds or fails, so the next call rereads
     * table definitions.
     */
    public static String apply(Connection connection, DeviceGrant grant, String id) throws SQLException {
        try { return applyTransaction(connection, grant, id); }
        finally { SCHEMAS.remove(); }
    }

    private static String applyTransaction(Connection connection, DeviceGrant grant, String id) throws SQLException {
        // The lock is taken on the history table before the status is read, so the entry cannot
        // change between the check and the writes.
        DatabaseTransactions.lockWrites(connection, "online_undo_history");
        // Recheck under the write lock before applying anything.
        Status status = peek(connection, grant);
        // The caller's id must still be the newest undoable entry. This rejects requests that were
        // built from a stale peek.
        if (!status.canUndo() || !status.id().equals(id)) throw new SQLException("The available undo action changed. Refresh before trying again.");
        List<String> tables = tables(connection, id);
        // Authorise every recorded permission before applying any rollback.
        require(connection, grant, id);
        // Every captured row must still equal its after image. A row the action deleted passes
        // only if it is still absent, because current() then returns null, which matches the null
        // after image.
        each(connection, id, tables, row -> { if (!Objects.equals(current(connection, row), row.after())) throw new SQLException("This record changed after your action. Undo cannot replace newer work."); });
        // Each folder fingerprint is recomputed from the live data and must equal the stored one.
        // This catches edits made inside the subtree or along the ancestor chain.
        try (PreparedStatement guard = connection.prepareStatement("SELECT folder_id,parent_hint,fingerprint FROM online_undo_folder_guards WHERE undo_id=?")) {
            guard.setString(1, id);
            try (ResultSet rows = guard.executeQuery()) {
                while (rows.next()) if (!rows.getString(3).equals(folderGuard(connection, rows.getString(1), rows.getString(2)))) throw new SQLException("This folder or its linked work changed after your action. Undo cannot replace newer work.");
            }
        }
        // Deleting in reverse list order removes child rows, such as job_products, before the
        // owner rows listed ahead of them.
        List<String> deleteOrder = new ArrayList<>(tables); Collections.reverse(deleteOrder);
        // Rows with no before image were inserted by the action. Capture already pruned rows with
        // both images null, so every row reaching delete has an after image to supply its key.
        each(connection, id, deleteOrder, row -> { if (row.before() == null) delete(connection, row); });
        each(connection, id, tables, row -> {
            if (row.before() == null) return;
            JsonObject restored = row.before().deepCopy();
            // Each version counter becomes one more than the larger of the before and after
            // values. For example, before 3 and after 4 gives 5. A deleted row with before 3 gives
            // max(3, 0) + 1 = 4.
            for (String version : List.of("version", "sync_version")) if (restored.has(version)) restored.addProperty(version, Math.max(restored.get(version).getAsLong(), row.after() != null ? row.after().get(version).getAsLong() : 0L) + 1L);
            write(connection, row.table(), restored);
            // Older pending entries on this device whose after image equals this row's before
            // image are updated to the restored image. For example, if entry A changed a row from
            // v2 to v3 and entry B changed it from v3 to v4, undoing B writes v3's data with
            // version 5. A's after image is then rewritten to that, so A's check still passes.
            try (PreparedStatement update = connection.prepareStatement("UPDATE online_undo_rows SET after_json=? WHERE table_name=? AND row_key=? AND after_json=? AND undo_id IN(SELECT undo_id FROM online_undo_history WHERE business_id=? AND installation=? AND device_id=? AND undone=0 AND undo_id<>?)")) {
                update.setString(1, restored.toString()); update.setString(2, row.table()); update.setString(3, row.key());
                update.setString(4, row.before().toString()); scope(update, grant, 5); update.setString(8, id); update.executeUpdate();
            }
        });
        // Validation runs after every delete and restore, so it sees the final state. Any failure
        // throws out of this method.
        each(connection, id, tables, row -> validate(connection, row));
        // Folder fingerprints held by older pending entries are brought up to date with the rows
        // just restored.
        rebaseFolderGuards(connection, grant, id);
        SqlDataStoreSupport.appendAuditLog(connection, "undo", "workshop", id,
                "Undid " + status.label(), "Server-owned changed rows restored.");
        // Once an entry is marked undone, peek moves on to the next older pending entry.
        try (PreparedStatement update = connection.prepareStatement("UPDATE online_undo_history SET undone=1 WHERE undo_id=?")) { update.setString(1, id); update.executeUpdate(); }
        return "Undid " + status.label();
    }

    /**
     * The table list comes from the entry's stored domain. A missing entry raises an unavailable
     * error.
     */
    private static List<String> tables(Connection connection, String id) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("SELECT domain FROM online_undo_history WHERE undo_id=?")) {
            query.setString(1, id);
            try (ResultSet row = query.executeQuery()) { if (!row.next()) throw new SQLException("Undo action is unavailable."); return DOMAINS.get(row.getString(1)); }
        }
    }

    /**
     * Tables are visited in the order given, and each table's rows in rowid order, which is the
     * order capture first recorded them. A single prepared statement is rebound for each table.
     */
    private static void each(Connection connection, String id, List<String> tables, RowAction action) throws SQLException {
        try (PreparedStatement rows = connection.prepareStatement("SELECT row_key,before_json,after_json FROM online_undo_rows WHERE undo_id=? AND table_name=? ORDER BY rowid")) {
            for (String table : tables) {
                rows.setString(1, id); rows.setString(2, table);
                try (ResultSet row = rows.executeQuery()) { while (row.next()) action.apply(new Delta(table, row.getString(1), parse(row.getString(2)), parse(row.getString(3)))); }
            }
        }
    }

    /**
     * Every stored permission is passed to the grant. peek treats a SecurityException thrown from
     * here as meaning no undo is available.
     */
    private static void require(Connection connection, DeviceGrant grant, String id) throws SQLException {
        try (PreparedStatement permissions = connection.prepareStatement("SELECT permission FROM online_undo_permissions WHERE undo_id=?")) {
            permissions.setString(1, id);
            try (ResultSet rows = permissions.executeQuery()) { while (rows.next()) grant.require(rows.getString(1)); }
        }
    }

    /**
     * The permission names describe the undo action. Undoing an insert (no before image) is a
     * delete, and undoing a delete is a create. Tables are assigned to areas: filing_customers
     * maps to customers, other filing_ tables to filing, names starting with job to jobs, and
     * everything else to library. For example, a changed products row needs library.read and
     * library.update.
     */
    private static Set<String> permissions(Connection c, String id, Delta d) throws SQLException {
        HashSet<String> result = new HashSet<>(); String area = d.table().startsWith("filing_")?(d.table().equals("filing_customers")?"customers":"filing"):(d.table().startsWith("job")?"jobs":"library");
        if (d.table().equals("filing_job_customers")) return Set.of("jobs.update","customers.read"); result.add(area+".read"); String action=d.before()==null?"delete":d.after()==null?"create":"update";
        String[] owner=switch(d.table()){case "job_products","job_summary_lines","job_group_members","job_customer_updates"->new String[]{"jobs","job_name"};case "product_parts","product_custom_fields","product_cut_time_samples"->new String[]{"products","product_name"};case "part_group_members"->new String[]{"parts","part_name"};default->null;};
        if (owner != null) {
            // For child rows the action defaults to an update of the owner. The owner key is built
            // as a one-element array of the owner name, such as ["J1"], and matched as text
            // against the owner table's captured row key. If the owner row was captured in the
            // same entry, the owner's own undo action is used instead.
            JsonArray ownerKey=new JsonArray(); ownerKey.add((d.before()!=null?d.before():d.after()).get(owner[1])); action="update";
            try (PreparedStatement ownerRow=c.prepareStatement("SELECT before_json,after_json FROM online_undo_rows WHERE undo_id=? AND table_name=? AND row_key=?")) {
                ownerRow.setString(1,id);ownerRow.setString(2,owner[0]);ownerRow.setString(3,ownerKey.toString());
                try(ResultSet row=ownerRow.executeQuery()){if(row.next())action=row.getString(1)==null?"delete":row.getString(2)==null?"create":"update";}
            }
            // Reverting customer updates on a job that is itself only being updated requires
            // jobs.notes rather than jobs.update.
            if (d.table().equals("job_customer_updates") && action.equals("update")) action="notes";
        }
        // In the filing area, removing a row on undo requires the archive permission rather than
        // delete.
        if (area.equals("filing") && action.equals("delete")) action="archive";
        result.add(area+"."+action);
        // Restoring a job whose before image was completed additionally requires jobs.complete.
        if (d.table().equals("jobs") && d.before()!=null && d.before().get("completed").getAsInt() != 0) result.add("jobs.complete");
        if (d.table().equals("filing_documents")) {
            // A document that the undo removes, or whose archived flag differs between its two
            // images, requires filing.archive.
            if (d.before()!=null && (d.after()==null || !Objects.equals(d.before().get("archived"), d.after().get("archived")))) result.add("filing.archive");
            for (JsonObject row : new JsonObject[]{d.before(), d.after()}) if (row != null) {
                // Both images are checked, so a link present either before or after the action
                // adds the job or customer permissions.
                if (!row.get("job_uid").getAsString().isBlank()) {
                    result.add("jobs.read");
                    result.add("jobs.update");
                }
                if (!row.get("customer_id").getAsString().isBlank()) result.add("customers.read");
            }
        }
        if (d.table().equals("filing_folders")) {
            for (JsonObject row : new JsonObject[]{d.before(), d.after()}) {
                if (row == null) continue;
                // A folder linked to a job, or placed under a job folder, needs job permissions too.
                if (!row.get("job_uid").getAsString().isBlank() || jobAncestor(c, row.get("parent_id").getAsString())) {
                    result.add("jobs.read");
                    result.add("jobs.update");
                }
            }
        }
        return result;
    }

    /**
     * The walk starts at the given parent, not at the folder itself, and stops at a blank parent
     * id. It returns true at the first ancestor with a non-blank job_uid. It throws if a folder is
     * revisited or an ancestor is missing.
     */
    private static boolean jobAncestor(Connection c, String parent) throws SQLException {
        HashSet<String> path=new HashSet<>();
        while(!parent.isBlank()){
            if(!path.add(parent)) throw new SQLException("The folder hierarchy contains a cycle.");
            try(PreparedStatement q=c.prepareStatement("SELECT parent_id,job_uid FROM filing_folders WHERE folder_id=?")){q.setString(1,parent);try(ResultSet r=q.executeQuery()){if(!r.next())throw new SQLException("The folder destination no longer exists.");if(!r.getString(2).isBlank())return true;parent=r.getString(1);}}
        }
        return false;
    }

    /** Fingerprints the folder's subtree contents and its ancestor chain. */
    private static String folderGuard(Connection c, String id, String parentHint) throws SQLException {
        return folderGuard(c, id, parentHint, "");
    }

    /**
     * Hashes the subtree's folder and document rows as JSON, then the ancestor rows from
     * parentHint upward. When originalUndoId is non-empty, each row that entry recorded
     * contributes its before image in place of its current values.
     */
    private static String folderGuard(Connection c, String id, String parentHint, String originalUndoId) throws SQLException {
        MessageDigest digest; try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
        // The recursive query collects the folder and all of its descendants by parent_id. UNION
        // removes duplicates, so a cycle does not loop forever.
        String cte = "WITH RECURSIVE subtree(id) AS(SELECT folder_id FROM filing_folders WHERE folder_id=? UNION SELECT f.folder_id FROM filing_folders f JOIN subtree s ON f.parent_id=s.id) ";
        for (String table : List.of("filing_folders", "filing_documents")) {
            String key = table.equals("filing_folders") ? "folder_id" : "document_id";
            String where = "folder_id IN(SELECT id FROM subtree)";
            try (PreparedStatement rows = c.prepareStatement(cte + "SELECT " + guardJson(c, table, originalUndoId) + " FROM " + table + " WHERE " + where + " ORDER BY " + key)) {
                // The CTE's folder id is parameter 1. When a substituted image is used, the
                // guardJson subquery in the SELECT list comes next as parameter 2.
                rows.setString(1, id); if (!originalUndoId.isEmpty()) rows.setString(2, originalUndoId);
                // Each row is prefixed with its table name and ends with a newline, so rows from
                // the two tables cannot run together into the same bytes.
                try (ResultSet row = rows.executeQuery()) { while (row.next()) digest.update((table + ":" + row.getString(1) + "\n").getBytes(StandardCharsets.UTF_8)); }
            }
        }
        HashSet<String> seen = new HashSet<>(); String cursor = parentHint;
        while (!cursor.isBlank()) {
            if (!seen.add(cursor)) throw new SQLException("The folder hierarchy contains a cycle.");
            try (PreparedStatement row = c.prepareStatement("SELECT parent_id," + guardJson(c, "filing_folders", originalUndoId) + " FROM filing_folders WHERE folder_id=?")) {
                // In this query the guardJson placeholder sits before the WHERE clause, so the
                // undo id is bound first and the folder id second.
                int next = 1; if (!originalUndoId.isEmpty()) row.setString(next++, originalUndoId); row.setString(next, cursor);
                try (ResultSet values = row.executeQuery()) {
                    // A missing ancestor is hashed as a marker and ends the walk, so a later
                    // change to that folder also changes the fingerprint.
                    if (!values.next()) { digest.update(("missing:" + cursor + "\n").getBytes(StandardCharsets.UTF_8)); break; }
                    digest.update(("ancestor:" + values.getString(2) + "\n").getBytes(StandardCharsets.UTF_8)); cursor = values.getString(1);
                }
            }
        }
        // The result is the SHA-256 digest as 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Returns an SQL expression that builds a row as JSON. With an undo id, it looks up that
     * entry's recorded before image for the same key, with columns qualified by the outer table
     * name. It falls back to the current row when that image is absent or null, as it is for
     * inserted rows. This adds exactly one placeholder.
     */
    private static String guardJson(Connection c, String table, String originalUndoId) throws SQLException { String current = json(table, columns(c, table)); if (originalUndoId.isEmpty()) return current; String key = "json_array(" + String.join(",", keys(c, table).stream().map(column -> table + "." + quote(column)).toList()) + ")"; return "COALESCE((SELECT before_json FROM online_undo_rows WHERE undo_id=? AND table_name='" + table + "' AND row_key=" + key + ")," + current + ")"; }

    /**
     * Only this device's other pending entries are considered. A stored fingerprint is replaced
     * only when it equals the fingerprint of the current data with the just-undone entry's before
     * images substituted in, meaning nothing else changed apart from the restore. Guards that do
     * not match are left as they are.
     */
    private static void rebaseFolderGuards(Connection c, DeviceGrant grant, String appliedUndoId) throws SQLException {
        try (PreparedStatement rows = c.prepareStatement("SELECT g.undo_id,g.folder_id,g.parent_hint,g.fingerprint FROM online_undo_folder_guards g JOIN online_undo_history h ON h.undo_id=g.undo_id WHERE h.business_id=? AND h.installation=? AND h.device_id=? AND h.undone=0 AND h.undo_id<>?")) {
            scope(rows, grant, 1); rows.setString(4, appliedUndoId);
            try (ResultSet values = rows.executeQuery()) { while (values.next()) { String id=values.getString(1), folder=values.getString(2), parent=values.getString(3); if (!values.getString(4).equals(folderGuard(c, folder, parent, appliedUndoId))) continue; try (PreparedStatement update = c.prepareStatement("UPDATE online_undo_folder_guards SET fingerprint=? WHERE undo_id=? AND folder_id=?")) { update.setString(1, folderGuard(c, folder, parent)); update.setString(2,id); update.setString(3,folder); update.executeUpdate(); } } }
        }
    }

    /**
     * The SELECT * result is rebuilt in schema column order. Numbers are kept as numbers, SQL NULL
     * becomes JSON null and other values become strings, so the object can be compared with the
     * captured images.
     */
    private static JsonObject current(Connection c, Delta d) throws SQLException {
        // Reads the row's current values by its primary key, or null when it no longer exists.
        JsonObject key = d.after()!=null ? d.after() : d.before(); List<String> keys=keys(c, d.table());
        try (PreparedStatement query = c.prepareStatement("SELECT * FROM " + quote(d.table()) + " WHERE " + where(keys))) {
            // Key values are bound in primary-key order, matching the order of placeholders
            // produced by where().
            int index=1; for (String field: keys) bind(query, index++, key.get(field));
            try (ResultSet row = query.executeQuery()) { if (!row.next()) return null; JsonObject result=new JsonObject(); for (String column: columns(c, d.table())) { Object value=row.getObject(column); if(value==null) result.add(column, JsonNull.INSTANCE); else if(value instanceof Number n) result.addProperty(column,n); else result.addProperty(column,value.toString()); } return result; }
        }
    }

    /**
     * Only called for inserted rows, so the key comes from the after image.
     */
    private static void delete(Connection c, Delta d) throws SQLException { List<String> keys=keys(c, d.table()); try (PreparedStatement sql=c.prepareStatement("DELETE FROM " + quote(d.table()) + " WHERE " + where(keys))) { int index=1; for(String key:keys) bind(sql,index++,d.after().get(key)); sql.executeUpdate(); } }

    /**
     * An upsert keyed on the primary key. For a table with columns id, name and version keyed on
     * id, it produces ON CONFLICT("id") DO UPDATE SET
     * "name"=excluded."name","version"=excluded."version". When every column is part of the key,
     * it uses DO NOTHING.
     */
    private static void write(Connection c, String table, JsonObject row) throws SQLException {
        List<String> columns=columns(c, table), keys=keys(c, table);
        String update=String.join(",", columns.stream().filter(column->!keys.contains(column)).map(column->quote(column)+"=excluded."+quote(column)).toList());
        try (PreparedStatement sql=c.prepareStatement("INSERT INTO " + quote(table) + "(" + String.join(",", columns.stream().map(ServerUndoHistory::quote).toList()) + ") VALUES(" + String.join(",", Collections.nCopies(columns.size(), "?")) + ") ON CONFLICT(" + String.join(",", keys.stream().map(ServerUndoHistory::quote).toList()) + ") " + (update.isEmpty()?"DO NOTHING":"DO UPDATE SET "+update))) { for(int i=0;i<columns.size();i++) bind(sql,i+1,row.get(columns.get(i))); sql.executeUpdate(); }
    }

    private static void validate(Connection c, Delta d) throws SQLException {
        // A folder that the undo removes must have no child folders or documents left. A restored
        // folder's parent chain must reach the root without looping or reaching a missing folder.
        // No other folder under the same parent may use its name when compared case-insensitively.
        if (d.table().equals("filing_folders")) { String id=(d.before()!=null?d.before():d.after()).get("folder_id").getAsString(); if(d.before()==null){absent(c,"SELECT 1 FROM filing_folders WHERE parent_id=?",id);absent(c,"SELECT 1 FROM filing_documents WHERE folder_id=?",id);} else { JsonObject f=d.before(); String parent=f.get("parent_id").getAsString(); HashSet<String> seen=new HashSet<>(); seen.add(id); while(!parent.isBlank()){ if(!seen.add(parent)) throw new SQLException("The folder hierarchy changed. Undo cannot create a cycle."); try(PreparedStatement q=c.prepareStatement("SELECT parent_id FROM filing_folders WHERE folder_id=?")){q.setString(1,parent);try(ResultSet r=q.executeQuery()){if(!r.next())throw new SQLException("The folder destination no longer exists."); parent=r.getString(1);}}} try(PreparedStatement q=c.prepareStatement("SELECT 1 FROM filing_folders WHERE parent_id=? AND lower(name)=lower(?) AND folder_id<>?")){q.setString(1,f.get("parent_id").getAsString());q.setString(2,f.get("name").getAsString());q.setString(3,id);try(ResultSet r=q.executeQuery()){if(r.next())throw new SQLException("Another folder now uses that name.");}} }}
        // A customer that the undo removes must have no job or document links left. A restored
        // job, part or product fails if another row's name matches its name ignoring case but
        // differs in exact text. A restored job's uid also must not belong to a job with a
        // different name.
        if (d.table().equals("filing_customers") && d.before()==null){String id=d.after().get("customer_id").getAsString(); absent(c,"SELECT 1 FROM filing_job_customers WHERE customer_id=?",id); absent(c,"SELECT 1 FROM filing_documents WHERE customer_id=?",id);}        if (Set.of("jobs","parts","products").contains(d.table()) && d.before()!=null) { String name=d.before().get("name").getAsString(); try(PreparedStatement q=c.prepareStatement("SELECT 1 FROM " + quote(d.table()) + " WHERE lower(name)=lower(?) AND name<>?")){q.setString(1,name);q.setString(2,name);try(ResultSet r=q.executeQuery()){if(r.next())throw new SQLException("Another record now uses that name.");}} if(d.table().equals("jobs")){String uid=d.before().get("job_uid").getAsString(); if(!uid.isBlank()) try(PreparedStatement q=c.prepareStatement("SELECT 1 FROM jobs WHERE job_uid=? AND name<>?")){q.setString(1,uid);q.setString(2,name);try(ResultSet r=q.executeQuery()){if(r.next())throw new SQLException("This job now exists under another name.");}}}}
    }

    /**
     * Throws as soon as the query returns any row for the id.
     */
    private static void absent(Connection c,String sql,String id)throws SQLException{try(PreparedStatement q=c.prepareStatement(sql)){q.setString(1,id);try(ResultSet r=q.executeQuery()){if(r.next())throw new SQLException("Newer linked work prevents this undo.");}}}
    private static Schema schema(Connection connection, String table) throws SQLException { Schema cached=SCHEMAS.get().get(table); if(cached!=null) return cached; ArrayList<String> columns=new ArrayList<>(); TreeMap<Integer,String> keys=new TreeMap<>(); try(Statement q=connection.createStatement(); ResultSet info=q.executeQuery("PRAGMA table_info("+quote(table)+")")){ while(info.next()){ if(info.getString("type").equalsIgnoreCase("BLOB")) throw new SQLException("Original file content cannot enter undo history."); columns.add(info.getString("name")); if(info.getInt("pk")>0) keys.put(info.getInt("pk"),info.getString("name"));}} if(columns.isEmpty()||keys.isEmpty())throw new SQLException("Missing undo schema or identity."); Schema result=new Schema(List.copyOf(columns),List.copyOf(keys.values())); SCHEMAS.get().put(table,result); return result; }
    private static List<String> columns(Connection c,String table)throws SQLException{return schema(c,table).columns();}
    private static List<String> keys(Connection c,String table)throws SQLException{return schema(c,table).keys();}
    /**
     * Produces json_object('col',PREFIX."col",...). Passing each column through quote checks its
     * name against the allowed pattern before it is used as the literal key.
     */
    private static String json(String prefix, List<String> columns){return "json_object("+String.join(",",columns.stream().map(column->"'"+column+"',"+prefix+"."+quote(column)).toList())+")";}
    /**
     * For keys a and b this produces "a"=? AND "b"=?; parameters are bound in the same order.
     */
    private static String where(List<String> keys){return String.join(" AND ",keys.stream().map(key->quote(key)+"=?").toList());}
    /**
     * Only names made of lowercase letters, digits and underscores that do not start with a digit
     * are accepted; anything else throws.
     */
    private static String quote(String identifier){if(!identifier.matches("[a-z_][a-z_0-9]*"))throw new IllegalArgumentException("Invalid undo schema.");return "\""+identifier+"\"";}
    /**
     * JSON null or a missing value is bound as SQL NULL. Numbers are bound as BigDecimal, and
     * every other primitive is bound as its string form.
     */
    private static void bind(PreparedStatement sql,int index,JsonElement value)throws SQLException{if(value==null||value.isJsonNull())sql.setObject(index,null);else if(value.getAsJsonPrimitive().isNumber())sql.setBigDecimal(index,value.getAsBigDecimal());else sql.setString(index,value.getAsString());}
    private static JsonObject parse(String value){return value==null?null:JsonParser.parseString(value).getAsJsonObject();}
    /**
     * Binds the business, installation and device ids to three consecutive parameters, starting at
     * the given index.
     */
    private static void scope(PreparedStatement sql,DeviceGrant g,int start)throws SQLException{sql.setString(start,g.businessId());sql.setString(start+1,g.installationId());sql.setString(start+2,g.deviceId());}
}

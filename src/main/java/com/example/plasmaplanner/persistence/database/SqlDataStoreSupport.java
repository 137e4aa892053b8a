/*
 * Gathers checks the SQL stores run before writing: rows that must or must not exist, a table that
 * must be empty, an app setting with an expected value, and optimistic checks that a named record
 * still matches what the client last read. It also runs work in a transaction, locks every table
 * that copies a reference's name, and appends audit rows. Name lookups apply lower() to both
 * sides, so they ignore case as the database's lower() defines it. Each check reports failure by
 * throwing SQLException, which callers running inside inTransaction leave to
 * DatabaseTransactions.run.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.sync.OfflineSyncSupport;
import com.example.plasmaplanner.sync.SyncMergeSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

final class SqlDataStoreSupport {
    private SqlDataStoreSupport() {
    }

    @FunctionalInterface
    interface SqlOperation {
        void apply(Connection connection) throws SQLException;
    }

    /**
     * Adapts an SqlOperation to DatabaseTransactions.run through a method reference; commit and
     * rollback are left to that method.
     */
    static void inTransaction(Connection connection, SqlOperation operation) throws SQLException {
        DatabaseTransactions.run(connection, operation::apply);
    }

    static void ensureRowExists(Connection connection,
                                String tableName,
                                String columnName,
                                String value)
            throws SQLException {
        // Matches ignoring case, so a stored 'Steel' satisfies a check for 'steel'; one matching
        // row is enough.
        String sql = "SELECT 1 FROM " + tableName + " WHERE lower(" + columnName + ") = lower(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new SQLException("Expected " + tableName
                            + " row was missing from local cache: " + value);
                }
            }
        }
    }

    static void requireExpectedReference(Connection connection,
                                         String table,
                                         String name,
                                         String expectedPayload,
                                         String currentPayload)
            throws SQLException {
        int matches;
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT COUNT(*) FROM " + table + " WHERE lower(name)=lower(?)")) {
            query.setString(1, name);
            try (ResultSet rows = query.executeQuery()) {
                // COUNT(*) returns one row; the fallback to 0 only covers an empty result.
                matches = rows.next() ? rows.getInt(1) : 0;
            }
        }
        // A null expected payload means the name must be free (0 matches); a non-null one needs
        // exactly one match and payloadsEquivalent to hold. Example: expected null with one
        // existing row fails, and an expected payload with two rows differing only in case also
        // fails. The stored row is not read here; currentPayload comes from the caller.
        boolean allowed = expectedPayload == null
                ? matches == 0
                : matches == 1
                && SyncMergeSupport.payloadsEquivalent(expectedPayload, currentPayload);
        if (!allowed) {
            throw new SQLException("This record changed, was deleted, or its name is "
                    + "already in use. Reload before saving; nothing was overwritten.");
        }
    }

    static void requireRenameTargetAvailable(Connection connection,
                                             String table,
                                             String original,
                                             String updated) throws SQLException {
        // A rename to the same name or a change of case only skips the lookup, which would
        // otherwise find the record itself and refuse; a null original always runs the check.
        if (original != null && original.equalsIgnoreCase(updated)) {
            return;
        }
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT 1 FROM " + table + " WHERE lower(name)=lower(?)")) {
            query.setString(1, updated);
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) {
                    throw new SQLException(
                            "A different record already uses that name. Choose another name.");
                }
            }
        }
    }

    /** Reference renames lock every table that copies the visible name. */
    static void lockReferenceRename(Connection connection, boolean part) throws SQLException {
        // The locks are always taken in the same order, jobs, products, then the two part tables
        // when part is true, then stock_items.
        DatabaseTransactions.lockWrites(connection, "jobs");
        DatabaseTransactions.lockWrites(connection, "products");
        if (part) {
            DatabaseTransactions.lockWrites(connection, "parts");
            DatabaseTransactions.lockWrites(connection, "part_groups");
        }
        DatabaseTransactions.lockWrites(connection, "stock_items");
    }

    static void ensureRowMissing(Connection connection, String tableName, String columnName, String value)
            throws SQLException {
        String sql = "SELECT 1 FROM " + tableName + " WHERE lower(" + columnName + ") = lower(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    throw new SQLException("Expected " + tableName
                            + " row to be absent from local cache: " + value);
                }
            }
        }
    }

    /**
     * LIMIT 1 stops at the first row; any row at all fails the check.
     */
    static void ensureTableEmpty(Connection connection, String tableName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM " + tableName + " LIMIT 1");
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                throw new SQLException("Expected " + tableName
                        + " to be empty in the local cache.");
            }
        }
    }

    static void ensureAppSettingValue(Connection connection, String settingKey, String expectedValue)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT setting_value FROM app_settings WHERE setting_key = ?")) {
            statement.setString(1, settingKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new SQLException("Expected app setting row was missing from local cache: " + settingKey);
                }
                String actualValue = resultSet.getString("setting_value");
                // null and the empty string count as equal on both sides; otherwise the comparison
                // is exact and case-sensitive.
                String safeExpectedValue = expectedValue == null ? "" : expectedValue;
                String safeActualValue = actualValue == null ? "" : actualValue;
                if (!safeExpectedValue.equals(safeActualValue)) {
                    throw new SQLException("Local cache app setting mismatch for " + settingKey);
                }
            }
        }
    }

    static void appendAuditLog(Connection connection,
                               String actionType,
                               String entityType,
                               String entityKey,
                               String summary,
                               String details)
            throws SQLException {
        // When auditing does not apply the method returns without writing or raising, so callers
        // need no check of their own.
        if (!shouldWriteAuditLog(connection)) {
            return;
        }
        String sql = """
                INSERT INTO audit_log(
                    entry_id, changed_at, device_name, machine_name, user_name, action_type,
                    entity_type, entity_key, summary, details)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // A random UUID gives every row its own key, so two entries written in the same
            // instant do not collide on the primary key.
            statement.setString(1, UUID.randomUUID().toString());
            statement.setString(2, OfflineSyncSupport.now());
            statement.setString(3, DatabaseEnvironment.deviceName());
            statement.setString(4, DatabaseEnvironment.defaultDeviceName());
            statement.setString(5, AuditActor.name());
            // Null caller fields become '', matching the NOT NULL columns.
            statement.setString(6, actionType == null ? "" : actionType);
            statement.setString(7, entityType == null ? "" : entityType);
            statement.setString(8, entityKey == null ? "" : entityKey);
            statement.setString(9, summary == null ? "" : summary);
            statement.setString(10, details == null ? "" : details);
            statement.executeUpdate();
        }
    }

    /** Audit rows are written only inside a server request or to a PostgreSQL database. */
    private static boolean shouldWriteAuditLog(Connection connection) throws SQLException {
        if (ServerRequestContext.active()) return true;
        String url = connection.getMetaData().getURL();
        // A null URL counts as not PostgreSQL; lower-casing makes the prefix test ignore case.
        return url != null && url.toLowerCase().startsWith("jdbc:postgresql:");
    }
}

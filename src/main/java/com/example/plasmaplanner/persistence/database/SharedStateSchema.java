/*
 * Creates the sync_state key-value table and the app_settings and audit_log tables when they are
 * absent, then calls addColumnIfMissing for each non-key column of the last two. Every such column
 * is TEXT NOT NULL with an empty-string default, so a column added to a table with rows fills
 * those rows with '' and inserts may leave it out. Each statement can run again on a database that
 * already has the tables.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Defines sync, application setting and audit tables. */
final class SharedStateSchema {
    private SharedStateSchema() {
    }

    /**
     * Uses the caller's statement for all DDL and does not close it; the connection is passed on
     * only for the column checks.
     */
    static void create(Connection connection, Statement statement) throws SQLException {
        createSyncState(statement);
        createAppSettings(connection, statement);
        createAuditLog(connection, statement);
    }

    /**
     * sync_state gets no column pass, so an existing table keeps whatever columns it was created
     * with.
     */
    private static void createSyncState(Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS sync_state (
                    key_name TEXT PRIMARY KEY,
                    value TEXT NOT NULL
                )
                """);
    }

    private static void createAppSettings(Connection c, Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS app_settings (
                    setting_key TEXT PRIMARY KEY,
                    setting_value TEXT NOT NULL DEFAULT '',
                    updated_at TEXT NOT NULL DEFAULT ''
                )
                """);
        // CREATE TABLE IF NOT EXISTS does nothing to an existing table, so these calls cover an
        // app_settings table created earlier without these columns; the NOT NULL DEFAULT '' form
        // lets such a column be added to a table that already has rows.
        DatabaseSchema.addColumnIfMissing(c, statement, "app_settings", "setting_value", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "app_settings", "updated_at", "TEXT NOT NULL DEFAULT ''");
    }

    private static void createAuditLog(Connection c, Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS audit_log (
                    entry_id TEXT PRIMARY KEY,
                    changed_at TEXT NOT NULL DEFAULT '',
                    device_name TEXT NOT NULL DEFAULT '',
                    machine_name TEXT NOT NULL DEFAULT '',
                    user_name TEXT NOT NULL DEFAULT '',
                    action_type TEXT NOT NULL DEFAULT '',
                    entity_type TEXT NOT NULL DEFAULT '',
                    entity_key TEXT NOT NULL DEFAULT '',
                    summary TEXT NOT NULL DEFAULT '',
                    details TEXT NOT NULL DEFAULT ''
                )
                """);
        // Every column of the CREATE statement except the entry_id key is checked here, in the
        // same order.
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "changed_at", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "device_name", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "machine_name", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "user_name", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "action_type", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "entity_type", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "entity_key", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "summary", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(c, statement, "audit_log", "details", "TEXT NOT NULL DEFAULT ''");
    }
}

/*
 * Builds the whole schema on one connection: SQLite settings first, then each area's tables
 * through its own schema class, then PostgreSQL-only job_number migrations. addColumnIfMissing is
 * a package-visible helper for adding columns. Table and column names spliced into DDL here are
 * checked by assertSafeSqlIdentifier.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Creates and migrates the database structures used across the application. */
final class DatabaseSchema {
    private DatabaseSchema() {
    }

    static void initialize(Connection connection, Statement statement, DatabaseConfiguration config) throws SQLException {
        // foreign_keys is a per-connection SQLite setting, so it is applied before any table is
        // created on this connection. WAL mode is stored in the database file itself.
        configureSqlite(statement, config);
        WorkshopJobSchema.create(connection, statement);
        InventoryAndReferenceSchema.create(connection, statement);
        SharedStateSchema.create(connection, statement);
        DeliverySchema.create(connection, statement);
        FilingSchema.create(connection, statement, config);
        // These run after the creators. If a table or its job_number column is absent, the
        // metadata lookup finds nothing and the table is left alone.
        widenJobNumberColumnToText(connection, statement, config, "jobs");
        widenJobNumberColumnToText(connection, statement, config, "delivery_route_stops");
    }

    private static void configureSqlite(Statement statement, DatabaseConfiguration config) throws SQLException {
        if (config.isSqlite()) {
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA journal_mode = WAL");
        }
    }

    /** Alters an existing PostgreSQL integer job-number column to text if needed. */
    private static void widenJobNumberColumnToText(
            Connection connection,
            Statement statement,
            DatabaseConfiguration targetConfig,
            String tableName
    ) throws SQLException {
        if (!targetConfig.isPostgres()) {
            return;
        }
        assertSafeSqlIdentifier(tableName, "table name");
        boolean isIntegerType = false;
        try (ResultSet columns = connection.getMetaData().getColumns(null, null, tableName, "job_number")) {
            if (columns.next()) {
                int dataType = columns.getInt("DATA_TYPE");
                // Any integer JDBC type counts, so a SMALLINT or BIGINT column is converted too. A
                // column that is already text is skipped, which makes the migration repeatable.
                isIntegerType = dataType == java.sql.Types.INTEGER
                        || dataType == java.sql.Types.BIGINT
                        || dataType == java.sql.Types.SMALLINT
                        || dataType == java.sql.Types.TINYINT;
            }
        }
        if (isIntegerType) {
            // USING job_number::text keeps existing values, so 42 becomes '42'. The default is
            // then set to an empty string to suit the new type.
            statement.execute("ALTER TABLE " + tableName + " ALTER COLUMN job_number TYPE text USING job_number::text");
            statement.execute("ALTER TABLE " + tableName + " ALTER COLUMN job_number SET DEFAULT ''");
        }
    }

    static boolean addColumnIfMissing(Connection connection, Statement statement, String tableName, String columnName, String columnDefinition)
            throws SQLException {
        assertSafeSqlIdentifier(tableName, "table name");
        assertSafeSqlIdentifier(columnName, "column name");
        // Returns false when the column already exists and true after adding it, so repeated
        // startups add it only once.
        try (ResultSet columns = connection.getMetaData().getColumns(null, null, tableName, columnName)) {
            if (columns.next()) {
                return false;
            }
            statement.execute("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
            return true;
        }
    }

    private static void assertSafeSqlIdentifier(String value, String label) {
        // Identifiers cannot be bound as parameters, so they are checked before concatenation:
        // "delivery_route_stops" passes, while "1jobs" or "job-number" fails.
        if (value == null || !value.matches("^[A-Za-z_][A-Za-z0-9_]*$")) {
            throw new IllegalArgumentException(label + " must only contain letters, numbers, and underscores, and must not start with a number.");
        }
    }
}

package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Runs JDBC work as one transaction and takes table write locks inside it. */
public final class DatabaseTransactions {
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private DatabaseTransactions() {
    }

    @FunctionalInterface
    public interface Operation {
        void apply(Connection connection) throws SQLException;
    }

    /**
     * With auto-commit on, the operation runs as one transaction that commits on success, rolls
     * back on any failure and then restores auto-commit. With auto-commit already off, for example
     * on a server request connection that refuses commit and setAutoCommit, it joins the caller's
     * transaction under a savepoint, so a failure undoes only its own changes. The failure is
     * always rethrown unchanged.
     */
    public static void run(Connection connection, Operation operation) throws SQLException {
        if (!connection.getAutoCommit()) {
            Savepoint savepoint = connection.setSavepoint();
            try {
                operation.apply(connection);
            } catch (Throwable failure) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (SQLException rollback) {
                    failure.addSuppressed(rollback);
                }
                throw failure;
            }
            connection.releaseSavepoint(savepoint);
            return;
        }
        connection.setAutoCommit(false);
        try {
            operation.apply(connection);
            connection.commit();
        } catch (Throwable failure) {
            try {
                connection.rollback();
            } catch (SQLException rollback) {
                failure.addSuppressed(rollback);
            }
            try {
                connection.setAutoCommit(true);
            } catch (SQLException restore) {
                failure.addSuppressed(restore);
            }
            throw failure;
        }
        connection.setAutoCommit(true);
    }

    public static void lockWrites(Connection connection, String table) throws SQLException {
        lockWrites(connection, List.of(table));
    }

    /**
     * Takes the write lock covering the tables for the rest of the current transaction, so call it
     * before the reads it protects. SQLite has one write lock for the whole database, which a
     * no-op UPDATE takes. Other databases lock each table in EXCLUSIVE mode, which still allows
     * plain reads. The names become part of the SQL text, so each must be a plain identifier.
     */
    public static void lockWrites(Connection connection, List<String> tables) throws SQLException {
        for (String table : tables) {
            if (table == null || !IDENTIFIER.matcher(table).matches()) {
                throw new SQLException("Invalid table name for a write lock: " + table);
            }
        }
        boolean sqlite = connection.getMetaData()
                .getDatabaseProductName()
                .toLowerCase(Locale.ROOT)
                .contains("sqlite");
        try (Statement statement = connection.createStatement()) {
            for (String table : tables) {
                statement.executeUpdate(sqlite
                        ? "UPDATE " + table + " SET rowid = rowid WHERE 0"
                        : "LOCK TABLE " + table + " IN EXCLUSIVE MODE");
            }
        }
    }
}

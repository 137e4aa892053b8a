/*
 * Creates and opens SQLite workshop databases for tests. create builds workshop.db in a folder
 * with the full schema and returns its path. open returns a connection wrapped by StoredSqlite,
 * with a lock wait and foreign keys set.
 */
package com.example.plasmaplanner.persistence.database;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** Opens a workshop database file the way the host's HostDatabase does. */
public final class SqliteWorkshop {
    private record Config(String url) implements DatabaseConfiguration {
        @Override public String user() { return ""; }
        @Override public String password() { return ""; }
    }

    private SqliteWorkshop() {}

    /** A new workshop.db in the folder, with the full workshop schema. */
    public static Path create(Path folder) throws SQLException {
        Path file = folder.resolve("workshop.db");
        try (Connection connection = open(file)) {
            WorkshopSchema.initialize(connection, new Config("jdbc:sqlite:" + file));
        }
        return file;
    }

    public static Connection open(Path file) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
        try (Statement statement = connection.createStatement()) {
            // SQLite waits up to 10,000 ms for a lock before failing, and foreign key enforcement
            // is set per connection, so both are applied on every open.
            statement.execute("PRAGMA busy_timeout=10000");
            statement.execute("PRAGMA foreign_keys=ON");
        }
        return StoredSqlite.wrap(connection);
    }
}

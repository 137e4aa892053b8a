package com.example.plasmaplanner.persistence.database;

/** Database endpoint needed to open one SQLite or PostgreSQL connection. */
public interface DatabaseConfiguration {
    String url();

    String user();

    String password();

    /**
     * The type is decided only by URL prefix. Any other URL is neither SQLite nor PostgreSQL.
     */
    default boolean isSqlite() { return url().startsWith("jdbc:sqlite:"); }
    default boolean isPostgres() { return url().startsWith("jdbc:postgresql:"); }

    static DatabaseConfiguration localSqlite() {
        return DatabaseEnvironment.localDatabase();
    }
}

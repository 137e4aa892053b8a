/*
 * Creates the filing archive tables and indexes with IF NOT EXISTS, so running it again changes
 * nothing that already exists. It then adds columns that older tables may lack, and finally seeds
 * the system folders, which needs the tables created above.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Creates the relational document archive tables. */
final class FilingSchema {
    private FilingSchema() {}

    static void create(Connection c, Statement s,
                       DatabaseConfiguration config) throws SQLException {
        s.execute("""
CREATE TABLE IF NOT EXISTS filing_customers (
    customer_id TEXT PRIMARY KEY, name TEXT NOT NULL,
    account_reference TEXT NOT NULL DEFAULT '', email TEXT NOT NULL DEFAULT '',
    phone TEXT NOT NULL DEFAULT '', address TEXT NOT NULL DEFAULT '',
    notes TEXT NOT NULL DEFAULT '', version INTEGER NOT NULL DEFAULT 1
)
""");
        s.execute("""
CREATE TABLE IF NOT EXISTS filing_folders (
    folder_id TEXT PRIMARY KEY, parent_id TEXT NOT NULL DEFAULT '', name TEXT NOT NULL,
    job_uid TEXT NOT NULL DEFAULT '', system_folder INTEGER NOT NULL DEFAULT 0,
    version INTEGER NOT NULL DEFAULT 1
)
""");
        // Sibling folder names must differ ignoring case, so "Receipts" and "receipts" under one
        // parent clash, matching the store's own name check.
        s.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_filing_folders_sibling "
                + "ON filing_folders(parent_id,lower(name))");
        // Partial index: at most one folder per non-empty job_uid, while any number of folders may
        // have an empty one.
        s.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_filing_folders_job "
                + "ON filing_folders(job_uid) WHERE job_uid<>''");
        s.execute("""
CREATE TABLE IF NOT EXISTS filing_documents (
    document_id TEXT PRIMARY KEY, title TEXT NOT NULL, filename TEXT NOT NULL,
    media_type TEXT NOT NULL, byte_size BIGINT NOT NULL, sha256 TEXT NOT NULL,
    created_at TEXT NOT NULL, category TEXT NOT NULL DEFAULT 'Unfiled',
    notes TEXT NOT NULL DEFAULT '', job_uid TEXT NOT NULL DEFAULT '',
    customer_id TEXT NOT NULL DEFAULT '', archived INTEGER NOT NULL DEFAULT 0,
    version INTEGER NOT NULL DEFAULT 1, folder_id TEXT NOT NULL DEFAULT ''
)
""");
        // Binary column type differs by backend: BYTEA on Postgres, BLOB otherwise.
        s.execute("CREATE TABLE IF NOT EXISTS filing_originals "
                + "(document_id TEXT PRIMARY KEY, content "
                + (config.isPostgres() ? "BYTEA" : "BLOB") + " NOT NULL)");
        s.execute("""
CREATE TABLE IF NOT EXISTS filing_job_customers (
    job_uid TEXT PRIMARY KEY, customer_id TEXT NOT NULL DEFAULT '', version INTEGER NOT NULL DEFAULT 1
)
""");
        // CREATE TABLE IF NOT EXISTS leaves existing tables unchanged, so columns added later must
        // be patched in separately.
        DatabaseSchema.addColumnIfMissing(c, s, "filing_job_customers", "version",
                "INTEGER NOT NULL DEFAULT 1");
        DatabaseSchema.addColumnIfMissing(c, s, "filing_documents",
                "folder_id", "TEXT NOT NULL DEFAULT ''");
        s.execute("CREATE INDEX IF NOT EXISTS idx_filing_documents_job "
                + "ON filing_documents(job_uid)");
        s.execute("CREATE INDEX IF NOT EXISTS idx_filing_documents_customer "
                + "ON filing_documents(customer_id)");
        // Must follow the folder_id column patch above, or this index fails on older tables.
        s.execute("CREATE INDEX IF NOT EXISTS idx_filing_documents_folder "
                + "ON filing_documents(folder_id)");
        // Runs last because it reads and writes filing_folders and filing_documents, including
        // folder_id.
        FilingFolderSqlStore.initializeFolders(c);
    }
}

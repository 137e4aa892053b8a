/*
 * Builds and upgrades the job-related tables in one fixed sequence. The connection is used for
 * column additions and prepared updates, and the shared statement for plain DDL and bulk updates.
 * Each step can be rerun: tables and indexes use IF NOT EXISTS, columns are added only when
 * absent, and data moves touch only rows still in their old form. Jobs are keyed by name,
 * dependent tables reference that name with cascading deletes, and each job also receives a
 * generated job_uid. Older flags are folded into the newer phase and follow-up columns along the
 * way.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class WorkshopJobSchema {
  private WorkshopJobSchema() {}

  /**
   * Order matters: job_uid must exist before the backfill, the ready-for-manufacturing conversion
   * in createJobs must run before createJobPhases renames plain Manufacturing jobs, and customer
   * updates must exist before their follow-up flags are copied.
   */
  static void create(Connection connection, Statement statement) throws SQLException {
    boolean followUpColumnAdded = createJobs(connection, statement);
    backfillJobUids(connection);
    createJobLifecycleEvents(statement);
    createJobPhases(statement);
    createCustomerUpdates(connection, statement);
    // Follow-up flags move from customer updates to jobs only when the jobs column is new.
    if (followUpColumnAdded) migrateCustomerUpdateFollowUps(statement);
    createJobContent(statement);
    createJobGroups(statement);
  }

  private static void createJobLifecycleEvents(Statement statement) throws SQLException {
    statement.execute("CREATE TABLE IF NOT EXISTS job_lifecycle_events (\n"
        + "    event_id TEXT PRIMARY KEY,\n"
        + "    job_uid TEXT NOT NULL DEFAULT '',\n"
        + "    job_name TEXT NOT NULL DEFAULT '',\n"
        + "    event_type TEXT NOT NULL DEFAULT '',\n"
        + "    occurred_at TEXT NOT NULL DEFAULT '',\n"
        + "    from_phase TEXT NOT NULL DEFAULT '',\n"
        + "    to_phase TEXT NOT NULL DEFAULT ''\n"
        + ")\n");
    statement.execute(
        "CREATE INDEX IF NOT EXISTS idx_job_lifecycle_events_occurred_at\n"
            + "ON job_lifecycle_events(occurred_at)\n");
    statement.execute(
        "CREATE INDEX IF NOT EXISTS idx_job_lifecycle_events_job_uid\n"
            + "ON job_lifecycle_events(job_uid)\n");
  }

  /**
   * Creates the jobs table at its newest shape, then adds each later column to tables made before
   * it, and returns the result of adding follow_up_required so the caller can decide whether to
   * copy follow-ups.
   */
  private static boolean createJobs(Connection connection, Statement statement) throws SQLException {
    statement.execute("CREATE TABLE IF NOT EXISTS jobs (\n"
        + "    name TEXT PRIMARY KEY,\n"
        + "    job_number TEXT NOT NULL DEFAULT '',\n"
        + "    address TEXT NOT NULL DEFAULT '',\n"
        + "    phone_numbers TEXT NOT NULL DEFAULT '',\n"
        + "    order_date TEXT NOT NULL DEFAULT '',\n"
        + "    due_date TEXT NOT NULL,\n"
        + "    priority TEXT NOT NULL,\n"
        + "    completed INTEGER NOT NULL,\n"
        + "    ready_for_manufacturing INTEGER NOT NULL,\n"
        + "    follow_up_required INTEGER NOT NULL DEFAULT 0,\n"
        + "    phase_name TEXT NOT NULL DEFAULT 'Office',\n"
        + "    phase_updated_at TEXT NOT NULL DEFAULT '',\n"
        + "    notes TEXT NOT NULL,\n"
        + "    sync_version INTEGER NOT NULL DEFAULT 0,\n"
        + "    updated_at TEXT NOT NULL DEFAULT '',\n"
        + "    job_uid TEXT NOT NULL DEFAULT ''\n"
        + ")\n");
    DatabaseSchema.addColumnIfMissing(
        connection, statement, "jobs", "job_number", "TEXT NOT NULL DEFAULT ''");
    DatabaseSchema.addColumnIfMissing(connection, statement, "jobs", "address", "TEXT NOT NULL DEFAULT ''");
    DatabaseSchema.addColumnIfMissing(
        connection, statement, "jobs", "phone_numbers", "TEXT NOT NULL DEFAULT ''");
    DatabaseSchema.addColumnIfMissing(connection, statement, "jobs", "order_date", "TEXT NOT NULL DEFAULT ''");
    boolean followUpColumnAdded =
        DatabaseSchema.addColumnIfMissing(
            connection, statement, "jobs", "follow_up_required", "INTEGER NOT NULL DEFAULT 0");
    DatabaseSchema.addColumnIfMissing(
        connection, statement, "jobs", "phase_name", "TEXT NOT NULL DEFAULT 'Office'");
    DatabaseSchema.addColumnIfMissing(
        connection, statement, "jobs", "phase_updated_at", "TEXT NOT NULL DEFAULT ''");
    DatabaseSchema.addColumnIfMissing(
        connection, statement, "jobs", "sync_version", "INTEGER NOT NULL DEFAULT 0");
    DatabaseSchema.addColumnIfMissing(connection, statement, "jobs", "updated_at", "TEXT NOT NULL DEFAULT ''");
    DatabaseSchema.addColumnIfMissing(connection, statement, "jobs", "job_uid", "TEXT NOT NULL DEFAULT ''");
    statement.execute("CREATE INDEX IF NOT EXISTS idx_jobs_job_uid ON jobs(job_uid)");
    // Converts the old ready-for-manufacturing flag into a phase before the flag is cleared, since
    // reversing these two updates would lose it; a job with ready_for_manufacturing 1 and phase
    // Office becomes phase Manufacturing, while one already in Galv keeps Galv and only loses the
    // flag.
    statement.execute("UPDATE jobs\n"
        + "SET phase_name = 'Manufacturing'\n"
        + "WHERE ready_for_manufacturing <> 0\n"
        + "  AND (phase_name = '' OR phase_name = 'Office')\n");
    // Clearing every flag leaves a rerun with nothing to convert.
    statement.execute("UPDATE jobs SET ready_for_manufacturing = 0 WHERE ready_for_manufacturing <> 0");
    return followUpColumnAdded;
  }

  /**
   * Reads all names first and updates afterwards, giving each job that lacks a uid its own random
   * UUID.
   */
  private static void backfillJobUids(Connection connection) throws SQLException {
    List<String> namesWithoutUid = new ArrayList<>();
    try (PreparedStatement select =
            connection.prepareStatement(
                "SELECT name FROM jobs WHERE job_uid IS NULL OR job_uid = ''");
        ResultSet resultSet = select.executeQuery()) {
      while (resultSet.next()) namesWithoutUid.add(resultSet.getString("name"));
    }
    // With nothing to backfill, no update statement is prepared.
    if (namesWithoutUid.isEmpty()) return;
    // The WHERE repeats the empty-uid test, so a row that gained a uid after the select is left as
    // it is.
    try (PreparedStatement update =
        connection.prepareStatement(
            "UPDATE jobs SET job_uid = ? WHERE name = ? AND (job_uid IS NULL OR job_uid = '')")) {
      for (String name : namesWithoutUid) {
        update.setString(1, UUID.randomUUID().toString());
        update.setString(2, name);
        update.executeUpdate();
      }
    }
  }

  /**
   * Seeds the default phase list once, renames the plain Manufacturing phase to its marked name,
   * then moves jobs to match.
   */
  private static void createJobPhases(Statement statement) throws SQLException {
    statement.execute("CREATE TABLE IF NOT EXISTS job_phases (\n"
        + "    phase_name TEXT PRIMARY KEY,\n"
        + "    sort_order INTEGER NOT NULL\n"
        + ")\n");
    // The six defaults, sort orders 0 to 5, go in only while job_phases is empty, so an edited or
    // shortened list is never restored.
    statement.execute("INSERT INTO job_phases(phase_name, sort_order)\n"
        + "SELECT phase_name, sort_order FROM (\n"
        + "    SELECT 'Office' AS phase_name, 0 AS sort_order\n"
        + "    UNION ALL SELECT 'Manufacturing (STOCK_POPUP)', 1\n"
        + "    UNION ALL SELECT 'Galv', 2\n"
        + "    UNION ALL SELECT 'Powder Coating', 3\n"
        + "    UNION ALL SELECT 'Ready For Delivery', 4\n"
        + "    UNION ALL SELECT 'Delivered', 5\n"
        + ") default_phases\n"
        + "WHERE NOT EXISTS (SELECT 1 FROM job_phases)\n");
    // The rename happens only when no phase already carries the marker, compared
    // case-insensitively through upper and LIKE, which also keeps the primary key from colliding
    // with an existing marked row.
    statement.execute("UPDATE job_phases\n"
        + "SET phase_name = 'Manufacturing (STOCK_POPUP)'\n"
        + "WHERE phase_name = 'Manufacturing'\n"
        + "  AND NOT EXISTS (\n"
        + "      SELECT 1 FROM job_phases\n"
        + "      WHERE upper(phase_name) LIKE '%(STOCK_POPUP)%'\n"
        + "  )\n");
    // Jobs still on the old name, such as those converted from the ready-for-manufacturing flag,
    // move to the marked name once only that one exists.
    statement.execute("UPDATE jobs\n"
        + "SET phase_name = 'Manufacturing (STOCK_POPUP)'\n"
        + "WHERE phase_name = 'Manufacturing'\n"
        + "  AND NOT EXISTS (SELECT 1 FROM job_phases WHERE phase_name = 'Manufacturing')\n"
        + "  AND EXISTS (SELECT 1 FROM job_phases WHERE phase_name = 'Manufacturing (STOCK_POPUP)')\n");
  }

  /**
   * Customer updates hold the job's name and are declared to cascade when the job is deleted;
   * taken_by is added to tables made before that column existed.
   */
  private static void createCustomerUpdates(Connection connection, Statement statement) throws SQLException {
    statement.execute("CREATE TABLE IF NOT EXISTS job_customer_updates (\n"
        + "    update_id TEXT PRIMARY KEY,\n"
        + "    job_name TEXT NOT NULL,\n"
        + "    created_at TEXT NOT NULL DEFAULT '',\n"
        + "    contact_method TEXT NOT NULL DEFAULT '',\n"
        + "    taken_by TEXT NOT NULL DEFAULT '',\n"
        + "    note TEXT NOT NULL DEFAULT '',\n"
        + "    follow_up_required INTEGER NOT NULL DEFAULT 0,\n"
        + "    FOREIGN KEY (job_name) REFERENCES jobs(name) ON DELETE CASCADE\n"
        + ")\n");
    DatabaseSchema.addColumnIfMissing(
        connection, statement, "job_customer_updates", "taken_by", "TEXT NOT NULL DEFAULT ''");
  }

  /**
   * Sets follow_up_required to 1 on each job that has at least one customer update flagged
   * nonzero; it never clears a flag.
   */
  private static void migrateCustomerUpdateFollowUps(Statement statement) throws SQLException {
    statement.execute("UPDATE jobs\n"
        + "SET follow_up_required = 1\n"
        + "WHERE EXISTS (\n"
        + "    SELECT 1\n"
        + "    FROM job_customer_updates\n"
        + "    WHERE job_customer_updates.job_name = jobs.name\n"
        + "      AND job_customer_updates.follow_up_required <> 0\n"
        + ")\n");
  }

  /**
   * Product entries and summary lines are ordered per job by line_order, and the composite key
   * allows one row per position within a job.
   */
  private static void createJobContent(Statement statement) throws SQLException {
    statement.execute("CREATE TABLE IF NOT EXISTS job_products (\n"
        + "    job_name TEXT NOT NULL,\n"
        + "    line_order INTEGER NOT NULL,\n"
        + "    product_entry TEXT NOT NULL,\n"
        + "    PRIMARY KEY (job_name, line_order),\n"
        + "    FOREIGN KEY (job_name) REFERENCES jobs(name) ON DELETE CASCADE\n"
        + ")\n");
    statement.execute("CREATE TABLE IF NOT EXISTS job_summary_lines (\n"
        + "    job_name TEXT NOT NULL,\n"
        + "    line_order INTEGER NOT NULL,\n"
        + "    summary_line TEXT NOT NULL,\n"
        + "    PRIMARY KEY (job_name, line_order),\n"
        + "    FOREIGN KEY (job_name) REFERENCES jobs(name) ON DELETE CASCADE\n"
        + ")\n");
  }

  /**
   * Groups are ordered by sort_order, and job_group_members links groups and jobs many-to-many,
   * one row per pair; a member row is declared to go away when either its group or its job is
   * deleted.
   */
  private static void createJobGroups(Statement statement) throws SQLException {
    statement.execute("CREATE TABLE IF NOT EXISTS job_groups (\n"
        + "    group_name TEXT PRIMARY KEY,\n"
        + "    sort_order INTEGER NOT NULL\n"
        + ")\n");
    statement.execute("CREATE TABLE IF NOT EXISTS job_group_members (\n"
        + "    group_name TEXT NOT NULL,\n"
        + "    job_name TEXT NOT NULL,\n"
        + "    PRIMARY KEY (group_name, job_name),\n"
        + "    FOREIGN KEY (group_name) REFERENCES job_groups(group_name) ON DELETE CASCADE,\n"
        + "    FOREIGN KEY (job_name) REFERENCES jobs(name) ON DELETE CASCADE\n"
        + ")\n");
  }
}

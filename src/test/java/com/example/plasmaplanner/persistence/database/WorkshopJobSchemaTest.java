/*
 * Checks the schema upgrade of a legacy jobs table. A job flagged ready_for_manufacturing, in a
 * file holding only that old table, must afterwards carry a phase_name found in job_phases, namely
 * "Manufacturing (STOCK_POPUP)".
 */
package com.example.plasmaplanner.persistence.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkshopJobSchemaTest {
    @Test
    void jobsReadyForManufacturingUpgradeToAnExistingPhase(@TempDir Path dir) throws Exception {
        // open creates no schema, so the file holds only the legacy table.
        try (Connection connection = SqliteWorkshop.open(dir.resolve("workshop.db"));
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE jobs (name TEXT PRIMARY KEY, due_date TEXT NOT NULL, priority TEXT NOT NULL,"
                    + " completed INTEGER NOT NULL, ready_for_manufacturing INTEGER NOT NULL, notes TEXT NOT NULL)");
            statement.execute("INSERT INTO jobs VALUES ('Gate', '', 'Normal', 0, 1, '')");
        }
        // create resolves the same workshop.db, so schema initialization runs over the legacy
        // data.
        try (Connection connection = SqliteWorkshop.open(SqliteWorkshop.create(dir));
             ResultSet rows = connection.createStatement().executeQuery(
                     "SELECT phase_name FROM jobs WHERE phase_name IN (SELECT phase_name FROM job_phases)")) {
            // If no row matches, the value is null and the check fails as a mismatch.
            assertEquals("Manufacturing (STOCK_POPUP)", rows.next() ? rows.getString(1) : null);
        }
    }
}

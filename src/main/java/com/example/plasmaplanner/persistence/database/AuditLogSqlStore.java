/*
 * Reads the most recent audit_log rows into AuditLogEntry objects, newest changed_at first, with
 * the larger entry_id first when two entries share a time. It opens its own connection after
 * DatabaseEnvironment.initialize and reports database failures as an unchecked
 * IllegalStateException carrying the driver message.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.AuditLogEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class AuditLogSqlStore {
    private AuditLogSqlStore() {
    }

    static List<AuditLogEntry> loadAuditLogEntries(int limit) {
        DatabaseEnvironment.initialize();
        List<AuditLogEntry> entries = new ArrayList<>();
        // Clamps the row count to 1..1000: a limit of 0 or -5 reads one row, and 5000 reads 1000.
        int safeLimit = Math.max(1, Math.min(limit, 1000));
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     SELECT entry_id, changed_at, device_name, machine_name, action_type, entity_type, entity_key, summary, details
                     FROM audit_log
                     ORDER BY changed_at DESC, entry_id DESC
                     LIMIT ?
                     """)) {
            statement.setInt(1, safeLimit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entries.add(new AuditLogEntry(
                            resultSet.getString("entry_id"),
                            resultSet.getString("changed_at"),
                            resultSet.getString("device_name"),
                            resultSet.getString("machine_name"),
                            resultSet.getString("action_type"),
                            resultSet.getString("entity_type"),
                            resultSet.getString("entity_key"),
                            resultSet.getString("summary"),
                            resultSet.getString("details")));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load audit log: " + ex.getMessage(), ex);
        }
        // The returned list is mutable, and empty when the table has no rows.
        return entries;
    }
}

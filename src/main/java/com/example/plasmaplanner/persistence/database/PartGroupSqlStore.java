/*
 * Reads and replaces the part grouping state kept in part_groups, which holds ordered group names,
 * and part_group_members, which holds part-to-group assignments. The overloads without a
 * connection initialize the database environment, open their own connection and rethrow
 * SQLException as IllegalStateException. The connection overloads work on the caller's connection.
 * Saving deletes every row and re-inserts the whole state, then bumps the offline sync version,
 * records the update time and appends an audit entry.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.PartGroupsState;
import com.example.plasmaplanner.sync.OfflineSyncSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PartGroupSqlStore {
    private PartGroupSqlStore() {
    }

    static PartGroupsState loadPartGroupsState() {
        DatabaseEnvironment.initialize();

        try (Connection connection = DatabaseEnvironment.openConnection()) {
            return loadPartGroupsState(connection);
        } catch (SQLException error) {
            throw new IllegalStateException("Could not load part groups: " + error.getMessage(), error);
        }
    }

    static PartGroupsState loadPartGroupsState(Connection connection) throws SQLException {
        List<String> groupNames = new ArrayList<>();
        Map<String, String> assignments = new LinkedHashMap<>();

        // Groups sharing a sort_order fall back to name order.
        try (PreparedStatement groups = connection.prepareStatement(
                "SELECT group_name FROM part_groups ORDER BY sort_order, group_name");
             ResultSet rows = groups.executeQuery()) {
            while (rows.next()) {
                groupNames.add(rows.getString("group_name"));
            }
        }

        try (PreparedStatement members = connection.prepareStatement(
                "SELECT group_name, part_name FROM part_group_members ORDER BY group_name, part_name");
             ResultSet rows = members.executeQuery()) {
            while (rows.next()) {
                // A part is mapped to one group; if it appears under several groups, put keeps the
                // one latest in group_name order.
                assignments.put(rows.getString("part_name"), rows.getString("group_name"));
            }
        }

        return new PartGroupsState(groupNames, assignments);
    }

    static void savePartGroupsState(PartGroupsState state) {
        // A null state is saved as an empty one, which clears all groups and assignments.
        PartGroupsState safeState = state == null ? new PartGroupsState(List.of(), Map.of()) : state;
        DatabaseEnvironment.initialize();

        try (Connection connection = DatabaseEnvironment.openConnection()) {
            // The clear-and-reinsert runs through the transaction helper, not as separate
            // auto-committed statements.
            SqlDataStoreSupport.inTransaction(connection, transaction -> savePartGroupsState(transaction, safeState));
        } catch (SQLException error) {
            throw new IllegalStateException("Could not save part groups: " + error.getMessage(), error);
        }
    }

    /**
     * Manages no transaction itself, so the caller decides whether the deletes, inserts and sync
     * bookkeeping commit together.
     */
    static void savePartGroupsState(Connection connection, PartGroupsState state) throws SQLException {
        PartGroupsState safeState = state == null ? new PartGroupsState(List.of(), Map.of()) : state;
        try (Statement clearMembers = connection.createStatement();
             Statement clearGroups = connection.createStatement();
             PreparedStatement insertGroup = connection.prepareStatement(
                     "INSERT INTO part_groups(group_name, sort_order) VALUES (?, ?)");
             PreparedStatement insertMember = connection.prepareStatement(
                     "INSERT INTO part_group_members(group_name, part_name) VALUES (?, ?)")) {

            // Members are cleared before groups, the reverse of the insertion order below.
            clearMembers.execute("DELETE FROM part_group_members");
            clearGroups.execute("DELETE FROM part_groups");

            // sort_order is the list position starting at 0, e.g. [A, B] stores A=0 and B=1, which
            // load reads back in the same order.
            int order = 0;
            for (String groupName : safeState.getGroupNames()) {
                insertGroup.setString(1, groupName);
                insertGroup.setInt(2, order++);
                insertGroup.executeUpdate();
            }

            // Map keys are part names and values group names, bound to the columns group_name then
            // part_name.
            for (Map.Entry<String, String> entry : safeState.getPartToGroup().entrySet()) {
                insertMember.setString(1, entry.getValue());
                insertMember.setString(2, entry.getKey());
                insertMember.executeUpdate();
            }
        }

        // Bookkeeping runs after the rows are written; the audit text records counts, e.g. "Group
        // count: 2" and "Assigned parts: 5" on separate lines.
        OfflineSyncSupport.bumpSyncStateVersion(connection, OfflineSyncSupport.partGroupsVersionKey());
        OfflineSyncSupport.setSyncState(connection, "part_groups_updated_at", OfflineSyncSupport.now());
        SqlDataStoreSupport.appendAuditLog(connection, "REPLACE", "part_groups", "ALL", "Updated part groups",
                "Group count: " + safeState.getGroupNames().size() + System.lineSeparator()
                        + "Assigned parts: " + safeState.getPartToGroup().size());
    }

    private static void ensureStateMatches(Connection connection, PartGroupsState expected)
            throws SQLException {
        PartGroupsState actual = loadPartGroupsState(connection);
        if (!actual.getGroupNames().equals(expected.getGroupNames())
                || !actual.getPartToGroup().equals(expected.getPartToGroup())) {
            throw new SQLException("Local cache part grouping state did not match the server write.");
        }
    }
}

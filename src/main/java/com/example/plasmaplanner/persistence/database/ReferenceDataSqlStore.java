/*
 * Removes all product and part reference data in one transaction and reports how many products and
 * parts went. The no-argument entry point initializes the database, opens a connection and wraps
 * SQLException as IllegalStateException. The Connection overload does the deletes in order:
 * product child tables, then products, part group members, part groups and finally parts. It also
 * bumps the part groups sync version and timestamp, and writes a single audit entry.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.sync.OfflineSyncSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class ReferenceDataSqlStore {
    private ReferenceDataSqlStore() {
    }

    static SqlWorkshopDataStore.ReferenceDataDeleteResult deleteAllProductsAndParts() {
        DatabaseEnvironment.initialize();
        // The array starts at zero counts and is the only way the transaction lambda can hand back
        // the result.
        SqlWorkshopDataStore.ReferenceDataDeleteResult[] result =
                {new SqlWorkshopDataStore.ReferenceDataDeleteResult(0, 0)};
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction ->
                    result[0] = deleteAllProductsAndParts(transaction));
        } catch (SQLException error) {
            throw new IllegalStateException(
                    "Could not delete all products and parts: " + error.getMessage(), error);
        }
        return result[0];
    }

    /**
     * Child rows go before their parents, and group members before groups. The returned counts
     * cover only the products and parts tables, so custom fields, part rows, samples and group
     * rows are not counted.
     */
    static SqlWorkshopDataStore.ReferenceDataDeleteResult deleteAllProductsAndParts(Connection connection)
            throws SQLException {
        try (PreparedStatement deleteCustomFields = connection.prepareStatement(
                        "DELETE FROM product_custom_fields");
             PreparedStatement deleteProductParts = connection.prepareStatement("DELETE FROM product_parts");
             PreparedStatement deleteCutTimes = connection.prepareStatement(
                     "DELETE FROM product_cut_time_samples");
             PreparedStatement deleteProducts = connection.prepareStatement("DELETE FROM products");
             PreparedStatement deletePartGroupMembers = connection.prepareStatement(
                     "DELETE FROM part_group_members");
             PreparedStatement deletePartGroups = connection.prepareStatement("DELETE FROM part_groups");
             PreparedStatement deleteParts = connection.prepareStatement("DELETE FROM parts")) {
            deleteCustomFields.executeUpdate();
            deleteProductParts.executeUpdate();
            deleteCutTimes.executeUpdate();
            int removedProducts = deleteProducts.executeUpdate();
            deletePartGroupMembers.executeUpdate();
            deletePartGroups.executeUpdate();
            // Bumping the version and setting part_groups_updated_at right after the group tables
            // are emptied records that part groups changed.
            OfflineSyncSupport.bumpSyncStateVersion(
                    connection, OfflineSyncSupport.partGroupsVersionKey());
            OfflineSyncSupport.setSyncState(
                    connection, "part_groups_updated_at", OfflineSyncSupport.now());
            int removedParts = deleteParts.executeUpdate();
            SqlDataStoreSupport.appendAuditLog(
                    connection,
                    "DELETE_ALL",
                    "reference_data",
                    "ALL",
                    "Deleted all products and parts",
                    "Deleted " + removedProducts + " products and " + removedParts + " parts.");
            return new SqlWorkshopDataStore.ReferenceDataDeleteResult(removedProducts, removedParts);
        }
    }

    /**
     * Pairs a row's name with its sync_version column.
     */
    private record VersionedName(String name, int syncVersion) {
    }

    /**
     * The table name is concatenated into the SQL text because JDBC parameters can only bind
     * values, not identifiers. Each returned row pairs a name with its sync_version.
     */
    private static List<VersionedName> loadVersionedNames(Connection connection, String table)
            throws SQLException {
        List<VersionedName> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                     "SELECT name, sync_version FROM " + table);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new VersionedName(resultSet.getString("name"), resultSet.getInt("sync_version")));
            }
        }
        return rows;
    }
}

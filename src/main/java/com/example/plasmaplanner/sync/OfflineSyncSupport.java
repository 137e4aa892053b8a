/*
 * Offline sync bookkeeping over a JDBC connection. The capture methods load a record through
 * SyncServerSnapshotReader and serialise it with SyncPayloadSupport, giving the base text that
 * later comparisons start from, or "" when the record is missing. Version counters live either in
 * a row's sync_version column or as text in the sync_state key/value table. They are read back as
 * ints, with missing or unparsable values counting as 0. The key accessors expose the fixed
 * sync_state key names so every caller uses the same spelling.
 */
package com.example.plasmaplanner.sync;

import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.WorkshopJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;

public final class OfflineSyncSupport {
    private static final String STOCK_VERSION_KEY = "stock_items_version";
    private static final String JOB_GROUPS_VERSION_KEY = "job_groups_version";
    private static final String PART_GROUPS_VERSION_KEY = "part_groups_version";
    private static final String JOB_PHASES_VERSION_KEY = "job_phases_version";

    private OfflineSyncSupport() {
    }

    /**
     * Instant.toString yields an ISO-8601 UTC timestamp ending in "Z".
     */
    public static String now() {
        return Instant.now().toString();
    }

    public static String captureJobBase(Connection connection, String jobName) throws SQLException {
        WorkshopJob job = SyncServerSnapshotReader.loadJob(connection, jobName);
        return job == null ? "" : SyncPayloadSupport.serializeJob(job);
    }

    public static String capturePartBase(Connection connection, String partName) throws SQLException {
        PartData part = SyncServerSnapshotReader.loadPart(connection, partName);
        return part == null ? "" : SyncPayloadSupport.serializePart(part);
    }

    public static String captureProductBase(Connection connection, String productName) throws SQLException {
        ProductData product = SyncServerSnapshotReader.loadProduct(connection, productName);
        return product == null ? "" : SyncPayloadSupport.serializeProduct(product);
    }

    /**
     * Unlike the other captures this has no missing case: the stock snapshot is always serialised.
     */
    public static String captureStockBase(Connection connection) throws SQLException {
        return SyncPayloadSupport.serializeStock(SyncServerSnapshotReader.loadStock(connection));
    }

    /**
     * tableName and keyColumn are spliced into the SQL text and only keyValue is bound. Matching
     * ignores case, and a missing row reports version 0.
     */
    public static int getRowVersion(Connection connection, String tableName, String keyColumn, String keyValue) throws SQLException {
        String sql = "SELECT sync_version FROM " + tableName + " WHERE lower(" + keyColumn + ") = lower(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, keyValue);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        }
    }

    public static int getSyncStateVersion(Connection connection, String key) throws SQLException {
        return parseInt(getSyncState(connection, key));
    }

    /**
     * Reads the counter and then upserts its value plus one, so a missing or non-numeric value
     * restarts the counter at 1.
     */
    public static void bumpSyncStateVersion(Connection connection, String key) throws SQLException {
        int nextVersion = getSyncStateVersion(connection, key) + 1;
        setSyncState(connection, key, String.valueOf(nextVersion));
    }

    /**
     * Returns "" when the key has no row, which parseInt then reads as 0.
     */
    public static String getSyncState(Connection connection, String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM sync_state WHERE key_name = ?")) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : "";
            }
        }
    }

    public static void setSyncState(Connection connection, String key, String value) throws SQLException {
        // Upsert: inserts a new key or overwrites the value of an existing one through ON
        // CONFLICT. A null value is stored as "".
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO sync_state(key_name, value)
                VALUES (?, ?)
                ON CONFLICT(key_name) DO UPDATE SET value = excluded.value
                """)) {
            statement.setString(1, key);
            statement.setString(2, value == null ? "" : value);
            statement.executeUpdate();
        }
    }

    public static String stockVersionKey() {
        return STOCK_VERSION_KEY;
    }

    public static String jobGroupsVersionKey() {
        return JOB_GROUPS_VERSION_KEY;
    }

    public static String partGroupsVersionKey() {
        return PART_GROUPS_VERSION_KEY;
    }

    public static String jobPhasesVersionKey() {
        return JOB_PHASES_VERSION_KEY;
    }

    /**
     * Null, blank or non-numeric text yields 0. Surrounding whitespace is trimmed first, so " 7 "
     * gives 7.
     */
    private static int parseInt(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}

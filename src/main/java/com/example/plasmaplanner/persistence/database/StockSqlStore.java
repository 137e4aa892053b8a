/*
 * Reads and replaces the whole stock_items table as one snapshot. A save opens a transaction,
 * locks stock_items, checks that the stored stock still equals the list the caller loaded, then
 * deletes every row, inserts the merged list, bumps the stock sync version, records the update
 * time and appends an audit row. Both the check and the write pass lists through combineStock,
 * which drops invalid items, merges names that differ only in case and sorts, so the comparison is
 * a position-by-position walk. The overloads taking a Connection run on the caller's connection;
 * the others open and close their own and turn SQLException into IllegalStateException.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.StockItem;
import com.example.plasmaplanner.sync.OfflineSyncSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StockSqlStore {
    private StockSqlStore() {
    }

    static List<StockItem> loadStock() {
        // initialize runs before openConnection here; the overload taking a configuration skips
        // it.
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            return loadStock(connection);
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load stock: " + ex.getMessage(), ex);
        }
    }

    static List<StockItem> loadStock(DatabaseConfiguration config) {
        try (Connection connection = DatabaseEnvironment.openConnection(config)) {
            return loadStock(connection);
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load stock: " + ex.getMessage(), ex);
        }
    }

    static void saveStock(List<StockItem> items) {
        // An empty expected list requires the stored stock to merge to nothing, so this overload
        // only succeeds when the table holds no valid items.
        saveStock(items, List.of());
    }

    static void saveStock(List<StockItem> items, List<StockItem> expected) {
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> {
                // Taking the lock before the check keeps the comparison and the replace under the
                // same lock.
                DatabaseTransactions.lockWrites(transaction, "stock_items");
                requireExpectedStock(transaction, expected);
                saveStock(transaction, items);
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save stock: " + ex.getMessage(), ex);
        }
    }

    static void requireExpectedStock(Connection connection, List<StockItem> expected) throws SQLException {
        try {
            ensureStockMatches(connection, expected);
        } catch (SQLException ex) {
            // The detailed mismatch message is replaced by one user-facing message, and the
            // original exception is not attached as a cause.
            throw new SQLException("Stock changed since it was opened. Reload stock "
                    + "and try again; nothing was overwritten.");
        }
    }

    static void saveStock(Connection connection, List<StockItem> items) throws SQLException {
        // Rows are stored merged: 'Bolt' 3 and 'bolt' 2 become one 'Bolt' row with quantity 5.
        List<StockItem> combined = combineStock(items);
        try (Statement clear = connection.createStatement();
             PreparedStatement insert = connection.prepareStatement("""
                     INSERT INTO stock_items(name, quantity, low_stock_alert_enabled, low_stock_threshold)
                     VALUES (?, ?, ?, ?)
                     """)) {
            // Delete then insert replaces the table wholesale; saveStock(items, expected) runs
            // this inside inTransaction, so a failed insert is left to that transaction instead of
            // leaving the table emptied.
            clear.execute("DELETE FROM stock_items");
            for (StockItem item : combined) {
                insert.setString(1, item.getName());
                insert.setInt(2, item.getQuantity());
                insert.setInt(3, item.isLowStockAlertEnabled() ? 1 : 0);
                insert.setInt(4, item.getLowStockThreshold());
                insert.executeUpdate();
            }
        }
        // The version and timestamp change on every save, even when the new snapshot equals the
        // old one.
        OfflineSyncSupport.bumpSyncStateVersion(connection, OfflineSyncSupport.stockVersionKey());
        OfflineSyncSupport.setSyncState(connection, "stock_items_updated_at", OfflineSyncSupport.now());
        // The count in the details is taken after merging, so it can be smaller than the list
        // passed in.
        SqlDataStoreSupport.appendAuditLog(connection, "REPLACE", "stock", "ALL",
                "Replaced stock snapshot", "Stock item count: " + combined.size());
    }

    /**
     * Matches oldName ignoring case and renames every row that matches; when none does, nothing
     * changes and no error is raised.
     */
    static void renameStockItemIfExactMatch(Connection connection, String oldName, String newName)
            throws SQLException {
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE stock_items SET name = ? WHERE lower(name) = lower(?)")) {
            update.setString(1, newName);
            update.setString(2, oldName);
            update.executeUpdate();
        }
    }

    static List<StockItem> loadStock(Connection connection) throws SQLException {
        List<StockItem> items = new ArrayList<>();
        // ORDER BY lower(name) agrees with the sort in combineStock (ASCII-only case folding, then
        // code point order).
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT name, quantity, low_stock_alert_enabled, low_stock_threshold
                FROM stock_items
                ORDER BY lower(name)
                """);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // The alert flag is stored as an integer, and any non-zero value reads as true.
                items.add(new StockItem(
                        resultSet.getString("name"),
                        resultSet.getInt("quantity"),
                        resultSet.getInt("low_stock_alert_enabled") != 0,
                        resultSet.getInt("low_stock_threshold")));
            }
        }
        return items;
    }

    private static void ensureStockMatches(Connection connection, List<StockItem> expectedItems) throws SQLException {
        List<StockItem> expected = combineStock(expectedItems);
        List<StockItem> actual = combineStock(loadStock(connection));
        // Both the stored rows and the caller's list are merged before comparing, so duplicates,
        // blank names or negative quantities on either side do not cause a mismatch.
        if (expected.size() != actual.size()) {
            throw new SQLException("Local cache stock size did not match the server write.");
        }
        for (int index = 0; index < expected.size(); index++) {
            StockItem expectedItem = expected.get(index);
            StockItem actualItem = actual.get(index);
            // Names are compared ignoring case, so a change of display case alone passes;
            // quantity, alert flag and threshold must match exactly.
            if (!expectedItem.getName().equalsIgnoreCase(actualItem.getName())
                    || expectedItem.getQuantity() != actualItem.getQuantity()
                    || expectedItem.isLowStockAlertEnabled() != actualItem.isLowStockAlertEnabled()
                    || expectedItem.getLowStockThreshold() != actualItem.getLowStockThreshold()) {
                throw new SQLException("Local cache stock item mismatch for " + expectedItem.getName());
            }
        }
    }

    private static List<StockItem> combineStock(List<StockItem> items) {
        // The four maps share one lowercase key per name; the list built from them is sorted
        // afterwards, so their insertion order does not decide the result.
        Map<String, Integer> quantitiesByKey = new LinkedHashMap<>();
        Map<String, String> displayNamesByKey = new LinkedHashMap<>();
        Map<String, Boolean> alertsByKey = new LinkedHashMap<>();
        Map<String, Integer> thresholdsByKey = new LinkedHashMap<>();
        for (StockItem item : items) {
            // Null items, blank names and negative quantities are dropped; a quantity of zero is
            // kept.
            if (item == null || item.getName().isBlank() || item.getQuantity() < 0) {
                continue;
            }
            String key = item.getName().toLowerCase();
            // The first spelling seen becomes the display name, quantities add up, the alert is on
            // if any duplicate has it on, and the threshold is the largest. Example: ('Nut', 4,
            // false, 2) and ('NUT', 1, true, 5) give ('Nut', 5, true, 5).
            displayNamesByKey.putIfAbsent(key, item.getName());
            quantitiesByKey.merge(key, item.getQuantity(), Integer::sum);
            alertsByKey.merge(key, item.isLowStockAlertEnabled(), (left, right) -> left || right);
            thresholdsByKey.merge(key, item.getLowStockThreshold(), Math::max);
        }
        List<StockItem> combined = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : quantitiesByKey.entrySet()) {
            combined.add(new StockItem(displayNamesByKey.get(entry.getKey()), entry.getValue(),
                    alertsByKey.getOrDefault(entry.getKey(), false),
                    thresholdsByKey.getOrDefault(entry.getKey(), 0)));
        }
        // Only A-Z are folded to lower case before comparing code point arrays. Example: '_x',
        // 'apple', 'Banana' sort as '_x' (95), 'apple' (97), 'Banana' (98 once folded); without
        // folding 'B' (66) would come first.
        combined.sort(Comparator.comparing((StockItem item) -> item.getName().codePoints()
                .map(c -> c >= 'A' && c <= 'Z' ? c + 32 : c).toArray(), java.util.Arrays::compare));
        return combined;
    }
}

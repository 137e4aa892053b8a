/*
 * Checks that StockSqlStore.requireExpectedStock accepts stock that matches what is stored. It
 * covers names saved through saveStock and rows inserted directly and then read back with
 * loadStock.
 */
package com.example.plasmaplanner.persistence.database;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.example.plasmaplanner.model.StockItem;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StockSqlStoreTest {
    @Test
    void unchangedNonAsciiStockMatches(@TempDir Path dir) throws Exception {
        try (Connection connection = SqliteWorkshop.open(SqliteWorkshop.create(dir))) {
            // Both names start with non-ASCII letters that differ in case.
            List<StockItem> stock = List.of(new StockItem("Äzz", 1), new StockItem("äaa", 2));
            StockSqlStore.saveStock(connection, stock);
            assertDoesNotThrow(() -> StockSqlStore.requireExpectedStock(connection, stock));
        }
    }

    @Test
    void storedStockAsLoadedMatches(@TempDir Path dir) throws Exception {
        try (Connection connection = SqliteWorkshop.open(SqliteWorkshop.create(dir));
             Statement statement = connection.createStatement()) {
            // The rows include names differing only in ASCII case, a single-space name and a
            // negative quantity; whatever loadStock makes of them must pass as expected.
            statement.execute("INSERT INTO stock_items VALUES ('Bolt', 3, 0, 0), ('bolt', 4, 1, 5), (' ', 1, 0, 0), ('Nut', -1, 0, 0)");
            List<StockItem> loaded = StockSqlStore.loadStock(connection);
            assertDoesNotThrow(() -> StockSqlStore.requireExpectedStock(connection, loaded));
        }
    }
}

package com.example.plasmaplanner.persistence.database;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.example.plasmaplanner.model.StockItem;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StockSqlStoreTest {
    private record Sqlite(String url, String user, String password) implements DatabaseConfiguration {
    }

    @Test
    void unchangedNonAsciiStockMatches(@TempDir Path dir) throws Exception {
        Sqlite config = new Sqlite("jdbc:sqlite:" + dir.resolve("workshop.db"), "", "");
        try (Connection connection = DriverManager.getConnection(config.url())) {
            WorkshopSchema.initialize(connection, config);
            List<StockItem> stock = List.of(new StockItem("Äzz", 1), new StockItem("äaa", 2));
            StockSqlStore.saveStock(connection, stock);
            assertDoesNotThrow(() -> StockSqlStore.requireExpectedStock(connection, stock));
        }
    }
}

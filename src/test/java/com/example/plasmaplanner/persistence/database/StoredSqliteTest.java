/*
 * Checks that StoredSqlite's optimize and expand commands move filing_originals content between
 * framed and plain storage without changing any value read back. stored reads the raw bytes over a
 * bare DriverManager connection, while read decodes through whichever connection it is given.
 */
package com.example.plasmaplanner.persistence.database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoredSqliteTest {
    @TempDir Path folder;

    @Test void optimizeAndExpandKeepEveryStoredValue() throws Exception {
        // Each repeat is 23 bytes, so 400 repeats give 9,200 highly repetitive bytes that must be
        // stored in under 920.
        byte[] program = "G1 X100 Y0\nG1 X100 Y50\n".repeat(400).getBytes(StandardCharsets.UTF_8);
        byte[] noise = new byte[300];
        new Random(7).nextBytes(noise);
        // A blob, random bytes, text, a long beyond the int range and a double must each come back
        // equal, with the same type, after both conversions.
        List<Object> values = new ArrayList<>(List.of(program, noise, "Delivery note", 5_000_000_000L, 2.5));
        Path file = SqliteWorkshop.create(folder);
        try (Connection connection = SqliteWorkshop.open(file)) {
            for (Object value : values) insert(connection, value);
        }
        StoredSqlite.main(new String[]{"optimize", file.toString(), "--managed-private-workspace"});
        List<byte[]> stored = stored(file);
        stored.forEach(frame -> assertTrue(StoredPayloadCodec.framed(frame)));
        assertTrue(stored.get(0).length < program.length / 10);
        // The noise from seed 7 is always the same, and its stored length must be exactly 47 bytes
        // more than its raw length.
        assertEquals(noise.length + 47, stored.get(1).length);
        try (Connection connection = SqliteWorkshop.open(file)) {
            assertTrue(StoredSqlite.compressed(connection));
            assertArrayEquals(values.toArray(), read(connection).toArray());
            // A value written through the wrapped connection after optimize must be stored framed
            // as well.
            values.add("Written after optimize");
            insert(connection, values.get(5));
        }
        assertTrue(StoredPayloadCodec.framed(stored(file).get(5)));
        StoredSqlite.main(new String[]{"expand", file.toString(), "--managed-private-workspace"});
        stored(file).forEach(value -> assertFalse(StoredPayloadCodec.framed(value)));
        // A bare connection, with no wrapping, must read every original value once expand has run.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            assertFalse(StoredSqlite.compressed(connection));
            assertArrayEquals(values.toArray(), read(connection).toArray());
        }
    }

    @Test void aliasedColumnOfAPlainJoinIsDecoded() throws Exception {
        Path file = SqliteWorkshop.create(folder);
        try (Connection connection = SqliteWorkshop.open(file)) { insert(connection, "Delivery note"); }
        StoredSqlite.main(new String[]{"optimize", file.toString(), "--managed-private-workspace"});
        // A self-join on the one inserted row yields one row, and its aliased column must still be
        // decoded.
        try (Connection connection = SqliteWorkshop.open(file); PreparedStatement query = connection.prepareStatement(
                "SELECT o.content AS body FROM filing_originals JOIN filing_originals o USING (document_id)");
             ResultSet rows = query.executeQuery()) {
            assertTrue(rows.next());
            assertEquals("Delivery note", rows.getString(1));
        }
    }

    /**
     * Each new row's document_id is the current row count, giving ids 0, 1, 2 in insertion order.
     */
    private static void insert(Connection connection, Object value) throws Exception {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO filing_originals(document_id,content) VALUES ((SELECT count(*) FROM filing_originals),?)")) {
            insert.setObject(1, value);
            insert.executeUpdate();
        }
    }

    private static List<Object> read(Connection connection) throws Exception {
        List<Object> values = new ArrayList<>();
        // The integer cast keeps insertion order even where ids would compare as text, which would
        // put 10 before 2.
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT content FROM filing_originals ORDER BY CAST(document_id AS INTEGER)");
             ResultSet rows = query.executeQuery()) {
            while (rows.next()) values.add(rows.getObject(1));
        }
        return values;
    }

    /** The bytes as stored, read without the payload decoding. */
    private static List<byte[]> stored(Path file) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // Values that are not blobs become their UTF-8 text, so framed can test every row
            // alike.
            return read(connection).stream().map(value -> value instanceof byte[] bytes ? bytes
                    : value.toString().getBytes(StandardCharsets.UTF_8)).toList();
        }
    }
}

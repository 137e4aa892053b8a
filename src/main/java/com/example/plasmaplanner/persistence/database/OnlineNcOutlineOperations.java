/*
 * Streams every row of the parts table, ordered case-insensitively by name, one row at a time into
 * NcOutlineInspection for the read-only nc.inspect operation. The SQL is built for SQLite or for a
 * database with octet_length and btrim. The database itself works out whether each program has
 * non-whitespace content and how many bytes it has, and returns the content only when it is within
 * the size bound. The row supplier reads program text only for rows that the parsed query matches.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.integration.NcOutlineInspection;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/** Runs NC inspection over the SQL parts table with row-level filtering. */
public final class OnlineNcOutlineOperations {
    /**
     * Computed once at class load and bound as the trim set, so content made only of whitespace
     * counts as having no program.
     */
    private static final String BLANK_CHARACTERS = blankCharacters();

    private OnlineNcOutlineOperations() {
    }

    /** Returns whether the stable operation is handled by this executor. */
    public static boolean supports(String operation) {
        return "nc.inspect".equals(operation);
    }

    /** Returns whether the caller needs a write scope for this database-backed operation. */
    public static boolean isWrite(String operation) {
        // Inspection only reads, so it never needs a write scope.
        return false;
    }

    /** Executes the one supported operation. */
    public static JsonElement execute(
            Connection connection, DeviceGrant grant, String operation, JsonArray args)
            throws SQLException {
        if (!supports(operation)) {
            throw new IllegalArgumentException("Unknown NC inspection operation.");
        }
        grant.require("library.read");
        OnlineWorkshopProtocol.requireArguments(args, 1);
        // The single argument must be a JSON object; it is parsed into the query that decides
        // which rows have their content read.
        if (!args.get(0).isJsonObject()) {
            throw new IllegalArgumentException("NC inspection arguments must be an object.");
        }
        // Program content is only read for rows that match the query and fit the size bound.
        NcOutlineInspection.Query query = NcOutlineInspection.query(args.get(0).getAsJsonObject());
        // The product name picks the SQL dialect; any database that does not report sqlite gets
        // the octet_length and btrim forms.
        boolean sqlite = connection.getMetaData()
                .getDatabaseProductName()
                .toLowerCase(Locale.ROOT)
                .contains("sqlite");
        // Sizes are measured in bytes, not characters, using a BLOB cast on SQLite.
        String bytes = sqlite ? "length(CAST(plasma_file_content AS BLOB))"
                : "octet_length(plasma_file_content)";
        String trim = sqlite ? "trim(coalesce(plasma_file_content,''),?)"
                : "btrim(coalesce(plasma_file_content,''),?)";
        String nonblankBytes = sqlite ? "length(CAST(" + trim + " AS BLOB))"
                : "octet_length(" + trim + ")";
        // Only the trim expression has a placeholder, so the statement takes exactly one
        // parameter. Content over 2,097,152 bytes comes back as NULL, so oversized text is not
        // transferred.
        String sql = "SELECT name,plasma_file_name," + nonblankBytes
                + ">0 AS has_program," + bytes + " AS program_bytes,"
                + "CASE WHEN " + bytes + "<=2097152"
                + " THEN plasma_file_content ELSE NULL END AS bounded_program "
                + "FROM parts ORDER BY lower(name)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, BLANK_CHARACTERS);
            try (ResultSet rows = statement.executeQuery()) {
                // inspect calls the supplier repeatedly, and a null return marks the end of the
                // rows; the interrupt check lets a cancelled thread stop between rows.
                return NcOutlineInspection.inspect(() -> {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new SQLException("NC inspection was cancelled.");
                    }
                    if (!rows.next()) return null;
                    String name = rows.getString("name");
                    String fileName = rows.getString("plasma_file_name");
                    if (fileName == null) fileName = "";
                    fileName = fileName.trim();
                    boolean hasContent = rows.getBoolean("has_program");
                    // Uses the same bound as the SQL: a 3,000,000-byte program is flagged
                    // oversized, and its bounded_program is NULL anyway.
                    boolean oversized = rows.getLong("program_bytes") > 2097152L;
                    // Non-matching, empty or oversized rows still produce a Program, with empty
                    // content and their flags set.
                    String content = hasContent && !oversized && query.matches(name, fileName)
                            ? rows.getString("bounded_program") : "";
                    return new NcOutlineInspection.Program(
                            name, fileName, content, hasContent, oversized);
                }, query);
            }
        }
    }

    private static String blankCharacters() {
        StringBuilder result = new StringBuilder();
        // Scans all 65,536 char values, including surrogate code units, and keeps those that
        // Character.isWhitespace accepts.
        for (int character = 0; character <= Character.MAX_VALUE; character++) {
            if (Character.isWhitespace(character)) result.append((char) character);
        }
        return result.toString();
    }
}

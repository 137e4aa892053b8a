/*
 * Serves two kinds of workshop integration calls backed by two tables: per-device command receipts
 * and per-connection Sheets import cursors. execute checks the operation name and, for the four
 * writes, that the connection is inside a caller-managed transaction. It then branches on the
 * operation prefix, demands grant scopes and validates arguments through bounded. Commands follow
 * a claim, complete, find lifecycle keyed by business, device and command id: claim inserts an
 * 'uncertain' placeholder, complete replaces it once with the final outcome, and find reads it
 * back. Cursor writes compare against the value cursor reads before storing, and initialize must
 * have created both tables first.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Set;

/** Narrow authenticated reads/writes for model-independent workshop integrations. */
public final class OnlineIntegrationOperations {
    /**
     * Read operations; supports accepts these and WRITES, and execute rejects any other name.
     */
    private static final Set<String> READS = Set.of(
            "integration.command.find",
            "sheets.cursor.get");
    /**
     * Operations that change rows; isWrite reports these so execute can insist on a transaction
     * and callers can require a write scope.
     */
    private static final Set<String> WRITES = Set.of(
            "integration.command.claim",
            "integration.command.complete",
            "sheets.cursor.set");
    /**
     * Stored by claim, so a find on a claim whose outcome was never completed tells the caller not
     * to resubmit blindly.
     */
    private static final String UNCERTAIN_MESSAGE =
            "The previous attempt may have saved changes. It will not be replayed. Check the workshop record before submitting a new command.";

    private OnlineIntegrationOperations() {
    }

    /** Returns whether the stable operation is handled by this executor. */
    public static boolean supports(String operation) {
        // A null operation is treated as unsupported rather than throwing.
        return operation != null && (READS.contains(operation) || WRITES.contains(operation));
    }

    /** Returns whether the caller needs a grant write scope for this operation. */
    public static boolean isWrite(String operation) {
        return operation != null && WRITES.contains(operation);
    }

    /** Creates the idempotency and Sheets cursor tables. */
    public static void initialize(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            // The composite primary key makes a command id unique per business and device, which
            // is what lets claim detect a repeat with ON CONFLICT DO NOTHING.
            s.execute("CREATE TABLE IF NOT EXISTS online_integration_commands (business_id TEXT NOT NULL, device_id TEXT NOT NULL, command_id TEXT NOT NULL, status TEXT NOT NULL, message TEXT NOT NULL, processed_at TEXT NOT NULL, PRIMARY KEY(business_id,device_id,command_id))");
            // One cursor row per business and Sheets connection id; a missing row reads as an
            // empty cursor.
            s.execute("CREATE TABLE IF NOT EXISTS online_sheet_cursors (business_id TEXT NOT NULL, connection_id TEXT NOT NULL, cursor TEXT NOT NULL, PRIMARY KEY(business_id,connection_id))");
        }
    }

    /** Executes one supported integration operation; writes require the caller's transaction. */
    public static JsonElement execute(
            Connection c, DeviceGrant grant, String operation, JsonArray args) throws SQLException {
        if (!supports(operation)) {
            throw new IllegalArgumentException("Unsupported workshop operation.");
        }
        // Writes leave their commit to the caller; with auto-commit on, each statement would
        // commit alone, so this is refused before any SQL runs.
        if (isWrite(operation) && c.getAutoCommit()) {
            throw new SQLException("An integration write requires a transaction.");
        }
        if (operation.startsWith("integration.command.")) {
            // Every command operation needs mcp.read; claim and complete also need mcp.write.
            grant.require("mcp.read");
            if (isWrite(operation)) grant.require("mcp.write");
            OnlineWorkshopProtocol.requireArguments(
                    args, operation.equals("integration.command.complete") ? 3 : 1);
            // The command id must be non-blank and at most 200 characters.
            String commandId = bounded(args, 0, 200, false);
            if (operation.equals("integration.command.claim")) {
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO online_integration_commands "
                        + "(business_id,device_id,command_id,status,message,processed_at) "
                        + "VALUES(?,?,?,?,?,?) ON CONFLICT(business_id,device_id,command_id) DO "
                        + "NOTHING")) {
                    s.setString(1, grant.businessId());
                    s.setString(2, grant.deviceId());
                    s.setString(3, commandId);
                    s.setString(4, "uncertain");
                    s.setString(5, UNCERTAIN_MESSAGE);
                    s.setString(6, Instant.now().toString());
                    // Returns true when a new row was inserted and false when this business,
                    // device and command id was already claimed, which tells the caller not to
                    // replay it.
                    return OnlineWorkshopProtocol.JSON.toJsonTree(s.executeUpdate() == 1);
                }
            }
            if (operation.equals("integration.command.complete")) {
                String status = bounded(args, 1, 30, false);
                // Only these five outcomes are accepted; anything else, such as 'done', is
                // rejected before the row is touched.
                if (!Set.of("applied", "rejected", "conflict", "not_found", "uncertain")
                        .contains(status)) {
                    throw new IllegalArgumentException("Invalid command outcome.");
                }
                // The message may be empty and up to 8000 characters.
                String message = bounded(args, 2, 8000, true);
                try (PreparedStatement s = c.prepareStatement(
                        "UPDATE online_integration_commands SET status=?,message=?,processed_at=? "
                        + "WHERE business_id=? AND device_id=? AND command_id=? AND "
                        + "status='uncertain'")) {
                    s.setString(1, status);
                    s.setString(2, message);
                    s.setString(3, Instant.now().toString());
                    s.setString(4, grant.businessId());
                    s.setString(5, grant.deviceId());
                    s.setString(6, commandId);
                    // The WHERE clause matches only a still-uncertain claim, so completing an
                    // unclaimed or already completed command updates zero rows and fails here.
                    if (s.executeUpdate() != 1) {
                        throw new SQLException("The command claim changed before its receipt was saved.");
                    }
                }
                return JsonNull.INSTANCE;
            }
            // Falls through to find, the only remaining command operation.
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT status,message,processed_at FROM online_integration_commands WHERE "
                    + "business_id=? AND device_id=? AND command_id=?")) {
                s.setString(1, grant.businessId());
                s.setString(2, grant.deviceId());
                s.setString(3, commandId);
                try (ResultSet rows = s.executeQuery()) {
                    // An unknown command id yields JSON null rather than an error.
                    if (!rows.next()) return JsonNull.INSTANCE;
                    JsonObject result = new JsonObject();
                    result.addProperty("commandId", commandId);
                    result.addProperty("status", rows.getString(1));
                    result.addProperty("message", rows.getString(2));
                    result.addProperty("processedAt", rows.getString(3));
                    return result;
                }
            }
        }
        // The remaining operations are the Sheets cursor pair, and both need these two scopes.
        grant.require("integrations.sheets");
        grant.require("jobs.read");
        OnlineWorkshopProtocol.requireArguments(
                args, operation.equals("sheets.cursor.set") ? 3 : 1);
        String connection = bounded(args, 0, 200, false);
        if (operation.equals("sheets.cursor.set")) {
            grant.require("jobs.create");
            grant.require("jobs.update");
            // Cursors may be empty, so a caller can pass an empty expected value.
            String cursor = bounded(args, 1, 4000, true);
            String expected = bounded(args, 2, 4000, true);
            String current = cursor(c, grant.businessId(), connection);
            // The stored cursor must equal the caller's expected value: a connection with no row
            // reads as empty, so its first set must pass expected "", and a caller still holding
            // cursor A after B was stored is refused.
            if (!current.equals(expected)) {
                throw new SQLException(
                        "Another connection advanced this Sheet import. Refresh before continuing.");
            }
            try (PreparedStatement s = c.prepareStatement(
                    "INSERT INTO online_sheet_cursors(business_id,connection_id,cursor) VALUES(?,?,?) "
                    + "ON CONFLICT(business_id,connection_id) DO UPDATE SET cursor=excluded.cursor")) {
                s.setString(1, grant.businessId());
                s.setString(2, connection);
                s.setString(3, cursor);
                s.executeUpdate();
            }
            return JsonNull.INSTANCE;
        }
        // sheets.cursor.get returns the stored cursor, or an empty string when none exists.
        return OnlineWorkshopProtocol.JSON.toJsonTree(cursor(c, grant.businessId(), connection));
    }

    /**
     * Shared by get and the set check, so both treat a missing row the same way, as an empty
     * string.
     */
    private static String cursor(Connection c, String business, String connection) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(
                "SELECT cursor FROM online_sheet_cursors WHERE business_id=? AND connection_id=?")) {
            s.setString(1, business);
            s.setString(2, connection);
            try (ResultSet rows = s.executeQuery()) {
                return rows.next() ? rows.getString(1) : "";
            }
        }
    }

    /**
     * Reads args[index] as text and rejects values longer than max characters, and blank ones
     * unless empty is true; with max 200 a 201-character id fails, and with empty false the value
     * "  " fails.
     */
    private static String bounded(JsonArray args, int index, int max, boolean empty) {
        String value = OnlineWorkshopProtocol.text(args, index);
        if (value.length() > max || (!empty && value.isBlank())) {
            throw new IllegalArgumentException("Invalid integration argument.");
        }
        return value;
    }
}

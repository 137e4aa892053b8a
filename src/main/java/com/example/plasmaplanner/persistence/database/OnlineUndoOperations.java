/*
 * Routes the two undo operations to ServerUndoHistory. Peek takes no arguments and returns the
 * history's JSON form; apply takes one undo identity, is the only write, and returns its result as
 * a JSON primitive.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.sql.Connection;
import java.sql.SQLException;

public final class OnlineUndoOperations {
    private OnlineUndoOperations() {}
    /**
     * The operation name must be non-null, because equals is called on it.
     */
    public static boolean supports(String operation) { return operation.equals("undo.peek") || operation.equals("undo.apply"); }
    public static boolean isWrite(String operation) { return operation.equals("undo.apply"); }
    public static JsonElement execute(Connection db, DeviceGrant grant, String operation, JsonArray arguments) throws SQLException {
        if (operation.equals("undo.peek")) {
            OnlineWorkshopProtocol.requireArguments(arguments, 0);
            return OnlineWorkshopProtocol.JSON.toJsonTree(ServerUndoHistory.peek(db, grant));
        }
        if (operation.equals("undo.apply")) {
            OnlineWorkshopProtocol.requireArguments(arguments, 1);
            String id = OnlineWorkshopProtocol.text(arguments, 0);
            // Only the length and character set are checked: 36 lowercase hex digits or hyphens,
            // as in a textual UUID. Hyphen positions are not validated.
            if (!id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Invalid undo identity.");
            return new JsonPrimitive(ServerUndoHistory.apply(db, grant, id));
        }
        throw new IllegalArgumentException("Unknown undo operation.");
    }
}

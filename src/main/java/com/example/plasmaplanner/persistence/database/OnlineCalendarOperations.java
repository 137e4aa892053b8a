/*
 * Handles three calendar operations for a device grant, keeping notes in calendar_notes keyed by
 * business and id, with soft deletion and a per-note revision counter. initialize creates the
 * table, which execute needs to exist. execute checks the operation and calendar.read first;
 * loading returns at most 10,000 undeleted notes plus delivery routes when the grant allows them.
 * Save and delete check a specific permission, lock writes, read the stored revision, reject stale
 * or impossible requests as Conflict, then insert or update with the revision raised by one.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.gateway.OnlineWorkshopService;
import com.example.plasmaplanner.model.CalendarNote;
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
import java.util.Set;

/** Shared calendar note operations; loading also returns delivery routes when permitted. */
public final class OnlineCalendarOperations {
    private OnlineCalendarOperations() {}
    public static boolean supports(String op) { return Set.of("calendar.load","calendar.note.save","calendar.note.delete").contains(op); }
    /**
     * Loading is the only listed operation that does not write.
     */
    public static boolean isWrite(String op) { return Set.of("calendar.note.save","calendar.note.delete").contains(op); }
    public static void initialize(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Ids are unique only within a business; deletion sets the deleted flag and keeps the
            // row.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS calendar_notes(business_id TEXT NOT NULL,id TEXT NOT NULL,date TEXT NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL,revision INTEGER NOT NULL,deleted INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(business_id,id))");
        }
    }
    public static JsonElement execute(Connection connection, DeviceGrant grant, String op, JsonArray args) throws SQLException {
        if (!supports(op)) throw new IllegalArgumentException("Unknown calendar operation.");
        // Every operation, writes included, needs calendar.read.
        grant.require("calendar.read");
        if (op.equals("calendar.load")) {
            OnlineWorkshopProtocol.requireArguments(args, 0);
            JsonArray notes = new JsonArray();
            // Fetching one row beyond the 10,000 cap lets the loop detect overflow and fail
            // instead of returning a silently truncated list.
            try (PreparedStatement query = connection.prepareStatement("SELECT id,date,title,body,revision FROM calendar_notes WHERE business_id=? AND deleted=0 ORDER BY date,id LIMIT ?")) {
            query.setString(1, grant.businessId());
            query.setInt(2, 10_001);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    if (notes.size() == 10_000) {
                        throw new IllegalArgumentException("Too many calendar notes to display. Archive older notes first.");
                    }
                    notes.add(OnlineWorkshopProtocol.JSON.toJsonTree(new CalendarNote(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getLong(5))));
                }
            }}
            JsonObject result = new JsonObject();
            result.add("notes", notes);
            // Routes come from the misc operation "loadDeliveryRoutes" and are an empty array
            // without deliveries.read.
            result.add("routes", grant.permissions().contains("deliveries.read") ? OnlineMiscOperations.execute(connection, grant, "loadDeliveryRoutes", new JsonArray()) : new JsonArray());
            return result;
        }
        OnlineWorkshopProtocol.requireArguments(args, 1);
        CalendarNote note = OnlineWorkshopProtocol.argument(args, 0, CalendarNote.class);
        boolean deleting = op.equals("calendar.note.delete");
        // Delete needs calendar.delete; revision 0 means a new note and needs calendar.create;
        // anything else needs calendar.update.
        grant.require(deleting ? "calendar.delete" : note.revision() == 0 ? "calendar.create" : "calendar.update");
        // The lock is taken before the revision read, so the check and the write below happen
        // under it.
        DatabaseTransactions.lockWrites(connection, "calendar_notes");
        // -1 marks that no row exists for this business and id.
        long current = -1;
        boolean deleted = false;
        try (PreparedStatement query = connection.prepareStatement("SELECT revision,deleted FROM calendar_notes WHERE business_id=? AND id=?")) {
            query.setString(1, grant.businessId()); query.setString(2, note.id());
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) { current = rows.getLong(1); deleted = rows.getBoolean(2); }
            }
        }
        // A soft-deleted row always conflicts. Revision 0 conflicts if a row exists or if it is a
        // delete; otherwise the stored revision must equal the client's, so a client holding 3
        // against a stored 4 is rejected.
        if (deleted || (note.revision() == 0 ? current != -1 || deleting : current != note.revision()))
            throw new OnlineWorkshopService.Conflict("This note changed or was deleted on another device. Refresh the calendar and reopen it before editing.");
        // A new note is stored with revision 1.
        long revision = note.revision() + 1;
        if (current == -1) {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO calendar_notes(business_id,id,date,title,body,revision,deleted) VALUES(?,?,?,?,?,?,0)")) {
            insert.setString(1, grant.businessId()); insert.setString(2, note.id()); insert.setString(3, note.date());
            insert.setString(4, note.title()); insert.setString(5, note.body()); insert.setLong(6, revision); insert.executeUpdate();
        }} else {
            // The revision guard in WHERE repeats the check at write time; a delete still writes
            // the request's date, title and body along with deleted=1.
            try (PreparedStatement update = connection.prepareStatement("UPDATE calendar_notes SET date=?,title=?,body=?,revision=?,deleted=? WHERE business_id=? AND id=? AND revision=?")) {
            update.setString(1, note.date()); update.setString(2, note.title()); update.setString(3, note.body());
            update.setLong(4, revision); update.setBoolean(5, deleting); update.setString(6, grant.businessId());
            update.setString(7, note.id()); update.setLong(8, note.revision());
            // Zero rows changed means another write got there first.
            if (update.executeUpdate() != 1) throw new OnlineWorkshopService.Conflict("This note changed. Refresh before editing.");
        }}
        // A delete returns JSON null; a save returns the note carrying its new revision.
        return deleting ? JsonNull.INSTANCE : OnlineWorkshopProtocol.JSON.toJsonTree(new CalendarNote(note.id(), note.date(), note.title(), note.body(), revision));
    }
}

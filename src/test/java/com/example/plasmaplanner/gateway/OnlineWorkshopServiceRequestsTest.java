/*
 * Drives OnlineWorkshopService through handle with JSON requests against a new SQLite workshop for
 * each test, then checks both the JSON reply and rows counted directly in the database. The call
 * helper builds each request from an operation name, positional arguments serialized with the
 * protocol's Gson, and an optional requestId. Reads such as calendar.load and nc.inspect are sent
 * without one. A service is opened before and closed after every test, so tests share no state
 * except the static GRANT and NOTE.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.model.CalendarNote;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.persistence.database.SqliteWorkshop;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnlineWorkshopServiceRequestsTest {
    /**
     * Built once when the class loads, it holds every known permission and is valid from a minute
     * before that moment to an hour after it, so the class must run inside that hour.
     */
    private static final DeviceGrant GRANT = new DeviceGrant("business-1", "device-1",
            "managed:bench-installation-01", "Bench PC", "", 1, DeviceGrant.KNOWN_PERMISSIONS,
            Instant.now().minusSeconds(60), Instant.now().plusSeconds(3600), "token");
    /**
     * Several tests use this note, with its random id and revision 0; each test has its own
     * database, so reusing the id never meets an earlier row.
     */
    private static final CalendarNote NOTE =
            new CalendarNote(UUID.randomUUID().toString(), "2026-03-03", "Collect steel", "Yard gate", 0);
    @TempDir Path folder;
    private Path database;
    private OnlineWorkshopService service;

    @BeforeEach void start() throws Exception {
        database = SqliteWorkshop.create(folder);
        // The supplier opens a new connection on the same file whenever the service asks, so the
        // count helper reads the same data through a connection of its own.
        service = new OnlineWorkshopService(() -> SqliteWorkshop.open(database), member -> false, false);
    }

    @AfterEach void stop() throws Exception {
        service.close();
    }

    @Test void savedNoteIsLoadedByTheNextRequest() throws Exception {
        JsonObject saved = call(id(), "calendar.note.save", NOTE);
        assertTrue(saved.get("committed").getAsBoolean());
        // The note was sent at revision 0 and comes back at revision 1.
        assertEquals(1, saved.getAsJsonObject("result").get("revision").getAsLong());
        JsonObject loaded = call(null, "calendar.load").getAsJsonObject("result");
        assertEquals(new JsonArray(), loaded.getAsJsonArray("routes"));
        assertEquals(saved.get("result"), loaded.getAsJsonArray("notes").get(0));
        assertEquals(1, loaded.getAsJsonArray("notes").size());
    }

    @Test void repeatedRequestIdReplaysAndOtherContentIsAConflict() throws Exception {
        String requestId = id();
        JsonObject first = call(requestId, "calendar.note.save", NOTE);
        // Had the save run again, its revision 0 would meet the stored note and be a Conflict.
        assertEquals(first, call(requestId, "calendar.note.save", NOTE));
        CalendarNote changed = new CalendarNote(NOTE.id(), NOTE.date(), "Collect bolts", NOTE.body(), 0);
        assertThrows(OnlineWorkshopService.Conflict.class, () -> call(requestId, "calendar.note.save", changed));
        assertEquals(1, count("SELECT count(*) FROM calendar_notes"));
    }

    @Test void recordRefusedByItsConstructorIsAnInvalidArgument() throws Exception {
        Map<String, Object> blank = Map.of("id", NOTE.id(), "date", NOTE.date(), "title", " ", "body", "", "revision", 0);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> call(id(), "calendar.note.save", blank));
        // The blank title is reported with this generic message, and no row is stored.
        assertEquals("Invalid business argument.", refused.getMessage());
        assertEquals(0, count("SELECT count(*) FROM calendar_notes"));
    }

    @Test void failureInsideANestedRunRollsBackTheWholeRequest() throws Exception {
        call(id(), "createFolder", "system:general", "Quotes");
        assertEquals(1, count("SELECT count(*) FROM online_undo_history"));
        // The undo entry is written before the folder's nested run, which then refuses the name.
        assertThrows(IllegalArgumentException.class, () -> call(id(), "createFolder", "system:general", "quotes"));
        // There is still one undo entry, one receipt and one folder, so the undo row written by
        // the refused request was rolled back with it and that request left no receipt.
        assertEquals(1, count("SELECT count(*) FROM online_undo_history"));
        assertEquals(1, count("SELECT count(*) FROM online_operation_receipts"));
        assertEquals(1, count("SELECT count(*) FROM filing_folders WHERE lower(name)='quotes'"));
    }

    @Test void ncInspectClassifiesTheStoredProgram() throws Exception {
        String rectangle = "G21 G90\nG0 X0 Y0\nM3\nG1 X100 Y0\nG1 X100 Y50\nG1 X0 Y50\nG1 X0 Y0\nM5\nM30\n";
        // The program traces a closed 100 by 50 outline in millimetres (G21) with absolute
        // coordinates (G90).
        call(id(), "savePart", PartData.builder("Base plate").size(100, 50).plasmaFile("plate.nc", rectangle).build());
        call(id(), "savePart", PartData.builder("Bracket").size(40, 40).build());
        // An empty object as the argument asks for every part, and the part without a program is
        // still listed.
        JsonArray parts = call(null, "nc.inspect", Map.of()).getAsJsonObject("result").getAsJsonArray("parts");
        assertEquals(2, parts.size());
        JsonObject plate = parts.get(0).getAsJsonObject(), inspection = plate.getAsJsonObject("inspection");
        assertEquals("plate.nc", plate.get("fileName").getAsString());
        assertEquals("rectangle", inspection.get("classification").getAsString());
        assertEquals(100, inspection.get("outerWidthMm").getAsDouble(), 1e-6);
        assertEquals(50, inspection.get("outerHeightMm").getAsDouble(), 1e-6);
        assertFalse(parts.get(1).getAsJsonObject().get("hasProgram").getAsBoolean());
        assertFalse(parts.get(1).getAsJsonObject().has("inspection"));
        // A fileName filter of "PLATE" keeps one part, so the match is not an exact,
        // case-sensitive comparison with "plate.nc".
        assertEquals(1, call(null, "nc.inspect", Map.of("fileName", "PLATE"))
                .getAsJsonObject("result").getAsJsonArray("parts").size());
    }

    /**
     * Sends one request the way the gateway would and returns the reply. Exceptions thrown by
     * handle reach the caller, which the assertThrows checks rely on. With no arguments, the body
     * still carries an empty arguments array.
     */
    private JsonObject call(String requestId, String operation, Object... arguments) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("operation", operation);
        request.add("arguments", OnlineWorkshopProtocol.JSON.toJsonTree(arguments));
        if (requestId != null) request.addProperty("requestId", requestId);
        return service.handle(GRANT, "POST", "/v1/workshop", request.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads the first column of a one-row aggregate on a separate connection, so it reports only
     * what the service has committed.
     */
    private int count(String sql) throws Exception {
        try (Connection connection = SqliteWorkshop.open(database);
             ResultSet rows = connection.createStatement().executeQuery(sql)) {
            return rows.getInt(1);
        }
    }
}

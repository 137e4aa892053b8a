/*
 * Tests the workshop operations end to end through OnlineWorkshopService. Each test gets a fresh
 * SQLite workshop in a temporary folder. The service is built with a member check that refuses
 * device-3 and with personal messages turned on. Requests are sent as JSON envelopes carrying a
 * device grant. Most calls go through call(), which adds a requestId to write operations, while
 * send() posts a raw body to a given path. Each test covers one operation family, including
 * refused versions and writes that roll back.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.DeliveryRouteStatus;
import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.DeliveryRouteStop;
import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.DeliverySavedRoute;
import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.PickupProduct;
import com.example.plasmaplanner.model.CustomProductFieldDefinition;
import com.example.plasmaplanner.model.CutTimeSample;
import com.example.plasmaplanner.model.FieldType;
import com.example.plasmaplanner.model.JobPhase;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.PartDeleteSelection;
import com.example.plasmaplanner.model.PartGroupsState;
import com.example.plasmaplanner.model.PartType;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.ProductType;
import com.example.plasmaplanner.model.ReferenceImportBatch;
import com.example.plasmaplanner.model.StockItem;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.model.WorkshopJobGroupsState;
import com.example.plasmaplanner.persistence.database.OnlineMiscOperations.BoxStock;
import com.example.plasmaplanner.persistence.database.OnlineMiscOperations.CutAssignment;
import com.example.plasmaplanner.persistence.database.SqliteWorkshop;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.example.plasmaplanner.gateway.OnlineWorkshopProtocol.JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test per operation family, sent through OnlineWorkshopService the way HostRuntime joins it. */
class OnlineWorkshopFamiliesTest {
    /**
     * The default caller holds every known permission. The grant runs from one minute before class
     * set-up to one hour after, which covers every test.
     */
    private static final DeviceGrant GRANT = grant("device-1", DeviceGrant.KNOWN_PERMISSIONS);
    /**
     * JUnit gives each test its own folder, so no test sees another's data.
     */
    @TempDir Path folder;
    private OnlineWorkshopService service;

    @BeforeEach void start() throws Exception {
        Path database = SqliteWorkshop.create(folder);
        // As HostRuntime: the eligible-member check (here device-3 is not eligible) and Host Dev's personal messages.
        service = new OnlineWorkshopService(() -> SqliteWorkshop.open(database), member -> !member.equals("device-3"), true);
    }

    @AfterEach void stop() throws Exception {
        // Closes the service after each test, so the next test starts from a new database.
        service.close();
    }

    @Test void jobsKeepTheirIdentityThroughEditsAndRefuseAStaleVersion() throws Exception {
        call("saveJobPhases", List.of(new JobPhase("Office", 0), new JobPhase("Cutting", 1)));
        call("saveJob", WorkshopJob.builder("101", "Gate").summaryLines(List.of("Gate 2m")).build());
        // The uid is read before any rename, so the later check shows the uid survives a rename, a
        // phase change, an update, regrouping and an audit refresh.
        String uid = text(job("Gate"), "jobUid");
        // Arguments are the old name and the edited job.
        call("renameJob", "Gate", with(job("Gate"), "name", "Field gate"));
        call("setJobPhase", job("Field gate"), "Cutting");
        call("addCustomerUpdate", job("Field gate"), "Phone", "Sam", "Hinge on the left", true);
        call("saveJobGroupsState", new WorkshopJobGroupsState(List.of("Gates"), Map.of("Field gate", "Gates")));
        call("refreshJobAuditLog", job("Field gate"));
        JsonObject current = job("Field gate");
        assertEquals(uid, text(current, "jobUid"));
        assertEquals("Cutting", text(current, "phaseName"));
        // Set by the customer update added with its final argument true.
        assertTrue(current.get("followUpRequired").getAsBoolean());
        assertEquals(1, call("loadCustomerUpdates", "Field gate").getAsJsonArray().size());
        assertEquals("Gates", text(obj("loadJobGroupsState").get("jobToGroup"), "Field gate"));
        assertTrue(call("listDocuments").toString().contains("\"jobUid\":\"" + uid + "\""));
        // One below the stored version: if the job is at version 5, this copy claims version 4,
        // and the save is refused.
        JsonObject stale = with(current, "syncVersion", current.get("syncVersion").getAsInt() - 1);
        assertThrows(OnlineWorkshopService.Conflict.class, () -> call("saveJob", with(stale, "notes", "late")));
        call("deleteJob", current);
        assertTrue(call("findJob", "Field gate").isJsonNull());
    }

    @Test void libraryRenamesFollowReferencesAndImportsApplyAsOneBatch() throws Exception {
        // A small program for a 100 by 50 part, which gives the part saved NC geometry.
        String program = "G21 G90\nG0 X0 Y0\nM3\nG1 X100 Y0\nG1 X100 Y50\nG1 X0 Y50\nG1 X0 Y0\nM5\nM30\n";
        call("savePart", PartData.builder("Plate").size(100, 50).plasmaFile("plate.nc", program).build());
        call("savePart", PartData.builder("Post").partType(PartType.BOX_SECTION_LENGTH).boxSection("50x50x3", 1200).build());
        call("saveProduct", ProductData.builder("Bracket set", ProductType.PLASMA_PRODUCT).partEntries(List.of("2, Plate"))
                .cutTimeSamples(List.of(new CutTimeSample(2, 3.5))).build());
        call("saveProduct", ProductData.builder("Barrier", ProductType.HEIGHT_BARRIER)
                .barrierDetails(3000, 2100, 2, "50x50x3", "Signs").build());
        call("saveProduct", ProductData.builder("Trailer", ProductType.CUSTOM_PRODUCT).partEntries(List.of("1, Post"))
                .customFieldDefinitions(List.of(new CustomProductFieldDefinition("length", "Length", FieldType.NUMBER, "mm",
                        "2400").withBoxSectionRequirement("50x50x3", 2, ""), new CustomProductFieldDefinition("finish",
                        "Finish", FieldType.TEXT, "", "Galvanised", List.of("Galvanised", "Painted")))).build());
        JsonObject plate = obj("findPart", "Plate");
        // Arguments are the old name, the edited part and the unedited part as last read.
        assertEquals("Base plate", text(call("renamePart", "Plate", with(plate, "name", "Base plate"), plate), "name"));
        JsonObject barrier = obj("findProduct", "Barrier");
        call("renameProduct", "Barrier", with(barrier, "name", "Wide barrier"), barrier);
        // Names are looked up regardless of case. Products come back sorted by name rather than in
        // request order: Bracket set, Trailer, Wide barrier.
        JsonObject resolved = obj("reference.resolve", List.of("bracket set", "wide barrier", "trailer"), List.of(), false);
        JsonArray products = resolved.getAsJsonArray("products");
        // The rename carried through to the product's part entry, which now reads "2, Base plate".
        assertEquals("[\"2, Base plate\"]", products.get(0).getAsJsonObject().get("partEntries").toString());
        JsonObject trailer = products.get(1).getAsJsonObject();
        // From the box-section requirement of two cuts on the length field.
        assertEquals("2", text(trailer.getAsJsonArray("customFieldDefinitions").get(0), "boxSectionCutCount"));
        assertEquals("2100", text(products.get(2), "barrierHeight"));
        // Programs stay on the server unless asked for, but their presence is reported.
        assertEquals("", text(resolved.getAsJsonArray("parts").get(0), "plasmaFileContent"));
        assertEquals("true", text(resolved.getAsJsonArray("parts").get(0), "hasSavedNcGeometry"));
        PartGroupsState groups = new PartGroupsState(List.of("Plates"), Map.of("Gusset", "Plates"));
        PartGroupsState none = new PartGroupsState(List.of(), Map.of());
        // The group change expects the stored groups to be empty. They are empty at this point, so
        // the batch applies and reports groupsChanged.
        assertEquals("true", text(call("references.importBatch", new ReferenceImportBatch(
                List.of(new ReferenceImportBatch.PartChange(PartData.builder("Gusset").size(80, 80).build(), null)),
                List.of(new ReferenceImportBatch.ProductChange(ProductData.builder("Gusset pack", ProductType.PLASMA_PRODUCT)
                        .partEntries(List.of("4, Gusset")).build(), null)),
                new ReferenceImportBatch.GroupChange(groups, none))), "groupsChanged"));
        // A stale group review writes nothing, not even its parts.
        assertThrows(SQLException.class, () -> call("references.importBatch", new ReferenceImportBatch(List.of(
                new ReferenceImportBatch.PartChange(PartData.builder("Rib").build(), null)), List.of(),
                new ReferenceImportBatch.GroupChange(groups, none))));
        // Confirms the rollback: the part from the refused batch was not saved.
        assertTrue(call("findPart", "Rib").isJsonNull());
        call("deleteProducts", List.of(call("findProduct", "Gusset pack"), call("findProduct", "Bracket set")));
        call("deleteParts", List.of(PartDeleteSelection.from(JSON.fromJson(call("findPart", "Gusset"), PartData.class))));
        // Only the renamed and unreferenced items remain, sorted by name, after the two products
        // and the Gusset part are deleted.
        assertEquals("{\"products\":[{\"name\":\"Trailer\"},{\"name\":\"Wide barrier\"}],\"parts\":[{\"name\":\"Base plate\","
                + "\"consumable\":false},{\"name\":\"Post\",\"consumable\":false}]}", call("reference.catalogue").toString());
    }

    @Test void filedUploadsFollowTheirJobAndCustomer() throws Exception {
        JsonObject created = obj("createFolder", "system:general", "Quotes");
        String archive = text(call("createFolder", "system:general", "Archive"), "id");
        JsonObject quotes = obj("moveFolder", obj("renameFolder", created, "Quotes 2026"), archive);
        // The folder object from before the rename and move is out of date, so renaming it is
        // refused.
        assertThrows(OnlineWorkshopService.Conflict.class, () -> call("renameFolder", created, "Old quotes"));
        assertEquals(archive, text(quotes, "parentId"));
        call("deleteFolder", quotes);
        call("saveJob", WorkshopJob.builder("7", "Shed").build());
        String uid = text(job("Shed"), "jobUid");
        byte[] scan = "%PDF-1.4\n% delivery note\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        String data = Base64.getEncoder().encodeToString(scan);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(scan));
        // An upload starts with the file name, media type, size and SHA-256 hash, which identify
        // and check the bytes.
        String upload = text(send("/v1/workshop/files/start", Map.of("filename", "note.pdf", "mediaType", "application/pdf",
                "byteSize", scan.length, "sha256", hash)), "uploadId");
        // The whole file goes in one chunk at offset 0, so the new offset equals the file length.
        assertEquals("" + scan.length,
                text(send("/v1/workshop/files/chunk", Map.of("uploadId", upload, "offset", 0, "data", data)), "offset"));
        assertEquals("true", text(send("/v1/workshop/files/finish", Map.of("uploadId", upload)), "ready"));
        // The finished upload is filed as a document under the job's own folder, named "job:"
        // followed by its uid.
        JsonElement document = call("importUploadedFiles", List.of(Map.of("uploadId", upload)), uid, "", "job:" + uid)
                .getAsJsonArray().get(0);
        String id = text(document, "id");
        // Both readOriginal and the ranged file read return the stored bytes unchanged.
        assertEquals(data, call("readOriginal", id).getAsString());
        assertEquals(data, text(send("/v1/workshop/files/read", Map.of("documentId", id, "offset", 0, "maximumBytes", 4096)),
                "data"));
        JsonObject customer = obj("saveCustomer", Map.of("id", "", "name", "Smith Farms", "accountReference", "", "email", "",
                "phone", "", "address", "Farm Lane", "notes", "", "version", 0));
        String customerId = text(customer, "id");
        call("setJobCustomer", uid, "", customerId);
        document = call("updateDocument", document, "Delivery note", "Delivery", "Signed", uid, customerId, false);
        assertEquals(customerId, text(document, "customerId"));
        String pdf = Base64.getEncoder().encodeToString("%PDF-1.4\n% quote\n".getBytes(StandardCharsets.US_ASCII));
        call("saveGeneratedPdfs", List.of(Map.of("kind", "quote", "sourceKey", "q-7", "title", "Quote 7", "bytes", pdf,
                "jobUids", List.of(uid))));
        // Deleting a customer linked to a job and a document removes those links rather than
        // failing.
        call("deleteCustomer", customer);
        String documents = call("listDocuments").toString();
        assertTrue(documents.contains("\"title\":\"Quote 7\"") && documents.contains("\"title\":\"Delivery note\""));
        assertFalse(documents.contains(customerId));
        // No job is left with a customer.
        assertEquals("{}", call("listJobCustomers").toString());
    }

    @Test void stockAndBoxCutsSaveTogetherOrNotAtAll() throws Exception {
        List<StockItem> sheets = List.of(new StockItem("Sheet 3mm", 10, true, 2));
        List<StockItem> fewer = List.of(new StockItem("Sheet 3mm", 9, true, 2));
        call("saveStock", sheets, List.of());
        // The second list is the stock the caller last saw. Stock now holds sheets rather than an
        // empty list, so this save is refused.
        assertThrows(OnlineWorkshopService.Conflict.class, () -> call("saveStock", fewer, List.of()));
        BoxStock second = new BoxStock("b", "40x40x2", 3000, 3000, "", "");
        call("boxStock.addSticks", List.of(new BoxStock("a", "50x50x3", 6000, 6000, "Rack A", ""), second));
        call("boxStock.updateStick", new BoxStock("b", "40x40x2", 3000, 3000, "Rack B", ""), second);
        // Saves the stock change together with the cuts. The stock goes from ten sheets to nine,
        // stick a goes from 6000 to 3500 after a 2500 cut, and stick b is deleted, all in one
        // save.
        call("stock.saveWithBoxCuts", fewer, sheets, List.of(new CutAssignment("50x50x3", 2500, "a", 6000, 3500)), List.of("b"));
        // The cut names a length the stick no longer has, so the stock change rolls back with it.
        assertThrows(SQLException.class, () -> call("stock.saveWithBoxCuts", sheets, fewer,
                List.of(new CutAssignment("50x50x3", 100, "a", 6000, 5900)), List.of()));
        // The stock remains the nine-sheet list from the last save that succeeded.
        assertEquals(JSON.toJsonTree(fewer), call("loadStock"));
        BoxStock cut = new BoxStock("a", "50x50x3", 6000, 3500, "Rack A", "");
        assertEquals(JSON.toJsonTree(List.of(cut)), call("boxStock.loadAll"));
        call("boxStock.deleteStick", cut);
        assertEquals("[]", call("boxStock.loadDistinctProfiles").toString());
        call("branding.save", "Smith Fabrication", "iVBORw0KGgoAAAANSUhEUg==");
        // One logo is accepted and the other refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> call("branding.save", "Other", "bm90IGFuIGltYWdl"));
        call("saveAppSetting", "delivery.mainOfficeAddress", "1 Works Road");
        // Saving branding also stores the company name as an app setting.
        assertEquals("Smith Fabrication", call("loadAppSetting", "company.name").getAsString());
        assertTrue(call("loadAuditLogEntries", 50).toString().contains("\"entityType\":\"stock\""));
    }

    @Test void routesChangeLifecycleOnlyThroughTheStatusAction() throws Exception {
        DeliveryRouteStop stop = new DeliveryRouteStop(1, "Steel stockist", "", "1 Yard Road", 51.5, -0.125, 300, 4200,
                DeliveryRouteStop.TYPE_PICKUP, List.of(new PickupProduct("Sheet 3mm", 4, "")));
        DeliverySavedRoute route = new DeliverySavedRoute("Tuesday run", "DRIVE", "Works", "Works", 300, 4200, "van-1",
                "AB12 CDE", "Sam", List.of(stop), DeliveryRouteStatus.READY, "", "", "", "2026-03-03");
        call("saveDeliveryRoute", route, null);
        DeliverySavedRoute dispatched = route.transitionTo(DeliveryRouteStatus.DISPATCHED, "2026-03-03T08:00:00Z", "");
        // A plain save cannot change a route's status; only the lifecycle action can.
        assertThrows(IllegalArgumentException.class, () -> call("saveDeliveryRoute", dispatched, route));
        call("updateDeliveryRouteLifecycle", dispatched, route);
        // A delivery time of 07:00 falls before the 08:00 dispatch, so the transition is refused.
        assertThrows(IllegalArgumentException.class, () -> call("updateDeliveryRouteLifecycle",
                dispatched.transitionTo(DeliveryRouteStatus.DELIVERED, "2026-03-03T07:00:00Z", ""), dispatched));
        DeliverySavedRoute delivered = dispatched.transitionTo(DeliveryRouteStatus.DELIVERED, "2026-03-03T12:00:00Z", "Signed");
        call("updateDeliveryRouteLifecycle", delivered, dispatched);
        assertEquals(JSON.toJsonTree(List.of(delivered)), obj("calendar.load").get("routes"));
        // Without deliveries.read the calendar shows notes only.
        assertEquals("[]", call(grant("device-2", Set.of("calendar.read")), "calendar.load").getAsJsonObject().get("routes")
                .toString());
        call("deleteDeliveryRoute", delivered);
        assertEquals("[]", call("loadDeliveryRoutes").toString());
        call("saveDeliveryGeocode", Map.of("addressKey", "yard", "sourceAddress", "1 Yard Road", "latitude", 51.5,
                "longitude", -0.125));
        assertEquals("51.5", text(call("findDeliveryGeocode", "yard"), "latitude"));
        JsonObject supplier = obj("suppliers.save", Map.of("name", "Steel Ltd", "address", "", "phone", "", "notes", "",
                "products", List.of(Map.of("name", "Sheet 3mm", "price", "12.50"))));
        call("suppliers.rename", "steel ltd", with(supplier, "name", "Steel Supplies"), supplier);
        // The supplier object from before the rename is out of date, so deleting it is refused.
        assertThrows(SQLException.class, () -> call("suppliers.delete", supplier));
        // The supplier is found by name regardless of case.
        call("suppliers.delete", call("suppliers.find", "STEEL SUPPLIES"));
        assertEquals("[]", call("suppliers.loadAll").toString());
    }

    @Test void messagesReachOnlyEligibleAndChosenMembers() throws Exception {
        DeviceGrant second = grant("device-2", Set.of("jobs.read")), third = grant("device-3", Set.of("jobs.read"));
        call("saveJob", WorkshopJob.builder("9", "Railings").build());
        String uid = text(job("Railings"), "jobUid");
        call("addCustomerUpdate", job("Railings"), "Email", "Sam", "Asked for a date", false);
        call(second, "notifications.fetch", Map.of());
        call(third, "notifications.fetch", Map.of());
        String general = UUID.randomUUID().toString(), personal = UUID.randomUUID().toString();
        call("notifications.create", Map.of("id", general, "jobUid", uid, "body", "Primed", "mentions", List.of("device-2"),
                "needsAttention", true));
        // device-3 fails the member check given to the service, so a message mentioning it is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> call("notifications.create", Map.of("id", UUID.randomUUID().toString(),
                "jobUid", uid, "body", "Primed", "mentions", List.of("device-3"), "needsAttention", false)));
        // A personal message has no job and names its recipients.
        call("notifications.create", Map.of("id", personal, "jobUid", "", "body", "Lunch?", "mentions", List.of(),
                "needsAttention", false, "privateRecipients", List.of("device-2")));
        call(second, "notifications.read", Map.of("id", general));
        call("notifications.resolve", Map.of("id", general));
        call(second, "notifications.archive", Map.of("id", personal, "archived", true));
        Map<String, Boolean> everything = Map.of("includeGeneral", true, "includePersonal", true);
        JsonObject seen = call(second, "notifications.fetch", everything).getAsJsonObject();
        // device-2 sees both the general update and the personal message, and has read and
        // archived them.
        assertEquals(2, seen.getAsJsonArray("updates").size());
        assertEquals(Set.of(general, personal), Set.copyOf(JSON.fromJson(seen.get("reads"), List.class)));
        assertEquals("[\"" + personal + "\"]", seen.get("archives").toString());
        assertFalse(seen.get("members").toString().contains("device-3"));
        // device-3 is not a recipient of the personal message, so it sees only the general update.
        assertEquals(1, call(third, "notifications.fetch", everything).getAsJsonObject().getAsJsonArray("updates").size());
        JsonObject history = obj("statistics.loadHistory");
        assertEquals(uid, text(history.getAsJsonArray("customerUpdates").get(0), "jobUid"));
        assertFalse(history.getAsJsonArray("lifecycleEvents").isEmpty());
        // An update filed under another spelling of the name belongs to no job, as in the history.
        try (Connection sql = SqliteWorkshop.open(folder.resolve("workshop.db")); Statement statement = sql.createStatement()) {
            // Foreign keys are turned off so the row can name a job spelled differently from any
            // saved job.
            statement.execute("PRAGMA foreign_keys=OFF");
            statement.execute("INSERT INTO job_customer_updates(update_id, job_name, note) VALUES ('u-2', 'RAILINGS', 'Other')");
        }
        // Only the update filed under the job's exact name is returned for it.
        JsonArray updates = obj("customerStatus.loadSource", uid).getAsJsonArray("customerUpdates");
        assertEquals(1, updates.size());
        assertEquals("Asked for a date", text(updates.get(0), "note"));
    }

    @Test void integrationClaimsCursorsAndSheetRowsStayBound() throws Exception {
        assertTrue(call("integration.command.claim", "cmd-1").getAsBoolean());
        // A command can be claimed only once.
        assertFalse(call("integration.command.claim", "cmd-1").getAsBoolean());
        call("integration.command.complete", "cmd-1", "applied", "Saved");
        assertEquals("applied", text(call("integration.command.find", "cmd-1"), "status"));
        call("sheets.cursor.set", "sheet-1", "row-10", "");
        // The last argument is the cursor the caller expects. After the first set it is row-10
        // rather than empty, so this set is refused.
        assertThrows(OnlineWorkshopService.Conflict.class, () -> call("sheets.cursor.set", "sheet-1", "row-20", ""));
        assertEquals("row-10", call("sheets.cursor.get", "sheet-1").getAsString());
        WorkshopJob row = WorkshopJob.builder("S1", "Sheet order").build();
        // Review reports what would happen without writing. The first resolve creates the job, and
        // a repeat reports it as already resolved.
        assertEquals("review", text(call("sheets.job.review", "sheet-1", "row-1", null, row), "status"));
        JsonObject created = obj("sheets.job.resolve", "sheet-1", "row-1", null, row);
        assertEquals("created", text(created, "status"));
        assertEquals("resolved", text(call("sheets.job.resolve", "sheet-1", "row-1", null, row), "status"));
        JsonObject saved = job("Sheet order");
        assertEquals(created.get("jobUid"), saved.get("jobUid"));
        // The job copy claims version 9, which does not match the stored version, so the bind is
        // refused.
        assertThrows(OnlineWorkshopService.Conflict.class,
                () -> call("sheets.job.bind", "sheet-1", "row-2", with(saved, "syncVersion", 9)));
        assertEquals("resolved", text(call("sheets.job.bind", "sheet-1", "row-2", saved), "status"));
        call("saveJob", WorkshopJob.builder("S2", "Other order").build());
        // row-2 is already bound to "Sheet order", so it cannot be bound to another job.
        assertThrows(OnlineWorkshopService.Conflict.class, () -> call("sheets.job.bind", "sheet-1", "row-2", job("Other order")));
    }

    @Test void undoPollAndReceiptsReportTheServerState() throws Exception {
        JsonArray sections = JSON.toJsonTree(List.of("jobs", "stock", "branding", "office")).getAsJsonArray();
        String revision = text(call("workspace.poll", sections), "revision");
        // Polling with the revision just returned reports no change.
        assertEquals("false", text(call("workspace.poll", sections, revision), "changed"));
        String requestId = UUID.randomUUID().toString();
        JsonElement saved = send("/v1/workshop", Map.of("operation", "saveCustomer", "requestId", requestId, "arguments",
                List.of(Map.of("id", "", "name", "Smith Farms", "accountReference", "", "email", "", "phone", "", "address", "",
                        "notes", "", "version", 0)))).get("result");
        Map<String, String> lookup = Map.of("requestId", requestId);
        // The receipt returns the result stored for the write's requestId.
        assertEquals(saved, send("/v1/workshop/receipt", lookup).get("result"));
        assertEquals("{\"known\":false}",
                send("/v1/workshop/receipt", Map.of("requestId", UUID.randomUUID().toString())).toString());
        // Receipts belong to the device that sent the request.
        assertEquals("{\"known\":false}", service.handle(grant("device-2", DeviceGrant.KNOWN_PERMISSIONS), "POST",
                "/v1/workshop/receipt", JSON.toJson(lookup).getBytes(StandardCharsets.UTF_8)).toString());
        JsonObject undo = obj("undo.peek");
        assertEquals("customer creation", text(undo, "label"));
        call("createFolder", "system:general", "Undo me");
        // Only the newest action is offered, so the customer creation waits until the folder is undone.
        assertThrows(SQLException.class, () -> call("undo.apply", text(undo, "id")));
        call("undo.apply", text(call("undo.peek"), "id"));
        assertFalse(call("listFolders").toString().contains("Undo me"));
        assertEquals("Undid customer creation", call("undo.apply", text(undo, "id")).getAsString());
        assertEquals("[]", call("listCustomers").toString());
        call("saveStock", List.of(new StockItem("Bolts", 100)), List.of());
        // The stock change after the first poll marks the workspace as changed since that
        // revision.
        assertEquals("true", text(call("workspace.poll", sections, revision), "changed"));
    }

    @Test void missingPermissionsAndMalformedEnvelopesAreRefused() throws Exception {
        DeviceGrant reader = grant("device-2", Set.of("jobs.read", "library.read"));
        WorkshopJob gate = WorkshopJob.builder("1", "Gate").build();
        // The reader holds no write permission, so the save is refused.
        assertThrows(SecurityException.class, () -> call(reader, "saveJob", gate));
        // The reader holds no permission covering stock, so reading it is refused.
        assertThrows(SecurityException.class, () -> call(reader, "loadStock"));
        // A write needs a requestId and a read must not carry one.
        assertThrows(IllegalArgumentException.class,
                () -> send("/v1/workshop", Map.of("operation", "saveJob", "arguments", List.of(gate))));
        assertThrows(IllegalArgumentException.class, () -> send("/v1/workshop",
                Map.of("operation", "loadJobs", "arguments", List.of(), "requestId", UUID.randomUUID().toString())));
        // Reported because personal messages were turned on when the service was built.
        assertEquals("true", text(send("/v1/capabilities", Map.of()), "personalMessages"));
    }

    private static DeviceGrant grant(String device, Set<String> permissions) {
        return new DeviceGrant("business-1", device, "managed:bench-installation-01", "Bench PC", "", 1, permissions,
                Instant.now().minusSeconds(60), Instant.now().plusSeconds(3600), "token");
    }

    private JsonElement call(String operation, Object... arguments) throws Exception {
        return call(GRANT, operation, arguments);
    }

    /** Sends the operation as the desktop library does: a write carries a fresh requestId. */
    private JsonElement call(DeviceGrant grant, String operation, Object... arguments) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("operation", operation);
        request.add("arguments", JSON.toJsonTree(arguments));
        // Writes get a fresh requestId and reads get none, which the service requires of each.
        if (OnlineWorkshopProtocol.isWrite(operation)) request.addProperty("requestId", UUID.randomUUID().toString());
        // Only the result member of the response is returned.
        return service.handle(grant, "POST", "/v1/workshop", request.toString().getBytes(StandardCharsets.UTF_8)).get("result");
    }

    private JsonObject obj(String operation, Object... arguments) throws Exception {
        return call(operation, arguments).getAsJsonObject();
    }

    private JsonObject send(String path, Object body) throws Exception {
        // Posts any body to any path as the default caller and returns the whole response object.
        return service.handle(GRANT, "POST", path, JSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject job(String name) throws Exception {
        return obj("findJob", name);
    }

    private static String text(JsonElement value, String field) {
        return value.getAsJsonObject().get(field).getAsString();
    }

    private static JsonObject with(JsonElement value, String field, Object replacement) {
        // Works on a deep copy, so the value passed in stays as it was.
        JsonObject copy = value.getAsJsonObject().deepCopy();
        copy.add(field, JSON.toJsonTree(replacement));
        return copy;
    }
}

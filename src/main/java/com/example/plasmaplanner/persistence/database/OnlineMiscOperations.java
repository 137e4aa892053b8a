/*
 * Dispatches named workshop operations, each given as a JSON argument array, to permission checks,
 * input validation and SQL on one JDBC connection. execute looks the name up in the read and write
 * sets and refuses writes on an auto-commit connection. Each operation then checks its argument
 * count, requires grant permissions, validates and binds the JSON, and runs SQL directly or
 * through the stock, settings and delivery stores. Writes that replace existing data take a table
 * write lock, compare the caller's expected copy with the stored row and throw SQLException if
 * they differ. The private helpers at the bottom hold the JSON type, range and length checks the
 * operations rely on.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.delivery.model.DeliveryRouteModels;
import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.model.AuditLogEntry;
import com.example.plasmaplanner.model.StockItem;
import com.example.plasmaplanner.security.DeviceGrant;
import com.example.plasmaplanner.suppliers.Supplier;
import com.example.plasmaplanner.suppliers.SupplierProduct;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Closed set of workshop operations: stock, supplier, delivery, settings and box-stock methods. */
public final class OnlineMiscOperations {
    /**
     * Upper bound on any JSON list accepted by array, and on a delivery stop's order number; a
     * list of 10,001 elements is rejected before any row is read.
     */
    private static final int MAX_BATCH = 10_000;
    /**
     * Operation names that only read; together with WRITES these are every name supports accepts.
     */
    private static final Set<String> READS = Set.of("loadStock", "loadAppSetting", "loadAuditLogEntries",
            "findDeliveryGeocode", "loadDeliveryRoutes", "suppliers.loadAll", "suppliers.find",
            "boxStock.loadAll", "boxStock.loadDistinctProfiles");
    /**
     * Operation names that change data; execute refuses each of these on an auto-commit
     * connection, so the caller must open a transaction and commit or roll back afterwards.
     */
    private static final Set<String> WRITES = Set.of("saveStock", "saveAppSetting", "saveDeliveryGeocode",
            "saveDeliveryRoute", "updateDeliveryRouteLifecycle", "deleteDeliveryRoute", "suppliers.save",
            "suppliers.rename", "suppliers.delete", "boxStock.addSticks", "boxStock.updateStick",
            "boxStock.deleteStick", "boxStock.deductCuts", "branding.save", "stock.saveWithBoxCuts");
    /**
     * The only setting keys settingKey lets through; any other key raises SecurityException before
     * a permission is checked or a row is touched.
     */
    private static final Set<String> SETTINGS = Set.of("company.name", "company.logoBase64", "delivery.mainOfficeAddress");

    /** One box-section stock stick. */
    public record BoxStock(String id, String profile, int originalLengthMm, int remainingLengthMm,
                           String location, String notes) {}
    /** One cut taken from a stick, with the stick's remaining length before and after. */
    public record CutAssignment(String profile, int lengthMm, String stickId, int previousRemainingMm,
                                int remainingAfterMm) {}

    /**
     * No instances; all state lives in the database reached through the connection passed to each
     * call.
     */
    private OnlineMiscOperations() {}

    /**
     * Null-safe membership test across both sets; execute uses it to reject unknown names before
     * touching the connection.
     */
    public static boolean supports(String operation) {
        return operation != null && (READS.contains(operation) || WRITES.contains(operation));
    }

    /**
     * Decides whether execute demands an open transaction; names in READS return false.
     */
    public static boolean isWrite(String operation) {
        return operation != null && WRITES.contains(operation);
    }

    /**
     * Runs one operation and returns its JSON result, or JsonNull for writes and for a geocode
     * lookup with no match. Several writes pick the create or update permission only after locking
     * and loading the current row. Bad input surfaces as IllegalArgumentException or
     * SecurityException, while stale or conflicting data surfaces as SQLException.
     */
    public static JsonElement execute(Connection c, DeviceGrant grant, String operation, JsonArray args)
            throws SQLException {
        Objects.requireNonNull(c, "connection");
        Objects.requireNonNull(grant, "grant");
        if (!supports(operation)) {
            throw new IllegalArgumentException("Unsupported workshop operation.");
        }
        // Checked before any case runs, so each write's statements share the caller's transaction;
        // the nested calls made by stock.saveWithBoxCuts pass this check again on the same
        // connection.
        if (isWrite(operation) && c.getAutoCommit()) {
            throw new SQLException("A workshop write requires a transaction.");
        }
        switch (operation) {
            case "loadStock" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("inventory.read");
                return OnlineWorkshopProtocol.JSON.toJsonTree(StockSqlStore.loadStock(c));
            }
            case "saveStock" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1, 2);
                grant.require("inventory.adjust");
                List<StockItem> items = stock(args, 0);
                // The optional second argument is the stock list the client last saw; when it is
                // omitted an empty list is passed as the expectation.
                List<StockItem> expected = args.size() == 2 ? stock(args, 1) : List.of();
                // Taken before the expectation check so the check and the save run under the same
                // lock.
                DatabaseTransactions.lockWrites(c, "stock_items");
                StockSqlStore.requireExpectedStock(c, expected);
                StockSqlStore.saveStock(c, items);
            }
            // Arguments are stock items, expected stock, cut assignments and discarded stick IDs.
            // They are split into two argument arrays and run as saveStock then
            // boxStock.deductCuts on the same connection. Because four arguments are required, the
            // expected stock list is mandatory here although saveStock alone makes it optional.
            case "stock.saveWithBoxCuts" -> {
                OnlineWorkshopProtocol.requireArguments(args, 4);
                grant.require("inventory.adjust");
                JsonArray stockArgs = new JsonArray();
                stockArgs.add(args.get(0));
                stockArgs.add(args.get(1));
                JsonArray cutArgs = new JsonArray();
                cutArgs.add(args.get(2));
                cutArgs.add(args.get(3));
                // Each nested call re-checks inventory.adjust, argument counts and the
                // transaction; if the cut deduction throws after the stock save, the exception
                // propagates and the caller's rollback can undo both.
                execute(c, grant, "saveStock", stockArgs);
                execute(c, grant, "boxStock.deductCuts", cutArgs);
            }
            case "loadAppSetting" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                String key = settingKey(args, 0);
                // The office address is readable with deliveries.read alone; both company keys
                // need settings.read.
                grant.require(key.equals("delivery.mainOfficeAddress") ? "deliveries.read" : "settings.read");
                try (PreparedStatement query = c.prepareStatement(
                        "SELECT setting_value FROM app_settings WHERE setting_key = ?")) {
                    query.setString(1, key);
                    try (ResultSet rows = query.executeQuery()) {
                        // A key with no row yields an empty string rather than null, so an unset
                        // setting looks the same as one saved empty.
                        return OnlineWorkshopProtocol.JSON.toJsonTree(rows.next() ? rows.getString(1) : "");
                    }
                }
            }
            case "saveAppSetting" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                String key = settingKey(args, 0);
                // Keys under company. need settings.company; delivery.mainOfficeAddress, the only
                // other allowed key, needs settings.workflow.
                grant.require(key.startsWith("company.") ? "settings.company" : "settings.workflow");
                // Validated after the permission check; the length limit and logo decoding depend
                // on the key.
                String value = settingValue(args, 1, key);
                AppSettingsSqlStore.saveAppSetting(c, key, value);
            }
            // Both values are validated before either is written, so a bad logo leaves the stored
            // name untouched.
            case "branding.save" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("settings.company");
                String name = settingValue(args, 0, "company.name");
                String logo = settingValue(args, 1, "company.logoBase64");
                AppSettingsSqlStore.saveAppSetting(c, "company.name", name);
                AppSettingsSqlStore.saveAppSetting(c, "company.logoBase64", logo);
            }
            case "loadAuditLogEntries" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("settings.read");
                // Reading the audit log also demands every known permission ending in .read, so a
                // grant missing any one of them fails here before the query runs.
                for (String permission : DeviceGrant.KNOWN_PERMISSIONS) {
                    if (permission.endsWith(".read")) {
                        grant.require(permission);
                    }
                }
                // The limit must be an exact integer from 1 to 1,000; 0, 1,001 or 2.5 are
                // rejected.
                int limit = integer(args.get(0), "limit", 1, 1_000);
                JsonArray entries = new JsonArray();
                // Newest first; entry_id breaks ties between entries sharing a changed_at value so
                // the order is stable.
                try (PreparedStatement query = c.prepareStatement(
                        "SELECT entry_id, changed_at, device_name, machine_name, action_type, "
                                + "entity_type, entity_key, summary, details FROM audit_log "
                                + "ORDER BY changed_at DESC, entry_id DESC LIMIT ?")) {
                    query.setInt(1, limit);
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) {
                            entries.add(OnlineWorkshopProtocol.JSON.toJsonTree(new AuditLogEntry(
                                    rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                                    rows.getString(5), rows.getString(6), rows.getString(7), rows.getString(8),
                                    rows.getString(9))));
                        }
                    }
                }
                return entries;
            }
            case "findDeliveryGeocode" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("deliveries.read");
                // The lookup key must be non-blank, at most 4,000 characters and free of NUL.
                String key = string(args, 0, 4_000, false);
                try (PreparedStatement query = c.prepareStatement(
                        "SELECT address_key, source_address, latitude, longitude "
                                + "FROM delivery_geocode_cache WHERE address_key = ?")) {
                    query.setString(1, key);
                    try (ResultSet rows = query.executeQuery()) {
                        // A cache miss returns JsonNull rather than an empty object.
                        return rows.next()
                                ? OnlineWorkshopProtocol.JSON.toJsonTree(
                                        new DeliveryRouteModels.DeliveryAddressCoordinate(
                                                rows.getString(1), rows.getString(2),
                                                rows.getDouble(3), rows.getDouble(4)))
                                : JsonNull.INSTANCE;
                    }
                }
            }
            case "saveDeliveryGeocode" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("deliveries.update");
                // Latitude and longitude are range-checked on the raw JSON before binding; a
                // latitude of 91 or a string such as "45" fails here.
                JsonObject raw = object(args.get(0));
                coordinate(raw, "latitude", "longitude");
                var coordinate = OnlineWorkshopProtocol.argument(args, 0,
                        DeliveryRouteModels.DeliveryAddressCoordinate.class);
                bounded(coordinate.addressKey(), "address key", 4_000, false);
                bounded(coordinate.sourceAddress(), "source address", 4_000, false);
                DeliveryRouteSqlStore.saveDeliveryGeocode(c, coordinate);
            }
            case "loadDeliveryRoutes" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("deliveries.read");
                return OnlineWorkshopProtocol.JSON.toJsonTree(DeliveryRouteSqlStore.loadDeliveryRoutes(c));
            }
            case "saveDeliveryRoute" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                // Parsed and validated before the lock; the second argument is JSON null when the
                // client expects no route of that name to exist yet.
                var route = route(args, 0);
                var expected = args.get(1).isJsonNull() ? null : route(args, 1);
                DatabaseTransactions.lockWrites(c, "delivery_routes");
                var existing = route(c, route.routeName());
                // The permission depends on whether the name is already stored, so it is checked
                // only after locking and loading; a create with expected null on a taken name then
                // fails in requireExpectedRoute.
                grant.require(existing == null ? "deliveries.create" : "deliveries.update");
                requireExpectedRoute(existing, expected);
                // A brand-new route must be READY with empty dispatch time, completion time and
                // outcome note; lifecycle moves go through updateDeliveryRouteLifecycle instead.
                if (existing == null && (route.status() != DeliveryRouteModels.DeliveryRouteStatus.READY
                        || !route.dispatchedAt().isEmpty() || !route.completedAt().isEmpty()
                        || !route.outcomeNote().isEmpty())) {
                    throw new IllegalArgumentException("New delivery routes must start ready.");
                }
                // Edits to a saved route may change its content but not its status or lifecycle
                // fields.
                if (existing != null && !sameRouteLifecycle(route, existing)) {
                    throw new IllegalArgumentException(
                            "Use the delivery status action to change this route's lifecycle.");
                }
                DeliveryRouteSqlStore.saveDeliveryRoute(c, route);
            }
            // Changes only a route's lifecycle: the first argument is the route with its new
            // status, the second the copy the client last loaded.
            case "updateDeliveryRouteLifecycle" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("deliveries.dispatch");
                var route = route(args, 0);
                var expected = route(args, 1);
                // Locked before loading the stored route so the comparisons below see the row that
                // will be updated.
                DatabaseTransactions.lockWrites(c, "delivery_routes");
                var existing = route(c, route.routeName());
                // route(args, 1) never returns null, so a route deleted meanwhile makes existing
                // null and fails this equality check; that is what lets the code below dereference
                // existing.
                requireExpectedRoute(existing, expected);
                // Non-lifecycle content must match the loaded copy, so a status change cannot
                // carry other edits with it.
                if (!routeContent(route).equals(routeContent(expected))) {
                    throw new IllegalArgumentException(
                            "Save route changes before changing its delivery status.");
                }
                // A move the stored status does not allow is reported as SQLException rather than
                // as an input error.
                if (!existing.status().canTransitionTo(route.status())) {
                    throw new SQLException("Delivery route status changed. Refresh saved routes and try again.");
                }
                // Parsed for every target status, so dispatchedAt must be text Instant.parse
                // accepts; an empty string is rejected.
                Instant dispatched = timestamp(route.dispatchedAt(), "dispatch timestamp");
                if (route.status() == DeliveryRouteModels.DeliveryRouteStatus.DISPATCHED) {
                    if (!route.completedAt().isEmpty() || !route.outcomeNote().isEmpty()) {
                        throw new IllegalArgumentException(
                                "A dispatched route cannot already have a completion outcome.");
                    }
                } else {
                    // For statuses other than DISPATCHED the dispatch time must stay as stored and
                    // the completion time must parse and not precede it; completion equal to
                    // dispatch is allowed.
                    if (!route.dispatchedAt().equals(existing.dispatchedAt())) {
                        throw new SQLException("The delivery route dispatch timestamp changed.");
                    }
                    if (timestamp(route.completedAt(), "completion timestamp").isBefore(dispatched)) {
                        throw new IllegalArgumentException("Completion cannot precede dispatch.");
                    }
                }
                DeliveryRouteSqlStore.updateDeliveryRouteLifecycle(c, route);
            }
            case "deleteDeliveryRoute" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("deliveries.read");
                grant.require("deliveries.delete");
                var expected = route(args, 0);
                DatabaseTransactions.lockWrites(c, "delivery_routes");
                // The whole supplied route must equal the stored one; a route that is already gone
                // compares as null and also fails.
                if (!Objects.equals(expected, route(c, expected.routeName()))) {
                    throw new SQLException("The selected delivery route changed. Reload before deleting it.");
                }
                DeliveryRouteSqlStore.deleteDeliveryRoute(c, expected.routeName());
            }
            case "suppliers.loadAll" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("suppliers.read");
                return OnlineWorkshopProtocol.JSON.toJsonTree(suppliers(c));
            }
            case "suppliers.find" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("suppliers.read");
                // Returns JSON null when no supplier matches the name, ignoring case.
                return OnlineWorkshopProtocol.JSON.toJsonTree(
                        supplier(c, string(args, 0, 300, false)));
            }
            // Creates or replaces by name, ignoring case; the optional second argument is the
            // client's copy of the existing supplier, or JSON null when creating.
            case "suppliers.save" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1, 2);
                Supplier updated = supplier(args, 0);
                DatabaseTransactions.lockWrites(c, "suppliers");
                Supplier existing = supplier(c, updated.name());
                grant.require(existing == null ? "suppliers.create" : "suppliers.update");
                // When the second argument is omitted the expectation is null, so the save only
                // succeeds if no supplier of that name exists.
                requireExpected(existing, args.size() == 2 ? nullableSupplier(args, 1) : null);
                // saveSupplier deletes any row with the same name ignoring case before inserting,
                // so a case-only difference in the name replaces the stored spelling.
                saveSupplier(c, updated);
                return OnlineWorkshopProtocol.JSON.toJsonTree(updated);
            }
            // Arguments are the stored name, the new supplier and the client's copy of the stored
            // supplier.
            case "suppliers.rename" -> {
                OnlineWorkshopProtocol.requireArguments(args, 3);
                grant.require("suppliers.update");
                String original = string(args, 0, 300, false);
                Supplier updated = supplier(args, 1);
                DatabaseTransactions.lockWrites(c, "suppliers");
                Supplier existing = supplier(c, original);
                if (existing == null) {
                    throw new SQLException("Supplier was deleted. Reload before saving.");
                }
                requireExpected(existing, nullableSupplier(args, 2));
                // Only a real name change is checked for collisions; renaming abc to ABC matches
                // the original ignoring case and skips the check.
                if (!original.equalsIgnoreCase(updated.name()) && supplier(c, updated.name()) != null) {
                    throw new SQLException("A supplier with that name already exists.");
                }
                // Removes the old name's row and products before saveSupplier inserts under the
                // new name.
                deleteSupplier(c, original);
                saveSupplier(c, updated);
                return OnlineWorkshopProtocol.JSON.toJsonTree(updated);
            }
            case "suppliers.delete" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("suppliers.read");
                grant.require("suppliers.delete");
                Supplier expected = supplier(args, 0);
                DatabaseTransactions.lockWrites(c, "suppliers");
                // The full supplier, products included, must match; a supplier already deleted
                // compares as null and fails.
                requireExpected(supplier(c, expected.name()), expected);
                deleteSupplier(c, expected.name());
            }
            case "boxStock.loadAll" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("inventory.read");
                return OnlineWorkshopProtocol.JSON.toJsonTree(boxStock(c));
            }
            case "boxStock.loadDistinctProfiles" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("inventory.read");
                // distinct is case-sensitive and runs before the case-insensitive sort, so
                // profiles spelled Box and box both appear, next to each other.
                return OnlineWorkshopProtocol.JSON.toJsonTree(boxStock(c).stream()
                        .map(BoxStock::profile).filter(p -> !p.isBlank())
                        .distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList());
            }
            case "boxStock.addSticks" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("inventory.adjust");
                List<BoxStock> sticks = sticks(args, 0);
                // Rejects IDs repeated inside this request before taking the lock; an ID already
                // in the table is not checked here and is left to the insert.
                Set<String> ids = new HashSet<>();
                for (BoxStock stick : sticks) {
                    if (!ids.add(stick.id())) {
                        throw new IllegalArgumentException("Duplicate stick ID.");
                    }
                }
                DatabaseTransactions.lockWrites(c, "box_section_stock");
                try (PreparedStatement insert = c.prepareStatement(
                        "INSERT INTO box_section_stock"
                                + "(stick_id,profile,original_length_mm,remaining_length_mm,location,notes) "
                                + "VALUES(?,?,?,?,?,?)")) {
                    for (BoxStock stick : sticks) {
                        bindStick(insert, stick);
                        insert.addBatch();
                    }
                    // One batch for all sticks, inside the caller's transaction.
                    insert.executeBatch();
                }
            }
            case "boxStock.updateStick" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("inventory.adjust");
                BoxStock stick = stick(args.get(0));
                BoxStock expected = stick(args.get(1));
                // The stick ID is the row key, so an update must target the same ID the client
                // reviewed.
                if (!stick.id().equals(expected.id())) {
                    throw new IllegalArgumentException("A stick update must retain its reviewed ID.");
                }
                DatabaseTransactions.lockWrites(c, "box_section_stock");
                // Every column of the stored row must equal the expected copy, otherwise nothing
                // is written.
                requireExpectedStick(c, expected);
                try (PreparedStatement update = c.prepareStatement(
                        "UPDATE box_section_stock SET profile=?,original_length_mm=?,"
                                + "remaining_length_mm=?,location=?,notes=? WHERE stick_id=?")) {
                    update.setString(1, stick.profile());
                    update.setInt(2, stick.originalLengthMm());
                    update.setInt(3, stick.remainingLengthMm());
                    update.setString(4, stick.location());
                    update.setString(5, stick.notes());
                    update.setString(6, stick.id());
                    // Any count other than one is reported as the stick having been deleted.
                    if (update.executeUpdate() != 1) {
                        throw new SQLException("Stick was deleted. Reload before saving.");
                    }
                }
            }
            case "boxStock.deleteStick" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("inventory.adjust");
                BoxStock expected = stick(args.get(0));
                DatabaseTransactions.lockWrites(c, "box_section_stock");
                requireExpectedStick(c, expected);
                deleteStick(c, expected.id());
            }
            // Arguments are the cut assignments and the list of stick IDs to discard.
            case "boxStock.deductCuts" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("inventory.adjust");
                deductCuts(c, args);
            }
            default -> throw new IllegalArgumentException("Unsupported workshop operation.");
        }
        return JsonNull.INSTANCE;
    }

    /**
     * Keys are length-checked first, then matched exactly against SETTINGS, so company.Name is
     * refused.
     */
    private static String settingKey(JsonArray args, int index) {
        String key = string(args, index, 100, false);
        if (!SETTINGS.contains(key)) {
            throw new SecurityException("This setting is not a shared workshop setting.");
        }
        return key;
    }

    /**
     * Empty values are allowed for every key. A logo must decode as basic base64 to at most 512 ×
     * 1,024 = 524,288 bytes; the 700,000-character text cap sits just above the 699,052 characters
     * that many bytes encode to.
     */
    private static String settingValue(JsonArray args, int index, String key) {
        String value = string(args, index, key.equals("company.logoBase64") ? 700_000 : 4_000, true);
        if (key.equals("company.logoBase64") && !value.isEmpty()) {
            byte[] bytes;
            try {
                // The basic decoder throws IllegalArgumentException on characters outside its
                // alphabet or bad padding; it is rethrown with a message for the user.
                bytes = Base64.getDecoder().decode(value);
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Company logo must be base64 image data.");
            }
            if (bytes.length > 512 * 1_024 || !imageHeader(bytes)) {
                throw new IllegalArgumentException("Invalid company logo image.");
            }
        }
        // The generic 4,000-character cap applies first; company names are further limited to 300.
        if (key.equals("company.name") && value.length() > 300) {
            throw new IllegalArgumentException("Company name is too long.");
        }
        return value;
    }

    /**
     * Requires at least eight bytes and a match on one of three fixed leading-byte signatures;
     * only the first three or four bytes are compared.
     */
    private static boolean imageHeader(byte[] bytes) {
        return bytes.length >= 8 && ((bytes[0] == (byte) 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E
                && bytes[3] == 0x47) || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8
                && bytes[2] == (byte) 0xFF)
                || (bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x38));
    }

    /**
     * Names are trimmed and must be non-blank, quantities and thresholds are integers from 0 to
     * one billion, and the alert flag must be a JSON boolean, not the string "true".
     */
    private static List<StockItem> stock(JsonArray args, int index) {
        JsonArray raw = array(args.get(index));
        List<StockItem> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (JsonElement value : raw) {
            JsonObject row = object(value);
            String name = field(row, "name", 300, false).trim();
            int quantity = integer(row.get("quantity"), "quantity", 0, 1_000_000_000);
            int threshold = integer(row.get("lowStockThreshold"), "lowStockThreshold", 0, 1_000_000_000);
            JsonElement alert = row.get("lowStockAlertEnabled");
            if (alert == null || !alert.isJsonPrimitive() || !alert.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Invalid stock alert flag.");
            }
            // Duplicates are found after trimming and lower-casing with the root locale, so "
            // Bolts" and "bolts" collide.
            if (!names.add(name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Duplicate stock item name.");
            }
            result.add(new StockItem(name, quantity, alert.getAsBoolean(), threshold));
        }
        return result;
    }

    /**
     * Compares whole route records; both null passes, which is how a create with no expected route
     * succeeds.
     */
    private static void requireExpectedRoute(DeliveryRouteModels.DeliverySavedRoute current,
            DeliveryRouteModels.DeliverySavedRoute expected) throws SQLException {
        if (!Objects.equals(current, expected)) {
            throw new SQLException("The delivery route changed or its name is already in use. "
                    + "Reload before saving; nothing was overwritten.");
        }
    }

    /**
     * Compares the four lifecycle fields: status by identity, the others as strings.
     */
    private static boolean sameRouteLifecycle(DeliveryRouteModels.DeliverySavedRoute first,
            DeliveryRouteModels.DeliverySavedRoute second) {
        return first.status() == second.status()
                && first.dispatchedAt().equals(second.dispatchedAt())
                && first.completedAt().equals(second.completedAt())
                && first.outcomeNote().equals(second.outcomeNote());
    }

    /**
     * Serialises a route and strips the four lifecycle fields, leaving everything else to be
     * compared with equals.
     */
    private static JsonObject routeContent(DeliveryRouteModels.DeliverySavedRoute route) {
        JsonObject value = OnlineWorkshopProtocol.JSON.toJsonTree(route).getAsJsonObject();
        for (String field : List.of("status", "dispatchedAt", "completedAt", "outcomeNote")) {
            value.remove(field);
        }
        return value;
    }

    /**
     * Validates the raw JSON first: numeric ranges, at most 500 stops, unique stop order from 0 to
     * 10,000, stop type, and nested pickup and delivered lists of at most 500 each. It then binds
     * the record and bounds its top-level strings; the bound result is never null, since its
     * fields are dereferenced here.
     */
    private static DeliveryRouteModels.DeliverySavedRoute route(JsonArray args, int index) {
        JsonObject raw = object(args.get(index));
        nonnegative(raw, "totalDurationSeconds", 1_000_000_000d);
        nonnegative(raw, "totalDistanceMeters", 1_000_000_000d);
        JsonArray stops = array(raw.get("stops"));
        if (stops.size() > 500) {
            throw new IllegalArgumentException("Too many delivery stops.");
        }
        Set<Integer> orders = new HashSet<>();
        for (JsonElement value : stops) {
            JsonObject stop = object(value);
            int order = integer(stop.get("stopOrder"), "stopOrder", 0, MAX_BATCH);
            if (!orders.add(order)) {
                throw new IllegalArgumentException("Duplicate delivery stop order.");
            }
            coordinate(stop, "latitude", "longitude");
            nonnegative(stop, "travelSecondsFromPrevious", 1_000_000_000d);
            nonnegative(stop, "distanceMetersFromPrevious", 1_000_000_000d);
            field(stop, "jobName", 300, false);
            field(stop, "jobRef", 300, true);
            field(stop, "jobAddress", 4_000, true);
            String type = field(stop, "stopType", 20, false);
            if (!Set.of("DELIVERY", "PICKUP").contains(type)) {
                throw new IllegalArgumentException("Unknown delivery stop type.");
            }
            JsonArray pickups = optionalArray(stop.get("pickupProducts"));
            JsonArray delivered = optionalArray(stop.get("deliveredItems"));
            if (pickups.size() > 500 || delivered.size() > 500) {
                throw new IllegalArgumentException("Too many delivery items.");
            }
            for (JsonElement item : pickups) {
                JsonObject product = object(item);
                field(product, "name", 300, false);
                field(product, "price", 300, true);
                integer(product.get("quantity"), "pickup quantity", 1, 1_000_000);
            }
            for (JsonElement item : delivered) {
                JsonObject product = object(item);
                field(product, "name", 300, false);
                integer(product.get("line"), "delivery line", 0, 1_000_000);
                int total = integer(product.get("total"), "delivery total", 1, 1_000_000);
                // Delivered may not exceed the line's total; with total 4, delivered 0 to 4 pass
                // and 5 fails.
                integer(product.get("delivered"), "delivered quantity", 0, total);
            }
        }
        var result = OnlineWorkshopProtocol.argument(args, index,
                DeliveryRouteModels.DeliverySavedRoute.class);
        bounded(result.routeName(), "route name", 300, false);
        bounded(result.travelMode(), "travel mode", 100, false);
        bounded(result.originAddress(), "origin address", 4_000, true);
        bounded(result.destinationAddress(), "destination address", 4_000, true);
        bounded(result.providerVehicleId(), "vehicle ID", 300, true);
        bounded(result.vehicleRegistration(), "registration", 100, true);
        bounded(result.driverName(), "driver", 300, true);
        bounded(result.outcomeNote(), "outcome note", 10_000, true);
        bounded(result.dispatchedAt(), "dispatch timestamp", 100, true);
        bounded(result.completedAt(), "completion timestamp", 100, true);
        return result;
    }

    /**
     * Loads every route and matches the name exactly, case included, unlike supplier lookup;
     * returns null when none matches.
     */
    private static DeliveryRouteModels.DeliverySavedRoute route(Connection c, String name)
            throws SQLException {
        return DeliveryRouteSqlStore.loadDeliveryRoutes(c).stream()
                .filter(row -> row.routeName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Any runtime failure, including null or empty text, becomes an input error naming the field.
     */
    private static Instant timestamp(String text, String name) {
        try {
            return Instant.parse(text);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Invalid " + name + ".");
        }
    }

    /**
     * Reads products first, grouped by lower-cased supplier name in line order, then attaches each
     * group to its supplier; a supplier with no product rows gets an empty list.
     */
    private static List<Supplier> suppliers(Connection c) throws SQLException {
        Map<String, List<SupplierProduct>> products = new LinkedHashMap<>();
        try (PreparedStatement query = c.prepareStatement(
                "SELECT supplier_name,product_name,price FROM supplier_products "
                        + "ORDER BY lower(supplier_name),line_order");
             ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                products.computeIfAbsent(rows.getString(1).toLowerCase(Locale.ROOT), ignored -> new ArrayList<>())
                        .add(new SupplierProduct(rows.getString(2), rows.getString(3)));
            }
        }
        List<Supplier> result = new ArrayList<>();
        try (PreparedStatement query = c.prepareStatement(
                "SELECT name,address,phone,notes FROM suppliers ORDER BY lower(name)"); ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                result.add(new Supplier(rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), products.getOrDefault(rows.getString(1).toLowerCase(Locale.ROOT), List.of())));
            }
        }
        return result;
    }

    /**
     * Case-insensitive match over the full supplier list, so each lookup rereads both tables.
     */
    private static Supplier supplier(Connection c, String name) throws SQLException {
        return suppliers(c).stream().filter(row -> row.name().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    private static Supplier nullableSupplier(JsonArray args, int index) {
        return args.get(index).isJsonNull() ? null : supplier(args, index);
    }

    /**
     * Checks name, contact fields and up to 500 products on the raw JSON, then binds to Supplier.
     */
    private static Supplier supplier(JsonArray args, int index) {
        JsonObject raw = object(args.get(index));
        field(raw, "name", 300, false);
        field(raw, "address", 4_000, true);
        field(raw, "phone", 100, true);
        field(raw, "notes", 10_000, true);
        JsonArray products = optionalArray(raw.get("products"));
        if (products.size() > 500) {
            throw new IllegalArgumentException("Too many supplier products.");
        }
        for (JsonElement value : products) {
            JsonObject product = object(value);
            field(product, "name", 300, false);
            field(product, "price", 300, true);
        }
        return OnlineWorkshopProtocol.argument(args, index, Supplier.class);
    }

    /**
     * Null equals null, so an absent expectation passes only when no supplier is stored.
     */
    private static void requireExpected(Supplier existing, Supplier expected) throws SQLException {
        if (!Objects.equals(existing, expected)) {
            throw new SQLException("This supplier changed, was deleted, or its name is already in use. "
                    + "Reload before saving; nothing was overwritten.");
        }
    }

    /**
     * Replaces rather than updates: rows under the name, ignoring case, are deleted, then the
     * supplier and its products are inserted with line_order numbered from 0 in list order, which
     * is the order suppliers reads them back in.
     */
    private static void saveSupplier(Connection c, Supplier supplier) throws SQLException {
        deleteSupplier(c, supplier.name());
        try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO suppliers(name,address,phone,notes) VALUES(?,?,?,?)")) {
            insert.setString(1, supplier.name());
            insert.setString(2, supplier.address());
            insert.setString(3, supplier.phone());
            insert.setString(4, supplier.notes());
            insert.executeUpdate();
        }
        try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO supplier_products(supplier_name,line_order,product_name,price) VALUES(?,?,?,?)")) {
            int order = 0;
            for (SupplierProduct product : supplier.products()) {
                insert.setString(1, supplier.name());
                insert.setInt(2, order++);
                insert.setString(3, product.name());
                insert.setString(4, product.price());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Products are deleted before the supplier row, both matched ignoring case.
     */
    private static void deleteSupplier(Connection c, String name) throws SQLException {
        try (PreparedStatement delete = c.prepareStatement(
                "DELETE FROM supplier_products WHERE lower(supplier_name)=lower(?)")) {
            delete.setString(1, name);
            delete.executeUpdate();
        }
        try (PreparedStatement delete = c.prepareStatement(
                "DELETE FROM suppliers WHERE lower(name)=lower(?)")) {
            delete.setString(1, name);
            delete.executeUpdate();
        }
    }

    /**
     * Sorted by profile ignoring case, longest remaining length first within a profile.
     */
    private static List<BoxStock> boxStock(Connection c) throws SQLException {
        List<BoxStock> result = new ArrayList<>();
        try (PreparedStatement query = c.prepareStatement(
                "SELECT stick_id,profile,original_length_mm,remaining_length_mm,location,notes "
                        + "FROM box_section_stock ORDER BY lower(profile),remaining_length_mm DESC");
             ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                result.add(new BoxStock(rows.getString(1), rows.getString(2), rows.getInt(3),
                        rows.getInt(4), rows.getString(5), rows.getString(6)));
            }
        }
        return result;
    }

    private static List<BoxStock> sticks(JsonArray args, int index) {
        List<BoxStock> result = new ArrayList<>();
        for (JsonElement value : array(args.get(index))) {
            result.add(stick(value));
        }
        return result;
    }

    /**
     * Original length must be at least 1 and remaining may not exceed it: with original 6,000,
     * remaining 0 to 6,000 pass.
     */
    private static BoxStock stick(JsonElement value) {
        JsonObject row = object(value);
        int original = integer(row.get("originalLengthMm"), "original length", 1, 1_000_000);
        int remaining = integer(row.get("remainingLengthMm"), "remaining length", 0, original);
        return new BoxStock(field(row, "id", 200, false), field(row, "profile", 300, false),
                original, remaining, field(row, "location", 300, true), field(row, "notes", 10_000, true));
    }

    /**
     * Passes only when a row with the ID exists and all six columns equal the expected stick; a
     * missing row and a changed row throw the same SQLException.
     */
    private static void requireExpectedStick(Connection c, BoxStock expected) throws SQLException {
        try (PreparedStatement query = c.prepareStatement(
                "SELECT stick_id,profile,original_length_mm,remaining_length_mm,location,notes "
                        + "FROM box_section_stock WHERE stick_id=?")) {
            query.setString(1, expected.id());
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next() && expected.equals(new BoxStock(rows.getString(1), rows.getString(2),
                        rows.getInt(3), rows.getInt(4), rows.getString(5), rows.getString(6)))) {
                    return;
                }
            }
        }
        throw new SQLException("This stick changed or was deleted. Reload stock before saving or deleting; "
                + "nothing was overwritten.");
    }

    /**
     * Parameter order matches the column list of the addSticks insert.
     */
    private static void bindStick(PreparedStatement insert, BoxStock stick) throws SQLException {
        insert.setString(1, stick.id());
        insert.setString(2, stick.profile());
        insert.setInt(3, stick.originalLengthMm());
        insert.setInt(4, stick.remainingLengthMm());
        insert.setString(5, stick.location());
        insert.setString(6, stick.notes());
    }

    private static void deleteStick(Connection c, String id) throws SQLException {
        try (PreparedStatement delete = c.prepareStatement(
                "DELETE FROM box_section_stock WHERE stick_id=?")) {
            delete.setString(1, id);
            delete.executeUpdate();
        }
    }

    /**
     * Checks each cut's arithmetic, replays the cuts against a snapshot of stock read under the
     * lock, then applies them with guarded updates and finally deletes discarded sticks.
     */
    private static void deductCuts(Connection c, JsonArray args) throws SQLException {
        JsonArray raw = array(args.get(0));
        JsonArray discarded = array(args.get(1));
        List<CutAssignment> assignments = new ArrayList<>();
        Set<String> discards = new LinkedHashSet<>();
        for (JsonElement value : raw) {
            JsonObject row = object(value);
            int previous = integer(row.get("previousRemainingMm"), "previous remaining length", 1, 1_000_000);
            int length = integer(row.get("lengthMm"), "cut length", 1, previous);
            // With previous 6,000 and length 2,500, remainingAfter may be anything from 0 to
            // 3,500.
            int remaining = integer(row.get("remainingAfterMm"), "remaining length", 0, previous - length);
            assignments.add(new CutAssignment(field(row, "profile", 300, false), length,
                    field(row, "stickId", 200, false), previous, remaining));
        }
        for (JsonElement value : discarded) {
            if (!discards.add(string(value, "discard stick ID", 200, false))) {
                throw new IllegalArgumentException("Duplicate discard stick ID.");
            }
        }
        DatabaseTransactions.lockWrites(c, "box_section_stock");
        // The snapshot is keyed by stick ID and updated as each cut is replayed, so several cuts
        // on one stick must chain: after a 6,000 stick is cut to 3,500, the next cut on it must
        // state previous 3,500.
        Map<String, BoxStock> state = new HashMap<>();
        for (BoxStock stick : boxStock(c)) {
            state.put(stick.id(), stick);
        }
        for (CutAssignment cut : assignments) {
            BoxStock current = state.get(cut.stickId());
            // The profile comparison is case-sensitive, unlike the profile ordering in boxStock.
            if (current == null || current.remainingLengthMm() != cut.previousRemainingMm()
                    || !current.profile().equals(cut.profile())) {
                throw new SQLException("A cut-plan stick changed. Reload stock and calculate the plan again.");
            }
            state.put(current.id(), new BoxStock(current.id(), current.profile(), current.originalLengthMm(),
                    cut.remainingAfterMm(), current.location(), current.notes()));
        }
        // Discards are checked against the snapshot, which still holds every stick that existed at
        // lock time, so a stick may be both cut and discarded.
        for (String id : discards) {
            if (!state.containsKey(id)) {
                throw new SQLException("A discarded stick was already deleted. Reload stock.");
            }
        }
        // Each update also matches the old length and cuts run in list order, so chained cuts on
        // one stick apply one after another.
        try (PreparedStatement update = c.prepareStatement(
                "UPDATE box_section_stock SET remaining_length_mm=? WHERE stick_id=? AND remaining_length_mm=?")) {
            for (CutAssignment cut : assignments) {
                update.setInt(1, cut.remainingAfterMm());
                update.setString(2, cut.stickId());
                update.setInt(3, cut.previousRemainingMm());
                if (update.executeUpdate() != 1) {
                    throw new SQLException("A cut-plan stick changed. Reload stock.");
                }
            }
        }
        // Deletes run only after all cut updates have succeeded.
        for (String id : discards) {
            deleteStick(c, id);
        }
    }

    /**
     * Latitude within -90 to 90 and longitude within -180 to 180, both inclusive.
     */
    private static void coordinate(JsonObject row, String latitude, String longitude) {
        number(row.get(latitude), latitude, -90, 90);
        number(row.get(longitude), longitude, -180, 180);
    }

    private static void nonnegative(JsonObject row, String name, double maximum) {
        number(row.get(name), name, 0, maximum);
    }

    /**
     * Requires a JSON number, not a numeric string, that is finite and within the inclusive
     * bounds.
     */
    private static double number(JsonElement value, String name, double minimum, double maximum) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Invalid " + name + ".");
        }
        double number = value.getAsDouble();
        if (!Double.isFinite(number) || number < minimum || number > maximum) {
            throw new IllegalArgumentException("Invalid " + name + ".");
        }
        return number;
    }

    /**
     * Accepts only JSON numbers that are whole and fit an int: 3.0 passes as 3, while 2.5 or 3e10
     * fail; conversion and range failures become the same IllegalArgumentException.
     */
    private static int integer(JsonElement value, String name, int minimum, int maximum) {
        try {
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new ArithmeticException();
            }
            int result = value.getAsBigDecimal().intValueExact();
            if (result < minimum || result > maximum) {
                throw new ArithmeticException();
            }
            return result;
        } catch (ArithmeticException | NumberFormatException invalid) {
            throw new IllegalArgumentException("Invalid " + name + ".");
        }
    }

    private static String field(JsonObject row, String name, int maximum, boolean empty) {
        return string(row.get(name), name, maximum, empty);
    }

    private static String string(JsonArray args, int index, int maximum, boolean empty) {
        return string(args.get(index), "argument", maximum, empty);
    }

    private static String string(JsonElement value, String name, int maximum, boolean empty) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Invalid " + name + ".");
        }
        return bounded(value.getAsString(), name, maximum, empty);
    }

    /**
     * Rejects null, text longer than maximum in UTF-16 units, blank text unless empty is true, and
     * any NUL character; empty admits blank as well as empty text.
     */
    private static String bounded(String value, String name, int maximum, boolean empty) {
        if (value == null || value.length() > maximum || (!empty && value.isBlank())
                || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid " + name + ".");
        }
        return value;
    }

    private static JsonObject object(JsonElement value) {
        if (value == null || !value.isJsonObject()) {
            throw new IllegalArgumentException("An object argument is required.");
        }
        return value.getAsJsonObject();
    }

    /**
     * A missing or null list is treated as empty; anything else must pass array.
     */
    private static JsonArray optionalArray(JsonElement value) {
        return value == null || value.isJsonNull() ? new JsonArray() : array(value);
    }

    /**
     * Also caps list size at MAX_BATCH.
     */
    private static JsonArray array(JsonElement value) {
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > MAX_BATCH) {
            throw new IllegalArgumentException("A bounded list argument is required.");
        }
        return value.getAsJsonArray();
    }
}

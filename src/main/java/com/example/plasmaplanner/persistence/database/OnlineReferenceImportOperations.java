/*
 * Applies a reviewed import of parts, products and, optionally, part groups together within the
 * caller's open transaction. execute first checks the grant, the transaction, the encoded size and
 * the exact JSON shape. It then binds the batch and rejects duplicate or renamed names. When
 * groups are present, it locks and compares the stored group state before anything is written. The
 * saves then go through OnlineJobsLibraryOperations in a fixed order, parts, then products, then
 * groups, and the result lists the saved names.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.model.PartGroupsState;
import com.example.plasmaplanner.model.ReferenceImportBatch;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Applies one server-reviewed reference package in the authoritative transaction. Part and product
 * state is validated by the delegated mutation operations; the separate group argument is checked
 * while that transaction holds the write lock.
 */
public final class OnlineReferenceImportOperations {
    private OnlineReferenceImportOperations() {
    }

    /** Returns whether the stable operation belongs to this executor. */
    public static boolean supports(String operation) {
        return "references.importBatch".equals(operation);
    }

    /** Returns whether the caller needs a grant write scope for this operation. */
    public static boolean isWrite(String operation) {
        return supports(operation);
    }

    /** Executes the one supported operation inside the caller's authoritative transaction. */
    public static JsonElement execute(
            Connection connection, DeviceGrant grant, String operation, JsonArray args)
            throws SQLException {
        if (!supports(operation)) {
            throw new IllegalArgumentException("Unsupported reference import operation.");
        }
        Objects.requireNonNull(connection, "connection");
        // Only library.read is demanded up front; library.update is added below when groups are
        // included.
        Objects.requireNonNull(grant, "grant").require("library.read");
        // With auto-commit on, each delegated save would commit on its own and a failure midway
        // would leave a partial import, so this is refused.
        if (connection.getAutoCommit()) {
            throw new SQLException("A reference import requires the authoritative transaction.");
        }
        OnlineWorkshopProtocol.requireArguments(args, 1);
        // The size is measured on the UTF-8 encoding of the whole argument array before any
        // binding, so an oversized package is rejected without building model objects.
        if (args.toString().getBytes(StandardCharsets.UTF_8).length
                > ReferenceImportBatch.MAX_ENCODED_BYTES) {
            throw new IllegalArgumentException(
                    "The reviewed import exceeds 24 MiB. Split it into smaller reviewed batches.");
        }
        // Exact key sets are checked on the raw JSON because binding alone would not show whether
        // an expected field was actually sent; groups must be present but may be JSON null.
        JsonObject raw = object(args.get(0), Set.of("parts", "products", "groups"));
        changes(raw.get("parts"));
        changes(raw.get("products"));
        if (!raw.get("groups").isJsonNull()) {
            object(raw.get("groups"), Set.of("updated", "expected"));
        }
        ReferenceImportBatch batch = OnlineWorkshopProtocol.argument(
                args, 0, ReferenceImportBatch.class);
        Set<String> partNames = new HashSet<>();
        Set<String> productNames = new HashSet<>();
        for (ReferenceImportBatch.PartChange change : batch.parts()) {
            // Names are compared trimmed and lower-cased, so ' Plate ' and 'plate' in one batch
            // collide.
            unique(partNames, change.updated().getName());
            // A null expected means no prior state was sent; otherwise the names must match
            // exactly, including case.
            if (change.expected() != null
                    && !change.updated().getName().equals(change.expected().getName())) {
                throw new IllegalArgumentException("An import cannot rename a reviewed part.");
            }
        }
        for (ReferenceImportBatch.ProductChange change : batch.products()) {
            unique(productNames, change.updated().getName());
            if (change.expected() != null
                    && !change.updated().getName().equals(change.expected().getName())) {
                throw new IllegalArgumentException("An import cannot rename a reviewed product.");
            }
        }
        if (batch.groups() != null) {
            grant.require("library.update");
            // The lock is taken before the group state is read and compared, and before any part
            // or product is saved.
            DatabaseTransactions.lockWrites(connection, "part_groups");
            PartGroupsState current =
                    PartGroupSqlStore.loadPartGroupsState(connection);
            // Both the group names and the part-to-group map must equal the reviewed state; a
            // mismatch aborts before any record is saved.
            if (!sameGroups(current, batch.groups().expected())) {
                throw new SQLException(
                        "Part groups changed after this import was reviewed. Reload the review; "
                                + "no records were imported.");
            }
        }
        List<String> savedParts = new ArrayList<>();
        List<String> savedProducts = new ArrayList<>();
        for (ReferenceImportBatch.PartChange change : batch.parts()) {
            // Each change is delegated as a two-element array of updated and expected, and a null
            // expected becomes JSON null.
            OnlineJobsLibraryOperations.execute(
                    connection, grant, "savePart",
                    pair(change.updated(), change.expected()));
            savedParts.add(change.updated().getName());
        }
        for (ReferenceImportBatch.ProductChange change : batch.products()) {
            OnlineJobsLibraryOperations.execute(
                    connection, grant, "saveProduct",
                    pair(change.updated(), change.expected()));
            savedProducts.add(change.updated().getName());
        }
        // Groups are written last, after every part and product save has succeeded.
        if (batch.groups() != null) {
            JsonArray groups = new JsonArray();
            groups.add(OnlineWorkshopProtocol.JSON.toJsonTree(batch.groups().updated()));
            OnlineJobsLibraryOperations.execute(
                    connection, grant, "savePartGroupsState", groups);
        }
        // The final flag records whether group state was part of this import.
        return OnlineWorkshopProtocol.JSON.toJsonTree(
                new ReferenceImportBatch.Result(savedParts, savedProducts, batch.groups() != null));
    }

    private static JsonArray pair(Object updated, Object expected) {
        JsonArray result = new JsonArray();
        result.add(OnlineWorkshopProtocol.JSON.toJsonTree(updated));
        result.add(OnlineWorkshopProtocol.JSON.toJsonTree(expected));
        return result;
    }

    private static boolean sameGroups(PartGroupsState left, PartGroupsState right) {
        return left.getGroupNames().equals(right.getGroupNames())
                && left.getPartToGroup().equals(right.getPartToGroup());
    }

    /**
     * Rejects null, blank or repeated names; the set stores the trimmed, lower-cased form.
     */
    private static void unique(Set<String> names, String name) {
        if (name == null || name.isBlank() || !names.add(name.trim().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(
                    "Choose each valid reference name once per import.");
        }
    }

    private static void changes(JsonElement element) {
        // A missing or non-array list, or one longer than MAX_RECORDS, is rejected; an empty array
        // passes.
        if (element == null
                || !element.isJsonArray()
                || element.getAsJsonArray().size() > ReferenceImportBatch.MAX_RECORDS) {
            throw new IllegalArgumentException("A bounded reviewed reference list is required.");
        }
        // Every change must carry exactly the updated and expected keys, even when expected is
        // null.
        for (JsonElement change : element.getAsJsonArray()) object(
                change, Set.of("updated", "expected"));
    }

    private static JsonObject object(JsonElement value, Set<String> keys) {
        // The key sets must be equal, so a missing key and an extra key both fail; for example
        // {"updated":{}} on its own is rejected.
        if (value == null || !value.isJsonObject() || !value.getAsJsonObject().keySet().equals(keys)) {
            throw new IllegalArgumentException(
                    "Every import record must include its reviewed expected state.");
        }
        return value.getAsJsonObject();
    }
}

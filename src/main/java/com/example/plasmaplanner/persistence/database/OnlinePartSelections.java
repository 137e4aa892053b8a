/*
 * Checks, on the caller's connection, that every part the user reviewed for deletion still exists
 * under the same exact name and with the same deletion fingerprint. The reviewed names are
 * resolved through the reference.resolve read, and the result is indexed by lower-cased name. Each
 * reviewed entry is compared against that index, and any mismatch throws before anything is
 * deleted.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.PartDeleteSelection;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Revalidates browser-reviewed part fingerprints while mutation locks are held. */
final class OnlinePartSelections {
    private OnlinePartSelections() {
    }

    /** Returns the exact current names whose deletion fingerprints match the review. */
    static List<String> requireMatching(
            Connection c, DeviceGrant grant, List<PartDeleteSelection> reviewed)
            throws SQLException {
        JsonArray names = new JsonArray();
        HashSet<String> selected = new HashSet<>();
        for (PartDeleteSelection part : reviewed) {
            // Duplicates are checked case-insensitively, so reviewing both 'Bracket' and 'bracket'
            // is rejected.
            if (!selected.add(part.name().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Select each part exactly once.");
            }
            names.add(part.name());
        }
        JsonArray args = new JsonArray();
        // The arguments are an empty first list, the reviewed names, and false, in that order.
        args.add(new JsonArray());
        args.add(names);
        args.add(false);
        JsonObject response = OnlineReferenceReadOperations
                .execute(c, grant, "reference.resolve", args).getAsJsonObject();
        HashMap<String, PartData> metadata = new HashMap<>();
        for (JsonElement value : response.getAsJsonArray("parts")) {
            PartData part = OnlineWorkshopProtocol.JSON.fromJson(value, PartData.class);
            // Keyed by lower-cased name to match the lookup below.
            metadata.put(part.getName().toLowerCase(Locale.ROOT), part);
        }
        ArrayList<String> savedNames = new ArrayList<>();
        for (PartDeleteSelection expected : reviewed) {
            PartData actual = metadata.get(expected.name().toLowerCase(Locale.ROOT));
            // The lookup ignores case but the name must match exactly, so a part now stored as
            // 'BRACKET' when 'Bracket' was reviewed counts as changed.
            if (actual == null || !actual.getName().equals(expected.name())) {
                throw changed();
            }
            if (!expected.fingerprint().equals(actual.getDeletionToken())) {
                throw changed();
            }
            savedNames.add(actual.getName());
        }
        // Names are returned in review order, using the stored spelling, which the check above has
        // shown equals the reviewed one.
        return savedNames;
    }

    private static SQLException changed() {
        return new SQLException(
                "The selected part changed, was renamed, or was replaced. Reload before "
                        + "deleting; nothing was changed.");
    }
}

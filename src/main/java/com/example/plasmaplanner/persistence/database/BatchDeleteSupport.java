/*
 * Checks the names chosen for a batch delete and drops repeats before anything is deleted.
 */
package com.example.plasmaplanner.persistence.database;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Shared guards for explicit batch deletions. */
final class BatchDeleteSupport {
    private BatchDeleteSupport() {
    }

    /**
     * A null collection, more than 500 names (counted before repeats are removed) or any blank
     * name is rejected. Repeats are compared ignoring case, keeping the first spelling and order,
     * so ["Plate", "plate", "Bar"] becomes ["Plate", "Bar"].
     */
    static List<String> names(Collection<String> names) {
        if (names == null || names.size() > 500) {
            throw new IllegalArgumentException("Delete up to 500 records in one batch.");
        }
        LinkedHashMap<String, String> unique = new LinkedHashMap<>();
        for (String name : names) {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Every selected record needs a name.");
            }
            unique.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
        }
        return List.copyOf(unique.values());
    }
}

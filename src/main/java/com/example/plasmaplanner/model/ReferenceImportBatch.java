package com.example.plasmaplanner.model;

import java.util.List;
import java.util.Objects;

/** Immutable, bounded review transaction for importing parts, products, and saved groups together. */
public record ReferenceImportBatch(
        List<ReferenceImportBatch.PartChange> parts,
        List<ReferenceImportBatch.ProductChange> products,
        ReferenceImportBatch.GroupChange groups) {
    /** Upper bound on part and product records combined in one batch. */
    public static final int MAX_RECORDS = 500;

    /**
     * Size limit in bytes: 24 × 1024 × 1024.
     */
    public static final int MAX_ENCODED_BYTES = 25165824;

    /** Copies the source collections so later caller changes do not affect the batch. */
    public ReferenceImportBatch {
        // The copies are unmodifiable, and a null element is rejected with a NullPointerException.
        parts = List.copyOf(Objects.requireNonNull(parts, "parts"));
        products = List.copyOf(Objects.requireNonNull(products, "products"));
        // The limit applies to parts and products combined, so 300 parts plus 201 products is
        // rejected.
        if (parts.size() + products.size() > MAX_RECORDS) {
            throw new IllegalArgumentException("Import no more than " + MAX_RECORDS + " part and product records at a time.");
        }
        // A batch that only changes groups is valid. Only a batch with nothing at all is rejected.
        if (parts.isEmpty() && products.isEmpty() && groups == null) {
            throw new IllegalArgumentException("Choose reference records to import.");
        }
    }

    /** One reviewed part; the expected record may be null. */
    public record PartChange(PartData updated, PartData expected) {
        public PartChange {
            Objects.requireNonNull(updated, "updated part");
        }
    }

    /** One reviewed product; the expected record may be null. */
    public record ProductChange(ProductData updated, ProductData expected) {
        public ProductChange {
            Objects.requireNonNull(updated, "updated product");
        }
    }

    /** The updated group state together with the reviewed state it replaces. */
    public record GroupChange(PartGroupsState updated, PartGroupsState expected) {
        /**
         * Unlike part and product changes, a group change always needs the reviewed state it
         * replaces.
         */
        public GroupChange {
            Objects.requireNonNull(updated, "updated groups");
            Objects.requireNonNull(expected, "reviewed groups");
        }
    }

    /** Names of the confirmed parts and products, and whether the groups changed. */
    public record Result(List<String> partNames, List<String> productNames, boolean groupsChanged) {
        public Result {
            // The copies keep the result fixed if the caller's lists change later.
            partNames = List.copyOf(Objects.requireNonNull(partNames, "confirmed parts"));
            productNames = List.copyOf(Objects.requireNonNull(productNames, "confirmed products"));
        }
    }
}

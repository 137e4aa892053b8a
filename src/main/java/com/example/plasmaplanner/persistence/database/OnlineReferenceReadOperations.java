/*
 * Answers two read-only library requests inside the caller's open transaction. The catalogue
 * request lists every product name and every part name with its consumable flag. The resolve
 * request takes product and part name lists, turns each into a map keyed by the lower-cased name,
 * and loads the matching product rows. It then loads those products' part entries, cut-time
 * samples and custom fields, and adds every part they reference to the requested parts before
 * loading the part rows. Every name-filtered query goes through `selected`, which binds names in
 * batches. Rows are gathered into maps keyed by `key(name)`, and any requested name left unmatched
 * aborts the read.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.model.CustomProductFieldDefinition;
import com.example.plasmaplanner.model.CutTimeSample;
import com.example.plasmaplanner.model.FieldType;
import com.example.plasmaplanner.model.MaterialType;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.PartDeleteSelection;
import com.example.plasmaplanner.model.PartType;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.ProductType;
import com.example.plasmaplanner.model.reference.StoredReferenceSupport;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Server-side reference catalogue and name resolution. */
public final class OnlineReferenceReadOperations {
    /**
     * Caps each incoming name list, the two lists combined in `execute`, and the merged part-name
     * map that `addName` grows.
     */
    private static final int MAX_NAMES = 10_000;
    /**
     * Caps product and part names combined, so a catalogue never holds more than this many
     * entries.
     */
    private static final int MAX_CATALOGUE_ROWS = 100_000;
    /**
     * Caps the total across all three child queries of one resolve, not each query separately.
     */
    private static final int MAX_CHILD_ROWS = 100_000;
    /**
     * Parameters per IN list; for example 950 names run as three queries of 400, 400 and 150.
     */
    private static final int SQL_BATCH = 400;
    /**
     * Matches the SQL `ORDER BY lower(name), name`: case is ignored first, then natural order
     * breaks ties, so "ABC" sorts before "abc".
     */
    private static final Comparator<String> NAMES = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    public record ProductName(String name) {}
    public record PartName(String name, boolean consumable) {}
    public record Catalogue(List<ProductName> products, List<PartName> parts) {}
    /**
     * Parts include the requested ones plus every part referenced by a resolved product's part
     * entries.
     */
    public record Resolved(List<ProductData> products, List<PartData> parts) {}

    private OnlineReferenceReadOperations() {
    }

    public static boolean supports(String operation) {
        return "reference.catalogue".equals(operation) || "reference.resolve".equals(operation);
    }

    /**
     * Both supported operations only read, so this is false for every operation.
     */
    public static boolean isWrite(String operation) {
        return false;
    }

    /**
     * The operation is checked before the null checks, so an unsupported name fails with
     * IllegalArgumentException even when the connection is null.
     */
    public static JsonElement execute(Connection c, DeviceGrant grant, String operation,
                                       JsonArray args) throws SQLException {
        if (!supports(operation)) throw new IllegalArgumentException("Unsupported reference read.");
        Objects.requireNonNull(c, "connection");
        Objects.requireNonNull(grant, "grant").require("library.read");
        // With auto-commit on, each query would see its own snapshot, and child rows could then
        // disagree with the product rows already loaded.
        if (c.getAutoCommit()) {
            throw new SQLException("Reference reads require the server snapshot transaction.");
        }
        return switch (operation) {
            case "reference.catalogue" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                yield OnlineWorkshopProtocol.JSON.toJsonTree(catalogue(c));
            }
            case "reference.resolve" -> {
                // Arguments are the product-name list, the part-name list and the flag that says
                // whether part program content is returned.
                OnlineWorkshopProtocol.requireArguments(args, 3);
                Map<String, String> products = names(args, 0, StoredReferenceSupport::normalizeProductName);
                Map<String, String> parts = names(args, 1, StoredReferenceSupport::normalizePartName);
                // Each list is already capped at MAX_NAMES in `names`, but their sum may not
                // exceed it either.
                if (products.size() + parts.size() > MAX_NAMES) {
                    throw new IllegalArgumentException("Select fewer reference records.");
                }
                yield OnlineWorkshopProtocol.JSON.toJsonTree(
                        resolve(c, products, parts, OnlineWorkshopProtocol.bool(args, 2)));
            }
            default -> throw new IllegalArgumentException("Unsupported reference read.");
        };
    }

    /**
     * Runs two full-table queries. The check runs before each add, so the 100,001st row throws
     * rather than being truncated.
     */
    private static Catalogue catalogue(Connection c) throws SQLException {
        List<ProductName> products = new ArrayList<>();
        List<PartName> parts = new ArrayList<>();
        try (PreparedStatement query = c.prepareStatement(
                "SELECT name FROM products ORDER BY lower(name), name")) {
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    checkCount(products.size() + parts.size(), MAX_CATALOGUE_ROWS);
                    products.add(new ProductName(rows.getString("name")));
                }
            }
        }
        try (PreparedStatement query = c.prepareStatement(
                "SELECT name, is_consumable, part_type FROM parts "
                        + "ORDER BY lower(name), name")) {
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    checkCount(products.size() + parts.size(), MAX_CATALOGUE_ROWS);
                    // A part counts as consumable when either the stored flag is non-zero or its
                    // stored part type maps to CONSUMABLE.
                    parts.add(new PartName(rows.getString("name"),
                            rows.getInt("is_consumable") != 0
                                    || PartType.fromStoredValue(
                                            rows.getString("part_type")) == PartType.CONSUMABLE));
                }
            }
        }
        return new Catalogue(List.copyOf(products), List.copyOf(parts));
    }

    /**
     * Order matters: the products must be loaded first, because the child queries use their stored
     * names and the part query needs the names gathered from child part entries.
     */
    private static Resolved resolve(Connection c, Map<String, String> requestedProducts,
                                    Map<String, String> requestedParts,
                                    boolean includePrograms) throws SQLException {
        Map<String, ProductRow> products = new LinkedHashMap<>();
        // `folded` wraps each parameter in `lower(?)` to match `lower(name)`, so "Gate" finds a
        // row stored as "GATE".
        selected(c, new ArrayList<>(requestedProducts.values()),
                "SELECT name, product_type, barrier_width, barrier_height, barrier_rail_count,\n"
                        + "       barrier_box_section_type, barrier_features, consumables, notes\n"
                        + "FROM products WHERE lower(name) IN (\n",
                ") ORDER BY lower(name), name", true, rows -> {
                    String name = rows.getString("name");
                    ProductData data = ProductData.builder(name,
                                    ProductType.fromStoredValue(rows.getString("product_type")))
                            .barrierDetails(rows.getInt("barrier_width"),
                                    rows.getInt("barrier_height"),
                                    rows.getInt("barrier_rail_count"),
                                    rows.getString("barrier_box_section_type"),
                                    rows.getString("barrier_features"))
                            .consumables(rows.getString("consumables"))
                            .notes(rows.getString("notes")).build();
                    // Two stored products differing only in case would both match one key; the
                    // read fails instead of picking one.
                    if (products.putIfAbsent(key(name), new ProductRow(data)) != null) {
                        throw new SQLException("Multiple products use the requested name.");
                    }
                });
        requireFound(requestedProducts, products, "product");

        // Stored spellings are used because the child tables are matched on exact `product_name`
        // without folding.
        List<String> savedProductNames = products.values().stream()
                .map(value -> value.data.getName()).toList();
        // A one-element array lets the lambdas increment a shared counter. `checkCount` sees the
        // value before the increment, so at most 100,000 child rows are accepted across the three
        // queries.
        int[] children = {0};
        selected(c, savedProductNames,
                "SELECT product_name, part_entry FROM product_parts WHERE product_name IN (",
                ") ORDER BY product_name, line_order", false, rows -> {
                    checkCount(children[0]++, MAX_CHILD_ROWS);
                    // Entries are normalised here, and the loop below parses the normalised form.
                    product(products, rows).parts.add(StoredReferenceSupport.normalizePartEntry(
                            rows.getString("part_entry")));
                });
        selected(c, savedProductNames,
                "SELECT product_name, quantity, minutes FROM product_cut_time_samples "
                        + "WHERE product_name IN (",
                ") ORDER BY product_name, line_order", false, rows -> {
                    checkCount(children[0]++, MAX_CHILD_ROWS);
                    product(products, rows).samples.add(new CutTimeSample(
                            rows.getInt("quantity"), rows.getDouble("minutes")));
                });
        selected(c, savedProductNames,
                "SELECT product_name, field_key, label, field_type, unit, default_value, "
                        + "dropdown_options,\n"
                        + "       box_section_profile, box_section_cut_count, "
                        + "box_section_quantity_field_key\n"
                        + "FROM product_custom_fields WHERE product_name IN (\n",
                ") ORDER BY product_name, line_order", false, rows -> {
                    checkCount(children[0]++, MAX_CHILD_ROWS);
                    // A null or unknown stored field type falls back to TEXT; `valueOf` throws
                    // NullPointerException on null, hence both catches.
                    FieldType type;
                    try {
                        type = FieldType.valueOf(rows.getString("field_type"));
                    } catch (IllegalArgumentException | NullPointerException invalid) {
                        type = FieldType.TEXT;
                    }
                    // Options are comma-separated: "a,b" gives ["a","b"], and null or blank gives
                    // an empty list.
                    String options = rows.getString("dropdown_options");
                    product(products, rows).fields.add(new CustomProductFieldDefinition(
                                    rows.getString("field_key"),
                                    rows.getString("label"), type,
                                    rows.getString("unit"),
                                    rows.getString("default_value"),
                                    options == null || options.isBlank()
                                            ? List.of() : List.of(options.split(",")))
                            .withBoxSectionRequirement(rows.getString("box_section_profile"),
                                    rows.getInt("box_section_cut_count"),
                                    rows.getString("box_section_quantity_field_key")));
                });

        // Starts from the requested parts, then adds part names from product entries. An entry
        // that `parsePartEntry` cannot parse is used whole as a part name. `addName` deduplicates
        // by key and still enforces the name and size limits.
        Map<String, String> allParts = new LinkedHashMap<>(requestedParts);
        for (ProductRow product : products.values()) {
            for (String entry : product.parts) {
                StoredReferenceSupport.PartEntry parsed =
                        StoredReferenceSupport.parsePartEntry(entry);
                String name = parsed == null
                        ? StoredReferenceSupport.normalizePartName(entry) : parsed.partName();
                addName(allParts, name);
            }
        }
        Map<String, PartData> parts = new LinkedHashMap<>();
        // When programs are excluded, an empty literal replaces the content column.
        // `has_saved_nc_geometry` still reads the real column, so the flag stays accurate.
        String program = includePrograms
                ? "plasma_file_content" : "''";
        selected(c, new ArrayList<>(allParts.values()),
                "SELECT name, width, height, thickness, material_type, x_gap, y_gap, yield_value,\n"
                        + "       is_consumable, plasma_file_name, part_type, " + program
                        + " AS plasma_file_content,\n"
                        + "       box_section_profile, box_section_length_mm, notes, "
                        + "record_incarnation, sync_version,\n"
                        + "       length(trim(plasma_file_content))>0 AS has_saved_nc_geometry "
                        + "FROM parts WHERE lower(name) IN (\n",
                ") ORDER BY lower(name), name", true, rows -> {
                    PartData part = PartData.builder(rows.getString("name"))
                            .size(rows.getInt("width"), rows.getInt("height"))
                            .material(rows.getString("thickness"),
                                    MaterialType.fromStoredValue(rows.getString("material_type")))
                            .gaps(rows.getInt("x_gap"), rows.getInt("y_gap"))
                            .yieldQuantity(rows.getInt("yield_value"))
                            .consumable(rows.getInt("is_consumable") != 0)
                            .partType(PartType.fromStoredValue(rows.getString("part_type")))
                            .plasmaFile(rows.getString("plasma_file_name"),
                                    rows.getString("plasma_file_content"))
                            .boxSection(rows.getString("box_section_profile"),
                                    rows.getInt("box_section_length_mm"))
                            .notes(rows.getString("notes"))
                            .deletionToken(PartDeleteSelection.recordToken(
                                    rows.getString("record_incarnation"),
                                    rows.getLong("sync_version")))
                            .hasSavedNcGeometry(rows.getBoolean("has_saved_nc_geometry"))
                            .build();
                    if (parts.putIfAbsent(key(part.getName()), part) != null) {
                        throw new SQLException("Multiple parts use the requested name.");
                    }
                });
        // Checked against `allParts`, so a part referenced only by a product's entry must also
        // exist.
        requireFound(allParts, parts, "part");

        // `build` attaches the gathered child lists, and both outputs are re-sorted by NAMES
        // because map order follows request order.
        List<ProductData> resolvedProducts = products.values().stream()
                .map(ProductRow::build)
                .sorted(Comparator.comparing(ProductData::getName, NAMES))
                .toList();
        List<PartData> resolvedParts = parts.values().stream()
                .sorted(Comparator.comparing(PartData::getName, NAMES))
                .toList();
        return new Resolved(resolvedProducts, resolvedParts);
    }

    /**
     * Maps a child row back to its product through the lower-cased `product_name`, and throws when
     * no loaded product matches.
     */
    private static ProductRow product(Map<String, ProductRow> products,
                                      ResultSet rows) throws SQLException {
        ProductRow product = products.get(key(rows.getString("product_name")));
        if (product == null) throw new SQLException("A selected product changed during the reference read.");
        return product;
    }

    /**
     * Holds a loaded product plus child lists filled in `line_order` until `build` merges them.
     */
    private static final class ProductRow {
        final ProductData data;
        final List<String> parts = new ArrayList<>();
        final List<CutTimeSample> samples = new ArrayList<>();
        final List<CustomProductFieldDefinition> fields = new ArrayList<>();
        ProductRow(ProductData data) { this.data = data; }
        ProductData build() {
            return data.toBuilder().partEntries(parts).cutTimeSamples(samples)
                    .customFieldDefinitions(fields).build();
        }
    }

    /**
     * Row callback that may throw SQLException, which the standard functional interfaces do not
     * allow.
     */
    @FunctionalInterface private interface RowReader { void read(ResultSet rows) throws SQLException; }

    /**
     * `args[index]` must be a JSON array of at most MAX_NAMES strings. Each is normalised, and
     * names that collide on their lower-cased key keep the first spelling.
     */
    private static Map<String, String> names(JsonArray args, int index,
                                             UnaryOperator<String> normalize) {
        JsonElement value = args.get(index);
        if (!value.isJsonArray() || value.getAsJsonArray().size() > MAX_NAMES) {
            throw new IllegalArgumentException("A bounded reference-name list is required.");
        }
        Map<String, String> names = new LinkedHashMap<>();
        for (JsonElement item : value.getAsJsonArray()) {
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Every reference name must be text.");
            }
            addName(names, normalize.apply(item.getAsString()));
        }
        return names;
    }

    /**
     * Rejects null, blank or over-2,000-character names. The size check runs after insertion, so a
     * duplicate never trips it.
     */
    private static void addName(Map<String, String> names, String name) {
        if (name == null || name.isBlank() || name.length() > 2_000) {
            throw new IllegalArgumentException("A saved reference name is required.");
        }
        names.putIfAbsent(key(name), name);
        if (names.size() > MAX_NAMES) throw new IllegalArgumentException("Select fewer reference records.");
    }

    /**
     * `Locale.ROOT` keeps lower-casing independent of the server's default locale, where some
     * languages fold letters differently.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * `existing` is the count before adding, so the limit itself is the largest size reached.
     */
    private static void checkCount(int existing, int maximum) throws SQLException {
        if (existing >= maximum) {
            throw new SQLException("The selected reference data exceeds the supported limit. "
                    + "Select fewer records.");
        }
    }

    /**
     * Compares by lower-cased key but reports the caller's spelling of the first missing name.
     */
    private static void requireFound(Map<String, String> requested,
                                     Map<String, ?> found,
                                     String kind) throws SQLException {
        for (Map.Entry<String, String> entry : requested.entrySet()) {
            if (!found.containsKey(entry.getKey())) {
                throw new SQLException("The selected " + kind + " no longer exists: "
                        + entry.getValue() + ". Reload the library before continuing.");
            }
        }
    }

    /** Runs the query once per batch of names, binding each name as a parameter of the IN list. */
    private static void selected(Connection c, List<String> names, String prefix,
                                 String suffix, boolean folded, RowReader reader)
            throws SQLException {
        // An empty list runs no query. Each batch is a separate statement, and JDBC parameters are
        // 1-based.
        for (int offset = 0; offset < names.size(); offset += SQL_BATCH) {
            List<String> batch = names.subList(offset,
                    Math.min(names.size(), offset + SQL_BATCH));
            // For three folded names this gives "lower(?),lower(?),lower(?)".
            String parameters = String.join(",", Collections.nCopies(batch.size(),
                    folded ? "lower(?)" : "?"));
            try (PreparedStatement query = c.prepareStatement(prefix + parameters + suffix)) {
                for (int index = 0; index < batch.size(); index++) {
                    query.setString(index + 1, batch.get(index));
                }
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) reader.read(rows);
                }
            }
        }
    }

}

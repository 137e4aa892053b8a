/*
 * Stores workshop products in the products table plus three child tables (parts, cut time samples,
 * custom fields), keyed by product name. Entry points without a Connection call
 * DatabaseEnvironment.initialize(), open their own connection, run the work in one transaction and
 * rethrow any SQLException as IllegalStateException. The overloads that take a Connection do the
 * row work inside a caller's transaction. Saving upserts the main row and then replaces all child
 * rows. Optimistic checks compare the serialized expected product with the payload currently
 * stored. A rename saves the new name, rewrites job and stock references, then deletes the old
 * row.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.CustomProductFieldDefinition;
import com.example.plasmaplanner.model.CutTimeSample;
import com.example.plasmaplanner.model.FieldType;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.ProductType;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.model.reference.JobProductEntrySupport;
import com.example.plasmaplanner.model.reference.StoredReferenceSupport;
import com.example.plasmaplanner.sync.OfflineSyncSupport;
import com.example.plasmaplanner.sync.SyncPayloadSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class ProductSqlStore {
    private ProductSqlStore() {
    }

    /**
     * Opens a connection only for this read and hands it to the Connection overload, which returns
     * products sorted by lower(name).
     */
    static List<ProductData> loadProducts() {
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            return loadProducts(connection);
        } catch (SQLException error) {
            throw new IllegalStateException("Could not load products: " + error.getMessage(), error);
        }
    }

    /**
     * Null or blank names return null without touching the database. Otherwise every product is
     * loaded and matched ignoring case, so "gate" finds "Gate". Because the list is ordered by
     * lower(name), the first match is returned, or null when nothing matches.
     */
    static ProductData findProduct(String productName) {
        if (productName == null || productName.isBlank()) {
            return null;
        }
        return loadProducts().stream()
                .filter(product -> product.getName().equalsIgnoreCase(productName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Saves without any expected-state check, so whatever is stored under the name is overwritten.
     */
    static void saveProduct(ProductData product) {
        saveProduct(product, null, false);
    }

    /**
     * A case-sensitive name difference turns the save into a rename from the expected name, so
     * "gate" to "Gate" goes through renameProduct. With a null expected the check still runs and
     * passes a null payload to requireExpectedReference.
     */
    static ProductData saveProduct(ProductData product, ProductData expected) {
        if (expected != null && !expected.getName().equals(product.getName())) {
            return renameProduct(expected.getName(), product, expected);
        }
        return saveProduct(product, expected, true);
    }

    /**
     * Returns the product as reloaded from the database after the write, or null if nothing can be
     * read back under its name.
     */
    private static ProductData saveProduct(ProductData product, ProductData expected, boolean checkExpected) {
        DatabaseEnvironment.initialize();
        // A one-element array lets the transaction lambda hand the reloaded product out, because a
        // lambda cannot assign a local variable.
        ProductData[] saved = new ProductData[1];
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> {
                // The lock is taken before the expected-state comparison, so the comparison and
                // the write both run under it in the same transaction.
                DatabaseTransactions.lockWrites(transaction, "products");
                if (checkExpected) {
                    requireExpectedProduct(transaction, product.getName(), expected);
                }
                saveProduct(transaction, product);
                // Reloading inside the transaction returns the stored form, for example part
                // entries after normalizePartEntry, rather than the caller's object.
                saved[0] = loadProduct(transaction, product.getName());
            });
        } catch (SQLException error) {
            throw new IllegalStateException("Could not save product: " + error.getMessage(), error);
        }
        return saved[0];
    }

    /**
     * Renames with no expected-state check.
     */
    static void renameProduct(String originalName, ProductData updatedProduct) {
        renameProduct(originalName, updatedProduct, null, false);
    }

    /**
     * Renames only if the row stored under originalName still matches expected.
     */
    static ProductData renameProduct(String originalName, ProductData updatedProduct, ProductData expected) {
        return renameProduct(originalName, updatedProduct, expected, true);
    }

    /**
     * Runs the steps in a fixed order inside one transaction: take the rename lock, check the
     * expected state under the old name, require the new name to be free, rewrite the rows, then
     * reload under the new name.
     */
    private static ProductData renameProduct(
            String originalName,
            ProductData updatedProduct,
            ProductData expected,
            boolean checkExpected) {
        DatabaseEnvironment.initialize();
        ProductData[] saved = new ProductData[1];
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> {
                SqlDataStoreSupport.lockReferenceRename(transaction, false);
                if (checkExpected) {
                    requireExpectedProduct(transaction, originalName, expected);
                }
                SqlDataStoreSupport.requireRenameTargetAvailable(
                        transaction,
                        "products",
                        originalName,
                        updatedProduct.getName());
                renameProduct(transaction, originalName, updatedProduct, true);
                saved[0] = loadProduct(transaction, updatedProduct.getName());
            });
        } catch (SQLException error) {
            throw new IllegalStateException("Could not rename product: " + error.getMessage(), error);
        }
        return saved[0];
    }

    /**
     * Serializes expected, or passes null when it is absent, and hands it to
     * SqlDataStoreSupport.requireExpectedReference together with the payload captured now for the
     * same name. The comparison and its failure behaviour live there.
     */
    private static void requireExpectedProduct(
            Connection connection,
            String name,
            ProductData expected) throws SQLException {
        SqlDataStoreSupport.requireExpectedReference(
                connection,
                "products",
                name,
                expected == null ? null : SyncPayloadSupport.serializeProduct(expected),
                OfflineSyncSupport.captureProductBase(connection, name));
    }

    /**
     * captureProductBase yields a blank payload when no product row exists under the name, and
     * that case maps to null.
     */
    private static ProductData loadProduct(Connection connection, String name) throws SQLException {
        String payload = OfflineSyncSupport.captureProductBase(connection, name);
        return payload.isBlank() ? null : SyncPayloadSupport.deserializeProduct(payload);
    }

    /**
     * A single deletion goes through the batch path, so it gets the same name normalization and
     * undo-history recording.
     */
    static void deleteProduct(String productName) {
        deleteProducts(List.of(productName));
    }

    /**
     * BatchDeleteSupport.names builds the list that is deleted. An empty result returns before the
     * database is initialized or opened. Otherwise all deletions run in a single
     * ServerUndoHistory.run call labelled "products".
     */
    static void deleteProducts(Collection<String> selection) {
        List<String> names = BatchDeleteSupport.names(selection);
        if (names.isEmpty()) {
            return;
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            ServerUndoHistory.run(connection, "products", "product deletion", transaction -> {
                for (String productName : names) {
                    deleteProduct(transaction, productName);
                }
            });
        } catch (SQLException error) {
            throw new IllegalStateException("Could not delete product: " + error.getMessage(), error);
        }
    }

    /**
     * The public form matches names ignoring case, so deleting "GATE" removes the row stored as
     * "Gate".
     */
    static void deleteProduct(Connection connection, String productName) throws SQLException {
        deleteProduct(connection, productName, false);
    }

    /**
     * Custom fields are removed by exact product_name. The product row is removed either by exact
     * name or case-insensitively, depending on exactName. The audit entry is written whatever the
     * row counts returned.
     */
    private static void deleteProduct(Connection connection, String productName, boolean exactName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM product_custom_fields WHERE product_name = ?")) {
            statement.setString(1, productName);
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement(
                exactName ? "DELETE FROM products WHERE name = ?" : "DELETE FROM products WHERE lower(name) = lower(?)")) {
            statement.setString(1, productName);
            statement.executeUpdate();
        }
        SqlDataStoreSupport.appendAuditLog(connection, "DELETE", "product", productName,
                "Deleted product " + productName, "Product definition was deleted.");
    }

    /**
     * Upserts the main row, deletes every child row for the name, and reinserts the children from
     * the product's lists, so removed entries do not linger. All statements run on the caller's
     * connection and need its transaction for atomicity. Then an audit entry with type and part
     * count is added.
     */
    static void saveProduct(Connection connection, ProductData product) throws SQLException {
        // A new row starts at sync_version 1 and each later save adds 1. required_flag is always
        // written as the literal 0.
        try (PreparedStatement upsertProduct = connection.prepareStatement("""
                INSERT INTO products(name, product_type, barrier_width, barrier_height, barrier_rail_count,
                                     barrier_box_section_type, barrier_features, consumables, notes,
                                     sync_version, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?)
                ON CONFLICT(name) DO UPDATE SET
                    product_type = excluded.product_type,
                    barrier_width = excluded.barrier_width,
                    barrier_height = excluded.barrier_height,
                    barrier_rail_count = excluded.barrier_rail_count,
                    barrier_box_section_type = excluded.barrier_box_section_type,
                    barrier_features = excluded.barrier_features,
                    consumables = excluded.consumables,
                    notes = excluded.notes,
                    sync_version = products.sync_version + 1,
                    updated_at = excluded.updated_at
                """);
             PreparedStatement deleteParts = connection.prepareStatement("DELETE FROM product_parts WHERE product_name = ?");
             PreparedStatement deleteSamples = connection.prepareStatement("DELETE FROM product_cut_time_samples WHERE product_name = ?");
             PreparedStatement deleteFields = connection.prepareStatement("DELETE FROM product_custom_fields WHERE product_name = ?");
             PreparedStatement insertPart = connection.prepareStatement(
                     "INSERT INTO product_parts(product_name, line_order, part_entry) VALUES (?, ?, ?)");
             PreparedStatement insertSample = connection.prepareStatement("""
                     INSERT INTO product_cut_time_samples(product_name, line_order, quantity, minutes)
                     VALUES (?, ?, ?, ?)
                     """);
             PreparedStatement insertField = connection.prepareStatement("""
                     INSERT INTO product_custom_fields(
                         product_name, line_order, field_key, label, field_type, unit, default_value,
                         dropdown_options, required_flag, box_section_profile, box_section_cut_count,
                         box_section_quantity_field_key)
                     VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)
                     """)) {
            // The main row is written before its children are replaced, so the children are
            // inserted only after a products row exists under the name.
            bindProduct(upsertProduct, product);
            upsertProduct.executeUpdate();
            clearProductChildren(product.getName(), deleteParts, deleteSamples, deleteFields);
            insertPartEntries(insertPart, product);
            insertCutTimeSamples(insertSample, product);
            insertCustomFields(insertField, product);
        }
        SqlDataStoreSupport.appendAuditLog(connection, "UPSERT", "product", product.getName(),
                "Saved product " + product.getName(),
                "Type: " + product.getProductType().name()
                        + System.lineSeparator()
                        + "Part entries: " + product.getPartEntries().size());
    }

    /**
     * Issues one query for the products and then three more per product while the outer result set
     * is still open. For N products that makes 1 + 3N queries on the same connection.
     */
    static List<ProductData> loadProducts(Connection connection) throws SQLException {
        List<ProductData> products = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT name, product_type, barrier_width, barrier_height, barrier_rail_count,
                       barrier_box_section_type, barrier_features, consumables, notes
                FROM products
                ORDER BY lower(name)
                """);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                products.add(loadProduct(resultSet, connection, resultSet.getString("name")));
            }
        }
        return products;
    }

    /**
     * renamed is true only when originalName is non-null and differs case-sensitively from the new
     * name. Otherwise the call is a plain save. The new row is saved before anything refers to it,
     * and the old row is deleted last and by exact name.
     */
    static void renameProduct(Connection connection, String originalName, ProductData updatedProduct, boolean queueOffline)
            throws SQLException {
        boolean renamed = originalName != null && !originalName.equals(updatedProduct.getName());
        saveProduct(connection, updatedProduct);
        if (!renamed) {
            return;
        }
        updateJobProductReferences(connection, originalName, updatedProduct.getName());
        StockSqlStore.renameStockItemIfExactMatch(connection, originalName, updatedProduct.getName());
        // The stock version key is bumped after the stock item may have been renamed.
        OfflineSyncSupport.bumpSyncStateVersion(connection, OfflineSyncSupport.stockVersionKey());
        deleteProduct(connection, originalName, true);
    }

    /**
     * Requires a row under the new name. It requires the old name to be gone only when the two
     * differ ignoring case, so a case-only rename such as "gate" to "Gate" skips that second
     * check.
     */
    private static void verifyRename(Connection connection, String originalName, String updatedName) throws SQLException {
        SqlDataStoreSupport.ensureRowExists(connection, "products", "name", updatedName);
        if (originalName != null && !originalName.equalsIgnoreCase(updatedName)) {
            SqlDataStoreSupport.ensureRowMissing(connection, "products", "name", originalName);
        }
    }

    /**
     * Positions follow the INSERT column list. sync_version is a literal in the SQL, so
     * placeholder 10 is updated_at, taken from OfflineSyncSupport.now(). The product type is
     * stored as its enum constant name.
     */
    private static void bindProduct(PreparedStatement statement, ProductData product) throws SQLException {
        statement.setString(1, product.getName());
        statement.setString(2, product.getProductType().name());
        statement.setInt(3, product.getBarrierWidth());
        statement.setInt(4, product.getBarrierHeight());
        statement.setInt(5, product.getBarrierRailCount());
        statement.setString(6, product.getBarrierBoxSectionType());
        statement.setString(7, product.getBarrierFeatures());
        statement.setString(8, product.getConsumables());
        statement.setString(9, product.getNotes());
        statement.setString(10, OfflineSyncSupport.now());
    }

    /**
     * Each delete statement has product_name as its only parameter, so one loop binds and runs all
     * three.
     */
    private static void clearProductChildren(
            String productName,
            PreparedStatement deleteParts,
            PreparedStatement deleteSamples,
            PreparedStatement deleteFields) throws SQLException {
        for (PreparedStatement statement : List.of(deleteParts, deleteSamples, deleteFields)) {
            statement.setString(1, productName);
            statement.executeUpdate();
        }
    }

    /**
     * line_order runs 0, 1, 2 in list order, so loadPartEntries' ORDER BY line_order rebuilds the
     * same sequence. Entries are normalized on write and again on read.
     */
    private static void insertPartEntries(PreparedStatement statement, ProductData product) throws SQLException {
        int index = 0;
        for (String entry : product.getPartEntries()) {
            statement.setString(1, product.getName());
            statement.setInt(2, index++);
            statement.setString(3, StoredReferenceSupport.normalizePartEntry(entry));
            statement.executeUpdate();
        }
    }

    /**
     * Each sample stores its list position as line_order, alongside its quantity and minutes, so
     * the order survives a reload.
     */
    private static void insertCutTimeSamples(PreparedStatement statement, ProductData product) throws SQLException {
        int index = 0;
        for (CutTimeSample sample : product.getCutTimeSamples()) {
            statement.setString(1, product.getName());
            statement.setInt(2, index++);
            statement.setInt(3, sample.getQuantity());
            statement.setDouble(4, sample.getMinutes());
            statement.executeUpdate();
        }
    }

    /**
     * Parameter 9 is box_section_profile because required_flag is a SQL literal between
     * placeholders 8 and 9. Dropdown options are joined with commas, so [Small, Large] is stored
     * as "Small,Large" and an empty list as "".
     */
    private static void insertCustomFields(PreparedStatement statement, ProductData product) throws SQLException {
        int index = 0;
        for (CustomProductFieldDefinition field : product.getCustomFieldDefinitions()) {
            statement.setString(1, product.getName());
            statement.setInt(2, index++);
            statement.setString(3, field.getKey());
            statement.setString(4, field.getLabel());
            statement.setString(5, field.getFieldType().name());
            statement.setString(6, field.getUnit());
            statement.setString(7, field.getDefaultValue());
            statement.setString(8, String.join(",", field.getDropdownOptions()));
            statement.setString(9, field.getBoxSectionProfile());
            statement.setInt(10, field.getBoxSectionCutCount());
            statement.setString(11, field.getBoxSectionQuantityFieldKey());
            statement.executeUpdate();
        }
    }

    /**
     * The product-level columns come from the current row. The three child lists come from
     * separate queries keyed by the exact name read from that row.
     */
    private static ProductData loadProduct(ResultSet resultSet, Connection connection, String productName) throws SQLException {
        return ProductData.builder(productName,
                        ProductType.fromStoredValue(resultSet.getString("product_type")))
                .partEntries(loadPartEntries(connection, productName))
                .cutTimeSamples(loadCutTimeSamples(connection, productName))
                .customFieldDefinitions(loadCustomFields(connection, productName))
                .barrierDetails(
                        resultSet.getInt("barrier_width"),
                        resultSet.getInt("barrier_height"),
                        resultSet.getInt("barrier_rail_count"),
                        resultSet.getString("barrier_box_section_type"),
                        resultSet.getString("barrier_features"))
                .consumables(resultSet.getString("consumables"))
                .notes(resultSet.getString("notes"))
                .build();
    }

    /**
     * Entries come back in line_order and pass through the same normalizePartEntry used when
     * saving.
     */
    private static List<String> loadPartEntries(Connection connection, String productName) throws SQLException {
        List<String> entries = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT part_entry FROM product_parts WHERE product_name = ? ORDER BY line_order")) {
            statement.setString(1, productName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entries.add(StoredReferenceSupport.normalizePartEntry(resultSet.getString(1)));
                }
            }
        }
        return entries;
    }

    /**
     * Rebuilds the samples in stored line_order, one CutTimeSample per row.
     */
    private static List<CutTimeSample> loadCutTimeSamples(Connection connection, String productName) throws SQLException {
        List<CutTimeSample> samples = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT quantity, minutes
                FROM product_cut_time_samples
                WHERE product_name = ?
                ORDER BY line_order
                """)) {
            statement.setString(1, productName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    samples.add(new CutTimeSample(resultSet.getInt("quantity"), resultSet.getDouble("minutes")));
                }
            }
        }
        return samples;
    }

    /**
     * Rebuilds the definitions in stored line_order, delegating each row to loadCustomField.
     */
    private static List<CustomProductFieldDefinition> loadCustomFields(Connection connection, String productName)
            throws SQLException {
        List<CustomProductFieldDefinition> fields = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT field_key, label, field_type, unit, default_value, dropdown_options,
                       box_section_profile, box_section_cut_count, box_section_quantity_field_key
                FROM product_custom_fields
                WHERE product_name = ?
                ORDER BY line_order
                """)) {
            statement.setString(1, productName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    fields.add(loadCustomField(resultSet));
                }
            }
        }
        return fields;
    }

    /**
     * A stored field_type that names no FieldType constant is read as TEXT instead of failing the
     * whole load. A null or blank dropdown_options becomes an empty list, and otherwise the text
     * is split on commas, so "Small,Large" gives [Small, Large] as an immutable list.
     */
    private static CustomProductFieldDefinition loadCustomField(ResultSet resultSet) throws SQLException {
        FieldType type;
        try {
            type = FieldType.valueOf(resultSet.getString("field_type"));
        } catch (IllegalArgumentException error) {
            type = FieldType.TEXT;
        }
        String options = resultSet.getString("dropdown_options");
        return new CustomProductFieldDefinition(
                resultSet.getString("field_key"),
                resultSet.getString("label"),
                type,
                resultSet.getString("unit"),
                resultSet.getString("default_value"),
                options == null || options.isBlank()
                        ? List.of()
                        : List.of(options.split(",")))
                .withBoxSectionRequirement(
                        resultSet.getString("box_section_profile"),
                        resultSet.getInt("box_section_cut_count"),
                        resultSet.getString("box_section_quantity_field_key"));
    }

    /**
     * Every job loaded for update has each requested-product entry passed through
     * replaceProductReference. A job is saved only when the resulting list differs from the
     * original by equals, so jobs that never named the product are not rewritten.
     */
    private static void updateJobProductReferences(Connection connection, String oldName, String newName)
            throws SQLException {
        for (WorkshopJob job : WorkshopJobSqlStore.loadJobsForUpdate(connection)) {
            List<String> updatedEntries = job.getRequestedProducts().stream()
                    .map(entry -> JobProductEntrySupport.replaceProductReference(entry, oldName, newName))
                    .toList();
            if (updatedEntries.equals(job.getRequestedProducts())) {
                continue;
            }
            WorkshopJob updatedJob = job.toBuilder().requestedProducts(updatedEntries).build();
            WorkshopJobSqlStore.saveJob(connection, updatedJob);
        }
    }
}

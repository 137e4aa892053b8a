/*
 * Keeps part definitions in the SQL table "parts": it loads every part (with or without the plasma
 * program text), finds one part by name ignoring case, saves with an upsert, renames and deletes.
 * Methods without a Connection argument call DatabaseEnvironment.initialize(), open their own
 * connection, do their work inside SqlDataStoreSupport.inTransaction or ServerUndoHistory.run, and
 * turn any SQLException into an IllegalStateException. Overloads that take a Connection do no
 * setup and let a caller join the work to a larger transaction. A rename writes the new row first,
 * repoints product entries, job requests, part group members and stock items, then deletes the old
 * row. A delete first strips the part from product entries.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.MaterialType;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.PartDeleteSelection;
import com.example.plasmaplanner.model.PartType;
import com.example.plasmaplanner.model.ProductData;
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
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static-only holder for the SQL used on the parts table; the private constructor stops instances.
 */
final class PartSqlStore {

    private PartSqlStore() {
    }

    static List<PartData> loadParts() {
        return loadParts(true);
    }

    static List<PartData> loadPartSummaries() {
        return loadParts(false);
    }

    /**
     * With includeProgram false, the empty literal takes the place of plasma_file_content, so the
     * program text is not read. has_saved_nc_geometry is still computed from the real column, so
     * summaries still show whether geometry exists. Rows are ordered by lower(name), so "bolt" and
     * "Bracket" sort as b-o before b-r whatever their case.
     */
    private static List<PartData> loadParts(boolean includeProgram) {
        DatabaseEnvironment.initialize();
        List<PartData> parts = new ArrayList<>();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement("""
                 SELECT name, width, height, thickness, material_type, x_gap, y_gap,
                        yield_value, is_consumable, plasma_file_name, part_type,
                        %s AS plasma_file_content, box_section_profile, box_section_length_mm, notes,
                        record_incarnation, sync_version, length(trim(plasma_file_content))>0 AS has_saved_nc_geometry
                 FROM parts
                 ORDER BY lower(name)
                 """.formatted(includeProgram ? "plasma_file_content" : "''"))) {
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    parts.add(readPart(resultSet));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load parts: " + ex.getMessage(), ex);
        }
        return parts;
    }

    static PartData findPart(String partName) {
        // A null or blank name returns null before any database setup or connection.
        if (partName == null || partName.isBlank()) {
            return null;
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            return loadPart(connection, partName);
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not load the selected part: " + failure.getMessage(), failure);
        }
    }

    static void savePart(PartData part) {
        savePart(part, null, false);
    }

    static PartData savePart(PartData part, PartData expected) {
        // A differing name on the expected copy means the user changed the name, so the call
        // becomes a checked rename from the expected name to the new one.
        if (expected != null && !expected.getName().equals(part.getName())) {
            return renamePart(expected.getName(), part, expected);
        }
        // A null expected still goes through the check, passing a null payload;
        // SqlDataStoreSupport.requireExpectedReference decides how that compares with the stored
        // row.
        return savePart(part, expected, true);
    }

    private static PartData savePart(PartData part, PartData expected, boolean checkExpected) {
        DatabaseEnvironment.initialize();
        // One-element array so the lambda can hand the reloaded part back; a local variable could
        // not be assigned inside it.
        PartData[] saved = new PartData[1];
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> {
                // The lock comes before the expected-state check, so the check and the upsert run
                // under the same write lock.
                DatabaseTransactions.lockWrites(transaction, "parts");
                if (checkExpected) {
                    requireExpectedPart(transaction, part.getName(), expected);
                }
                savePart(transaction, part);
                // Reloaded inside the transaction so the caller gets the stored sync_version (1 on
                // insert, +1 on update) and record_incarnation, which make up the deletion token.
                saved[0] = loadPart(transaction, part.getName());
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save part: " + ex.getMessage(), ex);
        }
        return saved[0];
    }

    static void renamePart(String originalName, PartData updatedPart) {
        renamePart(originalName, updatedPart, null, false);
    }

    static PartData renamePart(String originalName, PartData updatedPart, PartData expected) {
        return renamePart(originalName, updatedPart, expected, true);
    }

    private static PartData renamePart(String originalName, PartData updatedPart, PartData expected,
                                       boolean checkExpected) {
        DatabaseEnvironment.initialize();
        PartData[] saved = new PartData[1];
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(
                    connection,
                    transaction -> {
                        // Taken first because a rename also writes products, jobs, part groups and
                        // stock, not only the parts table.
                        SqlDataStoreSupport.lockReferenceRename(transaction, true);
                        if (checkExpected) {
                            requireExpectedPart(transaction, originalName, expected);
                        }
                        // Must run before the upsert: savePart's ON CONFLICT(name) would otherwise
                        // overwrite any part already stored under the new name.
                        SqlDataStoreSupport.requireRenameTargetAvailable(
                                transaction, "parts", originalName, updatedPart.getName());
                        renamePart(transaction, originalName, updatedPart, true);
                        saved[0] = loadPart(transaction, updatedPart.getName());
                    });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not rename part: " + ex.getMessage(), ex);
        }
        return saved[0];
    }

    /**
     * Serializes the caller's expected copy and compares it with the base captured from the stored
     * row under the same name, so a change made since the caller read the part is rejected.
     */
    private static void requireExpectedPart(Connection connection, String name, PartData expected)
            throws SQLException {
        SqlDataStoreSupport.requireExpectedReference(
                connection,
                "parts",
                name,
                expected == null ? null : SyncPayloadSupport.serializePart(expected),
                OfflineSyncSupport.capturePartBase(connection, name));
    }

    /**
     * Matches by lower(name), so "Plate" finds "plate". If two stored names differ only in case,
     * both match and the second row raises an SQLException, so the caller is never given one of
     * them at random.
     */
    private static PartData loadPart(Connection connection, String name) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT name,width,height,thickness,material_type,x_gap,y_gap,yield_value,is_consumable,
                       plasma_file_name,plasma_file_content,part_type,box_section_profile,box_section_length_mm,notes,
                       record_incarnation,sync_version,length(trim(plasma_file_content))>0 AS has_saved_nc_geometry
                FROM parts WHERE lower(name)=lower(?)
                """)) {
            query.setString(1, name);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) {
                    return null;
                }
                PartData result = readPart(rows);
                if (rows.next()) {
                    throw new SQLException("Multiple parts use the selected name.");
                }
                return result;
            }
        }
    }

    static void deletePart(String partName) {
        deleteParts(List.of(partName));
    }

    static void deleteParts(Collection<String> selection) {
        // BatchDeleteSupport.names prepares the selection; an empty result returns before any
        // database setup.
        List<String> names = BatchDeleteSupport.names(selection);
        if (names.isEmpty()) {
            return;
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            // The deletion runs through ServerUndoHistory.run under the "parts" table and the
            // label "part deletion", not through a plain transaction.
            ServerUndoHistory.run(
                    connection,
                    "parts",
                    "part deletion",
                    transaction -> deletePartsAndRequirements(transaction, names));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not delete part: " + ex.getMessage(), ex);
        }
    }

    static void deletePart(Connection connection, String partName) throws SQLException {
        // For callers that already hold a connection; a null or blank name is skipped inside the
        // transaction.
        SqlDataStoreSupport.inTransaction(connection, transaction -> deletePartAndRequirements(transaction, partName));
    }

    private static void deletePartAndRequirements(Connection connection, String partName) throws SQLException {
        if (partName == null || partName.isBlank()) {
            return;
        }
        deletePartsAndRequirements(connection, List.of(partName));
    }

    /**
     * Both tables are locked because product rows are rewritten before the part rows are deleted.
     * Names are normalized and lower-cased into a set. Each product entry is parsed; if parsing
     * fails the normalized raw entry is used as the part name. Matching is case-insensitive, so
     * deleting "Plate A" also drops an entry that refers to "plate a".
     */
    private static void deletePartsAndRequirements(Connection connection, List<String> names) throws SQLException {
        DatabaseTransactions.lockWrites(connection, "parts");
        DatabaseTransactions.lockWrites(connection, "products");
        Set<String> selected = names.stream()
                .map(StoredReferenceSupport::normalizePartName)
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        for (ProductData product : ProductSqlStore.loadProducts(connection)) {
            List<String> remaining = product.getPartEntries().stream()
                    .filter(entry -> {
                        StoredReferenceSupport.PartEntry parsed = StoredReferenceSupport.parsePartEntry(entry);
                        String referenced = parsed == null
                                ? StoredReferenceSupport.normalizePartName(entry)
                                : parsed.partName();
                        return !selected.contains(referenced.toLowerCase(Locale.ROOT));
                    })
                    .toList();
            // A product with no matching entries is left as is, so only products that really
            // reference a deleted part are saved again.
            if (remaining.equals(product.getPartEntries())) {
                continue;
            }
            ProductData updated = copyProductWithParts(product, remaining);
            ProductSqlStore.saveProduct(connection, updated);
        }
        for (String name : names) {
            // Deleted by lower(name), so every case variant of a selected name is removed.
            deletePart(connection, name, false);
        }
    }

    /**
     * exactName chooses between an exact and a case-insensitive match. The audit entry is written
     * even when no row matched.
     */
    private static void deletePart(Connection connection, String partName, boolean exactName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(exactName
                ? "DELETE FROM parts WHERE name = ?"
                : "DELETE FROM parts WHERE lower(name) = lower(?)")) {
            statement.setString(1, partName);
            statement.executeUpdate();
        }
        SqlDataStoreSupport.appendAuditLog(
                connection,
                "DELETE",
                "part",
                partName,
                "Deleted part " + partName,
                "Part definition was deleted.");
    }

    /**
     * New rows start at sync_version 1; each conflicting update on the same exact name adds 1, so
     * the value counts saves of that row. Every save also writes an audit entry with
     * partAuditDetails.
     */
    static void savePart(Connection connection, PartData part) throws SQLException {
        try (PreparedStatement upsert = connection.prepareStatement("""
                INSERT INTO parts(
                    name, width, height, thickness, material_type, x_gap, y_gap, yield_value,
                    is_consumable, plasma_file_name, plasma_file_content, part_type,
                    box_section_profile, box_section_length_mm, notes, sync_version, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?)
                ON CONFLICT(name) DO UPDATE SET
                    width = excluded.width,
                    height = excluded.height,
                    thickness = excluded.thickness,
                    material_type = excluded.material_type,
                    x_gap = excluded.x_gap,
                    y_gap = excluded.y_gap,
                    yield_value = excluded.yield_value,
                    is_consumable = excluded.is_consumable,
                    plasma_file_name = excluded.plasma_file_name,
                    plasma_file_content = excluded.plasma_file_content,
                    part_type = excluded.part_type,
                    box_section_profile = excluded.box_section_profile,
                    box_section_length_mm = excluded.box_section_length_mm,
                    notes = excluded.notes,
                    sync_version = parts.sync_version + 1,
                    updated_at = excluded.updated_at
                """)) {
            bindPart(upsert, part);
            upsert.executeUpdate();
        }
        SqlDataStoreSupport.appendAuditLog(
                connection,
                "UPSERT",
                "part",
                part.getName(),
                "Saved part " + part.getName(),
                partAuditDetails(part));
    }

    static void renamePart(Connection connection, String originalName, PartData updatedPart, boolean queueOffline)
            throws SQLException {
        // The comparison is case-sensitive, so a change of case alone counts as a rename and runs
        // the full cascade.
        boolean renamed = originalName != null && !originalName.equals(updatedPart.getName());
        // Writing the new name first means its row exists before references point to it; the old
        // row is removed only at the end.
        savePart(connection, updatedPart);
        if (!renamed) {
            return;
        }
        updateProductPartReferences(connection, originalName, updatedPart.getName());
        // The part groups version is bumped only when at least one member row changed.
        if (renamePartGroupMember(connection, originalName, updatedPart.getName())) {
            OfflineSyncSupport.bumpSyncStateVersion(connection, OfflineSyncSupport.partGroupsVersionKey());
        }
        StockSqlStore.renameStockItemIfExactMatch(connection, originalName, updatedPart.getName());
        // The stock version is bumped on every rename, whether or not a stock item matched.
        OfflineSyncSupport.bumpSyncStateVersion(connection, OfflineSyncSupport.stockVersionKey());
        deletePart(connection, originalName, true);
    }

    private static boolean renamePartGroupMember(Connection connection, String originalName, String updatedName)
            throws SQLException {
        // Matches members case-insensitively but writes the new name exactly as given; the boolean
        // tells the caller whether any row changed.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE part_group_members
                SET part_name = ?
                WHERE lower(part_name) = lower(?)
                """)) {
            statement.setString(1, updatedName);
            statement.setString(2, originalName);
            return statement.executeUpdate() > 0;
        }
    }

    private static void verifyRename(Connection connection, String originalName, String updatedName) throws SQLException {
        SqlDataStoreSupport.ensureRowExists(connection, "parts", "name", updatedName);
        if (originalName != null && !originalName.equalsIgnoreCase(updatedName)) {
            SqlDataStoreSupport.ensureRowMissing(connection, "parts", "name", originalName);
        }
    }

    /**
     * Maps one row to a PartData. is_consumable counts as true for any non-zero value. Text enums
     * are decoded with fromStoredValue, the reverse of the name() used in bindPart. The deletion
     * token joins record_incarnation with sync_version, so each save gives a new token.
     */
    private static PartData readPart(ResultSet resultSet) throws SQLException {
        return PartData.builder(resultSet.getString("name"))
                .size(resultSet.getInt("width"), resultSet.getInt("height"))
                .material(
                        resultSet.getString("thickness"),
                        MaterialType.fromStoredValue(resultSet.getString("material_type")))
                .gaps(resultSet.getInt("x_gap"), resultSet.getInt("y_gap"))
                .yieldQuantity(resultSet.getInt("yield_value"))
                .consumable(resultSet.getInt("is_consumable") != 0)
                .plasmaFile(
                        resultSet.getString("plasma_file_name"),
                        resultSet.getString("plasma_file_content"))
                .partType(PartType.fromStoredValue(resultSet.getString("part_type")))
                .boxSection(resultSet.getString("box_section_profile"), resultSet.getInt("box_section_length_mm"))
                .notes(resultSet.getString("notes"))
                .deletionToken(PartDeleteSelection.recordToken(
                        resultSet.getString("record_incarnation"),
                        resultSet.getLong("sync_version")))
                .hasSavedNcGeometry(resultSet.getBoolean("has_saved_nc_geometry"))
                .build();
    }

    /**
     * Positions follow the column list of the INSERT in savePart: parameters 1 to 15 are the
     * part's fields and 16 is updated_at from OfflineSyncSupport.now(). sync_version is the
     * literal 1 in the SQL and is not bound here.
     */
    private static void bindPart(PreparedStatement statement, PartData part) throws SQLException {
        statement.setString(1, part.getName());
        statement.setInt(2, part.getWidth());
        statement.setInt(3, part.getHeight());
        statement.setString(4, part.getThickness());
        statement.setString(5, part.getMaterialType().name());
        statement.setInt(6, part.getXGap());
        statement.setInt(7, part.getYGap());
        statement.setInt(8, part.getYield());
        statement.setInt(9, part.isConsumable() ? 1 : 0);
        statement.setString(10, part.getPlasmaFileName());
        statement.setString(11, part.getPlasmaFileContent());
        statement.setString(12, part.getPartType().name());
        statement.setString(13, part.getBoxSectionProfile());
        statement.setInt(14, part.getBoxSectionLengthMm());
        statement.setString(15, part.getNotes());
        statement.setString(16, OfflineSyncSupport.now());
    }

    /**
     * Box-section lengths describe profile and length, e.g. "Length: 600mm"; any other part shows
     * material, thickness and size, e.g. width 100 and height 50 give "Size: 100 x 50". Lines are
     * joined with the platform line separator.
     */
    private static String partAuditDetails(PartData part) {
        if (part.isBoxSectionLength()) {
            return "Type: Box section length"
                    + System.lineSeparator()
                    + "Profile: "
                    + part.getBoxSectionProfile()
                    + System.lineSeparator()
                    + "Length: "
                    + part.getBoxSectionLengthMm()
                    + "mm";
        }
        return "Material: "
                + part.getMaterialType().name()
                + System.lineSeparator()
                + "Thickness: "
                + part.getThickness()
                + System.lineSeparator()
                + "Size: "
                + part.getWidth()
                + " x "
                + part.getHeight();
    }

    private static void updateProductPartReferences(Connection connection, String oldName, String newName)
            throws SQLException {
        for (ProductData product : ProductSqlStore.loadProducts(connection)) {
            // Each entry goes through replacePartReference; an entry that does not name oldName is
            // expected to come back equal.
            List<String> updatedEntries = product.getPartEntries().stream()
                    .map(entry -> StoredReferenceSupport.replacePartReference(entry, oldName, newName))
                    .toList();
            // The list equality check skips products whose entries did not change, so only
            // affected products are saved again.
            if (updatedEntries.equals(product.getPartEntries())) {
                continue;
            }
            ProductData updatedProduct = copyProductWithParts(product, updatedEntries);
            ProductSqlStore.saveProduct(connection, updatedProduct);
        }
        // Jobs are updated after products, in the same transaction.
        updateJobPartReferences(connection, oldName, newName);
    }

    private static void updateJobPartReferences(Connection connection, String oldName, String newName)
            throws SQLException {
        // Jobs are read through loadJobsForUpdate; a requested-product entry can name a part, so
        // it is rewritten with the same unchanged-skip rule as products.
        for (WorkshopJob job : WorkshopJobSqlStore.loadJobsForUpdate(connection)) {
            List<String> updatedEntries = job.getRequestedProducts().stream()
                    .map(entry -> JobProductEntrySupport.replacePartReference(entry, oldName, newName))
                    .toList();
            if (updatedEntries.equals(job.getRequestedProducts())) {
                continue;
            }
            WorkshopJob updatedJob = job.toBuilder().requestedProducts(updatedEntries).build();
            WorkshopJobSqlStore.saveJob(connection, updatedJob);
        }
    }

    private static ProductData copyProductWithParts(ProductData product, List<String> partEntries) {
        // Copies every other product field through toBuilder and replaces only the part entries.
        return product.toBuilder().partEntries(partEntries).build();
    }
}

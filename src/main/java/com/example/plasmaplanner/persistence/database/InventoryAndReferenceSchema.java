/*
 * Builds the inventory and reference tables (stock items, box section sticks, parts, part groups,
 * products with their ordered child rows, and suppliers) and brings older copies of them forward
 * in place. create is the only entry point; it runs each table group in a fixed order through the
 * caller's Statement and uses the Connection for metadata lookups. The create path uses CREATE
 * TABLE IF NOT EXISTS, so repeated runs keep existing tables and rows. Columns missing from older
 * tables are handed to DatabaseSchema.addColumnIfMissing, an id-keyed box_section_stock is
 * rebuilt, and on SQLite the parts table gets triggers for incarnation ids and version bumps.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static-only holder; the private constructor below stops instances from being made.
 */
final class InventoryAndReferenceSchema {
    private InventoryAndReferenceSchema() {
    }

    /**
     * The caller owns both arguments and nothing here closes them; connection supplies metadata
     * (URL, column lists) and statement runs every DDL and update.
     */
    static void create(Connection connection, Statement statement) throws SQLException {
        createInventory(connection, statement);
        createParts(connection, statement);
        createPartGroups(statement);
        createProducts(connection, statement);
        createSuppliers(statement);
    }

    private static void createInventory(Connection connection, Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS stock_items (
                    name TEXT PRIMARY KEY,
                    quantity INTEGER NOT NULL,
                    low_stock_alert_enabled INTEGER NOT NULL,
                    low_stock_threshold INTEGER NOT NULL
                )
                """);
        // If an old table of this name already exists, IF NOT EXISTS leaves it untouched in
        // whatever layout it has, which is why the migration check runs right after.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS box_section_stock (
                    stick_id TEXT PRIMARY KEY,
                    profile TEXT NOT NULL,
                    original_length_mm INTEGER NOT NULL,
                    remaining_length_mm INTEGER NOT NULL,
                    location TEXT NOT NULL DEFAULT '',
                    notes TEXT NOT NULL DEFAULT ''
                )
                """);
        // On a fresh database the table just created already has stick_id, so the migration
        // returns without changes.
        migrateOldBoxSectionStockTable(connection, statement);
    }

    private static void createParts(Connection connection, Statement statement) throws SQLException {
        // notes is NOT NULL with no default, so every insert into parts must supply it; the other
        // optional columns fall back to '' or 0.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS parts (
                    name TEXT PRIMARY KEY,
                    width INTEGER NOT NULL,
                    height INTEGER NOT NULL,
                    thickness TEXT NOT NULL,
                    material_type TEXT NOT NULL,
                    x_gap INTEGER NOT NULL,
                    y_gap INTEGER NOT NULL,
                    yield_value INTEGER NOT NULL,
                    is_consumable INTEGER NOT NULL DEFAULT 0,
                    plasma_file_name TEXT NOT NULL DEFAULT '',
                    plasma_file_content TEXT NOT NULL DEFAULT '',
                    part_type TEXT NOT NULL DEFAULT 'PLASMA_PART',
                    box_section_profile TEXT NOT NULL DEFAULT '',
                    box_section_length_mm INTEGER NOT NULL DEFAULT 0,
                    notes TEXT NOT NULL,
                    sync_version INTEGER NOT NULL DEFAULT 0,
                    updated_at TEXT NOT NULL DEFAULT ''
                )
                """);
        // Each of these calls names a column that a parts table created by an older run may lack,
        // with the same type and default as the CREATE above.
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "is_consumable", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "plasma_file_name", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "plasma_file_content", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "part_type", "TEXT NOT NULL DEFAULT 'PLASMA_PART'");
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "box_section_profile", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "box_section_length_mm", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "sync_version", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "updated_at", "TEXT NOT NULL DEFAULT ''");
        // record_incarnation exists only through this call; the CREATE statement above never
        // declares it.
        DatabaseSchema.addColumnIfMissing(connection, statement, "parts", "record_incarnation", "TEXT NOT NULL DEFAULT ''");
        // SQLite only: give each part a random incarnation id and bump sync_version whenever its content changes.
        if (connection.getMetaData().getURL().startsWith("jdbc:sqlite:")) {
            // Backfills rows that still hold the '' default with 32 lowercase hex characters from
            // 16 random bytes, before the insert trigger exists to cover new rows.
            statement.executeUpdate("UPDATE parts SET record_incarnation=lower(hex(randomblob(16))) WHERE record_incarnation=''");
            // Fires only when an insert leaves record_incarnation as '', so a row inserted with
            // its own non-empty value keeps it.
            statement.execute("""
                    CREATE TRIGGER IF NOT EXISTS parts_record_incarnation AFTER INSERT ON parts
                    WHEN NEW.record_incarnation='' BEGIN
                        UPDATE parts SET record_incarnation=lower(hex(randomblob(16))) WHERE name=NEW.name;
                    END
                    """);
            // Example: a row at sync_version 3 edited without touching sync_version ends at 4; an
            // edit that writes sync_version 5 is left at 5. sync_version, updated_at and
            // record_incarnation are not in the watched list, so the trigger's own UPDATE does not
            // fire it again. WHERE name=NEW.name follows a renamed row to its new key.
            statement.execute("""
                    CREATE TRIGGER IF NOT EXISTS parts_reviewed_version AFTER UPDATE OF
                    name,width,height,thickness,material_type,x_gap,y_gap,yield_value,is_consumable,
                    plasma_file_name,plasma_file_content,part_type,box_section_profile,box_section_length_mm,notes ON parts
                    WHEN NEW.sync_version<=OLD.sync_version BEGIN
                        UPDATE parts SET sync_version=OLD.sync_version+1 WHERE name=NEW.name;
                    END
                    """);
        }
    }

    private static void createPartGroups(Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS part_groups (
                    group_name TEXT PRIMARY KEY,
                    sort_order INTEGER NOT NULL
                )
                """);
        // The UNIQUE on part_name lets a part belong to at most one group, while the composite key
        // pairs it with that group; where foreign keys are enforced, deleting a group or a part
        // removes its membership rows.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS part_group_members (
                    group_name TEXT NOT NULL,
                    part_name TEXT NOT NULL UNIQUE,
                    PRIMARY KEY (group_name, part_name),
                    FOREIGN KEY (group_name) REFERENCES part_groups(group_name) ON DELETE CASCADE,
                    FOREIGN KEY (part_name) REFERENCES parts(name) ON DELETE CASCADE
                )
                """);
    }

    private static void createProducts(Connection connection, Statement statement) throws SQLException {
        // notes again has no default and must be supplied on insert.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS products (
                    name TEXT PRIMARY KEY,
                    product_type TEXT NOT NULL DEFAULT 'PLASMA_PRODUCT',
                    barrier_width INTEGER NOT NULL DEFAULT 0,
                    barrier_height INTEGER NOT NULL DEFAULT 0,
                    barrier_rail_count INTEGER NOT NULL DEFAULT 0,
                    barrier_box_section_type TEXT NOT NULL DEFAULT '',
                    barrier_features TEXT NOT NULL DEFAULT '',
                    consumables TEXT NOT NULL DEFAULT '',
                    notes TEXT NOT NULL,
                    sync_version INTEGER NOT NULL DEFAULT 0,
                    updated_at TEXT NOT NULL DEFAULT ''
                )
                """);
        // Same role as the parts column calls: each brings an older products table up to the
        // columns declared above.
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "product_type", "TEXT NOT NULL DEFAULT 'PLASMA_PRODUCT'");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "barrier_width", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "barrier_height", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "barrier_rail_count", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "barrier_box_section_type", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "barrier_features", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "consumables", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "sync_version", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "products", "updated_at", "TEXT NOT NULL DEFAULT ''");
        createProductChildren(connection, statement);
    }

    private static void createProductChildren(Connection connection, Statement statement) throws SQLException {
        // Each product child table is keyed by (product_name, line_order), so line_order is unique
        // within one product and carries the list position; the cascade deletes a product's rows
        // with it where foreign keys are enforced.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS product_custom_fields (
                    product_name TEXT NOT NULL,
                    line_order INTEGER NOT NULL,
                    field_key TEXT NOT NULL,
                    label TEXT NOT NULL,
                    field_type TEXT NOT NULL DEFAULT 'TEXT',
                    unit TEXT NOT NULL DEFAULT '',
                    default_value TEXT NOT NULL DEFAULT '',
                    dropdown_options TEXT NOT NULL DEFAULT '',
                    required_flag INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY (product_name, line_order),
                    FOREIGN KEY (product_name) REFERENCES products(name) ON DELETE CASCADE
                )
                """);
        DatabaseSchema.addColumnIfMissing(connection, statement, "product_custom_fields", "required_flag", "INTEGER NOT NULL DEFAULT 0");
        // The three box_section columns are declared nowhere else, so these calls are the only way
        // the table gains them.
        DatabaseSchema.addColumnIfMissing(connection, statement, "product_custom_fields", "box_section_profile", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "product_custom_fields", "box_section_cut_count", "INTEGER NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "product_custom_fields", "box_section_quantity_field_key", "TEXT NOT NULL DEFAULT ''");
        statement.execute("""
                CREATE TABLE IF NOT EXISTS product_parts (
                    product_name TEXT NOT NULL,
                    line_order INTEGER NOT NULL,
                    part_entry TEXT NOT NULL,
                    PRIMARY KEY (product_name, line_order),
                    FOREIGN KEY (product_name) REFERENCES products(name) ON DELETE CASCADE
                )
                """);
        // minutes is REAL so fractional times are kept; each sample pairs a quantity with its
        // recorded minutes.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS product_cut_time_samples (
                    product_name TEXT NOT NULL,
                    line_order INTEGER NOT NULL,
                    quantity INTEGER NOT NULL,
                    minutes REAL NOT NULL,
                    PRIMARY KEY (product_name, line_order),
                    FOREIGN KEY (product_name) REFERENCES products(name) ON DELETE CASCADE
                )
                """);
    }

    private static void createSuppliers(Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS suppliers (
                    name TEXT PRIMARY KEY,
                    address TEXT NOT NULL DEFAULT '',
                    phone TEXT NOT NULL DEFAULT '',
                    notes TEXT NOT NULL DEFAULT ''
                )
                """);
        // Unlike the product child tables, this one declares no foreign key, so no cascade ties
        // its rows to suppliers.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS supplier_products (
                    supplier_name TEXT NOT NULL,
                    line_order INTEGER NOT NULL,
                    product_name TEXT NOT NULL,
                    price TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY (supplier_name, line_order)
                )
                """);
    }

    // Rebuilds a box_section_stock table keyed by a numeric id into the stick_id-keyed layout.
    private static void migrateOldBoxSectionStockTable(Connection connection, Statement statement) throws SQLException {
        // Both flags come from the live column list, so the decision follows the table's actual
        // layout rather than any stored marker.
        boolean hasIdColumn = false;
        boolean hasStickIdColumn = false;

        // equalsIgnoreCase accepts the column names however the driver reports their case.
        try (ResultSet columns = connection.getMetaData().getColumns(null, null, "box_section_stock", null)) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                if ("id".equalsIgnoreCase(columnName)) {
                    hasIdColumn = true;
                }
                if ("stick_id".equalsIgnoreCase(columnName)) {
                    hasStickIdColumn = true;
                }
            }
        }

        // Only the old layout (an id column and no stick_id) proceeds; a missing table, a current
        // table or one that has both columns returns unchanged.
        if (!hasIdColumn || hasStickIdColumn) {
            return;
        }

        // Renaming first frees the name so the new layout can be created under it while the old
        // rows stay readable.
        statement.execute("ALTER TABLE box_section_stock RENAME TO box_section_stock_old");
        statement.execute("""
                CREATE TABLE box_section_stock (
                    stick_id TEXT PRIMARY KEY,
                    profile TEXT NOT NULL,
                    original_length_mm INTEGER NOT NULL,
                    remaining_length_mm INTEGER NOT NULL,
                    location TEXT NOT NULL DEFAULT '',
                    notes TEXT NOT NULL DEFAULT ''
                )
                """);
        // Example: an old row with id 42, location NULL and notes NULL becomes stick_id '42' with
        // location '' and notes '', which the NOT NULL columns require.
        statement.execute("""
                INSERT INTO box_section_stock (stick_id, profile, original_length_mm, remaining_length_mm, location, notes)
                SELECT CAST(id AS TEXT), profile, original_length_mm, remaining_length_mm,
                       COALESCE(location, '') AS location, COALESCE(notes, '') AS notes
                FROM box_section_stock_old
                """);
        // The old table is dropped only after the copy succeeded; a failure earlier throws
        // SQLException and leaves box_section_stock_old in place.
        statement.execute("DROP TABLE box_section_stock_old");

    }
}

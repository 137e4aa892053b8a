/*
 * Reads a server workshop database over JDBC into model objects. loadJob, loadPart and loadProduct
 * look up a single row by case-insensitive name and return null when there is none. When they load
 * child rows, they use the name exactly as stored, and they run those extra queries on the same
 * connection while the parent result set is still open. Integer flag columns become booleans by
 * testing for non-zero. The group loaders read the group order and the memberships in two separate
 * queries. The caller owns the connection; nothing here commits or closes it.
 */
package com.example.plasmaplanner.sync;

import com.example.plasmaplanner.model.CustomProductFieldDefinition;
import com.example.plasmaplanner.model.CutTimeSample;
import com.example.plasmaplanner.model.FieldType;
import com.example.plasmaplanner.model.JobPhase;
import com.example.plasmaplanner.model.MaterialType;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.PartGroupsState;
import com.example.plasmaplanner.model.PartType;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.ProductType;
import com.example.plasmaplanner.model.StockItem;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.model.WorkshopJobGroupsState;
import com.example.plasmaplanner.model.WorkshopJobPriority;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads snapshot data from the server workshop database. */
final class SyncServerSnapshotReader {
    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private SyncServerSnapshotReader() {
    }

    /** Loads stock in case-insensitive alphabetical order. */
    static List<StockItem> loadStock(Connection connection) throws SQLException {
        // The list is empty, not null, when stock_items has no rows.
        List<StockItem> stock = new ArrayList<>();
        String sql = "SELECT name, quantity, low_stock_alert_enabled, low_stock_threshold\n"
                + "FROM stock_items\n"
                + "ORDER BY lower(name)\n";
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                // The alert flag is true for any non-zero value. JDBC getInt returns 0 for SQL
                // NULL, so a NULL flag reads as false and a NULL quantity or threshold reads as 0.
                stock.add(new StockItem(
                        row.getString("name"),
                        row.getInt("quantity"),
                        row.getInt("low_stock_alert_enabled") != 0,
                        row.getInt("low_stock_threshold")));
            }
        }
        return stock;
    }

    /** Loads workshop phases by sort order, then name. */
    static List<JobPhase> loadJobPhases(Connection connection) throws SQLException {
        List<JobPhase> phases = new ArrayList<>();
        String sql = "SELECT phase_name, sort_order\n"
                + "FROM job_phases\n"
                + "ORDER BY sort_order, lower(phase_name)\n";
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                phases.add(new JobPhase(row.getString("phase_name"), row.getInt("sort_order")));
            }
        }
        return phases;
    }

    /** Loads one job and its ordered detail rows by case-insensitive name. */
    static WorkshopJob loadJob(Connection connection, String jobName) throws SQLException {
        // Both sides are lowercased, so "SMITH GATE" matches a stored "Smith Gate". If several
        // rows differ only in case, only the first row returned is read.
        String sql = "SELECT name, job_number, address, phone_numbers, order_date, due_date, priority, completed,\n"
                + "       ready_for_manufacturing, phase_name, phase_updated_at, notes, job_uid, follow_up_required\n"
                + "FROM jobs\n"
                + "WHERE lower(name) = lower(?)\n";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, jobName);
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                // The stored spelling, not the caller's jobName, keys the child queries, because
                // those compare job_name with plain "=" rather than lower(). A lookup for "smith
                // gate" therefore fetches products for "Smith Gate".
                String storedName = row.getString("name");
                return WorkshopJob.builder(row.getString("job_number"), storedName)
                        .jobUid(row.getString("job_uid"))
                        .address(row.getString("address"))
                        .phoneNumbers(row.getString("phone_numbers"))
                        .orderDate(row.getString("order_date"))
                        .dueDate(row.getString("due_date"))
                        .priority(WorkshopJobPriority.fromStoredValue(row.getString("priority")))
                        .completed(row.getInt("completed") != 0)
                        .readyForManufacturing(row.getInt("ready_for_manufacturing") != 0)
                        .followUpRequired(row.getInt("follow_up_required") != 0)
                        .phase(row.getString("phase_name"), row.getString("phase_updated_at"))
                        .requestedProducts(loadIndexedValues(
                                connection,
                                "SELECT product_entry FROM job_products WHERE job_name = ? ORDER BY line_order",
                                storedName))
                        .summaryLines(loadIndexedValues(
                                connection,
                                "SELECT summary_line FROM job_summary_lines WHERE job_name = ? ORDER BY line_order",
                                storedName))
                        .notes(row.getString("notes"))
                        .build();
            }
        }
    }

    /** Loads one part and its optional embedded plasma file by case-insensitive name. */
    static PartData loadPart(Connection connection, String partName) throws SQLException {
        String sql = "SELECT name, width, height, thickness, material_type, x_gap, y_gap, yield_value, is_consumable,\n"
                + "       plasma_file_name, plasma_file_content, part_type, box_section_profile,\n"
                + "       box_section_length_mm, notes\n"
                + "FROM parts\n"
                + "WHERE lower(name) = lower(?)\n";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, partName);
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                // Numeric columns such as width, gaps and box_section_length_mm come through
                // getInt, so a NULL in any of them reaches the builder as 0.
                return PartData.builder(row.getString("name"))
                        .size(row.getInt("width"), row.getInt("height"))
                        .material(row.getString("thickness"), MaterialType.fromStoredValue(row.getString("material_type")))
                        .gaps(row.getInt("x_gap"), row.getInt("y_gap"))
                        .yieldQuantity(row.getInt("yield_value"))
                        .consumable(row.getInt("is_consumable") != 0)
                        .plasmaFile(row.getString("plasma_file_name"), row.getString("plasma_file_content"))
                        .partType(PartType.fromStoredValue(row.getString("part_type")))
                        .boxSection(row.getString("box_section_profile"), row.getInt("box_section_length_mm"))
                        .notes(row.getString("notes"))
                        .build();
            }
        }
    }

    /** Loads one product with ordered part entries, timing samples, and field definitions. */
    static ProductData loadProduct(Connection connection, String productName) throws SQLException {
        String productSql = "SELECT name, product_type, barrier_width, barrier_height, barrier_rail_count,\n"
                + "       barrier_box_section_type, barrier_features, consumables, notes\n"
                + "FROM products\n"
                + "WHERE lower(name) = lower(?)\n";
        try (PreparedStatement statement = connection.prepareStatement(productSql)) {
            statement.setString(1, productName);
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                // As in loadJob, the stored name keys the part, sample and field queries, which
                // match product_name exactly.
                String storedName = row.getString("name");
                return ProductData.builder(storedName, ProductType.fromStoredValue(row.getString("product_type")))
                        .partEntries(loadIndexedValues(
                                connection,
                                "SELECT part_entry FROM product_parts WHERE product_name = ? ORDER BY line_order",
                                storedName))
                        .cutTimeSamples(loadCutTimeSamples(connection, storedName))
                        .customFieldDefinitions(loadCustomFieldDefinitions(connection, storedName))
                        .barrierDetails(
                                row.getInt("barrier_width"),
                                row.getInt("barrier_height"),
                                row.getInt("barrier_rail_count"),
                                row.getString("barrier_box_section_type"),
                                row.getString("barrier_features"))
                        .consumables(row.getString("consumables"))
                        .notes(row.getString("notes"))
                        .build();
            }
        }
    }

    /** Loads the job-group name order and every current group membership. */
    static WorkshopJobGroupsState loadJobGroups(Connection connection) throws SQLException {
        // The group order comes from job_groups, and the memberships come separately from
        // job_group_members. Nothing here checks that a member's group appears in the order list.
        List<String> order = new ArrayList<>();
        // The map is keyed by job name, so a job can map to only one group. The insertion order
        // follows the query's group_name, job_name sort.
        Map<String, String> memberships = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT group_name FROM job_groups ORDER BY sort_order, group_name");
             ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                order.add(row.getString("group_name"));
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT group_name, job_name FROM job_group_members ORDER BY group_name, job_name");
             ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                // put overwrites, so a job listed under two groups keeps the group that sorts
                // last. For a job in both "A" and "B", "B" wins.
                memberships.put(row.getString("job_name"), row.getString("group_name"));
            }
        }
        return new WorkshopJobGroupsState(order, memberships);
    }

    /** Loads every part-group label and part membership from the server database. */
    static PartGroupsState loadPartGroups(Connection connection) throws SQLException {
        // This is built the same way as loadJobGroups but over the part tables. The memberships
        // are keyed by part name, and the later group wins on duplicates.
        List<String> order = new ArrayList<>();
        Map<String, String> memberships = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT group_name FROM part_groups ORDER BY sort_order, group_name");
             ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                order.add(row.getString("group_name"));
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT group_name, part_name FROM part_group_members ORDER BY group_name, part_name");
             ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                memberships.put(row.getString("part_name"), row.getString("group_name"));
            }
        }
        return new PartGroupsState(order, memberships);
    }

    /**
     * The sql must take exactly one "?" parameter and return the wanted value in column 1. The
     * rows keep the query's ORDER BY, and the result is an empty list when no rows match.
     */
    private static List<String> loadIndexedValues(Connection connection, String sql, String key) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    values.add(row.getString(1));
                }
            }
        }
        return values;
    }

    /**
     * The samples keep line_order. A NULL minutes value reads as 0.0 through getDouble, and a NULL
     * quantity reads as 0.
     */
    private static List<CutTimeSample> loadCutTimeSamples(Connection connection, String productName) throws SQLException {
        List<CutTimeSample> samples = new ArrayList<>();
        String sql = "SELECT quantity, minutes\n"
                + "FROM product_cut_time_samples\n"
                + "WHERE product_name = ?\n"
                + "ORDER BY line_order\n";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, productName);
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    samples.add(new CutTimeSample(row.getInt("quantity"), row.getDouble("minutes")));
                }
            }
        }
        return samples;
    }

    /**
     * Each row becomes one definition, in line_order. The optional box-section requirement is
     * attached through withBoxSectionRequirement, and a NULL cut count is passed as 0.
     */
    private static List<CustomProductFieldDefinition> loadCustomFieldDefinitions(
            Connection connection,
            String productName) throws SQLException {
        List<CustomProductFieldDefinition> definitions = new ArrayList<>();
        String sql = "SELECT field_key, label, field_type, unit, default_value, dropdown_options,\n"
                + "       box_section_profile, box_section_cut_count, box_section_quantity_field_key\n"
                + "FROM product_custom_fields\n"
                + "WHERE product_name = ?\n"
                + "ORDER BY line_order\n";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, productName);
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    // An unknown or NULL type falls back to TEXT instead of failing the whole
                    // product load.
                    FieldType fieldType = parseFieldType(row.getString("field_type"));
                    String storedOptions = row.getString("dropdown_options");
                    // NULL or blank options give an empty list. Otherwise the string is split on
                    // commas with no trimming, so "Red, Blue" yields "Red" and " Blue". Trailing
                    // empty pieces are dropped, so "a,b," yields two options. List.of makes the
                    // list unmodifiable.
                    List<String> options = storedOptions == null || storedOptions.isBlank()
                            ? List.of()
                            : List.of(storedOptions.split(","));
                    definitions.add(new CustomProductFieldDefinition(
                            row.getString("field_key"),
                            row.getString("label"),
                            fieldType,
                            row.getString("unit"),
                            row.getString("default_value"),
                            options).withBoxSectionRequirement(
                            row.getString("box_section_profile"),
                            row.getInt("box_section_cut_count"),
                            row.getString("box_section_quantity_field_key")));
                }
            }
        }
        return definitions;
    }

    /**
     * Matching is exact and case-sensitive. Any stored name that is not a constant, or NULL, reads
     * as TEXT.
     */
    private static FieldType parseFieldType(String storedValue) {
        // valueOf throws NullPointerException for a null name, so both exception types are caught
        // to give the documented TEXT fallback.
        try {
            return FieldType.valueOf(storedValue);
        } catch (IllegalArgumentException | NullPointerException exception) {
            return FieldType.TEXT;
        }
    }
}

/*
 * Converts workshop records (customers, customer links, saved delivery routes, jobs, parts,
 * products, stock lists, group assignments, phases, customer updates and lifecycle events) to and
 * from text in java.util.Properties format. Each serialize method fills a fresh Properties with
 * string values and passes it to store. Each deserialize method passes the payload to load and
 * reads the keys back, using a default for any key that is absent. Lists are flattened into
 * numbered keys such as "summaryLine.0" and "summaryLine.1", and reading stops at the first
 * missing index, so indexes must run contiguously from 0. Numbers go through parseInt and
 * parseDouble, which turn absent or malformed text into zero instead of failing.
 */
package com.example.plasmaplanner.sync;

import com.example.plasmaplanner.delivery.model.DeliveryRouteModels;
import com.example.plasmaplanner.model.CustomProductFieldDefinition;
import com.example.plasmaplanner.model.CutTimeSample;
import com.example.plasmaplanner.model.FieldType;
import com.example.plasmaplanner.model.JobCustomerUpdate;
import com.example.plasmaplanner.model.JobLifecycleEvent;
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
import com.example.plasmaplanner.persistence.database.FilingStore;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serializers for sync records, stored as plain Java properties.
 */
public final class SyncPayloadSupport {

    /**
     * Result of deserializeCustomerLink. jobUid is always non-blank, but customerId is the empty
     * string when the payload lacks that key.
     */
    public record CustomerLink(String jobUid, String customerId) {
    }

    // ── Customer payload ──────────────────────────────────────────────────

    public static String serializeCustomer(FilingStore.Customer customer) {
        // A null customer becomes "", and deserializeCustomer rejects that text because the loaded
        // id is blank. Every other field must be non-null, because Properties rejects null values
        // with a NullPointerException.
        if (customer == null) return "";
        Properties properties = new Properties();
        properties.setProperty("id", customer.id());
        properties.setProperty("name", customer.name());
        properties.setProperty("account", customer.accountReference());
        properties.setProperty("email", customer.email());
        properties.setProperty("phone", customer.phone());
        properties.setProperty("address", customer.address());
        properties.setProperty("notes", customer.notes());
        return store(properties);
    }

    /**
     * Requires a non-blank id and name. The optional fields fall back to "", and the trailing 0
     * passed to the constructor is fixed rather than read from the payload.
     */
    public static FilingStore.Customer deserializeCustomer(String payload) {
        Properties properties = load(payload);
        // The "" defaults let a missing key count as blank, so an absent id and an empty id are
        // rejected the same way.
        if (properties.getProperty("id", "").isBlank() || properties.getProperty("name", "").isBlank()) {
            throw new IllegalArgumentException("Invalid customer sync data");
        }
        return new FilingStore.Customer(
                properties.getProperty("id"),
                properties.getProperty("name"),
                properties.getProperty("account", ""),
                properties.getProperty("email", ""),
                properties.getProperty("phone", ""),
                properties.getProperty("address", ""),
                properties.getProperty("notes", ""),
                0
        );
    }

    // ── Customer link payload ────────────────────────────────────────────

    public static String serializeCustomerLink(String jobUid, String customerId) {
        // Both arguments must be non-null, because setProperty does not accept null values.
        Properties properties = new Properties();
        properties.setProperty("jobUid", jobUid);
        properties.setProperty("customerId", customerId);
        return store(properties);
    }

    public static CustomerLink deserializeCustomerLink(String payload) {
        Properties properties = load(payload);
        // Only the job side is required. A payload holding just "jobUid=J1" yields
        // CustomerLink("J1", "").
        String uid = properties.getProperty("jobUid", "");
        if (uid.isBlank()) throw new IllegalArgumentException("Missing job identity in customer link");
        return new CustomerLink(uid, properties.getProperty("customerId", ""));
    }

    // ── Delivery saved route payload ─────────────────────────────────────

    public static String serializeDeliveryRoute(DeliveryRouteModels.DeliverySavedRoute route) {
        // A null route serializes to "", which deserializeDeliveryRoute rejects because there is
        // no "route" key.
        if (route == null) {
            return "";
        }
        Properties properties = new Properties();
        // The whole route is stored as one Gson JSON string under a single key, and store escapes
        // characters such as ':' and '=' in the JSON. A new Gson instance is built on every call.
        properties.setProperty("route", new Gson().toJson(route));
        return store(properties);
    }

    public static DeliveryRouteModels.DeliverySavedRoute deserializeDeliveryRoute(String payload) {
        // An empty or blank payload loads as empty Properties, so it ends up in the "Missing saved
        // route" exception.
        String json = load(payload).getProperty("route");
        if (json == null) {
            throw new IllegalArgumentException("Missing saved route in sync payload");
        }
        DeliveryRouteModels.DeliverySavedRoute route =
                new Gson().fromJson(json, DeliveryRouteModels.DeliverySavedRoute.class);
        // Gson returns null for the JSON literal "null". A route whose name is blank is also
        // refused.
        if (route == null || route.routeName().isBlank()) {
            throw new IllegalArgumentException("Invalid saved route");
        }
        return route;
    }

    /**
     * Only static helpers live here, so the constructor stays private to block instances.
     */
    private SyncPayloadSupport() {}

    /**
     * The job reference is stored under the key "jobNumber", and deserializeJob reads it back from
     * that key as the builder's first argument. Every getter used here must return non-null.
     */
    public static String serializeJob(WorkshopJob job) {
        Properties properties = new Properties();
        properties.setProperty("jobUid", job.getJobUid());
        properties.setProperty("jobNumber", job.getJobRef());
        properties.setProperty("name", job.getName());
        properties.setProperty("address", job.getAddress());
        properties.setProperty("phoneNumbers", job.getPhoneNumbers());
        properties.setProperty("orderDate", job.getOrderDate());
        properties.setProperty("dueDate", job.getDueDate());
        // The priority is stored by its enum constant name and read back through
        // WorkshopJobPriority.fromStoredValue.
        properties.setProperty("priority", job.getPriority().name());
        properties.setProperty("completed", String.valueOf(job.isCompleted()));
        properties.setProperty("readyForManufacturing", String.valueOf(job.isReadyForManufacturing()));
        properties.setProperty("followUpRequired", String.valueOf(job.isFollowUpRequired()));
        properties.setProperty("phaseName", job.getPhaseName());
        properties.setProperty("phaseUpdatedAt", job.getPhaseUpdatedAt());
        properties.setProperty("notes", job.getNotes());
        // Each requested product becomes "requestedProduct.N" in list order, and summary lines
        // become "summaryLine.N" in the same way.
        writeIndexedValues(properties, "requestedProduct.", job.getRequestedProducts());
        writeIndexedValues(properties, "summaryLine.", job.getSummaryLines());
        return store(properties);
    }

    public static WorkshopJob deserializeJob(String payload) {
        Properties properties = load(payload);
        // Missing keys default to empty text, the booleans default to false and the phase name
        // defaults to "Office". A payload with only "jobNumber=42" therefore still builds a job,
        // with blank fields and the Office phase.
        return WorkshopJob.builder(properties.getProperty("jobNumber", ""), properties.getProperty("name", ""))
                .jobUid(properties.getProperty("jobUid", ""))
                .address(properties.getProperty("address", ""))
                .phoneNumbers(properties.getProperty("phoneNumbers", ""))
                .orderDate(properties.getProperty("orderDate", ""))
                .dueDate(properties.getProperty("dueDate", ""))
                .priority(WorkshopJobPriority.fromStoredValue(properties.getProperty("priority")))
                .completed(Boolean.parseBoolean(properties.getProperty("completed", "false")))
                .readyForManufacturing(Boolean.parseBoolean(properties.getProperty("readyForManufacturing", "false")))
                .followUpRequired(Boolean.parseBoolean(properties.getProperty("followUpRequired", "false")))
                .phase(properties.getProperty("phaseName", "Office"), properties.getProperty("phaseUpdatedAt", ""))
                .requestedProducts(readIndexedValues(properties, "requestedProduct."))
                .summaryLines(readIndexedValues(properties, "summaryLine."))
                .notes(properties.getProperty("notes", ""))
                .build();
    }

    /**
     * Integers are written with String.valueOf and read back through parseInt. The plasma file
     * content is stored inline as one escaped property value, however many lines it spans.
     */
    public static String serializePart(PartData partData) {
        Properties properties = new Properties();
        properties.setProperty("name", partData.getName());
        properties.setProperty("width", String.valueOf(partData.getWidth()));
        properties.setProperty("height", String.valueOf(partData.getHeight()));
        properties.setProperty("thickness", partData.getThickness());
        properties.setProperty("materialType", partData.getMaterialType().name());
        properties.setProperty("xGap", String.valueOf(partData.getXGap()));
        properties.setProperty("yGap", String.valueOf(partData.getYGap()));
        properties.setProperty("yield", String.valueOf(partData.getYield()));
        properties.setProperty("consumable", String.valueOf(partData.isConsumable()));
        properties.setProperty("plasmaFileName", partData.getPlasmaFileName());
        properties.setProperty("plasmaFileContent", partData.getPlasmaFileContent());
        properties.setProperty("partType", partData.getPartType().name());
        // The box-section length goes through String.valueOf here, so a value that cannot be
        // parsed on the way back in becomes 0.
        properties.setProperty("boxSectionProfile",    partData.getBoxSectionProfile());
        properties.setProperty("boxSectionLengthMm",   String.valueOf(partData.getBoxSectionLengthMm()));
        properties.setProperty("notes", partData.getNotes());
        return store(properties);
    }

    public static PartData deserializePart(String payload) {
        Properties properties = load(payload);
        // Any width, height, gap, yield or box-section length that is absent or not an integer is
        // read as 0, while the material and part type go through each enum's fromStoredValue.
        return PartData.builder(properties.getProperty("name", ""))
                .size(parseInt(properties.getProperty("width")), parseInt(properties.getProperty("height")))
                .material(properties.getProperty("thickness", ""),
                        MaterialType.fromStoredValue(properties.getProperty("materialType")))
                .gaps(parseInt(properties.getProperty("xGap")), parseInt(properties.getProperty("yGap")))
                .yieldQuantity(parseInt(properties.getProperty("yield")))
                .consumable(Boolean.parseBoolean(properties.getProperty("consumable", "false")))
                .plasmaFile(properties.getProperty("plasmaFileName", ""),
                        properties.getProperty("plasmaFileContent", ""))
                .partType(PartType.fromStoredValue(properties.getProperty("partType")))
                .boxSection(properties.getProperty("boxSectionProfile", ""),
                        parseInt(properties.getProperty("boxSectionLengthMm")))
                .notes(properties.getProperty("notes", ""))
                .build();
    }

    /**
     * Part entries, cut-time samples and custom field definitions are each flattened into their
     * own numbered key families next to the scalar barrier fields.
     */
    public static String serializeProduct(ProductData productData) {
        Properties properties = new Properties();
        properties.setProperty("name", productData.getName());
        properties.setProperty("productType", productData.getProductType().name());
        properties.setProperty("barrierWidth", String.valueOf(productData.getBarrierWidth()));
        properties.setProperty("barrierHeight", String.valueOf(productData.getBarrierHeight()));
        properties.setProperty("barrierRailCount", String.valueOf(productData.getBarrierRailCount()));
        properties.setProperty("barrierBoxSectionType", productData.getBarrierBoxSectionType());
        properties.setProperty("barrierFeatures", productData.getBarrierFeatures());
        properties.setProperty("consumables", productData.getConsumables());
        properties.setProperty("notes", productData.getNotes());
        writeIndexedValues(properties, "partEntry.", productData.getPartEntries());

        // Each cut-time sample is encoded as "quantity|minutes".
        List<String> sampleStrings = new ArrayList<>();
        for (CutTimeSample sample : productData.getCutTimeSamples()) {
            // A sample with quantity 4 and 12.5 minutes becomes "4|12.5", stored as
            // "cutTimeSample.0=4|12.5".
            sampleStrings.add(sample.getQuantity() + "|" + Double.toString(sample.getMinutes()));
        }
        writeIndexedValues(properties, "cutTimeSample.", sampleStrings);
        writeCustomFieldDefinitions(properties, productData.getCustomFieldDefinitions());
        return store(properties);
    }

    public static ProductData deserializeProduct(String payload) {
        Properties properties = load(payload);

        List<CutTimeSample> cutTimeSamples = new ArrayList<>();
        for (String value : readIndexedValues(properties, "cutTimeSample.")) {
            // The limit of 2 splits only at the first pipe. "4|12.5" gives quantity 4 and 12.5
            // minutes, while a bare "4" gives quantity 4 and 0.0 minutes.
            String[] parts = value.split("\\|", 2);
            int qty = parts.length > 0 ? parseInt(parts[0]) : 0;
            double minutes = parts.length > 1 ? parseDouble(parts[1]) : 0.0;
            cutTimeSamples.add(new CutTimeSample(qty, minutes));
        }

        // Custom field definitions are rebuilt by readCustomFieldDefinitions from the
        // "customField.N." keys written on the serialize side.
        return ProductData.builder(properties.getProperty("name", ""),
                        ProductType.fromStoredValue(properties.getProperty("productType")))
                .partEntries(readIndexedValues(properties, "partEntry."))
                .cutTimeSamples(cutTimeSamples)
                .customFieldDefinitions(readCustomFieldDefinitions(properties))
                .barrierDetails(parseInt(properties.getProperty("barrierWidth")),
                        parseInt(properties.getProperty("barrierHeight")),
                        parseInt(properties.getProperty("barrierRailCount")),
                        properties.getProperty("barrierBoxSectionType", ""),
                        properties.getProperty("barrierFeatures", ""))
                .consumables(properties.getProperty("consumables", ""))
                .notes(properties.getProperty("notes", ""))
                .build();
    }

    /**
     * Each item is packed as name|quantity|alertEnabled|threshold. For example, 50 bolts with the
     * alert on at 10 become "Bolts|50|true|10".
     */
    public static String serializeStock(List<StockItem> items) {
        Properties properties = new Properties();
        List<String> encoded = new ArrayList<>();
        for (StockItem item : items) {
            encoded.add(item.getName() + "|" + item.getQuantity() + "|"
                    + item.isLowStockAlertEnabled() + "|" + item.getLowStockThreshold());
        }
        writeIndexedValues(properties, "stockItem.", encoded);
        return store(properties);
    }

    public static List<StockItem> deserializeStock(String payload) {
        List<StockItem> items = new ArrayList<>();
        Properties properties = load(payload);
        for (String value : readIndexedValues(properties, "stockItem.")) {
            // Missing trailing fields default to 0 or false, so a bare "Bolts" reads as quantity 0
            // with the alert disabled. Only the last three pipes split, so a name may hold pipes.
            String[] parts = value.split("\\|(?=(?:[^|]*\\|){0,2}[^|]*$)", 4);
            String name = parts.length > 0 ? parts[0] : "";
            int quantity = parts.length > 1 ? parseInt(parts[1]) : 0;
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // text turns the alert off.
            boolean enabled = parts.length > 2 && Boolean.parseBoolean(parts[2]);
            int threshold = parts.length > 3 ? parseInt(parts[3]) : 0;
            items.add(new StockItem(name, quantity, enabled, threshold));
        }
        return items;
    }

    /**
     * Group names go under "group.N". Each job-to-group entry becomes a pair of "assignment.N.job"
     * and "assignment.N.group" keys, numbered in the map's own iteration order.
     */
    public static String serializeJobGroups(WorkshopJobGroupsState state) {
        Properties properties = new Properties();
        writeIndexedValues(properties, "group.", state.getGroupNames());
        int index = 0;
        for (Map.Entry<String, String> entry : state.getJobToGroup().entrySet()) {
            properties.setProperty("assignment." + index + ".job", entry.getKey());
            properties.setProperty("assignment." + index + ".group", entry.getValue());
            index++;
        }
        return store(properties);
    }

    public static WorkshopJobGroupsState deserializeJobGroups(String payload) {
        Properties properties = load(payload);
        // A LinkedHashMap keeps the assignments in payload index order. If a job name repeats, the
        // later index overwrites the earlier one.
        Map<String, String> groups = new LinkedHashMap<>();
        int index = 0;
        while (true) {
            String jobName = properties.getProperty("assignment." + index + ".job");
            // The loop ends at the first index with no job key, so any assignments after a gap are
            // never read.
            if (jobName == null) break;
            // An assignment whose group key is missing maps the job to the empty group name.
            String groupName = properties.getProperty("assignment." + index + ".group", "");
            groups.put(jobName, groupName);
            index++;
        }
        return new WorkshopJobGroupsState(readIndexedValues(properties, "group."), groups);
    }

    /**
     * Uses the same layout as the job groups, except that the assignment key ends in ".part"
     * instead of ".job".
     */
    public static String serializePartGroups(PartGroupsState state) {
        Properties properties = new Properties();
        writeIndexedValues(properties, "group.", state.getGroupNames());
        int index = 0;
        for (Map.Entry<String, String> entry : state.getPartToGroup().entrySet()) {
            properties.setProperty("assignment." + index + ".part", entry.getKey());
            properties.setProperty("assignment." + index + ".group", entry.getValue());
            index++;
        }
        return store(properties);
    }

    public static PartGroupsState deserializePartGroups(String payload) {
        Properties properties = load(payload);
        Map<String, String> groups = new LinkedHashMap<>();
        int index = 0;
        while (true) {
            // Reading stops at the first index missing its ".part" key, and the group defaults to
            // "".
            String partName = properties.getProperty("assignment." + index + ".part");
            if (partName == null) break;
            groups.put(partName, properties.getProperty("assignment." + index + ".group", ""));
            index++;
        }
        return new PartGroupsState(readIndexedValues(properties, "group."), groups);
    }

    /**
     * Each phase keeps its list position in the key index and its sortOrder as a separate value,
     * so the list order and the sort order can differ.
     */
    public static String serializeJobPhases(List<JobPhase> phases) {
        Properties properties = new Properties();
        int index = 0;
        for (JobPhase phase : phases) {
            properties.setProperty("phase." + index + ".name", phase.name());
            properties.setProperty("phase." + index + ".order", String.valueOf(phase.sortOrder()));
            index++;
        }
        return store(properties);
    }

    public static List<JobPhase> deserializeJobPhases(String payload) {
        Properties properties = load(payload);
        List<JobPhase> phases = new ArrayList<>();
        int index = 0;
        while (true) {
            String name = properties.getProperty("phase." + index + ".name");
            if (name == null) break;
            // A missing or malformed order reads as 0, and the phases come back in their
            // serialized list order.
            phases.add(new JobPhase(name, parseInt(properties.getProperty("phase." + index + ".order"))));
            index++;
        }
        return phases;
    }

    /** Serialize a job customer update for sync. */
    public static String serializeJobCustomerUpdate(JobCustomerUpdate update) {
        // Every accessor used here must return non-null, because Properties does not accept null
        // values.
        Properties properties = new Properties();
        properties.setProperty("id", update.id());
        properties.setProperty("jobName", update.jobName());
        properties.setProperty("createdAt", update.createdAt());
        properties.setProperty("contactMethod", update.contactMethod());
        properties.setProperty("takenBy", update.takenBy());
        properties.setProperty("note", update.note());
        properties.setProperty("followUpRequired", String.valueOf(update.followUpRequired()));
        return store(properties);
    }

    /** Deserialize a job customer update from sync. */
    public static JobCustomerUpdate deserializeJobCustomerUpdate(String payload) {
        Properties properties = load(payload);
        // Absent keys become "" and followUpRequired becomes false, so an empty payload yields an
        // update with every text field blank.
        return new JobCustomerUpdate(
                properties.getProperty("id", ""),
                properties.getProperty("jobName", ""),
                properties.getProperty("createdAt", ""),
                properties.getProperty("contactMethod", ""),
                properties.getProperty("takenBy", ""),
                properties.getProperty("note", ""),
                Boolean.parseBoolean(properties.getProperty("followUpRequired", "false"))
        );
    }

    /** Serialize a job lifecycle event for sync. */
    public static String serializeJobLifecycleEvent(JobLifecycleEvent event) {
        Properties properties = new Properties();
        properties.setProperty("eventId", event.eventId());
        properties.setProperty("jobUid", event.jobUid());
        properties.setProperty("jobName", event.jobName());
        // The type is stored by its enum name and read back through
        // JobLifecycleEvent.Type.fromStoredValue.
        properties.setProperty("type", event.type().name());
        properties.setProperty("occurredAt", event.occurredAt());
        properties.setProperty("fromPhase", event.fromPhase());
        properties.setProperty("toPhase", event.toPhase());
        return store(properties);
    }

    /** Deserialize a job lifecycle event from sync. */
    public static JobLifecycleEvent deserializeJobLifecycleEvent(String payload) {
        Properties properties = load(payload);
        // Any missing text field becomes "". The type lookup receives null when the "type" key is
        // absent.
        return new JobLifecycleEvent(
                properties.getProperty("eventId", ""),
                properties.getProperty("jobUid", ""),
                properties.getProperty("jobName", ""),
                JobLifecycleEvent.Type.fromStoredValue(properties.getProperty("type")),
                properties.getProperty("occurredAt", ""),
                properties.getProperty("fromPhase", ""),
                properties.getProperty("toPhase", "")
        );
    }

    /**
     * Writes the keys prefix+0 through prefix+(size-1). An empty list writes nothing, and
     * readIndexedValues then returns an empty list. Elements must be non-null.
     */
    private static void writeIndexedValues(Properties properties, String prefix, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            properties.setProperty(prefix + i, values.get(i));
        }
    }

    /**
     * Each definition uses the key prefix "customField.i.". Optional keys are written only when
     * they have content, and the reader supplies defaults for the ones left out.
     */
    private static void writeCustomFieldDefinitions(Properties properties,
                                                    List<CustomProductFieldDefinition> defs) {
        for (int i = 0; i < defs.size(); i++) {
            CustomProductFieldDefinition def = defs.get(i);
            String p = "customField." + i + ".";
            properties.setProperty(p + "key", def.getKey());
            properties.setProperty(p + "label", def.getLabel());
            properties.setProperty(p + "type", def.getFieldType().name());
            properties.setProperty(p + "unit", def.getUnit());
            properties.setProperty(p + "defaultValue", def.getDefaultValue());
            // Options are joined with commas, so an option must not contain a comma if it is to
            // survive the trip back. "Red,Green" would be read as two options.
            if (!def.getDropdownOptions().isEmpty()) {
                properties.setProperty(p + "dropdownOptions",
                        String.join(",", def.getDropdownOptions()));
            }
            // Box-section keys appear only when a profile is set. The quantity field key is
            // written only inside that case and only when it is non-blank.
            if (!def.getBoxSectionProfile().isBlank()) {
                properties.setProperty(p + "boxSectionProfile",  def.getBoxSectionProfile());
                properties.setProperty(p + "boxSectionCutCount", String.valueOf(def.getBoxSectionCutCount()));
                if (!def.getBoxSectionQuantityFieldKey().isBlank()) {
                    properties.setProperty(p + "boxSectionQtyFieldKey", def.getBoxSectionQuantityFieldKey());
                }
            }
        }
    }

    /**
     * Reads definitions until the first index with no "key" entry. Each missing sub-key gets the
     * default that matches the writer leaving it out.
     */
    private static List<CustomProductFieldDefinition> readCustomFieldDefinitions(Properties properties) {
        List<CustomProductFieldDefinition> defs = new ArrayList<>();
        int i = 0;
        while (true) {
            String p = "customField." + i + ".";
            String key = properties.getProperty(p + "key");
            if (key == null) break;
            String label = properties.getProperty(p + "label", "");
            FieldType fieldType;
            try {
                // Enum valueOf throws IllegalArgumentException for an unknown name, and that case
                // falls back to TEXT, just as a missing type does.
                fieldType = FieldType.valueOf(properties.getProperty(p + "type", "TEXT"));
            } catch (IllegalArgumentException e) {
                fieldType = FieldType.TEXT;
            }
            String unit         = properties.getProperty(p + "unit", "");
            String defaultValue = properties.getProperty(p + "defaultValue", "");
            String dropdownRaw  = properties.getProperty(p + "dropdownOptions");
            // An absent or blank option string gives an empty list. "S,M,L" gives ["S","M","L"].
            // Both results come from List.of and cannot be modified.
            List<String> options = (dropdownRaw != null && !dropdownRaw.isBlank())
                    ? List.of(dropdownRaw.split(",")) : List.of();
            String bsProfile  = properties.getProperty(p + "boxSectionProfile",    "");
            // If the key is missing, the "0" default makes the cut count 0, and malformed text
            // also becomes 0 through parseInt.
            int    bsCutCount = parseInt(properties.getProperty(p + "boxSectionCutCount", "0"));
            String bsQtyKey   = properties.getProperty(p + "boxSectionQtyFieldKey", "");
            // The box-section requirement is applied even when the profile is absent, in which
            // case it receives "", 0 and "".
            defs.add(new CustomProductFieldDefinition(key, label, fieldType, unit, defaultValue, options)
                    .withBoxSectionRequirement(bsProfile, bsCutCount, bsQtyKey));
            i++;
        }
        return defs;
    }

    /**
     * Collects prefix+0, prefix+1 and so on until the first missing index. With the keys x.0, x.1
     * and x.3, it returns two values and ignores x.3.
     */
    private static List<String> readIndexedValues(Properties properties, String prefix) {
        List<String> values = new ArrayList<>();
        int index = 0;
        while (true) {
            String value = properties.getProperty(prefix + index);
            if (value == null) break;
            values.add(value);
            index++;
        }
        return values;
    }

    /**
     * A null or blank payload gives empty Properties, so every deserializer sees only its
     * defaults. Reading from a StringReader raises no real I/O failure, so the caught IOException
     * is ignored.
     */
    private static Properties load(String payload) {
        Properties properties = new Properties();
        if (payload == null || payload.isBlank()) {
            return properties;
        }
        try (StringReader reader = new StringReader(payload)) {
            properties.load(reader);
        } catch (IOException ignored) {
        }
        return properties;
    }

    /**
     * Properties.store writes a date comment line before the entries, so the same data can produce
     * different text on separate calls, and key order is not fixed.
     */
    private static String store(Properties properties) {
        try (StringWriter writer = new StringWriter()) {
            properties.store(writer, null);
            return writer.toString();
        } catch (IOException ex) {
            // An IOException is wrapped in an unchecked exception so the serialize methods can
            // keep signatures without checked exceptions.
            throw new IllegalStateException("Could not serialize sync payload: " + ex.getMessage(), ex);
        }
    }

    /**
     * Trims before parsing, so " 7 " gives 7. Null, blank, non-numeric text and values outside the
     * int range, such as "99999999999", all give 0.
     */
    private static int parseInt(String value) {
        if (value == null || value.isBlank()) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Follows the same rules as parseInt: " 2.5 " gives 2.5, while null, blank or unparseable text
     * gives 0.0.
     */
    private static double parseDouble(String value) {
        if (value == null || value.isBlank()) return 0.0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }
}

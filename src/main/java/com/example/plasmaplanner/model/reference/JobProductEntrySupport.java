/*
 * Converts between stored job-product strings and JobProductEntry objects. The format is chosen by
 * prefix: PART| and TEXT| entries, HB64| and CP64| entries holding Base64-encoded Properties text
 * for height barriers and custom products, and unprefixed product requests handled by
 * StoredReferenceSupport. Parsing returns null for blank or unreadable input, and the list methods
 * drop those nulls. toStoredEntry is the reverse. The rename helpers parse an entry, swap a
 * matching name and serialise it again. Product types for plain requests come from a finder, which
 * defaults to SqlWorkshopDataStore::findProduct.
 */
package com.example.plasmaplanner.model.reference;

import com.example.plasmaplanner.model.CustomProductJobData;
import com.example.plasmaplanner.model.HeightBarrierJobData;
import com.example.plasmaplanner.model.JobProductEntry;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.ProductType;
import com.example.plasmaplanner.persistence.database.SqlWorkshopDataStore;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

public final class JobProductEntrySupport {
    /**
     * Prefixes are tested in the order PART, TEXT, HB64, CP64. Text matching none of them is read
     * as a product request.
     */
    private static final String HEIGHT_BARRIER_PREFIX = "HB64|";
    private static final String CUSTOM_PRODUCT_PREFIX = "CP64|";
    private static final String PART_PREFIX = "PART|";
    private static final String TEXT_PREFIX = "TEXT|";

    private JobProductEntrySupport() {
    }

    public static JobProductEntry parse(String storedEntry) {
        // This overload looks products up in SqlWorkshopDataStore. Pass a null finder to the other
        // overload to skip lookups.
        return parse(storedEntry, SqlWorkshopDataStore::findProduct);
    }

    public static JobProductEntry parse(String storedEntry, Function<String, ProductData> productFinder) {
        if (storedEntry == null || storedEntry.isBlank()) {
            return null;
        }

        // Trimming comes first so that leading spaces cannot hide a prefix.
        String trimmed = storedEntry.trim();
        if (trimmed.startsWith(PART_PREFIX)) {
            // PART and TEXT payloads share one format; only the JobProductEntry factory differs.
            StoredReferenceSupport.PartEntry partEntry =
                    StoredReferenceSupport.parsePartEntry(trimmed.substring(PART_PREFIX.length()));
            return partEntry == null
                    ? null
                    : JobProductEntry.forPart(partEntry.partName(), partEntry.quantity());
        }
        if (trimmed.startsWith(TEXT_PREFIX)) {
            StoredReferenceSupport.PartEntry textEntry =
                    StoredReferenceSupport.parsePartEntry(trimmed.substring(TEXT_PREFIX.length()));
            return textEntry == null
                    ? null
                    : JobProductEntry.forText(textEntry.partName(), textEntry.quantity());
        }
        if (trimmed.startsWith(HEIGHT_BARRIER_PREFIX)) {
            return parseHeightBarrierEntry(trimmed.substring(HEIGHT_BARRIER_PREFIX.length()));
        }
        if (trimmed.startsWith(CUSTOM_PRODUCT_PREFIX)) {
            return parseCustomProductEntry(trimmed.substring(CUSTOM_PRODUCT_PREFIX.length()));
        }

        StoredReferenceSupport.ProductRequest request = StoredReferenceSupport.parseProductRequest(trimmed);
        if (request == null) {
            return null;
        }

        // With no finder, or a name the finder returns null for, the entry gets PLASMA_PRODUCT and
        // no barrier data. Only a HEIGHT_BARRIER product copies barrier data from the catalog.
        ProductData productData = productFinder == null ? null : productFinder.apply(request.productName());
        ProductType productType = productData == null ? ProductType.PLASMA_PRODUCT : productData.getProductType();
        HeightBarrierJobData barrierData = productType == ProductType.HEIGHT_BARRIER
                ? HeightBarrierJobData.fromProduct(productData)
                : null;
        return new JobProductEntry(request.productName(), request.quantity(), productType, barrierData);
    }

    public static List<JobProductEntry> parseAll(List<String> storedEntries) {
        return parseAll(storedEntries, SqlWorkshopDataStore::findProduct);
    }

    /**
     * Without lookup, every unprefixed entry becomes PLASMA_PRODUCT whatever the catalog says.
     */
    public static List<JobProductEntry> parseAllWithoutProductLookup(List<String> storedEntries) {
        return parseAll(storedEntries, null);
    }

    /**
     * Input order is kept. A null list gives an empty list, and entries parsing to null are
     * removed, so the result can be shorter than the input.
     */
    public static List<JobProductEntry> parseAll(List<String> storedEntries,
            Function<String, ProductData> productFinder) {
        List<JobProductEntry> entries = new ArrayList<>();
        if (storedEntries == null) {
            return entries;
        }
        for (String storedEntry : storedEntries) {
            JobProductEntry entry = parse(storedEntry, productFinder);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    public static String toStoredEntry(JobProductEntry entry) {
        if (entry == null) {
            // toStoredEntries treats this "" as nothing to store and skips it.
            return "";
        }
        if (entry.isPart()) {
            return PART_PREFIX + StoredReferenceSupport.formatPartEntry(entry.getQuantity(), entry.getProductName());
        }
        if (entry.isText()) {
            return TEXT_PREFIX + StoredReferenceSupport.formatPartEntry(entry.getQuantity(), entry.getProductName());
        }
        if (entry.isHeightBarrier()) {
            // Barrier fields are written only when barrier data exists. On reading, missing
            // numbers become 0 and missing text becomes "", so such an entry reads back with
            // zero-filled barrier data rather than none.
            Properties properties = new Properties();
            properties.setProperty("productName", entry.getProductName());
            properties.setProperty("quantity", Integer.toString(entry.getQuantity()));
            properties.setProperty("productType", entry.getProductType().name());
            HeightBarrierJobData barrierData = entry.getHeightBarrierJobData();
            if (barrierData != null) {
                properties.setProperty("width", Integer.toString(barrierData.getWidth()));
                properties.setProperty("height", Integer.toString(barrierData.getHeight()));
                properties.setProperty("railCount", Integer.toString(barrierData.getRailCount()));
                properties.setProperty("boxSectionType", barrierData.getBoxSectionType());
                properties.setProperty("features", barrierData.getFeatures());
                properties.setProperty("consumables", barrierData.getConsumables());
                properties.setProperty("notes", barrierData.getNotes());
            }

            try (StringWriter writer = new StringWriter()) {
                // Properties.store also writes a date comment line, so encoding the same entry at
                // different times can give different Base64 text.
                properties.store(writer, null);
                return HEIGHT_BARRIER_PREFIX
                        + Base64.getEncoder().encodeToString(writer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                // The IOException is rethrown unchecked, so callers need no throws clause.
                throw new IllegalStateException("Could not serialize height barrier job entry: " + ex.getMessage(), ex);
            }
        }
        if (entry.isCustomProduct()) {
            return serializeCustomProductEntry(entry);
        }
        // Plain product requests are stored without a prefix.
        return StoredReferenceSupport.formatProductRequest(entry.getProductName(), entry.getQuantity());
    }

    public static List<String> toStoredEntries(List<JobProductEntry> entries) {
        List<String> storedEntries = new ArrayList<>();
        if (entries == null) {
            return storedEntries;
        }
        for (JobProductEntry entry : entries) {
            String storedEntry = toStoredEntry(entry);
            if (!storedEntry.isBlank()) {
                storedEntries.add(storedEntry);
            }
        }
        return storedEntries;
    }

    /**
     * Parses without lookup and writes the entry back in canonical form. Input that does not parse
     * is returned only trimmed, and null gives "".
     */
    public static String normalizeStoredEntry(String storedEntry) {
        JobProductEntry entry = parse(storedEntry, null);
        return entry == null ? safeTrim(storedEntry) : toStoredEntry(entry);
    }

    public static String replaceProductReference(String storedEntry, String oldProductName, String newProductName) {
        // This parse uses the database lookup. Entries it cannot read are handed to
        // StoredReferenceSupport's own text replacement.
        JobProductEntry entry = parse(storedEntry);
        if (entry == null) {
            return StoredReferenceSupport.replaceProductReference(storedEntry, oldProductName, newProductName);
        }
        if (entry.isPart() || entry.isText()) {
            return toStoredEntry(entry);
        }
        // The match is case-insensitive against the old name as normalised by
        // StoredReferenceSupport. Entries for other products are only re-serialised.
        if (!entry.getProductName().equalsIgnoreCase(StoredReferenceSupport.normalizeProductName(oldProductName))) {
            return toStoredEntry(entry);
        }
        // Quantity, type, barrier data and custom data are kept; only the name changes.
        return toStoredEntry(new JobProductEntry(
                newProductName,
                entry.getQuantity(),
                entry.getProductType(),
                entry.getHeightBarrierJobData(),
                entry.getCustomProductJobData()));
    }

    public static String replacePartReference(String storedEntry, String oldPartName, String newPartName) {
        JobProductEntry entry = parse(storedEntry);
        if (entry == null) {
            return StoredReferenceSupport.replacePartReference(storedEntry, oldPartName, newPartName);
        }
        // Only PART entries are renamed. A TEXT entry with the same name is left as it is.
        if (!entry.isPart()) {
            return toStoredEntry(entry);
        }
        if (!entry.getProductName().equalsIgnoreCase(StoredReferenceSupport.normalizePartName(oldPartName))) {
            return toStoredEntry(entry);
        }
        return toStoredEntry(JobProductEntry.forPart(newPartName, entry.getQuantity()));
    }

    private static JobProductEntry parseHeightBarrierEntry(String encodedPayload) {
        try {
            // Any failure, such as bad Base64 or malformed properties, makes the whole entry null,
            // so parseAll drops it. The type comes from the stored productType value.
            String decoded = new String(Base64.getDecoder().decode(encodedPayload), StandardCharsets.UTF_8);
            Properties properties = new Properties();
            properties.load(new StringReader(decoded));
            return new JobProductEntry(
                    properties.getProperty("productName", ""),
                    parseInt(properties.getProperty("quantity")),
                    ProductType.fromStoredValue(properties.getProperty("productType")),
                    new HeightBarrierJobData(
                            parseInt(properties.getProperty("width")),
                            parseInt(properties.getProperty("height")),
                            parseInt(properties.getProperty("railCount")),
                            properties.getProperty("boxSectionType", ""),
                            properties.getProperty("features", ""),
                            properties.getProperty("consumables", ""),
                            properties.getProperty("notes", "")));
        } catch (Exception ex) {
            return null;
        }
    }

    private static JobProductEntry parseCustomProductEntry(String encodedPayload) {
        try {
            String decoded = new String(Base64.getDecoder().decode(encodedPayload), StandardCharsets.UTF_8);
            Properties properties = new Properties();
            properties.load(new StringReader(decoded));
            String productName = properties.getProperty("productName", "");
            int quantity = parseInt(properties.getProperty("quantity"));
            Map<String, String> values = new LinkedHashMap<>();
            Map<String, String> labels = new LinkedHashMap<>();
            // Every key except the three reserved ones becomes a field. A key "__label_x" instead
            // sets the label of field "x". The set from stringPropertyNames has no defined order,
            // so field order does not follow the written order.
            for (String key : properties.stringPropertyNames()) {
                if (key.equals("productName") || key.equals("quantity") || key.equals("productType")) {
                    continue;
                }
                if (key.startsWith("__label_")) {
                    labels.put(key.substring("__label_".length()), properties.getProperty(key, ""));
                } else {
                    values.put(key, properties.getProperty(key, ""));
                }
            }
            // If there are no field values, the default data is used and any labels read are
            // discarded.
            CustomProductJobData jobData = values.isEmpty()
                    ? new CustomProductJobData()
                    : new CustomProductJobData(values, labels);
            // The type is always CUSTOM_PRODUCT, whatever productType was stored.
            return new JobProductEntry(productName, quantity, ProductType.CUSTOM_PRODUCT, null, jobData);
        } catch (Exception ex) {
            return null;
        }
    }

    private static String serializeCustomProductEntry(JobProductEntry entry) {
        Properties properties = new Properties();
        properties.setProperty("productName", entry.getProductName());
        properties.setProperty("quantity", Integer.toString(entry.getQuantity()));
        properties.setProperty("productType", ProductType.CUSTOM_PRODUCT.name());
        CustomProductJobData jobData = entry.getCustomProductJobData();
        if (jobData != null) {
            for (Map.Entry<String, String> field : jobData.getFieldValues().entrySet()) {
                properties.setProperty(field.getKey(), field.getValue());
            }
            for (Map.Entry<String, String> label : jobData.getFieldLabels().entrySet()) {
                // Labels go under "__label_" plus the field key, so parseCustomProductEntry can
                // split them back out.
                properties.setProperty("__label_" + label.getKey(), label.getValue());
            }
        }
        try (StringWriter writer = new StringWriter()) {
            properties.store(writer, null);
            return CUSTOM_PRODUCT_PREFIX
                    + Base64.getEncoder().encodeToString(writer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException("Could not serialize custom product job entry: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns 0 for null, blank or non-numeric text, so " 12 " gives 12 and "12a" gives 0.
     */
    private static int parseInt(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }
}
